/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast. A loaded or expanded playlist
 * becomes the process-wide current playlist held in a static field, and expand and save both work
 * on that field, so a load or expand must come before them. Each status change is also committed
 * to a private preferences file, which lets other components ask, through the static query
 * methods, what the service is doing without binding to it. Cancellation arrives on the main
 * thread in onStartCommand and is seen by the worker through volatile fields.
 */
package com.cytabex.appssinhala;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * A non-UI Service Component that handles Loading, Expanding and Saving Playlist Files.
 *
 * Results of LOAD, EXPAND and SAVE Requests are sent as local Broadcasts.
 */
public class Podcast37553_PlaylistManager extends IntentService {

    /* Members */

    private static Playlist currentPlaylist;

    /**
     * Set by the worker for each load or save and read from the main thread in onStartCommand and
     * onDestroy, hence volatile; marking its state CANCELLED is how a running file operation is
     * stopped.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Created per expansion on the worker thread; the main thread calls cancel on it, so volatile
     * is needed for that thread to see the current builder.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set once an ACTION_CANCEL intent arrives and never cleared by this class, so it holds for
     * the rest of this service instance.
     */
    private volatile boolean cancelRequested;
    /**
     * Mirrors the last value passed to setStatus; broadcastError copies its name into the ERROR
     * broadcast, so it must be set before each broadcast.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Assigned in onCreate, so no broadcast may be sent before onCreate has run.
     */
    private LocalBroadcastManager localBroadcastManager;

    /* Static Methods */

    static void setCurrentPlaylist(Playlist aPlaylist) {
        // Static, so it outlives this service instance and is what expand and save work on; it is
        // replaced only after a successful load or expansion.
        currentPlaylist = aPlaylist;
    }

    static Playlist getCurrentPlaylist() {
        // May be null until a load or expansion succeeds in this process.
        return currentPlaylist;
    }

    /* Constructor */

    public Podcast37553_PlaylistManager() {
        // The name given to IntentService labels its worker thread.
        super("Podcast37553_PlaylistManager");
    }

    /* Overrides */

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here; every broadcast in this class goes through this manager, so only
        // receivers registered in this process get them.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * When the service is destroyed, pending file work and expansion are cancelled, except while
     * status is SAVING, so a save already running is left to finish writing its file.
     */
    @Override
    public void onDestroy() {
        // cancel any in-progress File Operation or Expansion
        if ((status != PlaylistStatus.SAVING) && (playlistFile != null) &&
                ((playlistFile.isLoading()) || playlistFile.isSaving())) {
            // Only a file operation still loading or saving is marked cancelled; a finished one
            // keeps its state.
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        // The builder is cancelled whether expansion has started or is still pending.
        if ((playlistBuilder != null) && ((playlistBuilder.isBuilding() || playlistBuilder.isPending()))) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as an intent is delivered, before it is queued, so a cancel
     * can reach work the worker thread is already doing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The platform may redeliver a restarted service with a null intent, which is just passed
        // on.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The flag lets the worker report a cancelled load or expansion even after the
                // file or builder has finished.
                cancelRequested = true;
                // stop any in-progress processing as soon as possible
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // Stops the service; the cancel intent is still handed to super below and queued,
                // but onHandleIntent matches no action for it.
                stopSelf();
            }
        }

