package synce;

/** A role of V3's Sync E screen (ui.device.syncE.SyncEActivity) that its code names; it adds no members. */
public interface SyncEStateListener {
}
