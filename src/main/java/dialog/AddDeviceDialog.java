/*
 * Adds two optional rows after the device rows on every refresh. Because the rows are rebuilt each
 * second, an entry disappears at the next refresh once its listener condition turns true.
 */
package dialog;

import android.content.DialogInterface;

import com.belrilix.sync.setup.R;

/**
 * The add-device dialog as the device list opens it: besides the devices nearby it offers the
 * USB Tentacle entry while the list does not show it yet, and, while permissions are missing,
 * asking for them.
 */
public class AddDeviceDialog extends DiscoverDialog {

    public interface Listener {
        /** The USB Tentacle entry is shown. */
        boolean isEnabled();

        boolean hasPermissions();

        /** Show the USB Tentacle entry. */
        void onEnable();

        void onRequestPermissions();

        void onDismiss();
    }

    /**
     * The listener must be set before the dialog starts: the first refresh calls addRows, and
     * dismissing calls onDismiss, and both throw NullPointerException on a null listener.
     */
    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void addRows() {
        if (!listener.isEnabled()) {
            addRow(getString(R.string.device_list_activity_usb_tentacle_list_title), listener::onEnable);
        }
        if (!listener.hasPermissions()) {
            addRow(getString(R.string.discover_dialog_request_permissions), listener::onRequestPermissions);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The listener is notified only after the fragment's own dismiss handling.
        super.onDismiss(dialog);
        listener.onDismiss();
    }
}
