package com.garvaren.android.setup.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.belrilix.sync.setup.R;
import com.garvaren.android.setup.App;

import resources.Styleables;

import logging.Logger;

import metering.LevelScale;

/**
 * This view displays a segmented audio level meter with a scale line and labels.
 * The view can be customized regarding the colours used, the number of segments,
 * the gap in-between the segments and its orientation.
 */
public class LevelMeterView extends View {
    /**
     * Contains a data object to set multiple values at once
     * <p>For more explanation please consult the documentation of the independent member fields</p>
     */
    public static class LevelData {
        /**
         * The current level to show on the meter
         */
        public Float level;
        /**
         * The format of the level scale
         */
        public Integer format;
        /**
         * Whether the signal is clipping or not
         */
        public Boolean clip;
        /**
         * The peak level; it is not shown by the meter
         */
        public Float peakLevel;
        /**
         * The enable state.
         */
        public Boolean enabled;

        public LevelData(Float level, Integer format, Boolean clip, Float peakLevel, Boolean enabled) {
            this.level = level;
            this.format = format;
            this.clip = clip;
            this.peakLevel = peakLevel;
            this.enabled = enabled;
        }
    }

    private static final int defaultSegmentCount = 10;
    private static final int defaultTickCount = 10;

    private static final boolean defaultEnabledFlag = true;
    private static final int defaultLowColor = 0xff00ff00;
    private static final int defaultOffColor = 0xff000000;
    private static final int defaultMidColor = 0xffffff00;
    private static final int defaultHighColor = 0xffff0000;
    private static final int defaultInactiveColor = 0xff888888;
    private static final int defaultClipColor = 0xffff00ff;
    private static final boolean defaultVertical = false;
    private final boolean defaultReversed;
    private final boolean defaultClipFlag;
    private final int defaultLabelColor;
    private final int defaultPeakHoldMs;
    private final int defaultClipHoldMs;
    private final float defaultLineOffset;
    private final float defaultBarRatio;
    private final float defaultTickPosition;
    private final float defaultLabelTextSize;
    int lowColor;
    int midColor;
    int highColor;
    int offColor;
    int inactiveColor;
    int clipColor;
    int labelColor;
    boolean showTicks;
    boolean vertical;
    LevelScale scale;
    /**
     * The level to be initially used; equal to min
     */
    float initialLevel;
    /**
     * The rectangle defining each segment
     */
    Rect[] segmentRects;
    /**
     * Indicates the used clip-rectangle
     */
    Rect clipRect;
    /**
     * The paint used for the clip-rectangle
     */
    Paint clipPaint;
    /**
     * Paints the segments, each segment can have its own colour
     */
    Paint[] segmentPaints;
    Paint labelPaint;
    Paint tickPaint;
    /**
     * The current level
     */
    float level;
    long peakTimeMs;
    long peakHoldMs;
    /**
     * Number of lit segments
     */
    int litSegments;
    /**
     * Number of segments (without the clip-indicator)
     */
    int segmentCount;
    /**
     * Width of the white space in-between the segments
     */
    int segmentGap;
    /**
     * Whether the clip-indicator should be shown
     */
    boolean hasClipIndicator;
    /**
     * Whether the minimum level should placed on top of the view
     */
    boolean reversed;
    boolean clipping;
    long clipTimeMs;
    long clipHoldMs;
    /**
     * Levels at which labels are drawn
     */
    private float[] labelLevels;
    private float lineOffset;
    private float barRatio;
    private float labelTextSize;
    private float tickPosition;
    /**
     * Current phase of the clip blinking
     */
    private boolean blinkOn;

