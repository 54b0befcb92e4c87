/*
 * Stores the bottom sheet's container, its inner layout and six buttons, all passed in already
 * found. The constructor takes typed views, but the fields are declared as Object, so users have
 * to cast back to LinearLayout or ImageTextButton.
 */
package databinding;

import android.widget.LinearLayout;

import com.garvaren.android.setup.view.ImageTextButton;

/** The device list's bottom sheet (layout activity_device_list_v3, bottom_sheet) and its six buttons. */
public class BottomSheetBinding {
    public final Object root;
    public final Object sheet;
    public final Object resetButton;
    public final Object syncButton;
    public final Object setAllButton;
    public final Object recordButton;
    public final Object wirelessSyncButton;
    public final Object stopRecordingButton;

    /**
     * The parameters are typed, so only the right view classes can be passed in. Once stored as
     * Object, that type is not visible through the fields.
     */
    public BottomSheetBinding(LinearLayout root, LinearLayout sheet, ImageTextButton resetButton, ImageTextButton syncButton,
            ImageTextButton setAllButton, ImageTextButton recordButton, ImageTextButton wirelessSyncButton,
            ImageTextButton stopRecordingButton) {
        this.root = root;
        this.sheet = sheet;
        this.resetButton = resetButton;
        this.syncButton = syncButton;
        this.setAllButton = setAllButton;
        this.recordButton = recordButton;
        this.wirelessSyncButton = wirelessSyncButton;
        this.stopRecordingButton = stopRecordingButton;
    }
}
