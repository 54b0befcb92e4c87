/*
 * Bridges a connected recorder device and its screen: device callbacks store each reported value
 * in a LiveData field that views observe, and UI-facing methods turn user actions into byte
 * commands sent through the device object held by the base class. Lifecycle callbacks pause and
 * resume updates and register or unregister the preference listener and the proximity sensor
 * listener. While the connection state is 3, covering or uncovering the proximity sensor starts or
 * stops the audio monitor. Media transport state is one shared MediaState object that several
 * methods change in place and post again, and onDeviceStatus turns each status byte into
 * streaming, media, overlay and label values, issuing follow-up reads on some status changes.
 */
package com.garvaren.android.setup.ui.device.trackE;

import base.BaseDeviceViewModel;
import base.DeviceEventListener;

import display.ByteValue;
import display.LevelSample;
import display.WaveformData;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;

import com.garvaren.android.setup.App;
import com.garvaren.android.setup.R;

import util.TrackEValues;

import logging.Logger;

import java.util.Locale;
import java.util.Objects;

import model.SingleLiveEvent;

import model.AlarmInfo;
import model.DeviceEvent;
import model.DeviceInfo;
import model.MediaState;
import model.Metadata;
import model.RecordingStatus;
import model.SettingsReport;
import model.SliderValue;
import model.StatusReport;
import model.SwitchState;
import model.TrackDetails;
import model.TrackInfo;

import device.AudioMonitor;
import device.DeviceManager;
import device.L2capConnection;
import device.RecorderDevice;
import device.RecorderListener;

import util.Prefs;

import state.StateStore;

import support.ProximitySupport;

import timecode.Timecode;
import timecode.TimecodeInfo;

/**
 * One instance receives device callbacks, lifecycle events, preference changes and sensor
 * readings, and each path ends by setting one or more of the LiveData fields below.
 */
public class TrackEActivityViewModel extends BaseDeviceViewModel implements RecorderListener, DefaultLifecycleObserver, SharedPreferences.OnSharedPreferenceChangeListener, SensorEventListener, DeviceEventListener {

    /**
     * Assigned from outside; onPause checks it for null, but togglePlayback calls it directly, so
     * it must be set before the proximity sensor or any other caller can start or stop monitoring.
     */
    public AudioMonitor monitor;

    public final MutableLiveData lastMeasurement = new MutableLiveData();
    public final MutableLiveData statusText = new MutableLiveData();
    public final MutableLiveData loading = new MutableLiveData();
    public final MutableLiveData fileName = new MutableLiveData();
    public final MutableLiveData outputFileName = new MutableLiveData();
    public final MutableLiveData progressPercent = new MutableLiveData();
    public final MutableLiveData playbackPosition = new MutableLiveData();
    public final MutableLiveData elapsedMillis = new MutableLiveData();
    public final MutableLiveData trackInfo = new MutableLiveData();
    public final MutableLiveData trackDetails = new MutableLiveData();
    public final MutableLiveData alarmInfo = new MutableLiveData();
    public final MutableLiveData selectionRange = new MutableLiveData();
    public final MutableLiveData deviceInfo = new MutableLiveData();
    public final MutableLiveData isStreaming = new MutableLiveData();
    /**
     * Starts as MediaState(-1) rather than empty, so the media methods that return on a missing
     * value work from the start; onDeviceStatus treats state -1 as not yet known and replaces it.
     */
    public final MutableLiveData mediaState = new MutableLiveData(new MediaState(-1));
    public final MutableLiveData switchState = new MutableLiveData();
    public final MutableLiveData recordFlagInput = new MutableLiveData();
    public final MutableLiveData fileFormat = new MutableLiveData();
    public final MutableLiveData preamp = new MutableLiveData();
    public final MutableLiveData flagB = new MutableLiveData();
    public final MutableLiveData peakLevel = new MutableLiveData();
    public final MutableLiveData levelHistory = new MutableLiveData();
    public final MutableLiveData waveformData = new MutableLiveData();
    public final MutableLiveData recordFlag = new MutableLiveData();
    public final MutableLiveData flagC = new MutableLiveData();
    public final MutableLiveData isPaused = new MutableLiveData();
    public final MutableLiveData isOverlay = new MutableLiveData();
    public final MutableLiveData scale = new MutableLiveData();
    public final MutableLiveData channel = new MutableLiveData();
    public final MutableLiveData byteEvent = new MutableLiveData();
    /**
     * These fields are assigned in the constructor; savedValue, pending and proximityMode start at
     * 0 and labelText as an empty string, the rest with no value.
     */
    public final MutableLiveData isTrackEnabled;
    public final MutableLiveData isPlaying;
    public final MutableLiveData isRecordPaused;
    public final MutableLiveData recordingStatus;
    public final MutableLiveData isSensorActive;
    public final MutableLiveData isProximityNear;
    public final MutableLiveData savedValue;
    public final MutableLiveData pending;
    public final MutableLiveData labelText;
    public final MutableLiveData proximityMode;
    public final MutableLiveData volume;
    public final MutableLiveData mode;
    public final SingleLiveEvent eventA;
    public final SingleLiveEvent eventB;
    public final SingleLiveEvent eventC;
    public final SingleLiveEvent sequence;
    public final SingleLiveEvent eventD;
    /** What the Track E told about itself (model.DeviceRecord): TentacleToggleImageButton checks its firmware. */
    public final MutableLiveData trackState = new MutableLiveData();

