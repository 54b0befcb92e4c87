/*
 * Runs the Track E's audio monitoring channel on its own reader thread. connect starts the thread,
 * which opens the L2CAP socket, starts the audio engine and feeds it each audio frame until the
 * channel ends. The reader thread, disconnect and requestBitrate share reader, socket and
 * bitrateRequest under this object's lock. The reader keeps going only while reader still names
 * it, so disconnect stops it by clearing that field and closing the socket the thread blocks on.
 * Every exit goes through end, which closes the link, reports state 0 and gives a warning only for
 * the thread that still owns the link.
 */
package device;

import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.belrilix.sync.setup.R;
import com.garvaren.android.audio.TentacleAudioEngine;
import com.garvaren.android.setup.App;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import engine.EngineState;
import logging.Logger;
import util.Prefs;

/**
 * The Track E's audio monitoring link: a Bluetooth LE L2CAP channel (connection oriented,
 * insecure) to the device's PSM, over which the device streams its input as Opus, played by the
 * audio engine (com.garvaren.android.audio.TentacleAudioEngine) on the earpiece when the earpiece
 * monitoring preference is on at connect, else on the loudspeaker.
 * <p>
 * Channel frames: {type, payload length (2 bytes, little endian), payload}:
 * <pre>
 *  0x20 BITRATE  phone to device: start, max, min (kbit/s), sent when the channel opens;
 *                device to phone: the bitrate it streams at, 0 when the link cannot carry min
 *  0x01 AUDIO    device to phone: sequence number (2 bytes, little endian), one Opus packet
 * </pre>
 * The listener hears on the main thread: the channel's state (0 closed, 1 opening, 2 open); the
 * stream's bitrate (kbit/s) when it changes; the buffer underruns since the last report, when
 * there are new ones; and warnings: 1 the link is too slow for the lowest bitrate, 2 the
 * device's channel could not be opened, 3 the channel closed while monitoring, 4 the audio engine
 * failed, 6 already connected, 8 no permission for Bluetooth.
 */
public class L2capConnection implements DeviceConnection {
    private static final int AUDIO = 0x01;
    public static final int BITRATE = 0x20;

    public interface Listener {
        void onL2capStateChanged(int state);

        void onStartBitrateChanged(int bitrate);

        void onBufferUnderrunsChanged(int underruns);

        void onConnectionEstablished(int value);

        void onMonitoringWarning(int warning);
    }

    private final String address;
    private final int psm;
    private final Listener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Volatile because isConnected reads it without the lock, while other threads write it under
     * the lock.
     */
    private volatile int state;
    /**
     * The latest BITRATE frame, or null until requestBitrate is called. It is kept so that a
     * request made while opening is sent once the channel opens.
     */
    private byte[] bitrateRequest;
    /**
     * The channel being opened or already open. disconnect closes it to break the reader out of a
     * blocking connect or read.
     */
    private BluetoothSocket socket;
    /**
     * The thread that owns the link, or null when the link is closed. The reader compares this
     * with itself to learn that it was stopped or replaced.
     */
    private Thread reader;

    public L2capConnection(String address, int psm, Listener listener) {
        this.address = address;
        this.psm = psm;
        this.listener = listener;
    }

    @Override
    public boolean isConnected() {
        return state == 2;
    }

    @Override
    public synchronized boolean connect() {
        // Any state other than closed, including opening, is refused with warning 6, which is
        // posted even though the call returns false at once.
        if (state != 0) {
            handler.post(() -> listener.onMonitoringWarning(6));
            return false;
        }
        // The preference is read once per connect, so a change to it takes effect at the next
        // connect.
        boolean earpiece = Prefs.getBoolean(App.getAppContext().getString(R.string.preference_key_earpiece_monitoring_enabled));
        setState(1);
        reader = new Thread(() -> run(earpiece), "l2cap-audio");
        reader.start();
        return true;
    }

    @Override
    public void disconnect() {
        Thread stopped;
        // Under the lock, clearing reader makes the reader's end stay silent, and closing the
        // socket unblocks its pending call. Interrupting the thread can wait until the lock is
        // released.
        synchronized (this) {
            stopped = reader;
            reader = null;
            close();
            setState(0);
        }
        if (stopped != null) {
            stopped.interrupt();
        }
    }

    @Override
    public synchronized void requestBitrate(byte start, byte max, byte min) {
        // Layout is type, the length 3 as two little endian bytes (3, 0), then start, max, min.
        // The frame is sent now only if the channel is open; otherwise the reader sends it on
        // opening. A newer request replaces an unsent one.
        bitrateRequest = new byte[]{BITRATE, 3, 0, start, max, min};
        if (state == 2) {
            sendBitrateRequest();
        }
    }

