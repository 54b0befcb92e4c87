/*
 * Rebuilds a list of paired-eligible devices once a second from the scanner's addresses. labels
 * and actions are kept index-aligned and rebuilt together, and the adapter wraps labels directly.
 * The refresh loop runs only between onStart and onStop. Subclasses append extra rows through
 * addRows.
 */
package dialog;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.belrilix.sync.setup.R;
import com.garvaren.android.sdk.swig.TentacleAdvertisement;
import com.garvaren.android.sdk.swig.TentacleDevice;
import com.garvaren.android.setup.activity.AddNewDeviceActivity;

import java.util.ArrayList;

import core.BleScanner;
import core.DeviceDatabase;
import core.DeviceUtils;

/**
 * The add-device dialog: lists the Sync E and Track E devices heard nearby that are not paired
 * yet, refreshed every second (in V1's discover-dialog rows); picking one opens the pairing
 * screen, AddNewDeviceActivity, with the device's address, protocol version, type and name.
 */
public class DiscoverDialog extends DialogFragment {
    private static final long REFRESH_MS = 1000;
    /**
     * The adapter holds this same list, so refresh clears and refills it in place instead of
     * replacing it.
     */
    private final ArrayList<String> labels = new ArrayList<>();
    /**
     * actions[i] is the action for row i. A click runs it and then dismisses the dialog.
     */
    private final ArrayList<Runnable> actions = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ArrayAdapter<String> adapter;

    /**
     * Reposts itself after each refresh, so the loop runs until onStop removes it.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, REFRESH_MS);
        }
    };

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View view = View.inflate(requireContext(), R.layout.fragment_discover, null);
        ListView list = view.findViewById(R.id.bleDeviceListView);
        // The adapter is created here, before onStart posts the first refresh, which relies on it
        // for notifyDataSetChanged.
        adapter = new ArrayAdapter<>(requireContext(), R.layout.fragment_discover_list_item, R.id.discoverListItemText, labels);
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, row, position, id) -> {
            actions.get(position).run();
            dismiss();
        });
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.discover_dialog_title)
                .setView(view)
                .setNegativeButton(R.string.generic_dialog_cancel, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        handler.post(refresher);
    }

    @Override
    public void onStop() {
        // Removing the callback before super.onStop stops any refresh once the dialog is no longer
        // visible.
        handler.removeCallbacks(refresher);
        super.onStop();
    }

    protected void addRow(String label, Runnable action) {
        labels.add(label);
        actions.add(action);
    }

    /** Rows after the devices'. */
    protected void addRows() {
    }

    private void refresh() {
        labels.clear();
        actions.clear();
        DeviceDatabase database = DeviceDatabase.getInstance();
        for (String address : BleScanner.getInstance().getAddresses()) {
            TentacleDevice device = DeviceDatabase.getDevice(address);
            int type = DeviceUtils.getDeviceType(device);
            // A device is listed only if its type is 1 or 2, it has not disappeared, and it is not
            // already in the database.
            if ((type == 1 || type == 2) && !DeviceUtils.hasDisappeared(device) && database.findDevice(address) == null) {
                // The advertisement is captured when the row is built, so pairing uses the values
                // shown in that row.
                TentacleAdvertisement advertisement = device.getAdvertisement();
                addRow(advertisement.getName(), () -> startPairing(address, advertisement));
            }
        }
        // Extra rows always come after the device rows, so their indices follow the devices'.
        addRows();
        adapter.notifyDataSetChanged();
    }

    /**
     * Passes the address, the advertisement's version, product id and name as extras.
     */
    private void startPairing(String address, TentacleAdvertisement advertisement) {
        Intent intent = new Intent(requireContext(), AddNewDeviceActivity.class);
        intent.putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS", address);
        intent.putExtra("com.garvaren.android.setup.TENTACLE_PROTOCOL_VERSION_NUMBER_EXTRA", advertisement.getVersion());
        intent.putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_TYPE", advertisement.getProductId());
        intent.putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_NAME", advertisement.getName());
        startActivity(intent);
    }
}
