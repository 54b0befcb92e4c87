/*
 * Mutable media state of a recorder; isPlaying holds for every state from 1 up, and not for -1 or
 * 0.
 */
package model;

/** Media on a Track E: state -1 unknown, 0 stopped, 1 playing, 2 halted, 3 forward and 4 reverse at a speed. */
public class MediaState {
    public int state;
    public byte direction;
    public byte speed = 1;

    public MediaState(int state) {
        this.state = state;
    }

    public boolean isPlaying() {
        return state >= 1;
    }
}