    /** V3's frame call (kind, type, payload, its length, what to log): only BITRATE goes out this way. */
    public void write(int kind, byte type, byte[] payload, int length, String error) {
        if (type == BITRATE && length == 3) {
            requestBitrate(payload[0], payload[1], payload[2]);
        } else {
            Logger.warn(error);
        }
    }

    private void sendBitrateRequest() {
        try {
            socket.getOutputStream().write(bitrateRequest);
        } catch (IOException e) {
            Logger.warn("bitrate request not sent: %s", e.getMessage());
        }
    }

    private void setState(int newState) {
        state = newState;
        handler.post(() -> listener.onL2capStateChanged(newState));
    }

    private void close() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException e) {
            Logger.warn("l2cap close: %s", e.getMessage());
        }
        socket = null;
    }

    /** Opens the channel and plays what comes until it closes; on the reader thread. */
    private void run(boolean earpiece) {
        Thread self = Thread.currentThread();
        BluetoothSocket channel;
        try {
            channel = ((BluetoothManager) App.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                    .getRemoteDevice(address).createInsecureL2capChannel(psm);
            // Stored before the blocking connect, so that disconnect can close the socket and
            // unblock the connect.
            synchronized (this) {
                socket = channel;
            }
            channel.connect();
        } catch (SecurityException e) {
            // A missing Bluetooth permission gives warning 8 and a failed open gives warning 2;
            // end drops either warning if the link was closed in the meantime.
            end(self, 8);
            return;
        } catch (IOException e) {
            end(self, 2);
            return;
        }
        TentacleAudioEngine engine = new TentacleAudioEngine(earpiece ? 1 : 0);
        int warning = 0;
        try {
            if (!engine.startAudioEngine()) {
                warning = 4;
                // A return inside this try still runs the finally block, which releases the engine
                // and hands warning to end.
                return;
            }
            InputStream in = channel.getInputStream();
            synchronized (this) {
                // disconnect ran while the channel was opening. The channel is closed here only if
                // it is still the stored socket, because a later connect may have stored its own.
                if (reader != self) {
                    if (socket == channel) {
                        close();
                    }
                    return;
                }
                // The link counts as open only now, with the engine running, and a bitrate
                // requested while opening goes out first.
                setState(2);
                if (bitrateRequest != null) {
                    sendBitrateRequest();
                }
            }
            int bitrate = 0, underruns = 0;
            while (reader == self) {
                int type = in.read();
                // The length is low byte then high byte, read left to right: 0x10 then 0x01 gives
                // 0x0110, so 272 payload bytes. A type of -1 at end of stream makes this read
                // throw EOFException.
                byte[] payload = new byte[read(in) | read(in) << 8];
                // read can return fewer bytes than asked for, so this loops until the payload is
                // full.
                for (int done = 0; done < payload.length; ) {
                    int n = in.read(payload, done, payload.length - done);
                    if (n < 0) {
                        throw new EOFException();
                    }
                    done += n;
                }
                // Only a BITRATE frame whose first byte is 0 is acted on. Other bitrate values and
                // unknown types are skipped, and the bitrate that gets reported comes from the
                // engine instead.
                if (type == BITRATE && payload.length > 0 && payload[0] == 0) {
                    warning = 1;
                    return;
                } else if (type == AUDIO) {
                    engine.write(payload, payload.length, true);
                    if (engine.getState() == EngineState.ERROR) {
                        warning = 4;
                        return;
                    }
                    // The engine's underrun count is cumulative, so only the increase is posted.
                    // For example, with 3 already reported and the engine at 5, 2 is posted and
                    // underruns becomes 5. The first non-zero bitrate is always reported, because
                    // bitrate starts at 0.
                    final int rate = engine.getOpusBitrate(), lost = engine.getBufferUnderruns() - underruns;
                    if (rate != bitrate) {
                        handler.post(() -> listener.onStartBitrateChanged(rate));
                    }
                    if (lost > 0) {
                        handler.post(() -> listener.onBufferUnderrunsChanged(lost));
                    }
                    bitrate = rate;
                    underruns += lost;
                }
            }
        } catch (IOException e) {
            // Any read failure maps to warning 3, including end of stream and a socket closed by
            // disconnect; end drops the warning in the second case.
            warning = 3;
        } finally {
            engine.stopAudioEngine();
            engine.release();
            // The engine is freed on every exit, and end decides whether anything is reported.
            end(self, warning);
        }
    }

    private static int read(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    /** The reader's end: unless the link was closed meanwhile, it closes and tells why. */
    private synchronized void end(Thread self, int warning) {
        // A reader that disconnect or a later connect has replaced returns silently, so the newer
        // link's socket and state are left alone.
        if (reader != self) {
            return;
        }
        reader = null;
        close();
        setState(0);
        if (warning != 0) {
            handler.post(() -> listener.onMonitoringWarning(warning));
        }
    }
}
