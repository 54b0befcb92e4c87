/*
 * Hosts the device screen and its shared TimebarViewModel. onCreate inflates the layout, checks
 * that the required views exist, and registers observers. On a fresh start it copies the device
 * data from the launching intent into the view model, then wires back handling, the pager and the
 * tabs. onStart and onStop start and stop communication with the device, except across a
 * configuration change, which is detected through a flag saved in onSaveInstanceState. The header
 * and controller fragments request the same TimebarViewModel class through a ScreenProvider built
 * on this activity.
 */
package com.garvaren.android.setup.ui.device.timebar;

import base.BaseDeviceViewModel;
import base.CommandSource;
import base.StatusSource;
import base.ViewModelHost;

import callbacks.BackPressedCallback;

import com.belrilix.sync.setup.fragment.DeviceIconDialogFragment;
import device.DeviceHost;
import device.DisconnectHost;
import device.ScanHost;
import device.UsbHost;

import bindings.TimebarActivityBinding;

import timebar.TimebarActivityObserver;
import pager.IndexedCallback;
import pager.TabSelectedListener;
import pager.DevicePagerAdapter;
import timebar.TimebarViewModel;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.garvaren.android.setup.R;
import com.google.android.material.tabs.TabLayoutMediator;

import common.ScreenProvider;

import model.BatteryInfo;
import model.DeviceMode;

import timecode.sync.FrameRate;

import logging.Logger;

import usb.UsbSession;

import views.ViewFinder;

/**
 * Implements the host interfaces and the icon dialog listener, so fragments and dialogs reach the
 * view model and the icon writer through this activity.
 */
