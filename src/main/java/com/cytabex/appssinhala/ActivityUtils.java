package com.cytabex.appssinhala;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * The app's top-level screens, as listed in R.array.activity_000_classes.
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    /** The screen's index in the list, -1 when it is not listed. */
    public static int getActivityIndex(Context context, String className) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < names.length; i++) {
            if (names[i].equals(className)) {
                return i;
            }
        }
        return -1;
    }

    /** The label of the screen at that index, "" when there is none. */
    public static String getActivityName(Context context, int index) {
        String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= names.length) {
            return "";
        }
        try {
            return context.getPackageManager().getActivityInfo(new ComponentName(context, names[index]), 0)
                    .loadLabel(context.getPackageManager()).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
