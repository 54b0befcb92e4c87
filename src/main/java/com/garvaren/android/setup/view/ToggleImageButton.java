package com.garvaren.android.setup.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import androidx.appcompat.widget.AppCompatImageButton;

import resources.Styleables;

import logging.Logger;

/**
 * A class for a customized imageButton, which is able to toggle it's intended state via a checkable option.
 * The toggling option is the same as has been used by the toggle button, but this button does not provide the textual elements of a button.
 */

public class ToggleImageButton extends AppCompatImageButton implements Checkable {

    // boolean for the current checked state
    private boolean checked = false;
    // Declare a checked change listener
    private OnCheckedChangeListener checkedListener;
    /**
     * Merged into the drawable state while checked, so state lists can show a checked image.
     */
    private static final int[] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };

    /**
     * Custom interface for handling the changes done to the button
     */
    public interface OnCheckedChangeListener {
        void onCheckedChanged(View button, boolean isChecked);
    }

    public ToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(attrs);
    }

    /**
     * Reads the attributes of this class and stores them in the internal parameters
     *
     * @param attrs the attributes for the entity
     * @return true when successful false when attrs null
     */
    private boolean readAttributes(AttributeSet attrs) {
        if (attrs == null) {
            Logger.error("init: can not obtain attributes");
            return false;
        }
        final TypedArray arr = getContext().obtainStyledAttributes(attrs, Styleables.ToggleImageButton);
        // Set directly: no listener call and no drawable refresh at construction.
        this.checked = arr.getBoolean(1, false);
        setEnabled(arr.getBoolean(0, true));
        arr.recycle();
        return true;
    }

    /**
     * Toggles the image button
     *
     * @param view the view which triggered the onClick-change
     */
    private void toggleOnClick(View view) {
        toggle();
    }

    /**
     * Initializes the inner parameters of this button by reading the values from the attributes and the local context
     *
     * @param attrs the attributes for the component
     */
    void initialize(AttributeSet attrs) {
        if (!readAttributes(attrs)) {
            return;  // early exit
        }
        // Clicks toggle only when attributes were given; otherwise no click listener is set.
        setOnClickListener(view -> toggleOnClick(view));
    }

    @Override
    public boolean isChecked() {
        return this.checked;
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // Reserve one extra slot for the checked state
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (isChecked()) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    @Override
    public void setChecked(boolean checked) {
        // No-op when unchanged, so the listener fires only on real changes.
        if (checked != this.checked) {
            this.checked = checked;
            refreshDrawableState();
            // Fire the listener if registered
            if (null != checkedListener) {
                checkedListener.onCheckedChanged(this, this.checked);
            }
        }
    }

    public void setCheckedSilently(boolean checked) {
        // The listener is detached during the change so it is not told, then restored, even if it
        // was null.
        OnCheckedChangeListener oldListener = checkedListener;
        setOnCheckedChangeListener(null);
        setChecked(checked);
        setOnCheckedChangeListener(oldListener);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        checkedListener = listener;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }
}
