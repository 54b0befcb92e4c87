package callbacks;

import android.view.MotionEvent;
import android.view.View;

import com.garvaren.android.setup.ui.device.trackE.TrackEActivity;

import logging.Logger;

/**
 * Clicks on a Track E screen, by kind: 5 the device icon, 6 the record button (a touch: record,
 * or stop while recording; pending until the device reports its state).
 */
public class ClickHandler implements View.OnClickListener, View.OnTouchListener {
    private final int kind;
    private final Object target;

    public ClickHandler(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        TrackEActivity activity = (TrackEActivity) target;
        if (kind == 6) {
            boolean recording = Boolean.TRUE.equals(activity.viewModel.isStreaming.getValue());
            activity.binding.recordButton.setTransition(true);
            activity.viewModel.sendCommand((byte) (recording ? 0 : 1));
        } else {
            Logger.d("icon", kind);
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        onClick(view);
        return true;
    }
}
