/*
 * Shows the Set All form and connects it to a SetAllViewModel. onCreateView finds each required
 * control and bundles them into a binding. onViewCreated then attaches listeners that hand user
 * changes to handler classes, and observers that push view model values back into the controls.
 * onViewCreated dereferences the binding, so onCreateView must finish first, and onPause relies on
 * the viewModel that onViewCreated sets. onPause cancels the view model's pending task when no
 * operation is running, and setFocusBorder draws or clears a focus outline on a control.
 */
package com.garvaren.android.setup.ui.deviceList.setAll;

import actions.ClickAction;
import actions.DelayedAction;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;

import com.google.android.material.button.MaterialButton;
import com.garvaren.android.setup.view.TentacleButtonToggleGroup;
import com.garvaren.android.ui.TentacleSeekBar;

import databinding.SetAllFragmentBinding;

import focus.FocusNavigator;

import logging.Logger;

import util.Prefs;

import setall.CheckedChangeHandler;
import setall.SeekBarHandler;
import setall.SetAllObserver;
import setall.SetAllViewModel;
import setall.ToggleGroupHandler;
import setall.TouchHandler;

import common.ScreenProvider;

import tasks.CancelableTask;

import timing.DelayTimer;

import com.garvaren.android.setup.App;
import com.garvaren.android.setup.R;

import views.ViewFinder;

public class SetAllFragment extends Fragment {

