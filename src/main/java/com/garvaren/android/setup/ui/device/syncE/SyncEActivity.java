/*
 * Builds a device settings screen and connects it to its view model. onCreate inflates the layout
 * and looks up each required view, throwing if one is absent. It wraps the views in a binding,
 * gets the view model, observes its LiveData fields and, on a fresh launch, fills the model from
 * the launch intent extras. In portrait it also attaches the UI listeners. onSaveInstanceState,
 * onCreate, onStart and onStop share the recreating flag, so a rotation neither stops nor restarts
 * the view model. The remaining methods enable controls, set the status icon and set the
 * disconnect result.
 */
package com.garvaren.android.setup.ui.device.syncE;

import devicescreen.SyncEHost;
import devicescreen.ScreenRouter;
import devicescreen.ScreenNavigator;
import devicescreen.DeviceViewModel;

import synce.SyncEStateListener;
import synce.SyncEObserverSource;
import synce.SyncEChangeObserver;
import synce.SyncEClickListener;
import synce.SyncEEditorActionListener;
import synce.SyncECheckedListener;
import synce.SyncEToggleListener;
import synce.SyncETextWatcher;
import synce.SyncEEventListener;
import synce.SyncEEventSink;
import synce.SyncEBackCallback;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.garvaren.android.setup.R;
import com.garvaren.android.setup.view.BetterSwitch;
import com.garvaren.android.setup.view.TentacleButtonToggleGroup;
import com.garvaren.android.setup.view.TentacleInfoBox;

import androidx.viewbinding.ViewBindings;


import synce.SyncEBluetoothConnection;
import synce.SyncEUsbConnection;

import synce.SyncEBinding;

import logging.Logger;

import views.ViewTransitions;

import model.BatteryInfo;

import synce.SyncEIconResolver;

import timecode.sync.FrameRate;
import com.garvaren.android.setup.viewmodel.SyncEViewModel;

/**
 * The activity is its own observer source, event sink, event listener, state listener and host.
 * Each observer, listener and back callback built in onCreate is given this activity together with
 * an integer code.
 */
public class SyncEActivity extends AppCompatActivity implements SyncEObserverSource, SyncEEventSink, SyncEEventListener, SyncEStateListener, SyncEHost {

    /**
     * Assigned in onCreate only after every required view is found, so getNavigator, getRouter and
     * the other methods see null if they run before that point.
     */
    public SyncEViewModel viewModel;
    public static final int DEFAULT_VALUE = 0;
    public SyncEBinding binding;
    /**
     * True only from the onCreate of an instance restored after a configuration change until that
     * instance's first onStart, which clears it.
     */
    public boolean recreating = false;

    /**
     * The same view model object serves as both navigator and router.
     */
    @Override
    public final ScreenNavigator getNavigator() {
        return viewModel;
    }

