/*
 * Slider whose setValue accepts only values between getValueFrom and getValueTo. Any other value
 * is logged and dropped, including one read from the android:value XML attribute in the
 * constructor. It also holds a buffered progress figure, which is forwarded to bufferListener
 * whenever it changes. Once inflation finishes, it adds a change listener and a touch listener,
 * each built on itself.
 */
package com.garvaren.android.setup.ui.helper;

import helpers.BufferListener;
import helpers.SliderChangeListener;
import helpers.SliderTouchListener;

import logging.TraceLog;

import sliders.SliderBase;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.CountDownTimer;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class BufferedSlider extends SliderBase {

   public static final int DEFAULT_POSITION = 0;

   public float bufferedProgress;
   public BufferListener bufferListener;
   public CountDownTimer bufferTimer;
   public boolean buffering;

   public BufferedSlider(@NonNull Context context, @Nullable AttributeSet attrs) {
      super(context, attrs);
      // The array holds a single attribute, so index DEFAULT_POSITION (0) refers to android:value,
      // and the setValue call below already goes through the range-checking override.
      TypedArray attributes = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.value});
      if (attributes.hasValue(DEFAULT_POSITION)) {
         setValue(attributes.getFloat(DEFAULT_POSITION, 0f));
      }
      attributes.recycle();
   }

   public final void setBufferedProgress(float bufferedProgress) {
      // Setting the same value again skips the listener, so the listener is called only on an
      // actual change.
      if (bufferedProgress == this.bufferedProgress) {
         return;
      }
      this.bufferedProgress = bufferedProgress;
      if (this.bufferListener != null) {
         this.bufferListener.onBufferedProgress(bufferedProgress);
      }
   }

   @Override
   public final void onFinishInflate() {
      super.onFinishInflate();

      SliderChangeListener changeListener = new SliderChangeListener(this);
      changeListeners.add(changeListener);
      SliderTouchListener touchListener = new SliderTouchListener(this);
      touchListeners.add(touchListener);
   }

   @Override
   public void setValue(float value) {
      // Get the current minimum
      final float min = getValueFrom();
      final float max = getValueTo();
      // Values outside the slider's range are only logged
      if (!(value <= max && min <= value)) {
         // NaN also takes this path, because every comparison with NaN is false; the current value
         // is left as it was.
         TraceLog.v(new Object[]{value});
         return;
      }
      super.setValue(value);
   }
}
