package standin;

import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Stand-in for a newer advertising Tentacle device (a Sync E or a Track E): builds the scan-record
 * bytes such a device advertises, in the layout documented in sdk.swig.tentaclelibJNI (which
 * keeps V1's layout), from its own running state. Its timecode runs on the elapsedRealtime clock
 * from the value last set; a Track E counts its recording time while recording (state 4). The
 * other fields are its state, set directly (micMode and cableUnplugged fill V1's device-mode bits).
 * It only produces advertisements; StandInBleTentacle, the V1 device over BLE, advertises them and
 * serves GATT.
 */
public class StandInTentacle {
    public static final int SYNC_E = 1;
    public static final int TRACK_E = 2;
    public static final int TRACK_E_IDLE = 3;
    public static final int TRACK_E_RECORDING = 4;

    public final int productId;
    public final String address;
    public String name;
    public int state, protocolVersion = 1, battery = 80, icon, fps = 25, wirelessSyncStatus;
    public int audioLevel, mediaIndex, remainingMinutes = 600, micMode;
    public byte peakLevel = -60;
    public boolean ntsc, dropFrame, charging, greenMode, connectable = true, wirelessSyncUpdate, cableUnplugged;
    public boolean clipped, limiterEnabled, limiterEngaged, lowCut, floatAudio;
    double startFrames, startSeconds;
    private double recordingSeconds, recordingSince;

    public StandInTentacle(int productId, String name, String address) {
        this.productId = productId;
        this.name = name;
        this.address = address;
        this.state = productId == TRACK_E ? TRACK_E_IDLE : 0;
        setTimecode(0, 0, 0, 0);
    }

    private static double now() {
        return SystemClock.elapsedRealtimeNanos() / 1E09;
    }

    private double frameRate() {
        return ntsc || dropFrame ? fps * 1000.0 / 1001.0 : fps;
    }

    /** Sets the running timecode to h:m:s:f now, at the current frame rate settings. */
    public void setTimecode(int h, int m, int s, int f) {
        int minutes = h * 60 + m;
        startFrames = (minutes * 60 + s) * fps + f - (dropFrame ? fps / 15 : 0) * (minutes - minutes / 10);
        startSeconds = now();
    }

    public void setRecording(boolean recording) {
        if (recording && state != TRACK_E_RECORDING) {
            recordingSeconds = 0;
            recordingSince = now();
        }
        state = recording ? TRACK_E_RECORDING : TRACK_E_IDLE;
    }

    /** The scan record (advertising packet, then scan response) as advertised now. */
    public byte[] scanRecord() {
        double frames = startFrames + (now() - startSeconds) * frameRate();
        long n = (long) frames;
        int drop = dropFrame ? fps / 15 : 0;
        if (drop > 0) {
            long perTen = fps * 600L - drop * 9L, rest = n % perTen;
            n += drop * 9L * (n / perTen) + (rest > drop ? drop * ((rest - drop) / (fps * 60L - drop)) : 0);
        }
        long recording = (long) (recordingSeconds + (state == TRACK_E_RECORDING ? now() - recordingSince : 0));
        byte[] adv = {2, 1, 6, 3, 3, 0x0F, 0x18, 23, (byte) 0xFF, 0x3F, 0x04, (byte) protocolVersion,
                (byte) (connectable ? 1 : 0), (byte) ((greenMode ? 0x80 : 0) | micMode << 4 | (cableUnplugged ? 3 : 0)),
                (byte) (fps | (ntsc ? 0x40 : 0) | (dropFrame ? 0x80 : 0)),
                (byte) (n / fps / 3600 % 24), (byte) (n / fps / 60 % 60), (byte) (n / fps % 60), (byte) (n % fps),
                (byte) ((frames - (long) frames) / frameRate() * 4000), (byte) fps, (byte) productId, (byte) state,
                (byte) audioLevel, peakLevel, (byte) (battery | (charging ? 0x80 : 0)), (byte) icon,
                (byte) (wirelessSyncStatus | (wirelessSyncUpdate ? 4 : 0) | (clipped ? 8 : 0)
                        | (limiterEnabled ? 0x10 : 0) | (limiterEngaged ? 0x20 : 0) | (lowCut ? 0x40 : 0)
                        | (floatAudio ? 0x80 : 0)),
                (byte) remainingMinutes, (byte) (remainingMinutes >> 8), 0};
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] record = Arrays.copyOf(adv, adv.length + nameBytes.length + 2 + 16);
        int i = adv.length;
        record[i++] = (byte) (nameBytes.length + 1);
        record[i++] = 0x09;
        System.arraycopy(nameBytes, 0, record, i, nameBytes.length);
        i += nameBytes.length;
        record[i++] = 15;
        record[i++] = (byte) 0xFF;
        record[i++] = 0x3F;
        record[i++] = 0x04;
        for (String part : address.split(":")) {
            record[i++] = (byte) Integer.parseInt(part, 16);
        }
        record[i++] = (byte) mediaIndex;
        record[i++] = (byte) (mediaIndex >> 8);
        for (int shift = 0; shift < 32; shift += 8) {
            record[i++] = (byte) (recording >> shift);
        }
        return record;
    }
}
