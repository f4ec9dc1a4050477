package com.cytabex.appssinhala;

import android.app.Activity;
import android.content.Context;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service the screens call (content ads and interstitials). No ad service is
 * part of this project: content ads load nothing, and an interstitial runs its action at once.
 */
public final class PlaybackController {

    private PlaybackController() {
    }

    /** Would fill the screen's ad container; the container is left empty. */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    /** Would show an interstitial before the action; runs the action at once. */
    public static void runWithInterstitial(Activity activity, Runnable action) {
        if (action != null) {
            action.run();
        }
    }

    /** Would reset the interstitial pacing when a screen restarts. */
    public static void onActivityRestart() {
    }

    /** Would note that a screen stopped. */
    public static void onActivityStopped(Context context) {
    }
}
