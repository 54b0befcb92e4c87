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

import views.ViewFinder;

import controls.ControllerBinding;

/**
 * Controls pane with a primary and a secondary button, driven by TimebarViewModel.
 */
public class TimebarControllerFragment
        extends BaseFragment<TimebarViewModel>
{
    public ControllerBinding binding;


    @Override
    public final BaseDeviceViewModel createViewModel()
    {
        ScreenProvider provider = new ScreenProvider(this.requireActivity());
        return (TimebarViewModel) provider.get(TimebarViewModel.class);
    }

    @Override
    public final ViewGroup createView()
    {
        View view = getLayoutInflater().inflate(2131558469, null, false);
        // missingId always holds the ID about to be looked up, so the exception names the first
        // absent view. Three of these views are only checked for presence, not kept in the
        // binding.
        int missingId = 2131362052;
        if (ViewFinder.find(view, 2131362052) != null) {
            missingId = 2131362053;
            TextView firstText = (TextView) ViewFinder.find(view, 2131362053);
            if (firstText != null) {
                missingId = 2131362117;
                TextView secondText = (TextView) ViewFinder.find(view, 2131362117);
                if (secondText != null) {
                    missingId = 2131362144;
                    if ((LinearLayout) ViewFinder.find(view, 2131362144) != null) {
                        missingId = 2131362145;
                        if ((LinearLayout) ViewFinder.find(view, 2131362145) != null) {
                            missingId = 2131362442;
                            ImageView iconView = (ImageView) ViewFinder.find(view, 2131362442);
                            if (iconView != null) {
                                missingId = 2131362539;
                                Button primaryButton = (Button) ViewFinder.find(view, 2131362539);
                                if (primaryButton != null) {
                                    missingId = 2131362540;
                                    Button secondaryButton = (Button) ViewFinder.find(view, 2131362540);
                                    if (secondaryButton != null) {
                                        // The inflated root must be a ConstraintLayout; any other
                                        // root throws ClassCastException at this cast.
                                        binding = new ControllerBinding((ConstraintLayout) view, firstText,
                                                secondText, iconView, primaryButton, secondaryButton);
                                        // onConfigurationChanged applies this again, so firstText
                                        // gets the same treatment after each configuration change.
                                        TextViewCompat.setAutoSizeTextTypeWithDefaults(firstText,
                                                TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                                        return (ConstraintLayout) binding.root;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup above returns null.
        String resourceName = view.getResources().getResourceName(missingId);
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    @Override
    public final void setupListeners()
    {
        ((Button) binding.primaryButton).setOnClickListener(new ControllerClickListener(this, 0));
        ((Button) binding.secondaryButton).setOnClickListener(new ControllerClickListener(this, 1));
    }

    @Override
    public final void observeViewModel()
    {
        // The base registration runs first. Each observer then gets its own index, 0 to 5, one per
        // view model field.
        super.observeViewModel();
        ((TimebarViewModel) viewModel).paused.observe(getViewLifecycleOwner(), new ControllerObserver(this, 0));
        ((TimebarViewModel) viewModel).secondaryButtonActive.observe(getViewLifecycleOwner(), new ControllerObserver(this, 1));
        ((TimebarViewModel) viewModel).primaryButtonActive.observe(getViewLifecycleOwner(), new ControllerObserver(this, 2));
        ((TimebarViewModel) viewModel).controlsRefresh.observe(getViewLifecycleOwner(), new ControllerObserver(this, 3));
        ((TimebarViewModel) viewModel).recordingEvent.observe(getViewLifecycleOwner(), new ControllerObserver(this, 4));
        ((TimebarViewModel) viewModel).playState.observe(getViewLifecycleOwner(), new ControllerObserver(this, 5));
    }

    /**
     * The view is not rebuilt here; only firstText shrinks its text to fit again.
     */
    @Override
    public final void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        TextViewCompat.setAutoSizeTextTypeWithDefaults((TextView) binding.firstText, TextViewCompat.AUTO_SIZE_TEXT_TYPE_UNIFORM);
    }
}
