package com.cytabex.appssinhala;

/**
 * What a list needs from the download cache: each item's saved progress and cache status, and
 * word of status changes.
 */
public interface AudioCacheController {

    /** Saved progress of the item in milliseconds, -1 when none. */
    int getProgress(String fromUri);

    /** Cache status of the item, NONE when unknown. */
    CacheItem.Status getStatus(String fromUri);

    interface StatusListener {
        void onStatusChanged(String key, CacheItem.Status status);
    }
}
