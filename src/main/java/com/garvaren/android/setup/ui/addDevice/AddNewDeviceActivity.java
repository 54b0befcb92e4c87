/*
 * Screen that searches for one or more devices whose addresses arrive as a string-list extra. It
 * binds its layout by hand, shows a title, a product icon and a running search animation, and
 * starts a DeviceSearchSession whose results go to a SearchCallback built on this activity. A
 * shared ScreenTracker is created on demand. Tracking is switched off while the screen is created
 * and switched back on in onStop, where an unfinished search is also cancelled.
 */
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

import com.garvaren.android.sdk.swig.TentacleDevice;
import com.garvaren.android.sdk.swig.tentaclelibJNI;
import com.garvaren.android.setup.R;

import databinding.AddNewDeviceV3Binding;

import androidx.viewbinding.ViewBindings;

import java.util.ArrayList;

import search.DeviceSearch;

import tentacle.TentacleDeviceFactory;

import session.DeviceSearchSession;

@SuppressLint("MissingPermission")
public class AddNewDeviceActivity extends AppCompatActivity {

    public static final int INITIAL_STATE = 0;
    /**
     * Set in onCreate only after all five views are found; the early-finish path below runs after
     * it is set.
     */
    public AddNewDeviceV3Binding binding;
    public DeviceSearchSession searchSession;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The ScreenTracker singleton is created here or in onStop, whichever runs first, with the
        // same "AddDevice" logger.
        if (ScreenTracker.instance == null) {
            final ScreenTracker tracker = new ScreenTracker();
            tracker.logger = new ScreenTraceLogger("AddDevice");
            ScreenTracker.instance = tracker;
        }
        ScreenTracker.instance.setTracking(false);

        final View view = getLayoutInflater().inflate(R.layout.activity_add_new_device_v3, null, false);
        // Advances with each lookup, so the exception at the end names the first absent view; for
        // example, a missing subtitle gives a message naming add_device_subtitle.
        int missingViewId = R.id.add_device_title;
        final TextView titleText = (TextView) ViewBindings.findChildViewById(view, R.id.add_device_title);
        if (titleText != null) {
            missingViewId = R.id.add_device_subtitle;
            final TextView subtitleText = (TextView) ViewBindings.findChildViewById(view, R.id.add_device_subtitle);
            if (subtitleText != null) {
                missingViewId = R.id.add_device_icon;
                final ImageView deviceIcon = (ImageView) ViewBindings.findChildViewById(view, R.id.add_device_icon);
                if (deviceIcon != null) {
                    missingViewId = R.id.add_device_search_animation;
                    final ImageView searchAnimation = (ImageView) ViewBindings.findChildViewById(view, R.id.add_device_search_animation);
                    if (searchAnimation != null) {
                        missingViewId = R.id.add_device_status;
                        final ImageView statusImage = (ImageView) ViewBindings.findChildViewById(view, R.id.add_device_status);
                        if (statusImage != null) {
                            // The cast assumes the inflated layout's root is a ConstraintLayout.
                            final ConstraintLayout root = (ConstraintLayout) view;
                            binding = new AddNewDeviceV3Binding(root, titleText, subtitleText, deviceIcon, searchAnimation,
                                    statusImage, 2);
                            setContentView(root);

                            final ArrayList<String> addresses = getIntent().getStringArrayListExtra(
                                    "com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS");
                            // A missing or empty extra closes the screen before any search or
                            // animation starts.
                            if (addresses == null || addresses.isEmpty()) {
                                Logger.warn("no device addresses");
                                Logger.debug("finish");
                                finish();
                                return;
                            }
                            // Creates one TentacleDevice per address, in the order of the extra.
                            final ArrayList<TentacleDevice> searchingDevices = new ArrayList<>();
                            for (final var address : addresses) {
                                searchingDevices.add(TentacleDeviceFactory.fromAddress(address));
                            }

                            if (!searchingDevices.isEmpty()) {
                                // With several devices, the title joins all their names and a
                                // fixed icon is shown. With one device, the title is its
                                // advertised name.
                                if (searchingDevices.size() > 1) {
                                    ((TextView) binding.title).setText(DeviceSearch.joinNames(searchingDevices));
                                    ((ImageView) binding.icon).setImageResource(R.drawable.v3_product_track_e);
                                    ((AnimationDrawable) ((ImageView) binding.animation).getDrawable()).start();
                                } else {
                                    final TentacleDevice searchingDevice = searchingDevices.get(0);
                                    ((TextView) binding.title).setText(searchingDevice.getAdvertisement().getName());
                                    // Product ids 1, 2 and 3 pick an icon; any other id leaves the
                                    // icon from the layout.
                                    switch (searchingDevice.getAdvertisement().getProductId()) {
                                        case 1 ->
                                                ((ImageView) binding.icon).setImageResource(R.drawable.v3_product_sync_e);
                                        case 2 ->
                                                ((ImageView) binding.icon).setImageResource(R.drawable.v3_product_track_e);
                                        case 3 ->
                                                ((ImageView) binding.icon).setImageResource(R.drawable.v3_product_timebar);
                                    }
                                    ((AnimationDrawable) ((ImageView) binding.animation).getDrawable()).start();
                                }

                                // Kept in a field so onStop can cancel the search when the screen
                                // is no longer visible.
                                searchSession = new DeviceSearchSession(new SearchCallback(this), searchingDevices, 0);
                                searchSession.start();
                            }
                            // Returning here skips the throw below, which is reached only when one
                            // of the view lookups returned null.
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
        // searchSession is null when onCreate finished early; a session that has already finished
        // is left alone.
        if (searchSession != null && !searchSession.finished) {
            searchSession.cancel();
        }
    }
}
