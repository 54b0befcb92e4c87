package com.garvaren.android.ui;

import F1.TrackEListener;

import resources.Styleables;

import M1.CheckedChangeListener;

import model.FirmwareVersion;

import logging.Logger;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;

import com.garvaren.android.setup.ui.device.trackE.TrackEActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import model.DeviceType;

import androidx.appcompat.widget.AppCompatImageButton;

import model.DeviceRecord;

import i1.Scrambled;

/**
 * Image button with its own checked flag, exposed to drawables as state_checked.
 */
public class TentacleToggleImageButton extends AppCompatImageButton implements Checkable {

    public final static int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    public boolean checked = false;

    public CheckedChangeListener checkedChangeListener;

    public TentacleToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Returning here also skips installing the click listener, so taps do not toggle.
        if(attrs == null){
            Object[] args = new Object[0];
            Logger.error(args);
            return;
        }

        TypedArray s = getContext().obtainStyledAttributes(attrs, Styleables.STYLEABLE_TOGGLE_IMAGE_BUTTON);

        // Assigned directly rather than through setChecked, so no listener logic runs during
        // construction.
        checked = s.getBoolean(1, false);
        boolean enabled = s.getBoolean(0, true);

        setEnabled(enabled);

        s.recycle();

        setOnClickListener(v -> toggle());
    }

    public final boolean isChecked() {
        return checked;
    }

    public final void toggle() {

        setChecked(!checked);
    }

    @Override
    public final int[] onCreateDrawableState(int extraSpace) {
        // Reserves one extra slot so mergeDrawableStates has room for state_checked.
        int[] drawableState = super.onCreateDrawableState(extraSpace + CHECKED_STATE_SET.length);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    /**
     * Detaches the listener around the change and then restores it. The listener code below uses
     * this to revert the toggle without re-entering itself.
     */
    public void setCheckedSilently(final boolean newState) {
        final CheckedChangeListener l = checkedChangeListener;
        setOnCheckedChangeListener(null);
        setChecked(newState);
        setOnCheckedChangeListener(l);
    }

    @Override
    public void setChecked(boolean newState) {


        // Repeating the current state is a no-op, so the listener sees only real changes.
        if (newState != checked) {

            checked = newState;

            refreshDrawableState();

            CheckedChangeListener listener = checkedChangeListener;
            if (listener != null) {
                boolean isChecked = checked;
                // Any listener other than a TrackEListener fails this cast.
                TrackEActivity activity = ((TrackEListener) listener).activity;
                androidx.lifecycle.MutableLiveData trackState = activity.viewModel.trackState;
                // falls through to the "not supported" dialog when no track E of at least version 1.0.4 is known
                versionCheck: {
                    if (trackState.getValue() == null) {
                        Object[] args = new Object[0];
                        Logger.warn(args);
                    } else {
                        FirmwareVersion track = ((DeviceRecord) trackState.getValue()).getFirmwareVersion(DeviceType.TRACK_E);
                        if (track != null) {
                            byte[] bytes = Scrambled.bytes;
                            int major = track.part(0);
                            // Accepted when major > 1, when major is 1 and minor > 0, or when the
                            // version is 1.0.x with patch >= 4. For example, 1.0.3 is rejected,
                            // while 1.0.4 and 1.1.0 pass. Negative parts are rejected.
                            if (major <= 1) {
                                if (major < 1) {
                                    break versionCheck;
                                }
                                int minor = track.part(1);
                                if (minor <= 0) {
                                    if (minor < 0) {
                                        break versionCheck;
                                    }
                                    int patch = track.part(2);
                                    if (patch <= 4 && patch < 4) {
                                        break versionCheck;
                                    }
                                }
                            }
                            // If the recording state is unknown, the change is logged and undone.
                            if (activity.viewModel.isStreaming.getValue() == null) {
                                Object[] args = new Object[0];
                                Logger.error(args);
                                activity.binding.trackEToggle.setCheckedSilently(false);
                                return;
                            }
                            // Track E cannot be switched during a recording. A dialog explains
                            // this and the toggle is reverted.
                            if ((Boolean) activity.viewModel.isStreaming.getValue()) {
                                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
                                String title = activity.getString(2131821170);
                                dialogBuilder.setTitle(title);
                                dialogBuilder.setMessage(activity.getString(2131821169));
                                dialogBuilder.setPositiveButton(activity.getString(2131820830), null);
                                dialogBuilder.show();
                                activity.binding.trackEToggle.setCheckedSilently(false);
                                return;
                            }
                            // Every rejection forces the toggle to unchecked, whichever state was
                            // requested.
                            if (!activity.viewModel.togglePlayback(isChecked)) {
                                activity.binding.trackEToggle.setCheckedSilently(false);
                            }
                            return;
                        }
                        Object[] args = new Object[0];
                        Logger.warn(args);
                    }
                }
                // Reached when there is no track state, no track E, or a version that is too old.
                // It logs the device name, or "undefined" when no state exists.
                DeviceRecord state = (DeviceRecord) activity.viewModel.trackState.getValue();
                String name = state != null ? state.getDeviceName() : "undefined";
                Object[] args = {Scrambled.text, name};
                Logger.warn(args);
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
                String title = activity.getString(2131821172);
                dialogBuilder.setTitle(title);
                dialogBuilder.setMessage(activity.getString(2131821171));
                dialogBuilder.setPositiveButton(activity.getString(2131820830), null);
                dialogBuilder.show();
                activity.binding.trackEToggle.setCheckedSilently(false);
            }
        }
    }
}
