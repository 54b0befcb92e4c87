/*
 * Inflates the device list layout and resolves the toolbar, the settings, add, wireless-sync, sync
 * and secondary buttons, and the USB row with its two text lines once each, keeping them in final
 * fields. Callers use inflate, then getRoot for the content view, and then the fields.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.belrilix.sync.setup.R;

/**
 * View binding of layout activity_device_list (written by hand: no data-binding compiler here).
 */
public class ActivityDeviceListBinding {
    private final View root;
    public final Toolbar toolbar;
    public final ImageButton settingsButton;
    public final Button addDeviceButton;
    public final Button wirelessSyncAllButton;
    public final Button syncButton;
    public final Button secondaryButton;
    public final LinearLayout usbDeviceButton;
    public final TextView usbControlPrimary;
    public final TextView usbControlSecondary;

    private ActivityDeviceListBinding(View root) {
        this.root = root;
        // Each lookup goes through the inflated root. An id that is not in this layout leaves its
        // field null.
        toolbar = root.findViewById(R.id.toolbar);
        settingsButton = root.findViewById(R.id.settingsButton);
        addDeviceButton = root.findViewById(R.id.addDeviceButton);
        wirelessSyncAllButton = root.findViewById(R.id.wirelessSyncAllButton);
        syncButton = root.findViewById(R.id.syncButton);
        secondaryButton = root.findViewById(R.id.secondaryButton);
        usbDeviceButton = root.findViewById(R.id.usbDeviceButton);
        usbControlPrimary = root.findViewById(R.id.usbControlPrimary);
        usbControlSecondary = root.findViewById(R.id.usbControlSecondary);
    }

    public static ActivityDeviceListBinding inflate(LayoutInflater inflater) {
        // Built only through inflate. The null parent and false attach leave adding the root to
        // the caller.
        return new ActivityDeviceListBinding(inflater.inflate(R.layout.activity_device_list, null, false));
    }

    public View getRoot() {
        return root;
    }
}
