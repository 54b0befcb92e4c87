/*
 * Text view that sets an InfoBoxClickListener, built from its context and itself, as its click
 * listener on construction; a later setOnClickListener call replaces it.
 */
package com.garvaren.android.setup.view;

import widgets.InfoBoxClickListener;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;

public final class TentacleInfoBox extends AppCompatTextView {

   public static final int DEFAULT_STYLE = 0;

   public TentacleInfoBox(@NonNull Context context, @NonNull AttributeSet attrs) {
      super(context, attrs);
      this.setOnClickListener(new InfoBoxClickListener(context, this));
   }
}
