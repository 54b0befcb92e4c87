/*
 * Reports a proximity sensor only when the system sensor service exists and has a default sensor
 * of that type; otherwise it returns false.
 */
package support;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.garvaren.android.setup.App;

public class ProximitySupport {
    /** Whether the phone has a proximity sensor. */
    public static boolean isAvailable() {
        SensorManager sensors = (SensorManager) App.getAppContext().getSystemService(Context.SENSOR_SERVICE);
        return sensors != null && sensors.getDefaultSensor(Sensor.TYPE_PROXIMITY) != null;
    }
}
