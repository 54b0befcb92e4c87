package base;

/** The view model a device screen's panes take the device's values from (the Timebar's). */
public interface StatusSource {
}
