/*
 * Tracks are held in a read-only copy of the list given to the constructor, while currentIndex, -1
 * or a valid index, is the only position state; next() and previous() move it under the repeat and
 * shuffle modes. PlaylistBuilder turns parallel string arrays into tracks, fetching and parsing
 * every podcast feed entry on the calling thread; other threads may set its cancel flag and read
 * its progress flags. PlaylistFile captures a playlist as JSON when constructed, and save() writes
 * that JSON through a temporary file, while load() reads it back and toPlaylist() rebuilds a new
 * Playlist from it, current index included.
 */
package com.cytabex.appssinhala;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current index, and how the player moves through it. id names
 * the playlist ("Podcast37553/podcast_playlist_2"); activityTag is the part of the id before "/".
 */
public class Playlist {

    /**
     * OFF stops at the last track, ONE_TRACK repeats the current track only on automatic advances,
     * and ALL_TRACKS wraps in both next() and previous().
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * Has a single value; it is still saved and restored by name in the playlist file.
     */
    public enum SortOrder { MANUAL }

    /** A manual advance comes from the user; an automatic one from the end of a track. */
    public enum AdvanceTrigger { MANUAL, AUTOMATIC }

    /**
     * Shared by all playlists for shuffle picks.
     */
    private static final Random RANDOM = new Random();

