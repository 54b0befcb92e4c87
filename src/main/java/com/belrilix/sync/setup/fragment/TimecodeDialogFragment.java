/*
 * Lets the user type a timecode as digits, which a TextWatcher groups into colon-separated pairs
 * up to hh:mm:ss:ff. The watcher mirrors the field into timecodeText and enables the custom button
 * only while that text is non-empty. The custom button parses the text and, if it is valid, passes
 * the bytes and the checkbox state to Host.startSync; the phone-time button asks the host for its
 * sync warning. Both buttons cast the activity to Host, so the hosting activity must implement it.
 * The frame rate is passed through newInstance and arguments, and bounds the frame field.
 */
package com.belrilix.sync.setup.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;

import com.belrilix.sync.setup.R;

import java.util.Arrays;

public class TimecodeDialogFragment extends DialogFragment {

    /** The screen that opened the dialog (V1's MainActivity, V2's SyncEActivity). */
    public interface Host {
        void startSync(byte[] timecode, boolean setRtcTime);

        void showSyncWarning();
    }

    /**
     * Frames per second for the frame range check. It is set through newInstance and kept in
     * arguments, so a dialog the system recreates reads it back.
     */
    private int frameRate;

    /**
     * Updated by the watcher on every change. It starts empty, so until the first edit the custom
     * button stays disabled even though the field shows 10:00:00:00.
     */
    private String timecodeText = "";

    private Button setCustomButton;

    private Button setPhoneTimeButton;

    /**
     * Follows the checkbox and goes to startSync unchanged.
     */
    private boolean setRtcTime = false;

