/*
 * Immutable description of a timecode rate, made of nominal frames per second plus NTSC and
 * drop-frame flags; equals compares all three.
 */
package timecode.sync;

public class FrameRate {
	private int fps;
	private boolean ntsc;
	private boolean dropFrame;

	public FrameRate(int fps, boolean isNtsc, boolean isDropFrame) {
		this.fps = fps;
		ntsc = isNtsc;
		dropFrame = isDropFrame;
	}

	public int getFps() {
		return fps;
	}

	public boolean isDropFrame() {
		return dropFrame;
	}

	public boolean isNtsc() {
		return ntsc;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (!(o instanceof FrameRate)) {
			return false;
		} else {
			FrameRate frameRate = (FrameRate) o;
			if (frameRate.isDropFrame() != dropFrame || frameRate.isNtsc() != ntsc || frameRate.getFps() != fps) {
				return false;
			}
			return true;
		}
	}

	/**
	 * Labels by nominal fps: 24 NTSC gives 23.98, 30 NTSC drop gives 29.97 DF, 25 gives 25.00
	 * whatever the flags, and any other fps gives an empty string.
	 */
	@Override
	public String toString() {
		switch (fps) {
			case 24:
				return ntsc ? "23.98" : "24.00";

			case 25:
				return ntsc ? "25.00" : "25.00";

			case 30:
				return ntsc ? dropFrame ? "29.97 DF" : "29.97" : "30.00";
		}

		return "";
	}
}
