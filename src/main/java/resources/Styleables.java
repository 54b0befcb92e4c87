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
}
