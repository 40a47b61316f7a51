package com.garriza.jozz;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The title of the activity at an index of activity_000_classes: its label in the manifest, or
 * the app's label for an index that is not listed.
 */
final class ActivityTitles {

    static String getTitle(Context context, int index) {
        PackageManager pm = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            try {
                ComponentName name = new ComponentName(context, context.getPackageName() + "." + classes[index]);
                return pm.getActivityInfo(name, 0).loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                // Falls back to the app's label.
            }
        }
        return context.getApplicationInfo().loadLabel(pm).toString();
    }
}
