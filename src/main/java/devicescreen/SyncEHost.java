/*
 * Gives listeners the screen's navigator and router.
 */
package devicescreen;

/** The Sync E screen as its listeners see it. */
public interface SyncEHost {
    ScreenNavigator getNavigator();

    ScreenRouter getRouter();
}
