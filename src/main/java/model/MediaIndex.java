/*
 * Immutable pair of a recording file number and a playback file number, where 65535 (0xFFFF) marks
 * that no such file exists; both validity checks compare against that value alone.
 */
package model;

/**
 * A recorder's file numbers: the one recorded (last or now) and the one selected for playback;
 * 0xFFFF means none.
 */
public class MediaIndex {
    private static final int NONE = 0xFFFF;
    private final int recordingIndex;
    private final int playbackIndex;

    public MediaIndex(int recordingIndex, int playbackIndex) {
        this.recordingIndex = recordingIndex;
        this.playbackIndex = playbackIndex;
    }

    public boolean isRecordingValid() {
        return recordingIndex != NONE;
    }

    public boolean isPlaybackValid() {
        return playbackIndex != NONE;
    }

    public int getRecordingIndex() {
        return recordingIndex;
    }

    public int getPlaybackIndex() {
        return playbackIndex;
    }

    @Override
    public String toString() {
        // Prints the raw numbers, so an absent file shows as 65535.
        return "recording " + recordingIndex + ", playback " + playbackIndex;
    }
}
