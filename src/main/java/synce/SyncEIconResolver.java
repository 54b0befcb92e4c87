/*
 * Maps a connection flag, possibly null, to a drawable id.
 */
package synce;

/** Picks the Sync E screen's status icon (a drawable) from whether the device is connected. */
public interface SyncEIconResolver {
    int resolve(Boolean connected);
}
