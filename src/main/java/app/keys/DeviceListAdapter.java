/*
 * Binds a list of TentacleDevice items to reusable row views and turns touches on a row into
 * timing calls on the matching device. getView inflates a row once, caches its child views in a
 * ViewHolder kept as the row's tag, and on every bind copies name, icons, status text and colours
 * from the device. Each row's warning button carries its current position and warning drawable as
 * tags, which the click and touch listeners read to find the device and the dialog text. Two
 * list-wide flags can replace a row's warning with a frame-rate or sync warning.
 */
package app.keys;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.belrilix.sync.setup.R;

import java.util.ArrayList;

/**
 * Adapter for the list of Tentacle devices
 *
 */
public class DeviceListAdapter extends ArrayAdapter<TentacleDevice> {

    /**
     * Resource id 0 is passed because getView inflates its own row layout instead of letting
     * ArrayAdapter do it.
     */
    public DeviceListAdapter(Context context, ArrayList<TentacleDevice> timeCodeDevices) {
        super(context, 0, timeCodeDevices);
    }

    /**
     * List-wide warnings set from outside; they replace any row warning except the battery one,
     * frame rate first, and take effect only when rows are next bound.
     */
    private boolean frameRateWarning = false;
    private boolean syncWarning = false;

    public void setFrameRateWarning(boolean frameRateWarning) {
        this.frameRateWarning = frameRateWarning;
    }

