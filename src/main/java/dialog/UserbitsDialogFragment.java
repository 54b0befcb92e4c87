/*
 * Edits the Sync E's preset user bits in a dialog. The dialog shares the activity's
 * SyncEViewModel, pre-fills the current value and hands the typed text to setUserBits on OK.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputFilter;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.viewmodel.SyncEViewModel;

import model.UserBits;

/**
 * The Sync E's preset user bits: eight hex digits (shown as the device sends them now), which the
 * device sends from then on.
 */
public class UserbitsDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Scoping the provider to requireActivity returns the screen's own view-model instance,
        // not a new one for the dialog.
        SyncEViewModel viewModel = new ViewModelProvider(requireActivity()).get(SyncEViewModel.class);
        EditText digits = new EditText(requireContext());
        // Giving the field an id lets Android save and restore its text when the dialog is
        // recreated.
        digits.setId(R.id.userbitsEdit);
        // Input is capped at 11 characters.
        digits.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11)});
        UserBits current = viewModel.userBits().getValue();
        // With no user bits received yet, the field starts empty.
        if (current != null) {
            digits.setText(UserBits.format(current.getValue()));
        }
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.sync_e_activity_userbits_dialog_title)
                .setMessage(R.string.sync_e_activity_userbits_dialog_message)
                .setView(digits)
                .setPositiveButton(R.string.generic_dialog_ok, (dialog, which) -> viewModel.setUserBits(digits.getText().toString()))
                .setNegativeButton(R.string.generic_dialog_cancel, null)
                .create();
    }
}
