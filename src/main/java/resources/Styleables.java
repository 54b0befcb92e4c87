package resources;

/**
 * Attribute arrays of the views' styleables, sorted by attribute id as obtainStyledAttributes
 * needs them; the views read the values by index.
 */
public class Styleables {
    /** 0 enabled, 1 checked. */
    public static final int[] ToggleImageButton = {android.R.attr.enabled, android.R.attr.checked};
    /** 0 enabled. */
    public static final int[] RecordButtonView = {android.R.attr.enabled};
    /** 0 enabled, 1 background tint list, 2 icon, 3 icon tint list, 4 label, 5 label colour list. */
    public static final int[] imageTextButton = {android.R.attr.enabled, android.R.attr.background, android.R.attr.src,
            android.R.attr.tint, android.R.attr.text, com.garvaren.android.setup.R.attr.labelTextColor};
}
