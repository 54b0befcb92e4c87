package C1;

/** Where a device screen goes from its view model. */
public interface ScreenRouter {
}
