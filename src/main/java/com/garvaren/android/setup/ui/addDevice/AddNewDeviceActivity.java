package com.garvaren.android.setup.ui.addDevice;

import analytics.ScreenTracker;

import callbacks.SearchCallback;

import logging.Logger;

import tracking.ScreenTraceLogger;

import android.annotation.SuppressLint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.garvaren.android.sdk.swig.TentacleAdvertisement;
import com.garvaren.android.sdk.swig.TentacleDevice;
import com.garvaren.android.sdk.swig.tentaclelibJNI;

import databinding.AddNewDeviceV3Binding;

import androidx.viewbinding.ViewBindings;

import java.util.ArrayList;

import search.DeviceSearch;

import tentacle.TentacleDeviceFactory;

import session.DeviceSearchSession;

@SuppressLint("MissingPermission")
public class AddNewDeviceActivity extends AppCompatActivity {

    public static final int INITIAL_STATE = 0;
    public AddNewDeviceV3Binding binding;
    public DeviceSearchSession searchSession;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (ScreenTracker.instance == null) {
            final ScreenTracker tracker = new ScreenTracker();
            tracker.logger = new ScreenTraceLogger("AddDevice");
            ScreenTracker.instance = tracker;
        }
        ScreenTracker.instance.setTracking(false);

        final View view = getLayoutInflater().inflate(2131558428, null, false);
        int missingViewId = 2131361883;
        final TextView titleText = (TextView) ViewBindings.findChildViewById(view, 2131361883);
        if (titleText != null) {
            missingViewId = 2131361884;
            final TextView subtitleText = (TextView) ViewBindings.findChildViewById(view, 2131361884);
            if (subtitleText != null) {
                missingViewId = 2131362029;
                final ImageView deviceIcon = (ImageView) ViewBindings.findChildViewById(view, 2131362029);
                if (deviceIcon != null) {
                    missingViewId = 2131362253;
                    final ImageView searchAnimation = (ImageView) ViewBindings.findChildViewById(view, 2131362253);
                    if (searchAnimation != null) {
                        missingViewId = 2131362290;
                        final ImageView statusImage = (ImageView) ViewBindings.findChildViewById(view, 2131362290);
                        if (statusImage != null) {
                            final ConstraintLayout root = (ConstraintLayout) view;
                            binding = new AddNewDeviceV3Binding(root, titleText, subtitleText, deviceIcon, searchAnimation,
                                    statusImage, 2);
                            setContentView(root);

                            final ArrayList<String> addresses = getIntent().getStringArrayListExtra(
                                    "com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS");
                            if (addresses == null || addresses.isEmpty()) {
                                Logger.warn("no device addresses");
                                Logger.debug("finish");
                                finish();
                                return;
                            }
                            final ArrayList<TentacleDevice> searchingDevices = new ArrayList<>();
                            for (final var address : addresses) {
                                searchingDevices.add(TentacleDeviceFactory.fromAddress(address));
                            }

                            if (!searchingDevices.isEmpty()) {
                                if (searchingDevices.size() > 1) {
                                    ((TextView) binding.title).setText(DeviceSearch.joinNames(searchingDevices));
                                    ((ImageView) binding.icon).setImageResource(2131230967);
                                    ((AnimationDrawable) ((ImageView) binding.animation).getDrawable()).start();
                                } else {
                                    final TentacleDevice searchingDevice = searchingDevices.get(0);
                                    final TextView titleView = (TextView) binding.title;
                                    final TentacleAdvertisement advertisement = searchingDevice.getAdvertisement();
                                    titleView.setText(advertisement.getName());
                                    final TentacleAdvertisement productAdvertisement =
                                            searchingDevice.getAdvertisement();
                                    switch (productAdvertisement.getProductId()) {
                                        case 1 ->
                                                ((ImageView) binding.icon).setImageResource(2131230965);
                                        case 2 ->
                                                ((ImageView) binding.icon).setImageResource(2131230967);
                                        case 3 ->
                                                ((ImageView) binding.icon).setImageResource(2131230966);
                                    }
                                    ((AnimationDrawable) ((ImageView) binding.animation).getDrawable()).start();
                                }

                                var searchCallback = new SearchCallback(this);
                                searchSession = new DeviceSearchSession(searchCallback, searchingDevices, 0);
                                searchSession.start();
                            }
                            return;
                        }
                    }
                }
            }
        }
        throw new NullPointerException(
                "Missing required view with ID: ".concat(view.getResources().getResourceName(missingViewId)));
    }

    @Override
    public final void onStop() {
        super.onStop();
        if (ScreenTracker.instance == null) {
            final ScreenTracker tracker = new ScreenTracker();
            tracker.logger = new ScreenTraceLogger("AddDevice");
            ScreenTracker.instance = tracker;
        }
        ScreenTracker.instance.setTracking(true);
        if (searchSession != null && !searchSession.finished) {
            searchSession.cancel();
        }
    }
}
