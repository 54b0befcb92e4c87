/*
 * Shows a list of nearby sync devices, built from stored records and scan advertisements, and
 * drives an automatic run that connects to each recently seen device in turn to write sync
 * settings. Advertisement broadcasts feed handleAdvertisement, which creates or updates entries in
 * the shared static map keyed by address, re-sorts them into the list the adapter shows, and
 * recomputes the drift and frame-rate warnings. While KeyHolder.active is set, connectNextTentacle
 * picks the next device, and the connection broadcasts handled by handleBleUpdate step through
 * verification, mode writes and disconnection, which starts the next connection. A 10 ms poll
 * checks one list row per tick, turning a completed hold into a removal dialog and a recent tap
 * into opening the device screen. The static map, list, adapter and manager are created in
 * onActivityCreated, so the static methods rely on that having run first.
 */
package com.belrilix.sync.setup.fragment;

import android.app.AlertDialog;
import android.app.ListFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import timecode.sync.ClockTime;
import timecode.sync.DeviceDatabase;
import timecode.sync.FrameRate;
import app.keys.BleUuids;
import app.keys.DeviceListAdapter;
import app.keys.DeviceModel;
import app.keys.KeyHolder;
import app.keys.SyncBleManager;
import app.keys.TentacleDevice;

import com.belrilix.sync.setup.R;
import com.belrilix.sync.setup.activity.MainActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class BluetoothTentaclesListFragment extends ListFragment {
    /**
     * Device entries keyed by address; static so the static helpers can reach them, and replaced
     * with a fresh map each time onActivityCreated runs.
     */
    private static HashMap<String,TentacleDevice> tentacles;
    /**
     * The same entries as tentacles in display order; the adapter holds this list, so it is
     * cleared and refilled in place rather than replaced.
     */
    private static ArrayList<TentacleDevice> sortedTentacles;
    private IntentFilter connectionFilter;
    private BroadcastReceiver connectionReceiver;
    /**
     * Tracks whether connectionReceiver is registered, so register and unregister each happen once
     * per connection attempt.
     */
    private boolean receiverRegistered = false;
    private BroadcastReceiver advertisingReceiver;
    private IntentFilter advertisingFilter;
    private static DeviceListAdapter adapter;
    private static SyncBleManager tentacleManager;
    /**
     * Devices found for the add-device dialog; the dialog receives this list by reference and the
     * advertising receiver fills it in place.
     */
    private ArrayList<DiscoverDevicesDialogFragment.DiscoveredDevice> foundDevices;
    private DiscoverDevicesDialogFragment bleDialog;
    /**
     * Device of the connection attempt in progress, read again when the disconnect update arrives.
     */
    TentacleDevice currentTentacle;
    double driftThreshold = 0.1;  // default fallback; overridden by channel's frame window
    /**
     * Consecutive warning updates that found drift, capped at 3; the sync warning needs all 3, so
     * one stray reading does not raise it.
     */
    int stableCount = 0;
    /**
     * False during the settle window after a new or newly primary device appears; settleRunnable
     * sets it back to true.
     */
    boolean scanSettled = false;
    /**
     * Set while the device screen is being opened, so onPause leaves scanning and the connection
     * alone; onResume clears it.
     */
    private static boolean connecting;
    /**
     * Row the poll checks next; advanced once per tick and wrapped to 0 once it passes the end of
     * the list.
     */
    int listIndex = 0;
    /**
     * Stops the poll from opening a second removal dialog; cleared by that dialog's buttons or its
     * dismissal.
     */
    boolean dialogShowing = false;
    /**
     * Frame rate and start time written in master or slave mode, set from outside through the
     * setters; when useTimecode is false the wall clock time is sent instead of timecode.
     */
    FrameRate frameRate = new FrameRate(25,false,false);
    ClockTime timecode = new ClockTime(0,0,0,0);
    boolean useTimecode = false;

    /**
     * Recomputes both list warnings from the primary devices currently seen, and is skipped while
     * KeyHolder.active so the warnings hold still during a sync run.
     */
    private void updateSyncWarnings() {
        if (KeyHolder.active) return;

        boolean foundDrift = false;
        boolean frameRateMismatch = false;
        TentacleDevice prev = null;

        for (TentacleDevice tentacle : tentacles.values()) {
            if (!tentacle.isPrimary() || !tentacle.isSeen()) continue;

            if (prev == null) {
                // Size threshold to channel's frame window so tolerance scales with frame rate
                driftThreshold = 1.0 / tentacle.getFrameRate().getFps() * 0.8;
                prev = tentacle;
                continue;
            }

            // prev is only set once, so every primary is compared with the first one found, not
            // with its neighbour. The flag is raised when the timecode gap exceeds the threshold.
            // Gaps are ignored until scanSettled, so timecodes from a fresh scan never trigger it.
            if (scanSettled && Math.abs(tentacle.getTimecodeSeconds() - prev.getTimecodeSeconds()) > driftThreshold) {
                foundDrift = true;
            }
            if (!tentacle.getFrameRate().equals(prev.getFrameRate())) {
                frameRateMismatch = true;
            }
        }

        // Example: drift on three calls in a row counts 1, 2, 3 and the warning shows; one call
        // without drift resets the count to 0 and clears it.
        if (foundDrift) {
            if (stableCount < 3) stableCount++;
        } else {
            stableCount = 0;
        }

        boolean syncWarning = stableCount >= 3;
        // With fewer than two seen primaries nothing is compared, so both flags are false and the
        // warnings clear.
        adapter.setFrameRateWarning(frameRateMismatch);
        adapter.setSyncWarning(syncWarning);
    }

    private void unregisterConnectionReceiver() {
        // The flag check matters because unregistering a receiver that is not registered throws
        // IllegalArgumentException.
        if (receiverRegistered && connectionReceiver != null) {
            this.getActivity().unregisterReceiver(connectionReceiver);
            receiverRegistered = false;
        }
    }

    // Register the connection receiver only for the duration of a connection attempt.
    private void registerConnectionReceiver() {
        if (!receiverRegistered && connectionReceiver != null) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within the app.
            ContextCompat.registerReceiver(this.getActivity(), connectionReceiver, connectionFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
            receiverRegistered = true;
        }
    }

    private void refreshList() {
        // The adapter is notified only when the map has entries and the first sorted entry is not
        // touched; otherwise the list is left as drawn.
        if (tentacles.size() > 0 && !sortedTentacles.get(0).isTouched()) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Clears every entry's hover, selection, lock, sync flag and sync state, and re-arms the run
     * by setting KeyHolder.active; callers that want the run stopped set it false right
     * afterwards, as onPause and connectNextTentacle do.
     */
    public static void resetTentacleStates() {
        KeyHolder.onlyRedMode = false;
        KeyHolder.resetScheduled = false;
        for(TentacleDevice tentacle: tentacles.values()){
            tentacle.setHovered(false);
            tentacle.setSelected(false);
            tentacle.setLocked(false);
            tentacle.setInSync(false);
            tentacle.setSyncState(BleUuids.SyncState.NOT_STARTED);
        }
        KeyHolder.active = true;
    }

    /**
     * Orders entries with non-silent devices first and silent ones after, each group by device
     * name through String.compareTo, so a non-silent "Z" comes before a silent "A".
     */
    private static void sortTentacles(){
        sortedTentacles.clear();
        sortedTentacles.addAll(tentacles.values());
        Comparator<TentacleDevice> comparator = (p1, p2) -> {
            if(p1.isSilent() && !p2.isSilent()){
                return 1;
            }else if(!p1.isSilent() && p2.isSilent()){
                return -1;
            }else{
                return (p2 != null && p1.getDeviceName() != null) ? p1.getDeviceName().compareTo(p2.getDeviceName()) : -1;
            }
        };
        Collections.sort(sortedTentacles, comparator);
    }

	/**
	 * Posts the delayed reset on the looper of the thread that created the fragment.
	 */
	private Handler handler = new Handler();
    /**
     * Runs at most once per cycle, because KeyHolder.resetScheduled is set before the delayed reset is
     * posted. Every recently seen device must report sync state 3 and be in sync. With no recently
     * seen devices the check passes trivially.
     */
    private void scheduleStateReset(){
        if(!KeyHolder.resetScheduled){
            boolean startReset = true;
            for(TentacleDevice tentacle : tentacles.values()) {
                if(tentacle.isRecentlySeen()){
                    // Any recently seen device not yet passed or not in sync holds the reset back;
                    // devices out of range are ignored.
                    if(tentacle.getSyncState().getState() != BleUuids.SyncState.PASS || !tentacle.isInSync()) {
                        startReset = false;
                        break;
                    }
                }
            }
            if(startReset){
                KeyHolder.resetScheduled = true;
                // After 5 s locks and selections clear and the active phase ends, while
                // resetScheduled stays true until resetTentacleStates clears it, so
                // connectNextTentacle does nothing in the meantime.
                Runnable selectedItemsRunnable = () -> {
                    for (TentacleDevice tentacle : tentacles.values()) {
                        tentacle.setLocked(false);
                        tentacle.setSelected(false);
                    }
                    KeyHolder.active = false;
                };
                handler.postDelayed(selectedItemsRunnable, 5000);
            }
        }
    }
    public boolean isUsingTimecode(){
        return useTimecode;
    }

    /**
     * Only devices seen recently count, so a version-0 device out of range does not make this
     * true.
     */
    public boolean hasNearbyTentacleNeedingUpgrade() {
        for (TentacleDevice tentacle : tentacles.values()) {
            if (tentacle.isRecentlySeen() && tentacle.getProtocolVersion() == 0) return true;
        }
        return false;
    }

    /**
     * Walks sortedTentacles in display order and connects to the first recently seen device not
     * yet hovered, since hovered marks devices already handled in this run. Nothing happens while
     * a reset is pending or a GATT connection is up.
     */
    public void connectNextTentacle(){
        if(!KeyHolder.resetScheduled && tentacleManager.getConnectionState() != BluetoothGatt.STATE_CONNECTED) {
            boolean willConnect = false;
            for (TentacleDevice tentacle : sortedTentacles) {
                if (!tentacle.isRecentlySeen() || tentacle.isHovered()) continue;
                // A single device with protocol version 0 aborts the whole run: the dialog lists every
                // such device and the active phase ends.
                if (tentacle.getProtocolVersion() == 0) {
                    showFirmwareUpgradeDialog();
                    resetTentacleStates();
                    KeyHolder.active = false;
                    break;
                }
                if (KeyHolder.onlyRedMode && tentacle.isPrimary()) {
                    // Mark it without connecting.
                    tentacle.setHovered(true);
                    tentacle.setLocked(true);
                    tentacle.setInSync(true);
                    continue;
                }
                // The receiver is registered before connecting so that every update from this
                // attempt reaches handleBleUpdate.
                registerConnectionReceiver();
                tentacle.setHovered(true);
                // Set before the connect call so the disconnect handler knows which entry to
                // update.
                currentTentacle = tentacle;
                tentacleManager.connectToDevice(tentacle.getAddress(), this.getActivity().getApplicationContext(), false);
                willConnect = true;
                break;
            }
            // With no candidate left the receiver is dropped and the chain of connections stops
            // here.
            if (!willConnect) unregisterConnectionReceiver();
        }
    }

    /**
     * Builds the message from the start string, the names joined by ", " and the end string; names
     * A and B give start + "A, B" + end. The names come from every map entry with version 0, seen
     * or not.
     */
    public void showFirmwareUpgradeDialog(){
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.getActivity());
        dialog.setTitle(R.string.wireless_sync_firmware_upgrade_title);
        final StringBuilder descriptionText = new StringBuilder(getResources().getString(R.string.wireless_sync_firmware_upgrade_text_start));
        ArrayList<String> firmwareNames = getFirmwareUpgradeNames();
        for(int index = 0; index < firmwareNames.size(); index++){
            descriptionText.append(firmwareNames.get(index));
            if(index != firmwareNames.size()-1){
                descriptionText.append(", ");
            }
        }
        descriptionText.append(getResources().getString(R.string.wireless_sync_firmware_upgrade_text_end));
        dialog.setMessage(descriptionText);
        dialog.setPositiveButton(android.R.string.ok, null);
        // The negative button opens a support article in a browser.
        dialog.setNegativeButton("More Info", (dialog1, which) -> {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://support.example/hc/en-us/articles/360001337105#content"));
            startActivity(browserIntent);
        });
        AlertDialog updateNeededDialog = dialog.create();
        updateNeededDialog.show();
        // Buttons are looked up after show(), since AlertDialog only creates them once shown.
        Button posBtn = updateNeededDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (posBtn != null) posBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.tentacleOrange));
        Button negBtn = updateNeededDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if (negBtn != null) negBtn.setTextColor(ContextCompat.getColor(getActivity(), R.color.tentacleOrange));
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);
        // Fresh static collections drop entries left over from an earlier instance; the adapter
        // keeps sortedTentacles by reference.
        tentacles = new HashMap<>();
        sortedTentacles = new ArrayList<>();
        foundDevices = new ArrayList<>();
        adapter = new DeviceListAdapter(getActivity(), sortedTentacles);
        tentacleManager = SyncBleManager.getInstance(this.getActivity());
        setListAdapter(adapter);
        // Polling starts 500 ms after creation and then repeats every 10 ms until onDestroyView.
        pollHandler.postDelayed(pollRunnable,500);
        Button addNewTentacleButton = new Button(getActivity());
        addNewTentacleButton.setBackgroundResource(R.drawable.add_new_tentacle_button);
        addNewTentacleButton.setTextColor(ContextCompat.getColor(getActivity(),R.color.tentacleOrange));
        addNewTentacleButton.setTextSize(16);
        SpannableStringBuilder buttonText = new SpannableStringBuilder("+      ADD NEW TENTACLE");
        // Enlarges only the first character, the "+", to 1.2 times the text size.
        buttonText.setSpan(new RelativeSizeSpan(1.2f), 0, 1, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        addNewTentacleButton.setText(buttonText);
        // Removing the transformation method keeps the text exactly as set, without the button's
        // default text transformation.
        addNewTentacleButton.setTransformationMethod(null);
        getListView().addFooterView(addNewTentacleButton);
        addNewTentacleButton.setOnClickListener(v -> {
            // The tag check stops a double tap from opening a second discovery dialog.
            if (getFragmentManager().findFragmentByTag("BLEDialog") == null) {
                // The sync run's connection receiver is dropped while devices are being
                // discovered.
                unregisterConnectionReceiver();
                tentacleManager.clearUnknownDevices();
                foundDevices.clear();
                bleDialog = DiscoverDevicesDialogFragment.newInstance();
                bleDialog.show(getFragmentManager(), "BLEDialog");
                // The dialog gets foundDevices by reference, so later advertisements show up in it
                // after refreshList.
                bleDialog.setDiscoveredDevices(foundDevices);
            }
        });

        connectionFilter = new IntentFilter("com.belrilix.sync.setup.TENTACLE_BLE_CONNECTION_UPDATE_ACTION");
        connectionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                handleBleUpdate(intent);
            }
        };

        advertisingFilter = new IntentFilter("com.belrilix.sync.setup.TENTACLE_ADVERTISING_UPDATE");
        advertisingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The runnable is run at once on the receiver's thread, so it behaves like inline
                // code.
                Runnable bluetoothRunnable = () -> {
                    String deviceName = intent.getStringExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_NAME");
                    final String address = intent.getStringExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_ADDRESS");
                    if(address != null) {
                        long silenceMillis = intent.getLongExtra("com.belrilix.sync.setup.TENTACLE_LAST_SEEN", 0);
                        // A nonzero last-seen value marks a silence-only update, and no other
                        // extras are read for it.
                        if(silenceMillis != 0){
                            updateLastSeen(address, silenceMillis);
                        }else{
                            int deviceIconIndex = intent.getIntExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_ICON", 0);
                            byte[] timecode = intent.getByteArrayExtra("com.belrilix.sync.setup.TENTACLE_TIMECODE");
                            int rssi = intent.getIntExtra("com.belrilix.sync.setup.TENTACLE_RSSI", -100);
                            long advertisingTimestamp = intent.getLongExtra("com.belrilix.sync.setup.TENTACLE_ADVERTISING_TIMESTAMP", 0);
                            // An icon index outside the accepted range falls back to 0, as it
                            // later indexes DeviceModel.values().
                            if(deviceIconIndex < 0 || deviceIconIndex > 37){
                                deviceIconIndex = 0;
                            }
                            // An advertisement with timecode belongs to a listed device; without
                            // timecode it is a discovery result for the add dialog.
                            if(timecode != null) {
                                handleAdvertisement(intent, timecode, deviceName, address, deviceIconIndex, rssi, advertisingTimestamp);
                            }else{
                                int deviceIndex = intent.getIntExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_INDEX", -1);
                                // An index at or beyond the current size is appended, a lower one
                                // replaces; with 2 entries, index 2 appends and index 0 replaces
                                // the first.
                                if(deviceIndex >= foundDevices.size()) {
                                    foundDevices.add(new DiscoverDevicesDialogFragment.DiscoveredDevice(deviceName, address, DeviceModel.values()[deviceIconIndex],TentacleDevice.rssiColor(rssi)));
                                }else{
                                    foundDevices.set(deviceIndex,new DiscoverDevicesDialogFragment.DiscoveredDevice(deviceName, address, DeviceModel.values()[deviceIconIndex],TentacleDevice.rssiColor(rssi)));
                                }
                                if(bleDialog != null && bleDialog.isAdded()){
                                    bleDialog.refreshList();
                                }
                            }
                        }

                    }
                };
                bluetoothRunnable.run();
            }
        };
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
	}

    @Override
    public void onPause(){
        super.onPause();
        // Matches the registration made in onResume.
        this.getActivity().unregisterReceiver(advertisingReceiver);
        unregisterConnectionReceiver();
        resetTentacleStates();
        // resetTentacleStates sets KeyHolder.active to true, so it is set false afterwards to end
        // any run.
        KeyHolder.active = false;
        // When connecting is set, scanning and any open connection are left as they are.
        if(!connecting) {
            tentacleManager.stopScan();
            if (tentacleManager.getConnectionState() == BluetoothGatt.STATE_CONNECTED) {
                tentacleManager.disconnect();
            }
        }
    }

    @Override
	public void onResume(){
		super.onResume();
        // Asks the user to turn Bluetooth on with request code 1 when it is off.
        if(!SyncBleManager.getInstance(getActivity().getApplicationContext()).isBluetoothEnabled()){
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, 1);
        }
        // The advertising receiver is registered before the scan starts, so the first
        // advertisements are caught.
        ContextCompat.registerReceiver(this.getActivity(), advertisingReceiver, advertisingFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
        connecting = false;
        tentacleManager.startScan(getActivity().getApplicationContext());
    }

    @Override
    public void onStart(){
        super.onStart();
        // The list is rebuilt from stored records only when the manager is not already scanning;
        // stale records are skipped and icon indexes outside DeviceModel are set to 0.
        if(!tentacleManager.isScanning()) {
            tentacles.clear();
            sortedTentacles.clear();
            foundDevices.clear();
            tentacleManager.clearScanResults();
            for (DeviceDatabase.DeviceRecord storedDevice : tentacleManager.getStoredDevices()) {
                int deviceIconIndex = storedDevice.deviceIcon;
                if(deviceIconIndex >= DeviceModel.values().length || deviceIconIndex < 0){
                    deviceIconIndex = 0;
                }
                TentacleDevice tentacle = new TentacleDevice(storedDevice.name, storedDevice.identifier, storedDevice.lastSeen, DeviceModel.values()[deviceIconIndex]);
                if (!tentacle.isStale()) tentacles.put(storedDevice.identifier, tentacle);
            }
            sortTentacles();
            refreshList();
        }

        // A run still active when the fragment starts carries on with the next device.
        if(KeyHolder.active){
            connectNextTentacle();
        }
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // Stops the poll started in onActivityCreated.
        pollHandler.removeCallbacks(pollRunnable);
    }

    /**
     * Returns the first sorted device's frame rate, or 25 fps without NTSC or drop frame when the
     * list is empty or has no rate.
     */
    public FrameRate getFrameRate(){
        if(sortedTentacles.size() > 0) {
            TentacleDevice firstDevice = sortedTentacles.get(0);
            if (firstDevice != null && firstDevice.getFrameRate() != null) return firstDevice.getFrameRate();
        }
        return new FrameRate(25,false,false);
    }

    Handler pollHandler = new Handler();
    /**
     * Checks one row per tick, so with 5 rows each row is seen every 50 ms; a completed hold takes
     * precedence over a recent tap.
     */
    Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            refreshList();
            if(!dialogShowing && getListAdapter().getCount() > 0){
                if(listIndex >= getListAdapter().getCount()){
                    listIndex = 0;
                }
                TentacleDevice tentacleDevice = (TentacleDevice)getListAdapter().getItem(listIndex);
                if(tentacleDevice.isHoldComplete()) {
                    dialogShowing = true;
                    showRemoveDialog(listIndex);
                }else if(tentacleDevice.isTapRecent()){
                    connectTentacle(listIndex);
                }
                listIndex++;
            }
            // Reposts itself on every tick, including ticks where the list is empty or a dialog is
            // showing.
            pollHandler.postDelayed(this, 10);
        }
    };

    /**
     * Includes every map entry with protocol version 0, whether or not it was seen recently.
     */
    public ArrayList<String> getFirmwareUpgradeNames(){
        ArrayList<String> names = new ArrayList<>();
        for(TentacleDevice tentacle : tentacles.values()){
            if(tentacle.getProtocolVersion() == 0){
                names.add(tentacle.getDeviceName());
            }
        }
        return names;
    }

    /**
     * Static so other screens can set it before this fragment pauses.
     */
    public static void setConnecting(boolean shouldConnect){
        connecting = shouldConnect;
    }

    Handler settleHandler = new Handler();
    /**
     * Ends the settle window started by handleAdvertisement.
     */
    Runnable settleRunnable = () -> scanSettled = true;

    private void updateLastSeen(final String address, final long silenceMillis) {
        // Addresses that are not in the map are ignored.
        final TentacleDevice tentacle = tentacles.get(address);
        if(tentacle != null){
            tentacle.setSilenceMillis(silenceMillis);
        }
    }

    private void connectTentacle(int index){
        TentacleDevice tentacle = (TentacleDevice)getListAdapter().getItem(index);
        // Opens the device screen only when the device is inactive, no hold is complete and no
        // sync run is active, and then only if it is in range and connectable.
        if(!tentacle.isActive() && !tentacle.isHoldComplete() && !KeyHolder.active){
            if(tentacle.isRecentlySeen()){
                if(tentacle.isConnectable()){
                    connecting = true;
                    openTentacleActivity(tentacle);
                    // The connectable flag is cleared after opening, so the next tap waits for a
                    // fresh advertisement to set it again.
                    tentacle.clearConnectable();
                }else{
                    Toast.makeText(getActivity(),"Device is not connectible.\nIs someone else using it?",Toast.LENGTH_SHORT).show();
                }
            }else{
                Toast.makeText(getActivity(), "Device is out of range.", Toast.LENGTH_SHORT).show();
            }
        }
        // The touch is cleared in every case so the poll does not handle the same tap twice.
        tentacle.clearTouch();
    }

    /**
     * Unpacks the raw frame rate byte: low six bits are fps, bit 6 NTSC, bit 7 drop frame. For
     * 0x59, 0x59 & 0x3F = 25, the 64 bit is set and the 128 bit is not, giving 25 fps NTSC without
     * drop frame.
     */
    private void handleAdvertisement(Intent advertisementIntent, final byte[] timecodeValues, final String deviceName, final String address, final int deviceIconIndex, final int rssi, final long advertisingTimestamp){
        int chargeLevel = advertisementIntent.getIntExtra("com.belrilix.sync.setup.TENTACLE_BATTERY_LEVEL", 0);
        byte deviceModeByte = advertisementIntent.getByteExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_MODE", (byte) 0);
        byte frameRateNtscDropFrame = advertisementIntent.getByteExtra("com.belrilix.sync.setup.TENTACLE_FRAMERATE_RAW", (byte) 0);
        boolean isCharging = advertisementIntent.getBooleanExtra("com.belrilix.sync.setup.TENTACLE_CHARGING", false);
        boolean isConnectable = advertisementIntent.getBooleanExtra("com.belrilix.sync.setup.TENTACLE_CONNECTABLE", false);
        int syncStatusByte = advertisementIntent.getIntExtra("com.belrilix.sync.setup.TENTACLE_WIRELESS_SYNC", 0);
        byte protocolVersion = advertisementIntent.getByteExtra("com.belrilix.sync.setup.TENTACLE_PROTOCOL_VERSION_NUMBER_EXTRA", (byte) 0);
        int fps = frameRateNtscDropFrame & 0x3F;
        boolean isNTSC = (64 == (frameRateNtscDropFrame & 64));
        boolean isDrop = (128 == (frameRateNtscDropFrame & 128));
        FrameRate advertisedFrameRate = new FrameRate(fps, isNTSC, isDrop);
        // A newly seen device restarts the 2.5 s settle window, so sync warnings wait until
        // its timecode readings have had time to arrive.
        if(tentacles.get(address) == null){
            tentacles.put(address, new TentacleDevice(deviceName, timecodeValues, advertisedFrameRate, deviceModeByte, isCharging, chargeLevel, rssi, isConnectable, address, DeviceModel.values()[deviceIconIndex], advertisingTimestamp, protocolVersion));
            scanSettled = false;
            settleHandler.removeCallbacks(settleRunnable);
            settleHandler.postDelayed(settleRunnable, 2500);
        }else{
            TentacleDevice existingTentacle = tentacles.get(address);
            if(existingTentacle != null) {
                boolean wasPrimary = existingTentacle.isPrimary();
                existingTentacle.update(deviceName, timecodeValues, advertisedFrameRate, deviceModeByte, isCharging, chargeLevel, rssi, isConnectable, address, DeviceModel.values()[deviceIconIndex], advertisingTimestamp, protocolVersion);
                // A first advertisement does not apply the sync state byte; it takes effect from
                // the second one on.
                existingTentacle.setSyncState(syncStatusByte);
                // An existing device that turns primary joins the drift comparison, so the settle
                // window restarts for it too.
                if (!wasPrimary && existingTentacle.isPrimary()) {
                    scanSettled = false;
                    settleHandler.removeCallbacks(settleRunnable);
                    settleHandler.postDelayed(settleRunnable, 2500);
                }
            }
        }
        // The reset check and warnings read the map before the list is re-sorted and redrawn.
        scheduleStateReset();
        updateSyncWarnings();
        sortTentacles();
        refreshList();
    }

    /**
     * Forgets the device in the manager, drops it from the map and re-sorts. The adapter is
     * notified directly because refreshList skips an empty map, which would leave the last removed
     * device on screen.
     */
    public static void removeTentacle(String tentacleAddress){
        tentacleManager.forgetDevice(tentacleAddress);
        tentacles.remove(tentacleAddress);
        sortTentacles();
        adapter.notifyDataSetChanged();
        tentacles.remove(tentacleAddress);
    }

    /**
     * True for an empty map as well as when no entry was seen recently.
     */
    public boolean noneInRange(){
        for(TentacleDevice tentacle : tentacles.values()){
            if(tentacle.isRecentlySeen()){
                return false;
            }
        }
        return true;
    }

    public void setFrameRate(FrameRate rate){
        this.frameRate = rate;
    }

    public void setUseTimecode(boolean useTimecode) {
        this.useTimecode = useTimecode;
    }

    public void setTimecode(ClockTime time) {
        this.timecode = time;
    }

    public static TentacleDevice getTentacle(String address){
        return tentacles.get(address);
    }

    /**
     * The entry is captured when the dialog opens, so later re-sorting does not change which
     * device is removed. Every path clears dialogShowing so the poll can resume; Cancel and
     * dismissal also clear the touch so the hold does not reopen the dialog.
     */
    void showRemoveDialog(final int index) {
        final TentacleDevice tentacle = (TentacleDevice) getListAdapter().getItem(index);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Do you want to remove " + tentacle.getDeviceName() + "?");
        builder.setMessage("You will no longer be able to connect to this device and change its settings.");

        builder.setPositiveButton("Remove", (dialog, which) -> {
            removeTentacle(tentacle.getAddress());
            dialogShowing = false;
        });

        builder.setNegativeButton("Cancel", (dialog, which) -> {
            tentacle.clearTouch();
            dialogShowing = false;
        });

        builder.setOnDismissListener(dialog -> {
            tentacle.clearTouch();
            dialogShowing = false;
        });

        AlertDialog dialog = builder.create();

        dialog.show();

        Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button negativeButton = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        if(positiveButton != null && negativeButton != null) {
            positiveButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tentacleOrange));
            negativeButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tentacleOrange));
        }
    }

    private void handleBleUpdate(Intent intent){
        // Update types: verification after notifications are enabled, a type 64 reply that locks
        // the device, a type 55 reply that writes the sync mode, disconnection that moves on to
        // the next device, and type 56 that may report removal.
        byte updateType = intent.getByteExtra("com.belrilix.sync.setup.TENTACLE_BLE_CONNECTION_UPDATE_TYPE", (byte) 0);
        byte[] payload = intent.getByteArrayExtra("com.belrilix.sync.setup.TENTACLE_BLE_PAYLOAD");

        switch(updateType){
            case SyncBleManager.ENABLED_NOTIFICATION:
                // A device removed from the list meanwhile is let go, not asked to verify.
                if (tentacles.get(tentacleManager.getDeviceAddress()) == null) {
                    tentacleManager.disconnect();
                    break;
                }
                tentacleManager.writeVerifyConnection();
                break;
            case 64:
                if(payload != null){
                    TentacleDevice connectedTentacle = tentacles.get(tentacleManager.getDeviceAddress());
                    // Disconnecting here leads to the disconnect update, where a locked device is
                    // marked in sync.
                    tentacleManager.disconnect();
                    if (connectedTentacle != null) connectedTentacle.setLocked(true);
                }
                break;
            case 55:
                TentacleDevice connectedTentacle = tentacles.get(tentacleManager.getDeviceAddress());
                // A device removed from the list meanwhile is let go, not set up for the sync.
                if (connectedTentacle == null) {
                    tentacleManager.disconnect();
                    break;
                }
                connectedTentacle.setSyncState(BleUuids.SyncState.NOT_STARTED);
                // Once a master is selected the device gets slave mode. Otherwise it is selected and
                // gets master mode with a start time.
                if(KeyHolder.masterSelected){
                    // Slave mode is written with this fragment's frameRate, not the device's
                    // advertised rate.
                    tentacleManager.writeSyncSlaveMode(KeyHolder.getKey(), frameRate);
                }else {
                    Calendar calendar = Calendar.getInstance();
                    // Selecting this device before the master write marks it as the one given
                    // master mode.
                    connectedTentacle.setSelected(true);
                    if (isUsingTimecode()) {
                        // Hours, minutes and seconds fit in a byte, since they range up to 23 and
                        // 59.
                        tentacleManager.writeSyncMasterModeExtended(KeyHolder.getKey(), frameRate, (byte) timecode.getHours(), (byte) timecode.getMinutes(), (byte) timecode.getSeconds());
                    } else {
                        tentacleManager.writeSyncMasterModeExtended(KeyHolder.getKey(), frameRate, (byte) calendar.get(Calendar.HOUR_OF_DAY), (byte) calendar.get(Calendar.MINUTE), (byte) calendar.get(Calendar.SECOND));
                    }
                }
                break;
            case SyncBleManager.DISCONNECTED:
                // A locked device counts as done and stays hovered, so it is skipped next time; an
                // unlocked one has hover and selection cleared and becomes eligible again.
                if(currentTentacle != null && currentTentacle.isHovered()) {
                    if (currentTentacle.isLocked()) {
                        currentTentacle.setInSync(true);
                    } else {
                        currentTentacle.setHovered(false);
                        if (currentTentacle.isSelected()) currentTentacle.setSelected(false);
                    }
                }
                // Every disconnect moves on, so the run continues one device at a time until no
                // candidate is left.
                connectNextTentacle();
                break;
            case 56:
                showRemovedDialog(payload);
                break;
            default:
                break;
        }
    }

    public void showRemovedDialog(final byte[] payload){
        // Expects a non-null payload with at least one byte, and acts only when that first byte is
        // 0x51.
        if(payload[0] == 0x51){
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Removed");
            builder.setMessage("The Tentacle you are trying to sync has been removed.\n\nPlease re-add this Tentacle:\n\n" + tentacleManager.getDeviceName());

            // On Ok the connected device is dropped from the map, found devices are cleared, and
            // the device is forgotten and disconnected.
            builder.setPositiveButton("Ok", (dialog, which) -> {
                tentacles.remove(tentacleManager.getDeviceAddress());
                foundDevices.clear();
                tentacleManager.forgetDevice(tentacleManager.getDeviceAddress());
                tentacleManager.disconnect();
            });

            AlertDialog dialog = builder.create();

            dialog.show();

            Button positiveButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            if (positiveButton != null) positiveButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tentacleOrange));
        }
    }

    /**
     * Passes the device's fields under the same extra keys the advertisement broadcasts use, but
     * the mode extra here is the boolean from isPrimary rather than the raw mode byte.
     */
    private void openTentacleActivity(TentacleDevice device){
        Intent launchIntent = new Intent(getActivity(), MainActivity.class);
        launchIntent.putExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_ICON", device.getModel());
        launchIntent.putExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_NAME", device.getDeviceName());
        launchIntent.putExtra("com.belrilix.sync.setup.TENTACLE_BATTERY_LEVEL", device.getBatteryLevel());
        launchIntent.putExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_ADDRESS", device.getAddress());
        launchIntent.putExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_MODE", device.isPrimary());
        launchIntent.putExtra("com.belrilix.sync.setup.TENTACLE_FRAMERATE_RATE", device.getFrameRate().getFps());
        launchIntent.putExtra("com.belrilix.sync.setup.TENTACLE_FRAMERATE_NTSC", device.getFrameRate().isNtsc());
        launchIntent.putExtra("com.belrilix.sync.setup.TENTACLE_FRAMERATE_DROP", device.getFrameRate().isDropFrame());
        launchIntent.putExtra("com.belrilix.sync.setup.TENTACLE_PROTOCOL_VERSION_NUMBER_EXTRA",device.getProtocolVersion());
        startActivity(launchIntent);
    }
}
