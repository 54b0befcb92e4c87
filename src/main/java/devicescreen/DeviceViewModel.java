/*
 * Holds the LiveData that device screens observe. Both fields start with no value until a subclass
 * sets them.
 */
package devicescreen;

import android.app.Application;

import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.MutableLiveData;

/** V3's device screens' view model: the link state (3 connected) and how the device is reached (1 list, 0 USB). */
public abstract class DeviceViewModel extends AndroidViewModel {
    public final MutableLiveData<Integer> deviceState = new MutableLiveData<>();
    public final MutableLiveData<Integer> connectionType = new MutableLiveData<>();

    protected DeviceViewModel(Application application) {
        super(application);
    }
}
