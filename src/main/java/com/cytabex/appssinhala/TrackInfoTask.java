package com.cytabex.appssinhala;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's tags off the main thread and hands title, album, artist and year to the
 * listener ("" for a missing tag, null for all when the track cannot be read).
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

    public interface Listener {
        void onTrackInfo(String title, String album, String artist, String year);
    }

    private final Listener listener;

    protected TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    /** Points the retriever at the track. */
    protected abstract void setSource(MediaMetadataRetriever retriever, P source) throws Exception;

    @Override
    protected Object doInBackground(P... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, sources[0]);
            return new String[] {
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR)};
        } catch (Exception e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
                // already released
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return value == null ? "" : value;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (listener != null) {
            String[] tags = (String[]) result;
            if (tags == null) {
                listener.onTrackInfo(null, null, null, null);
            } else {
                listener.onTrackInfo(tags[0], tags[1], tags[2], tags[3]);
            }
        }
    }
}
