package timecode.sync;

/**
 * Global, static device-screen state; starts with no link at 25 fps, non-NTSC, non-drop.
 */
public final class SyncState {
    /**
     * Stays 0 until a valid mode is set.
     */
    private static int mode;
	// 0 = no link, 1 = USB link, 2 = BLE link
	private static byte state;
	private static byte offset;
	private static FrameRate frameRate;

	static {
		state = 0;
		frameRate = new FrameRate(25, false, false);
	}

	// only modes 1 to 4 are accepted
	public static void setMode(int newMode) {
		// Any other value leaves the current mode unchanged.
		if(newMode == 1
                || newMode == 2
                || newMode == 3
                || newMode == 4){
			mode = newMode;}
	}

	public static byte getState() {
		return state;
	}

	public static boolean isDropFrame() {
		return frameRate.isDropFrame();
	}

	public static FrameRate getFrameRate() {
		return frameRate;
	}

	public static int getFps() {
		return frameRate.getFps();
	}

	public static boolean isNtsc() {
		return frameRate.isNtsc();
	}

	public static int getMode() {
		return mode;
	}

	public static boolean isBleConnected() {
		return state == 2;
	}

	public static boolean isUsbConnected() {
		return state == 1;
	}

	public static boolean isDisconnected() {
		return state == 0;
	}

	public static byte getOffset() {
		return offset;
	}

	public static void setState(byte newState) {
		// Not validated; a value outside 0-2 makes isDisconnected, isUsbConnected and isBleConnected all false.
		state = newState;
	}

	public static void setOffset(byte newOffset) {
		offset = newOffset;
	}

	public static void setFrameRate(FrameRate newFrameRate) {
		frameRate = newFrameRate;
	}

}
