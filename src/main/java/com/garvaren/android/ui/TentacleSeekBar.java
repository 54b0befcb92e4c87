/*
 * A seek bar whose track and thumb are plain drawables built in code rather than taken from the
 * theme. The track is surface-colored and the thumb is an accent-colored rectangle whose width can
 * be scaled by an optional attribute. The background is cleared, and the side padding comes from
 * the thumb's bounds.
 */
package com.garvaren.android.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import com.garvaren.android.R;
import com.garvaren.android.setup.App;

import androidx.appcompat.widget.AppCompatSeekBar;

import resources.Styleables;

public class TentacleSeekBar extends AppCompatSeekBar {

   public final GradientDrawable progressDrawable;
   public final GradientDrawable thumbDrawable;

   @SuppressLint("UseCompatLoadingForColorStateLists")
   public TentacleSeekBar(final Context context, final AttributeSet attrs) {
      super(context, attrs);

      // Scale widens only the thumb and defaults to 1.0. For example, 1.5 gives (int)(15 * 1.5) =
      // 22, truncated before dpToPx.
      float scale = 1.0f;
      if (attrs != null) {
         final TypedArray attributes = context.obtainStyledAttributes(attrs, Styleables.STYLEABLE_SEEK_BAR);
         // A missing attribute keeps the 1.0 default.
         scale = attributes.getFloat(R.styleable.TentacleSeekBar_thumbScale, 1.0f);
         attributes.recycle();
      }

      progressDrawable = new GradientDrawable();
      // Intrinsic size is 100 by 35 dp; at density 2.0 that is 200 by 70 px.
      progressDrawable.setSize(dpToPx(context, 100), dpToPx(context, 35));
      progressDrawable.setColor(App.resolveThemeColor(context, R.attr.colorSurface));

      thumbDrawable = new GradientDrawable();
      thumbDrawable.setCornerRadius(dpToPx(context, 1));
      thumbDrawable.setSize(dpToPx(context, (int)(15 * scale)), dpToPx(context, 45));
      // A color state list lets the thumb color vary with the view's state.
      thumbDrawable.setColor(getResources().getColorStateList(R.color.tentacle_accent, context.getTheme()));

      setThumb(thumbDrawable);
      setProgressDrawable(progressDrawable);

      setBackground(null);

      // Side padding is half the thumb's current bounds width, read after setThumb; vertical
      // padding is set to zero.
      setPadding(thumbDrawable.getBounds().width() / 2, 0, thumbDrawable.getBounds().width() / 2, 0);
   }

   /** Density-independent pixels as whole pixels of this display. */
   private static int dpToPx(final Context context, final int dp) {
      // Math.round rounds to the nearest pixel, so 15 dp at density 1.5 gives 22.5, which becomes
      // 23.
      return Math.round(dp * context.getResources().getDisplayMetrics().density);
   }
}
