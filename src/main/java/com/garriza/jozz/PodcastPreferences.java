package com.garriza.jozz;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the stored stream type from the app's default preferences, STREAM when none is stored.
 */
final class PodcastPreferences {

    static StreamType getStreamType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("stream_type", StreamType.STREAM.name());
        return StreamType.valueOf(name);
    }
}
