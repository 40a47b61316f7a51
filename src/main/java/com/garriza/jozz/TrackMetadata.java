package com.garriza.jozz;

/**
 * A track's tags.
 */
class TrackMetadata {
    String artist;
    String album;
    String year;
}
