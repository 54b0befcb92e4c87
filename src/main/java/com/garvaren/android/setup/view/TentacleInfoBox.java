package com.garvaren.android.setup.view;

import appwidgets.CompatTextView;

import widgets.InfoBoxClickListener;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

public final class TentacleInfoBox extends CompatTextView {

   public static final int DEFAULT_STYLE = 0;

   public TentacleInfoBox(@NonNull Context context, @NonNull AttributeSet attrs) {
      super(context, attrs);
      // Installed at construction; a later setOnClickListener call replaces it.
      this.setOnClickListener(new InfoBoxClickListener(context, this));
   }
}
