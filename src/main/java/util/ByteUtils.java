/*
 * Converts between bytes and numbers for the device protocol. Floats go as 4 little-endian bytes
 * and bytes are read as unsigned ints. Byte arrays become a long with the most significant byte
 * first, and reverseBytes serves little-endian input. All methods are static and return new
 * values.
 */
package util;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Byte conversions for the device protocol: floats go as 4 bytes little endian.
 */
public class ByteUtils {

    public static float bytesToFloat(byte[] bytes, int offset, int length) {
        // Reads 4 bytes from offset. A length under 4 throws BufferUnderflowException, and an
        // offset or length past the array throws IndexOutOfBoundsException.
        return ByteBuffer.wrap(bytes, offset, length).order(ByteOrder.LITTLE_ENDIAN).getFloat();
    }

    public static byte[] floatToBytes(float value) {
        return ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(value).array();
    }

    /** Big endian: the first byte is the most significant. */
    public static long bytesToLong(byte[] bytes) {
        long value = 0;
        for (byte b : bytes) {
            // Masking keeps a negative byte from sign-extending: {0x01, 0xFF} gives 0x1FF = 511,
            // not -1. An empty array gives 0, and past 8 bytes the leading ones are shifted out.
            value = value << 8 | (b & 0xFF);
        }
        return value;
    }

    public static byte[] reverseBytes(byte[] bytes) {
        // Fills a new array and leaves the input as it is, so bytesToLong(reverseBytes(b)) reads b
        // little endian.
        byte[] reversed = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            reversed[i] = bytes[bytes.length - 1 - i];
        }
        return reversed;
    }

    public static int toUnsignedInt(byte value) {
        // -1 (0xFF) becomes 255, so results run from 0 to 255.
        return value & 0xFF;
    }

    /** The low 8 bits: 255 becomes -1. */
    public static byte toByte(int value) {
        return (byte) value;
    }
}
