/*
 * Pairs with one device chosen on an earlier screen. onCreateView reads the device's address from
 * the arguments, and onViewCreated builds two broadcast receivers and their filters. onResume
 * registers both receivers and starts a BLE scan. Each advertising broadcast for that address
 * updates the signal icon, and the first one above -70 connects and starts a LinkModeController
 * key exchange. Connection broadcasts then feed the exchanger; the completion update sets
 * exchangeDone, shows success and disconnects two seconds later. The final disconnect returns to
 * the device list, or shows a failure dialog first if the exchange never completed.
 */
package com.belrilix.sync.setup.fragment;

import android.app.AlertDialog;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import androidx.core.content.ContextCompat;

import app.keys.SyncBleManager;
import app.keys.LinkModeController;

import com.belrilix.sync.setup.R;
import com.belrilix.sync.setup.activity.AddNewTentacleActivity;
import com.belrilix.sync.setup.activity.BluetoothTentaclesActivity;
import com.garvaren.android.setup.activity.DeviceListActivity;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Pairing screen for one device. It waits until that device's advertising is strong enough,
 * connects and runs the key exchange, then returns to the device list. V1's AddNewTentacleActivity
 * and V2's AddNewDeviceActivity (a Sync E or Track E, address under V2's key) both host it.
 */
public class AddNewDeviceFragment extends Fragment {

    /**
     * Stays null when arguments are missing or hold neither key. A null address never equals a
     * broadcast address, so pairing then never starts.
     */
    private String deviceAddress;

    private BroadcastReceiver signalStrengthReceiver;
    private BroadcastReceiver connectionReceiver;
    private IntentFilter advertisingFilter;
    private IntentFilter connectionFilter;
    private SyncBleManager bleConnector;
    /**
     * Null until the signal receiver starts pairing. The connection receiver's exchange cases
     * dereference it, so they rely on pairing having started before those updates arrive.
     */
    private LinkModeController exchanger;

    /**
     * Decides what a disconnect means: true leads back to the list, false leads to the failure
     * dialog. Both flags are reset in onCreateView.
     */
    private boolean exchangeDone;
    /**
     * Keeps connecting and exchange setup to the first strong advertising broadcast; later
     * broadcasts only update the signal icon.
     */
    private boolean addingStarted;

    private void navigateToBluetoothTentacles() {
        // A V1 host (AddNewTentacleActivity) goes back to BluetoothTentaclesActivity; any other
        // host goes to DeviceListActivity.
        Intent intent = new Intent(getActivity(), getActivity() instanceof AddNewTentacleActivity ? BluetoothTentaclesActivity.class : DeviceListActivity.class);
        // The list of the host's version. REORDER_TO_FRONT brings an existing list forward instead
        // of stacking a new one.
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(intent);
    }

    private void showAddFailedDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Adding Failed");
        builder.setMessage("Could not add Linkbox. Please try again.");
        builder.setPositiveButton(android.R.string.ok, null);
        // The dismiss listener fires for the OK button and also for back or outside taps, so every
        // way out of the dialog returns to the list.
        builder.setOnDismissListener(dialog -> navigateToBluetoothTentacles());

        AlertDialog dialog = builder.create();

