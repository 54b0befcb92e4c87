/*
 * Both numbers start at 65535, meaning none; a suffix index of 0 maps to 'A' and 25 maps to 'Z'.
 */
package model;

/** Numbers (0xFFFF none) and suffixes (indexes into suffixChars) of the recording and playback files. */
public class TrackInfo {
    public int fileNumber = 65535;
    public int fileSuffix;
    public int recordingNumber = 65535;
    public int recordingSuffix;
    public char[] suffixChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ".toCharArray();
}
