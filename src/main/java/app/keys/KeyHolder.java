/*
 * Keeps one sync run's shared state as statics: process-wide flags and a single key byte that
 * regenerateKey replaces.
 */
package app.keys;

import java.security.SecureRandom;

/**
 * State of one wireless sync run: the one-byte key that the master and its slaves share, and the
 * run's flags.
 */
public class KeyHolder {

    /** A run is in progress. */
    public static boolean active;
    /** The run has finished and its reset is scheduled. */
    public static boolean resetScheduled;
    /** "Only red mode": primaries are marked without being connected. */
    public static boolean onlyRedMode;
    /** A master has been selected, so the next devices become slaves. */
    public static boolean masterSelected;

    /**
     * Holds the key handed to the master and all its slaves until the next regeneration.
     */
    private static byte key;

    public static void regenerateKey() {
        byte[] random = new byte[1];
        // A single random byte gives 256 possible keys.
        new SecureRandom().nextBytes(random);
        key = random[0];
    }

    /**
     * Every caller gets the same byte until regenerateKey runs again.
     */
    public static byte getKey() {
        return key;
    }
}
