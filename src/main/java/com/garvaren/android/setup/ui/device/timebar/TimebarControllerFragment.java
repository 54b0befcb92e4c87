/*
 * Builds the controller panel of the shared TimebarViewModel. createView inflates the layout,
 * checks its required views in order, and keeps the ones it needs in a ControllerBinding.
 * setupListeners sends clicks on the two buttons to ControllerClickListener. observeViewModel
 * follows six view model streams for the lifetime of the view, and onConfigurationChanged
 * reapplies text auto-sizing to the state label.
 */
package com.garvaren.android.setup.ui.device.timebar;

import common.ScreenProvider;

import base.BaseFragment;
import base.BaseDeviceViewModel;

import timebar.ControllerClickListener;
import timebar.ControllerObserver;
import timebar.TimebarViewModel;

import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.TextViewCompat;

import com.garvaren.android.setup.R;

import views.ViewFinder;

import controls.ControllerBinding;

public class TimebarControllerFragment
        extends BaseFragment<TimebarViewModel>
{
    /**
     * Set only when every required view is found, and replaced each time createView runs.
     */
    public ControllerBinding binding;


    @Override
    public final BaseDeviceViewModel createViewModel()
    {
        // Uses the activity rather than the fragment as owner, the same owner TimebarActivity uses
        // to obtain its view model.
        return (TimebarViewModel) new ScreenProvider(this.requireActivity()).get(TimebarViewModel.class);
    }

    @Override
    public final ViewGroup createView()
    {
        View view = getLayoutInflater().inflate(R.layout.fragment_timebar_controller, null, false);
        // missingId is advanced before each lookup, so the exception names the first absent view.
        // The divider and the two rows are only checked for presence.
        int missingId = R.id.timebar_controller_divider;
        if (ViewFinder.find(view, R.id.timebar_controller_divider) != null) {
            missingId = R.id.timebar_state_text;
            TextView stateText = (TextView) ViewFinder.find(view, R.id.timebar_state_text);
            if (stateText != null) {
                missingId = R.id.timebar_connection_text;
                TextView connectionText = (TextView) ViewFinder.find(view, R.id.timebar_connection_text);
                if (connectionText != null) {
                    missingId = R.id.timebar_status_row;
                    if ((LinearLayout) ViewFinder.find(view, R.id.timebar_status_row) != null) {
                        missingId = R.id.timebar_button_row;
                        if ((LinearLayout) ViewFinder.find(view, R.id.timebar_button_row) != null) {
                            missingId = R.id.timebar_state_icon;
                            ImageView stateIcon = (ImageView) ViewFinder.find(view, R.id.timebar_state_icon);
                            if (stateIcon != null) {
                                missingId = R.id.timebar_primary_button;
                                Button primaryButton = (Button) ViewFinder.find(view, R.id.timebar_primary_button);
                                if (primaryButton != null) {
                                    missingId = R.id.timebar_secondary_button;
                                    Button secondaryButton = (Button) ViewFinder.find(view, R.id.timebar_secondary_button);
                                    if (secondaryButton != null) {
                                        // The inflated root is cast to ConstraintLayout, so the
                                        // layout's root element must be one.
                                        binding = new ControllerBinding((ConstraintLayout) view, stateText,
                                                connectionText, stateIcon, primaryButton, secondaryButton);
                                        // onConfigurationChanged applies this again, so stateText
                                        // gets the same treatment after each configuration change.
                                        TextViewCompat.setAutoSizeTextTypeWithDefaults(stateText,
                                                TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                                        return binding.root;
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
        // Both buttons share one listener class; the index 0 or 1 tells the primary button from
        // the secondary one.
        binding.primaryButton.setOnClickListener(new ControllerClickListener(this, 0));
        binding.secondaryButton.setOnClickListener(new ControllerClickListener(this, 1));
    }

    @Override
    public final void observeViewModel()
    {
        super.observeViewModel();
        // Observers are tied to the view lifecycle owner, so they detach when the view is
        // destroyed and are added again for each new view. The paused, recordingEvent and
        // playState streams are also followed by the header fragment.
        viewModel.paused.observe(getViewLifecycleOwner(), new ControllerObserver(this, 0));
        viewModel.secondaryButtonActive.observe(getViewLifecycleOwner(), new ControllerObserver(this, 1));
        viewModel.primaryButtonActive.observe(getViewLifecycleOwner(), new ControllerObserver(this, 2));
        viewModel.controlsRefresh.observe(getViewLifecycleOwner(), new ControllerObserver(this, 3));
        viewModel.recordingEvent.observe(getViewLifecycleOwner(), new ControllerObserver(this, 4));
        viewModel.playState.observe(getViewLifecycleOwner(), new ControllerObserver(this, 5));
    }

    /**
     * The view is not rebuilt here; only stateText shrinks its text to fit again.
     */
    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        TextViewCompat.setAutoSizeTextTypeWithDefaults(binding.stateText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
