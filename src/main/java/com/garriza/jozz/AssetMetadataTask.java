/*
 * Reads a bundled asset's metadata: the descriptor's start offset and length point the retriever
 * at the asset's stretch of the app package, and the inherited read(MediaMetadataRetriever) turns
 * the retriever into a TrackInfo.
 */
package com.garriza.jozz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the metadata of a file bundled in the app's assets.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public AssetMetadataTask(OnMetadataReadyListener listener) {
        super(listener);
    }

    @Override
    TrackInfo read(AssetFileDescriptor descriptor) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
        } finally {
            // Closed in finally, so the descriptor is let go even when setDataSource throws.
            descriptor.close();
        }
        return read(retriever);
    }
}
