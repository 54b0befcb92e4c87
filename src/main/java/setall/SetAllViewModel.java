/*
 * Holds the Set All screen's choices as LiveData and applies them to paired records, one device at
 * a time. start picks the targets and hands them to a Run, which polls its queue and opens a Step
 * for each record. A Step connects through its own DeviceManager, records each command whose
 * answer it awaits, writes the values, and reports to Run.done on success, failure or timeout. The
 * screen observes inProgress, progressText and resultEvent, while pendingTask lets onCleared stop
 * a run.
 */
package setall;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.garvaren.android.setup.App;
import com.garvaren.android.setup.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import core.DeviceDatabase;
import device.DeviceManager;
import tasks.CancelableTask;
import timecode.sync.DeviceDatabase.DeviceRecord;
import timecode.sync.FrameRate;
import util.LiveEvent;

/**
 * V3's Set All screen: the values chosen on the screen, set on every paired device one after the
 * other over V2's device manager (each connected, verified, written, its answers awaited, let go).
 * Sync Es take frame rate, output level, auto mic and auto power off (or the phone's time), Track
 * Es their LED brightness limit. A device that does not answer within 10 s is left out.
 */
public class SetAllViewModel extends ViewModel {
    /** 23.98, 24, 25, 29.97, 30 as the frame rate buttons list them. */
    public static final FrameRate[] FRAME_RATES = {new FrameRate(24, true, false), new FrameRate(24, false, false),
            new FrameRate(25, false, false), new FrameRate(30, true, false), new FrameRate(30, false, false)};
    /** Auto power off steps of the seek bar. */
    public static final int[] HOURS = {2, 4, 8, 12};
    /**
     * Lowest LED brightness limit; seek bar progress 0 stands for this value.
     */
    public static final int LED_MIN = 25;
    /**
     * How long one Step may take, from its construction until its last answer, before it counts as
     * failed.
     */
    private static final long TIMEOUT_MS = 10000;

    /** Output level: 1 mic, 0xFF line. */
    public final MutableLiveData<Integer> outputLevel = new MutableLiveData<>(0xFF);
    /** Frame rate: index into FRAME_RATES. */
    public final MutableLiveData<Integer> frameRateIndex = new MutableLiveData<>(2);
    /** Drop frame (29.97 only). */
    public final MutableLiveData<Boolean> dropFrame = new MutableLiveData<>(false);
    /** Auto mic on. */
    public final MutableLiveData<Boolean> autoMic = new MutableLiveData<>(false);
    /** Auto power off: index into HOURS. */
    public final MutableLiveData<Integer> powerOffIndex = new MutableLiveData<>(2);
    /** Track E LED brightness limit, LED_MIN..255. */
    public final MutableLiveData<Integer> ledBrightness = new MutableLiveData<>(255);
    /** Paired Track Es. */
    public final MutableLiveData<Integer> trackECount = new MutableLiveData<>(0);
    /** The phone's time sets the devices' clocks too. */
    public final MutableLiveData<Boolean> setClock = new MutableLiveData<>(true);
    /** Paired Sync Es. */
    public final MutableLiveData<Integer> syncECount = new MutableLiveData<>(0);
    /** The phone-time button is being held. */
    public final MutableLiveData<Boolean> phoneTimeHeld = new MutableLiveData<>(false);
    /** The running set: "Setting 1 of 3…", null when none runs. */
    public final MutableLiveData<String> progressText = new MutableLiveData<>();
    /** The result of a finished set (one-off). */
    public final LiveEvent resultEvent = new LiveEvent();
    /**
     * True from start until finish or cancel; while true, start returns at once.
     */
    public final MutableLiveData<Boolean> inProgress = new MutableLiveData<>(false);
    /**
     * The latest Run, which is kept even after it finishes; onCleared cancels it.
     */
    public CancelableTask pendingTask;

    /**
     * Counts the paired records by type: 1 adds to syncECount, 2 adds to trackECount, and any
     * other type adds to neither. The counts are taken once and never refreshed here.
     */
    public SetAllViewModel() {
        int syncEs = 0;
        int trackEs = 0;
        for (DeviceRecord record : DeviceDatabase.getInstance().getEntries()) {
            syncEs += record.type == 1 ? 1 : 0;
            trackEs += record.type == 2 ? 1 : 0;
        }
        syncECount.setValue(syncEs);
        trackECount.setValue(trackEs);
    }