    public LevelMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        defaultReversed = false;
        defaultClipFlag = false;
        defaultLabelColor = App.resolveThemeColor(getContext(), android.R.attr.textColorSecondary);
        defaultPeakHoldMs = 1000;
        defaultClipHoldMs = 5000;
        defaultLineOffset = 0.4f;
        defaultBarRatio = 0.3f;
        defaultTickPosition = 0.5f;
        defaultLabelTextSize = 20.0f;
        peakTimeMs = 0;
        peakHoldMs = defaultPeakHoldMs;
        clipping = false;
        clipTimeMs = 0;
        clipHoldMs = defaultClipHoldMs;
        level = 0;
        litSegments = 0;
        clipRect = new Rect();
        clipPaint = new Paint();
        blinkOn = false;
        initialize(attrs);
    }

    /**
     * Returns the currently used format of the scale
     *
     * @return the format
     */
    public int getFormat() {
        return scale.getFormat();
    }

    /**
     * Returns the current level
     *
     * @return the level
     */
    public float getLevel() {
        return level;
    }

    /**
     * Returns the highest possible level
     *
     * @return maximum level
     */
    public float getLevelMax() {
        return scale.getMax();
    }

    /**
     * Returns the lowest possible level
     *
     * @return minimum level
     */
    public float getLevelMin() {
        return scale.getMin();
    }

    /**
     * Sets the currently used format of the level meter
     * <p>Only the formats 0 and 1 are accepted, other values are ignored.</p>
     * <br><p>As soon as the format is changed this view has to re-draw the meter</p>
     *
     * @param format The intended format to use
     */
    public void setFormat(int format) {
        // Only formats 0 and 1 build a new scale; any other value keeps the current scale and
        // level untouched.
        if ((format == 1) || (format == 0)) {
            scale = new LevelScale(format);
            // Reset to the new minimum so the lit segments match the new range; progress 0
            // switches every segment off unless the meter is clipping.
            setLevel(getLevelMin());
            invalidate();
        }
    }

    /**
     * Sets the level to show; it is clamped to the range of the current scale.
     */
    public void setLevel(float level) {
        float progress;
        // Clamp first, so progress always stays within 0..1 and at most segmentCount segments
        // light up.
        if (level > scale.getMax()) {
            level = scale.getMax();
        } else if (level < scale.getMin()) {
            level = scale.getMin();
        }
        // Worked example: a scale from -60 to 0 with 10 segments and level -30 gives progress 0.5
        // and 5 lit segments.
        progress = (level - scale.getMin());
        progress /= scale.getRange();

        // The cast truncates, so a segment lights only once the level reaches its lower edge; only
        // the scale maximum lights the last one.
        updateSegments((int) (segmentCount * progress));
        this.level = level;
        invalidate();
    }

    /**
     * Enable or disable the levelmeter
     *
     * @param enabled true when enabled
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Recolours every segment, off when enabled and inactive when disabled, so lit segments
        // stay dark until the next setLevel.
        resetSegmentColors(enabled);
    }

    /**
     * Set the meter's level segments according to the level;
     * State the level of clip
     *
     * @param data The data capsule containing the data to be displayed
     */
    public void setData(LevelData data) {
        // Null fields are left unchanged. The order matters: setFormat resets the level to the new
        // minimum and setEnabled recolours all segments, so both come before setLevel.
        if (data.format != null) {
            setFormat(data.format);
        }
        if (data.enabled != null) {
            setEnabled(data.enabled);
        }
        if (data.level != null) {
            setLevel(data.level);
        }
        if (data.clip != null) {
            setClip(data.clip);
        }
    }

    /**
     * Activates or deactivates the lower segments of the LevelMeter
     *
     * @param litCount The number of lower segments to be activated
     */
    private void updateSegments(int litCount) {
        // While clipping, the blinker owns the segment colours, so level updates neither recolour
        // nor change litSegments.
        if (clipping) {
            // Show clip indicator; do nothing
            return;
        }
        for (int i = 0; i < segmentCount; ++i) {
            if (i < litCount) {
                // Light up segment
                // Define high level
                if (((float) i / segmentCount) >= scale.toRelative(scale
                        .getHighLevel())) {
                    segmentPaints[i].setColor(highColor);
                } else if (((float) i / segmentCount) >= scale.toRelative(scale
                        .getMidLevel())) {
                    segmentPaints[i].setColor(midColor);
                } else {
                    segmentPaints[i].setColor(lowColor);
                }
            } else {
                segmentPaints[i].setColor(offColor);
            }
        }
        litSegments = litCount;
    }

    /**
     * Resets the segment colors to their default
     *
     * @param enabled indicator for the current enabled state
     */
    private void resetSegmentColors(boolean enabled) {
        // true stands for enabled and gives the off colour; false gives the inactive colour.
        for (int i = 0; i < segmentCount; ++i) {
            if (enabled) {
                segmentPaints[i].setColor(offColor);
            } else {
                segmentPaints[i].setColor(inactiveColor);
            }
        }
        clipPaint.setColor(clipColor);
    }

    private String formatLabel(float label) {
        // The cast truncates toward zero, so -6.5 is shown as "-6".
        return String.valueOf((int) label);
    }

    private void drawScaleLine(Canvas canvas) {
        int viewHeight = canvas.getHeight();
        int viewWidth = canvas.getWidth();
        if (vertical) {
            // The scale line sits at the lineOffset share of the width from the left (vertical) or
            // of the height above the bottom (horizontal).
            canvas.drawLine(viewWidth * lineOffset, 0, viewWidth * lineOffset, viewHeight, tickPaint);
        } else {
            canvas.drawLine(0, viewHeight * (1.0f - lineOffset), viewWidth, viewHeight * (1.0f - lineOffset), tickPaint);
        }
    }

    private void drawLabels(Canvas canvas) {
        int viewHeight = canvas.getHeight();
        int viewWidth = canvas.getWidth();
        float controlAxisLength = vertical ? viewWidth : viewHeight;

        float scaleX, scaleY, lineEndX, lineEndY, textX, textY;

        // Only the lineOffset share of the cross axis holds the scale line, ticks and labels.
        controlAxisLength *= lineOffset;
        drawScaleLine(canvas);

        for (float label : labelLevels) {
            if (label < scale.getMin() || label > scale.getMax()) {
                Logger.warn("drawLabels: label is out of bounds. ignoring it");
                continue;
            }
            // 0 is the scale minimum and 1 the maximum; reversed, as the segments, the other way round.
            float relativeLevel = (label - scale.getMin()) / (scale.getMax() - scale.getMin());
            relativeLevel = reversed ? 1.0f - relativeLevel : relativeLevel;
            String labelText = formatLabel(label);
            Rect textRect = new Rect();
            labelPaint.getTextBounds(labelText, 0, labelText.length(), textRect);
            int textWidth = textRect.width();

            if (vertical) {
                // Example: width 200 and lineOffset 0.4 give 80; barRatio 0.3 gives barWidth 56;
                // tickPosition 0.5 starts the tick at 68 and ends it on the line at 80.
                float barWidth = (1.0f - barRatio) * controlAxisLength;
                scaleX = barWidth + tickPosition * (controlAxisLength - barWidth);
                // The maximum is at the top, or at the bottom when reversed.
                scaleY = viewHeight * (1.0f - relativeLevel);
                lineEndX = controlAxisLength;
                lineEndY = scaleY;
                // The text is right-aligned to barWidth and vertically centred on the tick.
                textX = barWidth - textWidth;
                textY = scaleY + textRect.height() / 2.0f;
            } else {
                // Example: height 100 and lineOffset 0.4 put the scale line at y 60; barRatio 0.3
                // gives 72 and tickPosition 0.5 shortens the tick to 66.
                scaleY = viewHeight - controlAxisLength;
                scaleX = (viewWidth * relativeLevel);
                lineEndX = scaleX;
                lineEndY = scaleY + barRatio * controlAxisLength;
                lineEndY -= tickPosition * (lineEndY - scaleY);
                textX = scaleX - textWidth / 2.0f;
                // The label baseline is the bottom edge of the view.
                textY = viewHeight;
            }
            canvas.drawLine(scaleX, scaleY,
                    lineEndX, lineEndY, tickPaint);
            canvas.drawText(labelText, textX, textY, labelPaint);
        }
    }

    private void drawSegments(Canvas canvas) {
        int viewHeight = canvas.getHeight();
        int viewWidth = canvas.getWidth();
        int viewAxisLength = vertical ? viewHeight : viewWidth;
        int viewControlAxisLength = vertical ? viewWidth : viewHeight;
        // Subtracts one gap between each pair of neighbours, the clip indicator included: width
        // 500, 10 segments, a clip indicator and a gap of 10 leave 400.
        int remainingWidth = viewAxisLength - segmentGap * (segmentCount + (hasClipIndicator ? 1 : 0) - 1);
        // designate rectangles and colours and place on view
        int segmentThickness = (int) (viewControlAxisLength * (1.0f - lineOffset));
        // 400 / 11 truncates to 36, which leaves freeSpace 400 - 396 = 4.
        int segmentLength = (remainingWidth / (segmentCount + (hasClipIndicator ? 1 : 0)));
        int freeSpace = remainingWidth - (segmentCount + (hasClipIndicator ? 1 : 0)) * segmentLength;
        for (int i = 0; i < segmentCount; ++i) {
            // When reversed, drawing slot i shows segment count-1-i, so the paints keep level
            // order while the positions flip.
            Rect segmentRect = segmentRects[(!reversed ? i : segmentCount - 1 - i)];
            Paint segmentPaint = segmentPaints[(!reversed ? i : segmentCount - 1 - i)];
            if (vertical) {
                // Segments sit flush with the right edge, leaving the left part for the scale.
                segmentRect.left = viewWidth - segmentThickness;
                segmentRect.right = viewWidth;
                // Vertical segments stack from the bottom up (above a reversed clip indicator); the
                // topmost one is stretched to 0, or to below the clip indicator, to absorb the
                // integer remainder.
                segmentRect.bottom = viewHeight - (segmentGap + segmentLength) * (i + (hasClipIndicator && reversed ? 1 : 0));
                segmentRect.top = i == (segmentCount - 1) ? (hasClipIndicator && !reversed ? segmentLength + segmentGap : 0) : (segmentRect.bottom - segmentLength);
            } else {
                segmentRect.top = 0;
                segmentRect.bottom = segmentThickness;
                // Half the leftover centres the row horizontally; reversed, it starts after the
                // clip indicator.
                segmentRect.left = (segmentGap + segmentLength) * (i + (hasClipIndicator && reversed ? 1 : 0)) + freeSpace / 2;
                segmentRect.right = segmentRect.left + segmentLength;
            }
            canvas.drawRect(segmentRect, segmentPaint);
        }
        // Puts the clip indicator next to the highest segment
        if (hasClipIndicator) {
            if (vertical) {
                // In the segments' column.
                clipRect.left = viewWidth - segmentThickness;
                clipRect.right = viewWidth;
                // The clip indicator is at the top, or at the bottom when reversed.
                clipRect.bottom = !reversed ? segmentLength : viewHeight;
                clipRect.top = !reversed ? 0 : viewHeight - segmentLength;
            } else {
                clipRect.top = 0;
                clipRect.bottom = segmentThickness;
                // The clip indicator is at the right end, or at the left end when reversed.
                clipRect.left = !reversed ? viewWidth - segmentLength : 0;
                clipRect.right = !reversed ? viewWidth : segmentLength;
            }
            canvas.drawRect(clipRect, clipPaint);
        }
    }

    private boolean readAttributes(AttributeSet attrs) {
        // Without attributes (a meter made in code) every value takes its default.
        if (attrs == null) {
            Logger.warn("init: no attributes, using the defaults");
        }

        // read attributes
        TypedArray arr = getContext().obtainStyledAttributes(attrs, Styleables.LevelMeterView);
        // The indexes are positions in Styleables.LevelMeterView and must match its order; format
        // 1 is the default.
        scale = new LevelScale(arr.getInteger(R.styleable.LevelMeterView_meterScaleFormat, 1));
        inactiveColor = arr.getColor(R.styleable.LevelMeterView_meterInactiveColor, defaultInactiveColor);
        // defaultTickCount is positive, so ticks default to shown.
        showTicks = arr.getBoolean(R.styleable.LevelMeterView_meterShowTicks, defaultTickCount > 0);
        offColor = arr.getColor(R.styleable.LevelMeterView_meterOffColor, defaultOffColor);
        lowColor = arr.getColor(R.styleable.LevelMeterView_meterLowColor, defaultLowColor);
        midColor = arr.getColor(R.styleable.LevelMeterView_meterMidColor, defaultMidColor);
        highColor = arr.getColor(R.styleable.LevelMeterView_meterHighColor, defaultHighColor);
        clipColor = arr.getColor(R.styleable.LevelMeterView_meterClipColor, defaultClipColor);
        labelColor = arr.getColor(R.styleable.LevelMeterView_meterLabelColor, defaultLabelColor);
        barRatio = arr.getFloat(R.styleable.LevelMeterView_meterBarRatio, defaultBarRatio);
        lineOffset = arr.getFloat(R.styleable.LevelMeterView_meterLineOffset, defaultLineOffset);
        tickPosition = arr.getFloat(R.styleable.LevelMeterView_meterTickPosition, defaultTickPosition);
        // getDimension already returns pixels.
        labelTextSize = arr.getDimension(R.styleable.LevelMeterView_meterLabelTextSize, defaultLabelTextSize);
        peakHoldMs = arr.getInteger(R.styleable.LevelMeterView_meterPeakHoldMs, defaultPeakHoldMs);
        clipHoldMs = arr.getInteger(R.styleable.LevelMeterView_meterClipHoldMs, defaultClipHoldMs);
        segmentCount = arr.getInteger(R.styleable.LevelMeterView_meterSegmentCount, defaultSegmentCount);
        // The gap defaults to 10 pixels.
        segmentGap = arr.getDimensionPixelSize(R.styleable.LevelMeterView_meterSegmentGap, 10);
        vertical = arr.getBoolean(R.styleable.LevelMeterView_meterVertical, defaultVertical);
        reversed = arr.getBoolean(R.styleable.LevelMeterView_meterReversed, defaultReversed);
        hasClipIndicator = arr.getBoolean(R.styleable.LevelMeterView_meterClipIndicator, defaultClipFlag);
        arr.recycle();
        return true;
    }

    private void scaleCanvas(Canvas canvas) {
        // Shrinks the drawing by the size of the minimum label so edge labels fit: width 500 and
        // text width 20 give 0.96 with an offset of 10.
        String labelText = formatLabel(scale.getMin());
        Rect textRect = new Rect();
        labelPaint.getTextBounds(labelText, 0, labelText.length(), textRect);
        float textSize = vertical ? textRect.height() : textRect.width();
        // This local scale shadows the LevelScale field for the rest of the method.
        float scale = ((vertical ? getHeight() : getWidth()) - textSize) / (vertical ? getHeight() : getWidth());
        float translationX = (1.0f - scale) * getWidth() * 0.5f;
        float translationY = (1.0f - scale) * getHeight() * 0.5f;
        // The translation comes before the scale, so it is applied in pixels and centres the
        // shrunk drawing.
        canvas.translate(translationX, translationY);
        canvas.scale(scale, scale);
    }

    /**
     * After setting it's clip property to true, the segments start blinking till it was set to false.
     * Similar to an alarm indication. The first pass runs on a handler of the main looper, the next
     * ones on this view's queue, which holds them while the view is detached (its screen closed).
     */
    private void startBlinking() {
        // The main looper runs the blinker on the UI thread that also draws the paints.
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable blinker = new Runnable() {
            @Override
            public void run() {
                // change the colors of the level meter segments
                // alternate between high color and off color
                // every iteration toggles and resets at the end
                for (int idx = 0; idx < segmentCount; ++idx) {
                    //each time we set the color to either on or off
                    segmentPaints[idx].setColor(blinkOn ? highColor : offColor);
                }
                // The phase toggles every pass; passes repeat every 100 ms only while clipping.
                blinkOn = !blinkOn;
                if (clipping) {
                    postDelayed(this, 100);
                } else if (!blinkOn) {
                    // blinking stopped while the segments were lit: switch them off
                    for (int idx = 0; idx < segmentCount; ++idx) {
                        segmentPaints[idx].setColor(offColor);
                    }
                }
                invalidate();
            }
        };
        // The first pass paints the off colour and the next one lights the segments.
        blinkOn = false;
        //first run before any post delay
        handler.post(blinker);
    }

    /**
     * If there was a change of the clip property the new value is set to the clip flag, as well as
     * the segments start blinking to indicate a clip has occurred.
     *
     * @param clip The value representing the clipping mode with true or false as to having clip or not.
     */
    private void setClip(boolean clip) {
        //if the meter was not clipping then we start the blinking animation
        if (!clipping && clip) {
            // Only a false-to-true change starts a blinker, so repeated true calls do not start a
            // second loop.
            startBlinking();
        }
        clipping = clip;
    }

    /**
     * Initializes the local attributes of the class with values from attributes-xml and sets the initial
     * values of the level meter
     *
     * @param attrs the attributes
     */
    void initialize(AttributeSet attrs) {

        if (!readAttributes(attrs)) {
            return;  // early exit
        }
        initialLevel = scale.getMin();
        peakTimeMs = 0;
        clipping = false;
        clipTimeMs = 0;
        level = 0.0f;
        litSegments = 0;

        segmentRects = new Rect[segmentCount];
        segmentPaints = new Paint[segmentCount];
        tickPaint = new Paint();
        tickPaint.setColor(labelColor);

        labelPaint = new Paint();
        labelPaint.setColor(labelColor);
        labelPaint.setTextSize(labelTextSize);
        labelPaint.setAntiAlias(true);

        // The label levels run from top to bottom: the scale maximum, fixed values, then the scale
        // minimum.
        labelLevels = new float[]{scale.getMax(), -6.0f, -12.0f, -24.0f, -36.0f, -48.0f, scale.getMin()};

        for (int i = 0; i < segmentCount; ++i) {
            segmentRects[i] = new Rect();
            segmentPaints[i] = new Paint();
        }
        // All segments start in the off colour, and the clip paint gets its colour here.
        resetSegmentColors(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Must run first so the segments and labels share the shrunk transform.
        scaleCanvas(canvas);
        drawSegments(canvas);
        drawLabels(canvas);
    }
}
