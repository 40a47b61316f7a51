/*
 * Reads a remote file's tags by pointing a MediaMetadataRetriever at the URL with an empty header
 * map, then leaves extraction to the inherited read(MediaMetadataRetriever).
 */
package com.garriza.jozz;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the metadata of a remote file.
 */
public class UrlMetadataTask extends MetadataTask<String> {

    public UrlMetadataTask(OnMetadataReadyListener listener) {
        super(listener);
    }

    @Override
    TrackInfo read(String url) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(url, new HashMap<String, String>());
        return read(retriever);
    }
}
