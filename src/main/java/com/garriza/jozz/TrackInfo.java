package com.garriza.jozz;

/**
 * What is known of a track or a live stream: the stream's status and listener figures, its
 * bitrate in kbps and the title playing.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String streamTitle = "";

    /**
     * The one instance that stands for "nothing known".
     */
    static TrackInfo empty() {
        return EMPTY;
    }

    String getStreamTitle() {
        return streamTitle != null ? streamTitle : "";
    }
}
