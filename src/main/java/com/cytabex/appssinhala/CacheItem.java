package com.cytabex.appssinhala;

import android.content.Context;

/**
 * One entry of an audio cache map. fileName holds the key the entry is stored under (the audio
 * file's URI), path the local file it is downloaded to.
 */
public class CacheItem {

    public enum Status {
        NONE(R.string.status_none),
        READY(R.string.status_ready),
        QUEUED(R.string.status_queued),
        DOWNLOADING(R.string.status_downloading),
        DOWNLOADED(R.string.status_downloaded),
        CANCELLED(R.string.status_cancelled),
        ERROR(R.string.status_error),
        PLAYING(R.string.status_playing),
        STREAMING(R.string.status_streaming),
        PAUSED(R.string.status_paused),
        STOPPED(R.string.status_stopped);

        private final int textId;

        Status(int textId) {
            this.textId = textId;
        }

        public String getDisplayText(Context context) {
            return context.getString(textId);
        }
    }

    private static final CacheItem EMPTY = new CacheItem("");

    public Status status = Status.NONE;
    public String path = "";
    public String fileName;
    public int progress = -1;
    public boolean keep;
    public boolean available;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    CacheItem(CacheItem other) {
        this.status = other.status;
        this.path = other.path;
        this.fileName = other.fileName;
        this.progress = other.progress;
        this.keep = other.keep;
        this.available = other.available;
    }

    /** One shared item standing for "no entry"; callers must not change it. */
    public static CacheItem empty() {
        return EMPTY;
    }
}