    /**
     * Because proximityMode starts at 0, covering the sensor starts monitoring by default; see
     * onSensorChanged for the mode values it checks.
     */
    public TrackEActivityViewModel(Application application) {
        super(application);
        new StateStore();
        isTrackEnabled = new MutableLiveData();
        isPlaying = new MutableLiveData();
        isRecordPaused = new MutableLiveData();
        recordingStatus = new MutableLiveData();
        isSensorActive = new MutableLiveData();
        isProximityNear = new MutableLiveData();
        savedValue = new MutableLiveData(0);
        pending = new MutableLiveData(0);
        labelText = new MutableLiveData("");
        proximityMode = new MutableLiveData(0);
        volume = new MutableLiveData();
        mode = new MutableLiveData();
        eventA = new SingleLiveEvent();
        eventB = new SingleLiveEvent();
        eventC = new SingleLiveEvent();
        sequence = new SingleLiveEvent();
        eventD = new SingleLiveEvent();
    }

    /**
     * Loading is set to true here and cleared only in onConnectionStateChanged once the device
     * reports state 3 again; the monitor is stopped only if it exists and is running.
     */
    @Override
    public final void onPause(final LifecycleOwner owner) {
        Logger.d();

        pauseUpdates();
        loading.setValue(Boolean.TRUE);

        if (monitor != null && monitor.isRunning()) monitor.stop();
    }

    /**
     * Loading is raised before updates resume, so the UI shows loading until the connection state
     * comes back as 3.
     */
    @Override
    public final void onResume(final LifecycleOwner owner) {
        Logger.d();
        loading.setValue(Boolean.TRUE);
        resumeUpdates();
    }

    /**
     * Undoes the registrations made in onStart; unregisterListener(this) removes this listener
     * from every sensor, and any exception is only logged so stopping the screen cannot fail here.
     */
    @Override
    public final void onStop(final LifecycleOwner owner) {
        Logger.d();

        try {
            Prefs.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
            ((SensorManager) getApp().getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
        } catch (Exception e) {
            Logger.v();
        }
    }

    /**
     * The autostart preference decides whether the proximity listener is registered now; the
     * preference listener is registered afterwards so later changes to that key are handled by
     * onSharedPreferenceChanged until onStop removes it.
     */
    @Override
    public final void onStart(final LifecycleOwner owner) {
        Logger.d();

        final boolean enabled = Prefs.getBoolean(Prefs.KEY_MONITORING_AUTOSTART);

        Logger.i(enabled);
        setSensorEnabled(enabled);

        Prefs.getPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Only the autostart key is acted on, and a missing value counts as false, which unregisters
     * the sensor listener.
     */
    @Override
    public final void onSharedPreferenceChanged(final SharedPreferences sharedPreferences, final String key) {
        Logger.i(key);
        if (key.equals(Prefs.KEY_MONITORING_AUTOSTART)) setSensorEnabled(sharedPreferences.getBoolean(key, false));
    }

    /**
     * For a proximity sensor values[0] is the distance reading; events are ignored until both
     * proximityMode and connectionState have values and the connection state is exactly 3.
     */
    @Override
    public final void onSensorChanged(SensorEvent event) {
        Logger.i(event.sensor.toString(), event.accuracy, event.values[0]);

        final MutableLiveData proximityMode = this.proximityMode;
        final MutableLiveData connectionState = this.connectionState;

        if (proximityMode.getValue() == null || connectionState.getValue() == null) {
            Logger.v();
            return;
        }

        final int sensorMode = (Integer) proximityMode.getValue();
        if ((Integer) connectionState.getValue() != 3) {
            Logger.v();
            return;
        }

        final float distance = event.values[0];
        final MutableLiveData isNear = isProximityNear;

        // Sensor covered
        if (distance < 2.0F && sensorMode == 0) {
            Logger.d();
            togglePlayback(true);
            isNear.setValue(Boolean.TRUE);
        }

        // Sensor uncovered
        else if (distance > 4.0F && sensorMode == 2) {
            Logger.d();
            togglePlayback(false);
            isNear.setValue(Boolean.FALSE);
        }
    }

    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int accuracy) {
        Logger.d(accuracy, sensor.toString());
    }

    /**
     * Each of the three early exits (no proximity support, no SensorManager, no proximity sensor)
     * sets isSensorActive to false without registering anything; otherwise isSensorActive ends
     * equal to the requested flag.
     */
    public final void setSensorEnabled(final boolean enabled) {
        if (!ProximitySupport.isAvailable()) {
            Logger.v();
            isSensorActive.setValue(Boolean.FALSE);
            return;
        }

        @SuppressLint("WrongConstant") final SensorManager sensorManager =
                (SensorManager) getApp().getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager == null) {
            Logger.e();
            isSensorActive.setValue(Boolean.FALSE);
            return;
        }

        Sensor proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);

