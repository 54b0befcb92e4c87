/*
 * Inflates the add-device layout and looks up its name view once, so callers reach that view
 * through a field instead of findViewById.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.belrilix.sync.setup.R;

/**
 * View binding of layout activity_add_new_device (written by hand: no data-binding compiler here).
 */
public class ActivityAddNewDeviceBinding {
    private final View root;
    public final TextView nameView;

    private ActivityAddNewDeviceBinding(View root) {
        this.root = root;
        nameView = root.findViewById(R.id.nameView);
    }

    public static ActivityAddNewDeviceBinding inflate(LayoutInflater inflater) {
        // Inflated with a null parent and attach set to false, so the root is attached nowhere.
        // Whoever calls getRoot() has to add it to a parent.
        return new ActivityAddNewDeviceBinding(inflater.inflate(R.layout.activity_add_new_device, null, false));
    }

    public View getRoot() {
        return root;
    }
}