    @Override
    public final ScreenRouter getRouter() {
        return viewModel;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No parent is given, so the inflated tree stays detached until setContentView below adds
        // it to the window.
        View root = getLayoutInflater().inflate(R.layout.activity_sync_e_v3, null, false);
        // Id of the required view whose lookup failed
        int missingId = R.id.sync_e_primary_switch;
        // Any failed lookup breaks out of this labelled block and skips all setup, landing on the
        // throw at the end of the method. missingId is updated before each lookup. For example, if
        // rate_24_button is absent, missingId holds rate_24_button when the break runs, and the
        // exception names that view.
        lookup:
        {
            BetterSwitch primarySwitch = (BetterSwitch) ViewBindings.findChildViewById(root, R.id.sync_e_primary_switch);
            if (primarySwitch == null) {
                break lookup;
            }
            missingId = R.id.rate_2398_button;
            Button primaryFirstOption = (Button) ViewBindings.findChildViewById(root, R.id.rate_2398_button);
            if (primaryFirstOption == null) {
                break lookup;
            }
            missingId = R.id.rate_24_button;
            Button primarySecondOption = (Button) ViewBindings.findChildViewById(root, R.id.rate_24_button);
            if (primarySecondOption == null) {
                break lookup;
            }
            missingId = R.id.rate_25_button;
            Button primaryThirdOption = (Button) ViewBindings.findChildViewById(root, R.id.rate_25_button);
            if (primaryThirdOption == null) {
                break lookup;
            }
            missingId = R.id.rate_2997_button;
            Button primaryFourthOption = (Button) ViewBindings.findChildViewById(root, R.id.rate_2997_button);
            if (primaryFourthOption == null) {
                break lookup;
            }
            missingId = R.id.sync_e_primary_toggle_group;
            TentacleButtonToggleGroup primaryToggleGroup = (TentacleButtonToggleGroup) ViewBindings.findChildViewById(root, R.id.sync_e_primary_toggle_group);
            if (primaryToggleGroup == null) {
                break lookup;
            }
            missingId = R.id.sync_e_primary_row;
            // The row only has to exist. Its reference is not kept and is not passed to the
            // binding.
            if ((LinearLayout) ViewBindings.findChildViewById(root, R.id.sync_e_primary_row) == null) {
                break lookup;
            }
            missingId = R.id.sync_e_primary_icon;
            ImageView primaryIcon = (ImageView) ViewBindings.findChildViewById(root, R.id.sync_e_primary_icon);
            if (primaryIcon == null) {
                break lookup;
            }
            missingId = R.id.sync_e_primary_label;
            TextView primaryLabel = (TextView) ViewBindings.findChildViewById(root, R.id.sync_e_primary_label);
            if (primaryLabel == null) {
                break lookup;
            }
            missingId = R.id.sync_e_header_image;
            ImageView headerImage = (ImageView) ViewBindings.findChildViewById(root, R.id.sync_e_header_image);
            if (headerImage == null) {
                break lookup;
            }
            missingId = R.id.sync_e_header_label;
            // Checked for presence only, like the rows. The label is not part of the binding.
            if ((TextView) ViewBindings.findChildViewById(root, R.id.sync_e_header_label) == null) {
                break lookup;
            }
            missingId = R.id.sync_e_header_title;
            TextView headerTitle = (TextView) ViewBindings.findChildViewById(root, R.id.sync_e_header_title);
            if (headerTitle == null) {
                break lookup;
            }
            missingId = R.id.sync_e_header_subtitle;
            TextView headerSubtitle = (TextView) ViewBindings.findChildViewById(root, R.id.sync_e_header_subtitle);
            if (headerSubtitle == null) {
                break lookup;
            }
            missingId = R.id.sync_e_upper_button;
            Button upperButton = (Button) ViewBindings.findChildViewById(root, R.id.sync_e_upper_button);
            if (upperButton == null) {
                break lookup;
            }
            missingId = R.id.sync_e_upper_icon;
            ImageView upperIcon = (ImageView) ViewBindings.findChildViewById(root, R.id.sync_e_upper_icon);
            if (upperIcon == null) {
                break lookup;
            }
            missingId = R.id.sync_e_name_row;
            if ((LinearLayout) ViewBindings.findChildViewById(root, R.id.sync_e_name_row) == null) {
                break lookup;
            }
            missingId = R.id.sync_e_info_box;
            TentacleInfoBox infoBox = (TentacleInfoBox) ViewBindings.findChildViewById(root, R.id.sync_e_info_box);
            if (infoBox == null) {
                break lookup;
            }
            missingId = R.id.sync_e_secondary_switch;
            BetterSwitch secondarySwitch = (BetterSwitch) ViewBindings.findChildViewById(root, R.id.sync_e_secondary_switch);
            if (secondarySwitch == null) {
                break lookup;
            }
            missingId = R.id.sync_e_secondary_toggle_group;
            TentacleButtonToggleGroup secondaryToggleGroup = (TentacleButtonToggleGroup) ViewBindings.findChildViewById(root, R.id.sync_e_secondary_toggle_group);
            if (secondaryToggleGroup == null) {
                break lookup;
            }
            missingId = R.id.sync_e_status_icon;
            ImageView statusIcon = (ImageView) ViewBindings.findChildViewById(root, R.id.sync_e_status_icon);
            if (statusIcon == null) {
                break lookup;
            }
            missingId = R.id.sync_e_secondary_option_1;
            Button secondaryFirstOption = (Button) ViewBindings.findChildViewById(root, R.id.sync_e_secondary_option_1);
            if (secondaryFirstOption == null) {
                break lookup;
            }
            missingId = R.id.sync_e_secondary_option_2;
            Button secondarySecondOption = (Button) ViewBindings.findChildViewById(root, R.id.sync_e_secondary_option_2);
            if (secondarySecondOption == null) {
                break lookup;
            }
            missingId = R.id.sync_e_lower_button;
            Button lowerButton = (Button) ViewBindings.findChildViewById(root, R.id.sync_e_lower_button);
            if (lowerButton == null) {
                break lookup;
            }
            missingId = R.id.sync_e_text_input;
            EditText textInput = (EditText) ViewBindings.findChildViewById(root, R.id.sync_e_text_input);
            if (textInput == null) {
                break lookup;
            }
            missingId = R.id.sync_e_input_icon;
            ImageView inputIcon = (ImageView) ViewBindings.findChildViewById(root, R.id.sync_e_input_icon);
            if (inputIcon == null) {
                break lookup;
            }
            missingId = R.id.sync_e_input_button;
            Button inputButton = (Button) ViewBindings.findChildViewById(root, R.id.sync_e_input_button);
            if (inputButton == null) {
                break lookup;
            }
            // Optional views, not present in every layout variant
            ViewBindings.findChildViewById(root, 2131362510);
            ViewBindings.findChildViewById(root, 2131362512);
            ViewBindings.findChildViewById(root, R.id.track_e_v3_toolbar_left);
            missingId = R.id.sync_e_footer_label;
            TextView footerLabel = (TextView) ViewBindings.findChildViewById(root, R.id.sync_e_footer_label);
            if (footerLabel == null) {
                break lookup;
            }
            missingId = R.id.sync_e_footer_button;
            Button footerButton = (Button) ViewBindings.findChildViewById(root, R.id.sync_e_footer_button);
            if (footerButton == null) {
                break lookup;
            }

            // The constructor arguments are positional, so their order has to match the
            // SyncEBinding constructor exactly. root fills two of its slots.
            this.binding = new SyncEBinding(root, primarySwitch, primaryFirstOption, primarySecondOption,
                    primaryThirdOption, primaryFourthOption, primaryToggleGroup, primaryIcon, primaryLabel,
                    headerImage, headerTitle, headerSubtitle, upperButton, upperIcon, infoBox, root,
                    secondarySwitch, secondaryToggleGroup, statusIcon, secondaryFirstOption,
                    secondarySecondOption, lowerButton, textInput, inputIcon, inputButton, footerLabel,
                    footerButton);
            // The content view is set only once all required views are found, so a missing view
            // throws before anything is shown.
            setContentView(root);
            // A provider scoped to this activity returns the same view model instance across
            // configuration changes. That is why a recreated instance can skip seeding the model
            // from the intent.
            this.viewModel = new ViewModelProvider(this).get(SyncEViewModel.class);

            // Each field gets its own observer code from 0 to 21. The code, not the order of
            // registration, tells which field changed. Observing with this activity as lifecycle
            // owner means values are delivered only while it is at least started. So the setValue
            // calls further down reach these observers at onStart, not during onCreate.
            viewModel.deviceTitle.observe(this, new SyncEChangeObserver(this, 0));
            viewModel.deviceName.observe(this, new SyncEChangeObserver(this, 2));
            viewModel.statusText.observe(this, new SyncEChangeObserver(this, 5));
            viewModel.deviceIconType.observe(this, new SyncEChangeObserver(this, 6));
            viewModel.batteryData.observe(this, new SyncEChangeObserver(this, 7));
            viewModel.isSyncActive.observe(this, new SyncEChangeObserver(this, 8));
            viewModel.deviceState.observe(this, new SyncEChangeObserver(this, 9));
            viewModel.connectionType.observe(this, new SyncEChangeObserver(this, 10));
            viewModel.framerate.observe(this, new SyncEChangeObserver(this, 12));
            viewModel.autoMic.observe(this, new SyncEChangeObserver(this, 13));
            viewModel.connected.observe(this, new SyncEChangeObserver(this, 11));
            viewModel.statusIcon.observe(this, new SyncEChangeObserver(this, 14));
            viewModel.outputLevel.observe(this, new SyncEChangeObserver(this, 15));
            viewModel.userBits.observe(this, new SyncEChangeObserver(this, 16));
            viewModel.timecodeWarning.observe(this, new SyncEChangeObserver(this, 17));
            viewModel.bleError.observe(this, new SyncEChangeObserver(this, 18));
            viewModel.autoMicRestartRequired.observe(this, new SyncEChangeObserver(this, 19));
            viewModel.autoPowerOff.observe(this, new SyncEChangeObserver(this, 20));
            viewModel.connectionError.observe(this, new SyncEChangeObserver(this, 21));
            viewModel.finishResult.observe(this, new SyncEChangeObserver(this, 1));
            viewModel.firmwareUpdate.observe(this, new SyncEChangeObserver(this, 3));
            viewModel.firmwareTooOld.observe(this, new SyncEChangeObserver(this, 4));

            // With no intent, setup ends here. The binding and observers are in place, but no
            // model seeding, back callback, control enabling, orientation lock or listeners
            // happen.
            Intent launchIntent = getIntent();
            if (launchIntent == null) {
                Logger.warn("no launch intent");
                return;
            }


            // The saved bundle is non-null only for a recreated instance. The flag read back is
            // the isChangingConfigurations value written in onSaveInstanceState.
            if (savedInstanceState != null) {
                this.recreating = savedInstanceState.getBoolean("RECREATE_DUE_TO_CONFIGURATION_CHANGE", false);
                Logger.info("recreating %s", recreating);
            }

            if (!recreating) {
                SyncEViewModel model = viewModel;
                // The extra defaults to -1 when absent. A USB attach action then forces the value
                // to 0, whatever the extra held.
                int connectionType = launchIntent.getIntExtra("com.garvaren.android.setup.TENTACLE_USB_SELECTED", -1);
                if (launchIntent.getAction() != null
                        && launchIntent.getAction().equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                    connectionType = 0;
                }
                String deviceName = launchIntent.getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_NAME");
                // Both short extras use -1 as their absent marker, so a real value of -1 can't be
                // passed through them.
                short deviceIcon = launchIntent.getShortExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ICON", (short) -1);
                short batteryLevel = launchIntent.getShortExtra("com.garvaren.android.setup.TENTACLE_BATTERY_LEVEL", (short) -1);
                boolean deviceMode = launchIntent.getBooleanExtra("com.garvaren.android.setup.TENTACLE_DEVICE_MODE", false);
                boolean charging = launchIntent.getBooleanExtra("com.garvaren.android.setup.TENTACLE_CHARGING", false);
                int framerateRate = launchIntent.getIntExtra("com.garvaren.android.setup.TENTACLE_FRAMERATE_RATE", -1);
                boolean framerateNtsc = launchIntent.getBooleanExtra("com.garvaren.android.setup.TENTACLE_FRAMERATE_NTSC", false);
                boolean framerateDrop = launchIntent.getBooleanExtra("com.garvaren.android.setup.TENTACLE_FRAMERATE_DROP", false);
                String deviceAddress = launchIntent.getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS");
                // A FrameRate is built only when the rate extra is present. The two flags default
                // to false, so a rate alone becomes FrameRate(rate, false, false).
                if (framerateRate != -1) {
                    model.framerate.setValue(new FrameRate(framerateRate, framerateNtsc, framerateDrop));
                }
                if (deviceAddress != null) {
                    model.deviceAddress.setValue(deviceAddress);
                }
                if (deviceName != null) {
                    model.deviceName.setValue(deviceName);
                }
                if (deviceIcon != -1) {
                    // Narrowing to byte keeps only the low 8 bits. An icon extra of 300 would be
                    // stored as 44.
                    model.deviceIconType.setValue((byte) deviceIcon);
                }
                if (batteryLevel != -1) {
                    // The charging flag defaults to false when the intent lacks it, but battery
                    // info is still stored whenever a level is present.
                    model.batteryData.setValue(new BatteryInfo(batteryLevel, charging));
                }
                // Always written, even with no extra present. In that case it becomes false and
                // replaces any earlier value.
                model.isSyncActive.setValue(deviceMode);
                MutableLiveData connectionTypeData = model.connectionType;
                // Written even when it is -1, so the connectionType observer and the checks below
                // see -1 rather than no value.
                connectionTypeData.setValue(connectionType);
                // Connection type 1 builds a Bluetooth connection from the intent, and 0 builds a USB
                // connection. Any other value, including -1, only logs a warning and leaves
                // model.connection as it was.
                if (connectionTypeData.getValue() != null && ((Integer) connectionTypeData.getValue()).intValue() != -1) {
                    if (connectionTypeData.getValue() != null && ((Integer) connectionTypeData.getValue()).intValue() == 1) {
                        model.connection = new SyncEBluetoothConnection(launchIntent, model);
                    } else if (connectionTypeData.getValue() != null && ((Integer) connectionTypeData.getValue()).intValue() == 0) {
                        model.connection = new SyncEUsbConnection(model);
                    } else {
                        Logger.warn("no connection type");
                    }
                } else {
                    Logger.warn("no connection type");
                }
            }


            // Registered with this activity as lifecycle owner, so the callback handles back
            // presses only while the activity is started.
            getOnBackPressedDispatcher().addCallback(this, new SyncEBackCallback(this, 0));

            DeviceViewModel deviceViewModel = viewModel;
            // Controls stay disabled unless deviceState holds exactly 3. A state that was never
            // set counts as not 3.
            if (deviceViewModel == null || deviceViewModel.deviceState.getValue() == null
                    || viewModel.deviceState.getValue().intValue() != 3) {
                setActionsEnabled(false);
            }

            DeviceViewModel orientationViewModel = viewModel;
            // Orientation is locked to portrait unless the connection type is 0, the USB case
            // above. Types 1 and -1, or no value, all lock it.
            if (orientationViewModel == null || orientationViewModel.connectionType.getValue() == null
                    || viewModel.connectionType.getValue().intValue() != 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // In landscape the text input is disabled and none of the listeners below are
            // attached. User input has no effect there, though the observers still update the
            // views.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                binding.textInput.setEnabled(false);
                binding.textInput.setClickable(false);
            } else {

                // Listener codes are numbered separately per listener class. SyncEClickListener
                // uses 0 to 4 and the checked and toggle listeners use 0 and 1, so a code is
                // unique only together with its class.
                binding.headerImage.setOnClickListener(new SyncEClickListener(this, 0));
                binding.lowerButton.setOnClickListener(new SyncEClickListener(this, 1));
                binding.textInput.addTextChangedListener(new SyncETextWatcher(0, this));
                binding.textInput.setOnEditorActionListener(new SyncEEditorActionListener(0, this));
                binding.primarySwitch.setOnCheckedChangeListener(new SyncECheckedListener(this, 0));
                binding.upperButton.setOnClickListener(new SyncEClickListener(this, 2));
                binding.footerButton.setOnClickListener(new SyncEClickListener(this, 3));
                binding.primaryToggleGroup.addOnButtonCheckedListener(new SyncEToggleListener(this, 0));
                binding.secondaryToggleGroup.addOnButtonCheckedListener(new SyncEToggleListener(this, 1));
                binding.secondarySwitch.setOnCheckedChangeListener(new SyncECheckedListener(this, 1)) ;
                binding.inputButton.setOnClickListener(new SyncEClickListener(this, 4));

            }
            return;
        }
        // Reached only through a break from the block above. getResourceName turns the numeric id
        // into its resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(root.getResources().getResourceName(missingId)));
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // isChangingConfigurations is true when this instance is being destroyed for a change such
        // as rotation. The next instance reads the flag to skip re-seeding and starting the view
        // model.
        outState.putBoolean("RECREATE_DUE_TO_CONFIGURATION_CHANGE", this.isChangingConfigurations());
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Start is skipped on a recreated instance's first start. Together with onStop skipping
        // stop during configuration changes, this gives the view model one start per real session
        // across rotations; a later start (back from the background) starts it again.
        if (!recreating) {
            viewModel.start();
        }
        recreating = false;
    }

