package model;

/**
 * The status of the Track E's audio engine (six codes, all 0 when it runs without error).
 */
public class PlaybackInfo extends ErrorStatus {
    public PlaybackInfo(byte[] codes) {
        super(codes);
    }
}
