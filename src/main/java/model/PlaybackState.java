/*
 * Immutable playback state; each with-method returns a new instance, so callers must keep the
 * returned value.
 */
package model;

/**
 * A recorder's playback: state (-1 unknown, 0 stopped, 1 playing, 2 paused, 3/4 other stopped
 * states), direction ("mode": 0 forward, 1 backward) and speed ("button": 0 halted, 1..7). The
 * playback command of the device takes {mode, button}.
 */
public class PlaybackState {
    private final int state;
    private final byte mode;
    private final byte button;

    public PlaybackState(int state) {
        // A reported state starts in the forward direction; only state 1 gets speed 1, and every
        // other state gets speed 0.
        this(state, (byte) 0, (byte) (state == 1 ? 1 : 0));
    }

    private PlaybackState(int state, byte mode, byte button) {
        this.state = state;
        this.mode = mode;
        this.button = button;
    }

    /** Command 0 plays at normal speed, 1 pauses; the direction is kept. */
    public PlaybackState withCommand(byte command) {
        // Any command other than 0 pauses, giving state 2 with speed 0.
        return command == 0 ? new PlaybackState(1, mode, (byte) 1) : new PlaybackState(2, mode, (byte) 0);
    }

    public PlaybackState withModeToggled() {
        // XOR flips 0 and 1; other mode values pair up the same way, such as 2 and 3.
        return new PlaybackState(state, (byte) (mode ^ 1), button);
    }

    /** As the device reports it. */
    public PlaybackState withSpeed(byte speed, byte direction) {
        // The parameters arrive as speed then direction but are stored as mode then button.
        return new PlaybackState(state, direction, speed);
    }

    public byte getMode() {
        return mode;
    }

    public byte getButton() {
        return button;
    }

    public int getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == 1;
    }
}
