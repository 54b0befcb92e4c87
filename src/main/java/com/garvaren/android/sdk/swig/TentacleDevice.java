/*
 * Owns one native device created by the public constructor and hands out non-owning views of its
 * advertisement and timecode. Those views point into the device and stay valid only while it is
 * alive.
 */
package com.garvaren.android.sdk.swig;

public class TentacleDevice {
  private transient long handle;
  protected transient boolean owned;

  protected TentacleDevice(long handle, boolean ownMemory) {
    this.owned = ownMemory;
    this.handle = handle;
  }

  /**
   * Protected, unlike the other wrappers' getHandle, so only this package and subclasses can read
   * the raw handle.
   */
  protected static long getHandle(TentacleDevice device) {
    return (device == null) ? 0 : device.handle;
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void finalize() {
    release();
  }

  public synchronized void release() {
    if (handle != 0) {
      if (owned) {
        owned = false;
        tentaclelibJNI.delete_TentacleDevice(handle);
      }
      handle = 0;
    }
  }

  public TentacleDevice() {
    this(tentaclelibJNI.new_TentacleDevice(), true);
  }

  public TentacleAdvertisement getAdvertisement() {
    long cPtr = tentaclelibJNI.TentacleDevice_advertisement_get(handle, this);
    return (cPtr == 0) ? null : new TentacleAdvertisement(cPtr, false);
  }

  public TentacleTimecode getTimecode() {
    long cPtr = tentaclelibJNI.TentacleDevice_timecode_get(handle, this);
    return (cPtr == 0) ? null : new TentacleTimecode(cPtr, false);
  }

}