    /** The chosen settings on all paired Sync Es and Track Es. */
    public void setAll() {
        start(false);
    }

    /** The phone's time (at the next whole second) as timecode, and clock if chosen, on all paired Sync Es. */
    public void setPhoneTime() {
        start(true);
    }

    private void start(boolean phoneTime) {
        // A second start while a run is going is dropped, not queued.
        if (Boolean.TRUE.equals(inProgress.getValue())) {
            return;
        }
        List<DeviceRecord> targets = new ArrayList<>();
        for (DeviceRecord record : DeviceDatabase.getInstance().getEntries()) {
            // This reads as type 1, or type 2 when not phoneTime, so a phone-time run reaches Sync
            // Es only.
            if (record.type == 1 || record.type == 2 && !phoneTime) {
                targets.add(record);
            }
        }
        // With no targets, run.next finishes at once, so inProgress turns false again and the
        // result is posted with counts 0 and 0.
        inProgress.setValue(true);
        Run run = new Run(targets, phoneTime);
        // pendingTask is set before next() so that cancel can reach the run while its first Step
        // is still connecting.
        pendingTask = run;
        run.next();
    }

    @Override
    protected void onCleared() {
        if (pendingTask != null) {
            pendingTask.cancel();
        }
    }

    /** One set over the devices, one device at a time. */
    private class Run implements CancelableTask {
        /**
         * Shared with the run's Steps for their timeouts and for writePhoneTime; cancel and
         * Step.end remove everything posted to it.
         */
        private final Handler handler = new Handler(Looper.getMainLooper());
        private final ArrayDeque<DeviceRecord> queue;
        /**
         * Fixed at start; used for the progress and result counts.
         */
        private final int total;
        private final boolean phoneTime;
        private final List<String> missed = new ArrayList<>();
        /**
         * The Step now running, or null; done ignores any other Step.
         */
        private Step step;

        Run(List<DeviceRecord> targets, boolean phoneTime) {
            queue = new ArrayDeque<>(targets);
            total = targets.size();
            this.phoneTime = phoneTime;
        }

        void next() {
            DeviceRecord record = queue.poll();
            if (record == null) {
                finish();
                return;
            }
            // After the poll, total - queue.size() is the number of the device now starting. With
            // 3 targets, the first shows 1 of 3 and the last 3 of 3.
            progressText.setValue(App.getAppContext().getString(R.string.set_all_progress, total - queue.size(), total));
            step = new Step(this, record);
        }

        void done(Step finished, boolean ok) {
            // A Step that ended through cancel no longer matches step, so its report is ignored.
            if (finished != step) {
                return;
            }
            step = null;
            if (!ok) {
                missed.add(finished.record.name);
            }
            next();
        }

        private void finish() {
            // Example: 3 targets with one missed give the counts 2 and 3, followed by the missed
            // names joined with commas.
            String result = App.getAppContext().getString(R.string.set_all_done, total - missed.size(), total);
            if (!missed.isEmpty()) {
                result += " " + App.getAppContext().getString(R.string.set_all_missed, String.join(", ", missed));
            }
            // The running state clears before the result event is set, so the screen is already
            // idle when the result shows.
            progressText.setValue(null);
            inProgress.setValue(false);
            resultEvent.setValue(result);
        }

        @Override
        public void cancel() {
            // The queue is emptied first so that no further device starts.
            queue.clear();
            handler.removeCallbacksAndMessages(null);
            if (step != null) {
                // step is set to null before end, so no later report from this Step can reach
                // done. cancel posts no result.
                Step current = step;
                step = null;
                current.end();
                progressText.setValue(null);
                inProgress.setValue(false);
            }
        }
    }

    /** One device: connect, verify, write, await every answer. */
    private class Step implements DeviceManager.Listener {
        final Run run;
        final DeviceRecord record;
        final DeviceManager manager;
        /**
         * Commands whose answers are still due. Each is added before its write, and the Step
         * succeeds when the last one is removed.
         */
        final Set<Byte> awaited = new HashSet<>();
        /**
         * Set by end; once true, fail does nothing and a later state 3 writes nothing.
         */
        boolean over;

