/*
 * Bridges raw touches on the list's sync, USB banner and record buttons to a TouchHandler, which
 * reports them back as tap, long-press or cancel. The listener then maps each of these to a
 * view-model action according to kind.
 */
package devicelist;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.ui.deviceList.DeviceListActivity;
import com.garvaren.android.setup.viewmodel.DeviceListActivityViewModel;

import touch.TouchHandler;

/**
 * The device list's touch buttons (as V2's): 0 sync (tap: to the green master, hold: all at the
 * phone's time), 1 USB banner (tap: the USB device's screen), 2 record (tap: all Track Es, hold:
 * all devices); sync and record act on a tap only when V3's auto-start setting is on, otherwise a
 * press let go too early says to hold it.
 */
public class DeviceListTouchListener implements View.OnTouchListener, TouchHandler.Listener {
    private final DeviceListActivity activity;
    private final int kind;
    private final TouchHandler handler;

    public DeviceListTouchListener(DeviceListActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
        // Only kind 1 passes 400 to its TouchHandler. The other kinds use the handler's default.
        handler = kind == 1 ? new TouchHandler(this, 400) : new TouchHandler(this);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // autoStart is read on every touch, so a settings change applies from the next press. Sync
        // and record pass it and its negation to handleTouch, while the banner always passes true
        // and false.
        boolean sync = activity.viewModel.autoStart;
        return kind == 1 ? handler.handleTouch(view, event, true, false, "USBDevice")
                : handler.handleTouch(view, event, sync, !sync, "");
    }

    private DeviceListActivityViewModel model() {
        return activity.listBinding.listModel;
    }

    @Override
    public void onTap(View view, String tag) {
        if (kind == 0) {
            // The three kinds each start a different action on a tap.
            model().startWirelessSyncMaster();
        } else if (kind == 1) {
            model().onUsbTentacleClicked(view);
        } else {
            model().startRecordingAll();
        }
    }

    @Override
    public void onLongPress(View view, String tag) {
        if (kind == 0) {
            model().startWirelessSyncAll();
        } else if (kind == 2) {
            model().startRecordingAllDevices();
        }
    }

    @Override
    public void onCancel(View view, String tag) {
        // The same toast shows for every kind whenever the handler reports a cancel.
        Toast.makeText(activity, R.string.device_list_activity_toast_safe_mode_click_canceled, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onProgress(long ms, long holdTime, boolean longPress) {
    }

    @Override
    public void onPressDown(View view, String tag) {
    }
}
