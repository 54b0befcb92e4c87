package synce;

import com.belrilix.sync.setup.fragment.DeviceIconDialogFragment;

/** V3's Sync E screen takes the icon chosen in V1's icon dialog. */
public interface SyncEEventListener extends DeviceIconDialogFragment.Listener {
}
