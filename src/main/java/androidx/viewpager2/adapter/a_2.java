package androidx.viewpager2.adapter;

/** Merged holder (not ViewPager2): kind 18 holds the device list's USB banner card in g. */
public class a_2 {
    public final int a;
    public final Object g;

    public a_2(int kind, Object value) {
        a = kind;
        g = value;
    }
}