    /**
     * Replaces any arguments with a bundle that holds only frameRate, so it has to run before the
     * fragment is attached, as newInstance does.
     */
    private void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
        Bundle args = new Bundle();
        args.putInt("frameRate", frameRate);
        setArguments(args);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read from arguments rather than the field, since a recreated fragment gets only its
        // arguments back. A missing key reads as 0, and every frame value then fails the range
        // check.
        frameRate = getArguments().getInt("frameRate");
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams layoutParamsForView = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT );
        layoutParamsForView.setMargins(50, 0, 50, 0);

        final EditText timecodeEditText = new EditText(getActivity());
        // Set before the watcher is attached, so this text never reaches timecodeText.
        timecodeEditText.setText("10:00:00:00");

        timecodeEditText.getBackground().setColorFilter(
                getResources().getColor(R.color.tentacleOrange), PorterDuff.Mode.SRC_ATOP);

        final CheckBox rtcTimeCheckBox = new CheckBox(getActivity());
        rtcTimeCheckBox.setText("Also set RTC time");
        rtcTimeCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> setRtcTime = isChecked);

        timecodeEditText.addTextChangedListener(new TextWatcher() {
            boolean moveCursorToEnd = false;

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Before one character is typed into a text of 2, 5 or 8 characters (a finished
                // pair such as 10 or 10:00), this flags the cursor to jump to the end afterwards.
                if((after == 1) && (2 == timecodeEditText.length() || 5 == timecodeEditText.length() || 8 == timecodeEditText.length())) {
                    moveCursorToEnd = true;
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String currentText = timecodeEditText.getText().toString();
                // When the text grows to 3, 6 or 9 characters, a colon goes in before the last
                // character: "10" plus "3" is "103", which becomes "10:3". The re-entrant setText
                // produces length 4, which matches none of these lengths, so the watcher does not
                // recurse further. The new digit is the last character only when typing at the
                // end, which the cursor moves keep true.
                if(count != 0 && (3 == timecodeEditText.length() || 6 == timecodeEditText.length() || 9 == timecodeEditText.length())) {
                    StringBuilder stringBuilder = new StringBuilder(currentText);
                    stringBuilder.insert(currentText.length() - 1, ":");
                    timecodeEditText.setText(stringBuilder.toString());
                    timecodeEditText.setSelection(timecodeEditText.length());
                }

                // A same-length replacement of a full 11-character text, such as pasting over
                // hh:mm:ss:ff, leaves the cursor at the end.
                if(count == 11 && before == 11) {
                    timecodeEditText.setSelection(timecodeEditText.length());
                }

                if(moveCursorToEnd) {
                    moveCursorToEnd = false;
                    timecodeEditText.setSelection(timecodeEditText.length());
                }

                timecodeText = timecodeEditText.getText().toString();

                // Runs on every change, so deleting all text disables the custom button again.
                updateSetButtonState();
            }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        InputFilter[] filterArray = new InputFilter[1];
        // Eleven characters is exactly hh:mm:ss:ff.
        filterArray[0] = new InputFilter.LengthFilter(11);
        timecodeEditText.setFilters(filterArray);

        // The number keyboard supplies digits, and the watcher supplies the colons.
        timecodeEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        timecodeEditText.setGravity(Gravity.END);
        timecodeEditText.setTextSize(30);

        setCustomButton = new Button(getActivity());
        setCustomButton.setText("Set Custom Timecode");
        setCustomButton.setOnClickListener(view -> {
            // A null result keeps the dialog open so the entry can be corrected.
            byte[] payload = parseTimecodeBytes();
            if(payload != null) {
                // The host is called before dismiss, and the cast throws if the activity does not
                // implement Host.
                AlertDialog dialog = (AlertDialog) getDialog();
                ((Host)getActivity()).startSync(payload, setRtcTime);
                dialog.dismiss();
            }
        });

        setPhoneTimeButton = new Button(getActivity());
        setPhoneTimeButton.setText("Set to Phone Time");
        setPhoneTimeButton.setOnClickListener(view -> {
            AlertDialog dialog = (AlertDialog) getDialog();
            ((Host)getActivity()).showSyncWarning();
            dialog.dismiss();
        });

        linearLayout.addView(rtcTimeCheckBox, layoutParamsForView);
        linearLayout.addView(timecodeEditText, layoutParamsForView);
        linearLayout.addView(setCustomButton, layoutParamsForView);
        linearLayout.addView(setPhoneTimeButton, layoutParamsForView);

        // display keyboard automatically
        timecodeEditText.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field already has focus, so forcing the soft keyboard shows it without a tap.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        SpannableString dialogText = new SpannableString("Please enter custom timecode of format " +
                "Hour:Minute:Second:Frame");

        builder.setTitle("Set Timecode");

        builder.setView(linearLayout);
        // AlertDialog shows the message above the custom view.
        builder.setMessage(dialogText);


        builder.setNegativeButton("CANCEL", (dialog, id) -> {

        });

        // timecodeText is still empty at this point, so the custom button starts disabled.
        updateSetButtonState();

        // Create the AlertDialog from Builder
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Button negativeButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tentacleOrange));
    }

    /**
     * Use this instead of the constructor, because onCreateDialog reads frameRate from the
     * arguments it sets.
     */
    public static TimecodeDialogFragment newInstance(int frameRate) {
        TimecodeDialogFragment fragment = new TimecodeDialogFragment();
        fragment.setFrameRate(frameRate);
        return fragment;
    }

    private void updateSetButtonState() {
        if(setCustomButton != null) {
            if(timecodeText.isEmpty()) {
                setCustomButton.setEnabled(false);
            } else {
                setCustomButton.setEnabled(true);
            }
        }
    }

    /**
     * Fields are right-aligned: one value is frames, two are seconds and frames, up to four. The
     * result order is hour, minute, second, frame, so "10:00:05:12" gives {10, 0, 5, 12}. Returns
     * null for empty text, an empty field, an out-of-range value or an unsupported field count.
     */
    private byte[] parseTimecodeBytes() {
        byte[] timecodeBytes = null;
        if(!timecodeText.isEmpty()) {
            // split drops trailing empty strings, so "10:00:" gives two fields, read as second 10
            // and frame 0. A leading colon keeps an empty first field, which is rejected below.
            String[] values = timecodeText.split(":");
            // An empty field, as in "10::05", is no value.
            if (Arrays.asList(values).contains("")) {
                return null;
            }

            switch(values.length) {
                // Text made only of colons, such as ":" or "::", splits into no fields and ends
                // here with null.
                case 0:
                    break;
                case 1:
                    // frame
                    if (Integer.parseInt(values[0]) < this.frameRate) {
                        timecodeBytes = new byte[4];
                        timecodeBytes[0] = 0;
                        timecodeBytes[1] = 0;
                        timecodeBytes[2] = 0;
                        timecodeBytes[3] = Byte.parseByte(values[0]);
                    }
                    break;
                case 2:
                    // second + frame
                    if (Integer.parseInt(values[1]) < this.frameRate && Integer.parseInt(values[0]) < 60) {
                        timecodeBytes = new byte[4];
                        timecodeBytes[0] = 0;
                        timecodeBytes[1] = 0;
                        timecodeBytes[2] = Byte.parseByte(values[0]);
                        timecodeBytes[3] = Byte.parseByte(values[1]);
                    }
                    break;
                case 3:
                    // minute + second + frame
                    if(Integer.parseInt(values[2]) < this.frameRate && Integer.parseInt(values[1]) < 60 && Integer.parseInt(values[0]) < 60) {
                        timecodeBytes = new byte[4];
                        timecodeBytes[0] = 0;
                        // Fields shift right, so "01:02:03" is read as minute 1, second 2, frame
                        // 3, giving {0, 1, 2, 3}.
                        timecodeBytes[1] = Byte.parseByte(values[0]);
                        timecodeBytes[2] = Byte.parseByte(values[1]);
                        timecodeBytes[3] = Byte.parseByte(values[2]);
                    }
                    break;
                case 4:
                    // hour + minute + second + frame
                    if(Integer.parseInt(values[3]) < this.frameRate && Integer.parseInt(values[2]) < 60 && Integer.parseInt(values[1]) < 60 && Integer.parseInt(values[0]) < 24) {
                        timecodeBytes = new byte[4];
                        timecodeBytes[0] = Byte.parseByte(values[0]);
                        timecodeBytes[1] = Byte.parseByte(values[1]);
                        timecodeBytes[2] = Byte.parseByte(values[2]);
                        timecodeBytes[3] = Byte.parseByte(values[3]);
                    }
                    break;
                default:
                    break;
            }
        }

        // Still null unless one of the four field-count cases passed its range check.
        return timecodeBytes;
    }

}
