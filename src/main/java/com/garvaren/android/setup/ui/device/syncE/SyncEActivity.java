package com.garvaren.android.setup.ui.device.syncE;

import C1.SyncEHost;
import C1.ScreenRouter;
import C1.ScreenNavigator;
import C1.DeviceViewModel;

import D1.SyncEStateListener;
import D1.SyncEObserverSource;
import D1.SyncEChangeObserver;
import D1.SyncEClickListener;
import D1.SyncEEditorActionListener;
import D1.SyncECheckedListener;
import D1.SyncEToggleListener;
import D1.SyncETextWatcher;
import D1.SyncEEventListener;
import D1.SyncEEventSink;
import D1.SyncEBackCallback;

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

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;

import com.garvaren.android.setup.view.BetterSwitch;
import com.garvaren.android.setup.view.TentacleButtonToggleGroup;
import com.garvaren.android.setup.view.TentacleInfoBox;

import androidx.viewbinding.ViewBindings;


import u1.SyncEUsbStrategy;
import u1.SyncEManualStrategy;

import x1.SyncEBinding;

import logging.Logger;

import n1.ViewTransitions;

import model.BatteryInfo;

import t1.SyncEIconResolver;

import timecode.sync.FrameRate;
import com.garvaren.android.setup.viewmodel.SyncEViewModel;

/**
 * Device settings screen for a SyncE device. It binds the layout, mirrors the view model's
 * LiveData into views, and turns launch intent extras into initial view-model state.
 */
public class SyncEActivity extends AppCompatActivity implements SyncEObserverSource, SyncEEventSink, SyncEEventListener, SyncEStateListener, SyncEHost {

    public SyncEViewModel viewModel;
    public static final int DEFAULT_VALUE = 0;
    public SyncEBinding binding;
    public boolean recreating = false;

