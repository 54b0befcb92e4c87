package app.keys;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import timecode.sync.DeviceDatabase;
import timecode.sync.HexUtil;

/**
 * This class starts a continuous 'link poll loop' that runs once a second
 * until it is stopped after 'link mode' and 'shared secret' are set.
 *
 */
public class LinkModeController {

    /**
     * All state here is static, so every instance shares one poll state and one target, and
     * start() on any instance resets them.
     */
    private static final int LINK_MODE_ON = 2;
    private static final int LINK_MODE_SECRET = 3;
    private static final int LINK_MODE_OFF = 1;
    private static int linkState = LINK_MODE_ON;
    private static Handler handler = new Handler();
    private static SyncBleManager target;
    private Context context;
    /** The product type stored with the device (1 Sync E, 2 Track E; 0 unknown). */
    public int deviceType;

    /**
     * Each call replaces the tick pending on the handler with its own loop. A loop stops only when
     * it finds LINK_MODE_OFF at the end of a tick, and after stop() a pending tick runs once more.
     */
    private static void scheduleLinkPoll() {
        if (linkState != LINK_MODE_OFF) {
            Runnable poll = new Runnable() {
                @Override
                public void run() {
                    // Commands go out only while connected. Other ticks just reschedule.
                    if (BluetoothProfile.STATE_CONNECTED == target.getConnectionState()) {
                        switch (linkState) {
                            case LINK_MODE_ON:
                                target.readStatus();
                                break;
                            case LINK_MODE_SECRET:
                                target.writeStopLinkMode();
                                target.readStatus();
                                break;
                        }
                    }
                    if (linkState != LINK_MODE_OFF)
                        handler.postDelayed(this, 1000);
                }
            };
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(poll, 1000);
        }
    }

    /**
     * Flow: in ON the loop polls until the device reports link mode, then the secret is written
     * and polling stops. A confirmed secret switches to SECRET, and polling runs again until link
     * mode ends.
     */
    public void start(SyncBleManager target, Context appContext) {
        this.linkState = LINK_MODE_ON;
        this.target = target;
        this.context = appContext;
        scheduleLinkPoll();
    }

    /**
     * Handles the link mode state reported by the device.
     */
    public void setLinkActive(boolean linkModeActive) {
        // Reports in OFF are ignored. ON handles only the first active report, because that report
        // moves the state to OFF.
        if (linkState == LINK_MODE_ON) {
            if (linkModeActive) {
                DeviceDatabase deviceDatabase = core.DeviceDatabase.getInstance();
                DeviceDatabase.DeviceRecord deviceRecord =
                        new DeviceDatabase.DeviceRecord();
                deviceRecord.name = target.getDeviceName();
                deviceRecord.identifier = target.getDeviceAddress();
                deviceRecord.type = deviceType;
                // The secret returned for the new record is the one written to the device.
                byte[] sharedSecret = deviceDatabase.insertDevice(deviceRecord);
                String mess = "device is in link mode, "
                        + "setting shared secret for '" + deviceRecord.name
                        + "', identifier: " + deviceRecord.identifier
                        + ", sharedSecret: " + HexUtil.toHex(sharedSecret);
                target.writeSharedSecret(sharedSecret);
                linkState = LINK_MODE_OFF;
            }
        } else if (linkState == LINK_MODE_SECRET) {
            // In SECRET, the end of link mode confirms the stop request that the poll loop sent.
            if (!linkModeActive) {
                target.writeVerifyConnection();
                linkState = LINK_MODE_OFF;
            }
        }
    }

    public void stop() {
        target.clearNewDevices();
        // stop link mode poll
        this.linkState = LINK_MODE_OFF;
    }

    /**
     * This restarts polling, because the loop ended when the secret was written.
     */
    public void onSharedSecretReceived(byte[] confirmation) {
        String mess = "shared secret received: " +
                HexUtil.toHex(confirmation) + ", stopping link mode";
        this.linkState = LINK_MODE_SECRET;
        scheduleLinkPoll();
    }

}
