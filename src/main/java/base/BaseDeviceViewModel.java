package base;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.y_2;

import connection.DeviceSession;
import connection.Recorder;
import device.RecorderDevice;
import model.Metadata;

/**
 * Base of V3's device view models: the device's values as LiveData and its connection
 * (device: the device.RecorderDevice the session opened).
 */
public class BaseDeviceViewModel extends AndroidViewModel {
    /** DeviceManager's states: 0 disconnected, 1 connecting, 2 connected, 3 ready. */
    public final y_2 connectionState = new y_2();
    public final y_2 metadata = new y_2();
    public final y_2 measurementText = new y_2();
    public final y_2 statusReport = new y_2();
    public final y_2 infoText = new y_2();
    public final y_2 settingsReport = new y_2();
    public final y_2 deviceFlags = new y_2();
    public final y_2 lastStatus = new y_2();
    public final y_2 statusInfo = new y_2();
    public final y_2 nameText = new y_2();
    public final y_2 statusEvent = new y_2();
    public final y_2 deviceName = new y_2();
    public final y_2 deviceIcon = new y_2();
    public final y_2 batteryInfo = new y_2();
    public final y_2 deviceMode = new y_2();
    public final y_2 trackStats = new y_2();
    public final y_2 deviceAddress = new y_2();
    public Object device;
    public DeviceSession session;
    public Recorder recorder;

    public BaseDeviceViewModel(Application application) {
        super(application);
    }

    public Context getApp() {
        return getApplication();
    }

    /** The session's connection becomes this model's device. */
    public void applySessionState(Object state) {
        device = state;
    }

    public void applyMetadata(Metadata data) {
        metadata.setValue(data);
    }

    public void updateStatusInfo() {
        statusEvent.setValue(statusInfo.getValue());
    }

    /** The device (none without an address) stops reporting its running values (DeviceManager.REPORTS). */
    public void pauseUpdates() {
        if (device != null) {
            ((RecorderDevice) device).writeReports(false);
        }
    }

    public void resumeUpdates() {
        if (device != null) {
            ((RecorderDevice) device).writeReports(true);
        }
    }

    @Override
    protected void onCleared() {
        if (device != null) {
            ((RecorderDevice) device).disconnect();
        }
    }
}