        dialog.show();
        // getButton returns the button only after show has built the dialog, so the tint has to
        // come after show.
        Button okButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if(okButton != null){
            okButton.setTextColor(ContextCompat.getColor(getActivity(), R.color.tentacleOrange));
        }
    }

    @Override
    public void onResume() {
        // Both receivers and filters are built in the view setup below, so that must have run
        // before this. Everything registered here is unregistered again in onPause.
        super.onResume();
        // Set here, and onResume always runs before onPause, so onPause never reads this field
        // unset.
        bleConnector = SyncBleManager.getInstance(getActivity());
        registerAppReceiver(signalStrengthReceiver, advertisingFilter);
        registerAppReceiver(connectionReceiver, connectionFilter);
        bleConnector.startScan(getActivity().getApplicationContext());
    }

    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED exists from API 33 (TIRAMISU) on and keeps broadcasts from other
        // apps out of these receivers; older versions take no flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            getActivity().registerReceiver(receiver, filter);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Drops a live link when the screen leaves the foreground, so pairing does not go on while
        // paused.
        if(BluetoothProfile.STATE_CONNECTED == bleConnector.getConnectionState()) {
            bleConnector.disconnect();
        }
        // Unregistering a receiver that is not registered throws, so onPause must stay paired with onResume.
        getActivity().unregisterReceiver(signalStrengthReceiver);
        getActivity().unregisterReceiver(connectionReceiver);
    }

    private AnimationDrawable createMovePhoneAnimation(View rootView) {
        ImageView animationImage = (ImageView) rootView.findViewById(R.id.move_phone_animation_image);
        // Frames of 800, 800 and 1600 ms give a 3.2 s cycle, and setOneShot(false) repeats it
        // until the connection receiver stops it on success.
        AnimationDrawable moveAnimation = new AnimationDrawable();

        BitmapDrawable imageBitmap0 = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.move_phone_animation_0);
        BitmapDrawable imageBitmap1 = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.move_phone_animation_1);
        BitmapDrawable imageBitmap2 = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.move_phone_animation_2);

        moveAnimation.addFrame(imageBitmap0, 800);
        moveAnimation.addFrame(imageBitmap1, 800);
        moveAnimation.addFrame(imageBitmap2, 1600);

        moveAnimation.setOneShot(false);
        animationImage.setBackground(moveAnimation);
        moveAnimation.start();

        return moveAnimation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Bundle args = getArguments();

        // Reset on every view creation, so a recreated view begins a fresh attempt.
        exchangeDone = false;
        addingStarted = false;

        if (args != null) {
            // V1's key wins; getString falls back to V2's key only when V1's is absent or null.
            deviceAddress = args.getString("com.belrilix.sync.setup.TENTACLE_DEVICE_ADDRESS", args.getString("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS"));
        }

        return inflater.inflate(R.layout.fragment_add_new_tentacle,
                container, false);
    }

    @Override
    public void onViewCreated(View rootView, Bundle savedInstanceState) {
        super.onViewCreated(rootView, savedInstanceState);

        ImageView signalImage = (ImageView) rootView.findViewById(R.id.new_tentacle_signal_strength_image);
        TextView hintText = (TextView) rootView.findViewById(R.id.add_new_device_text_hint);

        AnimationDrawable moveAnimation = createMovePhoneAnimation(rootView);

        // Each receiver captures the views of this layout and updates them directly.
        signalStrengthReceiver = createSignalReceiver(signalImage);

        connectionReceiver = createConnectionReceiver(hintText, moveAnimation);

        advertisingFilter = new IntentFilter("com.belrilix.sync.setup.TENTACLE_ADVERTISING_UPDATE");
        connectionFilter = new IntentFilter("com.belrilix.sync.setup.TENTACLE_BLE_CONNECTION_UPDATE_ACTION");
    }

    private BroadcastReceiver createConnectionReceiver(TextView hintText, AnimationDrawable moveAnimation) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast without a type reads as 0.
                byte updateType = intent.getByteExtra("com.belrilix.sync.setup.TENTACLE_BLE_CONNECTION_UPDATE_TYPE", (byte) 0);
                byte[] updateData = intent.getByteArrayExtra("com.belrilix.sync.setup.TENTACLE_BLE_PAYLOAD");

                switch (updateType) {
                    case 34:
                        if (updateData != null) {
                            final byte syncFlags = updateData[0];
                            // Tests bit 7 of the first payload byte. 0x80 and 0x81 set the link
                            // active and 0x7F clears it; the sign extension of a negative byte
                            // does not affect the mask.
                            exchanger.setLinkActive((syncFlags & 0x1 << 7) == 0x1 << 7);
                        }
                        break;
                    case 53:
                        if (updateData != null) {
                            exchanger.onSharedSecretReceived(updateData);
                        }
                        break;
                    case 55:
                        exchanger.stop();
                        if (!hintText.getText().equals("SUCCESS!")) {
                            // getTextSize returns pixels, so COMPLEX_UNIT_PX scales the current
                            // size by exactly 1.2, for example from 40 px to 48 px.
                            hintText.setTextSize(TypedValue.COMPLEX_UNIT_PX, hintText.getTextSize() * 1.2f);
                        }
                        hintText.setText("SUCCESS!");
                        moveAnimation.stop();
                        // Must be true before the delayed disconnect, so that the DISCONNECTED
                        // update takes the success path.
                        exchangeDone = true;

                        // Runs on the Timer's own thread 2000 ms later, not on the main thread,
                        // and ends that thread.
                        Timer refreshTimer = new Timer();
                        refreshTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                bleConnector.disconnect();
                                // new Timer() starts a non-daemon thread that would otherwise stay
                                // alive after its single task.
                                refreshTimer.cancel();
                            }
                        }, 2000);
                        break;
                    case SyncBleManager.CONNECTED:
                        // Once the exchange is complete, any reconnection is dropped at once, so
                        // the flow still ends in DISCONNECTED and navigates back.
                        if(exchangeDone) {
                            bleConnector.disconnect();
                        }
                        break;
                    case SyncBleManager.DISCONNECTED:
                        // Any disconnect that comes before the completion update counts as a
                        // failed add.
                        if(exchangeDone) {
                            navigateToBluetoothTentacles();
                        } else {
                            showAddFailedDialog();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    private BroadcastReceiver createSignalReceiver(ImageView signalImage) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String address = intent.getStringExtra("com.belrilix.sync.setup.TENTACLE_DEVICE_ADDRESS");
                // Advertising from every other device is ignored.
                if (address != null && address.equals(deviceAddress)) {
                    // A missing RSSI reads as -100, which shows the lowest bars and never starts
                    // pairing.
                    int rssi = intent.getIntExtra("com.belrilix.sync.setup.TENTACLE_RSSI", -100);
                    signalImage.setImageResource(signalDrawableForRssi(rssi));

                    String log = "received advertising for address " + address + " with rssi " + rssi;

                    // The threshold is exclusive: -69 starts pairing and -70 does not.
                    // addingStarted then stays true, so at most one connect happens per view.
                    if(rssi > -70 && !addingStarted) {
                        log = "start adding, connecting to " + address;
                        bleConnector.connectToDevice(deviceAddress, getActivity().getApplicationContext());
                        // Created right after connectToDevice, so the exchanger exists by the time
                        // connection updates for this attempt can reach the other receiver.
                        exchanger = new LinkModeController();
                        exchanger.start(bleConnector, getActivity());
                        addingStarted = true;
                    }
                }
            }
        };
    }

    private int signalDrawableForRssi(final int rssi) {
        // Integer bands: -64 and up is high, -69 to -65 is medium, -74 to -70 is low, and -75 or
        // below is very low. For example, -70 shows low.
        return rssi > -65 ? R.drawable.big_sign_rssi_high :
                rssi > -70 ? R.drawable.big_sign_rssi_medium :
                        rssi > -75 ? R.drawable.big_sign_rssi_low : R.drawable.big_sign_rssi_very_low;
    }

}
