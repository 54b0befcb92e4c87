/*
 * Keeps the activity's button text visibility in step with the bottom sheet's state.
 */
package devicelist;

import android.view.View;

import androidx.annotation.NonNull;

import com.garvaren.android.setup.ui.deviceList.DeviceListActivity;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

/** The sheet's button labels show while it is expanded and hide when it is collapsed. */
public class SheetStateCallback extends BottomSheetBehavior.BottomSheetCallback {
    private final DeviceListActivity activity;

    public SheetStateCallback(DeviceListActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onStateChanged(@NonNull View sheet, int state) {
        if (state == BottomSheetBehavior.STATE_EXPANDED) {
            activity.setButtonTextVisibility(View.VISIBLE);
        } else if (state == BottomSheetBehavior.STATE_COLLAPSED) {
            // INVISIBLE keeps the labels' space in the layout. Dragging, settling and hidden
            // states leave the last visibility in place.
            activity.setButtonTextVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onSlide(@NonNull View sheet, float offset) {
    }
}
