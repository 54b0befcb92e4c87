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

import views.ViewFinder;

import header.HeaderBinding;

/**
 * Header pane showing device label, name, icon, battery, mode, framerate and timecode source from
 * TimebarViewModel.
 */
public class TimebarHeaderFragment
        extends BaseFragment<TimebarViewModel>
{
    public HeaderBinding binding;

    @Override
    public final BaseDeviceViewModel createViewModel()
    {
        ScreenProvider provider = new ScreenProvider(this.requireActivity());
        return (TimebarViewModel) provider.get(TimebarViewModel.class);
    }

    @Override
    public final ViewGroup createView()
    {
        View view = getLayoutInflater().inflate(2131558470, null, false);
        // missingId always holds the ID about to be looked up, so the exception names the first
        // absent view. One LinearLayout and one TextView are only checked for presence and are not
        // passed to the binding.
        int missingId = 2131361924;
        ImageView firstIcon = (ImageView) ViewFinder.find(view, 2131361924);
        if (firstIcon != null) {
            missingId = 2131361925;
            TextView firstText = (TextView) ViewFinder.find(view, 2131361925);
            if (firstText != null) {
                missingId = 2131362014;
                ImageView secondIcon = (ImageView) ViewFinder.find(view, 2131362014);
                if (secondIcon != null) {
                    missingId = 2131362022;
                    TextView secondText = (TextView) ViewFinder.find(view, 2131362022);
                    if (secondText != null) {
                        missingId = 2131362114;
                        ImageView thirdIcon = (ImageView) ViewFinder.find(view, 2131362114);
                        if (thirdIcon != null) {
                            missingId = 2131362143;
                            if ((LinearLayout) ViewFinder.find(view, 2131362143) != null) {
                                missingId = 2131362320;
                                ImageView fourthIcon = (ImageView) ViewFinder.find(view, 2131362320);
                                if (fourthIcon != null) {
                                    missingId = 2131362443;
                                    ImageView fifthIcon = (ImageView) ViewFinder.find(view, 2131362443);
                                    if (fifthIcon != null) {
                                        missingId = 2131362481;
                                        ImageView sixthIcon = (ImageView) ViewFinder.find(view, 2131362481);
                                        if (sixthIcon != null) {
                                            missingId = 2131362524;
                                            if ((TextView) ViewFinder.find(view, 2131362524) != null) {
                                                missingId = 2131362527;
                                                TextView thirdText = (TextView) ViewFinder.find(view, 2131362527);
                                                if (thirdText != null) {
                                                    missingId = 2131362551;
                                                    TextView fourthText = (TextView) ViewFinder.find(view, 2131362551);
                                                    if (fourthText != null) {
                                                        // The inflated root must itself be a LinearLayout;
                                                        // any other root throws ClassCastException here.
                                                        LinearLayout root = (LinearLayout) view;
                                                        // Icons and texts are passed in lookup order after
                                                        // the root, so this order must follow
                                                        // HeaderBinding's constructor.
                                                        binding = new HeaderBinding(root, firstIcon, firstText,
                                                                secondIcon, secondText, thirdIcon, fourthIcon,
                                                                fifthIcon, sixthIcon, thirdText, fourthText);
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
        // Reached only when a lookup above returns null.
        String message = "Missing required view with ID: ".concat(view.getResources().getResourceName(missingId));
        throw new NullPointerException(message);
    }

    @Override
    public final void setupListeners()
    {
        binding.clickableView.setOnClickListener(new ClickHandler(2, this));
    }

    @Override
    public final void observeViewModel()
    {
        // The base registration runs first. Indices run 1 to 9 in field order, and 0 comes last
        // for playState. The paused, recordingEvent and playState fields are also observed by the
        // controller pane.
        super.observeViewModel();
        ((TimebarViewModel) viewModel).deviceLabel.observe(getViewLifecycleOwner(), new HeaderObserver(this, 1));
        ((TimebarViewModel) viewModel).deviceName.observe(getViewLifecycleOwner(), new HeaderObserver(this, 2));
        ((TimebarViewModel) viewModel).deviceIcon.observe(getViewLifecycleOwner(), new HeaderObserver(this, 3));
        ((TimebarViewModel) viewModel).batteryState.observe(getViewLifecycleOwner(), new HeaderObserver(this, 4));
        ((TimebarViewModel) viewModel).deviceMode.observe(getViewLifecycleOwner(), new HeaderObserver(this, 5));
        ((TimebarViewModel) viewModel).framerate.observe(getViewLifecycleOwner(), new HeaderObserver(this, 6));
        ((TimebarViewModel) viewModel).timecodeSource.observe(getViewLifecycleOwner(), new HeaderObserver(this, 7));
        ((TimebarViewModel) viewModel).paused.observe(getViewLifecycleOwner(), new HeaderObserver(this, 8));
        ((TimebarViewModel) viewModel).recordingEvent.observe(getViewLifecycleOwner(), new HeaderObserver(this, 9));
        ((TimebarViewModel) viewModel).playState.observe(getViewLifecycleOwner(), new HeaderObserver(this, 0));
    }
}
