package com.garvaren.android.setup.view;

import android.content.Context;
import android.util.AttributeSet;

/* This is a Better Toggle Image button which has a setChecked(..) without firing a bound OnCheckedChangeListener
 * This merely acts as a proxy for the setChecked, so that the listener is properly/reliably detached and re-applied.
 * */
public class BetterToggleImageButton extends ToggleImageButton {
    /**
     * Kept so setCheckedSilently can re-attach the same listener afterwards.
     */
    private OnCheckedChangeListener userCheckedListener;

    public BetterToggleImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setCheckedSilently(boolean state) {
        super.setOnCheckedChangeListener(null);
        super.setChecked(state);
        // With no stored listener, the button stays without one.
        if (null != userCheckedListener) {
            super.setOnCheckedChangeListener(userCheckedListener);
        }
    }

    @Override
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        userCheckedListener = listener;
        super.setOnCheckedChangeListener(listener);
    }
}
