/*
 * Wraps a native timecode record whose fields can be read and written in place, with each accessor
 * forwarding the handle and this wrapper to tentaclelibJNI. The public constructor allocates and
 * owns a new record. The instances returned by TentacleDevice and TentacleAdvertisement are
 * non-owning views, so their setters change the record inside that parent.
 */
package com.garvaren.android.sdk.swig;

public class TentacleTimecode {
  private transient long handle;
  protected transient boolean owned;

  protected TentacleTimecode(long handle, boolean ownMemory) {
    this.owned = ownMemory;
    this.handle = handle;
  }

  public static long getHandle(TentacleTimecode timecode) {
    return (timecode == null) ? 0 : timecode.handle;
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void finalize() {
    release();
  }

  /**
   * Deletes only an owned record; calling release on a view returned by a parent leaves the
   * parent's data intact.
   */
  public synchronized void release() {
    if (handle != 0) {
      if (owned) {
        owned = false;
        tentaclelibJNI.delete_TentacleTimecode(handle);
      }
      handle = 0;
    }
  }

  public TentacleTimecode() {
    this(tentaclelibJNI.new_TentacleTimecode(), true);
  }

  public short getFrame() {
    return tentaclelibJNI.TentacleTimecode_frame_get(handle, this);
  }

  /**
   * Writes straight into the native record; Java does no range check.
   */
  public void setFrame(short value) {
    tentaclelibJNI.TentacleTimecode_frame_set(handle, this, value);
  }

  public short getHour() {
    return tentaclelibJNI.TentacleTimecode_hour_get(handle, this);
  }

  public void setHour(short value) {
    tentaclelibJNI.TentacleTimecode_hour_set(handle, this, value);
  }

  /**
   * Returned as a long, while hour, minute, second and frame are shorts.
   */
  public long getMicrosecond() {
    return tentaclelibJNI.TentacleTimecode_microsecond_get(handle, this);
  }

  public void setMicrosecond(long value) {
    tentaclelibJNI.TentacleTimecode_microsecond_set(handle, this, value);
  }

  public short getMinute() {
    return tentaclelibJNI.TentacleTimecode_minute_get(handle, this);
  }

  public void setMinute(short value) {
    tentaclelibJNI.TentacleTimecode_minute_set(handle, this, value);
  }

  public double getReceivedTimestamp() {
    return tentaclelibJNI.TentacleTimecode_receivedTimestamp_get(handle, this);
  }

  public void setReceivedTimestamp(double value) {
    tentaclelibJNI.TentacleTimecode_receivedTimestamp_set(handle, this, value);
  }

  public short getSecond() {
    return tentaclelibJNI.TentacleTimecode_second_get(handle, this);
  }

  public void setSecond(short value) {
    tentaclelibJNI.TentacleTimecode_second_set(handle, this, value);
  }

}
