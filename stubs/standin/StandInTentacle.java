package standin;

import android.os.SystemClock;

import crypto.block.fixed.SmallBlockCipher;
import crypto.cipher.BlockCipher;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Arrays;

/**
 * Stand-in for a newer advertising Tentacle device (a Sync E or a Track E): builds the scan-record
 * bytes such a device advertises, in the layout documented in sdk.swig.tentaclelibJNI (which
 * keeps V1's layout), from its own running state. Its timecode runs on the elapsedRealtime clock
 * from the value last set; a Track E counts its recording time while recording (state 4). The
 * other fields are its state, set directly (micMode and cableUnplugged fill V1's device-mode
 * bits). StandInAir puts it on the air (advertising, GATT) under Robolectric; it answers the command frames of device.DeviceManager from its state
 * (answer): record / stop (Track E), verify the session (when paired), set the sync engine as
 * master (frame rate, optional start time) or as slave (takes over the frame rate and timecode
 * of the master on the air with the same key); a synced device turns green with sync status 3.
 * A Sync E also takes V1's settings commands (device.DeviceManager's table): timecode, auto power
 * off, output volume, auto mic, user bits (preset and flags; the user bits it sends are the preset,
 * or with the date flag the date of its clock, else zeros), clock, frame rate, icon, name; it
 * reads out its firmware; an empty frame reads a value, and each answer is its value after the
 * command; its verify answer adds auto power off, volume, auto mic and user bits flags.
 * Pairing, as app.keys.SyncBleManager / LinkModeController run it (V2's pairing screen is V1's),
 * comes in V1's frame layout {op, 0, length, flags, payload} (told apart by its 4-byte header with
 * a 0 second byte): 9 asks the link-mode status (reply payload bit 7 = in link mode; linkMode is
 * switched on at the device, as by its button), 0x0E hands over the 16-byte shared secret (taken
 * only in link mode; the device is then paired), 0x36 ends link mode; any other op is held until
 * the next frame {0x50, 0, 16, flags, tag} brings its tag, SHAKE128(secret, 04 05 06, command)
 * cut to 16 bytes (the app's cipher); a verify (0x51) with the right tag is answered 0 (verified).
 * Replies {op, 0, length, status, payload}; refused {0xFF, 0, 1, 0, op}; 0x36 and held commands
 * get none.
 * StandInBleTentacle, the V1 device over BLE, advertises these bytes and serves V1's GATT.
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
    public boolean clipped, limiterEnabled, limiterEngaged, lowCut, floatAudio, paired = true, linkMode;
    /** The secret the phone handed over in link mode; held command of V1's layout awaiting its tag. */
    public byte[] sharedSecret;
    private byte[] heldCommand;
    double startFrames, startSeconds;
    private double recordingSeconds, recordingSince;
    /**
     * Settings of a Sync E (and of V1's device, StandInBleTentacle): auto power off hours, output
     * volume (1 mic, 0xFF line), auto mic (1 on), user bits flags, preset user bits (0, then the
     * digits last first), firmware; its real-time clock runs from the time last written.
     */
    public int apTime = 4, volume = 1, autoMic, userBitsFlags = 0x10;
    public final byte[] presetUserBits = new byte[9];
    public String firmware = "03.10";
    private LocalDateTime rtc = LocalDateTime.of(2024, 1, 1, 0, 0);
    private long rtcSetAt = SystemClock.elapsedRealtime();
    /** Sync engine role: 0 none, 1 master, 2 slave, with the session key. */
    int syncRole;
    byte syncKey;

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

    /** The reply frame {id, length, payload} to a command frame of device.DeviceManager. */
    public byte[] answer(byte[] frame) {
        byte id = frame[0];
        if (frame.length >= 4 && frame[1] == 0) {
            return answerLinkFrame(frame);
        }
        if (id == 0x51 && paired && productId == SYNC_E) {
            return reply(id, 0, apTime, volume, autoMic, userBitsFlags);
        } else if (id == 0x51) {
            return new byte[]{id, 1, (byte) (paired ? 0 : 1)};
        } else if (id == 0x41 && frame.length >= 8) {
            long label = labelFrames() / fps;
            fps = frame[5];
            ntsc = frame[6] != 0;
            dropFrame = frame[7] != 0;
            syncKey = frame[4];
            syncRole = frame[3] == 1 ? 1 : 2;
            StandInTentacle master = syncRole == 2 ? StandInAir.master(syncKey) : this;
            if (syncRole == 1 && frame.length >= 12 && frame[8] == 1) {
                setTimecode(frame[9], frame[10], frame[11], 0);
            } else if (syncRole == 1) {
                setTimecode((int) (label / 3600 % 24), (int) (label / 60 % 60), (int) (label % 60), 0);
            } else if (master != null && master != this) {
                fps = master.fps;
                ntsc = master.ntsc;
                dropFrame = master.dropFrame;
                startFrames = master.startFrames;
                startSeconds = master.startSeconds;
            }
            greenMode = master != null;
            wirelessSyncStatus = master != null ? 3 : 2;
            return new byte[]{id, 1, 0};
        } else if (id == 0x70 && productId == TRACK_E && frame.length >= 3) {
            if (frame[2] == 2) {
                state = 5;
            } else {
                setRecording(frame[2] == 1);
            }
            return new byte[]{id, 1, (byte) state};
        } else if (productId == SYNC_E) {
            byte[] answer = setting(id, Arrays.copyOfRange(frame, 2, frame.length));
            if (answer != null) {
                return answer;
            }
        }
        return new byte[]{(byte) 0xFF, 1, id};
    }

    private static byte[] reply(byte id, int... values) {
        byte[] frame = new byte[values.length + 2];
        frame[0] = id;
        frame[1] = (byte) values.length;
        for (int i = 0; i < values.length; i++) {
            frame[i + 2] = (byte) values[i];
        }
        return frame;
    }

    private static byte[] reply(byte id, byte[] payload) {
        byte[] frame = Arrays.copyOf(new byte[]{id, (byte) payload.length}, payload.length + 2);
        System.arraycopy(payload, 0, frame, 2, payload.length);
        return frame;
    }

    /** A Sync E settings command (p: its payload, empty to read): the answer, null if unknown or malformed. */
    private byte[] setting(byte id, byte[] p) {
        boolean write = p.length > 0;
        int length = id == 0x00 ? 4 : id == 0x06 ? 9 : id == 0x08 ? 6 : id == 0x0A ? 3 : id == 0x30 ? p.length : 1;
        if (write && (p.length != length || id == 0x05 || id == 0x21 || id == 0x30 && p.length > 16)) {
            return null;
        }
        switch (id) {
            case 0x00:
                if (write) {
                    setTimecode(p[0], p[1], p[2], p[3]);
                }
                long n = labelFrames();
                return reply(id, (int) (n / fps / 3600 % 24), (int) (n / fps / 60 % 60), (int) (n / fps % 60), (int) (n % fps));
            case 0x01:
                apTime = write ? p[0] : apTime;
                return reply(id, apTime);
            case 0x02:
                volume = write ? p[0] & 0xFF : volume;
                return reply(id, volume);
            case 0x03:
                autoMic = write ? p[0] : autoMic;
                return reply(id, autoMic);
            case 0x04:
                userBitsFlags = write ? p[0] & 0xFF : userBitsFlags;
                return reply(id, userBitsFlags);
            case 0x05:
                return reply(id, activeUserBits());
            case 0x06:
                if (write) {
                    System.arraycopy(p, 0, presetUserBits, 0, presetUserBits.length);
                }
                return reply(id, presetUserBits);
            case 0x08:
                if (write) {
                    setRtc(LocalDateTime.of(2000 + p[5], p[4], p[3], p[0], p[1], p[2]));
                }
                LocalDateTime clock = rtcNow();
                return reply(id, clock.getHour(), clock.getMinute(), clock.getSecond(), clock.getDayOfMonth(),
                        clock.getMonthValue(), clock.getYear() - 2000);
            case 0x0A:
                if (write && p[0] != 24 && p[0] != 25 && p[0] != 30) {
                    return null;
                }
                if (write) {
                    long label = labelFrames() / fps;
                    fps = p[0];
                    ntsc = p[1] == 1;
                    dropFrame = p[2] == 1;
                    setTimecode((int) (label / 3600 % 24), (int) (label / 60 % 60), (int) (label % 60), 0);
                }
                return reply(id, fps, ntsc ? 1 : 0, dropFrame ? 1 : 0);
            case 0x10:
                icon = write ? p[0] : icon;
                return reply(id, icon);
            case 0x21:
                return reply(id, firmware.getBytes(StandardCharsets.UTF_8));
            case 0x30:
                name = write ? new String(p, StandardCharsets.UTF_8) : name;
                return reply(id, name.getBytes(StandardCharsets.UTF_8));
            default:
                return null;
        }
    }

    void setRtc(LocalDateTime time) {
        rtc = time;
        rtcSetAt = SystemClock.elapsedRealtime();
    }

    /** The device's real-time clock, running from the time last written (0x08). */
    public LocalDateTime rtcNow() {
        return rtc.plusNanos((SystemClock.elapsedRealtime() - rtcSetAt) * 1000000);
    }

    /** User bits as sent: [0, digit 8 .. digit 1], from the preset or the RTC date, by the flags. */
    byte[] activeUserBits() {
        if ((userBitsFlags & 0x10) != 0) return presetUserBits.clone();
        byte[] bits = new byte[9];
        if ((userBitsFlags & 0x20) != 0) {
            LocalDateTime now = rtcNow();
            int mode = userBitsFlags & 0x0F;
            String day = String.format("%02d", now.getDayOfMonth()), month = String.format("%02d", now.getMonthValue());
            String digits = (mode % 2 == 1 ? day + month : month + day)
                    + (mode > 2 ? String.valueOf(now.getYear()) : String.format("%02d", now.getYear() % 100));
            for (int i = 0; i < digits.length(); i++) bits[8 - i] = (byte) (digits.charAt(i) - '0');
        }
        return bits;
    }

    /** The reply to a frame in V1's layout (pairing, see the top), or null for none. */
    private byte[] answerLinkFrame(byte[] frame) {
        byte op = frame[0];
        byte[] payload = Arrays.copyOfRange(frame, 4, frame.length);
        if (op == 9) {
            return new byte[]{op, 0, 1, 0, (byte) (linkMode ? 0x80 : 0)};
        } else if (op == 0x0E && linkMode && payload.length == 16) {
            sharedSecret = payload;
            paired = true;
            return new byte[]{op, 0, 0, 0};
        } else if (op == 0x36) {
            linkMode = false;
            return null;
        } else if (op != 0x50 && op != 0x0E) {
            heldCommand = frame;
            return null;
        }
        byte[] command = heldCommand;
        heldCommand = null;
        boolean verified = op == 0x50 && command != null && command[0] == 0x51 && sharedSecret != null
                && Arrays.equals(payload, tag(sharedSecret, command));
        return verified ? new byte[]{0x51, 0, 1, 0, 0} : new byte[]{(byte) 0xFF, 0, 1, 0, command == null ? op : command[0]};
    }

    /** The keyed tag that follows an authenticated command, made as SyncBleManager makes it. */
    static byte[] tag(byte[] secret, byte[] command) {
        byte[] input = new byte[secret.length + 3 + command.length];
        System.arraycopy(secret, 0, input, 0, secret.length);
        System.arraycopy(new byte[]{4, 5, 6}, 0, input, secret.length, 3);
        System.arraycopy(command, 0, input, secret.length + 3, command.length);
        BlockCipher cipher = new SmallBlockCipher();
        cipher.getOutputStream().write(input);
        byte[] tag = new byte[16];
        cipher.getInputStream().read(tag);
        cipher.close();
        return tag;
    }

    /** The scan record (advertising packet, then scan response) as advertised now. */
    /** The frame number of the timecode label now (drop-frame labels skip numbers). */
    private long labelFrames() {
        long n = (long) (startFrames + (now() - startSeconds) * frameRate());
        int drop = dropFrame ? fps / 15 : 0;
        if (drop > 0) {
            long perTen = fps * 600L - drop * 9L, rest = n % perTen;
            n += drop * 9L * (n / perTen) + (rest > drop ? drop * ((rest - drop) / (fps * 60L - drop)) : 0);
        }
        return n;
    }

    public byte[] scanRecord() {
        double frames = startFrames + (now() - startSeconds) * frameRate();
        long n = labelFrames();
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
