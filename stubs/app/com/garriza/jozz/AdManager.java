package com.garriza.jozz;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which cannot be had here: it shows no ad and leaves the banner
 * area empty.
 */
final class AdManager {

    static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
        }
    }

    static void reset() {
    }
}
