/*
 * Shows a custom-layout dialog with three buttons. Two of them close the dialog and pass a mode
 * number to the activity-scoped SyncEViewModel, which starts the wireless master sync. Cancel only
 * closes the dialog.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.viewmodel.SyncEViewModel;

/**
 * Wireless master sync from the Sync E screen (V1's dialog): the device becomes the master of all
 * devices or only of those in red mode; the device list carries it out.
 */
public class WirelessMasterSyncDialogFragment extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The view model is taken from the activity's scope, so the request reaches the instance
        // the Sync E screen observes rather than one owned by this short-lived dialog.
        SyncEViewModel viewModel = new ViewModelProvider(requireActivity()).get(SyncEViewModel.class);
        View content = View.inflate(requireContext(), R.layout.wireless_master_sync_dialog, null);
        content.findViewById(R.id.wireless_master_sync_all_button).setOnClickListener(v -> {
            // The dialog closes first, and the request is sent after it.
            dismiss();
            // Mode 0 is the all-devices button.
            viewModel.requestWirelessMasterSync(0);
        });
        content.findViewById(R.id.wireless_master_sync_only_red_mode_button).setOnClickListener(v -> {
            dismiss();
            // Mode 1 is the red-mode-only button.
            viewModel.requestWirelessMasterSync(1);
        });
        content.findViewById(R.id.wireless_master_sync_cancel_button).setOnClickListener(v -> dismiss());
        return new AlertDialog.Builder(requireContext()).setView(content).create();
    }
}