    /**
     * The navigator and the router are the same view model instance.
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
        View root = getLayoutInflater().inflate(2131558434, null, false);
        // Id of the required view whose lookup failed
        int missingId = 2131361909;
        // Required views are looked up in a fixed order. missingId is set before each lookup, so a
        // break always leaves the ID of the view that was not found. Keep each assignment paired
        // with its lookup when adding or reordering views.
        lookup:
        {
            BetterSwitch primarySwitch = (BetterSwitch) ViewBindings.findChildViewById(root, 2131361909);
            if (primarySwitch == null) {
                break lookup;
            }
            missingId = 2131361913;
            Button primaryFirstOption = (Button) ViewBindings.findChildViewById(root, 2131361913);
            if (primaryFirstOption == null) {
                break lookup;
            }
            missingId = 2131361914;
            Button primarySecondOption = (Button) ViewBindings.findChildViewById(root, 2131361914);
            if (primarySecondOption == null) {
                break lookup;
            }
            missingId = 2131361915;
            Button primaryThirdOption = (Button) ViewBindings.findChildViewById(root, 2131361915);
            if (primaryThirdOption == null) {
                break lookup;
            }
            missingId = 2131361916;
            Button primaryFourthOption = (Button) ViewBindings.findChildViewById(root, 2131361916);
            if (primaryFourthOption == null) {
                break lookup;
            }
            missingId = 2131361917;
            TentacleButtonToggleGroup primaryToggleGroup = (TentacleButtonToggleGroup) ViewBindings.findChildViewById(root, 2131361917);
            if (primaryToggleGroup == null) {
                break lookup;
            }
            missingId = 2131361923;
            if ((LinearLayout) ViewBindings.findChildViewById(root, 2131361923) == null) {
                break lookup;
            }
            missingId = 2131361924;
            ImageView primaryIcon = (ImageView) ViewBindings.findChildViewById(root, 2131361924);
            if (primaryIcon == null) {
                break lookup;
            }
            missingId = 2131361925;
            TextView primaryLabel = (TextView) ViewBindings.findChildViewById(root, 2131361925);
            if (primaryLabel == null) {
                break lookup;
            }
            missingId = 2131362014;
            ImageView headerImage = (ImageView) ViewBindings.findChildViewById(root, 2131362014);
            if (headerImage == null) {
                break lookup;
            }
            missingId = 2131362020;
            if ((TextView) ViewBindings.findChildViewById(root, 2131362020) == null) {
                break lookup;
            }
            missingId = 2131362022;
            TextView headerTitle = (TextView) ViewBindings.findChildViewById(root, 2131362022);
            if (headerTitle == null) {
                break lookup;
            }
            missingId = 2131362027;
            TextView headerSubtitle = (TextView) ViewBindings.findChildViewById(root, 2131362027);
            if (headerSubtitle == null) {
                break lookup;
            }
            missingId = 2131362111;
            Button upperButton = (Button) ViewBindings.findChildViewById(root, 2131362111);
            if (upperButton == null) {
                break lookup;
            }
            missingId = 2131362114;
            ImageView upperIcon = (ImageView) ViewBindings.findChildViewById(root, 2131362114);
            if (upperIcon == null) {
                break lookup;
            }
            missingId = 2131362143;
            if ((LinearLayout) ViewBindings.findChildViewById(root, 2131362143) == null) {
                break lookup;
            }
            missingId = 2131362156;
            TentacleInfoBox infoBox = (TentacleInfoBox) ViewBindings.findChildViewById(root, 2131362156);
            if (infoBox == null) {
                break lookup;
            }
            missingId = 2131362254;
            BetterSwitch secondarySwitch = (BetterSwitch) ViewBindings.findChildViewById(root, 2131362254);
            if (secondarySwitch == null) {
                break lookup;
            }
            missingId = 2131362319;
            TentacleButtonToggleGroup secondaryToggleGroup = (TentacleButtonToggleGroup) ViewBindings.findChildViewById(root, 2131362319);
            if (secondaryToggleGroup == null) {
                break lookup;
            }
            missingId = 2131362320;
            ImageView statusIcon = (ImageView) ViewBindings.findChildViewById(root, 2131362320);
            if (statusIcon == null) {
                break lookup;
            }
            missingId = 2131362321;
            Button secondaryFirstOption = (Button) ViewBindings.findChildViewById(root, 2131362321);
            if (secondaryFirstOption == null) {
                break lookup;
            }
            missingId = 2131362322;
            Button secondarySecondOption = (Button) ViewBindings.findChildViewById(root, 2131362322);
            if (secondarySecondOption == null) {
                break lookup;
            }
            missingId = 2131362427;
            Button lowerButton = (Button) ViewBindings.findChildViewById(root, 2131362427);
            if (lowerButton == null) {
                break lookup;
            }
            missingId = 2131362480;
            EditText textInput = (EditText) ViewBindings.findChildViewById(root, 2131362480);
            if (textInput == null) {
                break lookup;
            }
            missingId = 2131362481;
            ImageView inputIcon = (ImageView) ViewBindings.findChildViewById(root, 2131362481);
            if (inputIcon == null) {
                break lookup;
            }
            missingId = 2131362483;
            Button inputButton = (Button) ViewBindings.findChildViewById(root, 2131362483);
            if (inputButton == null) {
                break lookup;
            }
            // Optional views, not present in every layout variant
            ViewBindings.findChildViewById(root, 2131362510);
            ViewBindings.findChildViewById(root, 2131362512);
            ViewBindings.findChildViewById(root, 2131362524);
            missingId = 2131362525;
            TextView footerLabel = (TextView) ViewBindings.findChildViewById(root, 2131362525);
            if (footerLabel == null) {
                break lookup;
            }
            missingId = 2131362611;
            Button footerButton = (Button) ViewBindings.findChildViewById(root, 2131362611);
            if (footerButton == null) {
                break lookup;
            }

            // The root view is passed twice. It fills both the root slot and the container slot
            // that setActionsEnabled later animates as a ViewGroup.
            this.binding = new SyncEBinding(root, primarySwitch, primaryFirstOption, primarySecondOption,
                    primaryThirdOption, primaryFourthOption, primaryToggleGroup, primaryIcon, primaryLabel,
                    headerImage, headerTitle, headerSubtitle, upperButton, upperIcon, infoBox, root,
                    secondarySwitch, secondaryToggleGroup, statusIcon, secondaryFirstOption,
                    secondarySecondOption, lowerButton, textInput, inputIcon, inputButton, footerLabel,
                    footerButton);
            setContentView(root);
            this.viewModel = new ViewModelProvider(this).get(SyncEViewModel.class);

            // The number on each observer selects which handler reacts to that LiveData. Every
            // number here is used once, so changing one reroutes updates to a different handler.
            viewModel.screenState.observe(this, new SyncEChangeObserver(this, 0));
            viewModel.deviceName.observe(this, new SyncEChangeObserver(this, 2));
            viewModel.infoMessage.observe(this, new SyncEChangeObserver(this, 5));
            viewModel.deviceIcon.observe(this, new SyncEChangeObserver(this, 6));
            viewModel.batteryInfo.observe(this, new SyncEChangeObserver(this, 7));
            viewModel.deviceMode.observe(this, new SyncEChangeObserver(this, 8));
            viewModel.deviceState.observe(this, new SyncEChangeObserver(this, 9));
            viewModel.connectionType.observe(this, new SyncEChangeObserver(this, 10));
            viewModel.framerate.observe(this, new SyncEChangeObserver(this, 12));
            viewModel.primarySetting.observe(this, new SyncEChangeObserver(this, 13));
            viewModel.connected.observe(this, new SyncEChangeObserver(this, 11));
            viewModel.statusIcon.observe(this, new SyncEChangeObserver(this, 14));
            viewModel.secondaryState.observe(this, new SyncEChangeObserver(this, 15));
            viewModel.secondarySetting.observe(this, new SyncEChangeObserver(this, 16));
            viewModel.dialogRequest.observe(this, new SyncEChangeObserver(this, 17));
            viewModel.errorMessage.observe(this, new SyncEChangeObserver(this, 18));
            viewModel.syncState.observe(this, new SyncEChangeObserver(this, 19));
            viewModel.primaryMode.observe(this, new SyncEChangeObserver(this, 20));
            viewModel.secondaryMode.observe(this, new SyncEChangeObserver(this, 21));
            viewModel.closeRequest.observe(this, new SyncEChangeObserver(this, 1));
            viewModel.deviceInfo.observe(this, new SyncEChangeObserver(this, 3));
            viewModel.updateState.observe(this, new SyncEChangeObserver(this, 4));

            Intent launchIntent = getIntent();
            // With no launch intent, onCreate returns at this point. The back callback, the
            // orientation lock and all view listeners are then never set up; only the observers
            // above are registered.
            if (launchIntent == null) {
                Logger.warn("no launch intent");
                return;
            }


            // The flag is true only when the previous instance was saved while changing
            // configuration. It stays false on a fresh launch or after process restore.
            if (savedInstanceState != null) {
                this.recreating = savedInstanceState.getBoolean("RECREATE_DUE_TO_CONFIGURATION_CHANGE", false);
                Logger.info("recreating %s", recreating);
            }

            // Extras are applied only on a fresh launch. After a configuration change the view
            // model already holds this state, and applying the extras again would overwrite any
            // changes made since.
            if (!recreating) {
                SyncEViewModel model = viewModel;
                int connectionType = launchIntent.getIntExtra("com.garvaren.android.setup.TENTACLE_USB_SELECTED", -1);
                // A USB-attach launch action replaces whatever connection type extra was passed
                // with 0.
                if (launchIntent.getAction() != null
                        && launchIntent.getAction().equals("android.hardware.usb.action.USB_DEVICE_ATTACHED")) {
                    connectionType = 0;
                }
                String deviceName = launchIntent.getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_NAME");
                short deviceIcon = launchIntent.getShortExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ICON", (short) -1);
                short batteryLevel = launchIntent.getShortExtra("com.garvaren.android.setup.TENTACLE_BATTERY_LEVEL", (short) -1);
                boolean deviceMode = launchIntent.getBooleanExtra("com.garvaren.android.setup.TENTACLE_DEVICE_MODE", false);
                boolean charging = launchIntent.getBooleanExtra("com.garvaren.android.setup.TENTACLE_CHARGING", false);
                int framerateRate = launchIntent.getIntExtra("com.garvaren.android.setup.TENTACLE_FRAMERATE_RATE", -1);
                boolean framerateNtsc = launchIntent.getBooleanExtra("com.garvaren.android.setup.TENTACLE_FRAMERATE_NTSC", false);
                boolean framerateDrop = launchIntent.getBooleanExtra("com.garvaren.android.setup.TENTACLE_FRAMERATE_DROP", false);
                String deviceAddress = launchIntent.getStringExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS");
                // -1 marks an absent extra. Those fields keep their current view-model value
                // instead of getting a placeholder.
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
                    // The icon comes in as a short but is stored as a byte, so values above 127
                    // wrap, for example 200 becomes -56.
                    model.deviceIcon.setValue((byte) deviceIcon);
                }
                if (batteryLevel != -1) {
                    model.batteryInfo.setValue(new BatteryInfo(batteryLevel, charging));
                }
                // Device mode is always written, and it defaults to false when the extra is
                // missing.
                model.deviceMode.setValue(deviceMode);
                MutableLiveData connectionTypeData = model.connectionType;
                connectionTypeData.setValue(connectionType);
                // Connection type 1 builds a USB strategy from the intent, and 0 builds a manual
                // strategy. Any other value, including -1, only logs a warning and leaves
                // model.connection as it was.
                if (connectionTypeData.getValue() != null && ((Integer) connectionTypeData.getValue()).intValue() != -1) {
                    if (connectionTypeData.getValue() != null && ((Integer) connectionTypeData.getValue()).intValue() == 1) {
                        model.connection = new SyncEUsbStrategy(launchIntent, model);
                    } else if (connectionTypeData.getValue() != null && ((Integer) connectionTypeData.getValue()).intValue() == 0) {
                        model.connection = new SyncEManualStrategy(model);
                    } else {
                        Logger.warn("no connection type");
                    }
                } else {
                    Logger.warn("no connection type");
                }
            }


            OnBackPressedCallback callback = new SyncEBackCallback(this, 0);
            getOnBackPressedDispatcher().addCallback(this, callback);

            DeviceViewModel deviceViewModel = viewModel;
            // Actions stay enabled only when the device state is exactly 3. A null state also
            // disables them.
            if (deviceViewModel == null || deviceViewModel.deviceState.getValue() == null
                    || ((Integer) viewModel.deviceState.getValue()).intValue() != 3) {
                setActionsEnabled(false);
            }

            DeviceViewModel orientationViewModel = viewModel;
            // The screen is locked to portrait unless the connection type is 0. A null connection
            // type also locks it.
            if (orientationViewModel == null || orientationViewModel.connectionType.getValue() == null
                    || ((Integer) viewModel.connectionType.getValue()).intValue() != 0) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            // In landscape the text input is made inert and none of the click, text, switch or
            // toggle listeners are attached. The screen can still be read but not edited.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                binding.textInput.setEnabled(false);
                binding.textInput.setClickable(false);
            } else {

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
        // Reached only through a break in the lookup block. The message names the missing view
        // resource so layout mismatches fail loudly here.
        String resourceName = root.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // isChangingConfigurations() tells the next instance whether it is a recreation, which
        // onCreate and onStart rely on.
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
        // Stop runs only when the activity is really stopping, not when it is being torn down for
        // a configuration change.
        if (!this.isChangingConfigurations()) {
            viewModel.stop();
        }
    }

    /**
     * Animates the root and enables or disables the dependent controls. It never enables the
     * secondary switch; it can only disable it.
     */
    public final void setActionsEnabled(boolean enabled) {
        ViewTransitions.animate((ViewGroup) this.binding.root, enabled);
        SyncEBinding b = this.binding;

            // The secondary toggle group is enabled only when actions are enabled and the primary
            // switch is off. For example, enabled=true with the switch checked still gives false.
            b.secondaryToggleGroup.setEnabled((boolean)(enabled && (boolean)(true ^ b.primarySwitch.isChecked())));
            // With no secondary setting value, the secondary switch is disabled regardless of the
            // enabled argument.
            if (viewModel.secondarySetting.getValue() == null) {
            binding.secondarySwitch.setEnabled(false);
        }
    }

