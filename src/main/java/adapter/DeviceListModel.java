/*
 * Defines what the device list needs from its screen's view model. The list observes LiveData and
 * one-shot events from it and calls back into it for row gestures, record toggles and device
 * removal.
 */
package adapter;

import android.view.View;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.garvaren.android.sdk.swig.TentacleDevice;
import com.garvaren.android.setup.view.RecordButtonView;

import java.util.ArrayList;

import model.SingleLiveEvent;
import model.WarningType;
import timecode.sync.DeviceDatabase.DeviceRecord;

/**
 * What the device list (fragment.DeviceListFragment) asks of its screen's view model: when to
 * refresh, the remove dialog, and what taps, holds and the rows' record buttons do.
 */
public interface DeviceListModel {
    LiveData<WarningType> getWarningLive();

    /** True once per refresh tick (and after changes): the list shows the devices' new state. */
    MutableLiveData<Boolean> getRecordingActiveLive();

    /**
     * Receives the device record the user agreed to remove.
     */
    void onRemoveConfirmed(DeviceRecord entry);

    SingleLiveEvent<DeviceRecord> getRemoveDialogDeviceLive();

    /**
     * A one-shot event, so each device list is delivered once rather than replayed to a new
     * observer.
     */
    SingleLiveEvent<ArrayList<TentacleDevice>> getDevicesLive();

    boolean isSyncEnabled();

    /**
     * Takes the row's button view and a device identifier, unlike the gesture callbacks below,
     * which take an address.
     */
    void onRecordToggle(RecordButtonView recordButton, String identifier);

    /**
     * Pairs with onReleased: a hold starts here and ends when the same address is released.
     */
    void onLongClick(View view, String address);

    void onReleased(View view, String address);

    void onItemTap(View view, String address);

    void onShowRemoveDialog(View view, String address);
}
