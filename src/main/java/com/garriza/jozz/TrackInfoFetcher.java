package com.garriza.jozz;

/**
 * Fetches a track's info and reports it to a callback.
 */
interface TrackInfoFetcher {

    interface Callback {
        void onError(String message, int code);

        void onTrackInfo(TrackInfo trackInfo);
    }
}