        if (proximitySensor == null) {
            Logger.e();
            isSensorActive.setValue(Boolean.FALSE);
            return;
        } else if (enabled) {
            // SENSOR_DELAY_FASTEST delivers readings as often as the hardware allows, so
            // onSensorChanged may run often while registered.
            sensorManager.registerListener(this, proximitySensor,
                    SensorManager.SENSOR_DELAY_FASTEST);
        } else {
            // A failure to unregister is only logged, and isSensorActive is still set to false
            // below.
            try {
                sensorManager.unregisterListener(this, proximitySensor);
            } catch (Exception e) {
                Logger.w();
            }
        }
        isSensorActive.setValue(enabled);
        Logger.i(enabled);
    }

    /**
     * Starting returns whatever monitor.start reports, while stopping always returns true.
     */
    public final boolean togglePlayback(final boolean play) {
        if (play) {
            return monitor.start(false);
        } else {
            // Store the chosen monitoring bitrate before stopping
            final MutableLiveData savedValue = this.savedValue;
            // Only a positive savedValue is persisted; it becomes the first byte of the bitrate
            // request in onConnectionStateChanged, so storing 32 here makes the next connection
            // send 32 instead of the default 16.
            if (savedValue.getValue() != null && (Integer) savedValue.getValue() > 0) {
                Logger.i(savedValue.getValue());
                Prefs.getPreferences().edit().putInt(Prefs.KEY_MONITORING_START_BITRATE, (Integer) savedValue.getValue()).apply();
            }
            monitor.stop();
        }
        return true;
    }

    /**
     * The speed is written first as forward at 1x, then the RECORD command is sent: 2 to
     * start, 0 to stop. Null isRecording is not allowed, because it is unboxed.
     */
    public final void setRecordingActive(final Boolean isRecording) {
        // Without a media state nothing is sent; the new MediaState set below is replaced locally
        // at once, not taken from a device reply.
        if (mediaState.getValue() == null) {
            Logger.v();
            return;
        }

        byte value;

        if (isRecording) {
            value = 2;
            writePlaybackSpeed((byte) 0, (byte) 1);
            ((RecorderDevice) device).sendToDevice(DeviceManager.RECORD,
                    new byte[]{value}, (byte) 1, "writeRecordStartStopValue failed");
            mediaState.setValue(new MediaState(1));
        } else {
            value = 0;
            writePlaybackSpeed((byte) 0, (byte) 1);
            ((RecorderDevice) device).sendToDevice(DeviceManager.RECORD,
                    new byte[]{value}, (byte) 1, "writeRecordStartStopValue failed");
            mediaState.setValue(new MediaState(0));
        }
    }

    /**
     * The existing MediaState is changed in place and set again so observers are notified. Speed 0
     * always gives state 2 because that test runs last: (0,3) gives state 3, (1,2) gives 4, (1,0)
     * first gives 4 then 2, and speed 1 leaves the state as it was.
     */
    @Override
    public final void setMediaState(final byte playType, final byte playSpeed) {
        if (mediaState.getValue() == null) {
            Logger.v();
            return;
        }

        final MediaState value = (MediaState) mediaState.getValue();

        value.direction = playType;
        value.speed = playSpeed;

        if (playSpeed != 1 && playType == 0) value.state = 3;
        if (playSpeed != 1 && playType == 1) value.state = 4;
        if (playSpeed == 0) value.state = 2;

        mediaState.setValue(value);
    }

    /**
     * Type 0 steps towards faster forward play and type 1 towards faster reverse, speeds running 1
     * to 7 in each direction and passing through speed 1 to change direction. From forward 1x in
     * state 1, one reverse step gives reverse 1x (state 4), a second gives reverse 2x; then
     * forward steps give reverse 1x and then forward 1x in state 1. At speed 7 further steps in
     * the same direction change nothing.
     */
    public final void stepMediaSpeed(final byte playType) {
        if (mediaState.getValue() == null) {
            Logger.v();
            return;
        }

        MediaState value = (MediaState) mediaState.getValue();

        if (playType == 0) {
            if (value.isPlaying()) {
                // Reset media back to play forward state
                if (value.state == 2) {
                    value.direction = 0;
                    value.speed = 1;
                    value.state = 1;
                } else if (value.direction == 0 && value.speed != 7) {
                    value.speed++;
                    value.state = 3;
                } else if (value.direction == 1 && value.speed == 1) {
                    value.direction = 0;
                    value.state = 1;
                } else if (value.direction == 1) {
                    value.speed--;
                    value.state = 4;
                    Logger.v();
                } else {
                    Logger.v();
                }
            } else {
                Logger.v();
            }
        } else if (playType == 1) {
            if (value.isPlaying()) {
                // Mirror of the forward case: from state 2 a reverse step starts reverse play at
                // 1x.
                if (value.state == 2) {
                    value.direction = 1;
                    value.speed = 1;
                    value.state = 4;
                } else if (value.direction == 0 && value.speed == 1) {
                    value.direction = 1;
                    value.state = 4;
                } else if (value.direction == 0) {
                    value.speed--;
                    value.state = 3;
                } else if (value.direction == 1 && value.speed != 7) {
                    value.speed++;
                    value.state = 4;
                } else {
                    Logger.v();
                }
            } else {
                Logger.v();
            }
        }

        // The value is posted and written to the device even when no branch changed it, so the
        // device is sent the current direction and speed again.
        mediaState.setValue(value);

        writePlaybackSpeed(((MediaState) mediaState.getValue()).direction, ((MediaState) mediaState.getValue()).speed);
    }

    /**
     * Direction values other than 0 and 1 are dropped before anything is sent.
     */
    public final void skipMedia(final byte mediaDir) {
        if (mediaDir != 0 && mediaDir != 1) return;
        if (mediaState.getValue() == null) return;

        ((RecorderDevice) device).sendToDevice((byte) 115,
                new byte[]{mediaDir}, (byte) 1, "writeMediaSkipValue failed");

        // After a skip the local state always returns to forward 1x, and states 2, 3 and 4
        // collapse to 1; other states such as 0 or -1 are kept.
        final MediaState value = (MediaState) mediaState.getValue();
        value.speed = 1;
        value.direction = 0;

        final int state = value.state;

        if (state == 2 || state == 3 || state == 4) {
            value.state = 1;
        }
        mediaState.setValue(value);
    }

    /**
     * Out-of-range values return without sending or logging, so callers get no sign that nothing
     * was written; the payload is the two bytes direction then speed.
     */
    public final void writePlaybackSpeed(final byte direction, final byte speed) {
        if (direction != 0 && direction != 1) return;
        if (speed < 0 || speed > 7) return;

        final byte[] value = new byte[]{direction, speed};
        ((RecorderDevice) device).sendToDevice(DeviceManager.PLAYBACK_CONTROL,
                value, (byte) value.length, "writeMediaPlaybackSpeedValue failed");
    }

    /**
     * Reuses the current Metadata object when there is one, so fields set earlier are kept, or
     * starts a new one; applyMetadata in the base class receives the whole object with only
     * userName changed.
     */
    @Override
    public final void setUserName(final String name) {
        MutableLiveData metadata = this.metadata;
        Metadata data;

        if (metadata.getValue() == null)
            data = new Metadata();
        else data = (Metadata) metadata.getValue();

        data.userName = name;

        applyMetadata(data);
    }

    /**
     * Same pattern as setUserName, changing only trackName.
     */
    @Override
    public final void setTrackName(final String name) {
        MutableLiveData metadata = this.metadata;
        Metadata data;

        if (metadata.getValue() == null)
            data = new Metadata();
        else data = (Metadata) metadata.getValue();

        data.trackName = name;

        applyMetadata(data);
    }

    /**
     * Same pattern, changing only title.
     */
    @Override
    public final void setTitle(final String title) {
        MutableLiveData metadata = this.metadata;
        Metadata data;

        if (metadata.getValue() == null)
            data = new Metadata();
        else data = (Metadata) metadata.getValue();

        data.title = title;

        applyMetadata(data);
    }

    /**
     * Same pattern, changing only description.
     */
    @Override
    public final void setDescription(final String description) {
        MutableLiveData metadata = this.metadata;
        Metadata data;

        if (metadata.getValue() == null)
            data = new Metadata();
        else data = (Metadata) metadata.getValue();

        data.description = description;

        applyMetadata(data);
    }

    @Override
    public final void sendCommand(final byte command) {
        ((RecorderDevice) device).writeRecordCommand(command);
    }

    /**
     * Only updates the local value as a ByteValue of 1 or 0; nothing is written to the device
     * here.
     */
    @Override
    public final void setRecordFlag(final boolean value) {
        recordFlag.setValue(new ByteValue(value ? (byte) 1 : (byte) 0));
    }

    /**
     * Returns null until the device has reported a selection range; otherwise the new value keeps
     * that range's min and max with the given position.
     */
    public final SliderValue createRangeAt(final float position) {
        if (selectionRange.getValue() == null) {
            Logger.v();
            return null;
        }

        return SliderValue.of(position, ((SliderValue) selectionRange.getValue()).min, ((SliderValue) selectionRange.getValue()).max);
    }

    /**
     * Builds name_NNNNS.ext from nameText, the four-digit file number, one suffix character and
     * the extension. For name "Take", fileNumber 12, fileSuffix 1 and suffixChars {'A','B'} with
     * format 0 this gives "Take_0012B.wav"; a suffix index outside the array gives "?" instead of
     * a letter.
     */
    public final void updateFileName() {
        if (nameText.getValue() == null || trackInfo.getValue() == null) {
            Logger.v(nameText.getValue(), trackInfo.getValue());
            return;
        }
        final TrackInfo track = (TrackInfo) trackInfo.getValue();
        if (track.fileNumber != 65535) {
            outputFileName.setValue(String.format(Locale.ENGLISH, "%s_%s%s", nameText.getValue(),
                    track.fileNumber != 65535 ? String.format(Locale.getDefault(), "%04d%s", track.fileNumber,
                            track.fileSuffix >= 0 && track.fileSuffix < track.suffixChars.length ? String.valueOf(track.suffixChars[track.fileSuffix]) : "?") : "", getFileExtension()));
        } else {
            // A file number of 65535 clears the output name to an empty string.
            Logger.i(nameText.getValue(), track.toString(),
                    getFileExtension());
            outputFileName.setValue("");
        }
    }

    /**
     * Same format as updateFileName but using the recording number and suffix and writing
     * fileName. When the name or track is missing, or recordingNumber is 65535, fileName keeps its
     * previous value instead of being cleared.
     */
    public final void updateRecordingName() {
        if (nameText.getValue() == null || trackInfo.getValue() == null || ((TrackInfo) trackInfo.getValue()).recordingNumber == 65535) {
            if (nameText.getValue() == null || trackInfo.getValue() == null) {
                String name = (String) nameText.getValue();
                Objects.toString(trackInfo.getValue());
                Logger.v();
            } else {
                String name = (String) nameText.getValue();
                ((TrackInfo) trackInfo.getValue()).toString();
                getFileExtension();
                Logger.v();
            }
        }
        else {
            final TrackInfo track = (TrackInfo) trackInfo.getValue();
            fileName.setValue(String.format(Locale.ENGLISH, "%s_%s%s", nameText.getValue(),
                    String.format(Locale.getDefault(), "%04d%s", track.recordingNumber,
                            track.recordingSuffix >= 0 && track.recordingSuffix < track.suffixChars.length ? String.valueOf(track.suffixChars[track.recordingSuffix]) : "?"),
                    getFileExtension()));
        }
    }

    /**
     * Formats 0 and 1 give ".wav"; any other format, or no format reported yet, gives an empty
     * extension, so names then end right after the suffix.
     */
    public final String getFileExtension() {
        if (fileFormat.getValue() == null) return "";

        String extension = "";

        switch (((ByteValue) fileFormat.getValue()).value) {
            // Audio
            case 0:
            case 1:
                extension = ".wav";
                break;
        }

        return extension;
    }

    /**
     * The track is stored before the two name builders run, because both read trackInfo.
     */
    @Override
    public final void onTrackChanged(final TrackInfo track) {
        trackInfo.setValue(track);
        updateRecordingName();
        updateFileName();
        // FILE_INFO is read only when the track has a file number.
        if (track.fileNumber != 65535) ((RecorderDevice) device).readValue(DeviceManager.FILE_INFO);
    }

    @Override
    public final void onStatusByte(final byte status) {
        byteEvent.setValue(status);
    }

    /**
     * nameText (from the base class) must be set before the name builders run, as both return
     * early while it is empty.
     */
    @Override
    public final void onNameChanged(final String name) {
        nameText.setValue(name);
        updateRecordingName();
        updateFileName();
    }

    /**
     * The same level goes into the first slot of a WaveformData, with the other slots null, and
     * into a new LevelSample for the history.
     */
    @Override
    public final void onPeakLevel(int value) {
        float peakLevelFloat = (float) value;
        waveformData.setValue(new WaveformData(peakLevelFloat, null, null, null));
        levelHistory.setValue(new LevelSample(peakLevelFloat, null));
    }

    @Override
    public final void onPeakChanged(int value) {
        // The absolute value is taken, so a report of -12 is posted as 12.
        peakLevel.setValue(new WaveformData(Math.abs((float) value), null, null, null));
    }

    @Override
    public final void onLevelChanged(final int value) {
        scale.setValue(value);
    }

    @Override
    public final void onFlagB(final boolean value) {
        flagB.setValue(new ByteValue(value ? (byte) 1 : (byte) 0));
    }

    @Override
    public final void onDeviceFlagChanged(byte value) {
        deviceFlags.setValue(value);
    }

    @Override
    public final void onRecordFlag(final boolean value) {
        recordFlagInput.setValue(new ByteValue(value ? (byte) 1 : (byte) 0));
    }

    /**
     * Elapsed time is the start timecode in whole seconds plus the position; frames are ignored.
     * With a start of 01:02:03 the sum is 3000 + 120000 + 3600000 = 3723000 ms, divided by 1000
     * gives 3723, and a position of 1.5 posts 3724.5. Without track details only the position is
     * posted.
     */
    @Override
    public final void onPositionChanged(final float position) {
        playbackPosition.setValue(position);

        if (trackDetails.getValue() != null) {
            final Timecode start = ((TrackDetails) trackDetails.getValue()).startTimecode;
            final long seconds = (start.seconds * 1000L + (start.minutes * 60000L + start.hours * 3600000L)) / 1000L;
            elapsedMillis.setValue(seconds + position);
        }
    }

    /**
     * Progress outside 0 to duration is ignored; otherwise the percentage is truncated, so
     * duration 200 and progress 50 give 25, and progress equal to the duration gives 100. With a
     * duration of 0 only progress 0 passes, and the NaN from 0/0 casts to 0.
     */
    @Override
    public final void onProgress(final float progress) {
        if (trackDetails.getValue() == null || progress > ((TrackDetails) trackDetails.getValue()).duration || progress < 0) {
            Logger.v(progress);
            return;
        }
        final int value = (int) (progress / ((TrackDetails) trackDetails.getValue()).duration * 100f);
        Logger.d(progress, value);
        progressPercent.setValue(value);
    }

    @Override
    public final void onChannelChanged(final int chan) {
        channel.setValue(chan);
    }

    @Override
    public final void onRecordingStatus(final RecordingStatus value) {
        recordingStatus.setValue(value);
    }

    /**
     * The second flag is stored in isRecordPaused.
     */
    @Override
    public final void onPlaybackState(final boolean playing, final boolean initial) {
        isPlaying.setValue(playing);
        isRecordPaused.setValue(initial);
    }

    @Override
    public final void onTrackStats(final TrackDetails trackDetails) {
        this.trackDetails.setValue(trackDetails);
    }

    @Override
    public final void onModeChanged(Byte value) {
        mode.setValue(value);
    }

    @Override
    public final void onSequenceChanged(int value) {
        sequence.setValue(value);
    }

    @Override
    public final void onVolumeChanged(Integer value) {
        volume.setValue(value);
    }

    /**
     * Format 0 turns the switch off. Any other format turns it on and reads LIMITER.
     */
    @Override
    public final void onFormatChanged(byte value) {
        fileFormat.setValue(new ByteValue(value));
        if (value == 0) {
            switchState.setValue(SwitchState.OFF);
        } else {
            switchState.setValue(SwitchState.ON);
            ((RecorderDevice) device).readValue(DeviceManager.LIMITER);
        }
        // The format goes into the second slot of a WaveformData, leaving the other slots null.
        waveformData.setValue(new WaveformData(null, (int) value, null, null));
    }

    @Override
    public final void onEventA(DeviceEvent value) {
        eventA.setValue(value);
    }

    @Override
    public final void onEventB(DeviceEvent value) {
        eventB.setValue(value);
    }

    @Override
    public final void onDeviceInfo(DeviceInfo value) {
        deviceInfo.setValue(value);
    }

    @Override
    public final void onMuteChanged(final boolean value) {
        // The flag is posted both to isPaused and to the third slot of a WaveformData.
        isPaused.setValue(value);
        waveformData.setValue(new WaveformData(null, null, value, null));
    }

    /**
     * The whole timecode is shown as text through the base-class field while only its frame rate
     * is kept in lastMeasurement.
     */
    @Override
    public final void onMeasurement(final Timecode value) {
        measurementText.setValue(value.toString());
        lastMeasurement.setValue(value.frameRate);
    }

    @Override
    public final void onAlarmInfo(final AlarmInfo value) {
        alarmInfo.setValue(value);
    }

    @Override
    public final void onSelectionChanged(final SliderValue selection) {
        selectionRange.setValue(selection);
    }

    /**
     * Every state is stored, but only state 3 clears loading and sends the monitoring bitrate
     * request: three bytes made from the saved bitrate (16 when none was saved), 128 and 16.
     */
    @Override
    public final void onConnectionStateChanged(final int state) {
        connectionState.setValue(state);
        if (state == 3) {
            loading.setValue(Boolean.FALSE);
            String key = Prefs.KEY_MONITORING_START_BITRATE;
            int bitrate;
            try {
                bitrate = Prefs.getPreferences().getInt(key, 16);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e(key);
                bitrate = -1;
            }
            ((RecorderDevice) device).connection.write(2, (byte) L2capConnection.BITRATE,
                    new byte[]{TrackEValues.toByte(bitrate), TrackEValues.toByte(128), TrackEValues.toByte(16)},
                    3, "writeMonitoringBitrateRequest failed");
            Logger.i(bitrate, 128, 16);
        }
    }

    @Override
    public final void onStatusReport(final StatusReport value) {
        statusReport.setValue(value);
    }

    @Override
    public final void onInfoText(final String value) {
        infoText.setValue(value);
    }

    @Override
    public final void onRefreshRequested() {}

    @Override
    public final void onPreampChanged(final int value) {
        // The int is cast to a byte before being stored, so only its low eight bits are kept.
        preamp.setValue(new ByteValue((byte) value));
        // A non-zero preamp is reset on the device
        if (value != 0) {
            Logger.v();
            ((RecorderDevice) device).sendToDevice(DeviceManager.PRE_AMP_LEVEL, new byte[]{0}, (byte) 1, "writeInputPreampValue failed");
        }
    }

    @Override
    public final void onSettingsReport(final SettingsReport value) {
        settingsReport.setValue(value);
    }

    @Override
    public final void onSwitchState(final SwitchState value) {
        switchState.setValue(value);
    }

    @Override
    public final void onUpdateFinished() {}

    /**
     * Order matters: streaming and media state are updated first, then the previous status in
     * lastStatus is compared with the new one to trigger reads, then lastStatus is replaced, and
     * finally the overlay and label are derived.
     */
    @Override
    public final void onDeviceStatus(final byte deviceStatus) {

        // Converted to an unsigned int so codes such as 145 compare as positive numbers rather
        // than negative bytes.
        int value = TrackEValues.toUnsigned(deviceStatus);
        int state = -1;
        boolean overlay = false;

        // A call that flips isStreaming does not touch the media state. With isStreaming unset and
        // status 5, this call only sets isStreaming to false; a second status 5 then sets
        // MediaState(1) if the media state was -1 or 0.
        if (value == 4 && (isStreaming.getValue() == null || !(Boolean) isStreaming.getValue())) {
            isStreaming.setValue(Boolean.TRUE);
        } else if (value != 4 && (isStreaming.getValue() == null || (Boolean) isStreaming.getValue())) {
            isStreaming.setValue(Boolean.FALSE);
        } else {
            // Status 5 means playing when the media state is unknown or 0; any other status stops
            // a state that is unknown or playing by posting MediaState(0).
            if (value == 5 && (mediaState.getValue() == null || ((MediaState) mediaState.getValue()).state == -1
                    || ((MediaState) mediaState.getValue()).state == 0)) {
                mediaState.setValue(new MediaState(1));
            } else if (value != 5 && (mediaState.getValue() == null || ((MediaState) mediaState.getValue()).state == -1 ||
                    ((MediaState) mediaState.getValue()).isPlaying())) {
                mediaState.setValue(new MediaState(0));
            }
        }

        final boolean isNull = lastStatus.getValue() == null;
        if (!isNull) {
            state = (Integer) lastStatus.getValue();
        }

        // Leaving status 9 sets isTrackEnabled from the new status: 9 to 8 gives true, 9 to 3
        // gives false; no previous status, or a previous status other than 9, leaves it unchanged.
        if (value != 9 && !isNull && state == 9) {
            isTrackEnabled.setValue(value == 8);
        }

        // Any new status of 128 or above asks for STATUS_DETAILS, but only when a previous status is
        // known.
        if (value >= 128 && !isNull && value != state) {
            ((RecorderDevice) device).readValue(DeviceManager.STATUS_DETAILS);
        }

        // Status 145 asks for STATUS_DETAILS even when no previous status is known. When a known
        // previous status differs, the check above sends the same request too.
        if (value == 145 && (isNull || state != 145)) {
            ((RecorderDevice) device).readValue(DeviceManager.STATUS_DETAILS);
        }

        // A change from status 8 to status 3 asks for MEDIA_INDEX.
        if (value == 3 && !isNull && state == 8) {
            ((RecorderDevice) device).readValue(DeviceManager.MEDIA_INDEX);
        }

        // lastStatus is written only on a change, so observers see each status once per
        // transition.
        if (isNull || state != value) {
            lastStatus.setValue(value);
        }

        // The overlay is shown when the status is not 128, the connection state is 3 and the
        // device is not streaming: status 3 while connected gives true, while status 4 gives false
        // because isStreaming is true by then.
        if (value != 128) {
            if (connectionState.getValue() != null && (Integer) connectionState.getValue() == 3
                    && isStreaming.getValue() != null && !(Boolean) isStreaming.getValue()) {
                overlay = true;
            }
        }

        this.isOverlay.setValue(overlay);

        // Labels come from the application context held by App.instance, not from an activity.
        final Resources resources = App.instance.getApplicationContext().getResources();

        String statusLabel;

        // Codes not listed here, such as 17 or 140, all get the unknown-status label.
        switch (value) {
            case 0:
                statusLabel = resources.getString(R.string.track_e_v3_status_0);
                break;
            case 1:
                statusLabel = resources.getString(R.string.track_e_v3_status_1);
                break;
            case 2:
                statusLabel = resources.getString(R.string.track_e_v3_status_2);
                break;
            case 3:
                statusLabel = resources.getString(R.string.track_e_state_idle);
                break;
            case 4:
                statusLabel = resources.getString(R.string.track_e_state_recording);
                break;
            case 5:
                statusLabel = resources.getString(R.string.track_e_state_playback);
                break;
            case 6:
                statusLabel = resources.getString(R.string.track_e_v3_status_6);
                break;
            case 7:
                statusLabel = resources.getString(R.string.track_e_v3_status_7);
                break;
            case 8:
                statusLabel = resources.getString(R.string.track_e_state_saving);
                break;
            case 9:
                statusLabel = resources.getString(R.string.track_e_v3_status_9);
                break;
            case 10:
                statusLabel = resources.getString(R.string.track_e_v3_status_10);
                break;
            case 11:
                statusLabel = resources.getString(R.string.track_e_v3_status_11);
                break;
            case 12:
                statusLabel = resources.getString(R.string.track_e_v3_status_12);
                break;
            case 13:
                statusLabel = resources.getString(R.string.track_e_v3_status_13);
                break;
            case 14:
                statusLabel = resources.getString(R.string.track_e_v3_status_14);
                break;
            case 15:
                statusLabel = resources.getString(R.string.track_e_v3_status_15);
                break;
            case 16:
                statusLabel = resources.getString(R.string.track_e_v3_status_16);
                break;
            case 144:
                statusLabel = resources.getString(R.string.track_e_v3_status_144);
                break;
            case 145:
                statusLabel = resources.getString(R.string.track_e_state_sd_card_legacy);
                break;
            case 128:
                statusLabel = resources.getString(R.string.track_e_v3_status_128);
                break;
            case 129:
                statusLabel = resources.getString(R.string.track_e_v3_status_129);
                break;
            case 130:
                statusLabel = resources.getString(R.string.track_e_v3_status_130);
                break;
            case 131:
                statusLabel = resources.getString(R.string.track_e_v3_status_131);
                break;
            case 132:
                statusLabel = resources.getString(R.string.track_e_v3_status_132);
                break;
            case 133:
                statusLabel = resources.getString(R.string.track_e_v3_status_133);
                break;
            case 134:
                statusLabel = resources.getString(R.string.track_e_v3_status_134);
                break;
            default:
                statusLabel = resources.getString(R.string.track_e_v3_status_unknown);
                break;
        }

        // Append the current position while streaming
        if (value == 4) {
            final MutableLiveData playbackPosition = this.playbackPosition;

            if (playbackPosition.getValue() != null) {
                Locale.getDefault();
                statusLabel = statusLabel + " " + TrackEValues.formatPosition((Float) playbackPosition.getValue());
            }
        }

        // The label is posted last, after the position has been added when streaming.
        statusText.setValue(statusLabel);
    }

    /**
     * The status is stored before updateStatusInfo in the base class is called.
     */
    @Override
    public final void onStatusInfo(TimecodeInfo status) {
        statusInfo.setValue(status);
        updateStatusInfo();
    }
}
