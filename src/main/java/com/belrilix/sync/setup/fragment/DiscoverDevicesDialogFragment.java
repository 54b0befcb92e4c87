/*
 * Lists the devices found by a scan in an AlertDialog, and starts AddNewTentacleActivity for the
 * tapped one, passing its address as an extra. The list sits in a static field that
 * setDiscoveredDevices assigns and the ArrayAdapter wraps, so it has to be set before
 * onCreateDialog builds the adapter. refreshList redraws the rows, and onStart calls it each time
 * the dialog starts. A dialog the system recreates from saved state dismisses itself in
 * onActivityCreated.
 */
package com.belrilix.sync.setup.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.keys.DeviceModel;
import app.keys.TentacleDevice;

import com.belrilix.sync.setup.R;
import com.belrilix.sync.setup.activity.AddNewTentacleActivity;

import java.util.ArrayList;
import java.util.List;

public class DiscoverDevicesDialogFragment extends DialogFragment {
    private View dialogView = null;

    private ArrayAdapter<DiscoveredDevice> adapter;
    /**
     * Static, so every instance shares it and it outlives recreation of the fragment; the row
     * views and the tap handler both index it by position.
     */
    private static List<DiscoveredDevice> discoveredDevices;
    /**
     * True only when onCreateDialog received a saved state. It is read in onActivityCreated, which
     * runs after onCreateDialog.
     */
    private Boolean rotated = false;

    private void addCloseButton(AlertDialog.Builder builder) {
        builder.setNegativeButton("CLOSE", (dialog, id) -> dismiss());
    }

    static class DiscoveredDevice {
        public DiscoveredDevice(String deviceName, String deviceAddress, DeviceModel deviceModel, int backgroundRes) {
            name = deviceName;
            kind = deviceModel;
            address = deviceAddress;
            this.backgroundRes = backgroundRes;
        }

        String name;
        DeviceModel kind;
        String address;
        int backgroundRes;
    }

    private ArrayAdapter<DiscoveredDevice> createAdapter() {
        // The adapter wraps the list object held at creation time and takes its row count from
        // that object.
        return new ArrayAdapter<DiscoveredDevice>(getActivity(), R.layout.fragment_discover_list_item, R.id.discoverListItemText, discoveredDevices) {
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView recycles the row and fills the text view with the entry's
                // toString, which the next line overwrites with the name.
                View rowView = super.getView(position, convertView, parent);
                ((TextView) rowView.findViewById(R.id.discoverListItemText)).setText(discoveredDevices.get(position).name);
                ((ImageView)rowView.findViewById(R.id.discoverListItemIcon)).setImageResource(TentacleDevice.modelIcon(discoveredDevices.get(position).kind));
                rowView.setBackgroundResource(discoveredDevices.get(position).backgroundRes);
                return rowView;
            }
        };
    }

    public static DiscoverDevicesDialogFragment newInstance() {
        DiscoverDevicesDialogFragment fragment = new DiscoverDevicesDialogFragment();
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A non-null saved state, as after a rotation, makes the recreated dialog close itself
        // instead of staying open.
        if (rotated)
            dismiss();

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Add Linkbox");

        adapter = createAdapter();
        dialogView = View.inflate(getActivity(), R.layout.fragment_discover, null);
        ListView listView = (ListView) dialogView.findViewById(R.id.bleDeviceListView);
        listView.setAdapter(adapter);

        addCloseButton(builder);
        setItemClickListener(listView);

        builder.setView(dialogView);

        if (savedInstanceState != null)
            rotated = true;

        // Create the AlertDialog from Builder
        return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("didRotate", true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so the rows match list changes made while the dialog was stopped.
        refreshList();
        Button negativeButton = ((AlertDialog) getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE);
        negativeButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tentacleOrange));
    }

    private void setItemClickListener(final ListView listView) {
        listView.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(getActivity(), AddNewTentacleActivity.class);

            String log = "selected device with address " + discoveredDevices.get(position).address + " for key exchange";
            intent.putExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_ADDRESS", discoveredDevices.get(position).address);
            // Tells the list screen that a connection is under way before leaving it.
            BluetoothTentaclesListFragment.setConnecting(true);
            // NO_HISTORY drops AddNewTentacleActivity from the back stack once the user leaves it.
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
            startActivity(intent);
            dismiss();
        });
    }

    public void setDiscoveredDevices(List<DiscoveredDevice> discoveredDevices) {
        if (DiscoverDevicesDialogFragment.discoveredDevices == null) {
            DiscoverDevicesDialogFragment.discoveredDevices = new ArrayList<>();
        }
        DiscoverDevicesDialogFragment.discoveredDevices = discoveredDevices;
    }

    public void refreshList() {
        // adapter and dialogView are created in onCreateDialog, so this works only after that has
        // run.
        adapter.notifyDataSetChanged();
        dialogView.invalidate();
    }
}
