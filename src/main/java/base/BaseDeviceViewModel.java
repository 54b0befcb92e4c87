/*
 * Holds a device screen's state as untyped LiveData fields, plus the device object, its session
 * and its recorder. device is set through applySessionState. It is cast to RecorderDevice whenever
 * reports are paused or resumed and when the model is cleared, so it must hold a RecorderDevice or
 * null. Clearing the model disconnects the device, which ties the connection's life to the view
 * model's.
 */
package base;

import android.app.Application;
import android.content.Context;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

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
    public final MutableLiveData connectionState = new MutableLiveData();
    public final MutableLiveData metadata = new MutableLiveData();
    public final MutableLiveData measurementText = new MutableLiveData();
    public final MutableLiveData statusReport = new MutableLiveData();
    public final MutableLiveData infoText = new MutableLiveData();
    public final MutableLiveData settingsReport = new MutableLiveData();
    public final MutableLiveData deviceFlags = new MutableLiveData();
    public final MutableLiveData lastStatus = new MutableLiveData();
    public final MutableLiveData statusInfo = new MutableLiveData();
    public final MutableLiveData nameText = new MutableLiveData();
    public final MutableLiveData statusEvent = new MutableLiveData();
    public final MutableLiveData deviceName = new MutableLiveData();
    public final MutableLiveData deviceIcon = new MutableLiveData();
    public final MutableLiveData batteryInfo = new MutableLiveData();
    public final MutableLiveData deviceMode = new MutableLiveData();
    public final MutableLiveData trackStats = new MutableLiveData();
    public final MutableLiveData deviceAddress = new MutableLiveData();
    /**
     * Null until applySessionState runs. Every method here checks it for null before casting.
     */
    public Object device;
    public DeviceSession session;
    public Recorder recorder;

    public BaseDeviceViewModel(Application application) {
        super(application);
    }

    /**
     * Returns the Application as a plain Context.
     */
    public Context getApp() {
        return getApplication();
    }

    /** The session's connection becomes this model's device. */
    public void applySessionState(Object state) {
        // Stored exactly as given. A non-null value that is not a RecorderDevice fails at the
        // casts in the methods below.
        device = state;
    }

    public void applyMetadata(Metadata data) {
        // setValue must be called on the main thread, as LiveData requires.
        metadata.setValue(data);
    }

    public void updateStatusInfo() {
        // Re-emits statusInfo's current value through statusEvent. The value is null if statusInfo
        // was never set.
        statusEvent.setValue(statusInfo.getValue());
    }

    /** The device (none without an address) stops reporting its running values (DeviceManager.REPORTS). */
    public void pauseUpdates() {
        // Without a device there is nothing to pause, and the call does nothing.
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
        // onCleared runs when the screen is finished for good, not on a rotation, so the device
        // stays connected across configuration changes.
        if (device != null) {
            ((RecorderDevice) device).disconnect();
        }
    }
}
