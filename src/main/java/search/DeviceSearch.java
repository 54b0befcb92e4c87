/*
 * Joins device advertisement names with a comma and a space: two devices named A and B give "A,
 * B", and none gives empty text. The builder itself is returned.
 */
package search;

import com.garvaren.android.sdk.swig.TentacleDevice;

import java.util.ArrayList;

/** The names of the devices being searched for, as one title. */
public class DeviceSearch {
    public static CharSequence joinNames(ArrayList<TentacleDevice> devices) {
        StringBuilder names = new StringBuilder();
        for (TentacleDevice device : devices) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(device.getAdvertisement().getName());
        }
        return names;
    }
}
