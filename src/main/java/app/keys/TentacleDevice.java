/*
 * Holds the latest advertised state of one device and derives from it what a list row shows:
 * status text, icons, colours and warnings. update() is the main path in: each advertisement
 * resyncs the running timecode, smooths the signal strength, decodes the control byte, stamps the
 * receipt time and marks the device connected. Silence is tracked separately through
 * setSilenceMillis; past two minutes isConnected drops the connected flag until the next update().
 * Touch timing from the list adapter arrives through onTouchDown, setLastTouchMillis and
 * onTouchUp, and isTapRecent and isHoldComplete read the result. Static KeyHolder flags switch
 * several getters between plain listing and sync display.
 */
package app.keys;

import android.os.SystemClock;
import android.view.View;

import timecode.sync.FrameRate;
import timecode.sync.SyncedTimecode;

import com.belrilix.sync.setup.R;

/**
 *
 * Class for a BLE Tentacle device
 *
 */
public class TentacleDevice {
    private int batteryLevel;
    private String address;
    private boolean touched;
    private SyncedTimecode runningTimecode;
    private FrameRate frameRate;
    private boolean active;
    private boolean connected;
    private String deviceName = " ";
    private boolean inSync;
    private boolean locked;
    /**
     * Starts at NOT_STARTED; setSyncState changes the value inside this object rather than
     * replacing it, so holders of getSyncState see later changes.
     */
    private BleUuids.SyncState syncState = new BleUuids.SyncState(BleUuids.SyncState.NOT_STARTED);
    /**
     * Milliseconds since the last advertisement; update() sets it to 0, setSilenceMillis
     * overwrites it, and the 3 s, 8 s and 2 min checks below read it.
     */
    private long silenceMillis;
    private DeviceModel model;
    /**
     * Wall-clock time in ms of the last update; describeLastSeen and isStale measure from it.
     */
    private long lastSeenMillis;
    /**
     * Signal strength used for the row colour and signal icon; rawRssi keeps the last unsmoothed
     * reading, and 0 there means no reading yet.
     */
    private double smoothedRssi;
    private int rawRssi = 0;
    private boolean connectable;
    private boolean charging;
    private boolean cableUnplugged;
    private boolean batteryLow;
    /**
     * Touch timestamps come from SystemClock.elapsedRealtime, which isHoldComplete compares
     * against while the finger is down, so they must stay on that clock.
     */
    private long lastTouchMillis;
    /**
     * armed is set by a touch down and stamped by a release or cancel; clearTouch resets both.
     */
    private boolean armed;
    private boolean stamped;
    private long touchDownMillis;
    private boolean hovered;
    private boolean selected;
    /**
     * Decoded from bit 7 of the control byte on every update.
     */
    private boolean primary;
    /**
     * Bits 5 and 4 of the control byte, so 0 to 3; describeMode names each value.
     */
    private int micMode;
    private byte protocolVersion;

    /**
     * Constructor for device list item without timecode
     */
    public TentacleDevice(String deviceName, String address,
                          long lastSeenMillis, DeviceModel model) {
        this.deviceName = deviceName;
        this.address = address;
        this.lastSeenMillis = lastSeenMillis;
        // Derived from wall-clock time at construction; a device last seen 10 s ago starts with
        // 10000 ms, already past the 8 s recently-seen limit.
        this.silenceMillis = System.currentTimeMillis() - lastSeenMillis;
        String mess = deviceName + " last seen millis: " + this.lastSeenMillis;
        this.model = model;
        // runningTimecode stays null on this path, so getTimecodeSeconds needs a later update() first.
        this.connected = false;
    }

    /**
     * Constructor for new device list item
     */
    public TentacleDevice(String deviceName, byte[] timecode, FrameRate frameRate, byte controlByte,
                          boolean charging, int batteryLevel, int rssi, boolean connectable,
                          String address, DeviceModel model, long timestampNanos, byte protocolVersion) {
        // timecode must hold at least five bytes, since indices 0 to 4 are read. Byte 4 is the
        // time into the frame in 250 us steps, passed on as a delay in ms.
        int frames = (timecode[4] & 0xFF) / 4;
        // Created here, so update() below takes its resync branch with the same bytes.
        this.runningTimecode = new SyncedTimecode(timecode[0], timecode[1], timecode[2], timecode[3],
                frameRate, frames, timestampNanos);
        update(deviceName, timecode, frameRate, controlByte, charging, batteryLevel, rssi, connectable,
                address, model, timestampNanos, protocolVersion);
    }

