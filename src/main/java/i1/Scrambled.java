/*
 * Holds two shared constants, a byte array and a string, both empty.
 */
package i1;

/** Hidden strings of the given code: not decoded here, so empty. */
public class Scrambled {
    public static final byte[] bytes = {};
    public static final String text = "";
}
