/*
 * Wraps a single byte so it can be passed as an observed value object.
 */
package display;

public class ByteValue {
    public final byte value;

    public ByteValue(byte value) {
        this.value = value;
    }
}
