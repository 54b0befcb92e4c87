/*
 * Checks the JNI advertisement parser and timecode math: a StandInTentacle's scan record is fed
 * into a TentacleDevice twice, with the Robolectric clock moved between feeds, and the parsed
 * fields and the running timecode are read back. The gap between the two feeds' timestamps is what
 * advances the timecode. The last test runs the seconds-at-timestamp math on a bare
 * TentacleTimecode handle.
 */
package com.garvaren.android.sdk.swig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInTentacle;

@RunWith(RobolectricTestRunner.class)
public class TentacleLibTest {

    /**
     * Parses the current scan record with RSSI -61 and a timestamp in seconds since boot, asserts
     * the parse succeeded and returns the device for chaining.
     */
    private static TentacleDevice feed(TentacleDevice device, StandInTentacle standIn) {
        assertTrue(tentaclelibJNI.TentacleDeviceParseAdvertisement(device, standIn.scanRecord(), -61,
                SystemClock.elapsedRealtimeNanos() / 1E09));
        return device;
    }

    private static String timecode(TentacleTimecode t) {
        // Joins the fields without zero padding, so 1 h 2 min 5 s frame 4 reads 1:2:5:4.
        return t.getHour() + ":" + t.getMinute() + ":" + t.getSecond() + ":" + t.getFrame();
    }

    @Test
    public void trackEAdvertisementFillsEveryFieldAndItsTimecodeRuns() {
        StandInTentacle trackE = new StandInTentacle(StandInTentacle.TRACK_E, "Track E 7", "C0:FF:EE:00:12:34");
        trackE.battery = 42;
        trackE.charging = trackE.greenMode = trackE.clipped = trackE.limiterEnabled = trackE.lowCut = true;
        trackE.icon = 5;
        trackE.audioLevel = 73;
        trackE.peakLevel = -12;
        trackE.mediaIndex = 300;
        trackE.remainingMinutes = 1234;
        trackE.wirelessSyncStatus = 3;
        trackE.setTimecode(1, 2, 3, 4);
        trackE.setRecording(true);
        TentacleDevice device = new TentacleDevice();
        assertNull(device.getAdvertisement());
        // A record the parser rejects returns false and leaves the device without an
        // advertisement.
        assertFalse(tentaclelibJNI.TentacleDeviceParseAdvertisement(device, new byte[] {2, 1, 6, 3, -1, 1, 2}, -50, 0));
        assertNull(device.getAdvertisement());

        feed(device, trackE);
        // Two seconds at 25 fps is exactly 50 frames, so the next feed moves 1:2:3:4 to 1:2:5:4
        // with the frame unchanged.
        SystemClock.sleep(2000);
        TentacleAdvertisement ad = feed(device, trackE).getAdvertisement();
        assertTrue(ad.isValid() && ad.isConnectable() && ad.isCharging() && ad.isGreenMode() && ad.isClipped()
                && ad.isLimiterEnabled() && ad.isLowCutEnabled());
        assertFalse(ad.isNtsc() || ad.isDropFrame() || ad.isLimiterEngaged() || ad.isFloatAudio()
                || ad.isWirelessSyncUpdateFlag());
        // Battery, icon, levels, media index, remaining time and sync status come back as set
        // above, and the last field is the -61 passed in feed().
        assertEquals("Track E 7/C0:FF:EE:00:12:34/2/4/0/42/5/25/1/73/-12/300/2/1234/3/-61",
                ad.getName() + "/" + ad.getIdentifier() + "/" + ad.getProductId() + "/" + ad.getDeviceStateTrackE()
                + "/" + ad.getDeviceStateSyncE() + "/" + ad.getBattery() + "/" + ad.getIcon() + "/"
                + ad.getFrameRateInt() + "/" + ad.getVersion() + "/" + ad.getAudioLevel() + "/"
                + ad.getAudioInputPeakLevel() + "/" + ad.getAudioMediaIndex() + "/" + ad.getAudioRecordingTime()
                + "/" + ad.getRemainingRecordTime() + "/" + ad.getWirelessSyncStatus() + "/" + ad.getRssi());
        assertEquals("1:2:5:4", timecode(device.getTimecode()));
        assertEquals("1:2:5:4", timecode(ad.getTimecode()));
        // Without NTSC the integer rate of 25 is returned exactly.
        assertEquals(25.0, tentaclelibJNI.TentacleAdvertisementGetFrameRate(TentacleAdvertisement.getHandle(ad), ad), 0);
    }

    @Test
    public void syncEDropFrameTimecodeRunsAcrossTheDroppedFrames() {
        StandInTentacle syncE = new StandInTentacle(StandInTentacle.SYNC_E, "Sync E", "AA:BB:CC:DD:EE:01");
        syncE.fps = 30;
        syncE.ntsc = syncE.dropFrame = true;
        syncE.setTimecode(0, 0, 59, 29);
        TentacleDevice device = feed(new TentacleDevice(), syncE);
        // 34 ms is just over one 30000/1001 frame of about 33.4 ms, so the timecode moves one
        // frame, and drop-frame numbering skips ;00 and ;01 at minute 1, giving 0:1:0:2.
        SystemClock.sleep(34);
        TentacleAdvertisement ad = feed(device, syncE).getAdvertisement();
        assertEquals("Sync E/1/0/30", ad.getName() + "/" + ad.getProductId() + "/" + ad.getDeviceStateSyncE()
                + "/" + ad.getFrameRateInt());
        assertTrue(ad.isNtsc() && ad.isDropFrame());
        assertEquals("0:1:0:2", timecode(device.getTimecode()));
        double rate = tentaclelibJNI.TentacleAdvertisementGetFrameRate(TentacleAdvertisement.getHandle(ad), ad);
        assertEquals(30000.0 / 1001, rate, 1E-9);
        syncE.dropFrame = false;
        syncE.fps = 24;
        // With drop frame off and 24 fps, the NTSC flag still set gives 24000/1001, about 23.976,
        // taken from the newly fed advertisement.
        assertEquals(23.976, tentaclelibJNI.TentacleAdvertisementGetFrameRate(TentacleAdvertisement.getHandle(ad),
                feed(device, syncE).getAdvertisement()), 1E-3);
    }

    @Test
    public void secondsAtTimestampCountsDroppedFrameNumbers() {
        TentacleTimecode timecode = new TentacleTimecode();
        timecode.setMinute((short) 10);
        timecode.setMicrosecond(20_000);
        timecode.setReceivedTimestamp(100.0);
        long handle = TentacleTimecode.getHandle(timecode);
        double rate = 30000.0 / 1001;
        // 00:10:00;00 is frame 17982 (18 numbers dropped), 00:10:00:00 frame 18000; + 20 ms in the frame + 1.5 s
        assertEquals(601.5194, tentaclelibJNI.TentacleTimecodeSecondsAtTimestamp(handle, timecode, rate, true, 101.5), 1E-9);
        // Without drop frame: 18000 × 1001 / 30000 = 600.6 s, plus 1.52 s gives 602.12, so the
        // frame count is still timed at the NTSC rate.
        assertEquals(602.12, tentaclelibJNI.TentacleTimecodeSecondsAtTimestamp(handle, timecode, rate, false, 101.5), 1E-9);
        // A zero handle with a null timecode returns 0.
        assertEquals(0, tentaclelibJNI.TentacleTimecodeSecondsAtTimestamp(0, null, 25, false, 101.5), 0);
    }
}
