package com.garriza.jozz;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads a track's info off the main thread from a source of type P, and reports it on the main
 * thread unless the task was cancelled.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, TrackInfo> {

    public interface OnMetadataReadyListener {
        void onTrackInfoReady(TrackInfo trackInfo);

        void onTrackInfoError(TrackInfo info);
    }

    private final OnMetadataReadyListener listener;
    private boolean failed;

    MetadataTask(OnMetadataReadyListener listener) {
        this.listener = listener;
    }

    abstract TrackInfo read(P source) throws IOException;

    @Override
    protected TrackInfo doInBackground(P... sources) {
        try {
            return read(sources[0]);
        } catch (IOException | RuntimeException e) {
            failed = true;
            return TrackInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        report(info, failed);
    }

    void report(TrackInfo info, boolean failed) {
        if (failed) {
            listener.onTrackInfoError(info);
        } else {
            listener.onTrackInfoReady(info);
        }
    }

    /**
     * The file's metadata: the stream title is "artist - title" (or either alone) and the bitrate
     * is in kbps; a file without either gives TrackInfo.empty().
     */
    static TrackInfo read(MediaMetadataRetriever retriever) throws IOException {
        try {
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            if (title == null && artist == null && bitrate == null) {
                return TrackInfo.empty();
            }
            TrackInfo info = new TrackInfo();
            if (artist != null && title != null) {
                info.streamTitle = artist + " - " + title;
            } else if (title != null || artist != null) {
                info.streamTitle = title != null ? title : artist;
            }
            if (bitrate != null) {
                info.bitrate = Integer.parseInt(bitrate.trim()) / 1000;
            }
            return info;
        } finally {
            retriever.release();
        }
    }
}
