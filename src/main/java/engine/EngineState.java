/*
 * Maps the audio library's integer engine states onto an enum. Each constant's number is read
 * through an AudioLibJNI call when the enum class is initialised, not when fromValue runs.
 */
package engine;

import com.garvaren.android.audio.AudioLibJNI;

/**
 * The states of the audio engine (com.garvaren.android.audio.TentacleAudioEngine); their numbers
 * come from the audio library.
 */
public enum EngineState {
    UNINITIALIZED(AudioLibJNI.UNINITIALIZED_get()),
    INITIALIZED(AudioLibJNI.INITIALIZED_get()),
    STOPPED(AudioLibJNI.STOPPED_get()),
    STARTING(AudioLibJNI.STARTING_get()),
    STOPPING(AudioLibJNI.STOPPING_get()),
    TUNING(AudioLibJNI.TUNING_get()),
    RUNNING(AudioLibJNI.RUNNING_get()),
    ERROR(AudioLibJNI.ERROR_get());

    private final int value;

    EngineState(int value) {
        this.value = value;
    }

    /**
     * Linear search over the constants. An unknown number throws IllegalArgumentException rather
     * than returning null, and if two constants shared a number the first one declared would win.
     */
    public static EngineState fromValue(int value) {
        for (EngineState state : values()) {
            if (state.value == value) {
                return state;
            }
        }
        throw new IllegalArgumentException("No engine state with value " + value);
    }
}
