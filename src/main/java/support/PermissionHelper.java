package support;

/** Declared by the Track E screen (field permissionLauncher), never used. */
public class PermissionHelper {
}
