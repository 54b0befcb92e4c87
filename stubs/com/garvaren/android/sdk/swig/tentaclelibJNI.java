/*
 * Keeps Java objects for devices, advertisements and timecodes in one map under increasing long
 * handles, fills a device's advertisement and timecode from scan-record bytes, and answers the
 * wrappers' getters and setters by looking the handle up.
 */
package com.garvaren.android.sdk.swig;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the native device library behind the SWIG wrappers TentacleDevice,
 * TentacleAdvertisement and TentacleTimecode, written in Java because the native library is not
 * part of the tree and cannot load here. A handle (long) names a real Java object: a Device
 * (holding its latest Advertisement and its Timecode), an Advertisement or a Timecode. Every
 * advertisement field the callers read is parsed from scan-record bytes; RSSI and receive time
 * come from the scanner. The frame-rate and seconds-at-timestamp functions compute from their
 * inputs and are drop-frame aware.
 *
 * A scanner creates one {@code new TentacleDevice()} per device and hands it each scan record
 * through {@link #TentacleDeviceParseAdvertisement}. A device's advertisement and timecode
 * handles are 0 (the wrappers give null) until its first Tentacle advertisement.
 *
 * Scan record (ScanRecord.getBytes(): advertising packet, then scan response; AD = len, type, data):
 * <pre>
 *  0  02 01 06          flags
 *  3  03 03 0F 18       16-bit service UUID 0x180F (V1's scan filter)
 *  7  17 FF             manufacturer data, 22 bytes adv[0..21] (V1 reads bytes[9..] as adv):
 *     adv[0..1]  3F 04  marker (company id 0x043F)
 *     adv[2]     protocol version                                  version
 *     adv[3]     bit0 connectable                                  connectable
 *     adv[4]     device mode: bit7 green (V1 "primary"), bits5-4 mic mode,
 *                bits2-0 = 011 cable unplugged                     greenMode
 *     adv[5]     frame rate: bits0-5 fps, bit6 NTSC, bit7 drop     frameRateInt, ntsc, dropFrame
 *     adv[6..9]  hours, minutes, seconds, frames                   timecode
 *     adv[10]    sub-frame: time into the frame, 250 us steps      timecode microsecond
 *     adv[11]    fps of the timecode (copy of adv[5] bits0-5; V1 forwards it, not read here)
 *     -- newer devices (Sync E, Track E) --
 *     adv[12]    product id: 1 Sync E, 2 Track E                   productId
 *     adv[13]    device state (Track E: 0 off, 4 recording, ...)   deviceStateTrackE for product 2,
 *                                                                  else deviceStateSyncE
 *     adv[14]    audio level, 0..100 %                             audioLevel
 *     adv[15]    audio input peak level, dBFS (signed)             audioInputPeakLevel
 *     -- V1 again --
 *     adv[16]    bit7 charging, bits0-6 battery %                  charging, battery
 *     adv[17]    device icon (DeviceModel ordinal)                 icon
 *     adv[18]    bits0-1 wireless-sync status (V1)                 wirelessSyncStatus
 *                bit2 wireless-sync update, bit3 clipped, bit4 limiter enabled, bit5 limiter
 *                engaged, bit6 low cut, bit7 float audio           (the flags of the same names)
 *     adv[19..20] remaining record time, minutes, little endian    remainingRecordTime
 *     adv[21]    0
 * 31  scan response:
 *     n+1 09 name       complete local name, n <= 12 UTF-8 bytes   name
 *     0F FF 3F 04 id[6] media[2] rec[4]  manufacturer data: identifier (shown "AA:BB:CC:DD:EE:FF"),
 *                       audio media index and recording time in seconds, little endian
 *                                                                  identifier, audioMediaIndex,
 *                                                                  audioRecordingTime
 * </pre>
 * A record without a name or the second manufacturer data (passive scan) keeps those fields from
 * earlier records.
 */
public class tentaclelibJNI {

  static final class Timecode {
    short hour, minute, second, frame;
    long microsecond;
    double receivedTimestamp;
  }

  static final class Advertisement {
    long timecode;
    boolean valid, wirelessSyncUpdateFlag, charging, clipped, connectable, dropFrame, floatAudio,
        greenMode, limiterEnabled, limiterEngaged, lowCutEnabled, ntsc;
    short version, battery, icon, remainingRecordTime;
    int wirelessSyncStatus, audioLevel, audioMediaIndex, deviceStateSyncE, deviceStateTrackE,
        frameRateInt, productId;
    byte audioInputPeakLevel, rssi;
    long audioRecordingTime;
    String identifier = "", name = "";
  }

  static final class Device {
    long advertisement, timecode;
  }

  private static final Map<Long, Object> objects = new ConcurrentHashMap<>();
  private static final AtomicLong lastHandle = new AtomicLong();

  private static long put(Object object) {
    long handle = lastHandle.incrementAndGet();
    objects.put(handle, object);
    return handle;
  }

  private static Timecode timecodeAt(long handle) {
    return (Timecode) objects.get(handle);
  }

  private static Advertisement advertisementAt(long handle) {
    return (Advertisement) objects.get(handle);
  }

  private static Device deviceAt(long handle) {
    return (Device) objects.get(handle);
  }

  /**
   * The scanners' entry point: parses one scan record (layout above) into the device's
   * advertisement and timecode. rssi is the scan's RSSI, timestamp its receive time in seconds on
   * the elapsedRealtime clock (ScanResult.getTimestampNanos() / 1E09). Returns false, leaving the
   * device as it was, when the record holds no Tentacle advertisement.
   */
  public static boolean TentacleDeviceParseAdvertisement(TentacleDevice device, byte[] scanRecord, int rssi,
                                                         double timestamp) {
    byte[] main = null, extra = null;
    String name = null;
    for (int i = 0; i + 1 < scanRecord.length && scanRecord[i] != 0; i += (scanRecord[i] & 0xFF) + 1) {
      int end = i + 1 + (scanRecord[i] & 0xFF);
      if (end > scanRecord.length) {
        break;
      }
      byte[] data = Arrays.copyOfRange(scanRecord, i + 2, end);
      int type = scanRecord[i + 1] & 0xFF;
      if (type == 0x09 || type == 0x08) {
        name = new String(data, StandardCharsets.UTF_8);
      } else if (type == 0xFF && data.length >= 2 && data[0] == 0x3F && data[1] == 0x04) {
        if (main == null) {
          main = data;
        } else {
          extra = data;
        }
      }
    }
    if (main == null || main.length < 21) {
      return false;
    }
    Device target = deviceAt(TentacleDevice.getHandle(device));
    if (target.advertisement == 0) {
      Advertisement created = new Advertisement();
      created.timecode = target.timecode = put(new Timecode());
      target.advertisement = put(created);
    }
    Advertisement advertisement = advertisementAt(target.advertisement);
    Timecode timecode = timecodeAt(advertisement.timecode);
    advertisement.valid = true;
    advertisement.version = (short) (main[2] & 0xFF);
    advertisement.connectable = (main[3] & 0x01) != 0;
    advertisement.greenMode = (main[4] & 0x80) != 0;
    advertisement.frameRateInt = main[5] & 0x3F;
    advertisement.ntsc = (main[5] & 0x40) != 0;
    advertisement.dropFrame = (main[5] & 0x80) != 0;
    timecode.hour = main[6];
    timecode.minute = main[7];
    timecode.second = main[8];
    timecode.frame = main[9];
    timecode.microsecond = (main[10] & 0xFF) * 250L;
    timecode.receivedTimestamp = timestamp;
    advertisement.productId = main[12] & 0xFF;
    if (advertisement.productId == 2) {
      advertisement.deviceStateTrackE = main[13] & 0xFF;
    } else {
      advertisement.deviceStateSyncE = main[13] & 0xFF;
    }
    advertisement.audioLevel = main[14] & 0xFF;
    advertisement.audioInputPeakLevel = main[15];
    advertisement.charging = (main[16] & 0x80) != 0;
    advertisement.battery = (short) (main[16] & 0x7F);
    advertisement.icon = (short) (main[17] & 0xFF);
    advertisement.wirelessSyncStatus = main[18] & 0x03;
    advertisement.wirelessSyncUpdateFlag = (main[18] & 0x04) != 0;
    advertisement.clipped = (main[18] & 0x08) != 0;
    advertisement.limiterEnabled = (main[18] & 0x10) != 0;
    advertisement.limiterEngaged = (main[18] & 0x20) != 0;
    advertisement.lowCutEnabled = (main[18] & 0x40) != 0;
    advertisement.floatAudio = (main[18] & 0x80) != 0;
    advertisement.remainingRecordTime = (short) ((main[19] & 0xFF) | (main[20] & 0xFF) << 8);
    advertisement.rssi = (byte) rssi;
    if (name != null) {
      advertisement.name = name;
    }
    if (extra != null && extra.length >= 14) {
      advertisement.identifier = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
          extra[2], extra[3], extra[4], extra[5], extra[6], extra[7]);
      advertisement.audioMediaIndex = (extra[8] & 0xFF) | (extra[9] & 0xFF) << 8;
      advertisement.audioRecordingTime = (extra[10] & 0xFFL) | (extra[11] & 0xFFL) << 8 | (extra[12] & 0xFFL) << 16
          | (extra[13] & 0xFFL) << 24;
    }
    return true;
  }

  /**
   * Frames per second of the advertised rate: the integer rate, slowed by 1000/1001 when NTSC or
   * drop frame is set (24 NTSC gives 23.976, 30 drop frame 29.97). 0 for a null advertisement.
   */
  public static double TentacleAdvertisementGetFrameRate(long handle, TentacleAdvertisement wrapper) {
    if (handle == 0) {
      return 0;
    }
    Advertisement advertisement = advertisementAt(handle);
    return (advertisement.ntsc || advertisement.dropFrame) ? advertisement.frameRateInt * 1000.0 / 1001.0
        : advertisement.frameRateInt;
  }

  /**
   * The timecode's position in seconds at timestamp (same clock as its receivedTimestamp): the
   * label's frame number over frameRate, plus the time into the frame and the time since receipt.
   * Drop frame skips 2 frame numbers per minute (4 at 59.94) except every tenth minute, so
   * 00:10:00;00 at 29.97 is 600.0 s, while non-drop 00:10:00:00 at 29.97 is 600.6 s. 0 for a null
   * timecode.
   */
  public static double TentacleTimecodeSecondsAtTimestamp(long handle, TentacleTimecode wrapper, double frameRate,
                                                          boolean dropFrame, double timestamp) {
    if (handle == 0) {
      return 0;
    }
    Timecode timecode = timecodeAt(handle);
    long nominal = Math.round(frameRate);
    long drop = dropFrame ? nominal / 15 : 0;
    long minutes = timecode.hour * 60L + timecode.minute;
    long frameNumber = (minutes * 60 + timecode.second) * nominal + timecode.frame - drop * (minutes - minutes / 10);
    return frameNumber / frameRate + timecode.microsecond / 1E06 + (timestamp - timecode.receivedTimestamp);
  }

  public static long new_TentacleDevice() {
    return put(new Device());
  }

  public static void delete_TentacleDevice(long handle) {
    Device device = (Device) objects.remove(handle);
    objects.remove(device.advertisement);
    objects.remove(device.timecode);
  }

  public static long TentacleDevice_advertisement_get(long handle, TentacleDevice wrapper) {
    return deviceAt(handle).advertisement;
  }

  public static long TentacleDevice_timecode_get(long handle, TentacleDevice wrapper) {
    return deviceAt(handle).timecode;
  }

  public static void delete_TentacleAdvertisement(long handle) {
    objects.remove(advertisementAt(handle).timecode);
    objects.remove(handle);
  }

  public static long TentacleAdvertisement_timecode_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).timecode;
  }

  public static boolean TentacleAdvertisement_valid_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).valid;
  }

  public static short TentacleAdvertisement_version_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).version;
  }

  public static int TentacleAdvertisement_wirelessSyncStatus_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).wirelessSyncStatus;
  }

  public static boolean TentacleAdvertisement_wirelessSyncUpdateFlag_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).wirelessSyncUpdateFlag;
  }

  public static byte TentacleAdvertisement_audioInputPeakLevel_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).audioInputPeakLevel;
  }

  public static int TentacleAdvertisement_audioLevel_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).audioLevel;
  }

  public static int TentacleAdvertisement_audioMediaIndex_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).audioMediaIndex;
  }

  public static long TentacleAdvertisement_audioRecordingTime_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).audioRecordingTime;
  }

  public static short TentacleAdvertisement_battery_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).battery;
  }

  public static boolean TentacleAdvertisement_charging_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).charging;
  }

  public static boolean TentacleAdvertisement_clipped_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).clipped;
  }

  public static boolean TentacleAdvertisement_connectable_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).connectable;
  }

  public static int TentacleAdvertisement_deviceStateSyncE_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).deviceStateSyncE;
  }

  public static int TentacleAdvertisement_deviceStateTrackE_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).deviceStateTrackE;
  }

  public static boolean TentacleAdvertisement_dropFrame_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).dropFrame;
  }

  public static boolean TentacleAdvertisement_floatAudio_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).floatAudio;
  }

  public static int TentacleAdvertisement_frameRateInt_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).frameRateInt;
  }

  public static boolean TentacleAdvertisement_greenMode_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).greenMode;
  }

  public static short TentacleAdvertisement_icon_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).icon;
  }

  public static String TentacleAdvertisement_identifier_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).identifier;
  }

  public static boolean TentacleAdvertisement_limiterEnabled_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).limiterEnabled;
  }

  public static boolean TentacleAdvertisement_limiterEngaged_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).limiterEngaged;
  }

  public static boolean TentacleAdvertisement_lowCutEnabled_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).lowCutEnabled;
  }

  public static String TentacleAdvertisement_name_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).name;
  }

  public static boolean TentacleAdvertisement_ntsc_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).ntsc;
  }

  public static int TentacleAdvertisement_productId_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).productId;
  }

  public static short TentacleAdvertisement_remainingRecordTime_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).remainingRecordTime;
  }

  public static byte TentacleAdvertisement_rssi_get(long handle, TentacleAdvertisement wrapper) {
    return advertisementAt(handle).rssi;
  }

  public static long new_TentacleTimecode() {
    return put(new Timecode());
  }

  public static void delete_TentacleTimecode(long handle) {
    objects.remove(handle);
  }

  public static short TentacleTimecode_frame_get(long handle, TentacleTimecode wrapper) {
    return timecodeAt(handle).frame;
  }

  public static void TentacleTimecode_frame_set(long handle, TentacleTimecode wrapper, short value) {
    timecodeAt(handle).frame = value;
  }

  public static short TentacleTimecode_hour_get(long handle, TentacleTimecode wrapper) {
    return timecodeAt(handle).hour;
  }

  public static void TentacleTimecode_hour_set(long handle, TentacleTimecode wrapper, short value) {
    timecodeAt(handle).hour = value;
  }

  public static short TentacleTimecode_minute_get(long handle, TentacleTimecode wrapper) {
    return timecodeAt(handle).minute;
  }

  public static void TentacleTimecode_minute_set(long handle, TentacleTimecode wrapper, short value) {
    timecodeAt(handle).minute = value;
  }

  public static short TentacleTimecode_second_get(long handle, TentacleTimecode wrapper) {
    return timecodeAt(handle).second;
  }

  public static void TentacleTimecode_second_set(long handle, TentacleTimecode wrapper, short value) {
    timecodeAt(handle).second = value;
  }

  public static long TentacleTimecode_microsecond_get(long handle, TentacleTimecode wrapper) {
    return timecodeAt(handle).microsecond;
  }

  public static void TentacleTimecode_microsecond_set(long handle, TentacleTimecode wrapper, long value) {
    timecodeAt(handle).microsecond = value;
  }

  public static double TentacleTimecode_receivedTimestamp_get(long handle, TentacleTimecode wrapper) {
    return timecodeAt(handle).receivedTimestamp;
  }

  public static void TentacleTimecode_receivedTimestamp_set(long handle, TentacleTimecode wrapper, double value) {
    timecodeAt(handle).receivedTimestamp = value;
  }
}