    /**
     * Update values for an existing timecode device.
     */
    public void update(String deviceName, byte[] timecode, FrameRate frameRate, byte controlByte,
                       boolean charging, int batteryLevel, int rssi, boolean connectable, String address,
                       DeviceModel model, long timestampNanos, byte protocolVersion) {
        // Example: a byte of 200 gives 50; masking with 0xFF keeps values above 127 positive.
        int frames = (timecode[4] & 0xFF) / 4;
        if (runningTimecode == null) {
            this.runningTimecode = new SyncedTimecode(timecode[0], timecode[1], timecode[2],
                    timecode[3], frameRate, frames, timestampNanos);
        } else {
            this.runningTimecode.resync(timecode[0], timecode[1], timecode[2],
                    timecode[3], frameRate, frames, timestampNanos);
        }

        // The smoothing weights the previous raw reading, not the previous smoothed value:
        // previous -60 and new -70 give 0.8 × -60 + 0.2 × -70 = -62. A reading of exactly 0 is
        // treated like no reading, so the sample after it is taken unsmoothed.
        if (rawRssi == 0) {
            smoothedRssi = rssi;
        } else {
            smoothedRssi = 0.8 * rawRssi + 0.2 * rssi;
        }

        this.deviceName = deviceName;
        this.frameRate = frameRate;
        this.charging = charging;
        this.batteryLevel = batteryLevel;
        this.rawRssi = rssi;
        this.connectable = connectable;
        this.address = address;
        this.model = model;

        // This is wall-clock receipt time. The timestampNanos argument only timestamps the
        // timecode sample.
        this.lastSeenMillis = System.currentTimeMillis();
        // Receiving data counts as no silence, and connected is set again at the end, so a device
        // dropped by isConnected comes back on its next advertisement.
        this.silenceMillis = 0;
        // Example: a control byte of 0xB3 (1011 0011) gives primary true, mic mode 3 and, since
        // the low three bits are 011 on a primary device, cableUnplugged true.
        this.primary = (byte) (controlByte & 0B10000000) == (byte) 0B10000000;
        this.micMode = (controlByte & 0B00110000) >> 4;
        this.cableUnplugged = primary && (byte) (controlByte & 0B00000111) == (byte) 0B00000011;
        // Levels of 5 or less raise the battery warning; a level of 1 or less also shows the empty
        // battery icon.
        this.batteryLow = batteryLevel <= 5;
        this.protocolVersion = protocolVersion;
        this.connected = true;
    }

    /**
     * Once cleared, the flag stays false until the next update(), and the status text reads
     * Already connected.
     */
    public void clearConnectable() {
        this.connectable = false;
    }

    public boolean isConnectable() {
        return connectable;
    }

