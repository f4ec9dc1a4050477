/*
 * Keeps a per-file map of cached audio items for the app and drives downloads, cache-file loads,
 * saves and deletions by starting helper services, then turns their local broadcasts back into
 * state. Requests arrive as start intents in onStartCommand or as direct calls through the binder.
 * FileDownloader fetches files, AudioCacheLoader and AudioCacheSaver read and write cache files,
 * and AudioCacheUpdater records downloads meant for a cache file that is not current. Four inner
 * receivers, registered in onCreate, apply those results to the current AudioCacheMap and
 * re-announce them as this service's BROADCAST_* intents. The receivers and request methods share
 * currentFilename and cacheMap, the in-flight saving and loading names, pendingUris with
 * foregroundCount, and the lastRequestTime/lastSaveTime pair that decides whether a save is due.
 */
package com.cytabex.appssinhala;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients use this through AudioCacheController. Each item accessor below passes the call to
 * cacheMap and returns a neutral value (empty string, false, -1, NONE or an empty item) when
 * cacheMap is null, which is the state after onDestroy.
 */
public class AudioCacheService extends Service implements AudioCacheController {

    /**
     * Outgoing broadcast actions, all sent through the process-local LocalBroadcastManager with
     * CATEGORY_DEFAULT added, so only receivers in this process registered with that manager see
     * them.
     */
    public static final String BROADCAST_DOWNLOADED =
            "com.cytabex.appssinhala.AudioCache.broadcast.DOWNLOADED";
    public static final String BROADCAST_ALREADY_IN_CACHE =
            "com.cytabex.appssinhala.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String BROADCAST_DOWNLOADING =
            "com.cytabex.appssinhala.AudioCache.broadcast.DOWNLOADING";
    /**
     * Private, so code outside this class can match it only by its string value; broadcastSaved is
     * the one sender.
     */
    private static final String BROADCAST_SAVED =
            "com.cytabex.appssinhala.AudioCache.broadcast.SAVED";
    public static final String BROADCAST_DELETED =
            "com.cytabex.appssinhala.AudioCache.broadcast.DELETED";
    public static final String BROADCAST_CANCELLED =
            "com.cytabex.appssinhala.AudioCache.broadcast.CANCELLED";
    public static final String BROADCAST_LOADED =
            "com.cytabex.appssinhala.AudioCache.broadcast.LOADED";
    public static final String BROADCAST_ERROR =
            "com.cytabex.appssinhala.AudioCache.broadcast.ERROR";
    public static final String BROADCAST_STATUS_CHANGE =
            "com.cytabex.appssinhala.AudioCache.broadcast.STATUS_CHANGE";
    /**
     * Extra keys shared by incoming start intents, intents forwarded to the helper services and
     * outgoing broadcasts.
     */
    public static final String EXTRA_FROM_URI =
            "com.cytabex.appssinhala.extra.FROM_URI";
    /**
     * Carries the item key in status-change and delete-error broadcasts, but the message text in
     * the error broadcast built by the downloader receiver.
     */
    public static final String EXTRA_FILE =
            "com.cytabex.appssinhala.extra.FILE";
    public static final String EXTRA_TO_PATH =
            "com.cytabex.appssinhala.extra.TO_PATH";
    public static final String EXTRA_FILENAME =
            "com.cytabex.appssinhala.extra.FILENAME";
    /**
     * Set only by requestSave; with it, ACTION_SAVE saves only when hasPendingChanges reports
     * unsaved changes.
     */
    private static final String EXTRA_ONLY_IF_CHANGED =
            "com.cytabex.appssinhala.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_STATUS =
            "com.cytabex.appssinhala.extra.STATUS";

    /**
     * Read from ACTION_DOWNLOAD intents to decide whether an existing cached file is reused; the
     * value forwarded to FileDownloader is fixed at false.
     */
    private static final String EXTRA_OVERWRITE =
            "com.cytabex.appssinhala.extra.OVERWRITE";
    private static final String EXTRA_AUTOPLAY =
            "com.cytabex.appssinhala.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT =
            "com.cytabex.appssinhala.extra.AUTOPLAY_INTENT";
    public static final String EXTRA_AUDIO_CACHE_FILENAME =
            "com.cytabex.appssinhala.extra.AUDIO_CACHE_FILENAME";
    /**
     * Put on loader intents by mergeFromCache; the loader receiver reads it back from the result
     * to choose the merge-and-delete path instead of the normal load path.
     */
    private static final String EXTRA_MERGE_AND_DELETE =
            "com.cytabex.appssinhala.extra.MERGE_AND_DELETE";
    private static final String EXTRA_ERROR_MESSAGE =
            "com.cytabex.appssinhala.extra.ERROR_MESSAGE";

