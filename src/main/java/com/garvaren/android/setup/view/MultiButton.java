package com.garvaren.android.setup.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.belrilix.sync.setup.R;

import resources.Styleables;

import java.util.Locale;

import logging.Logger;

/**
 * A class for a complex button consisting of a row of single buttons
 * where only one is active (selectable) at a time
 */
public class MultiButton extends LinearLayout {
    /**
     * Class which displays the current state of the multi-button.
     */
    public static class ButtonState {
        /**
         * Null fields are skipped by setState.
         */
        public Byte activatedButton;
        public Boolean enabled;
        public Boolean inTransition;

        /**
         * Initializes the button state capsule, which is used to distribute state-information about the button.
         *
         * @param activated current activated button
         * @param enabled   enable status
         * @param inTransit current transition status
         */
        public ButtonState(Byte activated, Boolean enabled, Boolean inTransit) {
            this.activatedButton = activated;
            this.enabled = enabled;
            this.inTransition = inTransit;
        }

        /**
         * Generates an information string of all parameters
         *
         * @return a string representing the current state of the multi-button
         */
        @Override
        public String toString() {
            // A null field prints as "null".
            return String.format(Locale.getDefault(), "Activated Button: %d is enabled: %s is in transition: %s", activatedButton, enabled, inTransition);
        }
    }

    /**
     * The interface to implement when the class should react on clicks done in an especial button
     */
    public interface ButtonClickListener {
        void onButtonClick(View view, int index);
    }

    private final int defaultButtonCount = 2;
    /**
     * -1 marks that no button is activated.
     */
    private final int noSelection = -1;
    private ButtonClickListener clickListener;
    private int buttonCount;
    private int activatedButton;
    private boolean enabledState;
    /**
     * Button click handler method which triggers the onClick notification
     */
    private final OnClickListener buttonClickHandler = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // The listener is told before the activation changes. Without a listener a click
                // changes nothing.
                clickListener.onButtonClick(v, indexOfChild(v));
                setActivatedButton(indexOfChild(v));
            } else {
                Logger.warn("onClick: no onClickListener registered for the click on button " + v.getId() + " on index " + indexOfChild(v));
            }
        }
    };

    public MultiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context, attrs);
    }

    /**
     * Adds the amount of buttons defined by the current buttonCount registry value.
     *
     * @param attrs the attributesSet from which the label values get extracted
     */
    private void addButtons(TypedArray attrs) {
        if (this.buttonCount == 0) {
            return;  // early exit
        }
        for (int idx = 0; idx < this.buttonCount; idx++) {
            // Create the button
            Button button = new Button(getContext());
            // Set required parameters
            button.setId(idx);
            // Append its standard layout-parameters to the requirement: similar weight to stay the same size
            button.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1.0f));
            addView(button);
            button.setOnClickListener(buttonClickHandler);
            String textLabel;
            // Each position has its own label attribute; from the fifth button on, the text is the
            // index. A missing attribute gives null text.
            switch (idx) {
                case 0:
                    textLabel = attrs.getString(R.styleable.MultiButton_firstButtonLabel);
                    break;
                case 1:
                    textLabel = attrs.getString(R.styleable.MultiButton_secondButtonLabel);
                    break;
                case 2:
                    textLabel = attrs.getString(R.styleable.MultiButton_thirdButtonLabel);
                    break;
                case 3:
                    textLabel = attrs.getString(R.styleable.MultiButton_fourthButtonLabel);
                    break;
                default:
                    textLabel = String.valueOf(idx);
                    break;
            }
            button.setText(textLabel);
        }
    }

    /**
     * Prepares the buttons by their correct ids and texts, as well as their layout.
     * Furthermore, it sets the currently activated button unless all buttons are unpressed.
     *
     * @param context the context of the application to ensure the buttons are displayed correctly
     * @param attrs   the attributes from the xml document, including things like styles
     */
    private void initialize(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.HORIZONTAL);
        setGravity(Gravity.CENTER);
        TypedArray arr = context.obtainStyledAttributes(attrs, Styleables.MultiButton);
        // read parameters
        buttonCount = arr.getInteger(R.styleable.MultiButton_numberOfButtons, defaultButtonCount);
        // With no selection configured, every button starts not activated.
        this.activatedButton = arr.getInteger(R.styleable.MultiButton_selectedButton, noSelection);
        addButtons(arr);
        arr.recycle();
        // Runs after addButtons so the children to mark already exist.
        updateActivation(activatedButton);
    }

    /**
     * Marks the specified button as activated and all others as not activated;
     * with no selection all buttons are marked as not activated
     *
     * @param idx The index of the button to be activated
     */
    private void updateActivation(int idx) {
        // Indexes outside the children, other than noSelection, leave the activation as it is.
        if (idx >= 0 && idx <= buttonCount && idx < getChildCount()) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setActivated(i == idx);
            }
        } else if (idx == noSelection) {
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setActivated(false);
            }
        }
        invalidate();
    }

    /**
     * Returns the index of the currently activated button
     *
     * @return button index
     */
    public int getActivatedButton() {
        return activatedButton;
    }

    public boolean getEnabled() {
        return this.enabledState;
    }

    /**
     * Setter
     *
     * @param idx index of the button to be activated
     */
    public void setActivatedButton(int idx) {
        // Stored even when out of range; only the children's activated state is checked.
        this.activatedButton = idx;
        updateActivation(idx);
    }

    @Override
    public void setEnabled(boolean enable) {
        // Stored even when there are no children; the children mirror the flag.
        this.enabledState = enable;
        if (getChildCount() == 0) {
            return;
        }
        for (int idx = 0; idx < getChildCount(); ++idx) {
            getChildAt(idx).setEnabled(enable);
        }
    }

    /**
     * An overload with its own listener type; View.setOnClickListener is not affected.
     */
    public void setOnClickListener(ButtonClickListener listener) {
        clickListener = listener;
    }

    /**
     * Switches the multi-buttons states to the capsules data
     *
     * @param state The capsule with the multi-button status.
     */
    public void setState(ButtonState state) {
        if (state.enabled != null) {
            this.setEnabled(state.enabled);
        }
        if (state.inTransition != null) {
            // inTransition is only logged and has no effect.
            Logger.debug("set: not implemented");
        }
        if (state.activatedButton != null) {
            // Widens the Byte to an int index.
            setActivatedButton(state.activatedButton.intValue());
        }
    }
}
