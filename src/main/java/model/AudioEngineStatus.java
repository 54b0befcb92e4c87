/*
 * Adds nothing to ErrorStatus; isError is true when any of the codes is nonzero.
 */
package model;

/**
 * The status of the Track E's audio engine (six codes, all 0 when it runs without error).
 */
public class AudioEngineStatus extends ErrorStatus {
    public AudioEngineStatus(byte[] codes) {
        super(codes);
    }
}
