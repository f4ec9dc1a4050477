package com.cytabex.appssinhala;

import android.content.Context;

/**
 * The app's name, for share texts.
 */
public final class AppName {

    private AppName() {
    }

    /** The resource id of the app's name. */
    public static int getId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    /** The name with that id, or the app's label when the id is unknown. */
    public static String get(Context context, int id) {
        if (id > 0) {
            return context.getString(id);
        }
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
