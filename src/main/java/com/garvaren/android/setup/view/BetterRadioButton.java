/*
 * Radio button that always keeps internalCheckListener installed as its checked-change listener
 * and stores any listener a caller passes in userCheckedListener. It also gets a TouchHandler
 * built on itself at construction.
 */
package com.garvaren.android.setup.view;

import appwidgets.CompatRadioButton;

import touch.TouchHandler;

import widgets.CheckedChangeRelay;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class BetterRadioButton extends CompatRadioButton {

   public Boolean lastChecked = false;

   public final CheckedChangeRelay internalCheckListener = new CheckedChangeRelay(this, 0);
   public CompoundButton.OnCheckedChangeListener userCheckedListener = null;

   public BetterRadioButton(@NonNull Context context, @Nullable AttributeSet attrs) {
      super(context, attrs, 0);

      this.setOnTouchListener(new TouchHandler(2, this));
   }

   public void setCheckedSilently(boolean checked) {
      // Removing the listener first means setChecked fires no callback; afterwards the relay, not
      // the caller's listener, is put back.
      super.setOnCheckedChangeListener(null);
      super.setChecked(checked);
      super.setOnCheckedChangeListener(internalCheckListener);
   }

   @Override
   public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
      // Passing null leaves the stored userCheckedListener unchanged, and the relay stays
      // installed.
      if (listener != null) {
         userCheckedListener = listener;
      }
      super.setOnCheckedChangeListener(internalCheckListener);
   }
}
