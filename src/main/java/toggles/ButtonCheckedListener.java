package toggles;

import com.google.android.material.button.MaterialButtonToggleGroup;

/** MaterialButtonToggleGroup's OnButtonCheckedListener under V3's name. */
public interface ButtonCheckedListener extends MaterialButtonToggleGroup.OnButtonCheckedListener {
}
