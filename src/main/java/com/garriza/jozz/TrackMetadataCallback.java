/*
 * One-method callback through which fetched tags, as a TrackMetadata, reach the code that asked
 * for them.
 */
package com.garriza.jozz;

interface TrackMetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
