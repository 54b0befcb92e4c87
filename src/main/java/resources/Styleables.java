/*
 * Collects the attribute arrays the custom views pass to obtainStyledAttributes. The TypedArray
 * index of each value equals its position in its array, so an array's order and its index comments
 * must change together. Framework attributes have lower ids than app attributes, so an app
 * attribute such as labelTextColor must stay after them.
 */
package resources;

import com.belrilix.sync.setup.R;

/**
 * Attribute arrays of the views' styleables, sorted by attribute id as obtainStyledAttributes
 * needs them; the views read the values by index.
 */
public class Styleables {
    /** 0 enabled, 1 checked. */
    public static final int[] ToggleImageButton = {android.R.attr.enabled, android.R.attr.checked};
    /** 0 enabled. */
    public static final int[] RecordButtonView = {android.R.attr.enabled};
    /** Declared in res/values/v2synce.xml: 3, 8, 11, 5 labels of buttons 0 to 3, 6 count, 9 selected. */
    public static final int[] MultiButton = R.styleable.MultiButton;
    /** See LevelMeterView.readAttributes for the indexes (values/v2tracke.xml). */
    public static final int[] LevelMeterView = R.styleable.LevelMeterView;
    /** 0 max alpha, 1 grid flags, 2 idle colour, 3 recording colour, 4 scale format, 5 recording, 6 sample width. */
    public static final int[] WaveformView = R.styleable.WaveformView;
    /** 0 enabled, 1 background tint list, 2 icon, 3 icon tint list, 4 label, 5 label colour list. */
    public static final int[] imageTextButton = {android.R.attr.enabled, android.R.attr.background, android.R.attr.src,
            android.R.attr.tint, android.R.attr.text, com.garvaren.android.setup.R.attr.labelTextColor};
    /** 0 thumb width scale (values/v3setall.xml). */
    public static final int[] STYLEABLE_SEEK_BAR = R.styleable.TentacleSeekBar;
    /** V3's names of ToggleImageButton and RecordButtonView. */
    public static final int[] STYLEABLE_TOGGLE_IMAGE_BUTTON = ToggleImageButton;
    /**
     * Each alias refers to the same array object as the shorter name, so either name gives
     * identical indexes.
     */
    public static final int[] STYLEABLE_RECORD_BUTTON = RecordButtonView;
}
