/*
 * Immutable holder of a playback file's duration, in seconds, as given at construction.
 */
package model;

/**
 * The file selected for playback on a recorder.
 */
public class FileInfo {
    private final float duration;

    public FileInfo(float duration) {
        this.duration = duration;
    }

    /** In seconds. */
    public float getDuration() {
        return duration;
    }
}