    /**
     * Holds the controls found in onCreateView; the label views are checked but not stored in it.
     */
    public SetAllFragmentBinding binding;
    public SetAllViewModel viewModel;
    public FocusNavigator focusNavigator;
    /**
     * Created in onViewCreated around a DelayedAction on this fragment with a delay value of 2000.
     */
    public DelayTimer timer;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_set_all, container, false);
        int missingId;
        // Each step sets missingId before its lookup, so breaking out of the labelled block
        // reports exactly the first absent view, and reaching the end means every view exists.
        lookup:
        {
            missingId = R.id.set_all_mic_button;
            MaterialButton micButton = (MaterialButton) ViewFinder.find(view, R.id.set_all_mic_button);
            if (micButton == null) break lookup;
            missingId = R.id.set_all_line_button;
            MaterialButton lineButton = (MaterialButton) ViewFinder.find(view, R.id.set_all_line_button);
            if (lineButton == null) break lookup;
            missingId = R.id.set_all_level_label;
            // Label views are looked up only to prove they exist; their references are dropped.
            if ((TextView) ViewFinder.find(view, R.id.set_all_level_label) == null) break lookup;
            missingId = R.id.set_all_level_group;
            TentacleButtonToggleGroup levelGroup = (TentacleButtonToggleGroup) ViewFinder.find(view, R.id.set_all_level_group);
            if (levelGroup == null) break lookup;
            missingId = R.id.set_all_rate_label;
            if ((TextView) ViewFinder.find(view, R.id.set_all_rate_label) == null) break lookup;
            missingId = R.id.set_all_rate_group;
            TentacleButtonToggleGroup rateGroup = (TentacleButtonToggleGroup) ViewFinder.find(view, R.id.set_all_rate_group);
            if (rateGroup == null) break lookup;
            missingId = R.id.rate_2398_button;
            Button rate2398Button = (Button) ViewFinder.find(view, R.id.rate_2398_button);
            if (rate2398Button == null) break lookup;
            missingId = R.id.rate_24_button;
            Button rate24Button = (Button) ViewFinder.find(view, R.id.rate_24_button);
            if (rate24Button == null) break lookup;
            missingId = R.id.rate_25_button;
            Button rate25Button = (Button) ViewFinder.find(view, R.id.rate_25_button);
            if (rate25Button == null) break lookup;
            missingId = R.id.rate_2997_button;
            Button rate2997Button = (Button) ViewFinder.find(view, R.id.rate_2997_button);
            if (rate2997Button == null) break lookup;
            missingId = R.id.rate_30_button;
            Button rate30Button = (Button) ViewFinder.find(view, R.id.rate_30_button);
            if (rate30Button == null) break lookup;
            missingId = R.id.set_all_drop_frame_checkbox;
            CheckBox dropFrameCheckBox = (CheckBox) ViewFinder.find(view, R.id.set_all_drop_frame_checkbox);
            if (dropFrameCheckBox == null) break lookup;
            missingId = R.id.set_all_power_off_seek_bar;
            TentacleSeekBar powerOffSeekBar = (TentacleSeekBar) ViewFinder.find(view, R.id.set_all_power_off_seek_bar);
            if (powerOffSeekBar == null) break lookup;
            missingId = R.id.set_all_power_off_label;
            if ((TextView) ViewFinder.find(view, R.id.set_all_power_off_label) == null) break lookup;
            missingId = R.id.set_all_power_off_value;
            TextView powerOffValue = (TextView) ViewFinder.find(view, R.id.set_all_power_off_value);
            if (powerOffValue == null) break lookup;
            missingId = R.id.set_all_auto_mic_label;
            if ((TextView) ViewFinder.find(view, R.id.set_all_auto_mic_label) == null) break lookup;
            missingId = R.id.set_all_auto_mic_group;
            TentacleButtonToggleGroup autoMicGroup = (TentacleButtonToggleGroup) ViewFinder.find(view, R.id.set_all_auto_mic_group);
            if (autoMicGroup == null) break lookup;
            missingId = R.id.set_all_auto_mic_off;
            Button autoMicOffButton = (Button) ViewFinder.find(view, R.id.set_all_auto_mic_off);
            if (autoMicOffButton == null) break lookup;
            missingId = R.id.set_all_auto_mic_on;
            Button autoMicOnButton = (Button) ViewFinder.find(view, R.id.set_all_auto_mic_on);
            if (autoMicOnButton == null) break lookup;
            missingId = R.id.set_all_drop_frame_row;
            LinearLayout dropFrameRow = (LinearLayout) ViewFinder.find(view, R.id.set_all_drop_frame_row);
            if (dropFrameRow == null) break lookup;
            missingId = R.id.set_all_led_label;
            if ((TextView) ViewFinder.find(view, R.id.set_all_led_label) == null) break lookup;
            missingId = R.id.set_all_led_seek_bar;
            TentacleSeekBar ledSeekBar = (TentacleSeekBar) ViewFinder.find(view, R.id.set_all_led_seek_bar);
            if (ledSeekBar == null) break lookup;
            missingId = R.id.set_all_led_value;
            TextView ledValue = (TextView) ViewFinder.find(view, R.id.set_all_led_value);
            if (ledValue == null) break lookup;
            missingId = R.id.set_all_phone_time_button;
            Button phoneTimeButton = (Button) ViewFinder.find(view, R.id.set_all_phone_time_button);
            if (phoneTimeButton == null) break lookup;
            missingId = R.id.set_all_phone_time_row;
            LinearLayout phoneTimeRow = (LinearLayout) ViewFinder.find(view, R.id.set_all_phone_time_row);
            if (phoneTimeRow == null) break lookup;
            missingId = R.id.set_all_clock_checkbox;
            CheckBox clockCheckBox = (CheckBox) ViewFinder.find(view, R.id.set_all_clock_checkbox);
            if (clockCheckBox == null) break lookup;
            missingId = R.id.set_all_button;
            Button setAllButton = (Button) ViewFinder.find(view, R.id.set_all_button);
            if (setAllButton == null) break lookup;

            // The root must be a NestedScrollView or this cast throws; several binding arguments
            // share a type, so the compiler cannot catch two of them swapped.
            NestedScrollView root = (NestedScrollView) view;
            binding = new SetAllFragmentBinding(root, micButton, lineButton, levelGroup,
                    rateGroup, rate2398Button, rate24Button, rate25Button, rate2997Button, rate30Button,
                    dropFrameCheckBox, powerOffSeekBar, powerOffValue, autoMicGroup, autoMicOffButton, autoMicOnButton,
                    dropFrameRow, ledSeekBar, ledValue, phoneTimeButton, phoneTimeRow, clockCheckBox,
                    setAllButton);
            return root;
        }
        // Any missing view fails view creation, naming that view's resource.
        throw new NullPointerException("Missing required view with ID: ".concat(view.getResources().getResourceName(missingId)));
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Cancel the pending task unless an operation is still in progress.
        MutableLiveData inProgress = viewModel.inProgress;
        // A null inProgress counts as not running, so the task is cancelled both before the first
        // value arrives and after false.
        boolean running = inProgress.getValue() != null && (Boolean) inProgress.getValue();
        if (!running) {
            Logger.debug(new Object[0]);
            // Only the pending task is cancelled; an operation still in progress keeps running
            // while the fragment is paused.
            CancelableTask task = viewModel.pendingTask;
            if (task != null) task.cancel();
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        // Before any listener is attached, the view model is obtained from a ScreenProvider built
        // on the host activity rather than on this fragment.
        super.onViewCreated(view, savedInstanceState);

        // This dereferences binding, so it depends on onCreateView having completed without throwing.
        viewModel = (SetAllViewModel) new ScreenProvider(requireActivity()).get(SetAllViewModel.class);

        // Each toggle group, seek bar and checkbox gets a handler holding this fragment and an
        // integer; the integers differ within each handler class, so one class serves several
        // controls.
        binding.levelGroup.addOnButtonCheckedListener(new ToggleGroupHandler(this, 0));
        binding.autoMicGroup.addOnButtonCheckedListener(new ToggleGroupHandler(this, 1));
        binding.rateGroup.addOnButtonCheckedListener(new ToggleGroupHandler(this, 2));

        binding.powerOffSeekBar.setOnSeekBarChangeListener(new SeekBarHandler(this, 0));
        binding.ledSeekBar.setOnSeekBarChangeListener(new SeekBarHandler(this, 1));

        binding.clockCheckBox.setOnCheckedChangeListener(new CheckedChangeHandler(this, 0));
        binding.dropFrameCheckBox.setOnCheckedChangeListener(new CheckedChangeHandler(this, 1));

        // Focus navigation covers the whole form, starting from the binding's root view.
        focusNavigator = new FocusNavigator(getContext(), binding.root);

        // The auto-start preference is read once here, so a change to it reaches the phone time
        // button only when the view is created again.
        boolean tapActs = Prefs.getBoolean(Prefs.KEY_AUTO_START);

        timer = new DelayTimer(new DelayedAction(9, this), 2000L);

        // The phone time button reacts to touch rather than click, and its handler gets the
        // preference value read above.
        binding.phoneTimeButton.setOnTouchListener(new TouchHandler(this, tapActs));
        binding.setAllButton.setOnClickListener(new ClickAction(11, this));

        // LiveData observers
        viewModel.outputLevel.observe(this, new SetAllObserver(this, 0));
        viewModel.frameRateIndex.observe(this, new SetAllObserver(this, 7));
        viewModel.dropFrame.observe(this, new SetAllObserver(this, 8));
        viewModel.autoMic.observe(this, new SetAllObserver(this, 9));
        viewModel.powerOffIndex.observe(this, new SetAllObserver(this, 10));
        viewModel.ledBrightness.observe(this, new SetAllObserver(this, 11));
        // inProgress is both observed here and read directly in onPause.
        viewModel.inProgress.observe(this, new SetAllObserver(this, 12));
        viewModel.resultEvent.observe(this, new SetAllObserver(this, 1));
        viewModel.syncECount.observe(this, new SetAllObserver(this, 2));
        viewModel.trackECount.observe(this, new SetAllObserver(this, 3));
        viewModel.progressText.observe(this, new SetAllObserver(this, 4));
        viewModel.setClock.observe(this, new SetAllObserver(this, 5));
        viewModel.phoneTimeHeld.observe(this, new SetAllObserver(this, 6));
    }

    // =========================================================================
    // Focus border helper
    // =========================================================================

    public final void setFocusBorder(View view, boolean focused) {
        // Unfocused clears the background altogether, so any background the view had before
        // gaining focus is not restored.
        if (!focused) {
            view.setBackground(null);
            return;
        }
        // The border has a transparent fill, a 4 pixel stroke in the theme's focus border color
        // and a 4 pixel corner radius; GradientDrawable takes these values in pixels, so the
        // outline's physical size depends on screen density.
        android.graphics.drawable.GradientDrawable border = new android.graphics.drawable.GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke(4, App.resolveThemeColor(requireActivity(), R.attr.focusBorderColor));
        border.setCornerRadius(4f);
        view.setBackground(border);
    }
}
