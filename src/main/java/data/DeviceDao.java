package data;

/** The view binding of V3's device list screen (layout activity_device_list_v3), not a DAO. */
public class DeviceDao {
    public final Object root;
    public final Object button;
    public final Object bottomSheet;
    public final Object toolbar;
    public final Object banner;

    public DeviceDao(Object root, Object button, Object bottomSheet, Object toolbar, Object banner, int kind) {
        this.root = root;
        this.button = button;
        this.bottomSheet = bottomSheet;
        this.toolbar = toolbar;
        this.banner = banner;
    }
}
