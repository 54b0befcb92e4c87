package model;

/** A value a Track E reports (V3); no reply of the stand-in carries one yet. */
public class StatusReport {
}
