package com.cytabex.appssinhala;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/** Reads the tags of a track among the app's assets. */
public class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor> {

    public AssetTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor source) throws Exception {
        retriever.setDataSource(source.getFileDescriptor(), source.getStartOffset(), source.getLength());
        source.close();
    }
}