public class TimebarActivity extends AppCompatActivity implements
        DeviceHost, ScanHost, UsbHost, DisconnectHost, ViewModelHost, DeviceIconDialogFragment.Listener
{
    /**
     * Assigned in onCreate only after every required view is found.
     */
    public TimebarActivityBinding binding;
    /**
     * Null until onCreate reaches the ScreenProvider call, so the three getters below return null
     * before that point.
     */
    public TimebarViewModel viewModel;

    /**
     * The same view model object serves as BaseDeviceViewModel, CommandSource and StatusSource.
     */
    @Override
    public final BaseDeviceViewModel getViewModel()
    {
        return viewModel;
    }

    @Override
    public final CommandSource getCommandSource()
    {
        return viewModel;
    }

    @Override
    public final StatusSource getStatusSource()
    {
        return viewModel;
    }

    /**
     * Equal to RESULT_CANCELED, so the result code alone cannot tell a disconnect from an ordinary
     * cancel; the action of the result intent from setDisconnectResult is what differs.
     */
    public static final int DISCONNECT_RESULT_CODE = RESULT_CANCELED;
    /**
     * Read from the saved state in onCreate, consulted and then cleared in onStart.
     */
    public boolean recreatedDueToConfigurationChange = false;

    @Override
    public final void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        View view = getLayoutInflater().inflate(R.layout.activity_timebar, null, false);
        // missingId is moved ahead before each lookup, so the exception at the end names the first
        // absent view; for example, if the pager is found but the header container is not, it
        // names timebar_header_container.
        int missingId = R.id.timebar_pager;
        ViewPager2 pager = (ViewPager2) ViewFinder.find(view, R.id.timebar_pager);
        if (pager != null) {
            missingId = R.id.timebar_header_container;
            // The two container views are only checked for presence and are not kept in the
            // binding.
            if ((FragmentContainerView) ViewFinder.find(view, R.id.timebar_header_container) != null) {
                missingId = R.id.timebar_controller_container;
                if ((FragmentContainerView) ViewFinder.find(view, R.id.timebar_controller_container) != null) {
                    missingId = R.id.timebar_tabs;
                    TabLayout tabLayout = (TabLayout) ViewFinder.find(view, R.id.timebar_tabs);
                    if (tabLayout != null) {
                        this.binding = new TimebarActivityBinding(view, pager, tabLayout, 23);
                        this.setContentView(view);
                        // The view model must be set before the observers below and before the
                        // intent data is written into it.
                        this.viewModel = (TimebarViewModel) new ScreenProvider(this).get(TimebarViewModel.class);
                        // These observers use the activity as lifecycle owner and are registered
                        // before the intent check, so they stay active even when onCreate returns
                        // early.
                        viewModel.paused.observe(this, new TimebarActivityObserver(this, 0));
                        viewModel.startBatteryTimer.observe(this, new TimebarActivityObserver(this, 1));
                        viewModel.startScan.observe(this, new TimebarActivityObserver(this, 2));
                        viewModel.stopScan.observe(this, new TimebarActivityObserver(this, 3));
                        viewModel.stopTentacleTimer.observe(this, new TimebarActivityObserver(this, 4));
                        viewModel.stopScreenTimer.observe(this, new TimebarActivityObserver(this, 5));
                        viewModel.hideTimecodeMatchPopup.observe(this, new TimebarActivityObserver(this, 6));

                        Intent intent = this.getIntent();

                        // With no intent, onCreate logs and returns before the back callback, the
                        // pager adapter and the tabs are set up.
                        if (intent == null) {
                            Logger.error(new Object[0]);
                            return;
                        }

                        // savedInstanceState is null on a first creation, so the flag keeps its
                        // false default.
                        if (savedInstanceState != null) {
                            this.recreatedDueToConfigurationChange =
                                    savedInstanceState.getBoolean(
                                            "RECREATE_DUE_TO_CONFIGURATION_CHANGE",
                                            false);
                            Logger.debug(new Object[]{recreatedDueToConfigurationChange});
                        }

                        // Take the device data from the intent only on a fresh start.
                        if (!recreatedDueToConfigurationChange) {
                            TimebarViewModel model = viewModel;
                            // Each numeric extra defaults to -1 and each string extra to null as a
                            // marker for absent data, and the matching view model field is then
                            // left untouched.
                            int usbSelected = intent.getIntExtra(
                                    "com.garvaren.android.setup.TENTACLE_USB_SELECTED", -1);
                            String deviceName = intent.getStringExtra(
                                    "com.garvaren.android.setup.TENTACLE_DEVICE_NAME");
                            short deviceIcon = intent.getShortExtra(
                                    "com.garvaren.android.setup.TENTACLE_DEVICE_ICON", (short) -1);
                            short batteryLevel = intent.getShortExtra(
                                    "com.garvaren.android.setup.TENTACLE_BATTERY_LEVEL", (short) -1);
                            boolean deviceMode = intent.getBooleanExtra(
                                    "com.garvaren.android.setup.TENTACLE_DEVICE_MODE", false);
                            boolean charging = intent.getBooleanExtra(
                                    "com.garvaren.android.setup.TENTACLE_CHARGING", false);
                            int framerateRate = intent.getIntExtra(
                                    "com.garvaren.android.setup.TENTACLE_FRAMERATE_RATE", -1);
                            boolean framerateNtsc = intent.getBooleanExtra(
                                    "com.garvaren.android.setup.TENTACLE_FRAMERATE_NTSC", false);
                            boolean framerateDrop = intent.getBooleanExtra(
                                    "com.garvaren.android.setup.TENTACLE_FRAMERATE_DROP", false);
                            String deviceAddress = intent.getStringExtra(
                                    "com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS");
                            // A frame rate is built only when the rate extra is present; the NTSC
                            // and drop flags default to false.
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
                                // Narrowing to byte wraps values above 127, so an extra of 200 is
                                // stored as -56.
                                model.deviceIcon.setValue((byte) deviceIcon);
                            }
                            // The charging flag is stored only together with a battery level;
                            // without a level neither is set.
                            if (batteryLevel != -1) {
                                model.batteryState.setValue(new BatteryInfo(batteryLevel, charging));
                            }
                            // Unlike the other fields, the device mode is always written, as false
                            // when the extra is missing.
                            model.deviceMode.setValue(new DeviceMode(deviceMode));
                            androidx.lifecycle.MutableLiveData usbSelection = model.usbSelection;
                            // The selection is always written, as -1 when the extra is missing,
                            // which the check below treats as no USB device.
                            usbSelection.setValue(usbSelected);
                            // A USB session is only opened when a USB device was selected.
                            if (usbSelection.getValue() != null && ((Integer) usbSelection.getValue()).intValue() != -1) {
                                model.usbSession = new UsbSession(intent, model);
                            } else {
                                Logger.error(new Object[0]);
                            }
                        }

                        // Registered with this activity as lifecycle owner, so the callback is
                        // removed when the activity is destroyed.
                        getOnBackPressedDispatcher().addCallback(this, new BackPressedCallback(this, 1));

                        ((ViewPager2) binding.pager).setAdapter(new DevicePagerAdapter(this, 0));
                        ((ViewPager2) binding.pager).setUserInputEnabled(false);
                        ((ViewPager2) binding.pager).setOffscreenPageLimit(2);

                        // The mediator is attached only after the pager has its adapter, because
                        // TabLayoutMediator refuses to attach to a ViewPager2 without one. With
                        // swiping disabled, the tabs are the only way to change pages, and an
                        // offscreen limit of 2 keeps neighbouring pages alive.
                        new TabLayoutMediator(
                                (TabLayout) binding.tabLayout,
                                (ViewPager2) binding.pager,
                                new IndexedCallback(0)).attach();

                        ((TabLayout) binding.tabLayout).addOnTabSelectedListener(new TabSelectedListener(this, 0));
                        return;
                    }
                }
            }
        }
        // Reached only when a required view is missing; missingId holds the ID of the first one.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
    }

    /**
     * Communication starts on every start but the first one after a configuration-change rebuild,
     * when the flag is true (the communication was not stopped then); the flag is cleared here.
     */
    @Override
    public final void onStart()
    {
        super.onStart();
        if (!recreatedDueToConfigurationChange) {
            viewModel.startCommunication();
        }
        recreatedDueToConfigurationChange = false;
    }

    @Override
    public final void onStop()
    {
        super.onStop();
        // During a configuration change communication keeps running, and onSaveInstanceState
        // records that fact so the rebuilt activity skips the restart in onStart.
        if (!this.isChangingConfigurations()) {
            viewModel.stopCommunication();
        }
    }

    @Override
    public final void onPause()
    {
        // Adds nothing to the superclass behaviour.
        super.onPause();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // isChangingConfigurations is true while the activity is being torn down for a rebuild;
        // the new instance reads this value in onCreate.
        outState.putBoolean(
                "RECREATE_DUE_TO_CONFIGURATION_CHANGE",
                this.isChangingConfigurations());
    }

    /** The icon chosen in the dialog the header's device icon opens goes to the device, which answers with it. */
    @Override
    public void onIconSelected(int icon)
    {
        viewModel.writeDeviceIcon((byte) icon);
    }

    /**
     * Sets this activity's result to a disconnect intent that carries the current device name.
     */
    public final void setDisconnectResult()
    {
        String deviceNameString = "";
        Intent intent = new Intent("intent.action.disconnect");

        // The empty-string default applies only when the holder itself is null; if the holder
        // exists but holds no value, null goes into the extra.
        if (viewModel.deviceName != null) {
            deviceNameString = (String) viewModel.deviceName.getValue();
        }
        intent.putExtra(
                "com.garvaren.android.setup.TENTACLE_DEVICE_NAME", deviceNameString);

        this.setResult(DISCONNECT_RESULT_CODE, intent);
    }
}