    /**
     * Reports the disconnect through the canceled result, carrying the device name so the caller
     * can tell which device it was.
     */
    public final void sendDisconnectResult() {
        Intent resultIntent = new Intent("intent.action.disconnect");
        MutableLiveData nameLiveData = viewModel.deviceName;
        // The empty string is used only when the LiveData field itself is null. A null value
        // inside it is passed through as a null extra.
        resultIntent.putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_NAME", nameLiveData != null ? (String) nameLiveData.getValue() : "");
        setResult(Activity.RESULT_CANCELED, resultIntent);
    }

    /**
     * Without a resolver, the icon falls back to one of two fixed drawables. A null connected
     * value picks the disconnected one.
     */
    public final void updateStatusIcon() {
        SyncEIconResolver resolver = (SyncEIconResolver)viewModel.statusIcon.getValue();
        Boolean connected = (Boolean)viewModel.connected.getValue();
        if (resolver == null) {
            if (connected != null && connected) {
                binding.statusIcon.setImageResource(2131231005);
            } else {
                binding.statusIcon.setImageResource(2131230916);
            }
        } else {
            // The resolver gets connected as it is, which may be null.
            binding.statusIcon.setImageResource(resolver.resolve(connected));
        }
    }

    /** The icon chosen in the icon dialog goes to the device. */
    @Override
    public void onIconSelected(int resourceId) {
        viewModel.selectDeviceIcon((byte) resourceId);
    }
}
