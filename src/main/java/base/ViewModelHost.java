/*
 * Lets panes reach their screen's shared view model through the hosting screen.
 */
package base;

/** A device screen that hands out its view model. */
public interface ViewModelHost {
    BaseDeviceViewModel getViewModel();
}
