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

import views.ViewFinder;

public class SetAllFragment extends Fragment {

    public SetAllFragmentBinding binding;
    public SetAllViewModel viewModel;
    public FocusNavigator adapter;
    public DelayTimer timer;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // missingId always holds the ID being checked, so breaking out of the block reports
        // exactly the first missing view. Some views are required here even though the binding
        // does not keep them.
        View view = inflater.inflate(2131558468, container, false);
        int missingId;
        lookup:
        {
            missingId = 2131361899;
            MaterialButton firstMaterialButton = (MaterialButton) ViewFinder.find(view, 2131361899);
            if (firstMaterialButton == null) break lookup;
            missingId = 2131361900;
            MaterialButton secondMaterialButton = (MaterialButton) ViewFinder.find(view, 2131361900);
            if (secondMaterialButton == null) break lookup;
            missingId = 2131361901;
            if ((TextView) ViewFinder.find(view, 2131361901) == null) break lookup;
            missingId = 2131361903;
            TentacleButtonToggleGroup firstToggleGroup = (TentacleButtonToggleGroup) ViewFinder.find(view, 2131361903);
            if (firstToggleGroup == null) break lookup;
            missingId = 2131361910;
            if ((TextView) ViewFinder.find(view, 2131361910) == null) break lookup;
            missingId = 2131361911;
            TentacleButtonToggleGroup secondToggleGroup = (TentacleButtonToggleGroup) ViewFinder.find(view, 2131361911);
            if (secondToggleGroup == null) break lookup;
            missingId = 2131361913;
            Button firstButton = (Button) ViewFinder.find(view, 2131361913);
            if (firstButton == null) break lookup;
            missingId = 2131361914;
            Button secondButton = (Button) ViewFinder.find(view, 2131361914);
            if (secondButton == null) break lookup;
            missingId = 2131361915;
            Button thirdButton = (Button) ViewFinder.find(view, 2131361915);
            if (thirdButton == null) break lookup;
            missingId = 2131361916;
            Button fourthButton = (Button) ViewFinder.find(view, 2131361916);
            if (fourthButton == null) break lookup;
            missingId = 2131361918;
            Button fifthButton = (Button) ViewFinder.find(view, 2131361918);
            if (fifthButton == null) break lookup;
            missingId = 2131362103;
            CheckBox firstCheckBox = (CheckBox) ViewFinder.find(view, 2131362103);
            if (firstCheckBox == null) break lookup;
            missingId = 2131362129;
            TentacleSeekBar firstSeekBar = (TentacleSeekBar) ViewFinder.find(view, 2131362129);
            if (firstSeekBar == null) break lookup;
            missingId = 2131362130;
            if ((TextView) ViewFinder.find(view, 2131362130) == null) break lookup;
            missingId = 2131362131;
            TextView firstValueText = (TextView) ViewFinder.find(view, 2131362131);
            if (firstValueText == null) break lookup;
            missingId = 2131362192;
            if ((TextView) ViewFinder.find(view, 2131362192) == null) break lookup;
            missingId = 2131362193;
            TentacleButtonToggleGroup thirdToggleGroup = (TentacleButtonToggleGroup) ViewFinder.find(view, 2131362193);
            if (thirdToggleGroup == null) break lookup;
            missingId = 2131362194;
            Button sixthButton = (Button) ViewFinder.find(view, 2131362194);
            if (sixthButton == null) break lookup;
            missingId = 2131362195;
            Button seventhButton = (Button) ViewFinder.find(view, 2131362195);
            if (seventhButton == null) break lookup;
            missingId = 2131362202;
            LinearLayout firstRow = (LinearLayout) ViewFinder.find(view, 2131362202);
            if (firstRow == null) break lookup;
            missingId = 2131362371;
            if ((TextView) ViewFinder.find(view, 2131362371) == null) break lookup;
            missingId = 2131362373;
            TentacleSeekBar secondSeekBar = (TentacleSeekBar) ViewFinder.find(view, 2131362373);
            if (secondSeekBar == null) break lookup;
            missingId = 2131362375;
            TextView secondValueText = (TextView) ViewFinder.find(view, 2131362375);
            if (secondValueText == null) break lookup;
            missingId = 2131362422;
            Button eighthButton = (Button) ViewFinder.find(view, 2131362422);
            if (eighthButton == null) break lookup;
            missingId = 2131362423;
            LinearLayout secondRow = (LinearLayout) ViewFinder.find(view, 2131362423);
            if (secondRow == null) break lookup;
            missingId = 2131362426;
            CheckBox secondCheckBox = (CheckBox) ViewFinder.find(view, 2131362426);
            if (secondCheckBox == null) break lookup;
            missingId = 2131362601;
            Button ninthButton = (Button) ViewFinder.find(view, 2131362601);
            if (ninthButton == null) break lookup;

            // The layout root must be a NestedScrollView, or this cast throws ClassCastException.
            NestedScrollView root = (NestedScrollView) view;
            binding = new SetAllFragmentBinding(root, firstMaterialButton, secondMaterialButton, firstToggleGroup,
                    secondToggleGroup, firstButton, secondButton, thirdButton, fourthButton, fifthButton,
                    firstCheckBox, firstSeekBar, firstValueText, thirdToggleGroup, sixthButton, seventhButton,
                    firstRow, secondSeekBar, secondValueText, eighthButton, secondRow, secondCheckBox,
                    ninthButton);
            return root;
        }
        String message = "Missing required view with ID: ".concat(view.getResources().getResourceName(missingId));
        throw new NullPointerException(message);
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Cancel the pending task unless an operation is still in progress.
        MutableLiveData inProgress = viewModel.inProgress;
        // A null value counts as not running, so the pending task is cancelled.
        boolean running = inProgress.getValue() != null && (Boolean) inProgress.getValue();
        if (!running) {
            Logger.debug(new Object[0]);
            CancelableTask task = viewModel.pendingTask;
            if (task != null) task.cancel();
        }
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This dereferences binding, so it depends on onCreateView having completed without throwing.
        viewModel = (SetAllViewModel) new ScreenProvider(requireActivity()).get(SetAllViewModel.class);

