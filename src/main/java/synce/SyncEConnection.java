/*
 * Its one method, attach, connects the view model to its device.
 */
package synce;

/** How V3's Sync E screen reaches its device; the view model applies it when it starts. */
public interface SyncEConnection {
    void attach();
}
