/*
 * A compound record control that inflates a toggle button and a progress bar into itself and
 * passes only ACTION_DOWN touches on the toggle to a touch listener set from outside. setRecording
 * stores the state, ends any pending transition and swaps the start/stop icon. setTransition
 * disables the toggle and shows the spinner while a change is pending. Enabling and disabling act
 * on the inner toggle, so the child lookups must run before the styled attributes are applied.
 */
package com.garvaren.android.ui;

import logging.Logger;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.garvaren.android.R;

import resources.Styleables;

public class TentacleRecordButton extends LinearLayout {

    public static final int DEFAULT_STATE = 0;

    public TentacleToggleImageButton toggleButton;
    public ProgressBar progressBar;
    /**
     * Gets only the toggle's ACTION_DOWN events; may be null, in which case taps are ignored.
     */
    public View.OnTouchListener touchListener;
    public boolean recording = false;
    /**
     * Set by setTransition and cleared by setRecording.
     */
    public boolean transitioning = false;

    public TentacleRecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Returning here skips inflation, so toggleButton and progressBar stay null.
        if(inflater == null){
            Logger.error();
            return;
        }

        // attachToRoot is true, so the inflated views become children of this layout and
        // findViewById can find them.
        inflater.inflate(R.layout.view_record_button, this, true);
        toggleButton = findViewById(R.id.button);
        progressBar = findViewById(R.id.pb_loading_state);
        progressBar.setVisibility(INVISIBLE);

        if(attrs == null){
            Logger.error();
        } else {
            TypedArray attributes = getContext().obtainStyledAttributes(attrs, Styleables.STYLEABLE_RECORD_BUTTON);

            // Styleable index 0 is the enabled flag, with true as the default. This calls the
            // override below, which needs toggleButton to be assigned already.
            setEnabled(attributes.getBoolean(0, true));

            attributes.recycle();
        }

        // Returning true consumes every event, so the toggle's own click handling never runs from
        // a touch.
        toggleButton.setOnTouchListener((v, event) -> {

            if(event.getAction() == MotionEvent.ACTION_DOWN) {
                if(touchListener != null){
                    touchListener.onTouch(v, event);
                }
            }
            return true;
        });

        // While visible, the spinner consumes touches so they don't reach the views behind it.
        progressBar.setOnTouchListener((v, event) -> true);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the inner toggle changes; this layout's own enabled flag is left as it is.
        toggleButton.setEnabled(enabled);
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // clicks are not handled; touch input goes through setOnTouchListener
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        // Stored rather than registered, so the listener sees the toggle's ACTION_DOWN events, not
        // touches on this layout.
        touchListener = listener;
    }

    public void setRecording(boolean recording) {
        this.recording = recording;
        setTransition(false);
        toggleButton.setImageResource(recording ? R.drawable.ic_stop_recording_24dp : R.drawable.ic_start_recording_24dp);
    }

    public void setTransition(boolean pending){
        this.transitioning = pending;
        // A disabled view does not call its touch listener, so no ACTION_DOWN is forwarded while a
        // transition is pending.
        setEnabled(!pending);
        progressBar.setVisibility(transitioning ? VISIBLE : INVISIBLE);
    }
}
