/*
 * Centred vertical LinearLayout holding an ImageButton above a one-line TextView, both set up from
 * the Styleables.imageTextButton attributes: label, icon, icon and background tints, text color
 * and enabled state. The icon's size, side margins and padding, and the label's maximum width, all
 * come from the intrinsic width of the borderless selectable background. The enabled state is
 * pushed to both children, click listeners go to the icon only, and touch listeners go to both the
 * layout and the icon.
 */
package com.garvaren.android.setup.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.content.res.AppCompatResources;

import com.garvaren.android.setup.R;

import resources.Styleables;

public class ImageTextButton extends LinearLayout {

    public final String label;

    public final TextView labelView;
    public final ImageButton iconButton;

    public ImageTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Initialize custom views
        iconButton = new ImageButton(context);
        labelView = new TextView(context);
        // Configure this view
        this.setGravity(Gravity.CENTER);
        this.setOrientation(LinearLayout.VERTICAL);
        // Retrieve custom attributes
        final Resources.Theme theme = context.getTheme();
        final TypedArray attributes = theme.obtainStyledAttributes(attrs, Styleables.imageTextButton, 0, 0);
        // Initialize values
        final int backgroundListId, iconId, iconListId, textColorId;
        final boolean enabled;
        // The indices read are 0 enabled (default true), 1 background tint list, 2 icon, 3 icon
        // tint list, 4 label and 5 text color, with 0 meaning an unset resource id. The finally
        // block recycles the array even if a read throws.
        try {
            this.label = attributes.getString(4);
            backgroundListId = attributes.getResourceId(1, 0);
            enabled = attributes.getBoolean(0, true);
            iconListId = attributes.getResourceId(3, 0);
            iconId = attributes.getResourceId(2, 0);
            textColorId = attributes.getResourceId(5, 0);
        } finally {
            attributes.recycle();
        }

        final Drawable selectableBackground = AppCompatResources.getDrawable(context, R.drawable.selectable_item_background_borderless);
        // If the background cannot be loaded, the constructor stops here: no child is added and
        // the enabled attribute is not applied.
        if (selectableBackground == null) {
            return;
        }
        iconButton.setBackground(selectableBackground);

        final LayoutParams params = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        final int width = selectableBackground.getIntrinsicWidth();
        // Example: an intrinsic width of 48 px gives margins of (int) 7.2 = 7, a 48 x 48 icon,
        // padding of 12 and a label max width of 62.
        final int margin = (int) (width * 0.15);
        params.leftMargin = margin;
        params.rightMargin = margin;
        params.width = width;
        params.height = width;
        iconButton.setLayoutParams(params);

        if (backgroundListId != 0) {
            iconButton.setBackgroundTintList(AppCompatResources.getColorStateList(context, backgroundListId));
        }
        if (iconListId != 0) {
            iconButton.setImageTintList(AppCompatResources.getColorStateList(context, iconListId));
        }
        iconButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
        iconButton.setImageDrawable(AppCompatResources.getDrawable(context, iconId));
        // This uses integer division, so a width of 50 gives 12, a quarter of the width rounded
        // down.
        final int padding = (width / 2) / 2;
        iconButton.setPadding(padding, padding, padding, padding);

        final LayoutParams textParams = new LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT
        );
        // Margins in LayoutParams are raw pixels, so this gap does not scale with screen density.
        textParams.topMargin = 10;
        labelView.setLayoutParams(textParams);
        labelView.setText(label);
        if (textColorId != 0) {
            labelView.setTextColor(AppCompatResources.getColorStateList(context, textColorId));
        }
        // The label is held to the icon's cell (width plus both margins) and to one line, and
        // longer text is cut off with an ellipsis at the end.
        labelView.setMaxWidth(width + 2 * margin);
        labelView.setMaxLines(1);
        labelView.setEllipsize(TextUtils.TruncateAt.END);
        this.setEnabled(enabled);
        this.addView(iconButton);
        this.addView(labelView);
    }

    public void setTextVisibility(int visibility) {
        labelView.setVisibility(visibility);
    }

    @Override
    public void setEnabled(boolean enabled) {
        iconButton.setEnabled(enabled);
        labelView.setEnabled(enabled);
        super.setEnabled(enabled);
    }

    @Override
    public void setOnClickListener(@Nullable View.OnClickListener listener) {
        // Only the icon receives the click listener, so taps on the label do not trigger it.
        iconButton.setOnClickListener(listener);
    }

    @Override
    public void setOnTouchListener(View.OnTouchListener listener) {
        super.setOnTouchListener(listener);
        iconButton.setOnTouchListener(listener);
    }
}
