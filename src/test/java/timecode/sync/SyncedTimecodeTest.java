/*
 * Tests that SyncedTimecode at 29.97 non-drop takes resyncs that agree with its running count and
 * skips a lone one that jumps, using Robolectric's clock to control the elapsed time between them.
 */
package timecode.sync;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class SyncedTimecodeTest {

    @Test
    public void atNtscNonDropSyncsThatMatchAreTakenAndALoneOutlierIsSkipped() {
        FrameRate rate = new FrameRate(30, true, false);
        SyncedTimecode timecode = new SyncedTimecode((byte) 1, (byte) 0, (byte) 0, (byte) 0, rate, 0, SystemClock.elapsedRealtimeNanos());
        // 1001 ms is one timecode second at 29.97 non-drop; each sync reports the time shown
        for (int second = 1; second <= 4; second++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
            timecode.resync((byte) 1, (byte) 0, (byte) second, (byte) 0, rate, 0, SystemClock.elapsedRealtimeNanos());
        }
        ShadowSystemClock.advanceBy(Duration.ofMillis(1001));
        // Hour 5 is four hours off the expected 01:00:05:00, so this report is skipped; 100 ms
        // more at 30 frames per 1001 ms is 2.997 frames, which gives frame 2 and 01:00:05:02.
        timecode.resync((byte) 5, (byte) 0, (byte) 0, (byte) 0, rate, 0, SystemClock.elapsedRealtimeNanos());
        ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        assertEquals("01:00:05:02", timecode.toString());
    }
}
