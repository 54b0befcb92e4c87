package app.usb;

public class KeyVerifier {

    public static byte[] fillRandom() {
        return new byte[16];
    }

    public static boolean verify(byte[] answer) {
        return false;
    }
}