    public void setSyncWarning(boolean syncWarning) {
        this.syncWarning = syncWarning;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Check if an existing view is being reused, otherwise inflate the view
        ViewHolder viewHolder; // view lookup cache stored in tag

        // Get the data item for this position
        final TentacleDevice item = getItem(position);
        int warningResource;
        int warningVisibility;

        // A new row gets its views and listeners once; recycled rows keep them, so the listeners
        // must look the device up through the tags rather than capture item.
        if (convertView == null) {
            // cache view fields into the holder
            viewHolder = new ViewHolder();

            LayoutInflater inflater = LayoutInflater.from(getContext());
            convertView = inflater.inflate(R.layout.activity_bluetooth_tentacles_list_item, parent, false);
            viewHolder.deviceName = convertView.findViewById(R.id.bleDeviceNameListItem);
            viewHolder.timeCode = convertView.findViewById(R.id.bleTimeCodeListItem);
            viewHolder.micModeAndFrameRate = convertView.findViewById(R.id.bleMicLevelAndFrameRateListItem);
            viewHolder.deviceIcon = convertView.findViewById(R.id.bleDeviceIconListItem);
            viewHolder.batteryIcon = convertView.findViewById(R.id.bleBatteryLevelSign);
            viewHolder.rssiIcon = convertView.findViewById(R.id.bleRssiSign);
            viewHolder.chargingIcon = convertView.findViewById(R.id.bleChargingSign);
            viewHolder.warningButton = convertView.findViewById(R.id.bleWarningListItem);
            // Marks the device active while its warning dialog is open; showWarningDialog clears
            // it again when the dialog is dismissed with Ok or cancelled.
            viewHolder.warningButton.setOnClickListener(v -> {
                int index = (int) v.getTag(R.string.index_tag);
                int warningId = (int) v.getTag(R.string.warning_tag);
                TentacleDevice device = getItem(index);
                if (device != null) {
                    device.setActive(true);
                }
                showWarningDialog(index, warningId);
            });

            // clicking the warning icon should not produce a touch stamp
            viewHolder.warningButton.setOnTouchListener((v, event) -> {
                // Consuming ACTION_DOWN makes the button the target for the rest of the gesture,
                // so the row listener below gets none of it.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    v.performClick();
                    return true;
                }
                return false;
            });

            // Every row gesture also flags the list's first item as touched until the finger lifts
            // or the gesture is cancelled, while the device in this row gets the timing calls.
            convertView.setOnTouchListener((v, event) -> {
                TentacleDevice root = getItem(0);
                root.markTouched();
                final View warningIcon = v.findViewById(R.id.bleWarningListItem);
                // The position comes from the warning button's tag, written on each bind, because
                // the row may now show a different item than when the listener was made.
                int index = (int) warningIcon.getTag(R.string.index_tag);

                TentacleDevice device = this.getItem(index);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (device != null) {
                            device.onTouchDown(SystemClock.elapsedRealtime());
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (device != null) {
                            device.setLastTouchMillis(SystemClock.elapsedRealtime());
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        if (device != null) {
                            device.onTouchUp(SystemClock.elapsedRealtime());
                        }
                        root.clearTouched();
                        break;
                    // Cancel is handled like a release, so a cancelled gesture still stamps the
                    // device and can count as a tap or a hold.
                    case MotionEvent.ACTION_CANCEL:
                        if (device != null) {
                            device.onTouchUp(SystemClock.elapsedRealtime());
                        }
                        root.clearTouched();
                        break;
                }
                // Returning true keeps the row receiving MOVE, UP and CANCEL after its DOWN.
                return true;
            });
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Populate the data into the template view using the data object
        viewHolder.deviceName.setText(item.getDeviceName());
        viewHolder.micModeAndFrameRate.setText(item.describeMode());
        viewHolder.deviceIcon.setImageResource(item.getModelIcon());
        viewHolder.batteryIcon.setImageResource(item.getBatteryIcon());
        viewHolder.rssiIcon.setImageResource(item.getRssiIcon());
        viewHolder.chargingIcon.setImageResource(item.getChargingIcon());
        // getStatusTextColor returns a colour resource id, so it is resolved to a colour value
        // first.
        viewHolder.timeCode.setTextColor(ContextCompat.getColor(getContext(), item.getStatusTextColor()));
        viewHolder.timeCode.setText(item.getStatusText());

        // warnings
        warningResource = item.getWarningIcon();
        warningVisibility = item.getWarningVisibility();
        // A battery warning always stays on its row; any other icon, including empty or the cable
        // warning, is replaced by a set list-wide flag, which also forces the button visible even
        // for a device that would hide it.
        if (R.drawable.battery_warning != warningResource) {
            if (frameRateWarning) {
                warningResource = R.drawable.frame_rate_warning;
                warningVisibility = View.VISIBLE;
            } else if (syncWarning) {
                warningResource = R.drawable.sync_warning;
                warningVisibility = View.VISIBLE;
            }
        }
        viewHolder.warningButton.setImageResource(warningResource);
        viewHolder.warningButton.setVisibility(warningVisibility);
        // The drawable id stored here is what showWarningDialog switches on to pick the message,
        // so it must match the image shown.
        viewHolder.warningButton.setTag(R.string.warning_tag, warningResource);
        viewHolder.warningButton.setTag(R.string.index_tag, position);

        //row background.
        convertView.setBackgroundResource(item.getRowColor());

        // Return the completed view to render on screen
        return convertView;
    }

    /**
     * Builds and shows a dialog for the given warning drawable; a drawable other than the four
     * warnings shows nothing.
     */
    private void showWarningDialog(int index, int warningResource) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        final TentacleDevice device = getItem(index);
        if (device != null) {

            // Both cancelling and pressing Ok clear the active flag that the warning click set.
            builder.setOnCancelListener(dialog -> device.setActive(false));
            AlertDialog alert = builder.create();

            boolean show = true;
            alert.setTitle("Warning");
            alert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok",
                    (dialogInterface, which) -> device.setActive(false));
            switch (warningResource) {
                case R.drawable.battery_warning:
                    alert.setMessage("Battery status low. Please charge Tentacle using USB-C cable.");
                    break;
                case R.drawable.cable_warning:
                    alert.setMessage("Not generating timecode:\ntimecode cable is not plugged into Tentacle.");
                    break;
                case R.drawable.frame_rate_warning:
                    alert.setMessage("Inconsistent frame rate.");
                    break;
                case R.drawable.sync_warning:
                    alert.setMessage("Not all Tentacles are synchronized.\nMore than a frame offset.");
                    break;
                default:
                    show = false;
            }
            if (show) {
                alert.show();
                // The button colour is set after show(), once the dialog has built its buttons.
                alert.getButton(DialogInterface.BUTTON_POSITIVE)
                        .setTextColor(ContextCompat.getColor(getContext(), R.color.tentacleOrange));
            }
        }
    }


    /**
     * Holds one row's child views, looked up once on inflation and reused through the row tag.
     */
    public static class ViewHolder {
        TextView deviceName;
        TextView timeCode;
        TextView micModeAndFrameRate;
        ImageView deviceIcon;
        ImageView batteryIcon;
        ImageView rssiIcon;
        ImageView chargingIcon;
        ImageButton warningButton;
    }
}
