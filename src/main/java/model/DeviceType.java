/*
 * Recognises a device kind by the prefix of its reported model name, checking the constants in
 * declaration order.
 */
package model;

/**
 * The kinds of device, by the model name they report.
 */
public enum DeviceType {
    SYNC_E("Sync E"),
    TRACK_E("Track E");

    private final String modelName;

    DeviceType(String modelName) {
        this.modelName = modelName;
    }

    /** The type whose name the model string starts with, or null. */
    public static DeviceType fromModel(String model) {
        for (DeviceType type : values()) {
            // A null model, or one starting with neither name, falls through to null.
            if (model != null && model.startsWith(type.modelName)) {
                return type;
            }
        }
        return null;
    }
}
