package com.garvaren.android.setup.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButtonToggleGroup;

public class TentacleButtonToggleGroup extends MaterialButtonToggleGroup {

   /**
    * Only the latest listener passed to addOnButtonCheckedListener is remembered for checkSilently;
    * earlier ones are not tracked.
    */
   public MaterialButtonToggleGroup.OnButtonCheckedListener checkedListener;

   public TentacleButtonToggleGroup(@NonNull Context context, @Nullable AttributeSet attrs) {
      super(context, attrs);
   }

   @Override
   public final void addOnButtonCheckedListener(@NonNull MaterialButtonToggleGroup.OnButtonCheckedListener listener) {
      super.addOnButtonCheckedListener(listener);
      checkedListener = listener;
   }

   public final void checkSilently(@IdRes int id) {
      // Detach the listener while checking so it is not notified
      if (checkedListener != null) {
         removeOnButtonCheckedListener(checkedListener);
         check(id);
         super.addOnButtonCheckedListener(checkedListener);
      } else {
         check(id);
      }
   }
}
