/*
 * Holds the screen's root and four of its views as plain Object references that the caller has
 * already found. Nothing is inflated or looked up here, and the kind argument is not stored.
 */
package databinding;

/** The view binding of V3's device list screen (layout activity_device_list_v3). */
public class ActivityDeviceListV3Binding {
    public final Object root;
    public final Object addDeviceButton;
    public final Object bottomSheet;
    public final Object toolbar;
    public final Object banner;

    public ActivityDeviceListV3Binding(Object root, Object addDeviceButton, Object bottomSheet, Object toolbar, Object banner, int kind) {
        this.root = root;
        this.addDeviceButton = addDeviceButton;
        this.bottomSheet = bottomSheet;
        this.toolbar = toolbar;
        this.banner = banner;
    }
}
