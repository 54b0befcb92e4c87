/*
 * Compound view that inflates three EditText fields for hours, minutes and seconds and keeps them
 * in a Trio. Each field gets a FocusChangeHandler and an EditorActionHandler built on this view.
 * It also gets a TimeFieldWatcher given the previous and next fields, with null at the two ends.
 * setTime and setTimeFields write zero-padded values, and getCustomTC reads them back into a
 * Timecode, returning null for empty, unparsable or out-of-range text; construction throws if any
 * field is missing from the layout.
 */
package com.garvaren.android.setup.view;

import holders.Trio;

import inputs.EditorActionHandler;
import inputs.FocusChangeHandler;

import widgets.TimeEditTextListener;
import widgets.TimeFieldWatcher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;

import com.garvaren.android.setup.R;

import views.ViewFinder;

import java.util.Locale;

import timecode.Timecode;

public class TimeEditText extends LinearLayout {

    public static final int DEFAULT_FIELD = 0;

    public TimeEditTextListener timeListener;
    public final Trio binding;

    public TimeEditText(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Setup
        LayoutInflater.from(context).inflate(R.layout.view_edittext_time, this);
        // Look up the three fields; the id of the first missing one is reported
        int missingId = 2131362140;
        EditText hoursField = (EditText) ViewFinder.findChildById(this, 2131362140);
        if (hoursField != null) {
            // missingId moves ahead before each lookup, so if hours is found but minutes is not,
            // the throw below reports the second id.
            missingId = 2131362243;
            EditText minutesField = (EditText) ViewFinder.findChildById(this, 2131362243);
            if (minutesField != null) {
                missingId = 2131362415;
                EditText secondsField = (EditText) ViewFinder.findChildById(this, 2131362415);
                if (secondsField != null) {
                    // binding is final and assigned only here; every other path ends in the throw,
                    // which satisfies Java's definite-assignment rule.
                    binding = new Trio(hoursField, minutesField, secondsField);

                    // Listeners
                    ((EditText) binding.first).setOnFocusChangeListener(new FocusChangeHandler(1, this));
                    ((EditText) binding.second).setOnFocusChangeListener(new FocusChangeHandler(1, this));
                    ((EditText) binding.third).setOnFocusChangeListener(new FocusChangeHandler(1, this));

                    setOnEditorActionListener((EditText) binding.first);
                    setOnEditorActionListener((EditText) binding.second);
                    setOnEditorActionListener((EditText) binding.third);

                    ((EditText) binding.first).addTextChangedListener(
                            new TimeFieldWatcher(this, null, (EditText) binding.second)
                    );
                    ((EditText) binding.second).addTextChangedListener(
                        new TimeFieldWatcher(this, (EditText) binding.first, (EditText) binding.third
                    ));
                    ((EditText) binding.third).addTextChangedListener(
                            new TimeFieldWatcher(this, (EditText) binding.second, null)
                    );
                    return;
                }
            }
        }
        String resourceName = getResources().getResourceName(missingId);
        // The message names the missing view by its resource name rather than by its number.
        throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
    }

    public void setTimeEditTextListener(TimeEditTextListener timeListener) {
        this.timeListener = timeListener;
    }

    public void setTime(long seconds) {
        // Example: 3725 seconds gives 1 hour with 125 seconds left, then 2 minutes and 5 seconds,
        // shown as 01:02:05; hours are not capped, so 90000 shows 25.
        int hours = (int) (seconds / 3600);
        seconds %= 3600;
        int minutes = (int) (seconds / 60);
        seconds %= 60;

        this.setTimeFields(hours, minutes, (int) seconds);
    }

    /**
     * Only the hours, minutes and seconds of the Timecode are shown.
     */
    public void setTime(Timecode time) {
        // Set the time
        setTimeFields(time.hours, time.minutes, time.seconds);
    }

    /**
     * %02d pads to at least two digits, so 7 becomes 07 while 123 stays 123; Locale.ENGLISH keeps
     * ASCII digits whatever the device locale is.
     */
    public final void setTimeFields(int hour, int minute, int second) {
        ((EditText) binding.first).setText(String.format(Locale.ENGLISH,"%02d", hour));
        ((EditText) binding.second).setText(String.format(Locale.ENGLISH,"%02d", minute));
        ((EditText) binding.third).setText(String.format(Locale.ENGLISH,"%02d", second));
    }

    public Timecode getCustomTC() {
        String hoursText, minutesText, secondsText;
        hoursText = ((EditText) binding.first).getText().toString();
        minutesText = ((EditText) binding.second).getText().toString();
        secondsText = ((EditText) binding.third).getText().toString();
        if (hoursText.isEmpty() || minutesText.isEmpty() || secondsText.isEmpty()) {
            return null;
        }
        try {
            // parseUnsignedInt throws NumberFormatException for a leading minus sign or any
            // non-digit character, which ends in the null return below.
            int hours = Integer.parseUnsignedInt(hoursText);
            int minutes = Integer.parseUnsignedInt(minutesText);
            int seconds = Integer.parseUnsignedInt(secondsText);
            // Example: 23:59:59 gives a Timecode with 0 as its last argument, while 24:00:00 or
            // 12:60:00 gives null.
            if (hours <= 23 && minutes <= 59 && seconds <= 59) {
                return new Timecode(hours, minutes, seconds, 0);
            }
            return null;
        } catch (NumberFormatException ignored) {
            // Ignore failed inputs
        }
        // Every failure ends in null, so callers must check for it.
        return null;
    }

    /**
     * Each field gets its own EditorActionHandler, created with this view.
     */
    private void setOnEditorActionListener(@NonNull EditText editText) {
        editText.setOnEditorActionListener(new EditorActionHandler(5, this));
    }
}
