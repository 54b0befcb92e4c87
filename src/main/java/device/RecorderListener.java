/*
 * Declares the callbacks a Track E screen implements. The device side calls the on-methods with
 * parsed values, and the screen calls set-methods and sendCommand to push values and commands
 * back. The interface declares no order, threading or return values, so each implementation
 * decides how an update reaches its views.
 */
package device;

import model.AlarmInfo;
import model.DeviceEvent;
import model.DeviceInfo;
import model.RecordingStatus;
import model.SettingsReport;
import model.SliderValue;
import model.StatusReport;
import model.SwitchState;
import model.TrackDetails;
import model.TrackInfo;
import timecode.Timecode;

/** A Track E screen's side of its device: the device's values in, the screen's commands out. */
public interface RecorderListener {
    void setMediaState(byte playType, byte playSpeed);
    void setUserName(String name);
    void setTrackName(String name);
    void setTitle(String title);
    void setDescription(String description);
    /**
     * The one outbound call that carries only a command byte, with no payload.
     */
    void sendCommand(byte command);
    void setRecordFlag(boolean value);
    void onTrackChanged(TrackInfo track);
    void onStatusByte(byte status);
    void onNameChanged(String name);
    void onPeakLevel(int value);
    void onPeakChanged(int value);
    void onLevelChanged(int value);
    void onFlagB(boolean value);
    void onDeviceFlagChanged(byte value);
    void onRecordFlag(boolean value);
    void onPositionChanged(float position);
    void onProgress(float progress);
    void onChannelChanged(int channel);
    void onRecordingStatus(RecordingStatus value);
    void onPlaybackState(boolean playing, boolean initial);
    void onTrackStats(TrackDetails details);
    /**
     * The value is boxed as Byte, so an implementation must allow for null.
     */
    void onModeChanged(Byte value);
    void onSequenceChanged(int value);
    /**
     * The value is boxed as Integer, so null can reach an implementation.
     */
    void onVolumeChanged(Integer value);
    void onFormatChanged(byte value);
    void onEventA(DeviceEvent value);
    void onEventB(DeviceEvent value);
    void onDeviceInfo(DeviceInfo value);
    void onMuteChanged(boolean value);
    void onMeasurement(Timecode value);
    void onAlarmInfo(AlarmInfo value);
    void onSelectionChanged(SliderValue selection);
    void onConnectionStateChanged(int state);
    void onStatusReport(StatusReport value);
    void onInfoText(String value);
    void onRefreshRequested();
    void onPreampChanged(int value);
    void onSettingsReport(SettingsReport value);
    void onSwitchState(SwitchState value);
    void onUpdateFinished();
}