    @Override
    public final void onStop() {
        super.onStop();
        // During a configuration change the view model survives and keeps running. Skipping stop
        // here pairs with the skipped start in onStart.
        if (!this.isChangingConfigurations()) {
            viewModel.stop();
        }
    }

    /**
     * The root is animated with the given flag. The secondary toggle group is enabled only when
     * enabled is true and the primary switch is off. For example, enabled true with the primary
     * switch checked leaves the group disabled. The secondary switch is disabled whenever userBits
     * has no value, whatever enabled is, and is otherwise left as it was.
     */
    public final void setActionsEnabled(boolean enabled) {
        ViewTransitions.animate((ViewGroup) this.binding.root, enabled);

            binding.secondaryToggleGroup.setEnabled(enabled && !binding.primarySwitch.isChecked());
            if (viewModel.userBits.getValue() == null) {
            binding.secondarySwitch.setEnabled(false);
        }
    }

    /**
     * Sets a cancelled result whose intent carries the current device name. That name may itself
     * be null if the LiveData has no value. The result reaches the caller only when this activity
     * finishes.
     */
    public final void sendDisconnectResult() {
        Intent resultIntent = new Intent("intent.action.disconnect");
        MutableLiveData nameLiveData = viewModel.deviceName;
        resultIntent.putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_NAME", nameLiveData != null ? (String) nameLiveData.getValue() : "");
        setResult(Activity.RESULT_CANCELED, resultIntent);
    }

    /**
     * Without a resolver, a connected value of true shows the connected drawable, and false or no
     * value shows the disconnected one. With a resolver, the raw Boolean, possibly null, is passed
     * to resolve, which picks the drawable.
     */
    public final void updateStatusIcon() {
        SyncEIconResolver resolver = viewModel.statusIcon.getValue();
        Boolean connected = viewModel.connected.getValue();
        if (resolver == null) {
            if (connected != null && connected) {
                binding.statusIcon.setImageResource(R.drawable.status_connected_v3);
            } else {
                binding.statusIcon.setImageResource(R.drawable.status_disconnected_v3);
            }
        } else {
            binding.statusIcon.setImageResource(resolver.resolve(connected));
        }
    }

    /** The icon chosen in the icon dialog goes to the device. */
    @Override
    public void onIconSelected(int resourceId) {
        // The id is narrowed to a byte before reaching the view model, so only its low 8 bits are
        // kept.
        viewModel.selectDeviceIcon((byte) resourceId);
    }
}
