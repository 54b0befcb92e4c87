/*
 * Plain mutable holder of four text fields, all null until assigned.
 */
package model;

/** The names a recording is tagged with. */
public class Metadata {
    public String userName;
    public String trackName;
    public String title;
    public String description;
}
