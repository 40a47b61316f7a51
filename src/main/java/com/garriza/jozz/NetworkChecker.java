package com.garriza.jozz;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether a network is connected. Playlist.isExpandable hands it the application context
 * when the screen starts; until then no network counts as available.
 */
final class NetworkChecker {

    private static Context context;

    static void init(Context c) {
        context = c.getApplicationContext();
    }

    static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