    public void setSelected(boolean selected) {
        // KeyHolder.masterSelected is static and shared by all devices, so the last call on any device
        // wins.
        KeyHolder.masterSelected = selected;
        this.selected = selected;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public String getAddress() {
        return this.address;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public FrameRate getFrameRate() {
        return frameRate;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * The adapter sets this while the device's warning dialog is open and clears it on Ok or
     * cancel.
     */
    void setActive(boolean active) {
        this.active = active;
    }

    public void setHovered(boolean hovered) {
        this.hovered = hovered;
    }

    public boolean isHovered() {
        return this.hovered;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * The adapter calls these on the list's first item during any row gesture and at its end, so
     * isTouched on that item reports whether some row is being touched.
     */
    void markTouched() {
        this.touched = true;
    }

    void clearTouched() {
        this.touched = false;
    }

    public boolean isTouched() {
        return touched;
    }

    /**
     * Down arms the gesture and clears stamped. Stamped is set again only by onTouchUp, which
     * the adapter calls on release or cancel.
     */
    void onTouchDown(long time) {
        this.touchDownMillis = time;
        this.lastTouchMillis = time;
        this.armed = true;
        this.stamped = false;
    }

    void onTouchUp(long time) {
        this.lastTouchMillis = time;
        this.stamped = true;
    }

    /**
     * Resets the gesture so isTapRecent and isHoldComplete return false until the next touch down.
     */
    public void clearTouch() {
        this.armed = false;
        this.stamped = false;
    }

    void setLastTouchMillis(long millis) {
        this.lastTouchMillis = millis;
    }

    /**
     * Example: down at 1000 and up at 1600 span 600 ms, a tap; up at 2100 spans 1100 ms and is
     * not.
     */
    public boolean isTapRecent() {
        return armed && stamped && (lastTouchMillis - touchDownMillis) < 1000;
    }

    /**
     * While the finger is still down it compares the touch down with the current time, so a hold
     * completes after 1000 ms without waiting for release: down at 5000 and now at 6200 gives
     * true. After release it uses the last stamped time instead.
     */
    public boolean isHoldComplete() {
        if (armed) {
            if (stamped) {
                return (lastTouchMillis - touchDownMillis) >= 1000;
            } else {
                return (SystemClock.elapsedRealtime() - touchDownMillis) >= 1000;
            }
        }
        return false;
    }

    /**
     * Outside sync display the colour follows signal strength only while the device is both seen
     * within 3 s and still connected; in sync display a device not in sync is grey whatever its
     * sync state.
     */
    int getRowColor() {
        if (!KeyHolder.active) {
            if (isAllegedlyConnected() && isConnected()) {
                return rssiColor(this.smoothedRssi);
            } else {
                return R.color.white;
            }
        } else if (!inSync) {
            return R.color.shadeOfGrey2;
        } else if (syncState.getState() == BleUuids.SyncState.NOT_STARTED ||
                syncState.getState() == BleUuids.SyncState.IN_PROGRESS) {
            return R.color.shadeOfGrey2;
        } else if (syncState.getState() == BleUuids.SyncState.FAIL) {
            return R.color.tentacleOrange;
        } else if (syncState.getState() == BleUuids.SyncState.PASS) {
            return R.color.tentacleLightGreen;
        } else {
            return R.color.white;
        }
    }

    /**
     * The silence check also clears connected, so once a device passes two minutes of silence it
     * stays disconnected until update() runs again, even if silenceMillis is lowered meanwhile.
     */
    private boolean isConnected() {
        // a device that has been silent too long counts as disconnected
        if (isSilent()) {
            connected = false;
        }
        return connected;
    }

    /**
     * isRecentlySeen, isAllegedlyConnected and isSilent compare the same silenceMillis against 8
     * s, 3 s and 2 min, so they change only when it is written.
     */
    public boolean isRecentlySeen() {
        // silent for less than 8s?
        if (silenceMillis < 8000) {
            return true;
        }
        return false;
    }

    private boolean isAllegedlyConnected() {
        // silent for less than 3s?
        if (silenceMillis < 3000) {
            return true;
        }
        return false;
    }

    /**
     * Measured from wall-clock lastSeenMillis rather than silenceMillis; integer division drops
     * partial days, so 1095 full days still count as fresh.
     */
    public boolean isStale() {
        final long days = ((System.currentTimeMillis() - lastSeenMillis) / 1000) / 86400;
        // device not seen in more than 3 years?
        if (days > 365 * 3) {
            return true;
        }
        return false;
    }

    public boolean isSilent() {
        // 2 minutes without receiving data?
        if (silenceMillis > 60000 * 2) {
            return true;
        }
        return false;
    }

    public boolean isSeen() {
        return isRecentlySeen();
    }

    int getRssiIcon() {
        if (isConnected()) {
            return rssiIcon(this.smoothedRssi);
        } else {
            return R.drawable.empty;
        }
    }

    /**
     * Battery takes precedence over the cable warning when both apply; a disconnected device shows
     * neither.
     */
    int getWarningIcon() {
        if (isConnected()) {
            if (batteryLow) {
                return R.drawable.battery_warning;
            } else if (cableUnplugged) {
                return R.drawable.cable_warning;
            }
        }
        return R.drawable.empty;
    }

    /**
     * Unlike getWarningIcon, this also requires a recent sighting and plain listing mode, so an
     * icon can be chosen yet hidden.
     */
    int getWarningVisibility() {
        if (isConnected() && isSeen() && !KeyHolder.active
                && (batteryLow || cableUnplugged)) {
            return View.VISIBLE;
        }
        return View.GONE;
    }

    int getBatteryIcon() {
        if (isConnected()) {
            return batteryIcon(this.batteryLevel);
        } else {
            return R.drawable.empty;
        }
    }

    public int getBatteryLevel() {
        return this.batteryLevel;
    }

    int getChargingIcon() {
        if (isConnected()) {
            return chargingIcon(this.charging);
        } else {
            return R.drawable.empty;
        }
    }

    /**
     * Used for row backgrounds: the grey shade steps every 2 between -30 and -40, so -35 gives
     * shadeOfGrey3, and -40 or weaker gives white.
     */
    public static int rssiColor(double rssi) {
        if (rssi > -30) {
            return R.color.shadeOfGrey6;
        } else if (rssi <= -30 && rssi > -32) {
            return R.color.shadeOfGrey5;
        } else if (rssi <= -32 && rssi > -34) {
            return R.color.shadeOfGrey4;
        } else if (rssi <= -34 && rssi > -36) {
            return R.color.shadeOfGrey3;
        } else if (rssi <= -36 && rssi > -38) {
            return R.color.shadeOfGrey2;
        } else if (rssi <= -38 && rssi > -40) {
            return R.color.shadeOfGrey1;
        } else {
            return R.color.white;
        }
    }

    /**
     * Signal bars: -80 gives rssi_medium, and -95 or weaker gives rssi_very_low.
     */
    static int rssiIcon(double rssi) {
        if (rssi > -70) {
            return R.drawable.rssi_high;
        } else if (rssi <= -70 && rssi > -85) {
            return R.drawable.rssi_medium;
        } else if (rssi <= -85 && rssi > -95) {
            return R.drawable.rssi_low;
        } else {
            return R.drawable.rssi_very_low;
        }
    }

    /**
     * Each icon covers ten levels above its lower bound: 95 gives battery_100, 15 gives
     * battery_20, and 1 or below gives battery_0.
     */
    public static int batteryIcon(int batteryLevel) {
        if (batteryLevel > 90) {
            return R.drawable.battery_100;
        } else if (batteryLevel > 80) {
            return R.drawable.battery_90;
        } else if (batteryLevel > 70) {
            return R.drawable.battery_80;
        } else if (batteryLevel > 60) {
            return R.drawable.battery_70;
        } else if (batteryLevel > 50) {
            return R.drawable.battery_60;
        } else if (batteryLevel > 40) {
            return R.drawable.battery_50;
        } else if (batteryLevel > 30) {
            return R.drawable.battery_40;
        } else if (batteryLevel > 20) {
            return R.drawable.battery_30;
        } else if (batteryLevel > 10) {
            return R.drawable.battery_20;
        } else if (batteryLevel > 1) {
            return R.drawable.battery_10;
        } else {
            return R.drawable.battery_0;
        }
    }

    /**
     * Keyed on the charging flag from the last update.
     */
    static int chargingIcon(boolean charging) {
        if (charging) {
            return R.drawable.charging;
        } else {
            return R.drawable.empty;
        }
    }

    public DeviceModel getModel() {
        return this.model;
    }

    /**
     * EMPTY and any constant without a case fall to the empty drawable; a null model throws from
     * the switch.
     */
    public static int modelIcon(DeviceModel model) {
        switch (model) {
            case RED_TENTACLE:
                return R.drawable.render_top_red;
            case ORANGE_TENTACLE:
                return R.drawable.render_top_orange;
            case YELLOW_TENTACLE:
                return R.drawable.render_top_yellow;
            case GREEN_TENTACLE:
                return R.drawable.render_top_green;
            case TURQUOISE_TENTACLE:
                return R.drawable.render_top_turkis;
            case BLUE_TENTACLE:
                return R.drawable.render_top_blue;
            case PURPLE_TENTACLE:
                return R.drawable.render_top_purple;
            case WHITE_TENTACLE:
                return R.drawable.render_top_white;
            case BLACK_TENTACLE:
                return R.drawable.render_top_black;
            case ARRI_ALEXA:
                return R.drawable.device_icon_arri_alexa;
            case ARRI_ALEXA_MINI:
                return R.drawable.device_icon_arri_alexa_mini;
            case ARRI_SR3:
                return R.drawable.device_icon_arri_sr3;
            case BLACKMAGIC_CINEMA_CAMERA:
                return R.drawable.device_icon_blackmagic_cinema_camera;
            case BLACKMAGIC_CINEMA_POCKET:
                return R.drawable.device_icon_blackmagic_cinema_pocket;
            case BLACKMAGIC_MINI_URSA_PRO:
                return R.drawable.device_icon_blackmagic_mini_ursa_pro;
            case CANON_5D:
                return R.drawable.device_icon_canon_5d;
            case CANON_C300:
                return R.drawable.device_icon_canon_c300;
            case DENECKE_TS3:
                return R.drawable.device_icon_denecke_ts3;
            case GOPRO_4:
                return R.drawable.device_icon_gopro_4;
            case IPHONE:
                return R.drawable.device_icon_iphone;
            case PANASONIC_DVX200:
                return R.drawable.device_icon_panasonic_dxv200;
            case PANASONIC_GH4:
                return R.drawable.device_icon_panasonic_gh4;
            case RED_DRAGON:
                return R.drawable.device_icon_red_dragon;
            case SONY_ALPHA_7S:
                return R.drawable.device_icon_sony_alpha_7s;
            case SONY_F55:
                return R.drawable.device_icon_sony_f55;
            case SONY_FS7:
                return R.drawable.device_icon_sony_fs7;
            case SONY_PDW700:
                return R.drawable.device_icon_sony_pdw700;
            case SOUNDDEVICES_633:
                return R.drawable.device_icon_sounddevices_633;
            case SOUNDDEVICES_774T:
                return R.drawable.device_icon_sounddevices_774t;
            case SOUNDDEVICES_788T:
                return R.drawable.device_icon_sounddevices_788t;
            case SOUNDDEVICES_MIXPRE3:
                return R.drawable.device_icon_sounddevices_mixpre3;
            case SOUNDDEVICES_MIXPRE6:
                return R.drawable.device_icon_sounddevices_mixpre6;
            case SOUNDDEVICES_TASCAM_DR70:
                return R.drawable.device_icon_sounddevices_tascam_dr70;
            case SOUNDDEVICES_TASCAM_HSP82:
                return R.drawable.device_icon_sounddevices_tascam_hsp82;
            case ZOOM_F4:
                return R.drawable.device_icon_zoom_f4;
            case ZOOM_F8:
                return R.drawable.device_icon_zoom_f8;
            case ZOOM_H4N:
                return R.drawable.device_icon_zoom_h4n;
            case ZOOM_H6:
                return R.drawable.device_icon_zoom_h6;
            default:
                return R.drawable.empty;
        }
    }

    int getModelIcon() {
        return modelIcon(this.model);
    }

    /**
     * Empty unless connected and in plain listing mode; otherwise the mic mode name, a space and
     * the frame rate's string form, so mic mode 1 gives Line followed by the rate.
     */
    String describeMode() {
        StringBuilder text = new StringBuilder();
        if (isConnected() && !KeyHolder.active) {
            switch (micMode) {
                case 3:
                    text.append("AutoMic ");
                    break;
                case 2:
                    text.append("Custom ");
                    break;
                case 1:
                    text.append("Line ");
                    break;
                case 0:
                    text.append("Mic ");
                    break;
            }

            text.append(this.frameRate);
        }
        return text.toString();
    }

    /**
     * connected is set only by update(), which also creates runningTimecode, so runningTimecode is
     * non-null in the connectable branch.
     */
    String getStatusText() {
        if (!isConnected()) {
            return describeLastSeen();
        } else {
            // In plain listing a connectable device shows its running timecode; in sync display
            // the text follows inSync and then the sync state.
            if (!KeyHolder.active) {
                if (connectable) {
                    return runningTimecode.toString();
                } else {
                    return "Already connected";
                }
            } else if (inSync) {
                switch (syncState.getState()) {
                    case BleUuids.SyncState.PASS:
                        return "Sync Done";
                    case BleUuids.SyncState.FAIL:
                        return "Sync Failed";
                    case BleUuids.SyncState.IN_PROGRESS:
                        return "Sync In Progress";
                    case BleUuids.SyncState.NOT_STARTED:
                        return "Waiting";
                }
            } else {
                return "Waiting";
            }
        }
        // Java needs a return after the switch; SyncState only ever holds 0 to 3, so the switch
        // returns first.
        return "";
    }

    /**
     * Under a minute it reports seconds; otherwise days, hours and minutes, each left out when
     * zero, with remaining seconds dropped. Example: 90061 s reads Last seen 1 day 1 hour 1 minute
     * ago, and 3600 s reads Last seen 1 hour ago.
     */
    private String describeLastSeen() {
        long seconds = ((System.currentTimeMillis() - lastSeenMillis) / 1000);
        long minutes = (seconds / 60) % 60;
        long hours = (seconds / 3600) % 24;
        long days = seconds / 86400;

        StringBuilder text = new StringBuilder("Last seen ");
        if (seconds < 60) {
            text.append(seconds);
            if (seconds == 1) text.append(" second ");
            else text.append(" seconds ");
        } else {
            if (days > 0) {
                text.append(days);
                if (days == 1) text.append(" day ");
                else text.append(" days ");
            }
            if (hours > 0) {
                text.append(hours);
                if (hours == 1) text.append(" hour ");
                else text.append(" hours ");
            }
            if (minutes > 0) {
                text.append(minutes);
                if (minutes == 1) text.append(" minute ");
                else text.append(" minutes ");
            }
        }
        text.append("ago");
        return text.toString();
    }

    public boolean isPrimary() {
        return primary;
    }

    public BleUuids.SyncState getSyncState() {
        return syncState;
    }

    /**
     * The byte widens with its sign, so a version of 0x80 comes back as -128.
     */
    public int getProtocolVersion() {
        return this.protocolVersion;
    }

    /**
     * Requires runningTimecode, which the timecode constructor or update() sets.
     */
    public double getTimecodeSeconds() {
        return runningTimecode.getTotalSeconds();
    }

    public boolean isInSync() {
        return inSync;
    }

    public void setInSync(boolean inSync) {
        this.inSync = inSync;
    }

    /**
     * SyncState.setState ignores values outside 0 to 3, so an unknown value leaves the previous
     * state in place.
     */
    public void setSyncState(int syncState) {
        this.syncState.setState(syncState);
    }

    /**
     * Written from outside between advertisements; update() resets it to 0.
     */
    public void setSilenceMillis(long silenceMillis) {
        this.silenceMillis = silenceMillis;
    }

    /**
     * Applied as the status text colour. The text is greyed when silent for 8 s or more or not
     * connectable; otherwise primary and secondary devices get different colours.
     */
    int getStatusTextColor() {
        // In sync display the text is always black, ahead of the other rules.
        if (KeyHolder.active)
            return android.R.color.black;
        else if (isLongSilent() || !connectable) {
            return android.R.color.darker_gray;
        } else if (isPrimary()) {
            return R.color.tentacleGreen;
        } else {
            return R.color.tentacleOrange;
        }
    }

    /**
     * Uses the same 8 s bound as isRecentlySeen, so the text greys exactly when the device stops
     * counting as recently seen.
     */
    private boolean isLongSilent() {
        return silenceMillis >= 8000;
    }

}
