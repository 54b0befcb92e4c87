package model;

/** A value a Track E may report (V3); no reply of DeviceManager's protocol carries one. */
public class SettingsReport {
}
