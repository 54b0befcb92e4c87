/*
 * Edit text that can append a ModeInputFilter to its current input filters, and that handles
 * editor actions through an EditorActionHandler built on itself once a ConfirmListener is set.
 */
package com.garvaren.android.setup.ui.helper;

import appwidgets.CompatEditText;

import helpers.ConfirmListener;

import inputs.EditorActionHandler;
import inputs.ModeInputFilter;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

public final class ConfirmableEditText extends CompatEditText {

   public static final int DEFAULT_FILTER_FLAGS = 0;

   public ConfirmListener confirmListener;

   public ConfirmableEditText(@NonNull Context context, @Nullable AttributeSet attrs) {
      super(context, attrs, 0);
   }

   public final void addInputFilter() {
      ModeInputFilter filter = new ModeInputFilter(1);

      InputFilter[] current = this.getFilters();
      int count = current.length;

      // Append the filter to the existing ones
      InputFilter[] newFilters = Arrays.copyOf(current, count + 1);
      // The copy keeps the existing filters in order and leaves the last slot for the new one;
      // each call adds another filter, so two calls leave two.
      newFilters[count] = filter;

      this.setFilters(newFilters);
   }

   public final void setOnConfirmListener(ConfirmListener confirmListener) {
      this.confirmListener = confirmListener;
      // This replaces any editor action listener set earlier, and the handler is attached even
      // when the listener passed in is null.
      this.setOnEditorActionListener(new EditorActionHandler(4, this));
   }
}
