/*
 * Mutable value with its bounds; of fills all three fields without checking that the value lies
 * between them.
 */
package model;

/** A value within min..max. */
public class SliderValue {
    public float value;
    public float min;
    public float max;

    public static SliderValue of(float value, float min, float max) {
        SliderValue slider = new SliderValue();
        slider.value = value;
        slider.min = min;
        slider.max = max;
        return slider;
    }
}
