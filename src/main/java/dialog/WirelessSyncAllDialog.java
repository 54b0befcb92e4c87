/*
 * Lists six fixed frame rates by their text form. A tap on a row closes the dialog and passes the
 * matching FrameRate to the activity's DeviceListActivityViewModel to start the sync of all
 * devices.
 */
package dialog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.viewmodel.DeviceListActivityViewModel;

import timecode.sync.FrameRate;

/**
 * Wireless sync of all devices: the user picks the frame rate (V1's six), the devices then start
 * at the phone's time of day.
 */
public class WirelessSyncAllDialog extends DialogFragment {
    /**
     * The list position the dialog reports indexes straight into this array, so the labels and the
     * rates stay aligned only while both come from this one array.
     */
    private static final FrameRate[] FRAME_RATES = {new FrameRate(24, true, false), new FrameRate(24, false, false),
            new FrameRate(25, false, false), new FrameRate(30, true, false), new FrameRate(30, true, true),
            new FrameRate(30, false, false)};

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String[] labels = new String[FRAME_RATES.length];
        for (int i = 0; i < labels.length; i++) {
            // Each label is FrameRate.toString(), so its wording follows that class.
            labels[i] = FRAME_RATES[i].toString();
        }
        DeviceListActivityViewModel viewModel = new ViewModelProvider(requireActivity()).get(DeviceListActivityViewModel.class);
        // which is the tapped row: for example, 2 selects the 25 rate. The second argument is
        // always null here, and Cancel has no listener, so it only closes the dialog.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.wireless_sync_all_dialog_title)
                .setItems(labels, (dialog, which) -> viewModel.startWirelessSyncAll(FRAME_RATES[which], null))
                .setNegativeButton(R.string.generic_dialog_cancel, null)
                .create();
    }
}
