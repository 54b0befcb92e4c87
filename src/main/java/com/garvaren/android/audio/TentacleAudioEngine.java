/*
 * Wraps one audio engine that AudioLibJNI creates and identifies by a long handle, and every call
 * passes that handle together with this wrapper. The engine decodes the frames given to write and
 * reports its state, bitrate and underruns. write only accepts data after startAudioEngine has
 * succeeded.
 */
package com.garvaren.android.audio;

import engine.EngineState;

public class TentacleAudioEngine {
  private transient long handle;
  protected transient boolean owned;

  protected TentacleAudioEngine(long handle, boolean ownMemory) {
    this.owned = ownMemory;
    this.handle = handle;
  }

  @Override
  @SuppressWarnings("deprecation")
  protected void finalize() {
    release();
  }

  /**
   * The engine is freed only when this wrapper owns it. Clearing owned first and then zeroing the
   * handle makes repeated calls, including the one from finalize, do nothing.
   */
  public synchronized void release() {
    if (handle != 0) {
      if (owned) {
        owned = false;
        AudioLibJNI.delete_TentacleAudioEngine(handle);
      }
      handle = 0;
    }
  }

  public TentacleAudioEngine(int connection_type) {
    this(AudioLibJNI.new_TentacleAudioEngine(connection_type), true);
  }

  public int getBufferUnderruns() {
    return AudioLibJNI.TentacleAudioEngine_getBufferUnderruns(handle, this);
  }

  public int getOpusBitrate() {
    return AudioLibJNI.TentacleAudioEngine_getOpusBitrate(handle, this);
  }

  public EngineState getState() {
    return EngineState.fromValue(AudioLibJNI.TentacleAudioEngine_getState(handle, this));
  }

  public boolean isAcceptData() {
    return AudioLibJNI.TentacleAudioEngine_isAcceptData(handle, this);
  }

  public boolean startAudioEngine() {
    return AudioLibJNI.TentacleAudioEngine_startAudioEngine(handle, this);
  }

  public void stopAudioEngine() {
    AudioLibJNI.TentacleAudioEngine_stopAudioEngine(handle, this);
  }

  /**
   * Returns false unless the engine is tuning or running and data_capacity is at least 3.
   */
  public boolean write(byte[] data, int data_capacity, boolean skip_if_decode_fails) {
    return AudioLibJNI.TentacleAudioEngine_write(handle, this, data, data_capacity, skip_if_decode_fails);
  }

}
