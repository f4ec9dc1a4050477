package com.cytabex.appssinhala;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Network and storage checks for downloads. Static, so callers need no context: it asks the
 * framework for the running application.
 */
public final class ConnectivityChecker {

    private ConnectivityChecker() {
    }

    static Context getApplicationContext() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    private static NetworkInfo getActiveNetwork() {
        Context context = getApplicationContext();
        if (context == null) {
            return null;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager == null ? null : manager.getActiveNetworkInfo();
    }

    /** True when a network is up. */
    public static boolean isAvailable() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    /** True when the external storage that holds the cache is mounted for writing. */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when queued downloads may start by themselves: on a network that is not metered. */
    public static boolean isAutoDownloadAllowed() {
        Context context = getApplicationContext();
        if (context == null || !isAvailable()) {
            return false;
        }
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return !manager.isActiveNetworkMetered();
    }
}