        // Handler indexes do not follow the field names: the third group uses 1 and the second
        // group uses 2.
        binding.firstToggleGroup.addOnButtonCheckedListener(new ToggleGroupHandler(this, 0));
        binding.thirdToggleGroup.addOnButtonCheckedListener(new ToggleGroupHandler(this, 1));
        binding.secondToggleGroup.addOnButtonCheckedListener(new ToggleGroupHandler(this, 2));

        binding.firstSeekBar.setOnSeekBarChangeListener(new SeekBarHandler(this, 0));
        binding.secondSeekBar.setOnSeekBarChangeListener(new SeekBarHandler(this, 1));

        binding.secondCheckBox.setOnCheckedChangeListener(new CheckedChangeHandler(this, 0));
        binding.firstCheckBox.setOnCheckedChangeListener(new CheckedChangeHandler(this, 1));

        adapter = new FocusNavigator(getContext(), binding.root);

        // Read once here, so a later change to the preference takes effect only when this method
        // runs again.
        boolean allowShuttleFullScreen = Prefs.getBoolean(Prefs.KEY_AUTO_START);

        // The timer is built with a 2000 ms delay, which is 2 s.
        timer = new DelayTimer(new DelayedAction(9, this), 2000L);

        binding.eighthButton.setOnTouchListener(new TouchHandler(this, allowShuttleFullScreen));
        binding.ninthButton.setOnClickListener(new ClickAction(11, this));

        // LiveData observers
        viewModel.firstSetting.observe(this, new SetAllObserver(this, 0));
        viewModel.secondSetting.observe(this, new SetAllObserver(this, 7));
        viewModel.thirdSetting.observe(this, new SetAllObserver(this, 8));
        viewModel.fourthSetting.observe(this, new SetAllObserver(this, 9));
        viewModel.fifthSetting.observe(this, new SetAllObserver(this, 10));
        viewModel.sixthSetting.observe(this, new SetAllObserver(this, 11));
        viewModel.inProgress.observe(this, new SetAllObserver(this, 12));
        viewModel.twelfthSetting.observe(this, new SetAllObserver(this, 1));
        viewModel.ninthSetting.observe(this, new SetAllObserver(this, 2));
        viewModel.seventhSetting.observe(this, new SetAllObserver(this, 3));
        viewModel.eleventhSetting.observe(this, new SetAllObserver(this, 4));
        viewModel.eighthSetting.observe(this, new SetAllObserver(this, 5));
        viewModel.tenthSetting.observe(this, new SetAllObserver(this, 6));
    }

    // =========================================================================
    // Focus border helper
    // =========================================================================

    public final void setFocusBorder(View view, boolean focused) {
        if (!focused) {
            view.setBackground(null);
            return;
        }
        android.graphics.drawable.GradientDrawable border = new android.graphics.drawable.GradientDrawable();
        border.setColor(Color.TRANSPARENT);
        border.setStroke(4, App.resolveThemeColor(requireActivity(), com.garvaren.android.setup.R.attr.focusBorderColor));
        border.setCornerRadius(4f);
        view.setBackground(border);
    }
}
