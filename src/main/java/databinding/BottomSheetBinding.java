package databinding;

import android.widget.LinearLayout;

import com.garvaren.android.setup.view.ImageTextButton;

/** The device list's bottom sheet (layout activity_device_list_v3, bottom_sheet) and its six buttons. */
public class BottomSheetBinding {
    public final Object root;
    public final Object sheet;
    public final Object firstButton;
    public final Object secondButton;
    public final Object thirdButton;
    public final Object fourthButton;
    public final Object fifthButton;
    public final Object sixthButton;

    public BottomSheetBinding(LinearLayout root, LinearLayout sheet, ImageTextButton firstButton, ImageTextButton secondButton,
            ImageTextButton thirdButton, ImageTextButton fourthButton, ImageTextButton fifthButton, ImageTextButton sixthButton) {
        this.root = root;
        this.sheet = sheet;
        this.firstButton = firstButton;
        this.secondButton = secondButton;
        this.thirdButton = thirdButton;
        this.fourthButton = fourthButton;
        this.fifthButton = fifthButton;
        this.sixthButton = sixthButton;
    }
}
