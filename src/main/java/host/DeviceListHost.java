/*
 * An activity that lacks this interface makes an argument-less DeviceListFragment fail its cast.
 */
package host;

import androidx.lifecycle.ViewModel;

/** A screen hosting fragment.DeviceListFragment without arguments: it names the list's view model. */
public interface DeviceListHost {
    Class<? extends ViewModel> getListModelClass();
}
