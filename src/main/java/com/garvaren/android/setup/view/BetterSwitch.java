package com.garvaren.android.setup.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

/**
 * Forwards a checked change only if a touch came before it, so programmatic setChecked calls never
 * reach the user listener.
 */
public class BetterSwitch extends SwitchCompat {
    private OnCheckedChangeListener userCheckedListener = null;
    private Boolean touched = false;

    public BetterSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupTouchListener();
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener callback) {
        if (null != callback) {
            // We need to keep the reference to the provided listener.
            userCheckedListener = callback;
        }

        // Hook in our listener.
        super.setOnCheckedChangeListener(internalCheckedListener);
    }

    /**
     * Also bypasses internalCheckedListener. The touched flag is left unchanged.
     */
    public void setCheckedSilently(boolean checked) {
        // Detach the listener.
        super.setOnCheckedChangeListener(null);

        // Set the value.
        super.setChecked(checked);

        // Re-enable the listener.
        super.setOnCheckedChangeListener(internalCheckedListener);
    }

    private final OnCheckedChangeListener internalCheckedListener = (buttonView, isChecked) -> onUserCheckedChanged(buttonView, isChecked);

    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchListener() {
        setOnTouchListener((view, event) -> onTouch(view, event));
    }

    private boolean onTouch(View v, MotionEvent event) {
        touched = true;
        // Returning false lets the switch still process the touch and toggle.
        return false;
    }

    private void onUserCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // We only want to handle checked events, if they were previously followed by a touch event.
        if (!touched) {
            return;
        }

        // Reset so one touch forwards at most one change.
        touched = false;

        if (null == userCheckedListener) {
            return;
        }

        userCheckedListener.onCheckedChanged(buttonView, isChecked);
    }
}
