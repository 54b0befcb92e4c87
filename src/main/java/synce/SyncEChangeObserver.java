/*
 * Mirrors one SyncEViewModel value onto the Sync E screen, with which choosing the case. It reads
 * activity.binding and activity.viewModel at each change, so both must exist before values arrive.
 * Some cases only update views, others open dialogs whose buttons call back into the view model,
 * and case 1 closes the screen.
 */
package synce;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.App;
import com.garvaren.android.setup.ui.device.syncE.SyncEActivity;

import core.FirmwareInfo;
import device.DeviceInfo;
import display.DisplayUtils;
import model.UserBits;

/** Shows one of the view model's values on the Sync E screen; {@code which} names the value (see SyncEActivity.onCreate). */
public class SyncEChangeObserver implements Observer<Object> {
    private final SyncEActivity activity;
    private final int which;

    public SyncEChangeObserver(SyncEActivity activity, int which) {
        this.activity = activity;
        this.which = which;
    }

    /**
     * Each call starts a fresh dialog builder on the activity with the given title.
     */
    private AlertDialog.Builder dialog(int title) {
        return new AlertDialog.Builder(activity).setTitle(title);
    }

    @Override
    public void onChanged(Object value) {
        SyncEBinding binding = activity.binding;
        switch (which) {
            case 0:
                binding.headerTitle.setText((String) value);
                break;
            case 1:
                // The intent is returned as the result before the screen closes.
                activity.setResult(Activity.RESULT_OK, (Intent) value);
                activity.finish();
                break;
            case 2:
                // null is skipped, and equal text is left alone so the cursor is not reset while
                // the user types. When the text is replaced, the cursor moves to the end.
                if (value != null && !value.equals(binding.textInput.getText().toString())) {
                    binding.textInput.setText((String) value);
                    binding.textInput.setSelection(binding.textInput.getText().length());
                }
                break;
            case 3:
                FirmwareInfo info = (FirmwareInfo) value;
                dialog(R.string.device_activity_firmware_update_dialog_title)
                        .setMessage(activity.getString(R.string.device_activity_firmware_update_message, info.getCurrentVersion(), info.getLatestVersion()))
                        .setPositiveButton(R.string.generic_dialog_ok, null)
                        .setNegativeButton(R.string.generic_do_not_show_again, (dialog, button) -> info.suppressPrompt()).show();
                break;
            case 4:
                // Only cancelling the dialog, such as with back, closes the screen; OK just
                // dismisses it.
                dialog(R.string.sync_e_activity_usb_tentacle_firmware_too_old_dialog_title)
                        .setMessage(R.string.sync_e_activity_usb_tentacle_firmware_too_old_dialog_message)
                        .setPositiveButton(R.string.generic_dialog_ok, null)
                        .setOnCancelListener(dialog -> activity.finish()).show();
                break;
            case 5:
                binding.infoBox.setText((String) value);
                break;
            case 6:
                // The value may be any Number; it is cut to a byte for the icon lookup.
                binding.headerImage.setImageResource(DisplayUtils.getDeviceIcon(((Number) value).byteValue(),
                        DeviceInfo.Type.BLE_DEVICE_TYPE_SYNC_E.ordinal()));
                break;
            case 7:
                binding.headerSubtitle.setText(String.valueOf(value));
                break;
            case 8:
            case 9:
                Integer state = activity.viewModel.deviceState.getValue();
                // ready means deviceState is exactly 3, and null counts as not ready. Only which 9
                // also enables the actions, but both refresh the info color: primary when not
                // ready, green when ready with sync active, red when ready without it.
                boolean ready = state != null && state == 3;
                if (which == 9) {
                    activity.setActionsEnabled(ready);
                }
                binding.infoBox.setTextColor(App.resolveThemeColor(activity, !ready ? android.R.attr.textColorPrimary
                        : Boolean.TRUE.equals(activity.viewModel.isSyncActive.getValue()) ? R.attr.textColorGreenMode : R.attr.textColorRedMode));
                break;
            case 10:
                // Only the value 0 changes the image; other values leave it unchanged.
                if (Integer.valueOf(0).equals(value)) {
                    binding.headerImage.setImageResource(R.drawable.arme_kurz);
                }
                break;
            case 11:
            case 14:
                activity.updateStatusIcon();
                break;
            case 12:
                binding.footerLabel.setText(String.valueOf(value));
                break;
            case 13:
                boolean autoMic = Boolean.TRUE.equals(value);
                // Only a real difference updates the switch and the output level group, which
                // stays enabled only while auto mic is off.
                if (binding.primarySwitch.isChecked() != autoMic) {
                    binding.primarySwitch.setCheckedSilently(autoMic);
                    binding.secondaryToggleGroup.setEnabled(!autoMic);
                }
                break;
            case 15:
                // Level 1 checks the first option; any other level checks the second.
                binding.secondaryToggleGroup.checkSilently(((Integer) value) == 1 ? binding.secondaryFirstOption.getId()
                        : binding.secondarySecondOption.getId());
                break;
            case 16:
                binding.lowerButton.setText(UserBits.format(((UserBits) value).getValue()));
                break;
            case 17:
                dialog(R.string.dialog_sync_e_activity_set_timecode_phone_time_warning_title)
                        .setMessage(R.string.dialog_sync_e_activity_set_timecode_phone_time_warning_message)
                        .setPositiveButton(android.R.string.ok, (dialog, button) -> activity.viewModel.acceptTimecodeWarning())
                        .setNegativeButton(android.R.string.cancel, null).show();
                break;
            case 18:
                dialog(R.string.generic_error).setMessage(String.valueOf(value)).setPositiveButton(R.string.generic_dialog_ok, null).show();
                break;
            case 19:
                Boolean enabled = (Boolean) value;
                dialog(R.string.sync_e_activity_auto_mic_restart_required_dialog_title)
                        .setMessage(R.string.sync_e_activity_auto_mic_restart_required_dialog_message)
                        .setPositiveButton(R.string.generic_dialog_ok, (dialog, button) -> activity.viewModel.confirmAutoMicRestart(enabled))
                        .setNegativeButton(R.string.generic_dialog_cancel, (dialog, button) -> binding.primarySwitch.setCheckedSilently(!enabled))
                        .setOnCancelListener(dialog -> binding.primarySwitch.setCheckedSilently(!enabled)).show();
                break;
            case 20:
                int hours = ((Number) value).intValue();
                // 2, 4 and 8 hours map to children 0, 1 and 2; any other value, such as 12, maps
                // to 3.
                int index = hours == 2 ? 0 : hours == 4 ? 1 : hours == 8 ? 2 : 3;
                binding.primaryToggleGroup.checkSilently(binding.primaryToggleGroup.getChildAt(index).getId());
                break;
            default:
                // The code shows with at least two hex digits, so 133 shows as 0x85. The value
                // must be an integral type for %X.
                Toast.makeText(activity, String.format("%s: 0x%02X", activity.getString(R.string.error_message_connection_error_type), value),
                        Toast.LENGTH_LONG).show();
                break;
        }
    }
}
