/*
 * Mutable holder; startTimecode stays null and duration stays 0 until assigned.
 */
package model;

import timecode.Timecode;

/** The playback file: its start timecode and duration in seconds. */
public class TrackDetails {
    public Timecode startTimecode;
    public float duration;
}
