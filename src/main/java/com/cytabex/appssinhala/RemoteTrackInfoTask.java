package com.cytabex.appssinhala;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a track at a URI. */
public class RemoteTrackInfoTask extends TrackInfoTask<String> {

    public RemoteTrackInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected void setSource(MediaMetadataRetriever retriever, String uri) throws Exception {
        retriever.setDataSource(uri, new HashMap<String, String>());
    }
}