        Step(Run run, DeviceRecord record) {
            this.run = run;
            this.record = record;
            // The timeout is posted before the manager exists, so it also covers a connection that
            // never comes up.
            run.handler.postDelayed(() -> fail(), TIMEOUT_MS);
            // Each Step creates its own manager for the record's identifier, with this Step as the
            // listener.
            manager = new DeviceManager(new Intent().putExtra("com.garvaren.android.setup.TENTACLE_DEVICE_ADDRESS",
                    record.identifier), this);
        }

        @Override
        public void onConnectionStateChanged(int state) {
            // State 0 fails the device. State 3 starts the writes only once: the empty awaited
            // check and over keep a repeated state 3 from writing again.
            if (state == 0) {
                fail();
            } else if (state == 3 && awaited.isEmpty() && !over) {
                // Every device is verified first; the answer must carry 0 in its first byte (see
                // onRawDataRead).
                write(DeviceManager.VERIFY_SESSION);
                manager.writeVerifyConnection();
                if (record.type == 2) {
                    write(DeviceManager.LED_BRIGHTNESS);
                    // Sent as one byte, so a limit of 255 becomes byte 0xFF.
                    manager.writeLedBrightnessLimit(new byte[]{ledBrightness.getValue().byteValue()});
                } else if (run.phoneTime) {
                    writePhoneTime();
                } else {
                    FrameRate rate = FRAME_RATES[frameRateIndex.getValue()];
                    // Drop frame applies only at index 3. That entry keeps its fps and NTSC flag,
                    // and dropFrame is added to it.
                    boolean drop = frameRateIndex.getValue() == 3 && dropFrame.getValue();
                    write(DeviceManager.FRAMERATE);
                    manager.writeFrameRate(new FrameRate(rate.getFps(), rate.isNtsc(), drop));
                    write(DeviceManager.OUTPUT_VOLUME);
                    manager.writeOutputVolume(outputLevel.getValue().byteValue());
                    write(DeviceManager.AUTO_MIC);
                    manager.writeAutoMic(autoMic.getValue());
                    write(DeviceManager.AUTO_POWER_OFF);
                    // The step index becomes hours: index 2 writes 8.
                    manager.writeAutoPowerOff((byte) HOURS[powerOffIndex.getValue()]);
                }
            }
        }

        private void write(byte command) {
            // Only records the awaited answer; the caller makes the actual write afterwards.
            awaited.add(command);
        }

        /** As V2's Sync E screen: timecode and clock take the phone's time at the next whole second. */
        private void writePhoneTime() {
            // RTC_TIME is awaited only when clock is true, and the same flag goes to
            // writePhoneTime.
            boolean clock = setClock.getValue();
            write(DeviceManager.SET_TIMECODE);
            if (clock) {
                write(DeviceManager.RTC_TIME);
            }
            manager.writePhoneTime(run.handler, clock);
        }

        @Override
        public void onRawDataRead(byte command, byte[] payload) {
            // A REFUSED answer fails the device, as does a VERIFY_SESSION answer that is empty or
            // has a nonzero first byte. A VERIFY_SESSION answer starting with 0 counts like any
            // other answer.
            if (command == DeviceManager.REFUSED || command == DeviceManager.VERIFY_SESSION && (payload.length == 0 || payload[0] != 0)) {
                fail();
            } else if (awaited.remove(command) && awaited.isEmpty()) {
                // end comes first so that over is already set when done starts the next device.
                end();
                run.done(this, true);
            }
        }

        @Override
        public void onConnectionError(int status) {
            fail();
        }

        private void fail() {
            // over makes failure count once, whether it comes from the timeout, state 0, a
            // connection error or a bad answer.
            if (!over) {
                end();
                run.done(this, false);
            }
        }

        void end() {
            over = true;
            // Removes every callback on the run's shared handler, including this Step's timeout.
            run.handler.removeCallbacksAndMessages(null);
            manager.disconnect();
        }
    }
}
