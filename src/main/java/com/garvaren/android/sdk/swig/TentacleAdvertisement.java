/*
 * Gives read-only access to the fields of one native advertisement record. Each getter passes the
 * handle and this wrapper to tentaclelibJNI and returns the field unchanged. Instances returned by
 * TentacleDevice.getAdvertisement do not own their record, so releasing them never frees it; only
 * a wrapper built with ownMemory true deletes it. The nested timecode comes back as another
 * non-owning wrapper.
 */
package com.garvaren.android.sdk.swig;

public class TentacleAdvertisement {
  /**
   * Address of the native record; it is zero once the wrapper has been released.
   */
  private transient long handle;
  /**
   * True only when this wrapper must delete the record; it is cleared before deletion so the
   * record is deleted at most once.
   */
  protected transient boolean owned;

  protected TentacleAdvertisement(long handle, boolean ownMemory) {
    this.owned = ownMemory;
    this.handle = handle;
  }

  /**
   * Lets other wrappers pass this record to native calls; a null wrapper maps to 0 rather than
   * throwing.
   */
  public static long getHandle(TentacleAdvertisement advertisement) {
    return (advertisement == null) ? 0 : advertisement.handle;
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void finalize() {
    release();
  }

  /**
   * Synchronized so that finalize and an explicit call cannot both delete the record; a non-owning
   * wrapper only forgets its handle.
   */
  public synchronized void release() {
    if (handle != 0) {
      if (owned) {
        owned = false;
        tentaclelibJNI.delete_TentacleAdvertisement(handle);
      }
      handle = 0;
    }
  }

  /**
   * Wraps a native pointer into this record without taking ownership, so the timecode must not be
   * used after this record is freed; a zero pointer gives null.
   */
  public TentacleTimecode getTimecode() {
    long cPtr = tentaclelibJNI.TentacleAdvertisement_timecode_get(handle, this);
    return (cPtr == 0) ? null : new TentacleTimecode(cPtr, false);
  }

  public boolean isValid() {
    return tentaclelibJNI.TentacleAdvertisement_valid_get(handle, this);
  }

  public short getVersion() {
    return tentaclelibJNI.TentacleAdvertisement_version_get(handle, this);
  }

  public int getWirelessSyncStatus() {
    return tentaclelibJNI.TentacleAdvertisement_wirelessSyncStatus_get(handle, this);
  }

  /**
   * Each call reads the flag's current native value, since nothing is cached on the Java side.
   */
  public boolean isWirelessSyncUpdateFlag() {
    return tentaclelibJNI.TentacleAdvertisement_wirelessSyncUpdateFlag_get(handle, this);
  }

  public byte getAudioInputPeakLevel() {
    return tentaclelibJNI.TentacleAdvertisement_audioInputPeakLevel_get(handle, this);
  }

  public int getAudioLevel() {
    return tentaclelibJNI.TentacleAdvertisement_audioLevel_get(handle, this);
  }

  public int getAudioMediaIndex() {
    return tentaclelibJNI.TentacleAdvertisement_audioMediaIndex_get(handle, this);
  }

  public long getAudioRecordingTime() {
    return tentaclelibJNI.TentacleAdvertisement_audioRecordingTime_get(handle, this);
  }

  public short getBattery() {
    return tentaclelibJNI.TentacleAdvertisement_battery_get(handle, this);
  }

  public boolean isCharging() {
    return tentaclelibJNI.TentacleAdvertisement_charging_get(handle, this);
  }

  public boolean isClipped() {
    return tentaclelibJNI.TentacleAdvertisement_clipped_get(handle, this);
  }

  public boolean isConnectable() {
    return tentaclelibJNI.TentacleAdvertisement_connectable_get(handle, this);
  }

  public int getDeviceStateSyncE() {
    return tentaclelibJNI.TentacleAdvertisement_deviceStateSyncE_get(handle, this);
  }

  public int getDeviceStateTrackE() {
    return tentaclelibJNI.TentacleAdvertisement_deviceStateTrackE_get(handle, this);
  }

  public boolean isDropFrame() {
    return tentaclelibJNI.TentacleAdvertisement_dropFrame_get(handle, this);
  }

  public boolean isFloatAudio() {
    return tentaclelibJNI.TentacleAdvertisement_floatAudio_get(handle, this);
  }

  public int getFrameRateInt() {
    return tentaclelibJNI.TentacleAdvertisement_frameRateInt_get(handle, this);
  }

  public boolean isGreenMode() {
    return tentaclelibJNI.TentacleAdvertisement_greenMode_get(handle, this);
  }

  public short getIcon() {
    return tentaclelibJNI.TentacleAdvertisement_icon_get(handle, this);
  }

  public String getIdentifier() {
    return tentaclelibJNI.TentacleAdvertisement_identifier_get(handle, this);
  }

  public boolean isLimiterEnabled() {
    return tentaclelibJNI.TentacleAdvertisement_limiterEnabled_get(handle, this);
  }

  public boolean isLimiterEngaged() {
    return tentaclelibJNI.TentacleAdvertisement_limiterEngaged_get(handle, this);
  }

  public boolean isLowCutEnabled() {
    return tentaclelibJNI.TentacleAdvertisement_lowCutEnabled_get(handle, this);
  }

  public String getName() {
    return tentaclelibJNI.TentacleAdvertisement_name_get(handle, this);
  }

  public boolean isNtsc() {
    return tentaclelibJNI.TentacleAdvertisement_ntsc_get(handle, this);
  }

  public int getProductId() {
    return tentaclelibJNI.TentacleAdvertisement_productId_get(handle, this);
  }

  public short getRemainingRecordTime() {
    return tentaclelibJNI.TentacleAdvertisement_remainingRecordTime_get(handle, this);
  }

  /**
   * Returned as a signed byte, so the value range is -128 to 127.
   */
  public byte getRssi() {
    return tentaclelibJNI.TentacleAdvertisement_rssi_get(handle, this);
  }

}
