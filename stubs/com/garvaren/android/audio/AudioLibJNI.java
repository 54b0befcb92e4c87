package com.garvaren.android.audio;

import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioTrack;

import io.github.jaredmdobson.concentus.OpusDecoder;
import io.github.jaredmdobson.concentus.OpusException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native audio library "audio-lib" (which cannot load here): its entry points in
 * Java. An engine plays the Track E's monitoring stream. Each frame written to it is
 * {sequence number (2 bytes, little endian), one Opus packet (48 kHz, mono, 20 ms)}; the packet is
 * decoded with Concentus (pure-Java Opus, from Maven Central) and the PCM goes to an AudioTrack
 * (connection type 0: loudspeaker, media usage; 1: earpiece, voice-call usage). It reports its
 * state (TUNING until PREBUFFER_FRAMES are queued, then RUNNING), the bitrate of the last packet
 * in kbit/s (its size over its duration) and the buffer underruns: the 20 ms slots the track had
 * nothing for (sequence numbers that never came, packets that could not be decoded).
 *
 * Static native entry points. Each instance call takes the raw native handle and also the Java
 * wrapper object that holds it.
 */
public class AudioLibJNI {
  private static final int SAMPLE_RATE = 48000;
  private static final int PREBUFFER_FRAMES = 3;
  private static final Map<Long, Engine> engines = new ConcurrentHashMap<>();
  private static final AtomicLong handles = new AtomicLong();

  private static final class Engine {
    final int connectionType;
    volatile int state = INITIALIZED_get();
    OpusDecoder decoder;
    AudioTrack track;
    int bitrate, underruns, queued, expected = -1;

    Engine(int connectionType) {
      this.connectionType = connectionType;
    }

    synchronized boolean start() {
      state = STARTING_get();
      try {
        decoder = new OpusDecoder(SAMPLE_RATE, 1);
        track = new AudioTrack.Builder()
            .setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(connectionType == 1 ? AudioAttributes.USAGE_VOICE_COMMUNICATION : AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
            .setAudioFormat(new AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setSampleRate(SAMPLE_RATE).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build())
            .setTransferMode(AudioTrack.MODE_STREAM)
            .setBufferSizeInBytes(SAMPLE_RATE * 2 / 5)
            .build();
        track.play();
      } catch (OpusException | RuntimeException e) {
        state = ERROR_get();
        return false;
      }
      queued = 0;
      expected = -1;
      state = TUNING_get();
      return true;
    }

    synchronized void stop() {
      if (track != null) {
        state = STOPPING_get();
        track.stop();
        track.release();
        track = null;
        state = STOPPED_get();
      }
    }

    synchronized boolean write(byte[] data, int length, boolean skipIfDecodeFails) {
      if ((state != TUNING_get() && state != RUNNING_get()) || length < 3) {
        return false;
      }
      int sequence = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
      if (expected >= 0) {
        underruns += (sequence - expected) & 0xFFFF;
      }
      expected = (sequence + 1) & 0xFFFF;
      short[] pcm = new short[SAMPLE_RATE / 50];
      int samples;
      try {
        samples = decoder.decode(data, 2, length - 2, pcm, 0, pcm.length, false);
      } catch (OpusException e) {
        if (!skipIfDecodeFails) {
          state = ERROR_get();
          return false;
        }
        underruns++;
        return true;
      }
      byte[] bytes = new byte[samples * 2];
      for (int i = 0; i < samples; i++) {
        bytes[2 * i] = (byte) pcm[i];
        bytes[2 * i + 1] = (byte) (pcm[i] >> 8);
      }
      track.write(bytes, 0, bytes.length, AudioTrack.WRITE_NON_BLOCKING);
      bitrate = (length - 2) * 8 * SAMPLE_RATE / samples / 1000;
      if (++queued >= PREBUFFER_FRAMES) {
        state = RUNNING_get();
      }
      return true;
    }
  }

  private static Engine engine(long handle) {
    Engine engine = engines.get(handle);
    if (engine == null) {
      throw new IllegalStateException("no audio engine " + handle);
    }
    return engine;
  }

  public final static long new_TentacleAudioEngine(int connectionType) {
    long handle = handles.incrementAndGet();
    engines.put(handle, new Engine(connectionType));
    return handle;
  }
  public final static void delete_TentacleAudioEngine(long handle) {
    Engine engine = engines.remove(handle);
    if (engine != null) {
      engine.stop();
    }
  }
  public final static int TentacleAudioEngine_getBufferUnderruns(long handle, TentacleAudioEngine wrapper) {
    return engine(handle).underruns;
  }
  public final static int TentacleAudioEngine_getOpusBitrate(long handle, TentacleAudioEngine wrapper) {
    return engine(handle).bitrate;
  }
  public final static int TentacleAudioEngine_getState(long handle, TentacleAudioEngine wrapper) {
    return engine(handle).state;
  }
  public final static boolean TentacleAudioEngine_isAcceptData(long handle, TentacleAudioEngine wrapper) {
    int state = engine(handle).state;
    return state == TUNING_get() || state == RUNNING_get();
  }
  public final static boolean TentacleAudioEngine_startAudioEngine(long handle, TentacleAudioEngine wrapper) {
    return engine(handle).start();
  }
  public final static void TentacleAudioEngine_stopAudioEngine(long handle, TentacleAudioEngine wrapper) {
    engine(handle).stop();
  }
  public final static boolean TentacleAudioEngine_write(long handle, TentacleAudioEngine wrapper, byte[] data, int length, boolean skipIfDecodeFails) {
    return engine(handle).write(data, length, skipIfDecodeFails);
  }
  /**
   * The engine state values come from the library, not from Java constants elsewhere, so they
   * always match the engine's.
   */
  public final static int UNINITIALIZED_get() { return 0; }
  public final static int INITIALIZED_get() { return 1; }
  public final static int STOPPED_get() { return 2; }
  public final static int STARTING_get() { return 3; }
  public final static int STOPPING_get() { return 4; }
  public final static int TUNING_get() { return 5; }
  public final static int RUNNING_get() { return 6; }
  public final static int ERROR_get() { return 7; }
}
