/*
 * Shows a fixed firmware-upgrade notice in an AlertDialog whose single OK button only closes it.
 * onStart tints that button once the dialog has been shown and its buttons exist.
 */
package com.belrilix.sync.setup.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.SpannableString;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import com.belrilix.sync.setup.R;

public class FirmwareInfoDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());

        SpannableString dialogText = new SpannableString("In order to use the " +
                "Linkbox Setup app on Android " +
                "you have to upgrade your device firmware to the latest version!");

        builder.setTitle("Firmware Information");
        builder.setMessage(dialogText);

        // The empty listener is still needed to create the button; AlertDialog closes itself on
        // any button press.
        builder.setPositiveButton("OK", (dialog, id) -> {
        });

        // Create the AlertDialog from Builder
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        Button positiveButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        positiveButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tentacleOrange));
    }
}
