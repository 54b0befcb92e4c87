package devicescreen;

/** Where a device screen goes from its view model. */
public interface ScreenRouter {
}
