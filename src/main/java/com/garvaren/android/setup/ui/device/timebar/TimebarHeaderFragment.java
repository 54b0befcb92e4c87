/*
 * Builds the header of the shared TimebarViewModel, showing device details and state. createView
 * inflates the layout and checks twelve views in order. It keeps ten of them, plus the root, in a
 * HeaderBinding and throws naming the first one that is missing. setupListeners sends clicks on
 * the binding's clickable view to a ClickHandler. observeViewModel follows ten view model streams
 * for the lifetime of the view.
 */
package com.garvaren.android.setup.ui.device.timebar;

import common.ScreenProvider;

import base.BaseFragment;
import base.BaseDeviceViewModel;

import callbacks.ClickHandler;

import timebar.HeaderObserver;
import timebar.TimebarViewModel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garvaren.android.setup.R;

import views.ViewFinder;

import header.HeaderBinding;

public class TimebarHeaderFragment
        extends BaseFragment<TimebarViewModel>
{
    /**
     * Set only when all twelve lookups succeed.
     */
    public HeaderBinding binding;

    @Override
    public final BaseDeviceViewModel createViewModel()
    {
        // The owner is the activity, matching TimebarActivity and the controller fragment.
        return (TimebarViewModel) new ScreenProvider(this.requireActivity()).get(TimebarViewModel.class);
    }

    @Override
    public final ViewGroup createView()
    {
        View view = getLayoutInflater().inflate(R.layout.fragment_timebar_header, null, false);
        // missingId always holds the ID being looked up, so the exception reports the first view
        // that is absent.
        int missingId = R.id.sync_e_primary_icon;
        ImageView modeIcon = (ImageView) ViewFinder.find(view, R.id.sync_e_primary_icon);
        if (modeIcon != null) {
            missingId = R.id.sync_e_primary_label;
            TextView sourceText = (TextView) ViewFinder.find(view, R.id.sync_e_primary_label);
            if (sourceText != null) {
                missingId = R.id.sync_e_header_image;
                ImageView deviceIcon = (ImageView) ViewFinder.find(view, R.id.sync_e_header_image);
                if (deviceIcon != null) {
                    missingId = R.id.sync_e_header_title;
                    TextView nameText = (TextView) ViewFinder.find(view, R.id.sync_e_header_title);
                    if (nameText != null) {
                        missingId = R.id.sync_e_upper_icon;
                        ImageView batteryIcon = (ImageView) ViewFinder.find(view, R.id.sync_e_upper_icon);
                        if (batteryIcon != null) {
                            missingId = R.id.sync_e_name_row;
                            // The name row and the toolbar text further down are only checked for
                            // presence and are not passed to the binding.
                            if ((LinearLayout) ViewFinder.find(view, R.id.sync_e_name_row) != null) {
                                missingId = R.id.sync_e_status_icon;
                                ImageView chargingIcon = (ImageView) ViewFinder.find(view, R.id.sync_e_status_icon);
                                if (chargingIcon != null) {
                                    missingId = R.id.timebar_transport_icon;
                                    ImageView transportIcon = (ImageView) ViewFinder.find(view, R.id.timebar_transport_icon);
                                    if (transportIcon != null) {
                                        missingId = R.id.sync_e_input_icon;
                                        ImageView productIcon = (ImageView) ViewFinder.find(view, R.id.sync_e_input_icon);
                                        if (productIcon != null) {
                                            missingId = R.id.track_e_v3_toolbar_left;
                                            if ((TextView) ViewFinder.find(view, R.id.track_e_v3_toolbar_left) != null) {
                                                missingId = R.id.timebar_label_text;
                                                TextView labelText = (TextView) ViewFinder.find(view, R.id.timebar_label_text);
                                                if (labelText != null) {
                                                    missingId = R.id.timebar_framerate_text;
                                                    TextView framerateText = (TextView) ViewFinder.find(view, R.id.timebar_framerate_text);
                                                    if (framerateText != null) {
                                                        // The inflated root is cast to LinearLayout, so the
                                                        // layout's root element must be one.
                                                        LinearLayout root = (LinearLayout) view;
                                                        binding = new HeaderBinding(root, modeIcon, sourceText,
                                                                deviceIcon, nameText, batteryIcon, chargingIcon,
                                                                transportIcon, productIcon, labelText, framerateText);
                                                        return root;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
    }

    @Override
    public final void setupListeners()
    {
        // The handler is given this fragment and the code 2.
        binding.clickableView.setOnClickListener(new ClickHandler(2, this));
    }

    @Override
    public final void observeViewModel()
    {
        super.observeViewModel();
        // Of these streams, deviceName, deviceIcon, batteryState, deviceMode and framerate are
        // seeded by TimebarActivity from the intent on a fresh start, while deviceLabel and
        // timecodeSource get no value there. The observer indices run from 1 to 9, with playState
        // taking 0.
        viewModel.deviceLabel.observe(getViewLifecycleOwner(), new HeaderObserver(this, 1));
        viewModel.deviceName.observe(getViewLifecycleOwner(), new HeaderObserver(this, 2));
        viewModel.deviceIcon.observe(getViewLifecycleOwner(), new HeaderObserver(this, 3));
        viewModel.batteryState.observe(getViewLifecycleOwner(), new HeaderObserver(this, 4));
        viewModel.deviceMode.observe(getViewLifecycleOwner(), new HeaderObserver(this, 5));
        viewModel.framerate.observe(getViewLifecycleOwner(), new HeaderObserver(this, 6));
        viewModel.timecodeSource.observe(getViewLifecycleOwner(), new HeaderObserver(this, 7));
        viewModel.paused.observe(getViewLifecycleOwner(), new HeaderObserver(this, 8));
        viewModel.recordingEvent.observe(getViewLifecycleOwner(), new HeaderObserver(this, 9));
        viewModel.playState.observe(getViewLifecycleOwner(), new HeaderObserver(this, 0));
    }
}