        // Super queues the intent for onHandleIntent and returns the IntentService restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Called on the single worker thread, one intent at a time, so loads, expansions and saves
     * never overlap each other.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // With no max-age extra a file older than 86400000 ms (24 hours) counts as stale;
                // buildLoadIntent passes 0, which turns the age check off.
                final long loadAsStaleMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000L);

                // A missing or empty file name is reported as ERROR_LOADING without touching
                // storage; the broadcast carries no file name when it is null.
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                } else {
                    // Returns null when the file is stale, missing, failed, unreadable or
                    // cancelled; the status it set tells these apart.
                    final Playlist playlist = loadPlaylistFile(fileName, loadAsStaleMillis);

                    // cancel requested while loading
                    if (cancelRequested || ((this.playlistFile != null) && this.playlistFile.isCancelled())
                            || ((this.playlistBuilder != null) && this.playlistBuilder.isCancelled())) {
                        // Checked before the null case, so a cancel that came while loading is
                        // reported as CANCELLED_LOADING even when the load also finished.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if (playlist == null) {
                        // Sent for a stale, missing or failed file; its status extra (for example
                        // STALE or NOT_FOUND) tells the receiver why.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(
                                "com.cytabex.appssinhala.Podcast37553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                        this.localBroadcastManager.sendBroadcast(broadcastIntent);
                    } else {
                        // return newly loaded Playlist
                        if (playlist != null) {
                            // The current playlist is replaced before the broadcast goes out, so a
                            // receiver that reads getCurrentPlaylist on PLAYLIST_LOADED gets the
                            // new one.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.cytabex.appssinhala.Podcast37553.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // update current Playlist
                            setCurrentPlaylist(playlist);

                            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Taken once, so a load finishing elsewhere cannot switch the playlist in the
                // middle of this expansion.
                final Playlist playlistBeingExpanded = currentPlaylist;
                Playlist expandedPlaylist = null;
                String existingPlaylistId = null;
                boolean saveAfterExpand = false;
                String savedPlaylistFileName = null;

                // With no current playlist there is nothing to expand; the error broadcast then
                // carries neither file name nor playlist ID.
                if (playlistBeingExpanded == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, existingPlaylistId);
                } else {
                    existingPlaylistId = playlistBeingExpanded.id;
                    // Each of the four string-array resource IDs must be supplied; 0 is the
                    // default when an extra is missing.
                    final int trackArrayResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int trackTitleArrayResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int trackDescriptionArrayResId =
                            intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypeArrayResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    savedPlaylistFileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing file name (null) still passes the empty-string test here, so with
                    // the save flag set the later save reports ERROR_SAVING; an empty name turns
                    // saving off.
                    saveAfterExpand = (!"".equals(savedPlaylistFileName)) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // cancel before expansion
                    if (cancelRequested) {
                        // A cancel already requested stops the expansion before any resource is
                        // read; the return skips the status and broadcasts below.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistBeingExpanded.id);
                        return;
                    }
                    // ready to expand
                    else if (playlistBeingExpanded != null) {
                        // getResources is tried here in case it returns null; then no builder is
                        // made, expandedPlaylist stays null and ERROR_EXPANDING is reported.
                        final Resources resources = getResources();
                        if (resources != null) {

                            // Copies id and name, and below folder, source, file name,
                            // version, sort, repeat and shuffle modes and detail class, so the
                            // expanded playlist keeps its identity and only the track data is new.
                            this.playlistBuilder = new Playlist.PlaylistBuilder(
                                    playlistBeingExpanded.id, playlistBeingExpanded.name);

                            if (this.playlistBuilder != null) {
                                // The four arrays are read from resources here and handed to
                                // setTrackData below; how arrays of different lengths are handled
                                // is up to the builder.
                                final String[] trackFiles =
                                        resources.getStringArray(trackArrayResId);
                                final String[] trackTitles =
                                        resources.getStringArray(trackTitleArrayResId);
                                final String[] trackDescriptions =
                                        resources.getStringArray(trackDescriptionArrayResId);
                                final String[] trackTypes =
                                        resources.getStringArray(trackTypeArrayResId);

                                this.playlistBuilder.folder = playlistBeingExpanded.folder;
                                this.playlistBuilder.sourceUri = playlistBeingExpanded.sourceUri;
                                this.playlistBuilder.fileName = playlistBeingExpanded.fileName;
                                this.playlistBuilder.version = playlistBeingExpanded.version;
                                this.playlistBuilder.sortOrder = playlistBeingExpanded.sortOrder;
                                this.playlistBuilder.repeatMode = playlistBeingExpanded.repeatMode;
                                this.playlistBuilder.shuffleMode = playlistBeingExpanded.shuffleMode;
                                this.playlistBuilder.detailActivityClassName =
                                        playlistBeingExpanded.detailActivityClassName;

                                // setTrackData returns the builder, so build runs on the same
                                // object; build may return null, which is reported as
                                // ERROR_EXPANDING.
                                expandedPlaylist = this.playlistBuilder.setTrackData(
                                        trackFiles, trackTitles, trackDescriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // cancel during expansion
                    if ((this.playlistBuilder != null) && (this.playlistBuilder.isCancelled())) {
                        // Checked first, so a cancel during build is reported even if build still
                        // returned a playlist.
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistBeingExpanded.id);
                    }
                    // normal completion, broadcast the expanded Playlist ID
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is notified with the playlist as it was before expansion,
                        // before the current playlist is replaced below.
                        AudioService.onPlaylistExpanded(playlistBeingExpanded);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(
                                    "com.cytabex.appssinhala.Podcast37553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // update current Playlist
                            setCurrentPlaylist(expandedPlaylist);
                            // The broadcast carries the expanded playlist's ID, which equals the
                            // old one because the builder was given the same ID.
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            this.localBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // save expanded playlist
                        if (saveAfterExpand) {
                            // The save runs on this same worker pass, so SAVED or ERROR_SAVING
                            // follows the PLAYLIST_EXPANDED broadcast.
                            savePlaylistToFile(expandedPlaylist, savedPlaylistFileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, existingPlaylistId);
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before the file name is checked, so isSavingOrExpanding is true while this
                // intent runs; savePlaylistToFile then sets the final status.
                setStatus(PlaylistStatus.SAVING);
                // fileName must be passed-in, NO default for Service
                final Playlist playlist = currentPlaylist;
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylistToFile(playlist, fileName);
            }
        }
    }

    /* Playlist File Operations */

    private Playlist loadPlaylistFile(final String fileName,
                                      final long cacheStaleAfterMillisecs) {

        // Taken before loading, so time spent reading the file does not count toward its age.
        final long currentTime = System.currentTimeMillis();
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                playlistFile.load(this, fileName);
                if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                    // Age of the file's stored timestamp; for example, written two hours ago with
                    // a 24-hour limit gives 7200000 ms, which is FRESH.
                    final long cacheMillisecs = currentTime - playlistFile.timestamp;

                    // A limit of 0 or less skips the check; a negative age, from a timestamp later
                    // than the current time, counts as stale.
                    if ((cacheStaleAfterMillisecs > 0) && ((cacheMillisecs < 0) ||
                            (cacheMillisecs > cacheStaleAfterMillisecs))) {
                        // A stale file is not converted, so the caller gets null and sends
                        // PLAYLIST_NOT_LOADED with status STALE.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService is told only about fresh playlists, before the caller
                        // broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // Caught before IOException because FileNotFoundException is a subclass of it;
                // reversing the order would not compile.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Shared by the SAVE action and by save-after-expand; it always sends either PLAYLIST_SAVED or
     * an ERROR broadcast.
     */
    private void savePlaylistToFile(final Playlist playlist, final String fileName) {

        if ((playlist != null) && (fileName != null) && ("".equals(fileName) == false)) {
            setStatus(PlaylistStatus.SAVING);

            // Stored in the field so a cancel from the main thread can reach this file operation;
            // onDestroy skips it while status is SAVING.
            this.playlistFile = new Playlist.PlaylistFile(playlist);
            if (this.playlistFile == null) {
                return;
            }

            try {
                playlistFile.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);

                // PLAYLIST_SAVED is sent only after the status is SAVED, so a receiver that calls
                // isSaved sees true.
                broadcastSaved(fileName);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        } else {
            // A null playlist, null or empty file name ends here; the ERROR broadcast carries the
            // file name only when it is not null.
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }
    }

    /* Status Preference */

    private void setStatus(PlaylistStatus newStatus) {
        // The field and the stored preference are updated together, so broadcasts and the static
        // queries give the same status.
        status = newStatus;
        writeStatusPref(STATUS_KEY, status);
    }

    private void writeStatusPref(final String prefKey, final PlaylistStatus playlistStatus) {

        SharedPreferences preferences = getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(prefKey, playlistStatus.name());
                // commit writes at once and blocks this worker thread, so the new status is stored
                // before the broadcast that follows it.
                editor.commit();
            }
        }
    }

    /**
     * Works from any component with a context, and returns UNKNOWN when no status has been stored
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = contextWrapper.getSharedPreferences(SHARED_PREFS,
                Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(STATUS_KEY)) {
            // valueOf needs a stored name matching a PlaylistStatus constant; this class stores
            // only names taken from name().
            playlistStatus = PlaylistStatus.valueOf(
                    preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }

        return playlistStatus;
    }

    static boolean hasPlaylist(final ContextWrapper contextWrapper) {
        // The context argument is not used; the answer comes from the static current playlist of
        // this process.
        return getCurrentPlaylist() != null;
    }

    static boolean isSaved(final ContextWrapper contextWrapper) {
        // True only while the stored status is SAVED, so any later load or expansion makes it
        // false.
        return readStatus(contextWrapper) == PlaylistStatus.SAVED;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        boolean expanding = false;
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // Reads the stored status, which stays EXPANDING until the expansion ends with EXPANDED or
        // an error or cancel status.
        if (playlistStatus == PlaylistStatus.EXPANDING) {
            expanding = true;
        }

        return expanding;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        boolean loadingOrExpanding = false;
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // LOADING lasts only until loadPlaylistFile sets FRESH, STALE or NOT_FOUND, or the caller
        // sets an error or cancel status.
        if ((playlistStatus == PlaylistStatus.LOADING)
                || (playlistStatus == PlaylistStatus.EXPANDING)) {
            loadingOrExpanding = true;
        }

        return loadingOrExpanding;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        boolean savingOrExpanding = false;
        PlaylistStatus playlistStatus = readStatus(contextWrapper);
        // Lets a caller hold off changing the current playlist while a save or expansion is
        // running.
        if ((playlistStatus == PlaylistStatus.SAVING)
                || (playlistStatus == PlaylistStatus.EXPANDING)) {
            savingOrExpanding = true;
        }

        return savingOrExpanding;
    }

    /* An Intent that loads a Playlist from a File, without a maximum age */

    static Intent buildLoadIntent(Context context, final String fileName) {
        // The explicit component means only this service receives the intent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast37553_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // Passed as a long because onHandleIntent reads it with getLongExtra; an int extra would
        // not be found and the 24-hour default would apply.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    /* Internal State Broadcasters */

    private void broadcastSaved(final String fileName) {

        // notify save success
        Intent broadcastIntent = new Intent();
        // Carries the saved file name so a receiver can match the broadcast to its request.
        broadcastIntent.setAction(
                "com.cytabex.appssinhala.Podcast37553.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Shared by every failure and cancellation; the current status name tells receivers which case
     * it was, for example ERROR_LOADING or CANCELLED_EXPANDING.
     */
    private void broadcastError(final String fileName, final String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(
                "com.cytabex.appssinhala.Podcast37553.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (fileName != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        this.localBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /* Constants */

    /* Intent Actions and Extras */

    public static String getActionPrefix() {
        // Action names use the "Podcast37553.PlaylistManager" prefix, while extras below use
        // "PlaylistManager" only; receivers must match these exact strings.
        return "com.cytabex.appssinhala.Podcast37553.PlaylistManager.";
    }


    /**
     * Built at class initialisation by calling getActionPrefix, and compared with equals against
     * the intent action in onStartCommand and onHandleIntent.
     */
    public static final String ACTION_LOAD =
            getActionPrefix() + "action.LOAD";

    public static final String ACTION_EXPAND =
            getActionPrefix() + "action.EXPAND";

    public static final String ACTION_SAVE =
            getActionPrefix() + "action.SAVE";

    public static final String ACTION_CANCEL =
            getActionPrefix() + "action.CANCEL";

    /**
     * The same key is used both in incoming requests and in outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME =
            "com.cytabex.appssinhala.PlaylistManager.extra.FILENAME";

    public static final String EXTRA_PLAYLIST_ID =
            "com.cytabex.appssinhala.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Read as a long; 0 or less turns off the staleness check.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.cytabex.appssinhala.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * This and the next three keys carry string-array resource IDs for an expansion; each is read
     * with a default of 0.
     */
    public static final String EXTRA_FILES_RES_ID =
            "com.cytabex.appssinhala.PlaylistManager.extra.FILES_RES_ID";

    public static final String EXTRA_TITLES_RES_ID =
            "com.cytabex.appssinhala.PlaylistManager.extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.cytabex.appssinhala.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.cytabex.appssinhala.PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Honoured only when EXTRA_FILENAME is not empty.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.cytabex.appssinhala.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_STATUS =
            "com.cytabex.appssinhala.PlaylistManager.extra.STATUS";

    /**
     * Name of the private preferences file that setStatus writes and readStatus reads; both must
     * use this same name.
     */
    public static final String SHARED_PREFS =
            "com.cytabex.appssinhala.Podcast37553.PlaylistManager";

    /**
     * The only key written to that file; its value is a PlaylistStatus name.
     */
    public static final String STATUS_KEY = "STATUS";

}
