package com.cytabex.appssinhala;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in a cache that is not current: SET_DOWNLOADED marks KEY as
 * downloaded at PATH in the cache named by EXTRA_AUDIO_CACHE_FILENAME (its registered map, else
 * its file) and saves that cache. Broadcasts SAVED, CANCELLED or ERROR with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.cytabex.appssinhala.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST_PREFIX = "com.cytabex.appssinhala.AudioCacheUpdater.broadcast.";

    private volatile boolean cancelled;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download).build());
    }

    @Override
    public void onDestroy() {
        cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
        final String key = intent.getStringExtra("com.cytabex.appssinhala.extra.KEY");
        final String path = intent.getStringExtra("com.cytabex.appssinhala.extra.PATH");
        String result = "ERROR";
        if (filename != null && filename.length() > 0 && key != null && path != null) {
            try {
                File file = getFileStreamPath(filename);
                AudioCacheMap map = AudioCacheService.findMap(filename);
                if (map == null) {
                    map = file.exists() ? AudioCacheMap.readFrom(file)
                            : new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
                if (cancelled) {
                    result = "CANCELLED";
                } else {
                    map.setPath(key, path);
                    map.setKeep(key, true);
                    map.setStatus(key, CacheItem.Status.DOWNLOADED);
                    map.writeTo(file);
                    result = "SAVED";
                }
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent broadcast = new Intent(BROADCAST_PREFIX + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
