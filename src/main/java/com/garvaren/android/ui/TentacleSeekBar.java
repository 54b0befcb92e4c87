package com.garvaren.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.media.session.a_2;
import android.util.AttributeSet;

import com.garvaren.android.R;

import androidx.appcompat.widget.AppCompatSeekBar;

import resources.Styleables;

public class TentacleSeekBar extends AppCompatSeekBar {

   public final GradientDrawable progressDrawable;
   public final GradientDrawable thumbDrawable;

   @SuppressLint("UseCompatLoadingForColorStateLists")
   public TentacleSeekBar(final Context context, final AttributeSet attrs) {
      super(context, attrs);

      // Scale widens only the thumb and defaults to 1.0. For example, 1.5 gives (int)(15 * 1.5) =
      // 22, truncated before a_2.A.
      float scale = 1.0f;
      if (attrs != null) {
         final TypedArray attributes = context.obtainStyledAttributes(attrs, Styleables.STYLEABLE_SEEK_BAR);
         scale = attributes.getFloat(R.styleable.TentacleSeekBar_thumbScale, 1.0f);
         attributes.recycle();
      }

      progressDrawable = new GradientDrawable();
      progressDrawable.setSize(a_2.A(context, 100), a_2.A(context, 35));
      progressDrawable.setColor(a_2.E(context, R.attr.colorSurface));

      thumbDrawable = new GradientDrawable();
      thumbDrawable.setCornerRadius(a_2.A(context, 1));
      thumbDrawable.setSize(a_2.A(context, (int)(15 * scale)), a_2.A(context, 45));
      thumbDrawable.setColor(getResources().getColorStateList(R.color.tentacle_accent, context.getTheme()));

      setThumb(thumbDrawable);
      setProgressDrawable(progressDrawable);

      setBackground(null);

      // Half the thumb width of horizontal padding on each side keeps the thumb inside the view at
      // either end of the track.
      setPadding(thumbDrawable.getBounds().width() / 2, 0, thumbDrawable.getBounds().width() / 2, 0);
   }
}
