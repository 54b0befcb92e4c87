/*
 * A checkable image button that flips its state on click and exposes it as the checked drawable
 * state. In setChecked, a state change with a listener present goes through a gate. The listener
 * is cast to TrackEListener to reach its activity. The activity's view model supplies the device
 * record, firmware version and streaming flag, which decide whether playback is toggled or a
 * dialog is shown. Rejected changes are reverted with setCheckedSilently on the activity's
 * trackEToggle, which detaches the listener so the revert does not enter the gate again.
 */
package com.garvaren.android.ui;

import listeners.TrackEListener;

import resources.Styleables;

import toggles.CheckedChangeListener;

import model.FirmwareVersion;

import logging.Logger;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Checkable;

import com.garvaren.android.R;
import com.garvaren.android.setup.ui.device.trackE.TrackEActivity;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import model.DeviceType;

import androidx.appcompat.widget.AppCompatImageButton;

import model.DeviceRecord;

import i1.Scrambled;

public class TentacleToggleImageButton extends AppCompatImageButton implements Checkable {

    /**
     * Merged into the drawable state when checked, so selector drawables can show a checked look.
     */
    public final static int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    public boolean checked = false;

    /**
     * When null, setChecked only updates the state and drawable, with no gate.
     */
    public CheckedChangeListener checkedChangeListener;

    public TentacleToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Returning here also skips the click listener, so without attributes a click does not
        // toggle.
        if(attrs == null){
            Logger.error();
            return;
        }

        TypedArray attributes = getContext().obtainStyledAttributes(attrs, Styleables.STYLEABLE_TOGGLE_IMAGE_BUTTON);

        // Index 1 is the initial checked state and index 0 the enabled flag. Setting the field
        // directly keeps construction out of the gate in setChecked.
        checked = attributes.getBoolean(1, false);
        setEnabled(attributes.getBoolean(0, true));

        attributes.recycle();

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
        // Extra room is reserved so that merging the checked state fits in the array.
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
     * While the listener is detached, the change runs no gate and shows no dialog. The previous
     * listener is restored afterwards, even if it was null.
     */
    public void setCheckedSilently(final boolean newState) {
        final CheckedChangeListener listener = checkedChangeListener;
        setOnCheckedChangeListener(null);
        setChecked(newState);
        setOnCheckedChangeListener(listener);
    }

    @Override
    public void setChecked(boolean newState) {


        // Setting the current value again does nothing: no refresh and no listener.
        if (newState != checked) {

            // The new state is committed before the gate runs, so a rejection shows up as a second
            // change back to false.
            checked = newState;

            refreshDrawableState();

            CheckedChangeListener listener = checkedChangeListener;
            if (listener != null) {
                boolean isChecked = checked;
                // Any listener that is not a TrackEListener throws ClassCastException here.
                TrackEActivity activity = ((TrackEListener) listener).activity;
                androidx.lifecycle.MutableLiveData trackState = activity.viewModel.trackState;
                // falls through to the "not supported" dialog when no track E of at least version 1.0.4 is known
                versionCheck: {
                    // With no track state, the code logs, then shows the unsupported dialog with
                    // the name "undefined".
                    if (trackState.getValue() == null) {
                        Logger.warn();
                    } else {
                        FirmwareVersion trackEVersion = ((DeviceRecord) trackState.getValue()).getFirmwareVersion(DeviceType.TRACK_E);
                        if (trackEVersion != null) {
                            byte[] bytes = Scrambled.bytes;
                            int major = trackEVersion.part(0);
                            // Compares major.minor.patch against 1.0.4. For example, 0.9.9 breaks
                            // at major < 1 and 1.0.3 breaks at patch < 4. Versions 1.0.4, 1.1.0
                            // and 2.0.0 go on to the streaming check.
                            if (major <= 1) {
                                if (major < 1) {
                                    break versionCheck;
                                }
                                int minor = trackEVersion.part(1);
                                if (minor <= 0) {
                                    if (minor < 0) {
                                        break versionCheck;
                                    }
                                    int patch = trackEVersion.part(2);
                                    if (patch <= 4 && patch < 4) {
                                        break versionCheck;
                                    }
                                }
                            }
                            // An unknown streaming state reverts silently, with no dialog.
                            if (activity.viewModel.isStreaming.getValue() == null) {
                                Logger.error();
                                activity.binding.trackEToggle.setCheckedSilently(false);
                                return;
                            }
                            // Unchecking also runs this branch, so while streaming the dialog
                            // appears even though the state ends up false anyway.
                            if ((Boolean) activity.viewModel.isStreaming.getValue()) {
                                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
                                String title = activity.getString(R.string.track_e_v3_recording_title);
                                dialogBuilder.setTitle(title);
                                dialogBuilder.setMessage(activity.getString(R.string.track_e_v3_recording_message));
                                dialogBuilder.setPositiveButton(activity.getString(R.string.generic_dialog_ok), null);
                                dialogBuilder.show();
                                activity.binding.trackEToggle.setCheckedSilently(false);
                                return;
                            }
                            // If playback accepts the new state, the change stands. The return
                            // also keeps the unsupported dialog from showing.
                            if (!activity.viewModel.togglePlayback(isChecked)) {
                                activity.binding.trackEToggle.setCheckedSilently(false);
                            }
                            return;
                        }
                        // A record with no track E version also falls through to the unsupported
                        // dialog.
                        Logger.warn();
                    }
                }
                // Read again because the version check can be left with a null record.
                DeviceRecord state = (DeviceRecord) activity.viewModel.trackState.getValue();
                String name = state != null ? state.getDeviceName() : "undefined";
                // Logs Scrambled.text together with the device name.
                Object[] args = {Scrambled.text, name};
                Logger.warn(args);
                MaterialAlertDialogBuilder dialogBuilder = new MaterialAlertDialogBuilder(activity);
                String title = activity.getString(R.string.track_e_v3_unsupported_title);
                dialogBuilder.setTitle(title);
                dialogBuilder.setMessage(activity.getString(R.string.track_e_v3_unsupported_message));
                // With a null listener, the OK button only dismisses the dialog.
                dialogBuilder.setPositiveButton(activity.getString(R.string.generic_dialog_ok), null);
                dialogBuilder.show();
                activity.binding.trackEToggle.setCheckedSilently(false);
            }
        }
    }
}