    /**
     * Actions dispatched in onStartCommand; ACTION_SAVE is also built by requestSave.
     */
    private static final String ACTION_START =
            "com.cytabex.appssinhala.AudioCache.action.START";
    private static final String ACTION_SAVE =
            "com.cytabex.appssinhala.AudioCache.action.SAVE_CACHE";
    private static final String ACTION_LOAD =
            "com.cytabex.appssinhala.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM =
            "com.cytabex.appssinhala.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD =
            "com.cytabex.appssinhala.AudioCache.action.DOWNLOAD";
    private static final String ACTION_DELETE =
            "com.cytabex.appssinhala.AudioCache.action.DELETE";

    /**
     * Name of the private SharedPreferences file that holds the not-found markers. Each marker key
     * is NOT_FOUND_KEY_PREFIX plus the cache filename, so a file named lesson1 is recorded under
     * notfound_lesson1.
     */
    private static final String PENDING_PREFS = "AudioCacheService";
    private static final String NOT_FOUND_KEY_PREFIX = "notfound_";

    /**
     * Initial capacity for every AudioCacheMap this service creates; getDefaultCacheSize exposes
     * the same value inside the package.
     */
    private static final int CACHE_INITIAL_CAPACITY = 1024;

    static int getDefaultCacheSize() {
        return CACHE_INITIAL_CAPACITY;
    }

    // Static registry of named caches
    private static Map<String, AudioCacheMap> cacheMapRegistry;
    /**
     * Name of the cache file that cacheMap belongs to; empty means no file has been chosen.
     * Downloads are tagged with it so their results can be matched to the right cache even if the
     * current cache changes meanwhile.
     */
    private String currentFilename = "";
    /**
     * Name handed to the running saver. startSaver refuses to start another save for the same name
     * while it is set, and the saver receiver clears it to empty on SAVED, CANCELLED or ERROR for
     * that name.
     */
    private String savingFilename;
    /**
     * Name handed to the running loader; startLoader refuses a second load of the same name while
     * it is set. The loader receiver clears it after a normal load, a cancel, a not-found result
     * or an error for that name.
     */
    private String loadingFilename;
    /**
     * startLoader clears it when that name gets loaded, and the saver receiver loads and clears it
     * after each save outcome.
     */
    private String pendingFilename = ""; // cache file to load once the running save finishes
    /**
     * Time of the latest status change or completed load. hasPendingChanges compares it with
     * lastSaveTime: a change at 1000 ms after a save recorded at 900 ms counts as unsaved.
     */
    private long lastRequestTime;
    /**
     * Set when SAVED arrives for the tracked name, not when the save is started.
     */
    private long lastSaveTime; // time of last save operation
    private NotificationManager notificationManager;
    /**
     * Created once by getNotificationBuilder and reused, so progress updates change the same
     * builder and the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Created on first add and set back to null when it empties, so null and empty both mean no
     * download in flight.
     */
    private Set<String> pendingUris; // URIs with downloads in progress
    /**
     * Each download that is started adds one. Every finished, cancelled or failed pending download
     * removes one. The value is clamped at zero, and the foreground notification is removed only
     * when it reaches zero.
     */
    private int foregroundCount; // number of active foreground requests
    /**
     * Set in onCreate; each broadcast sent and each receiver registered here goes through it.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * The four receivers are created and registered once in onCreate and unregistered and nulled
     * in onDestroy; the null checks stop onCreate from registering a second copy.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * When non-null, publishStatusChange calls it after sending the status broadcast.
     */
    private AudioCacheController.StatusListener listener;

