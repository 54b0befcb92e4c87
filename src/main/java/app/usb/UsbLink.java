package app.usb;

import com.belrilix.sync.setup.activity.MainActivity;

public class UsbLink {

    public UsbLink(MainActivity activity) {
    }

    public void send(int command, byte[] payload, int length) {
    }

    public void close() {
    }
}
