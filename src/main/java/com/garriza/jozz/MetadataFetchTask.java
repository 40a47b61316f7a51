package com.garriza.jozz;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's server for its stats page, /7.html on the stream's host and port: one
 * line of current listeners, stream status, peak listeners, max listeners, unique listeners,
 * bitrate and song title, separated by commas. A page that does not parse, or no answer, is an
 * error.
 */
public class MetadataFetchTask extends MetadataTask<String> {

    public interface OnMetadataFetchedListener {
        void onMetadataFetched(TrackInfo trackInfo);

        void onMetadataFetchError(TrackInfo info);
    }

    private final OnMetadataFetchedListener fetchedListener;

    public MetadataFetchTask(OnMetadataFetchedListener listener) {
        super(null);
        this.fetchedListener = listener;
    }

    @Override
    TrackInfo read(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            return parse(Playlist.readText(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses the stats page, for example "<html><body>3,1,5,32,4,128,Song</body></html>"; the
     * title may hold commas of its own.
     */
    static TrackInfo parse(String page) throws IOException {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            throw new IOException("Short stats page: " + page);
        }
        try {
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.streamTitle = fields[6].trim();
            return info;
        } catch (NumberFormatException e) {
            throw new IOException("Bad stats page: " + page, e);
        }
    }

    @Override
    void report(TrackInfo info, boolean failed) {
        if (failed) {
            fetchedListener.onMetadataFetchError(info);
        } else {
            fetchedListener.onMetadataFetched(info);
        }
    }
}