    /**
     * Handed to each AudioCacheMap the service adopts, so the map's deletion results come back as
     * a DELETED broadcast or as an error broadcast naming the path.
     */
    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(final String key, final String deletedPath, final boolean success) {
            if (success)
                broadcastDeleted(key, deletedPath);
            else
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, deletedPath));
        }
    };

    /**
     * Created at construction so the accessors have a map before onCreate runs. switchCache and
     * the merge path of the loader receiver replace it, and onDestroy sets it to null.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(CACHE_INITIAL_CAPACITY, deleteCallback);

    /**
     * Attached to each adopted map. Every status change counts as an unsaved change by moving
     * lastRequestTime forward, and is then published.
     */
    private AudioCacheController.StatusListener statusListener =
            new AudioCacheController.StatusListener() {
        @Override
        public void onStatusChanged(String key, CacheItem.Status status) {
            lastRequestTime = System.currentTimeMillis();
            publishStatusChange(key, status);
        }
    };

    @Override
    public void onCreate() {
        // Sets up the broadcast manager, notification channel, current map and the four result
        // receivers.
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android 8.0 a notification must name an existing channel; "audio_cache" is the id
        // getNotificationBuilder uses. Low importance with no lights, vibration or badge, hidden
        // on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel notificationChannel =
                    new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                                            NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Replaces a missing map or the shared EMPTY_MAP placeholder with a fresh map so later
        // status changes have a real map to land in.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
            cacheMap = new AudioCacheMap(CACHE_INITIAL_CAPACITY, deleteCallback);
        }

        // Without this, status changes in the map would not reach lastRequestTime or
        // publishStatusChange.
        cacheMap.statusListener = statusListener;

        // Receives the five FileDownloader result actions handled by FileDownloaderReceiver.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cytabex.appssinhala.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cytabex.appssinhala.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cytabex.appssinhala.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cytabex.appssinhala.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cytabex.appssinhala.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cytabex.appssinhala.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cytabex.appssinhala.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cytabex.appssinhala.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears the in-flight save marker so the first save request for any name is
                // accepted.
                savingFilename = "";
            }
        }

        // Receives the AudioCacheLoader results, including FILE_NOT_FOUND, handled by
        // AudioCacheLoaderReceiver.
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cytabex.appssinhala.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cytabex.appssinhala.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cytabex.appssinhala.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cytabex.appssinhala.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Receives AudioCacheUpdater results for downloads recorded into a cache file other than
        // the current one.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.cytabex.appssinhala.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cytabex.appssinhala.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cytabex.appssinhala.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action must be non-null; equals is called on the action, so a null
        // action throws.
        final String action = intent.getAction();

        if (action.equals(ACTION_START)) {
            // only starts the service; nothing else to do
        } else if (action.equals(ACTION_SAVE)) {
            // This local shadows the field of the same name. An empty or missing filename falls
            // back to currentFilename; if both are empty, startSaver ignores the request.
            String savingFilename = intent.getStringExtra(EXTRA_FILENAME);
            if ((savingFilename == null || savingFilename.length() == 0)
                    && currentFilename != null
                    && currentFilename.length() > 0) {
                savingFilename = currentFilename;
            }
            // requestSave sets this flag, so an idle service does not rewrite an unchanged cache
            // file.
            if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) == true) {
                if (hasPendingChanges())
                    saveCache(savingFilename);
            } else {
                saveCache(savingFilename);
            }
        } else if (action.equals(ACTION_LOAD)) {
            // Same fallback as for saving: no filename means reload the current cache file, and an
            // empty result is ignored by startLoader.
            String requestedFilename = intent.getStringExtra(EXTRA_FILENAME);
            if ((requestedFilename == null || requestedFilename.length() == 0)
                    && currentFilename != null
                    && currentFilename.length() > 0) {
                requestedFilename = currentFilename;
            }
            startLoader(requestedFilename);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            // The autoplay PendingIntent extra may be absent, in which case null is passed and no
            // autoplay intent is forwarded.
            download(
                    intent.getStringExtra(EXTRA_FROM_URI),
                    intent.getBooleanExtra(EXTRA_OVERWRITE, false),
                    intent.getBooleanExtra(EXTRA_AUTOPLAY, false),
                    intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
        } else if (action.equals(ACTION_DELETE)) {
            deleteCache(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        }

        // The system does not recreate the service to redeliver a start intent after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Each started download adds one to the count. startForeground with the same notification id
     * reposts the one shared notification instead of adding another; the receivers decrement and
     * remove it.
     */
    private void startDownloadForeground(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Writes the current cache under currentFilename, but only when a status change or load
     * happened after the last confirmed save; an empty currentFilename makes startSaver do
     * nothing.
     */
    private void saveIfChanged() {
        if (hasPendingChanges()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    private void saveCache(final String filenameToSave) {
        startSaver(filenameToSave, cacheMap);
    }

    /**
     * Requires a non-empty name, a map, and no save already running for that name. Saving "a"
     * while "a" is in flight is ignored; saving "b" starts a new save and moves the marker, so a
     * later result for "a" no longer matches and is ignored by the saver receiver.
     */
    private void startSaver(String savingFilename, AudioCacheMap toSaveCacheMap) {
        if (savingFilename != null && savingFilename.length() > 0
                && toSaveCacheMap != null
                && savingFilename.equals(this.savingFilename) == false) {
            Intent saveServiceIntent = new Intent(this, AudioCacheSaver.class);
            // The intent carries only the name; the map is placed in the static registry under
            // that name, where findMap can reach it.
            registerMap(savingFilename, toSaveCacheMap);
            saveServiceIntent.putExtra(EXTRA_FILENAME, savingFilename);
            this.savingFilename = savingFilename;
            // ContextCompat uses startForegroundService on Android 8.0 and later and startService
            // below it.
            ContextCompat.startForegroundService(this, saveServiceIntent);
        }
    }

    // Starts the loader unless this file is already being loaded
    final void startLoader(final String requestedFilename) {
        if (requestedFilename != null
                && requestedFilename.length() > 0
                && requestedFilename.equals(loadingFilename) == false) {
            Intent loadServiceIntent = new Intent(this, AudioCacheLoader.class);
            loadServiceIntent.putExtra(EXTRA_FILENAME, requestedFilename);
            loadingFilename = requestedFilename;
            startService(loadServiceIntent);
            // A queued load for the same file is now satisfied, so the pending name is dropped.
            if (requestedFilename.equals(pendingFilename)) pendingFilename = "";
        }
    }

    /**
     * An empty or null key is ignored; a null map removes the key. The registry is static and
     * created on first use as a ConcurrentHashMap, so it outlives a single service instance and
     * can be reached from other threads.
     */
    public static void registerMap(String mapToRegisterKey, AudioCacheMap mapToRegister) {
        if (mapToRegisterKey != null && mapToRegisterKey.length() > 0) {
            if (cacheMapRegistry == null) {
                cacheMapRegistry = new ConcurrentHashMap<>();
            }

            if (cacheMapRegistry != null) {
                if (mapToRegister != null) {
                    cacheMapRegistry.put(mapToRegisterKey, mapToRegister);
                } else {
                    cacheMapRegistry.remove(mapToRegisterKey);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, before any map is registered, or when nothing is registered
     * under the key.
     */
    public static AudioCacheMap findMap(final String key) {
        if (key != null && key.length() > 0) {
            if (cacheMapRegistry != null) {
                return cacheMapRegistry.get(key);
            }
        }
        return null;
    }

    /**
     * Loads the given cache file to be merged into the current cache and then deleted,
     * unless the file was recorded as not found or is the current cache.
     */
    public final void mergeFromCache(String filename) {
        // The filename must be non-null; an empty name does nothing. A file marked not found by
        // markNotFound, or the file that is already current, is not loaded; otherwise the loader
        // is started with the merge flag and its LOADED result goes down the merge path of the
        // loader receiver.
        if (filename.length() > 0) {
            boolean notFound = false;
            if (filename.length() > 0) {
                SharedPreferences prefs = getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE);
                if (prefs != null) {
                    final String prefkey = NOT_FOUND_KEY_PREFIX + filename;
                    notFound = prefs.getBoolean(prefkey, false);
                }
            }

            if (!notFound && !filename.equals(currentFilename)) {
                Intent loadServiceIntent = new Intent(this, AudioCacheLoader.class);
                loadServiceIntent.putExtra(EXTRA_FILENAME, filename);
                loadServiceIntent.putExtra(EXTRA_MERGE_AND_DELETE, true);
                startService(loadServiceIntent);
            }
        }
    }

    /**
     * Adopts the map registered under the name if there is one, otherwise a new empty map that is
     * registered under the name and filled by starting the loader. With merge true, entries of the
     * outgoing map are merged into the adopted one. currentFilename is set in both branches, so
     * when the loader's LOADED arrives later its name matches, which the loader receiver requires
     * before it applies the load.
     */
    private void switchCache(final String requestedFilename, final boolean merge) {
        AudioCacheMap newCacheMap = findMap(requestedFilename);
        if (newCacheMap == null) {
            // No registered map: start with an empty one and load the file into it
            cacheMap = new AudioCacheMap(CACHE_INITIAL_CAPACITY, deleteCallback);
            cacheMap.statusListener = statusListener;
            registerMap(requestedFilename, cacheMap);
            startLoader(requestedFilename);
        } else {
            // A map taken from the registry may carry listeners from another instance or none;
            // these make its changes reach this service.
            newCacheMap.deleteCallback = deleteCallback;
            newCacheMap.statusListener = statusListener;
            if (merge == true && cacheMap != null && newCacheMap != cacheMap) {
                newCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = newCacheMap;
        }

        currentFilename = requestedFilename;
    }

    /**
     * The filename must be non-null; an empty name is ignored. With current "a" and request "b",
     * the map of "a" is registered, saved and replaced by "b" without merging. With no current
     * file, the switch merges, so items gathered before any cache file was chosen carry into "b".
     * With no map at all, the switch is a plain load.
     */
    public final void setCurrentCache(final String requestedFilename) {
        if (requestedFilename.length() > 0) {
            if (cacheMap != null) {
                if (requestedFilename.equals(currentFilename)) {
                    // cache is already current; nothing to do
                    return;
                } else {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        // save the current cache before switching away from it
                        registerMap(currentFilename, cacheMap);
                        saveCache(currentFilename);
                        switchCache(requestedFilename, false);
                        return;
                    } else {
                        switchCache(requestedFilename, true);
                        return;
                    }
                }
            } else {
                switchCache(requestedFilename, false);
                return;
            }
        }
    }

    /**
     * True only when lastRequestTime is later than lastSaveTime; both start at zero in a new
     * instance, so a fresh service reports no changes.
     */
    private boolean hasPendingChanges() {
        return lastRequestTime > lastSaveTime;
    }

    /**
     * Called when a download is started and again when DOWNLOADING arrives; the set makes the
     * repeat add harmless.
     */
    private void addPending(final String fromUri) {
        if (pendingUris == null) {
            pendingUris = new ArraySet<>();
        }

        pendingUris.add(fromUri);
    }

    /**
     * Null-safe: a null URI or a missing set gives false.
     */
    final boolean isPending(final String fromUri) {
        boolean isPending = pendingUris != null && fromUri != null && pendingUris.contains(fromUri);

        return isPending;
    }

    /**
     * Short form that never overwrites and sends no autoplay intent.
     */
    public final boolean download(final String fromUri, boolean autoplay) {
        return download(fromUri, false, autoplay, null);
    }

    /**
     * Ongoing and alerting only once, so the progress updates that rebuild it do not sound again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true when the URI is already downloading, when a cached file for it exists and
     * overwrite is false, or when a download was started; returns false when there is no map, the
     * URI is empty, or ConnectivityChecker reports no connection.
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            return true; // no need to download because it's pending
        }

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            // An entry whose file no longer exists on disk falls through and is downloaded again.
            if (!overwrite && cacheMap.contains(fromUri)) {
                // Use the cached file if it exists
                String cachePath = cacheMap.getFilePath(fromUri);
                if (new File(cachePath).exists()) {
                    // Setting READY goes through statusListener, so listeners learn of it before
                    // the ALREADY_IN_CACHE broadcast.
                    cacheMap.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, cachePath);

                    return true;
                }
            }

            if (ConnectivityChecker.isAvailable()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The foreground count goes up here once per started download; each matching
                // result that releases the URI brings it back down.
                startDownloadForeground(notification);
                cacheMap.setStatus(fromUri, CacheItem.Status.QUEUED);

                File outDir = new File(cacheMap.getDirectory());
                // Creates the cache directory if needed; the result is not checked, so a failure
                // shows up later as a download error.
                outDir.mkdirs();

                String cacheFilePath = cacheMap.getTempPath(fromUri);
                // The entry's path is set to the temporary path, and the target path sent to the
                // downloader is read back from the map afterwards.
                cacheMap.setPath(fromUri, cacheFilePath);
                long timestamp = System.currentTimeMillis();

                Intent downloadServiceIntent = new Intent(this, FileDownloader.class);
                downloadServiceIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadServiceIntent.putExtra(EXTRA_TO_PATH, cacheMap.getFilePath(fromUri));
                // Asks FileDownloader to accept audio responses, and below to reject responses of
                // type text/html.
                downloadServiceIntent.putExtra("com.cytabex.appssinhala.extra.ACCEPT_HEADER", "audio/*");
                downloadServiceIntent.putExtra(EXTRA_AUTOPLAY, autoplay);
                // Tags the request with the cache file current at this moment; the downloader
                // receiver compares it with currentFilename when results come back.
                downloadServiceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                downloadServiceIntent.putExtra("com.cytabex.appssinhala.extra.TIMESTAMP", timestamp);
                if (autoplayIntent != null) {
                    downloadServiceIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }

                downloadServiceIntent.putExtra(EXTRA_OVERWRITE, false);
                ArrayList<String> notAcceptable = new ArrayList<>();
                notAcceptable.add("text/html");
                downloadServiceIntent.putStringArrayListExtra(
                        "com.cytabex.appssinhala.extra.UNACCEPTABLE_MIME_TYPES",
                        notAcceptable);

                startService(downloadServiceIntent);
                // Marked pending only after the service is started, so a repeated call returns at
                // the isPending check instead of starting a second download.
                addPending(fromUri);

                return true;
            }
        }

        return false;
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the outcome arrives later as the
     * downloader's CANCELLED broadcast.
     */
    public final void cancelDownload(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.Status status = cacheMap.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED
                    || status == CacheItem.Status.DOWNLOADING) {
                Intent downloadCancelIntent = new Intent(
                        "com.cytabex.appssinhala.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                downloadCancelIntent.putExtra(EXTRA_FROM_URI, fromUri);
                downloadCancelIntent.putExtra("com.cytabex.appssinhala.extra.TIMESTAMP", System.currentTimeMillis());
                downloadCancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFilename);
                startService(downloadCancelIntent);
            }
        }
    }

    /**
     * Needs a connection and an entry for the URI, otherwise returns false. Returns true once the
     * entry exists, even when its path is empty and nothing is deleted.
     */
    public final boolean deleteCache(String fromUri) {
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (ConnectivityChecker.isAvailable() && cacheMap.contains(fromUri)) {
                final String filePath = cacheMap.getFilePath(fromUri);
                final String key = fromUri;

                if (filePath != null && filePath.length() > 0) {
                    if(new File(filePath).exists()) {
                        // FileDeleter runs the deletion and reports through the listener; on
                        // success the item loses its keep flag and is set to READY before DELETED
                        // is broadcast.
                        new FileDeleter(new FileDeleter.DeleteResultListener(){
                            @Override
                            public void onResult(boolean success) {
                                if (success)
                                {
                                    cacheMap.setKeep(key, false);
                                    cacheMap.setStatus(key, CacheItem.Status.READY);
                                    broadcastDeleted(key, filePath);
                                }
                                else
                                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }).execute(filePath);
                    }
                    else
                    {
                        // The file is already gone, so only the entry is reset; no DELETED
                        // broadcast is sent in this case.
                        cacheMap.setKeep(key, false);
                        cacheMap.setStatus(key, CacheItem.Status.READY);
                    }
                 }

                return true;
            }
        }

        return false;
    }

    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }

        return "";
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no map.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    public final boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        } else {
            return false;
        }
    }

    public final boolean hasEntry(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.contains(fromUri);
        } else {
            return false;
        }
    }

    public final void setKeep(String fromUri, boolean newSetting) {
        if (cacheMap != null) {
            cacheMap.setKeep(fromUri, newSetting);
        }
    }

    public final void setAvailable(String fromUri, boolean available) {
        if (cacheMap != null) {
            cacheMap.setAvailable(fromUri, available);
        }
    }

    @Override
    public final int getProgress(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getProgress(fromUri);
        } else {
            return -1;
        }
    }

    public final void setProgress(String fromUri, int newProgress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, newProgress);
        }
    }

    @Override
    public final CacheItem.Status getStatus(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getStatus(fromUri);
        }

        return CacheItem.Status.NONE;
    }

    public final void setStatus(String fromUri, CacheItem.Status newStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, newStatus);
        }
    }

    public final void setProgressAndStatus(String fromUri, int newProgress, CacheItem.Status newStatus) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, newProgress, newStatus);
        }
    }

    public final String getFilePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getFilePath(fromUri);
        }
        return "";
    }

    public final String getDisplayName(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getDisplayName(fromUri);
        } else {
            return "";
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first so that no helper result can change state while the service is being
        // torn down.
        if(downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cacheMap is nulled. The saver receiver is already unregistered, so its
        // SAVED result no longer updates lastSaveTime in this instance.
        saveIfChanged();

        // A map kept in the static registry outlives this instance; detaching the listeners stops
        // it from calling back into a destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String pendingCache = intent.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME);
            // True when the result was requested for the cache file that is still current.
            // Otherwise a result is applied only if the current map already has the item cached.
            boolean updateCurrentCache = pendingCache != null && pendingCache.equals(AudioCacheService.this.currentFilename);

            if ("com.cytabex.appssinhala.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (updateCurrentCache == true || cacheMap.isCached(fromUri) == true) {
                        String cachePath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // A download started before this instance existed enters the pending set
                        // here, so later results find it pending.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, cachePath);
                    }
                }
            }

            if ("com.cytabex.appssinhala.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (updateCurrentCache == true || cacheMap.isCached(fromUri) == true) {
                        final String cachePath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // A finished download is kept, so the entry stays in the cache.
                        cacheMap.setKeep(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false) == true) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                            if (pendingIntent != null) {
                                try {
                                    // Starts whatever the requester asked to run on completion; a
                                    // cancelled PendingIntent is ignored.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }

                        // Computed before the URI is removed from pendingUris, because isPending
                        // would report false afterwards.
                        boolean wasForeground = updateCurrentCache || isPending(fromUri);
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, cachePath);

                        // The last finished foreground download saves any changes and removes the
                        // notification; stopForeground(true) also dismisses it.
                        if (wasForeground) {
                            --foregroundCount;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs for results tagged with another cache file or with none, whether or not
                    // the block above applied it. Non-empty cache name, key and path are required;
                    // AudioCacheUpdater gets all original extras plus the cache file, key and
                    // path, and answers through the updater receiver.
                    if (updateCurrentCache == false) {
                        // Let the updater record the download in the cache file it was requested for
                        final String cachePath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        if (pendingCache != null && pendingCache.isEmpty() == false &&
                                fromUri != null && fromUri.isEmpty() == false &&
                                cachePath != null && cachePath.isEmpty() == false) {
                            Intent updateServiceIntent = new Intent(
                                    "com.cytabex.appssinhala.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                updateServiceIntent.putExtras(intent.getExtras());
                            }
                            updateServiceIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, pendingCache);
                            updateServiceIntent.putExtra("com.cytabex.appssinhala.extra.KEY", fromUri);
                            updateServiceIntent.putExtra("com.cytabex.appssinhala.extra.PATH", cachePath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateServiceIntent);
                        }
                    }
                }
            }

            if ("com.cytabex.appssinhala.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (updateCurrentCache == true || cacheMap.isCached(fromUri) == true) {
                        // A missing extra reads as 0.
                        long downloadSize = intent.getLongExtra("com.cytabex.appssinhala.extra.PROGRESS_BYTES", 0);
                        long totalSize = intent.getLongExtra("com.cytabex.appssinhala.extra.TOTAL_BYTES", 0);
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);

                        // file name part of the path
                        String displayName;
                        if (path == null) {
                            displayName = "";
                        } else {
                            int i = path.lastIndexOf('/');
                            if (i < 0) {
                                i = path.lastIndexOf('\\');
                            }

                            if (i >= 0) {
                                i++;
                                displayName = path.substring(i);
                            } else {
                                displayName = path;
                            }
                        }

                        // The byte counts are cast to int, keeping only their low 32 bits; a total
                        // of 0 gives a progress bar with maximum 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int)totalSize, (int)downloadSize, false)
                                .build();
                        // Posting under the foreground notification id updates that notification
                        // in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }

            if ("com.cytabex.appssinhala.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (updateCurrentCache == true || cacheMap.isCached(fromUri) == true) {
                        // Here the URI leaves the pending set only inside the foreground branch,
                        // but that branch includes isPending, so a pending URI is still removed.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean wasForeground = updateCurrentCache || isPending(fromUri);

                        if (wasForeground) {
                            if (pendingUris != null) {
                                pendingUris.remove(fromUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }

                            --foregroundCount;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }

            if ("com.cytabex.appssinhala.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);

                if (fromUri != null && fromUri.length() > 0) {
                    if (updateCurrentCache == true || cacheMap.isCached(fromUri) == true) {
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        // With a message, it is broadcast in EXTRA_FILE; without one,
                        // broadcastError sends an empty EXTRA_FILE.
                        String errorMessage = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(BROADCAST_ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(EXTRA_FILE, errorMessage);
                            broadcastManager.sendBroadcast(errorIntent);
                        } else
                            broadcastError();

                        // Same release as for a cancelled download: a pending or current-cache
                        // download drops the count, and the last one saves and removes the
                        // notification.
                        boolean wasForeground = updateCurrentCache || isPending(fromUri);

                        if (wasForeground) {
                            if (pendingUris != null) {
                                pendingUris.remove(fromUri);
                                if (pendingUris.isEmpty()) {
                                    pendingUris = null;
                                }
                            }

                            --foregroundCount;

                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies loader results. The merge flag picks between merging a loaded file into the current
     * cache and making a loaded file current.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.cytabex.appssinhala.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filenameLoaded = intent.getStringExtra(EXTRA_FILENAME);

                if (filenameLoaded != null && filenameLoaded.length() > 0) {
                    if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                        // Merge the loaded cache with the current one and delete its file
                        if (filenameLoaded != null && filenameLoaded.length() > 0) {
                            // The loaded map takes in the entries of the current map and then
                            // becomes the current map under currentFilename. Its file is then
                            // deleted and marked not found, and its registry entry is removed, so
                            // mergeFromCache will not load it again.
                            if (filenameLoaded.equals(currentFilename) == false) {
                                AudioCacheMap newCacheMap = findMap(filenameLoaded);
                                // When no map is registered under the loaded name, nothing is
                                // merged, deleted or broadcast.
                                if (newCacheMap != null){
                                    if (newCacheMap != null) {
                                        newCacheMap.deleteCallback = deleteCallback;
                                        newCacheMap.statusListener = statusListener;
                                        if (newCacheMap != cacheMap && cacheMap != null) {
                                            newCacheMap.mergeFrom(cacheMap);
                                        }
                                        cacheMap = newCacheMap;
                                        registerMap(currentFilename, cacheMap);
                                    }

                                    File cacheFile = AudioCacheService.this.getFileStreamPath(filenameLoaded);
                                    String cacheFilePath = cacheFile.getAbsolutePath();
                                    if (cacheFile.exists()) {
                                        new FileDeleter(new FileDeleter.DeleteResultListener(){
                                            @Override
                                            public void onResult(boolean success) {
                                                // nothing to do once the file is deleted
                                            }
                                        }).execute(cacheFilePath);
                                    }
                                    markNotFound(AudioCacheService.this, filenameLoaded);

                                    if (filenameLoaded != null && filenameLoaded.length() > 0) {
                                        if (cacheMapRegistry != null) {
                                            cacheMapRegistry.remove(filenameLoaded);
                                        }
                                    }

                                    // Counts the merge as an unsaved change, so the next
                                    // saveIfChanged writes the merged entries to currentFilename.
                                    lastRequestTime = System.currentTimeMillis();
                                    broadcastLoaded(filenameLoaded);

                                    return;
                                }
                            }
                        }
                    } else {
                        // A load for a file that is no longer current is ignored. For the current
                        // file, switchCache adopts the registered map, merging in entries gathered
                        // in the outgoing map.
                        if (filenameLoaded.equals(currentFilename)) {
                            switchCache(filenameLoaded, true);
                            if (filenameLoaded.equals(pendingFilename)) {
                                pendingFilename = "";
                            }

                            // Marks the loaded state as unsaved, so the next saveIfChanged writes
                            // it back.
                            lastRequestTime = System.currentTimeMillis();

                            broadcastLoaded(filenameLoaded);

                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.cytabex.appssinhala.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filenameCancelled = intent.getStringExtra(EXTRA_FILENAME);

                // Only a cancel for the load still tracked in loadingFilename is reported.
                if (filenameCancelled != null && filenameCancelled.equals(loadingFilename)) {
                    broadcastCancelled(filenameCancelled);
                    loadingFilename = "";
                }
            } else if ("com.cytabex.appssinhala.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filenameNotFound = intent.getStringExtra(EXTRA_FILENAME);
                // For a merge load, a missing file is only recorded, so mergeFromCache skips it
                // next time; for a tracked normal load it is reported as an error.
                if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
                    markNotFound(AudioCacheService.this, filenameNotFound);
                } else if (filenameNotFound != null && filenameNotFound.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.cytabex.appssinhala.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filenameError = intent.getStringExtra(EXTRA_FILENAME);

                // Errors from merge loads are not reported.
                if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false) &&
                    filenameError != null && filenameError.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles only results for the name in savingFilename, so results of a superseded save are
     * ignored. Each outcome frees the save slot and then starts the load waiting in
     * pendingFilename; the slot is cleared first.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.cytabex.appssinhala.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filenameSaved = intent.getStringExtra(EXTRA_FILENAME);

                if (filenameSaved != null && filenameSaved.equals(savingFilename)) {
                    // Only a confirmed save moves lastSaveTime, which makes hasPendingChanges
                    // false until the next status change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filenameSaved);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.cytabex.appssinhala.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filenameCancelled = intent.getStringExtra(EXTRA_FILENAME);

                if (filenameCancelled != null && filenameCancelled.equals(savingFilename)) {
                    broadcastCancelled(filenameCancelled);
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.cytabex.appssinhala.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filenameError = intent.getStringExtra(EXTRA_FILENAME);

                if (filenameError != null && filenameError.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoader(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results for downloads that AudioCacheUpdater recorded into a cache file other than
     * the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.cytabex.appssinhala.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    final String cachePath = intent.getStringExtra("com.cytabex.appssinhala.extra.PATH");
                    // For these downloads the autoplay intent is sent here, once the item has been
                    // recorded.
                    if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false) == true) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }

                    // The downloader receiver may already have released this URI; the isPending
                    // check stops a second decrement of foregroundCount for it.
                    if (isPending(fromUri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }
                        broadcastDownloaded(fromUri, cachePath);
                        --foregroundCount;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, cachePath);
                    }
                }
            } else if ("com.cytabex.appssinhala.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    // A cancelled or failed update still releases the pending URI and the
                    // foreground slot, but no DOWNLOADED broadcast is sent.
                    if (isPending(fromUri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        --foregroundCount;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cytabex.appssinhala.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        if (pendingUris != null) {
                            pendingUris.remove(fromUri);
                            if (pendingUris.isEmpty()) {
                                pendingUris = null;
                            }
                        }

                        --foregroundCount;

                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each helper below builds a new local broadcast with CATEGORY_DEFAULT and the extras listed
     * in its arguments.
     */
    final void broadcastDownloaded(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(final String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(final String cancelledFilename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, cancelledFilename);
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The status travels as the enum's name() string and the item key in EXTRA_FILE; the direct
     * listener, if set, gets the enum value after the broadcast.
     */
    private void publishStatusChange(final String fromUri, final CacheItem.Status newStatus) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, newStatus.name());
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);

        if (listener != null) {
            listener.onStatusChanged(fromUri, newStatus);
        }
    }

    /**
     * Generic error with an empty EXTRA_FILE and no message text.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        broadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorMessage(final String fromUri, final String errorMessage) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        intent.putExtra(EXTRA_FILE, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastSaved(final String savedFilename) {
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, savedFilename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * With a service instance at hand the save check runs at once; otherwise a start intent with
     * the only-if-changed flag is sent. If that intent creates a fresh instance, both times start
     * at zero and nothing is saved.
     */
    static void requestSave(
            android.content.Context context, AudioCacheService audioCacheService) {

        if (audioCacheService != null) {
            audioCacheService.saveIfChanged();
        } else {
            Intent saveServiceIntent = new Intent(
                    AudioCacheService.ACTION_SAVE,
                    null,
                    context.getApplicationContext(),
                    AudioCacheService.class);
            saveServiceIntent.putExtra(EXTRA_ONLY_IF_CHANGED, true);
            context.startService(saveServiceIntent);
        }
    }

    /**
     * A null or empty filename records nothing. apply() writes the marker in the background, and
     * mergeFromCache reads it under the same key.
     */
    private static void markNotFound(final android.content.Context context, final String filename) {
        // Remember that the file is not present
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences(
                    PENDING_PREFS,
                    android.content.Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    final String filenameKey = AudioCacheService.NOT_FOUND_KEY_PREFIX + filename;
                    editor.putBoolean(filenameKey, true);
                    editor.apply();
                }
            }
        }
    }
}
