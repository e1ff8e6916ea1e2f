/*
 * Filled field by field by a track-info task and handed to an ExpandListener.
 */
package com.nortetec.Sholawat.Nissa.Sabyan;

/** The tags read from a track's metadata; a tag the track lacks is null. */
class ExpandResult {
    public String title;
    public String artist;
    public String album;
    public String year;
}
