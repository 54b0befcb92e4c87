/*
 * Times work to second boundaries of the system clock. run spins until the millisecond field reads
 * 0 or 999, then posts message 1 to a main-thread Handler. It spins again to the next such reading
 * and posts message 2.
 */
package timecode.sync;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belrilix.sync.setup.activity.MainActivity;

import java.util.Calendar;

public class SyncTimer implements Runnable {
	/**
	 * Shared by all instances; each constructor overwrites it, and the handler calls the one
	 * stored last.
	 */
	private static MainActivity activity;

	private static Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			if (1 == msg.what) {
				if (MainActivity.incrementingTimecode)
					activity.sendTimecodeBuffer();
				else
					activity.sendCurrentTime();
			} else if (2 == msg.what) {
				activity.advanceTimecode();
			}

		}
	};

	public SyncTimer(MainActivity activity) {
		SyncTimer.activity = activity;
	}

	@Override
	public void run() {
		// busy-wait until the millisecond field is a multiple of 999
		while (Calendar.getInstance().get(Calendar.MILLISECOND) % 999 != 0) {
		}
		handler.obtainMessage(1).sendToTarget();
		while (Calendar.getInstance().get(Calendar.MILLISECOND) % 999 != 0) {
		}
		handler.obtainMessage(2).sendToTarget();

	}

}
