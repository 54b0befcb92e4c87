/*
 * Sends a header-only frame with the given command each time it runs, through the link
 * MainActivity holds at that moment. A run without a link does nothing.
 */
package app.usb;

import com.belrilix.sync.setup.activity.MainActivity;

/**
 * A repeating poll: sends one read command without payload over the current USB link, if any.
 */
public class UsbSendTask implements Runnable {

    private final int command;

    public UsbSendTask(int command) {
        this.command = command;
    }

    @Override
    public void run() {
        UsbLink connection = MainActivity.getConnection();
        if (connection != null) {
            connection.send(command, null, 0);
        }
    }
}
