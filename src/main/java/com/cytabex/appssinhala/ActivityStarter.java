package com.cytabex.appssinhala;

import android.content.Context;
import android.content.Intent;

/**
 * Starts an activity when run, so that a start can be handed to the ad service to run later.
 */
public class ActivityStarter implements Runnable {

    private final Context context;
    private final Intent intent;

    public ActivityStarter(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        context.startActivity(intent);
    }
}
