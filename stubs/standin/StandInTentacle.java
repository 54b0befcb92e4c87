package standin;

import android.os.SystemClock;

import crypto.block.fixed.SmallBlockCipher;
import crypto.cipher.BlockCipher;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for a newer advertising Tentacle device (a Sync E, a Track E or a Timebar): builds the scan-record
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
 * <p>
 * A Timebar (product 3) answers a Sync E's timecode, frame rate, icon, firmware and name commands,
 * reads of its battery (0x2B) and timecode source (0x0B: its timecodeSource), and RECORD (0x70)
 * for its transport: 0 stop, 1 record (from idle), 2 play (from idle, paused or playing), 3 pause
 * (while playing), none reads; the reply is its state (3 idle, 4 recording, 5 playing, 6 paused),
 * a refused change {0xFF, 1, 0x70}.
 * <p>
 * A Track E also holds the values of its screen (device.DeviceManager's table): settings, SD card,
 * files, playback, audio-engine status. It answers each read or write of them with the value it
 * then holds; once the app turns reports on it has StandInAir notify all of them, then every
 * 100 ms its running values (status byte, timecode, levels, battery, recording time or playback
 * position). A recording stops through state 8 (saving, half a second) into a new file; the
 * last file plays back at the speed and direction set, from the position set. On its audio
 * channel (L2CAP PSM AUDIO_PSM, see device.L2capConnection) it streams a 1 kHz tone at its
 * audioLevel, Opus-encoded with Concentus at a constant bitrate: it starts at the bitrate asked
 * for (within the link's throughput linkKbit), climbs 8 kbit/s each second up to the maximum
 * the link allows, loses the frame and drops to what the link carries when linkKbit falls below
 * it, and answers bitrate 0 when the link cannot carry the minimum.
 */
public class StandInTentacle {
    public static final int SYNC_E = 1;
    public static final int TRACK_E = 2;
    public static final int TIMEBAR = 3;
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
    private double startFrames, startSeconds;
    private double recordingSeconds, recordingSince;
    /**
     * Settings of a Sync E (and of V1's device, StandInBleTentacle): auto power off hours, output
     * volume (1 mic, 0xFF line), auto mic (1 on), user bits flags, preset user bits (0, then the
     * digits last first), firmware; its real-time clock runs from the time last written.
     */
    public int apTime = 4, volume = 1, autoMic, userBitsFlags = 0x10, timecodeSource;
    public final byte[] presetUserBits = new byte[9];
    public String firmware = "03.10";
    private LocalDateTime rtc = LocalDateTime.of(2024, 1, 1, 0, 0);
    private long rtcSetAt = SystemClock.elapsedRealtime();
    /** Sync engine role: 0 none, 1 master, 2 slave, with the session key. */
    int syncRole;
    public byte syncKey;

    /** Track E screen values (defaults as after a settings reset). */
    public static final int AUDIO_PSM = 192;
    public String model = "Track E", serialNumber = "TE-0001";
    public float gainDb, gainMin = 0, gainMax = 40, headphoneDb;
    public int ledLimit, inputMode, preAmpLevel, sensitivity, outputRoute, userSwitch;
    public byte[] audioEngineStatus = new byte[6];
    public boolean sdLegacyFormat, reporting;
    /** Files recorded; the last one (number mediaIndex, lastRecordingSeconds long) plays back. */
    public int recordings;
    public float lastRecordingSeconds;
    public int playbackSpeed, playbackDirection;
    /** Throughput of the audio channel's radio link, kbit/s. */
    public int linkKbit = 96;
    private boolean fullReport, meterOn = true;
    private byte[] reportedEngineStatus = new byte[6];
    private double savingUntil, playbackSeconds, playbackSince;
    private int bitrate, maxKbit, minKbit, sequence, framesAtBitrate;
    private boolean streaming;
    /** The audio channel it serves (StandInAir's). */
    Object audioChannel;
    private OpusEncoder encoder;
    private long toneSample;

    public StandInTentacle(int productId, String name, String address) {
        this.productId = productId;
        this.name = name;
        this.address = address;
        this.state = productId == SYNC_E ? 0 : TRACK_E_IDLE;
        setTimecode(0, 0, 0, 0);
        resetSettings();
        if (productId == TRACK_E) {
            firmware = "1.1.0";
        }
    }

    private void resetSettings() {
        gainDb = 20;
        headphoneDb = -10;
        ledLimit = 255;
        inputMode = preAmpLevel = sensitivity = outputRoute = userSwitch = 0;
        limiterEnabled = lowCut = false;
    }

    /** Saving ends half a second after a recording; an SD card of older firmware keeps the device in 0x91. */
    private void refresh() {
        if (state == 8 && now() >= savingUntil || state == TRACK_E_IDLE && sdLegacyFormat || state == 0x91 && !sdLegacyFormat) {
            state = sdLegacyFormat ? 0x91 : TRACK_E_IDLE;
        }
    }

    private double playbackPosition() {
        double moved = state == 5 ? (now() - playbackSince) * playbackSpeed * (playbackDirection == 0 ? 1 : -1) : 0;
        return Math.max(0, Math.min(lastRecordingSeconds, playbackSeconds + moved));
    }

    private static byte[] floats(double... values) {
        ByteBuffer buffer = ByteBuffer.allocate(4 * values.length).order(ByteOrder.LITTLE_ENDIAN);
        for (double value : values) {
            buffer.putFloat((float) value);
        }
        return buffer.array();
    }

    private static byte[] frame(int id, byte... payload) {
        byte[] frame = new byte[payload.length + 2];
        frame[0] = (byte) id;
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        return frame;
    }

    /** The frame carrying a Track E value as it is now, or null for an id it does not hold. */
    private byte[] value(int id) {
        int playback = recordings > 0 ? mediaIndex : 0xFFFF, recording = recordings > 0 || state == TRACK_E_RECORDING ? mediaIndex : 0xFFFF;
        switch (id) {
            case 0x0C: return frame(id, floats(gainDb, gainMin, gainMax));
            case 0x0D: return frame(id, floats(gainDb));
            case 0x10: return frame(id, (byte) icon);
            case 0x00: return frame(id, timecodeNow());
            case 0x2B: return frame(id, (byte) battery, (byte) (charging ? 1 : 0));
            case 0x30: return frame(id, name.getBytes(StandardCharsets.UTF_8));
            case 0x21: return frame(id, firmware.getBytes(StandardCharsets.UTF_8));
            case 0x33: return frame(id, model.getBytes(StandardCharsets.UTF_8));
            case 0x34: return frame(id, serialNumber.getBytes(StandardCharsets.UTF_8));
            case 0x60: return frame(id, floats(headphoneDb));
            case 0x61: return frame(id, (byte) ledLimit);
            case 0x62: return frame(id, (byte) (limiterEnabled ? 1 : 0));
            case 0x63: return frame(id, (byte) inputMode);
            case 0x64: return frame(id, (byte) preAmpLevel);
            case 0x65: return frame(id, (byte) sensitivity);
            case 0x66: return frame(id, (byte) outputRoute);
            case 0x67: return frame(id, (byte) userSwitch);
            case 0x68: return frame(id, (byte) (lowCut ? 1 : 0));
            case 0x69: return frame(id, (byte) (floatAudio ? 0 : 1));
            case 0x6A: return frame(id, audioEngineStatus.clone());
            case 0x70: return frame(id, (byte) state);
            case 0x71: return frame(id, (byte) playbackDirection, (byte) playbackSpeed);
            case 0x72: return frame(id, floats(playbackPosition()));
            case 0x74: return frame(id, floats(recordingSeconds + (state == TRACK_E_RECORDING ? now() - recordingSince : 0)));
            case 0x75: return frame(id, floats(lastRecordingSeconds));
            case 0x76: return frame(id, (byte) 1, (byte) (sdLegacyFormat ? 1 : 0));
            case 0x77: return frame(id, (byte) recording, (byte) (recording >> 8), (byte) playback, (byte) (playback >> 8));
            case 0x78: return frame(id, (byte) audioLevel, peakLevel);
            case 0x79: return frame(id, (byte) (meterOn ? 1 : 0));
            default: return null;
        }
    }

    /** Sets a Track E value from a write; false when the device takes no such write. */
    private boolean set(int id, byte[] payload) {
        ByteBuffer in = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        switch (id) {
            case 0x0D:
                float gain = in.getFloat();
                if (gain < gainMin || gain > gainMax) {
                    return false;
                }
                gainDb = gain;
                return true;
            case 0x10: icon = payload[0]; return true;
            case 0x30:
                if (payload.length > 12) {
                    return false;
                }
                name = new String(payload, StandardCharsets.UTF_8);
                return true;
            case 0x60: headphoneDb = Math.max(-40, Math.min(0, in.getFloat())); return true;
            case 0x61: ledLimit = payload[0] & 0xFF; return true;
            case 0x62: limiterEnabled = payload[0] != 0; return true;
            case 0x63: inputMode = payload[0]; return true;
            case 0x64: preAmpLevel = payload[0]; return true;
            case 0x65: sensitivity = payload[0]; return true;
            case 0x66: outputRoute = payload[0]; return true;
            case 0x67: userSwitch = payload[0]; return true;
            case 0x68: lowCut = payload[0] != 0; return true;
            case 0x6A: audioEngineStatus = Arrays.copyOf(payload, 6); return true;
            case 0x71:
                playbackSeconds = playbackPosition();
                playbackSince = now();
                playbackDirection = payload[0];
                playbackSpeed = payload.length > 1 ? payload[1] : 1;
                return true;
            case 0x72:
                playbackSeconds = Math.max(0, Math.min(lastRecordingSeconds, in.getFloat()));
                playbackSince = now();
                return true;
            default:
                return false;
        }
    }

    /** The reply to a Track E command frame (the app's REPORTS, resets, reads and writes), or null. */
    private byte[] answerTrackE(byte[] frame) {
        int id = frame[0] & 0xFF;
        byte[] payload = Arrays.copyOfRange(frame, 2, Math.min(frame.length, 2 + (frame[1] & 0xFF)));
        if (id == 0x6D && payload.length > 0) {
            reporting = fullReport = payload[0] != 0;
            return frame(id, payload[0]);
        } else if (id == 0x6B) {
            sdLegacyFormat = false;
            refresh();
            return frame(id, (byte) 0);
        } else if (id == 0x6C) {
            resetSettings();
            fullReport = reporting;
            return frame(id, (byte) 0);
        } else if (payload.length > 0 && !set(id, payload)) {
            return null;
        }
        return value(id);
    }

    /** What the device notifies while reporting: all its values once after REPORTS, then its running values. */
    List<byte[]> reports() {
        refresh();
        List<byte[]> frames = new ArrayList<>();
        if (fullReport) {
            fullReport = false;
            reportedEngineStatus = new byte[6];
            for (int id : new int[]{0x30, 0x10, 0x33, 0x34, 0x21, 0x0C, 0x60, 0x62, 0x63, 0x64, 0x65, 0x66, 0x67, 0x68, 0x69, 0x79}) {
                frames.add(value(id));
            }
        }
        for (int id : new int[]{0x70, 0x00, 0x78, 0x2B}) {
            frames.add(value(id));
        }
        if (!Arrays.equals(reportedEngineStatus, audioEngineStatus)) {
            reportedEngineStatus = audioEngineStatus.clone();
            frames.add(value(0x6A));
        }
        if (meterOn != (state != 5)) {
            meterOn = state != 5;
            frames.add(value(0x79));
        }
        if (state == TRACK_E_RECORDING || state == 5) {
            frames.add(value(state == 5 ? 0x72 : 0x74));
        }
        return frames;
    }

    private static byte[] channelFrame(int type, byte[] payload) {
        byte[] frame = new byte[payload.length + 3];
        frame[0] = (byte) type;
        frame[1] = (byte) payload.length;
        frame[2] = (byte) (payload.length >> 8);
        System.arraycopy(payload, 0, frame, 3, payload.length);
        return frame;
    }

    /** The answer on the audio channel to the phone's bitrate request {start, max, min}, or null. */
    byte[] channelAnswer(int type, byte[] request) {
        if (type != 0x20 || request.length < 3) {
            return null;
        }
        minKbit = request[2] & 0xFF;
        maxKbit = request[1] & 0xFF;
        streaming = linkKbit >= minKbit;
        bitrate = Math.max(minKbit, Math.min(request[0] & 0xFF, Math.min(maxKbit, linkKbit)));
        framesAtBitrate = 0;
        return channelFrame(0x20, new byte[]{(byte) (streaming ? bitrate : 0)});
    }

    /** The next 20 ms on the audio channel: an audio frame, null (not streaming, or the frame lost), or bitrate 0. */
    byte[] nextAudio() {
        if (!streaming) {
            return null;
        } else if (linkKbit < minKbit) {
            streaming = false;
            return channelFrame(0x20, new byte[]{0});
        }
        int slot = sequence++ & 0xFFFF;
        if (bitrate > linkKbit) {
            bitrate = Math.max(minKbit, linkKbit / 8 * 8);
            framesAtBitrate = 0;
            return null;
        } else if (++framesAtBitrate >= 50 && bitrate + 8 <= Math.min(maxKbit, linkKbit)) {
            bitrate += 8;
            framesAtBitrate = 0;
        }
        short[] tone = new short[960];
        double amplitude = 32767 * Math.pow(10, audioLevel / 20.0);
        for (int i = 0; i < tone.length; i++, toneSample++) {
            tone[i] = (short) (amplitude * Math.sin(2 * Math.PI * 1000 * toneSample / 48000));
        }
        byte[] packet = new byte[1500];
        int length;
        try {
            if (encoder == null) {
                encoder = new OpusEncoder(48000, 1, OpusApplication.OPUS_APPLICATION_AUDIO);
                encoder.setUseVBR(false);
            }
            encoder.setBitrate(bitrate * 1000);
            length = encoder.encode(tone, 0, tone.length, packet, 0, packet.length);
        } catch (OpusException e) {
            throw new IllegalStateException(e);
        }
        byte[] payload = new byte[length + 2];
        payload[0] = (byte) slot;
        payload[1] = (byte) (slot >> 8);
        System.arraycopy(packet, 0, payload, 2, length);
        return channelFrame(0x01, payload);
    }

    /** The channel closed. */
    void channelClosed() {
        streaming = false;
        audioChannel = null;
    }

    private static double now() {
        return SystemClock.elapsedRealtimeNanos() / 1E09;
    }

    private double frameRate() {
        return ntsc || dropFrame ? fps * 1000.0 / 1001.0 : fps;
    }

    /** Sets the running timecode to h:m:s:f now, at the current frame rate settings. */
    public void setTimecode(int hours, int minutes, int seconds, int frames) {
        startFrames = frameNumber(fps, dropFrame, hours, minutes, seconds, frames);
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
            byte[] tc = timecodeNow();
            fps = frame[5];
            ntsc = frame[6] != 0;
            dropFrame = frame[7] != 0;
            syncKey = frame[4];
            syncRole = frame[3] == 1 ? 1 : 2;
            StandInTentacle master = syncRole == 2 ? StandInAir.master(syncKey) : this;
            if (syncRole == 1 && frame.length >= 12 && frame[8] == 1) {
                setTimecode(frame[9], frame[10], frame[11], 0);
            } else if (syncRole == 1) {
                setTimecode(tc[0], tc[1], tc[2], 0);
            } else if (master != null && master != this) {
                follow(master);
            }
            greenMode = master != null;
            wirelessSyncStatus = master != null ? 3 : 2;
            return new byte[]{id, 1, 0};
        } else if (id == 0x70 && productId == TRACK_E && frame.length >= 3) {
            refresh();
            if (frame[2] == 2 && state != 5) {
                state = 5;
                playbackSeconds = 0;
                playbackSince = now();
            } else if (frame[2] == 1 && state != TRACK_E_RECORDING) {
                mediaIndex++;
                setRecording(true);
            } else if (frame[2] == 0 && state == TRACK_E_RECORDING) {
                lastRecordingSeconds = (float) (now() - recordingSince);
                recordings++;
                setRecording(false);
                state = 8;
                savingUntil = now() + 0.5;
            } else if (frame[2] == 0 && state == 5) {
                state = TRACK_E_IDLE;
                refresh();
            }
            return new byte[]{id, 1, (byte) state};
        } else if (id == 0x70 && productId == TIMEBAR && frame.length >= 2) {
            int next = frame.length > 2 ? transport(state, frame[2]) : state;
            state = next < 0 ? state : next;
            return next < 0 ? new byte[]{(byte) 0xFF, 1, id} : new byte[]{id, 1, (byte) state};
        } else if (productId == TRACK_E && frame.length >= 2) {
            byte[] reply = answerTrackE(frame);
            if (reply != null) {
                return reply;
            }
        } else if (productId == SYNC_E || productId == TIMEBAR) {
            byte[] answer = setting(id, Arrays.copyOfRange(frame, 2, frame.length));
            if (answer != null) {
                return answer;
            }
        }
        return new byte[]{(byte) 0xFF, 1, id};
    }

    /** As a slave: takes over the master's frame rate and running timecode. */
    void follow(StandInTentacle master) {
        fps = master.fps;
        ntsc = master.ntsc;
        dropFrame = master.dropFrame;
        startFrames = master.startFrames;
        startSeconds = master.startSeconds;
    }

    /** A Timebar's transport state after RECORD's payload (see the top), -1 when refused. */
    static int transport(int state, int command) {
        switch (command) {
            case 0: return TRACK_E_IDLE;
            case 1: return state == TRACK_E_IDLE ? TRACK_E_RECORDING : -1;
            case 2: return state == TRACK_E_IDLE || state == 5 || state == 6 ? 5 : -1;
            case 3: return state == 5 ? 6 : -1;
            default: return -1;
        }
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

    /** A Sync E settings command (its payload, empty to read): the answer, null if unknown or malformed. */
    private byte[] setting(byte id, byte[] payload) {
        boolean write = payload.length > 0;
        int length = id == 0x00 ? 4 : id == 0x06 ? 9 : id == 0x08 ? 6 : id == 0x0A ? 3 : id == 0x30 ? payload.length : 1;
        if (write && (payload.length != length || id == 0x05 || id == 0x21 || id == 0x30 && payload.length > 16)) {
            return null;
        }
        switch (id) {
            case 0x00:
                if (write) {
                    setTimecode(payload[0], payload[1], payload[2], payload[3]);
                }
                return frame(id, timecodeNow());
            case 0x01:
                apTime = write ? payload[0] : apTime;
                return reply(id, apTime);
            case 0x02:
                volume = write ? payload[0] & 0xFF : volume;
                return reply(id, volume);
            case 0x03:
                autoMic = write ? payload[0] : autoMic;
                return reply(id, autoMic);
            case 0x04:
                userBitsFlags = write ? payload[0] & 0xFF : userBitsFlags;
                return reply(id, userBitsFlags);
            case 0x05:
                return frame(id, activeUserBits());
            case 0x06:
                if (write) {
                    System.arraycopy(payload, 0, presetUserBits, 0, presetUserBits.length);
                }
                return frame(id, presetUserBits);
            case 0x08:
                if (write) {
                    setRtc(LocalDateTime.of(2000 + payload[5], payload[4], payload[3], payload[0], payload[1], payload[2]));
                }
                LocalDateTime clock = rtcNow();
                return reply(id, clock.getHour(), clock.getMinute(), clock.getSecond(), clock.getDayOfMonth(),
                        clock.getMonthValue(), clock.getYear() - 2000);
            case 0x0A:
                if (write && payload[0] != 24 && payload[0] != 25 && payload[0] != 30) {
                    return null;
                }
                if (write) {
                    byte[] tc = timecodeNow();
                    fps = payload[0];
                    ntsc = payload[1] == 1;
                    dropFrame = payload[2] == 1;
                    setTimecode(tc[0], tc[1], tc[2], 0);
                }
                return reply(id, fps, ntsc ? 1 : 0, dropFrame ? 1 : 0);
            case 0x10:
                icon = write ? payload[0] : icon;
                return reply(id, icon);
            case 0x21:
                return frame(id, firmware.getBytes(StandardCharsets.UTF_8));
            case 0x30:
                name = write ? new String(payload, StandardCharsets.UTF_8) : name;
                return frame(id, name.getBytes(StandardCharsets.UTF_8));
            case 0x0B:
                return write ? null : reply(id, timecodeSource);
            case 0x2B:
                return write ? null : reply(id, battery, charging ? 1 : 0);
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

    /** The frame number of label h:m:s:f at fps (drop-frame labels skip fps / 15 numbers a minute, but every tenth). */
    static int frameNumber(int fps, boolean dropFrame, int hours, int minutes, int seconds, int frames) {
        int totalMinutes = hours * 60 + minutes;
        return (totalMinutes * 60 + seconds) * fps + frames - (dropFrame ? fps / 15 : 0) * (totalMinutes - totalMinutes / 10);
    }

    /** The label {h, m, s, f} of frame number n at fps (drop-frame labels skip numbers). */
    static byte[] label(long n, int fps, boolean dropFrame) {
        int drop = dropFrame ? fps / 15 : 0;
        if (drop > 0) {
            long perTen = fps * 600L - drop * 9L, rest = n % perTen;
            n += drop * 9L * (n / perTen) + (rest > drop ? drop * ((rest - drop) / (fps * 60L - drop)) : 0);
        }
        return new byte[]{(byte) (n / fps / 3600 % 24), (byte) (n / fps / 60 % 60), (byte) (n / fps % 60), (byte) (n % fps)};
    }

    /** The running timecode's frame number now, with the time into the frame. */
    private double frames() {
        return startFrames + (now() - startSeconds) * frameRate();
    }

    /** Hours, minutes, seconds and frames of the running timecode. */
    public byte[] timecodeNow() {
        return label((long) frames(), fps, dropFrame);
    }

    /** The scan record (advertising packet, then scan response) as advertised now. */
    public byte[] scanRecord() {
        refresh();
        double frames = frames();
        byte[] tc = label((long) frames, fps, dropFrame);
        long recording = (long) (recordingSeconds + (state == TRACK_E_RECORDING ? now() - recordingSince : 0));
        byte[] adv = {2, 1, 6, 3, 3, 0x0F, 0x18, 23, (byte) 0xFF, 0x3F, 0x04, (byte) protocolVersion,
                (byte) (connectable ? 1 : 0), (byte) ((greenMode ? 0x80 : 0) | micMode << 4 | (cableUnplugged ? 3 : 0)),
                (byte) (fps | (ntsc ? 0x40 : 0) | (dropFrame ? 0x80 : 0)),
                tc[0], tc[1], tc[2], tc[3],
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
