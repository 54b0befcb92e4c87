/*
 * Adapts DeviceManager.Listener callbacks from a RecorderDevice to a TrackEActivityViewModel. The
 * constructor opens the device with this object as its listener, and each callback forwards to a
 * LiveData field or a method of listener. Name, model and firmware gather into one DeviceRecord.
 * The same record object is set on trackState again after each model or firmware read, so
 * observers see every field read so far. Every callback except the connection state needs listener
 * assigned first.
 */
package connection;

import android.content.Intent;

import com.garvaren.android.setup.ui.device.trackE.TrackEActivityViewModel;

import device.DeviceManager;
import device.RecorderDevice;
import model.DeviceRecord;

/**
 * The GATT connection (device) a Track E screen opens to the intent's device; what the device
 * reports goes to the listener.
 */
public class DeviceSession implements DeviceManager.Listener {
    public TrackEActivityViewModel listener;
    public final RecorderDevice device;
    /**
     * One shared record whose fields accumulate across callbacks; it is never replaced.
     */
    private final DeviceRecord record = new DeviceRecord();

    public DeviceSession(Intent intent) {
        device = new RecorderDevice(intent, this);
    }

    @Override
    public void onConnectionStateChanged(int newState) {
        // The first state (1, connecting) comes while the connection is made, before a listener is set.
        if (listener != null) {
            listener.onConnectionStateChanged(newState);
        }
    }

    @Override
    public void onDeviceStatusByte(byte status) {
        listener.onDeviceStatus(status);
    }

    @Override
    public void onDeviceNameChanged(String name) {
        // The name updates the record without republishing trackState; the view model gets it
        // through deviceName and onNameChanged instead.
        record.setDeviceName(name);
        listener.deviceName.setValue(name);
        listener.onNameChanged(name);
    }

    @Override
    public void onDeviceIconRead(byte icon) {
        listener.deviceIcon.setValue(icon);
    }

    @Override
    public void onBatteryInfoRead(model.BatteryInfo batteryInfo) {
        listener.batteryInfo.setValue(batteryInfo);
    }

    @Override
    public void onDeviceModelRead(String model) {
        record.setDeviceModel(model);
        listener.trackState.setValue(record);
    }

    @Override
    public void onFirmwareVersionRead(String firmware) {
        record.setFirmware(firmware);
        listener.trackState.setValue(record);
    }

    @Override
    public void onFileTypeRead(byte fileType) {
        listener.onFormatChanged(fileType);
    }

    @Override
    public void onPlaybackPositionRead(float seconds) {
        listener.onPositionChanged(seconds);
    }
}
