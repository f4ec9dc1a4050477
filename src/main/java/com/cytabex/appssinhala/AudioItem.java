package com.cytabex.appssinhala;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. uri is an asset path (relative to the playlist's folder), a local file
 * path or a remote URI; date is the feed's raw date text.
 */
public class AudioItem implements Parcelable {

    public enum Type {
        ASSET,
        LOCAL_FILE,
        REMOTE_FILE,
        LIVE_STREAM,
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** The type named in a track types array: asset, file, remote, stream or podcast. */
        static Type fromName(String name) {
            if ("asset".equalsIgnoreCase(name)) {
                return ASSET;
            } else if ("file".equalsIgnoreCase(name)) {
                return LOCAL_FILE;
            } else if ("stream".equalsIgnoreCase(name)) {
                return LIVE_STREAM;
            } else if ("podcast".equalsIgnoreCase(name)) {
                return PODCAST_FEED;
            }
            return REMOTE_FILE;
        }
    }

    public String uri = "";
    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String date = "";
    public int durationSeconds;
    public Type type = Type.REMOTE_FILE;

    public AudioItem() {
    }

    public static AudioItem empty() {
        return new AudioItem();
    }

    /** True for remote files and live streams. */
    public boolean isRemote() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isLiveStream() {
        return type.isLiveStream();
    }

    /** The same track: the same uri. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri.equals(other.uri);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /* Parcelable */

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(date);
        out.writeInt(durationSeconds);
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.uri = in.readString();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.date = in.readString();
            item.durationSeconds = in.readInt();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
