/*
 * Declares the Sync E commands shared by the Bluetooth and USB transports. Each transport provides
 * the write methods. The one default method, writePhoneTime, builds the timecode and clock arrays
 * from the phone's clock and sends them through those write methods.
 */
package device;

import android.os.Handler;

import java.time.Duration;
import java.time.LocalDateTime;

import timecode.sync.FrameRate;

/**
 * The commands a Sync E takes, over Bluetooth (DeviceManager) or USB (core.UsbSyncManager). The
 * device answers each with its new value (see DeviceManager for the bytes).
 */
public interface SyncECommands {
    /** Asks the device for its settings, name, firmware and user bits. */
    void readSettings();

    /** h, m, s, f. */
    void writeTimecode(byte[] timecode);

    /** The device's clock: h, m, s, day, month, year - 2000. */
    void writeRtcTime(byte[] clock);

    /** Timecode and, with clock, the clock take the phone's time at its next whole second (posted on handler). */
    default void writePhoneTime(Handler handler, boolean clock) {
        // Both writes use the same next whole second, so timecode and clock agree. For example, at
        // 12:00:00.750 next is 12:00:01.000 and the post waits 250 ms; at exactly 12:00:00.000
        // next is 12:00:01 and the wait is a full 1000 ms.
        LocalDateTime now = LocalDateTime.now();
        LocalDateTime next = now.plusSeconds(1).withNano(0);
        handler.postDelayed(() -> {
            // The frame field is 0 because the send happens on a whole second.
            writeTimecode(new byte[]{(byte) next.getHour(), (byte) next.getMinute(), (byte) next.getSecond(), 0});
            if (clock) {
                // Each field is cast to byte, so the year is sent as its offset from 2000.
                writeRtcTime(new byte[]{(byte) next.getHour(), (byte) next.getMinute(), (byte) next.getSecond(),
                        (byte) next.getDayOfMonth(), (byte) next.getMonthValue(), (byte) (next.getYear() - 2000)});
            }
        }, Duration.between(now, next).toMillis());
    }

    void writeFrameRate(FrameRate frameRate);

    /** Auto power off after 2, 4, 8 or 12 hours. */
    void writeAutoPowerOff(byte hours);

    /** 1 mic, 0xFF line. */
    void writeOutputVolume(byte volume);

    void writeAutoMic(boolean on);

    /** Preset user bits (0, then the 8 digits last first) and the user bits flags; the device then reports the user bits it sends. */
    void writeUserBits(byte flags, byte[] preset);

    void writeDeviceName(String name);

    void disconnect();
}
