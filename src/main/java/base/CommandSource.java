package base;

/** The view model a device screen's panes send their commands through (the Timebar's). */
public interface CommandSource {
}