    public String id = "";
    public String name = "";
    public String folder = "";
    public String sourceUri = "";
    public String fileName = "";
    public int version;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public SortOrder sortOrder = SortOrder.MANUAL;
    public String detailActivityClassName = "";
    public String activityTag = "";
    /** The player's state for this playlist, as the screens last saw it. */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * Only this class and its nested classes read the list; it never changes after construction.
     */
    private final List<AudioItem> items;
    /**
     * -1 means no current track; every method that changes it leaves it either -1 or a valid
     * index.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        // Copying first means later changes to the caller's list do not reach this playlist.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    public static RepeatMode getDefaultRepeatMode() {
        return RepeatMode.OFF;
    }

    /** True when an entry of the track arrays is a podcast feed, which must be expanded. */
    public static boolean isExpandable(Context context, int typesResId, int filesResId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesResId);
        String[] files = resources.getStringArray(filesResId);
        // Only indices present in both arrays are checked, so an extra entry in the longer array
        // is ignored.
        for (int i = 0; i < Math.min(types.length, files.length); i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PODCAST_FEED) {
                return true;
            }
        }
        return false;
    }

    /** The part of an id before "/", or the whole id when it has none. */
    static String tagOf(String id) {
        int slash = id.indexOf('/');
        return slash < 0 ? id : id.substring(0, slash);
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The item's uri, or "" when the index is out of range. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? "" : item.uri;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Sets the current index; an index out of range makes it -1 (no current track). */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // Without the -1 test, isCurrentIndex(-1) would be true whenever no track is current.
        return index != -1 && index == currentIndex;
    }

    /** The index of this very item object, -1 when absent. */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Compares references, so an equal but separate AudioItem is not found.
            if (items.get(i) == item) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // With duplicate uris the first matching index is returned.
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The same playlist: the same id. */
    public boolean isSameAs(Playlist other) {
        return other != null && id.equals(other.id);
    }

    /** The same playlist object. */
    public boolean matches(Object other) {
        // Unlike isSameAs, two playlists loaded separately with the same id do not match.
        return this == other;
    }

    /**
     * Moves to the next track and returns its index, or -1 when there is none, leaving the current
     * index as it was. An automatic advance stays on the track with ONE_TRACK; ALL_TRACKS wraps
     * around at the end; SHUFFLE picks another track at random.
     */
    public int next(AdvanceTrigger trigger) {
        // Returning early also keeps the shuffle branch from calling nextInt with a bound of 0.
        if (items.isEmpty()) {
            return -1;
        }
        int next;
        // A manual skip under ONE_TRACK falls through to the shuffle or sequential rules below.
        if (trigger == AdvanceTrigger.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            next = currentIndex;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && items.size() > 1) {
            // Draws from size - 1 values and shifts those at or above the current index up by one,
            // so the current track is never picked: size 5, current 2, draws 0..3 give 0, 1, 3, 4.
            next = RANDOM.nextInt(items.size() - 1);
            if (next >= currentIndex) {
                next++;
            }
        } else if (currentIndex + 1 < items.size()) {
            // With no current track (-1) this starts at index 0.
            next = currentIndex + 1;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            next = 0;
        } else {
            // Returned at the end of the list with OFF or ONE_TRACK on a manual advance; the
            // current index is left unchanged.
            return -1;
        }
        currentIndex = next;
        return next;
    }

    /**
     * Moves to the previous track and returns its index; from the first track it wraps to the last
     * with ALL_TRACKS, and otherwise stays on the first.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // From index 0 or from no current track (-1), ALL_TRACKS goes to the last track and the
        // other modes go to index 0.
        if (currentIndex > 0) {
            currentIndex--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentIndex = items.size() - 1;
        } else {
            currentIndex = 0;
        }
        return currentIndex;
    }

    /**
     * Builds a playlist from the track arrays of a podcast screen; build() expands each podcast
     * feed entry into the feed's episodes.
     */
    public static class PlaylistBuilder {

        public String id = "";
        public String name = "";
        public String folder = "";
        public String sourceUri = "";
        public String fileName = "";
        public int version;
        /**
         * These public fields are copied onto the playlist by build(); repeatMode starts from
         * getDefaultRepeatMode().
         */
        public RepeatMode repeatMode = getDefaultRepeatMode();
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public SortOrder sortOrder = SortOrder.MANUAL;
        public String detailActivityClassName = "";

        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];
        /**
         * Volatile so a thread watching or cancelling the build sees changes made by the building
         * thread; pending stays false once build() has started.
         */
        private volatile boolean pending = true;
        private volatile boolean building;
        private volatile boolean cancelled;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** The four arrays hold one entry per track, index by index. */
        public PlaylistBuilder setTrackData(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The arrays are kept as given, not copied, so changes to them before build() show up
            // in the result.
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        public PlaylistBuilder setTracksFromRawResources(Context context, int filesResId, int titlesResId,
                                                         int descriptionsResId, int typesResId) {
            Resources resources = context.getResources();
            return setTrackData(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
                    resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId));
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isBuilding() {
            return building;
        }

        public boolean isPending() {
            return pending;
        }

        /** The playlist, or null when a feed cannot be read or the build is cancelled. */
        public Playlist build() {
            pending = false;
            building = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                // files decides how many entries there are; a shorter titles, descriptions or
                // types array gives "" for the missing entries through entry().
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(entry(types, i));
                    if (type == AudioItem.Type.PODCAST_FEED) {
                        // Each feed is fetched over the network here, so build() blocks for as
                        // long as the feeds take and should run off the main thread.
                        items.addAll(readFeed(files[i]));
                    } else {
                        AudioItem item = new AudioItem();
                        item.uri = files[i];
                        item.title = entry(titles, i);
                        item.description = entry(descriptions, i);
                        item.type = type;
                        items.add(item);
                    }
                }
                // A cancel that lands during the last feed still yields null rather than a partial
                // playlist.
                if (cancelled) {
                    return null;
                }
                Playlist playlist = new Playlist(items);
                playlist.id = id;
                playlist.name = name;
                playlist.folder = folder;
                playlist.sourceUri = sourceUri;
                playlist.fileName = fileName;
                playlist.version = version;
                playlist.repeatMode = repeatMode;
                playlist.shuffleMode = shuffleMode;
                playlist.sortOrder = sortOrder;
                playlist.detailActivityClassName = detailActivityClassName;
                playlist.activityTag = tagOf(id);
                return playlist;
            } catch (IOException | XmlPullParserException e) {
                return null;
            } finally {
                // building is cleared on every exit, whether the build returns, is cancelled or
                // fails.
                building = false;
            }
        }

        private static String entry(String[] values, int index) {
            // An index past the end of the array or a null entry both read as "".
            return index < values.length && values[index] != null ? values[index] : "";
        }

        private List<AudioItem> readFeed(String feedUri) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUri).openConnection();
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            try {
                int code = connection.getResponseCode();
                // Non-2xx statuses fail, e.g. 503 / 100 = 5, which makes build() return null.
                if (code / 100 != 2) {
                    throw new IOException("HTTP " + code + " for " + feedUri);
                }
                try (InputStream in = connection.getInputStream()) {
                    return parseFeed(in);
                }
            } finally {
                connection.disconnect();
            }
        }

        /** RSS 2.0 items: title, description, pubDate, enclosure url, itunes:duration, author. */
        private List<AudioItem> parseFeed(InputStream in) throws IOException, XmlPullParserException {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, prefixed names such as "itunes:duration" arrive as a
            // single string and are matched literally below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            // A null encoding lets the parser take the encoding from the document itself.
            parser.setInput(in, null);
            List<AudioItem> items = new ArrayList<>();
            String channelTitle = "";
            String channelAuthor = "";
            AudioItem item = null;
            // Stopping on cancel returns the episodes read so far, but build() sees the flag and
            // returns null.
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                 event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    String tag = parser.getName();
                    // A new item tag replaces any item still open; that unfinished item is
                    // dropped.
                    if ("item".equals(tag)) {
                        item = new AudioItem();
                    } else if ("enclosure".equals(tag) && item != null) {
                        String url = parser.getAttributeValue(null, "url");
                        item.uri = url == null ? "" : url.trim();
                    } else if ("title".equals(tag)) {
                        // nextText() reads up to the matching end tag; a title outside any item
                        // becomes the channel title, and only the first one is kept.
                        String text = parser.nextText().trim();
                        if (item != null) {
                            item.title = text;
                        } else if (channelTitle.isEmpty()) {
                            channelTitle = text;
                        }
                    } else if ("itunes:author".equals(tag) || "author".equals(tag)) {
                        // Outside items, each later author overwrites channelAuthor, and items
                        // closed before it was read do not get that author.
                        String text = parser.nextText().trim();
                        if (item != null) {
                            item.artist = text;
                        } else {
                            channelAuthor = text;
                        }
                    } else if (item != null && "description".equals(tag)) {
                        item.description = parser.nextText().trim();
                    } else if (item != null && "pubDate".equals(tag)) {
                        item.date = parser.nextText().trim();
                    } else if (item != null && "itunes:duration".equals(tag)) {
                        item.durationSeconds = parseDuration(parser.nextText());
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName()) && item != null) {
                    // Items without an enclosure url are dropped; each kept episode takes the
                    // channel title as its album and the channel author when it has none of its
                    // own.
                    if (!item.uri.isEmpty()) {
                        item.album = channelTitle;
                        if (item.artist.isEmpty()) {
                            item.artist = channelAuthor;
                        }
                        items.add(item);
                    }
                    item = null;
                }
            }
            return items;
        }

        /** "h:mm:ss", "m:ss" or plain seconds; 0 when unreadable. */
        static int parseDuration(String text) {
            int seconds = 0;
            try {
                // Each part shifts the total by 60: "1:02:03" gives ((1 * 60) + 2) * 60 + 3 =
                // 3723, "95" gives 95, and "" or "1:xx" give 0.
                for (String part : text.trim().split(":")) {
                    seconds = seconds * 60 + Integer.parseInt(part.trim());
                }
            } catch (NumberFormatException e) {
                return 0;
            }
            return seconds;
        }
    }

    /**
     * A playlist with its expanded tracks, saved as JSON in the app's private files. state may be
     * set to CANCELLED from another thread to stop a load or save.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { IDLE, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Volatile so that CANCELLED, set by another thread, is seen by the read loop in load()
         * and by the check in save().
         */
        public volatile PlaylistFileState state = PlaylistFileState.IDLE;
        /** When the file was written, in milliseconds. */
        public long timestamp;
        /**
         * Null until set by the Playlist constructor or by a successful parse in load().
         */
        private JSONObject json;

        public PlaylistFile() {
        }

        /**
         * The JSON is built here, so changes made to the playlist afterwards do not reach a later
         * save().
         */
        public PlaylistFile(Playlist playlist) {
            try {
                json = toJson(playlist);
            } catch (JSONException e) {
                // A JSONException is rethrown unchecked, so this constructor declares no
                // exception.
                throw new IllegalStateException(e);
            }
        }

        public boolean isLoading() {
            return state == PlaylistFileState.LOADING;
        }

        public boolean isSaving() {
            return state == PlaylistFileState.SAVING;
        }

        public boolean isCancelled() {
            return state == PlaylistFileState.CANCELLED;
        }

        public boolean isFailed() {
            return state == PlaylistFileState.FAILED;
        }

        public void load(Context context, String name) throws IOException {
            state = PlaylistFileState.LOADING;
            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = context.getFileStreamPath(name);
            if (!file.exists()) {
                state = PlaylistFileState.FAILED;
                throw new FileNotFoundException(name);
            }
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = new FileInputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // Cancellation is checked after every chunk; a cancelled load returns with state
                // CANCELLED and json left as it was.
                while ((n = in.read(buffer)) >= 0 && !isCancelled()) {
                    data.write(buffer, 0, n);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                // Decoded as UTF-8, the encoding save() writes.
                json = new JSONObject(new String(data.toByteArray(), StandardCharsets.UTF_8));
                timestamp = json.getLong("timestamp");
                // The rebuilt playlist is not kept; this call checks that the JSON holds a
                // complete playlist, and its IllegalArgumentException is reported as an
                // IOException with state FAILED.
                toPlaylist(context);
                state = PlaylistFileState.LOADED;
            } catch (JSONException | IllegalArgumentException e) {
                state = PlaylistFileState.FAILED;
                throw new IOException("Unreadable playlist file " + name, e);
            }
        }

        public void save(Context context, String name) throws IOException {
            state = PlaylistFileState.SAVING;
            try {
                timestamp = System.currentTimeMillis();
                // The timestamp is written into the JSON itself, so load() reads back the time of
                // the last save.
                json.put("timestamp", timestamp);
                File file = context.getFileStreamPath(name);
                // Writing to a side file and renaming means the named file is replaced only by a
                // completely written one.
                File temp = new File(file.getPath() + ".tmp");
                try (OutputStream out = new FileOutputStream(temp)) {
                    out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Cancellation is checked only after the write, so a cancelled save still writes
                // the temporary file and then deletes it, leaving the old file in place.
                if (isCancelled()) {
                    temp.delete();
                    return;
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to write " + name);
                }
                state = PlaylistFileState.SAVED;
            } catch (JSONException | IOException e) {
                state = PlaylistFileState.FAILED;
                // IOExceptions pass through as they are; JSONExceptions are wrapped so the method
                // throws a single checked type.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /** The playlist held by the file. */
        public Playlist toPlaylist(Context context) {
            try {
                // Required keys are items, each track's uri and type, id, repeatMode, shuffleMode
                // and sortOrder; the others fall back to "" or 0.
                JSONArray tracks = json.getJSONArray("items");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem();
                    item.uri = track.getString("uri");
                    item.title = track.optString("title");
                    item.description = track.optString("description");
                    item.artist = track.optString("artist");
                    item.album = track.optString("album");
                    item.date = track.optString("date");
                    item.durationSeconds = track.optInt("durationSeconds");
                    // valueOf throws IllegalArgumentException for an unknown name, which passes
                    // out of this method unwrapped.
                    item.type = AudioItem.Type.valueOf(track.getString("type"));
                    items.add(item);
                }
                Playlist playlist = new Playlist(items);
                playlist.id = json.getString("id");
                playlist.name = json.optString("name");
                playlist.folder = json.optString("folder");
                playlist.sourceUri = json.optString("sourceUri");
                playlist.fileName = json.optString("fileName");
                playlist.version = json.optInt("version");
                playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                playlist.sortOrder = SortOrder.valueOf(json.getString("sortOrder"));
                playlist.detailActivityClassName = json.optString("detailActivityClassName");
                playlist.activityTag = tagOf(playlist.id);
                // A missing currentIndex gives -1, and an index out of range for the loaded tracks
                // also becomes -1 through setCurrentIndex.
                playlist.setCurrentIndex(json.optInt("currentIndex", -1));
                return playlist;
            } catch (JSONException e) {
                // Wrapped so that a missing key reaches callers as the same unchecked type that an
                // unknown enum name throws.
                throw new IllegalArgumentException(e);
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONArray tracks = new JSONArray();
            // Reads the outer playlist's private items list directly, which a nested class may do.
            for (AudioItem item : playlist.items) {
                tracks.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("title", item.title)
                        .put("description", item.description)
                        .put("artist", item.artist)
                        .put("album", item.album)
                        .put("date", item.date)
                        .put("durationSeconds", item.durationSeconds)
                        .put("type", item.type.name()));
            }
            // currentIndex is stored so a loaded playlist resumes at the same track; the playback
            // state is not stored.
            return new JSONObject()
                    .put("id", playlist.id)
                    .put("name", playlist.name)
                    .put("folder", playlist.folder)
                    .put("sourceUri", playlist.sourceUri)
                    .put("fileName", playlist.fileName)
                    .put("version", playlist.version)
                    .put("repeatMode", playlist.repeatMode.name())
                    .put("shuffleMode", playlist.shuffleMode.name())
                    .put("sortOrder", playlist.sortOrder.name())
                    .put("detailActivityClassName", playlist.detailActivityClassName)
                    .put("currentIndex", playlist.currentIndex)
                    .put("items", tracks);
        }
    }
}
