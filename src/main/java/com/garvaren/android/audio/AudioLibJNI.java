package com.garvaren.android.audio;

/**
 * Static native entry points. Each instance call takes the raw native handle and also the Java
 * wrapper object that holds it.
 */
public class AudioLibJNI {
  public final static native long new_TentacleAudioEngine(int jarg1);
  public final static native void delete_TentacleAudioEngine(long jarg1);
  public final static native int TentacleAudioEngine_getBufferUnderruns(long jarg1, TentacleAudioEngine jarg2);
  public final static native int TentacleAudioEngine_getOpusBitrate(long jarg1, TentacleAudioEngine jarg2);
  public final static native int TentacleAudioEngine_getState(long jarg1, TentacleAudioEngine jarg2);
  public final static native boolean TentacleAudioEngine_isAcceptData(long jarg1, TentacleAudioEngine jarg2);
  public final static native boolean TentacleAudioEngine_startAudioEngine(long jarg1, TentacleAudioEngine jarg2);
  public final static native void TentacleAudioEngine_stopAudioEngine(long jarg1, TentacleAudioEngine jarg2);
  public final static native boolean TentacleAudioEngine_write(long jarg1, TentacleAudioEngine jarg2, byte[] jarg3, int jarg4, boolean jarg5);
  /**
   * The engine state values come from the native library, not from Java constants, so they always
   * match the native side.
   */
  public final static native int UNINITIALIZED_get();
  public final static native int INITIALIZED_get();
  public final static native int STOPPED_get();
  public final static native int STARTING_get();
  public final static native int STOPPING_get();
  public final static native int TUNING_get();
  public final static native int RUNNING_get();
  public final static native int ERROR_get();

  static {
    // The load error is logged and then rethrown, so static initialization fails and every later
    // use of this class fails too.
    try {
        System.loadLibrary("audio-lib");
    } catch (UnsatisfiedLinkError e) {
      System.err.println("Native code library failed to load. \n" + e);
      throw e;
    }
  }
}
