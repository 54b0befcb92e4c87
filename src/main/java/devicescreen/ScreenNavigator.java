package devicescreen;

/** What a device screen's controls ask of their view model: commands to the device. */
public interface ScreenNavigator {
}
