package com.cytabex.appssinhala;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the play, pause, stop, previous, next, shuffle and repeat
 * controls, as the adapter's track-click listener that opens the episode screen, and as the
 * builder of each row's context menu; these roles share the `playlist` field and the two bound
 * services.
 */
public class Podcast37553 extends AndromoActivity implements View.OnClickListener, 
	PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener {
	
	/**
	 * Gates the Download and Download-and-play context entries; it is static and starts true, so
	 * the setting is shared by every instance of this screen.
	 */
	private static boolean showDownloadOptions = true;
	/**
	 * Handle from AppName.getId, fetched once in onCreate while it is still -1; AppName.get(this,
	 * listenerId) then supplies the app name for the fallback share text when no track can be
	 * described.
	 */
	int listenerId = -1;
		
	/**
	 * One checker shared by every instance through the static field; isParentReachable asks it
	 * about the "material" key and returns its answer unchanged.
	 */
	private static AndromoActivity.ReachabilityChecker parentReachability = new AndromoActivity.ReachabilityChecker();
	
	@Override
	protected boolean isParentReachable() {
		
		return parentReachability.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		// Supplies the base activity with the activity_000_classes string array as this screen's
		// parent class names.
		return getResources().getStringArray(R.array.activity_000_classes);
	}
    
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}
    
    @Override
    protected String getActivityTitleForAnalytics() {
    	return getString(R.string.Podcast37553_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
    	return "Podcast";
    }

	/**
	 * Fetched in onCreate and used both to register the four receivers in onStart and to
	 * unregister them in onStop; a receiver has to be unregistered through the same manager it was
	 * registered with.
	 */
	private LocalBroadcastManager localBroadcastManager;

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		
		setToolbarTitle(R.string.Podcast37553_activity_title);

		// The list keeps a fixed size and a vertical LinearLayoutManager; saveListPosition and
		// restoreListPosition rely on layoutManager being this instance.
		recyclerView = findViewById(R.id.recycler);
	    recyclerView.setHasFixedSize(true);
	    
	    // use a linear layout manager
	    layoutManager = new LinearLayoutManager(this);
	    recyclerView.setLayoutManager(layoutManager);
	    
	    // The field starts at -1 and nothing before this point sets it, so a fresh instance always
	    // fetches the id here.
	    if (listenerId == -1) {
	    	listenerId = AppName.getId(this);
	    }
	    
		// Becomes true when the saved state still holds a track whose info was being fetched. The
		// playlist is then reloaded with a zero age limit instead of the one-day limit, as it also
		// is when the info dialog was showing.
		boolean loadPlayListPending = false;
	    if (savedInstanceState != null) {
	    	// Restores the track-info dialog state written by onSaveInstanceState under the same
	    	// keys; a non-null pendingItem is the track whose fetch onPrepareDialog starts when
	    	// the getting-info dialog is prepared.
	    	trackInfoShowing = savedInstanceState.getBoolean(SAVED_SHOWING_TRACK_INFO);
	    	lastBadHtml = savedInstanceState.getString(SAVED_LAST_BAD_7_HTML);
	        pendingItem = savedInstanceState.getParcelable(SAVED_GETTING_TRACK_INFO);
	        if (pendingItem != null) {
	        	loadPlayListPending = true;
	        }
	        trackInfoTitle = savedInstanceState.getString(SAVED_TRACK_INFO_TITLE);
	        trackInfoAlbum = savedInstanceState.getString(SAVED_TRACK_INFO_ALBUM);
	        trackInfoArtist = savedInstanceState.getString(SAVED_TRACK_INFO_ARTIST);
	        trackInfoYear = savedInstanceState.getString(SAVED_TRACK_INFO_YEAR);
	        trackInfoShoutcast = savedInstanceState.getString(SAVED_TRACK_INFO_SHOUTCAST);
	        trackInfoDescription = savedInstanceState.getString(SAVED_TRACK_INFO_DESCRIPTION);
	        trackInfoScrollY = savedInstanceState.getInt(SAVED_TRACK_INFO_SCROLL_Y, 0);
	        // The last status text, such as a player error message, is put back into the
	        // track_title view if one was saved.
	        statusText = savedInstanceState.getString("StatusText");
	        if (statusText != null) {
	        	setStatusText(statusText);
	        }
	        // refreshPending lets onCreateOptionsMenu start the refresh progress once the refresh
	        // item exists, and needRefreshAction decides whether that item is kept at all.
	        refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
	        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
	        playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
	    }
	    
	    Intent intent = getIntent();
	    if (intent != null) {
	        // -1 means no track was requested. A value of 0 or more is consumed and reset to -1 by
	        // refreshList or by the player connection callback, whichever first finds both the
	        // playlist and the player.
	        autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
	        intent.getBooleanExtra("fromNotification", false);
	    }

	    autoPlayPending = false;

	    // The manager holds no playlist yet, so this instance decides how to build one.
	    if (!Podcast37553_PlaylistManager.hasPlaylist(this)) {

            // Expandable means the track arrays need the playlist manager service, so the list
            // arrives later through the manager's broadcasts instead of being built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37553_track_types, R.array.Podcast37553_track_files);

        	if (playlistExpandable) {
        		needRefreshAction = true;
        		// The one-day limit is 86400000 ms = 24 × 60 × 60 × 1000. It is used only when
        		// neither the info dialog nor a pending info fetch is being restored; in those
        		// cases 0 is passed.
        		if (!trackInfoShowing && !loadPlayListPending) {
        			// Refresh the list at most once a day
    	    		loadPlaylist(86400000L);
    	    	} else {
    	    		loadPlaylist(0L);
    	    	}
        	} else {
        		// Non-expandable tracks are built synchronously from the raw resource arrays, with
        		// the same id, sort order, repeat mode and detail activity that expandPlaylist
        		// gives its builder, and are shown at once.
        		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        		builder.id = "Podcast37553/podcast_playlist_2";
        		Playlist.PlaylistBuilder tracksBuilder = builder.setTracksFromRawResources(this, R.array.Podcast37553_track_files, R.array.Podcast37553_track_titles, R.array.Podcast37553_track_descriptions, R.array.Podcast37553_track_types);
        		tracksBuilder.sortOrder = Playlist.SortOrder.MANUAL;
        		tracksBuilder.shuffleMode = getShuffleMode();
        		tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
        		tracksBuilder.detailActivityClassName = "com.cytabex.appssinhala.Podcast37553_Episode";
        		playlist = tracksBuilder.build();
        		refreshList();
        	}
		} else {
	    	// On a fresh start the expandable flag is recomputed; after recreation the restored
	    	// flags are kept, so the refresh item and its pending state carry over.
	    	if (savedInstanceState == null) {
	        	needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37553_track_types, R.array.Podcast37553_track_files);
	    	}
	    	// The manager already holds a playlist, for example one published by onTrackClick or
	    	// savePlaylist, so it is reused rather than rebuilt.
	    	playlist = Podcast37553_PlaylistManager.getCurrentPlaylist();
	    	refreshList();
	    	
			// A load or expansion started earlier is still running, so progress is shown now;
			// startRefreshProgress defers it through refreshPending if the menu has not been
			// created yet.
			if (Podcast37553_PlaylistManager.isLoadingOrExpanding(this)) { 
				startRefreshProgress();
			}
		}
	    
	    // Hardware volume keys adjust the music stream while this screen is in front.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// A content ad is loaded into contentAdLayout here and again in onDelayedAdLoad.
		PlaybackController.loadContentAd(this, findViewById(R.id.contentAdLayout));
		
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
	}

	/**
	 * Lower-cases "Podcast" and appends "_event", giving "podcast_event".
	 */
	private static String getEventPrefix() {
		return "Podcast".toLowerCase() + "_event";
	}
	
	@Override
	public void onStart() {
		super.onStart();

	    // Re-read on every start, so a change made in PodcastPreferences takes effect when the
	    // user returns.
	    playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		
		// Bind to the player service
	    if (!playerBound) {
		    // playerBindRequested prevents a second bind while the first is still pending, and
		    // lets onStop unbind even if onServiceConnected has not run yet. The PLAYER_TYPE extra
		    // 2 is the same type this class writes into playerService.playerType.
		    if (!playerBindRequested) {
		    	playerBindRequested = true;
		        Intent bindIntent = new Intent("com.cytabex.appssinhala.audio.action.START", null, this, AudioService.class);
		        bindIntent.putExtra("com.cytabex.appssinhala.extra.PLAYER_TYPE", 2);
		        bindService(bindIntent, playerConnection, Context.BIND_AUTO_CREATE);
		    }
	    }
	    
	    if (!cacheBound) {
	    	if (!cacheBindRequested) {
		    	cacheBindRequested = true;
		        // The cache service is both started and bound. A started service keeps running
		        // after onStop unbinds it, until it is stopped, and BIND_IMPORTANT asks for the
		        // bound service to be treated as important to this client.
		        Intent bindIntent = new Intent("com.cytabex.appssinhala.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
		        startService(bindIntent);
		        bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
	    	}
	    } else {
	    	// Already bound: select the shared audio_cache.dat as the current cache and merge from
	    	// this podcast's own cache file. These are the same two steps cacheConnection takes on
	    	// first connection.
	    	if (cacheService != null) {
	    		cacheService.setCurrentCache("audio_cache.dat");
				cacheService.mergeFromCache("Podcast37553_cache.dat");
	    	}
	    }

	    // Listen for cache service broadcasts
	    if (cacheReceiver == null) {
	    	// Each receiver is registered only while its field is null, and onStop unregisters it
	    	// and nulls the field, so one start/stop cycle registers it once. The actions added to
	    	// each filter are the ones the matching onReceive compares against.
	    	IntentFilter filter = new IntentFilter("com.cytabex.appssinhala.AudioCache.broadcast.DOWNLOADED");
	        filter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.STATUS_CHANGE");
	        filter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.ALREADY_IN_CACHE");
	        filter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.DELETED");
	        filter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.LOADED");
	        filter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.CANCELLED");
	        filter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.ERROR");
	        filter.addCategory(Intent.CATEGORY_DEFAULT);
	        cacheReceiver = new AudioCacheServiceReceiver();
	        if (cacheReceiver != null) {
	        	localBroadcastManager.registerReceiver(cacheReceiver, filter);
	        }
	    }

	    // Listen for player service broadcasts
	    if (playerReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.cytabex.appssinhala.broadcast.STATE_CHANGED");
		    filter.addAction("com.cytabex.appssinhala.broadcast.NOW_PLAYING_TEXT_CHANGED");
		    filter.addAction("com.cytabex.appssinhala.broadcast.POSITION_CHANGED");
		    filter.addAction("com.cytabex.appssinhala.broadcast.TRACK_CHANGED");
		    filter.addAction("com.cytabex.appssinhala.broadcast.ERROR");
		    filter.addCategory(Intent.CATEGORY_DEFAULT);
		    playerReceiver = new AudioServiceReceiver();
		    if (playerReceiver != null) {
		    	localBroadcastManager.registerReceiver(playerReceiver, filter);
		    }
	    }

	    // Listen for ringtone service broadcasts
	    if (ringtoneReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.cytabex.appssinhala.SetRingtoneService.RINGTONE_SET");
	    	filter.addAction("com.cytabex.appssinhala.SetRingtoneService.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	ringtoneReceiver = new SetRingtoneReceiver();
	    	if (ringtoneReceiver != null) {
	    		localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
	    	}
	    }

	    // Listen for playlist manager broadcasts
	    if (playlistReceiver == null) {
	    	IntentFilter filter = new IntentFilter("com.cytabex.appssinhala.Podcast37553.PlaylistManager.broadcast.PLAYLIST_LOADED");
	    	filter.addAction("com.cytabex.appssinhala.Podcast37553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	    	filter.addAction("com.cytabex.appssinhala.Podcast37553.PlaylistManager.broadcast.PLAYLIST_SAVED");
	    	filter.addAction("com.cytabex.appssinhala.Podcast37553.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
	    	filter.addAction("com.cytabex.appssinhala.Podcast37553.PlaylistManager.broadcast.ERROR");
	    	filter.addCategory(Intent.CATEGORY_DEFAULT);
	    	playlistReceiver = new PlaylistManagerReceiver();
	    	if (playlistReceiver != null) {
	    		localBroadcastManager.registerReceiver(playlistReceiver, filter);
	    	}
	    }
	}
	
	/**
	 * Runs when the activity comes back after onStop. For an expandable playlist it reacts to the
	 * status the manager last recorded: EXPANDED re-runs the expansion, SAVED reloads the file
	 * under the one-day limit, and any other status leaves the list as it is.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			PlaybackController.onActivityRestart();
			PlaylistStatus playlistStatus = Podcast37553_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				// Refresh the list at most once a day
				loadPlaylist(86400000L);
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// The scroll position and current track are saved on every pause so restoreListPosition
		// can return to them; configChanging is cleared here and set again only by
		// onRetainCustomNonConfigurationInstance.
		saveListPosition();
	    configChanging = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		PlaybackController.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}
	
	/**
	 * Releases what onStart acquired. An unsaved expandable playlist is handed to the manager
	 * first, while `playlist` is still set. The cache controller is detached from the adapter
	 * before the cache service is unbound and its field cleared, so rows stop querying a released
	 * service, and the bind-requested flags let a still-pending bind be undone too.
	 */
	@Override
	public void onStop() {
		super.onStop();
		if (playlistExpandable) {
			if (!Podcast37553_PlaylistManager.isSaved(this)) {
				savePlaylist();
			}
		}
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		if (playerBound || playerBindRequested) {
	        unbindService(playerConnection);
	        playerBound = false;
	        playerBindRequested = false;
		}
		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null) {
			adapter.setCacheController(null);
		}
		// The save is requested while cacheService is still set, because the reference is nulled
		// just below.
		AudioCacheService.requestSave(this, cacheService);
		if (cacheBound || cacheBindRequested) {
	        unbindService(cacheConnection);
	        cacheBound = false;
	        cacheBindRequested = false;
	        cacheService = null;
		}

		if (cacheReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheReceiver);
	        cacheReceiver = null;
		}
		
		if (playerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playerReceiver);
	        playerReceiver = null;
		}
		
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// These view references are looked up again on demand, as setStatusText does for
		// trackTitleView.
		trackTitleView = null;
		progressBar = null;
		
		// The refresh action view is collapsed and any deferred request dropped; expandPlaylist
		// shows progress again when a new expansion starts.
		stopRefreshProgress();
	}
	
	/**
	 * Asks the manager service to rebuild the playlist from the four resource arrays and save it
	 * to Podcast37553_playlist.json. The result arrives as a PLAYLIST_EXPANDED or ERROR broadcast
	 * in PlaylistManagerReceiver, whose EXPANDED and ERROR_EXPANDING branches stop the progress
	 * started at the end of this method.
	 */
	private void expandPlaylist() {
		
		// Start the playlist manager service
	    Intent managerIntent = new Intent(
	    		"com.cytabex.appssinhala.Podcast37553.PlaylistManager.action.EXPAND",
	            null, 
	            getApplicationContext(),
	            Podcast37553_PlaylistManager.class);
	    
	    // A playlist built without track arrays, carrying this screen's id, sort order, shuffle
	    // and repeat settings and detail activity, is registered as the manager's current playlist
	    // before startService is called. It is therefore in place by the time the service handles
	    // EXPAND.
	    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
	    builder.id = "Podcast37553/podcast_playlist_2";
	    builder.sortOrder = Playlist.SortOrder.MANUAL;
	    builder.shuffleMode = getShuffleMode();
	    builder.repeatMode = Playlist.RepeatMode.OFF;
	    builder.detailActivityClassName = "com.cytabex.appssinhala.Podcast37553_Episode";
	    
	    Podcast37553_PlaylistManager.setCurrentPlaylist(builder.build());

	    // SAVE_AFTER_EXPANDING asks the service to save the result itself. The PLAYLIST_EXPANDED
	    // branch of PlaylistManagerReceiver does not call savePlaylist, while the PLAYLIST_LOADED
	    // branch does.
	    managerIntent.putExtra("com.cytabex.appssinhala.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37553_track_files);
	    managerIntent.putExtra("com.cytabex.appssinhala.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37553_track_titles);
	    managerIntent.putExtra("com.cytabex.appssinhala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37553_track_descriptions);
	    managerIntent.putExtra("com.cytabex.appssinhala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37553_track_types);
	    managerIntent.putExtra("com.cytabex.appssinhala.PlaylistManager.extra.FILENAME", "Podcast37553_playlist.json");
	    managerIntent.putExtra("com.cytabex.appssinhala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
	    startService(managerIntent);
	    
	    // Show progress on the refresh action
	    startRefreshProgress();
	}
	
	/**
	 * Any track-info fetch still running is cancelled and its reference dropped, and the pending
	 * item and player reference are cleared, before the base class finishes destroying the
	 * activity.
	 */
	@Override
	public void onDestroy() {

		if (metadataTask != null) {
			metadataTask.cancel(true);
			metadataTask = null;
		}

		pendingItem = null;
		playerService = null;
		
		super.onDestroy();
	}

	/**
	 * Marks that a configuration change, such as a rotation, is under way; the base class's
	 * retained object is returned unchanged.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// save the fact that we are going to configuration change
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	/**
	 * Writes what onCreate restores, under the same keys. The dialog's scroll offset is read from
	 * its scrollview only while the dialog is showing; otherwise the key is left out and onCreate
	 * falls back to 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    
	    if (pendingItem != null) {
	    	outState.putParcelable(SAVED_GETTING_TRACK_INFO, pendingItem);
	    }
	    outState.putString(SAVED_LAST_BAD_7_HTML, lastBadHtml);
	    outState.putBoolean(SAVED_SHOWING_TRACK_INFO, trackInfoShowing);
	    if (trackInfoShowing && trackInfoView != null) {
	    	View scroller = trackInfoView.findViewById(R.id.scrollview);
	    	if (scroller != null) {
	    		trackInfoScrollY = scroller.getScrollY();
	    		outState.putInt(SAVED_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
	    	}
	    }
	    outState.putString(SAVED_TRACK_INFO_TITLE, trackInfoTitle);
	    outState.putString(SAVED_TRACK_INFO_ALBUM, trackInfoAlbum);
	    outState.putString(SAVED_TRACK_INFO_ARTIST, trackInfoArtist);
	    outState.putString(SAVED_TRACK_INFO_YEAR, trackInfoYear);
	    outState.putString(SAVED_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
	    outState.putString(SAVED_TRACK_INFO_DESCRIPTION, trackInfoDescription);
	    outState.putBoolean("StartProgressWhenActionReady", refreshPending);
	    outState.putBoolean("NeedRefreshAction", needRefreshAction);
	    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
	    outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	
    /**
     * Points the adapter at the current playlist, creating the adapter on first use with the cache
     * service (which may still be null) and the row layout, then restores the scroll position.
     * When both the playlist and the player are available it serves a pending autoplay. An
     * explicit track index wins over autoPlayPending, and playback starts only if the player is
     * stopped, or paused on another playlist.
     */
    private void refreshList() {
		if (recyclerView == null) return;
    	
        if (recyclerView.getAdapter() == null) {
        	// specify an adapter
        	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast37553));
        } else {
       		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
       		if (adapter != null) {
       			adapter.setPlaylist(playlist);
                if (cacheService != null) {
                	adapter.setCacheController(cacheService);
                }
       		}
        }
        
        restoreListPosition();
        
        if (playlist != null && playerService != null)
        {
	        // autoplay the requested track or the first track
	        if (autoPlayTrack >= 0) {
	        	// is the new playlist the same as what is already loaded in the player?
	        	boolean isCurrentPlaylist = playlist.isSameAs(playerService.getPlaylist());
	        	// Example: autoPlayTrack 3 while the player is paused on this same playlist does
	        	// not restart playback, but the request is still cleared, so it is served at most
	        	// once.
	        	if (playerService.isStopped() ||
	        		(playerService.isPaused() && !isCurrentPlaylist)) {
	            	playTrack(autoPlayTrack);
	        	}
	        	autoPlayTrack = -1;
	        } else if (autoPlayPending) {
	        	boolean isCurrentPlaylist = playlist.isSameAs(playerService.getPlaylist());
	           	if (playerService.isStopped() ||
	               	(playerService.isPaused() && !isCurrentPlaylist)) {
	               	playTrack(0);
	        	}
	        } else {
	        	return;
	        }
	        autoPlayPending = false;
        }
        
	}
    
	/**
	 * Opens the episode screen for the tapped row. CLEAR_TOP brings back an episode screen already
	 * in the task and closes what is above it. The playlist is first published as the manager's
	 * current one, and the launch is wrapped in an ActivityStarter and handed to
	 * PlaybackController.runWithInterstitial.
	 */
	@Override
	public final void onTrackClick(int trackIndex) {
		if (trackIndex < 0) return;
		
		Intent episodeActivity = new Intent(this, Podcast37553_Episode.class);
		episodeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		episodeActivity.putExtra("TRACK_INDEX", trackIndex);
		// Use a static playlist
		Podcast37553_PlaylistManager.setCurrentPlaylist(this.playlist);

		PlaybackController.runWithInterstitial(this, new ActivityStarter(this, episodeActivity));
	}
	
	/**
	 * Starts one track through the player service. The playlist's current index is set first, even
	 * when no player is bound. The play intent then carries the index and, if the cache holds a
	 * progress of 0 or more for the item's uri, a SEEK_TO so playback resumes there. Nothing is
	 * sent when the adapter has no item at that index or the player is not bound.
	 */
	private void playTrack(int index) {
		
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	AudioItem item = null;
    	if (adapter != null) {
    		item = (AudioItem) adapter.getItem(index);
    	}
		if (item != null) {
			if (playerService != null) {
				playerService.setPlaylist(playlist);
				playerService.playerType = 2;
				playerService.setPlaylistInUse(true);

				// Play in service
				Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
				intent.putExtra("com.cytabex.appssinhala.extra.TRACK_INDEX", index);

				if (cacheService != null) {
					// Example: a saved progress of 125000 adds SEEK_TO 125000, a negative value
					// adds nothing, and 0 still adds SEEK_TO 0.
					int progress = cacheService.getProgress(item.uri);
					if (progress >= 0) {
						intent.putExtra("com.cytabex.appssinhala.extra.SEEK_TO", progress);
					}
				}
				
				startService(intent);

		        // Forces setStatusText to look the title view up again.
		        trackTitleView = null;

		        // When the player is not bound, the same play intent is used to bind, so
		        // playerConnection runs once the service connects.
		        if (!playerBound) {
		        	playerBindRequested = true;
				    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		        }
			}
		}
	}
	
	/**
	 * Sets the repeat mode on the player, the playlist and the stored preference, then shows the
	 * message, if any, in a toast. The preference is written with commit, which writes
	 * synchronously, under REPEAT_MODE as the enum's name, for example "ALL_TRACKS".
	 */
	private void applyRepeatMode(Playlist.RepeatMode mode, String message) {
		if (playerService != null) {
			playerService.setRepeatMode(mode);
		}
		
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		SharedPreferences pref = getSharedPreferences("com.cytabex.appssinhala.SoundBoardActivity", MODE_PRIVATE);
	    if (pref != null) {
	    	SharedPreferences.Editor editor = pref.edit();
	    	if (editor != null) {
	    		editor.putString("REPEAT_MODE", mode.name());
	    		editor.commit();
	    	}
	    }


        // One toast object is created lazily and its text replaced on later calls, instead of a
        // new toast being made for each message.
        if (message != null && message.length() > 0) {

			int duration = Toast.LENGTH_SHORT;

			if (message != null && message.length() > 0) {
				if (statusToast == null) {
					statusToast = Toast.makeText(this, "", duration);
				}

				if (statusToast != null) {
					statusToast.setText(message);
					statusToast.show();
				}
			}
        }
	}
	
    private Playlist.ShuffleMode getShuffleMode() {
    	Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    	if (shuffleMode == null) {
	    	if (playlist != null) {
	    		shuffleMode = playlist.shuffleMode;
	    	} else if (playerService != null) {
	    		shuffleMode = playerService.getShuffleMode();
	    	} else {
	    		shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
	    	}
    	}
    	return shuffleMode;
    }
    
    /**
     * getPreferences is private to this activity; listIndex defaults to 0, the top of the list,
     * when nothing was saved.
     */
    private void restoreListPosition() {
    	SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
	    if (pref != null) {
			int index = pref.getInt("listIndex", 0);
	        if (layoutManager != null) {
	        	layoutManager.scrollToPosition(index);
	        }
	    }
    }
    
    private void saveListPosition() {
        if (layoutManager != null) {
        	// findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
        	// instance with an empty list, so 0 is stored instead.
        	int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        	if (index == -1) {
        		index = 0;
        	}

        	SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		    if (pref != null) {
		    	SharedPreferences.Editor editor = pref.edit();
		    	if (editor != null) {
		    		editor.putInt("listIndex", index);
		    		if (playlist != null) {
			    		// The playback state name and current index are stored next to the scroll
			    		// position whenever a playlist exists.
			    		editor.putString("playerState", playlist.playbackState.name());
			    		editor.putInt("currentTrack", playlist.getCurrentIndex());
		    		}
		    		editor.commit();
		    	}
		    }
        }
    }

    // This sets up the options menu.
  	@Override
  	public boolean onCreateOptionsMenu(Menu menu) {
  		
  		// showShareAction, which starts false, decides whether the share item stays.
  		// needRefreshAction decides whether the refresh item stays and is remembered in
  		// refreshMenuItem, and a refresh requested before the menu existed is started here through
  		// refreshPending.
  		MenuInflater inflater = getMenuInflater();
  	    inflater.inflate(R.menu.podcast_list_options_menu, menu);

  		if (showShareAction) {
  			// set the share action
		    MenuItem item = menu.findItem(R.id.share);
		    if (item != null) {
  	            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
  				
			    if (item != null) {
			    	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			    	item.setIcon(R.drawable.ic_share_black_24dp);
			    }
  			}

  		} else {
  	    	menu.removeItem(R.id.share);
  		}

  		if (needRefreshAction) {
	  		// set up the refresh action
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshPending) {
				startRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
	    	menu.removeItem(R.id.refresh);
		}

  		// Finishes through the base activity's overload that also takes the inflater.
  		return super.onCreateOptionsMenu(inflater, menu, true);
  	}

  	/**
  	 * The go-to-current-track item appears only when the player holds this same playlist and that
  	 * playlist has a current index, for example 2. An index of -1, another playlist in the player
  	 * or no player hides it.
  	 */
  	@Override
  	public boolean onPrepareOptionsMenu(Menu menu) {

  		MenuItem item = menu.findItem(R.id.goto_current_track);
	    if (item != null) {
	    	if (playlist != null && playerService != null) {
	    		// Only show the item if there is a current track
	    		boolean visible = playlist.isSameAs(playerService.getPlaylist());
	    		int index = playlist.getCurrentIndex();
	    		if (visible && index != -1) {
	    			item.setVisible(true);
	    		} else {
	    			item.setVisible(false);
	    		}
	    	} else {
	    		item.setVisible(false);
	    	}
	    }
	    
	    return super.onPrepareOptionsMenu(menu);
	}


  	/**
  	 * Records whether the item was handled. Anything not handled, including a repeat choice made
  	 * while there is no playlist, falls through to the base class.
  	 */
  	@Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  	    boolean handled = false;

  	    switch (item.getItemId()) {
  	    case R.id.goto_current_track:
  	    	// The check from onPrepareOptionsMenu is repeated because the player may have changed
  	    	// since the menu was prepared; without a current track a toast is shown and the item
  	    	// still counts as handled.
  	    	if (playlist != null && playerService != null) {
	    		// Only go if there is a current track
	    		boolean visible = playlist.isSameAs(playerService.getPlaylist());
	    		int index = playlist.getCurrentIndex();
	    		if (visible && index != -1) {
	    			Intent episodeActivity = new Intent(this, Podcast37553_Episode.class);
					episodeActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					episodeActivity.putExtra("TRACK_INDEX", index);
					// Use a static playlist
					Podcast37553_PlaylistManager.setCurrentPlaylist(this.playlist);

					startActivity(episodeActivity);

	    			handled = true;
	    		} else {
	    			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
	    			handled = true;
	    		}
	    	} else {
	    		Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    			handled = true;
	    	}
  	    	break;
  	    case R.id.preferences:
  	      startActivity(new Intent(this, PodcastPreferences.class));
  	      handled = true;
  	      break;
  	    // The list position is saved before expanding, so refreshList's restoreListPosition can
  	    // scroll the reloaded list back to it.
  	    case R.id.refresh:
  	    	// call the playlist manager service
  	    	
  	    	saveListPosition();
  	    	expandPlaylist();

  	    	getEventPrefix();
  	    	getActivityTitleForAnalytics();
  	      handled = true;
  	      break;
  	      
  	    case R.id.share:
  	    	
  	    	// The share text comes from the first source available: the player's now-playing text
  	    	// plus its current item's uri, then the local playlist's current item via
  	    	// describeNowPlaying, then the app name. Example: now-playing "Ep 5" and item uri U
  	    	// give listening_to("Ep 5") + " " + U. If the text equals the no_track string it is
  	    	// left out, leaving just U.
  	    	String message = "";
  	    	if (playerService != null && playerService.hasNowPlaying()) {
	  	    	String nowPlaying = playerService.getNowPlayingText();
	  	    	if ((nowPlaying != null) &&
	  	    		(nowPlaying.length() > 0)) {
	  	    		if (!nowPlaying.equals(getString(R.string.no_track))) {
	  		  	    	message = getString(R.string.listening_to, nowPlaying);
	  	    		}
	  	    	}
	  	    	AudioItem nowPlayingItem = playerService.getCurrentItem();
	  	    	if (nowPlayingItem != null) {
	  	    		if (message.length() > 0) {
	  	    			message = message + " ";
	  	    		}
	  	    		message = message + nowPlayingItem.uri;
		  	    }
  	    	} else if (playlist != null) {
  	    		int index = playlist.getCurrentIndex();
  	    		if (index != -1) {
  	    			AudioItem current = playlist.getCurrentItem();
  	    			message = describeNowPlaying(current);	
  	    		}
  	    	}
  	    	// When nothing could be described, the app's name fills the listening_to template.
  	    	if (message.length() == 0) {
  	    		message = getString(R.string.listening_to, AppName.get(this, listenerId));
  	    	}
  	    	
  	    	Intent shareIntent = new Intent(Intent.ACTION_SEND);
  	    	shareIntent.setType("text/plain");
  	    	shareIntent.putExtra(Intent.EXTRA_TEXT, message);
  	    	
  	    	startActivity(shareIntent);
  	    	handled = true;
  	    	break;
  	      
  	    case R.id.repeat_mode_off:
  	    	// Repeat choices apply only while a playlist exists; applyRepeatMode gets no message,
  	    	// so no toast is shown.
  	    	if (playlist != null) {
  	    		applyRepeatMode(Playlist.RepeatMode.OFF, null);
  	    		handled = true;
  	    	}
  	    	break;
  	    	
  	    case R.id.repeat_mode_single:
  	    	if (playlist != null) {
  	    		applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
  	    		handled = true;
  	    	}
  	    	break;
  	    	
  	    case R.id.repeat_mode_all:
  	    	if (playlist != null) {
  		    	applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
  	    		handled = true;
  	    	}
  	    	break;
  	    	
  	    case R.id.shuffle_mode_off:
  	    	Playlist.ShuffleMode shuffleModeOff = Playlist.ShuffleMode.SEQUENTIAL;
  	    	break;
  	    	
  	    case R.id.shuffle_mode_on:
  	    	Playlist.ShuffleMode shuffleModeOn = Playlist.ShuffleMode.SHUFFLE;
  	    	break;
  	    	
  	    // The stop request goes to the player service; the item counts as handled even without a
  	    // bound player.
  	    case R.id.stop:
  	    	if (playerService != null) {
  	        	Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
  	        	startService(stopIntent);
  	    	}
  	        handled = true;
  	        break;
  	    }

  	 
  	    if (handled) {
  	    	return true;
  	    } else {
          return super.onOptionsItemSelected(item);
  	    }
  	}
  	
  	/**
  	 * True only when both the player and the playlist exist and the player holds a playlist that
  	 * isSameAs this one.
  	 */
  	private boolean isPlayingThisPlaylist() {
  		if (playerService != null && playlist != null) {
  			return playlist.isSameAs(playerService.getPlaylist());
  		}
  		return false;
  	}
  	
	/**
	 * Fills a row's context menu with actions for the track's state. Each entry's item id is the
	 * track index and its group id one of the MENU_GROUP_ constants, which onContextItemSelected
	 * reads back. With a bound cache, a remote, non-local, uncached track gets download, cancel,
	 * stream, pause, stop and rewind entries chosen from its cache status and the player. Any
	 * other track gets play, pause, stop, rewind and delete entries chosen from the playlist's
	 * playbackState.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist != null) {
        	if (playlist.isValidIndex(trackIndex)) {
    	    	AudioItem item = playlist.getItem(trackIndex);
    	    	if (item != null) {
    	    		menu.setHeaderTitle(item.title);
    	    	} else {
    	        	menu.setHeaderTitle(R.string.audio_context_menu_title);
    	    	}
        		
				if (cacheService != null) {
	    	    	if (item != null &&
	    	    		item.isRemote() &&
	    	    		!item.isLocalFile() &&
	    	    		!cacheService.isCached(item.uri)) {
	            		
            			// Download-and-play is offered unless the cache status is QUEUED,
            			// DOWNLOADING, DOWNLOADED, PLAYING or STREAMING, while plain Download is
            			// hidden only for the first four. Example: STREAMING shows just Download,
            			// and NONE shows both.
            			if (showDownloadOptions) {
		        			boolean hidePrepareOffline = false;
		        			if (cacheService != null) {
		        				final CacheItem.Status status = cacheService.getStatus(item.uri);
		        				if ((status == CacheItem.Status.QUEUED) ||
		        					(status == CacheItem.Status.DOWNLOADING) ||
		        					(status == CacheItem.Status.DOWNLOADED) ||
		        					(status == CacheItem.Status.PLAYING)) {
		        					hidePrepareOffline = true;
		        				}
		        			} else {
		        				hidePrepareOffline = true;
		        			}
		        			if (!hidePrepareOffline) {
		    					if (cacheService.getStatus(item.uri) != CacheItem.Status.STREAMING) {
		    						menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
		    					}
			    	    		menu.add(MENU_GROUP_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
		        			}
            			}
            				            			
    	        		// Cancel is offered only while the status is DOWNLOADING.
    	        		boolean hideCancelDownload = true;
    	        		if (cacheService != null) {
    	    				final CacheItem.Status status = cacheService.getStatus(item.uri);
    	    				if (status == CacheItem.Status.DOWNLOADING) {
    	    					hideCancelDownload = false;
    	    				}
    	            	}
        		    	if (!hideCancelDownload) {
    	        	    	menu.add(MENU_GROUP_CANCEL_DOWNLOAD, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
        		    	}
	    	    		
	        			// Stream is hidden while the track is streaming, downloading, downloaded
	        			// or playing.
	        			boolean hideStream = false;
	        			if (cacheService != null) {
	        				final CacheItem.Status status = cacheService.getStatus(item.uri);
	        				if ((status == CacheItem.Status.STREAMING) ||
	        					(status == CacheItem.Status.DOWNLOADING) ||
	        					(status == CacheItem.Status.DOWNLOADED) ||
	        					(status == CacheItem.Status.PLAYING)) {
	        					hideStream = true;
	        				}
	        			} else {
	        				hideStream = true;
	        			}
	        			if (!hideStream) {
	    					menu.add(MENU_GROUP_STREAM, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
	        			}
	            		
		            	// For the player's current track, Pause appears while playing, Stop while
		            	// playing or paused, and Rewind once the player's position is past 0. For
		            	// any other track, Rewind depends on a saved cache progress above 0.
		            	boolean playingThisTrack = false;
						if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
							playingThisTrack = true;
						}
		    	    	
						// playing or paused
						if ((playingThisTrack)  &&
							(playerService.isPlaying())) {
							menu.add(MENU_GROUP_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
						}
		    	        
						// only if playing or paused
			    		if ((playingThisTrack)  &&
			    			(playerService.isPlaying() || playerService.isPaused())) {
		    	    		menu.add(MENU_GROUP_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
		            
		    	    		if (playerService != null) {
		    	    			if (playerService.getPosition() > 0) {
		    	    				menu.add(MENU_GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
		    	    			}
		    	    		}
		    	    	} else {
		    	    		// Any saved position, not just if currently playing or paused
		    	    		if (cacheService.getProgress(item.uri) > 0) {
		    	    			menu.add(MENU_GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
			    	        }
		    	    	}
	    	    	} else {
		            	boolean playingThisTrack = false;
						if (isPlayingThisPlaylist() && playlist.isCurrentIndex(trackIndex)) {
							playingThisTrack = true;
						}
		    	    	
		            	// This branch reads the playlist's own playbackState rather than asking
		            	// the player. Play appears unless this is the current track and the state
		            	// is Playing; Pause needs Playing or Preparing, and Stop needs any state
		            	// but Stopped.
		            	AudioService.PlaybackState playerState = playlist.playbackState;
		    	    	// anything other than playing
						if ((!playingThisTrack)  ||
							(playerState != AudioService.PlaybackState.Playing))
						{
		    	    		menu.add(MENU_GROUP_PLAY, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
		    	    	}
		    	        
						// if playing or paused
			    		if (playingThisTrack) {
		    	        	// only if currently playing or preparing to play
							if ((playerState == AudioService.PlaybackState.Playing) || (playerState == AudioService.PlaybackState.Preparing)) {
		    	    			menu.add(MENU_GROUP_PAUSE, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
		        			}
		        			
			        		// only if not stopped
		    	        	if (playerState != AudioService.PlaybackState.Stopped) {
		    	        		menu.add(MENU_GROUP_STOP, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
		        			}
		        			
		    	        	if (playerService != null) {
		    	        		if (playerService.getPosition() > 0) {
		    	        			menu.add(MENU_GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
		    	        		}
		    	        	}
		    	    	} else {
		    	    		// Any saved position, not just if currently playing or paused
		    	    		if (cacheService.getProgress(item.uri) > 0) {
		    	    			menu.add(MENU_GROUP_REWIND, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
			    	        }
			    	    }
		    	        
		    	        // it is only available if downloaded
		            	if (item != null) {
		            		// Delete is offered only for a track the cache reports as cached.
		            		if (cacheService.isCached(item.uri)) {
		    	        		menu.add(MENU_GROUP_DELETE, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
		    	        	}
		            	}
		    	    }
				}
  	    		if (shareEnabled) {
  	    			menu.add(MENU_GROUP_SHARE, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
  	    		}
        	}
    	}
	}
	
    /**
     * Reads back an entry built by onCreateTrackContextMenu: the item id is the track index and
     * the group picks the action. A track-info entry stores the track in pendingItem and shows the
     * getting-info dialog, whose onPrepareDialog starts the fetch. Handled groups return true even
     * when a guard inside skipped the action, while unknown groups and an id of -1 go to the base
     * class.
     */
    @Override
	public boolean onContextItemSelected(MenuItem item) {
		// menu opened for a playlist track
    	int trackIndex = item.getItemId();
    	if (trackIndex != -1) {
    		int groupId = item.getGroupId();
    		if (groupId != MENU_GROUP_TRACK_INFO) {
    			Intent intent = null;
				switch (groupId) {
		        	// Setting a sound needs two grants in order. Write-settings is granted on a
		        	// system screen and resumed in onActivityResult; storage is then resumed in
		        	// onRequestPermissionsResult. Meanwhile the group and track wait in
		        	// pendingPermissionGroup and pendingTrackId, and nothing happens unless the
		        	// matching enabled flag is set.
		        	case MENU_GROUP_RINGTONE:
		        		if (ringtoneEnabled) {
		        			if (!canWriteSettings()) {
			        			requestWriteSettingsPermission(MENU_GROUP_RINGTONE, trackIndex);
		        			} else {
		        				requestStoragePermission(MENU_GROUP_RINGTONE, trackIndex);
		        			}
		        		}
		        		break;
		        	case MENU_GROUP_NOTIFICATION:
		        		if (notificationEnabled) {
		        			if (!canWriteSettings()) {
			        			requestWriteSettingsPermission(MENU_GROUP_NOTIFICATION, trackIndex);
		        			} else {
		        				requestStoragePermission(MENU_GROUP_NOTIFICATION, trackIndex);
		        			}
		        		}
		        		break;
		        	case MENU_GROUP_ALARM:
		        		if (alarmEnabled) {
		        			if (!canWriteSettings()) {
			        			requestWriteSettingsPermission(MENU_GROUP_ALARM, trackIndex);
		        			} else {
		        				requestStoragePermission(MENU_GROUP_ALARM, trackIndex);
		        			}
		        		}
		        		break;
		    	    // Shares describeNowPlaying's text for the chosen track, or shows a toast when
		    	    // the track or the playlist is missing.
		    	    case MENU_GROUP_SHARE:
		    	    	if (shareEnabled) {
			    	    	if (playlist != null) {
			    	    		AudioItem selectedItem = playlist.getItem(trackIndex);
			    	    		if (selectedItem != null) {
				    	    		String message = describeNowPlaying(selectedItem);
				    	    		if (message.length() == 0) {
				    	    			message = getString(R.string.listening_to, AppName.get(this, listenerId));
				    	    		}
		
						    		intent = new Intent(Intent.ACTION_SEND);
						    		intent.setType("text/plain");
						    		intent.putExtra(Intent.EXTRA_TEXT, message);
			    	    		} else {
			    	    			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			    	  	    	}
			    	    	} else {
			    	    		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		  	    	    	}

			    	    	if (intent != null) {
			    	    		startActivity(intent);
				    	    }
			    		}
		        		break;
					// Only remote items that are not live streams are queued. The pending play
					// intent gets a fresh request code from RequestCodes.next(), because
					// PendingIntents that differ only in their extras count as the same one, and
					// different tracks would otherwise replace each other. A bound cache gets the
					// call directly; otherwise the same request goes to the cache service as a
					// DOWNLOAD intent with AUTOPLAY true.
					case MENU_GROUP_DOWNLOAD_AND_PLAY:
						// Download and play in service
			    		if (playlist != null) {
			    			AudioItem selectedItem = playlist.getItem(trackIndex);
			    			if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
		    					int requestCode = RequestCodes.next();
		    					PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, trackIndex, selectedItem.title, requestCode);
			    				if (autoPlayIntent != null) {
			    					if (cacheService != null) {
			    						cacheService.download(selectedItem.uri, false, true, autoPlayIntent);
			    					} else {
			                            Intent downloadIntent = new Intent("com.cytabex.appssinhala.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
			                            downloadIntent.putExtra("com.cytabex.appssinhala.extra.FROM_URI", selectedItem.uri);
			                            downloadIntent.putExtra("com.cytabex.appssinhala.extra.AUTOPLAY", true);
			                            downloadIntent.putExtra("com.cytabex.appssinhala.extra.AUTOPLAY_INTENT", autoPlayIntent);
			                            startService(downloadIntent);
			    					}
			    					getEventPrefix();
			    					getActivityTitleForAnalytics();
			    				} else {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
			    				}
			    			}
			    		}
						break;
					// Same as above without autoplay: a direct call when the cache is bound,
					// otherwise a DOWNLOAD intent with AUTOPLAY false.
					case MENU_GROUP_DOWNLOAD:
						// Download
			    		if (playlist != null) {
			    			AudioItem selectedItem = playlist.getItem(trackIndex);
			    			if (selectedItem != null && selectedItem.isRemote() && !selectedItem.type.isLiveStream()) {
				    			if (cacheService != null) {
				    				cacheService.download(selectedItem.uri, false);
			    				} else {
		                            Intent downloadIntent = new Intent("com.cytabex.appssinhala.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                            downloadIntent.putExtra("com.cytabex.appssinhala.extra.FROM_URI", selectedItem.uri);
		                            downloadIntent.putExtra("com.cytabex.appssinhala.extra.AUTOPLAY", false);
		                            startService(downloadIntent);
			    				}
				    		}
						}
						break;
					// Cancelling needs the bound cache service; there is no intent fallback here.
					case MENU_GROUP_CANCEL_DOWNLOAD:
			    		if (playlist != null && cacheService != null) {
			    			AudioItem selectedItem = playlist.getItem(trackIndex);
			    			if (selectedItem != null) {
			    				cacheService.cancelDownload(selectedItem.uri);
			    			}
			    		}
						break;
					// Stream and Play both start the track through playTrack.
					case MENU_GROUP_STREAM:
						playTrack(trackIndex);
						getEventPrefix();
						getActivityTitleForAnalytics();
						break;
					case MENU_GROUP_PLAY:
						playTrack(trackIndex);
						getEventPrefix();
						getActivityTitleForAnalytics();
						break;
					// Pause and stop act only when the player holds this playlist and the chosen
					// track is its current one; the player is marked as type 2 and in use before
					// the request is sent.
					case MENU_GROUP_PAUSE:
						// If the track is currently playing, pause
						if ((playerService != null) && (playlist != null)
								&& playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
		        			playerService.playerType = 2; 
							playerService.setPlaylistInUse(true); 
	        				Intent pauseIntent = new Intent(playerService.getPauseAction(), null, this, playerService.getClass());
	        				startService(pauseIntent);
						}
						break;
					case MENU_GROUP_STOP:
						// If the track is currently playing, stop
						if ((playerService != null) && (playlist != null)
								&& playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
		        			playerService.playerType = 2; 
							playerService.setPlaylistInUse(true); 
	        				Intent stopIntent = new Intent(playerService.getStopAction(), null, this, playerService.getClass());
	        				startService(stopIntent);
						}
						break;
					// Rewinding the current track seeks the player to 0 and zeroes the saved
					// progress, while any other track only has its saved progress zeroed, which
					// needs the cache service. In both cases the list is redrawn so the rows show
					// the reset. A bound player is required even for the non-current case.
					case MENU_GROUP_REWIND:
						if ((playerService != null) && (playlist != null)) {
							boolean rewound = false;
							if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
			        			playerService.playerType = 2; 
								playerService.setPlaylistInUse(true); 
			        			playerService.seekTo(0);
			        			if (cacheService != null) {
				    				cacheService.setProgress(playlist.getUri(trackIndex), 0);
				    			}
								rewound = true;
							} else if (cacheService != null) {
			    				cacheService.setProgress(playlist.getUri(trackIndex), 0);
	    						rewound = true;
							}

							if (rewound) {
			    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
			    				if (adapter != null) {
			    					adapter.notifyDataSetChanged();
			    				}
							}
						}
						break;
					// Deletes the cached copy directly when the cache is bound, or through a
					// DELETE intent otherwise; the DELETED broadcast later produces the toast in
					// AudioCacheServiceReceiver.
					case MENU_GROUP_DELETE:
			    		if (playlist != null) {
			    			AudioItem selectedItem = playlist.getItem(trackIndex);
			    			if (selectedItem != null) {
			    				if (cacheService != null) {
			    					cacheService.deleteCache(selectedItem.uri);
			    				} else {
		                            Intent deleteIntent = new Intent("com.cytabex.appssinhala.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
		                            deleteIntent.putExtra("com.cytabex.appssinhala.extra.FROM_URI", selectedItem.uri);
		                            startService(deleteIntent);
			    				}
			    			}
			    		}
						break;
					default:
						return super.onContextItemSelected(item);
				}
    		} else if (playlist != null) {
    			AudioItem selectedItem = playlist.getItem(trackIndex);
    			if (selectedItem != null) {
    				pendingItem = selectedItem;
    				showDialog(DIALOG_GETTING_TRACK_INFO);
    			}
    		}
	        return true;
		}
		
        return super.onContextItemSelected(item);
    }

    
    
    /**
     * Wraps the play intent in a PendingIntent that starts AudioService. reqCode keeps it distinct
     * from ones built for other tracks, and flags 0 leave an existing matching PendingIntent as it
     * is.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist thisPlaylist, int index, String title, int reqCode) {

    	Intent intent = createPlayIntent(context, thisPlaylist, index, title);
  	    PendingIntent replacePendingIntent = PendingIntent.getService(
  	    		context,
                reqCode,
                intent,
                0);
  	    return replacePendingIntent;
    }
    
    /**
     * Builds the PLAY intent for AudioService with the track index, player type 2, the playlist id
     * when there is a playlist, the manager's action prefix and any non-empty title. It also nests
     * a second PendingIntent, with its own new request code, that wraps the manager's load intent
     * for Podcast37553_playlist.json.
     */
    private static Intent createPlayIntent(Context context, Playlist thisPlaylist, int index, String title) {
    	// Create an intent to play the track
		Intent autoPlayIntent = new Intent("com.cytabex.appssinhala.audio.action.PLAY", null, context, AudioService.class);
		autoPlayIntent.putExtra("com.cytabex.appssinhala.extra.TRACK_INDEX", index);
		autoPlayIntent.putExtra("com.cytabex.appssinhala.extra.PLAYER_TYPE", 2);
		if (thisPlaylist != null) {
			autoPlayIntent.putExtra("com.cytabex.appssinhala.extra.PLAYLIST_ID", thisPlaylist.id);
		}		        		        			
		autoPlayIntent.putExtra("com.cytabex.appssinhala.extra.PLAYLIST_MANAGER_PREFIX", Podcast37553_PlaylistManager.getActionPrefix());
		if ((title != null) && (!title.isEmpty())) {
			autoPlayIntent.putExtra("com.cytabex.appssinhala.extra.TITLE", title);
		}		        		        			
		
		// Tell the player how to load the saved playlist
		Intent playlistIntent = Podcast37553_PlaylistManager.buildLoadIntent(context, "Podcast37553_playlist.json");
		autoPlayIntent.putExtra("com.cytabex.appssinhala.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(
				context,
                RequestCodes.next(),
                playlistIntent, 
                0));
				    				
		return autoPlayIntent;
    }

	
    /**
     * Second step of setting a sound. The group and track are remembered first. If storage is not
     * yet granted, the permission is requested with the menu group as request code, after a
     * rationale dialog when Android asks for one, and onRequestPermissionsResult finishes the job.
     * If it is already granted, the sound is set at once and the pending values are cleared.
     */
    private void requestStoragePermission(int menuGroup, int trackId) {
    	pendingPermissionGroup = menuGroup;
		pendingTrackId = trackId;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
	    	// Request the permission.
		    if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		    	// Show a dialog explaining why we need the permission
		    	showPermissionRationale(
		    		getString(R.string.file_save_permission_request),
		    		new DialogInterface.OnClickListener(){
		    			@Override
	    			    public void onClick(DialogInterface dialog, int choice) {
	    			        switch (choice) {
	    			        case DialogInterface.BUTTON_NEGATIVE:
	    			        	// Declining, any other button or cancelling clears the pending
	    			        	// request.
	    			        	pendingPermissionGroup = -1;
	    			        	pendingTrackId = -1;
	    			            return;
	    			        case DialogInterface.BUTTON_POSITIVE:
	    			        	// pendingPermissionGroup is read when OK is tapped, so the request
	    			        	// code still equals the menu group, for example 1 for a ringtone.
	    			        	ActivityCompat.requestPermissions(
	    			        		Podcast37553.this,
	    			        		new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
	    			        		pendingPermissionGroup);
	    			            return;
	    			        default:
	    			        	pendingPermissionGroup = -1;
	    			        	pendingTrackId = -1;
	    			            return;
	    			        }
	    			    }
	    			}, 
		    		new DialogInterface.OnCancelListener(){
			    			@Override
			    		    public void onCancel(DialogInterface dialog){
	        			    	pendingPermissionGroup = -1;
	        			    	pendingTrackId = -1;
			    		    }
			    		}
		    	);
		    	return;
		    }
		    // No explanation needed, we can request the permission.
			ActivityCompat.requestPermissions(this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				menuGroup);
			return;
		}

		switch (menuGroup) {
	    	case MENU_GROUP_RINGTONE:
	    		setAsRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
	    		break;
	    	case MENU_GROUP_NOTIFICATION:
	    		setAsRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
	    		break;
	    	case MENU_GROUP_ALARM:
	    		setAsRingtone(trackId, RingtoneManager.TYPE_ALARM);
	    		break;
	    	default:
	    		break;
		}
		
		pendingPermissionGroup = -1;
		pendingTrackId = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by the choice code; dismissing the
     * dialog with back or an outside touch goes to onCancel instead.
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
    	new AlertDialog.Builder(this)
        	.setMessage(message)
        	.setPositiveButton(android.R.string.ok, onClick)
        	.setNegativeButton(android.R.string.cancel, onClick)
            .setOnCancelListener(onCancel)
            .create()
            .show();
    }
    
    /**
     * Request codes 1, 2 and 3 are the ringtone, notification and alarm menu groups passed by
     * requestStoragePermission. A grant sets the remembered track, and the pending values are
     * cleared after every result, including ones passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MENU_GROUP_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case MENU_GROUP_NOTIFICATION: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case MENU_GROUP_ALARM: {
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    setAsRingtone(pendingTrackId, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionGroup = -1;
        pendingTrackId = -1;
    }

    /**
     * Writing system settings is a special permission only from API 23; older versions have no
     * runtime check here, so true is returned.
     */
    private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= 23) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
    }
    
    /**
     * First step of setting a sound. It always shows the explanation first. OK opens the system
     * screen where the user can let this package modify settings, with request code 50 so
     * onActivityResult can continue.
     */
    private void requestWriteSettingsPermission(int menuGroup, int trackId) {
    	pendingPermissionGroup = menuGroup;
		pendingTrackId = trackId;
	    // Show a dialog explaining why we need the permission
	    showPermissionRationale(
	    	getString(R.string.write_settings_permission_request),
	    	new DialogInterface.OnClickListener(){
	    		@Override
    		    public void onClick(DialogInterface dialog, int choice) {
    		        switch (choice) {
    		        case DialogInterface.BUTTON_NEGATIVE:
    		        	pendingPermissionGroup = -1;
    		        	pendingTrackId = -1;
    		            return;
    		        case DialogInterface.BUTTON_POSITIVE:
    		        	Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
    		        	intent.setData(Uri.parse("package:com.cytabex.appssinhala"));
    		        	startActivityForResult(intent, 50);
    		            return;
    		        default:
    		        	pendingPermissionGroup = -1;
    		        	pendingTrackId = -1;
    		            return;
    		        }
    		    }
    		}, 
	    	new DialogInterface.OnCancelListener(){
		    		@Override
		    	    public void onCancel(DialogInterface dialog){
		    	    	pendingPermissionGroup = -1;
		    	    	pendingTrackId = -1;
		    	    }
    		}
	    );
	}

    /**
     * The grant is judged by canWriteSettings, not by resultCode. If it is granted and both
     * pending values are set, the flow moves on to the storage step; if it is not granted, they
     * are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if (requestCode == 50) {
	    	if (canWriteSettings()) {
	    		if ((pendingPermissionGroup != -1) && (pendingTrackId != -1)) {
		           	requestStoragePermission(pendingPermissionGroup, pendingTrackId);
	    		}
	    	} else {
	    		pendingPermissionGroup = -1;
	    		pendingTrackId = -1;
	    	}
    	}
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	/**
	 * A missing TelephonyManager counts as phone service; PHONE_TYPE_NONE, as on a device without
	 * telephony, means none.
	 */
	private boolean hasPhoneService() {
        TelephonyManager telephonyManager =(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Checks, in order, mounted external storage, a playlist, a valid item, that the item is not a
	 * live stream and, for ringtones only, phone service; each failure shows its own toast. On
	 * success SetRingtoneService receives the item, the playlist folder and the ringtone type, and
	 * its reply comes back as a RINGTONE_SET or ERROR broadcast.
	 */
	private void setAsRingtone(int index, int type) {
    	if (isStorageMounted()) {
    		if (playlist != null) {
    			AudioItem item = null;
    			if (playlist.isValidIndex(index)) {
        			item = playlist.getItem(index);
        		}
				if (item != null) {
					if (item.type.isLiveStream()) {
    					Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    					return;
					} else if (!hasPhoneService() && (type == RingtoneManager.TYPE_RINGTONE)) {
    					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
    					return;
					} else {
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.cytabex.appssinhala.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.cytabex.appssinhala.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.cytabex.appssinhala.SetRingtoneService.RINGTONE_TYPE", type);
    			    	startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	}
    		} else {
    			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    	}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
		}
    }
    
    /**
     * Maps the three RingtoneManager types to display names for toasts. Any other type throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getRingtoneTypeName(int type) {
		String typeName = null;
	   	switch (type)
    	{
	    	case RingtoneManager.TYPE_NOTIFICATION:
	    		typeName = getString(R.string.notification_sound);
	    		break;
		   	case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
		   		break;
		   	case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
		   		break;
	   		default:
	   			throw new IllegalArgumentException("Invalid type: " + type);
    	}
		return typeName;
	}
	
	/**
	 * Only MEDIA_MOUNTED counts; a read-only mount or missing storage returns false.
	 */
	private static boolean isStorageMounted() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
		    // We can read and write the media
		    return true;
		}
		return false;
	}

	/**
	 * Builds "title (album, artist, date) uri" and wraps it in the listening_to string. Missing
	 * parts are skipped along with their commas, and without album, artist and date there are no
	 * brackets. Example: title "Ep 1", artist "Host", no album or date and uri U give "Ep 1 (Host)
	 * U". An item with no title gives just its uri, and a null item gives the template around an
	 * empty string.
	 */
	private String describeNowPlaying(AudioItem item) {
		String message = "";

		if (item != null) {
			if ((item.title != null) &&
				(item.title.length() > 0)) {
				
				String title = item.title;
				boolean haveAlbum = false;
				if ((item.album != null) &&
					(item.album.length() > 0)) {
					haveAlbum = true;
				}
				boolean haveArtist = false;
				if ((item.artist != null) &&
					(item.artist.length() > 0)) {
					haveArtist = true;
				}
				boolean haveYear = false;
				if ((item.date != null) &&
					(item.date.length() > 0)) {
					haveYear = true;
				}
				if (haveAlbum || haveArtist || haveYear) {
					title = title + " (";
					if (haveAlbum) {
						title = title + item.album;
						if (haveArtist) {
							title = title + ", " + item.artist;
			    		}
						if (haveYear) {
							// The date text is parsed by DateParser and shown as a date with an
							// abbreviated month.
							title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(item.date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
			    		}
		    		} else if (haveArtist) {
						title = title + item.artist;
						if (haveYear) {
							title = title + ", " + DateUtils.formatDateTime(this, DateParser.parse(item.date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
			    		}
					} else if (haveYear) {
						title = title + DateUtils.formatDateTime(this, DateParser.parse(item.date).getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_MONTH);
			    	}
					title = title + ")";
				}
				
				message = title;
				if (message.length() > 0) {
					message = message + " ";
				}
				message = message + item.uri;
				
	    	} else {
	    		if ((item.uri != null) &&
	    			(item.uri.length() > 0)) {
					message = item.uri;
				}
	    	}
		}

		return getString(R.string.listening_to, message);
	}

	/**
	 * Handles the on-screen controls. Play sends the playlist's current index, or 0 without a
	 * playlist, to the player, and pause and stop are forwarded as they are. Previous and next go
	 * through the player when it holds this playlist. Otherwise only the local playlist's index
	 * moves and the list is redrawn, and a toast appears when there is no playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (playerService != null) {
					playerService.setPlaylist(playlist);
					playerService.playerType = 2;
					Intent intent = new Intent(playerService.getPlayAction(), null, this, playerService.getClass());
					intent.putExtra("com.cytabex.appssinhala.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.cytabex.appssinhala.extra.PLAYER_TYPE", 2);
					startService(intent);
					getEventPrefix();
					getActivityTitleForAnalytics();
					return;
				}
			} else if (id == R.id.pause) {
				if (playerService != null) {
					startService(new Intent(playerService.getPauseAction(), null, this, playerService.getClass()));
					return;
				}
			} else if (id == R.id.stop) {
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(), null, this, playerService.getClass()));
					return;
				}
			} else {
				if (id == R.id.prev) {
					if (isPlayingThisPlaylist()) {
						startService(new Intent(playerService.getPreviousAction(), null, this, playerService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.next) {
					if (isPlayingThisPlaylist()) {
						startService(new Intent(playerService.getNextAction(), null, this, playerService.getClass()));
						return;
					}
					if (playlist != null) {
						playlist.next(Playlist.AdvanceTrigger.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					return;
				}
				if (id == R.id.indicator_shuffle) {
					if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
						Playlist.ShuffleMode shuffleModeOn = Playlist.ShuffleMode.SHUFFLE;
						getString(R.string.audio_shuffle_is_on);
						return;
					}
					Playlist.ShuffleMode shuffleModeOff = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
					return;
				}
				if (id == R.id.indicator_repeat) {
					// Each tap moves the playlist's mode on: OFF, ONE_TRACK, ALL_TRACKS, then OFF.
					Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
					// Example: with ONE_TRACK a tap sets ALL_TRACKS and toasts
					// repeating_all_songs; without a playlist the mode is taken as OFF, so a tap
					// sets ONE_TRACK.
					switch (repeatMode) {
						case OFF:
							applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
							return;
						case ONE_TRACK:
							applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
							return;
						case ALL_TRACKS:
							applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Clears the fetch bookkeeping, then posts the dialog switch through mainHandler, so it runs
	 * on the main thread whichever thread calls this. There the getting-info dialog is removed,
	 * the fields are filled by setTrackInfo and the info dialog is shown scrolled to the top.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		metadataTask = null;
		pendingItem = null;
		if (mainHandler != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					setTrackInfo(item, info);
					trackInfoScrollY = 0;
					trackInfoShowing = true;
					showDialog(DIALOG_TRACK_INFO);
					differsFromLastBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * True for a non-null url that differs from lastBadHtml; with lastBadHtml null, any non-null
	 * url qualifies.
	 */
	private boolean differsFromLastBadHtml(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Creates the two managed dialogs. The track-info dialog keeps its inflated view in
	 * trackInfoView, which onPrepareDialog fills and onSaveInstanceState reads the scroll offset
	 * from; OK and cancel both clear trackInfoShowing. The getting-info dialog is an indeterminate
	 * progress dialog. Cancelling it stops a running fetch and removes the dialog, so the next
	 * showDialog creates a fresh one.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_TRACK_INFO:
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							trackInfoShowing = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							trackInfoShowing = false;
						}
					})
					.create();
				break;
			case DIALOG_GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						if (metadataTask != null) {
							metadataTask.cancel(true);
							metadataTask = null;
							pendingItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * Runs before each showDialog. For the info dialog it copies the trackInfo fields into the
	 * view, hiding a section's heading, line and text views when its value is empty. For the
	 * getting-info dialog it starts the fetch for pendingItem: ShoutcastInfoTask for live streams
	 * whose uri differs from lastBadHtml, AssetTrackInfoTask for assets and RemoteTrackInfoTask
	 * otherwise. Each result ends in the info dialog.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			if (trackInfoShowing && trackInfoView != null) {
				TextView titleView = trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						titleView.setText(trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistView = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistView != null) {
						artistView.setText(trackInfoArtist);
						artistView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistView != null) {
						artistView.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumView = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumView != null) {
						albumView.setText(trackInfoAlbum);
						albumView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumView != null) {
						albumView.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearView = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearView != null) {
						yearView.setText(trackInfoYear);
						yearView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearView != null) {
						yearView.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastView = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastView != null) {
						shoutcastView.setText(trackInfoShoutcast);
						shoutcastView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastView != null) {
						shoutcastView.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionView = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionView != null) {
						descriptionView.setText(trackInfoDescription);
						descriptionView.setVisibility(View.VISIBLE);
						final ScrollView scroller = trackInfoView.findViewById(R.id.scrollview);
						if (scroller != null) {
							// Restore the scroll position once the layout is done
							scroller.post(new Runnable() {
								@Override
								public void run() {
									scroller.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionView != null) {
						descriptionView.setVisibility(View.GONE);
					}
				}
				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			final AudioItem item = pendingItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (differsFromLastBadHtml(item.uri)) {
						pendingItem = item;
						ShoutcastInfoTask.Listener shoutcastListener = new ShoutcastInfoTask.Listener() {
							@Override
							public void onShoutcastInfo(ShoutcastInfo info) {
								showTrackInfo(item, info);
							}
						};
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
						metadataTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					// A live stream whose uri matches lastBadHtml skips the fetch and shows the
					// info dialog with ShoutcastInfo.empty(), which setTrackInfo treats like no
					// info.
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				pendingItem = item;
				TrackInfoTask.Listener trackInfoListener = new TrackInfoTask.Listener() {
					@Override
					public void onTrackInfo(final String title, final String album, final String artist, final String year) {
						metadataTask = null;
						pendingItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									// A blank fetched title falls back to the playlist item's
									// title, and the Shoutcast section is cleared for these
									// tracks.
									trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
									trackInfoAlbum = album;
									trackInfoArtist = artist;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									trackInfoShowing = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
					metadataTask = assetTask;
					try {
						String uri = item.uri;
						String folder = playlist.folder;
						// Example: folder "eps" and uri "a.mp3" open "eps/a.mp3"; a null or empty
						// folder opens "a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						metadataTask = null;
						pendingItem = null;
						if (mainHandler != null) {
							mainHandler.post(new Runnable() {
								@Override
								public void run() {
									removeDialog(DIALOG_GETTING_TRACK_INFO);
									setTrackInfo(item, null);
									trackInfoScrollY = 0;
									trackInfoShowing = true;
									showDialog(DIALOG_TRACK_INFO);
								}
							});
						}
						return;
					}
				}
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
				metadataTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// There is nothing to fetch, so the progress dialog is removed again.
			if (mainHandler != null) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise refreshPending keeps
	 * the request for onCreateOptionsMenu.
	 */
	private void startRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			refreshPending = false;
			return;
		}
		// Start the progress once the refresh action exists
		refreshPending = true;
	}

	/**
	 * Collapses the action view if the item exists and drops any deferred request.
	 */
	private void stopRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		refreshPending = false;
	}

	/**
	 * Sends LOAD to the manager service with the playlist file name and an age limit in
	 * milliseconds. The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
	 * the receiver expand the resources instead.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.cytabex.appssinhala.Podcast37553.PlaylistManager.action.LOAD", null,
				this, Podcast37553_PlaylistManager.class);
		intent.putExtra("com.cytabex.appssinhala.PlaylistManager.extra.FILENAME", "Podcast37553_playlist.json");
		intent.putExtra("com.cytabex.appssinhala.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * The current playlist is published to the manager before the SAVE intent is sent, so it is
	 * the manager's current playlist when the service handles that intent.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.cytabex.appssinhala.Podcast37553.PlaylistManager.action.SAVE", null,
				this, Podcast37553_PlaylistManager.class);
		intent.putExtra("com.cytabex.appssinhala.PlaylistManager.extra.FILENAME", "Podcast37553_playlist.json");
		Podcast37553_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Keeps the text for onSaveInstanceState and finds the title view lazily, since onStop and
	 * playTrack null the stored reference.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * False without a bound cache or a file name; otherwise the cache service maps the name to a
	 * path and the file's existence decides.
	 */
	private boolean cachedFileExists(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Fills the info-dialog fields for a live stream or for an item without fetched tags. Real
	 * Shoutcast info, meaning anything but the ShoutcastInfo.empty() instance (compared by
	 * identity), adds the current song below the item title after a blank line, for example
	 * "Radio", blank line, "Tune". It also builds a five-line block: online or offline from
	 * streamStatus, current and unique listeners, peak, maximum and bitrate. Artist, album and
	 * year are always cleared.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
		if (info != null && info != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (info.getSongTitle().length() > 0) {
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			} else {
				trackInfoTitle = item.title;
			}
			trackInfoShoutcast = new StringBuilder()
					.append(getString(info.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline)).append(lineSeparator)
					.append(getString(R.string.metadata_current_listeners,
							Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_peak_listeners,
							Integer.valueOf(info.peakListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_max_listeners,
							Integer.valueOf(info.maxListeners))).append(lineSeparator)
					.append(getString(R.string.metadata_bitrate,
							Integer.valueOf(info.bitrate))).toString();
		} else {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Formatting of the position is left to FormatUtils.formatMillis.
	 */
	private static String formatTime(int position) {
		return FormatUtils.formatMillis(position);
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	/**
	 * The newest task replaces the stored reference, and that reference is the one onStop cancels.
	 */
	private void startCacheStateTask() {
		cacheStateTask = new CacheStateTask();
		if (cacheStateTask != null) {
			cacheStateTask.execute(new Void[0]);
		}
	}

	/**
	 * Both playlist receivers apply this, so a freshly loaded or expanded playlist starts with
	 * repeat OFF whatever REPEAT_MODE was stored.
	 */
	private static Playlist.RepeatMode getInitialRepeatMode() {
		return Playlist.RepeatMode.OFF;
	}

	/**
	 * Hands a newly loaded playlist to the player without losing its place. If the player's
	 * playlist does not match the current one but isSameAs the new one, the current track is
	 * carried over. The player's index is kept while its item still equals the player's current
	 * item; otherwise that item is searched for in the new list, first as an object, then by uri.
	 * Example: the playing item moved from index 4 to 6, so 6 becomes current. A matching playlist
	 * gets only the player's state copied, and a player with no playlist is simply given the new
	 * one.
	 */
	private void transferPlaylistToPlayer(Playlist newPlaylist) {
		if (playerService != null && newPlaylist != null) {
			Playlist playerPlaylist = playerService.getPlaylist();
			if (playerPlaylist != null) {
				Playlist.getDefaultRepeatMode();
				if (!playerPlaylist.matches(playlist)) {
					if (!playerPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int index = playerPlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(playerPlaylist.getItem(index), playerService.getCurrentItem())) {
						AudioItem current = playerService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = playerService.getState();
			}
			playerService.setPlaylist(newPlaylist);
			playerService.playerType = 2;
		}
	}

	private static boolean isPlayerLoggingEnabled() {
		return false;
	}

	private static boolean isNowPlayingLoggingEnabled() {
		return false;
	}

	private static boolean keepPlayerInSync() {
		return true;
	}

	private static boolean isPlaylistLoggingEnabled() {
		return false;
	}
	
    public class SetRingtoneReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (!"com.cytabex.appssinhala.SetRingtoneService.RINGTONE_SET".equals(action)) {
    			"com.cytabex.appssinhala.SetRingtoneService.ERROR".equals(action);
    		}
    	}
    }
	
    /**
     * Reacts to the playlist manager service. LOADED and EXPANDED replace `playlist` with the
     * manager's current playlist, reset repeat to OFF, reapply the shuffle mode, pass the playlist
     * to the player and redraw; LOADED also saves it back. NOT_LOADED falls back to expanding the
     * resources, and for ERROR only ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {

    		String action = intent.getAction();
    		if ("com.cytabex.appssinhala.Podcast37553.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
    			// Decided before `playlist` is replaced: the player gets the new playlist directly
    			// only when it is bound and holds either no playlist or one that isSameAs the list
    			// being replaced.
    			boolean callToPlayer = true;
    			if ((playerService == null) ||
    					(playerService.getPlaylist() != null &&
    					!playerService.getPlaylist().isSameAs(playlist))) {
    				callToPlayer = false;
    			}

    			Playlist.RepeatMode repeatMode = getInitialRepeatMode();
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			
    			Playlist replacement = Podcast37553_PlaylistManager.getCurrentPlaylist();
    			if (replacement != null) {
    				
    				playlist = replacement;

    				playlist.repeatMode = repeatMode;
    				playlist.shuffleMode = shuffleMode;
    				transferPlaylistToPlayer(playlist);
    				
    				// Set the new playlist in the list adapter
    				refreshList();
    				
    				savePlaylist();
    				
    				if (callToPlayer) {
    					playerService.setPlaylist(playlist);
    					playerService.playerType = 2;
    				}

    				isPlaylistLoggingEnabled();
    				isPlayerLoggingEnabled();
    				keepPlayerInSync();
    				// The menu is rebuilt so the go-to-current-track item reflects the new list.
    				supportInvalidateOptionsMenu();
    			}
    			
    		} else if ("com.cytabex.appssinhala.Podcast37553.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
    			// Expand the playlist from the resources instead
    	    	expandPlaylist();
    	    	
    		} else if ("com.cytabex.appssinhala.Podcast37553.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
    			boolean callToPlayer = true;
    			if ((playerService == null) ||
    					(playerService.getPlaylist() != null &&
    					!playerService.getPlaylist().isSameAs(playlist))) {
    				callToPlayer = false;
    			}
    			
    			Playlist.RepeatMode originalRepeatMode = getInitialRepeatMode();
    			Playlist.ShuffleMode shuffleMode = getShuffleMode();
    			
    			Playlist replacement = Podcast37553_PlaylistManager.getCurrentPlaylist();
    			if (replacement != null) {
    				
    				playlist = replacement;

    				playlist.repeatMode = originalRepeatMode;
    				playlist.shuffleMode = shuffleMode;
    				transferPlaylistToPlayer(playlist);
    				
    				// Set the new playlist in the list adapter
    				refreshList();
    				
    				if (callToPlayer) {
    					playerService.setPlaylist(playlist);
    					playerService.playerType = 2;
    				}

    				keepPlayerInSync();
    				supportInvalidateOptionsMenu();
    			}
    			
    			// Progress stops whether or not the manager had a replacement ready.
    			stopRefreshProgress();
    		} else if ("com.cytabex.appssinhala.Podcast37553.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
    			
    		} else if ("com.cytabex.appssinhala.Podcast37553.PlaylistManager.broadcast.ERROR".equals(action)) {
    			String statusValue = intent.getStringExtra("com.cytabex.appssinhala.PlaylistManager.extra.STATUS");
    			if (statusValue != null) {
	    			// Enum.valueOf throws IllegalArgumentException for a name that is not a
	    			// PlaylistStatus constant.
	    			PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
	    			switch (status)
	    			{
	    				case ERROR_SAVING:
	    					return;
	    				case ERROR_LOADING:
	    					return;
	    				case ERROR_EXPANDING:
	    					stopRefreshProgress();
	    					break;
	    				default:
	    					break;
	    			}
    			}	    				
    		}
    	}
    }

    /**
     * Reacts to cache service broadcasts. A status change redraws the list, a deletion shows a
     * toast only for a uri in this playlist, and loading audio_cache.dat or this podcast's cache
     * file re-runs CacheStateTask and redraws. An error with text shows that text in a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
	    	@Override
	    	public void onReceive(Context context, Intent intent) {
	    		keepPlayerInSync();
	    		String action = intent.getAction();
	    		if ("com.cytabex.appssinhala.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
    				RecyclerView.Adapter adapter = recyclerView.getAdapter();
    				if (adapter != null) {
    					adapter.notifyDataSetChanged();
    				}
	    		} else if ("com.cytabex.appssinhala.AudioCache.broadcast.DOWNLOADED".equals(action) ||
	    				"com.cytabex.appssinhala.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
	    			final String url = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");
	    			if ((url != null) && (url.length() > 0)) {
	    				if (playlist != null) {
		    				playlist.indexOfUri(url);
	    				}
	    			}
	    		} else if ("com.cytabex.appssinhala.AudioCache.broadcast.DELETED".equals(action)) {
    				final String url = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");
	    			if ((url != null) && (url.length() > 0)) {
	    				if (playlist != null) {
		    				if (playlist.indexOfUri(url) != -1) {
		    	    			Toast.makeText(Podcast37553.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
		    				}
	    				}
	    			}
	    		} else if ("com.cytabex.appssinhala.AudioCache.broadcast.LOADED".equals(action)) {
    				String filename = intent.getStringExtra("com.cytabex.appssinhala.extra.FILENAME");
					if ((filename != null) &&
    					(filename.equals("audio_cache.dat") ||
    					filename.equals("Podcast37553_cache.dat")))
	    			{
    					startCacheStateTask();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
	    			}
	    		} else if ("com.cytabex.appssinhala.AudioCache.broadcast.CANCELLED".equals(action)) {

			    } else if ("com.cytabex.appssinhala.AudioCache.broadcast.ERROR".equals(action)) {
	    			final String errorMessage = intent.getStringExtra("com.cytabex.appssinhala.extra.ERROR_MESSAGE");
	    			if ((errorMessage != null) && (errorMessage.length() > 0)) {
	    				Toast.makeText(Podcast37553.this, errorMessage, Toast.LENGTH_LONG).show();
	    			}
	    		}
	    	}
    }

    /**
     * Ignores every player broadcast unless the player holds this playlist. A state change redraws
     * the rows, a position change moves the progress bar and time text when the bar exists, and an
     * error message goes to the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		if (!isPlayingThisPlaylist()) {
    			return;
    		}
    		if ("com.cytabex.appssinhala.broadcast.STATE_CHANGED".equals(action)) {
    			intent.getStringExtra("com.cytabex.appssinhala.extra.STATE");
    			intent.getIntExtra("com.cytabex.appssinhala.extra.PLAYER_TYPE", 0);
    			RecyclerView.Adapter adapter = recyclerView.getAdapter();
    			if (adapter != null) {
    				adapter.notifyDataSetChanged();
    			}
    		} else if ("com.cytabex.appssinhala.broadcast.POSITION_CHANGED".equals(action)) {
    			if (progressBar != null) {
    				int position = intent.getIntExtra("com.cytabex.appssinhala.extra.SEEK_POSITION", 0);
    				progressBar.setProgress(position);
    				setCurrentTimeText(formatTime(position));
    				return;
    			}
    			isPlayerLoggingEnabled();
    		} else if ("com.cytabex.appssinhala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
    			isNowPlayingLoggingEnabled();
    		} else if ("com.cytabex.appssinhala.broadcast.TRACK_CHANGED".equals(action)) {

    		} else if ("com.cytabex.appssinhala.broadcast.ERROR".equals(action)) {
    			String errorMessage = intent.getStringExtra("com.cytabex.appssinhala.extra.ERROR_MESSAGE");
    			if (errorMessage != null) {
    				setStatusText(errorMessage);
    			}
    		}
    	}
    }
    
    /**
     * configChanging is set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     * autoPlayPending asks for track 0 to play once the playlist and the player are both ready.
     * playlistExpandable says the list comes through the playlist manager service, and it gates
     * the work in onRestart and the save in onStop.
     */
    private boolean configChanging;
    private boolean autoPlayPending;
    private boolean playlistExpandable;
    
    /**
     * Context-menu group ids, read back in onContextItemSelected. The ringtone, notification and
     * alarm values 1, 2 and 3 double as permission request codes, so onRequestPermissionsResult
     * maps them back to a sound type and passes any other code to the base class.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE = 19;

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
	// Set when the refresh progress has to be shown once the menu item exists
	private boolean refreshPending;
	// Set when the playlist can be refreshed from its source
	private boolean needRefreshAction;
    
	private String statusText;

	/**
	 * Bundle keys for the dialog state; onCreate and onSaveInstanceState must use the same ones.
	 */
	private static final String SAVED_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String SAVED_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String SAVED_TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String SAVED_TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String SAVED_TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String SAVED_TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String SAVED_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String SAVED_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String SAVED_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
	/**
	 * Text shown by the track-info dialog, set by setTrackInfo or by the tag fetch and kept across
	 * recreation; trackInfoShowing tells onSaveInstanceState and onPrepareDialog that the dialog
	 * is up.
	 */
	boolean trackInfoShowing;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	
	// Track whose info is being fetched
	AudioItem pendingItem;
	
	/**
	 * The running fetch, if any. The Shoutcast, asset and remote tasks are all stored here, so
	 * cancelling the progress dialog or destroying the activity stops whichever one is running.
	 */
	TrackInfoTask metadataTask;

	/**
	 * The list's playlist, shared by the adapter, the menus and the receivers; the player
	 * connection may replace it with the player's own copy, and the manager receivers with the
	 * manager's.
	 */
	private Playlist playlist;

	private AudioCacheController cacheSource;

	/**
	 * Scroll offset of the info dialog, saved with the state and applied after layout in
	 * onPrepareDialog; it is reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;

	private SeekBar progressBar;

	private TextView currentTimeView;

	/**
	 * Menu group and track waiting for a permission step; -1 means nothing is pending.
	 */
	private int pendingPermissionGroup = -1;

	private int pendingTrackId = -1;

	private int toolbarSwatch;

	private int customColor = -536870913;
	private int customAccentColor = -536870913;

	/**
	 * Feature switches that start false. They gate the share action, the ringtone, notification
	 * and alarm actions and the per-track share entry; blinkVisible instead tracks the blink
	 * timer's phase.
	 */
	private boolean showShareAction = false;
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = false;
	private boolean blinkVisible = false;
	
	/**
	 * Created lazily and reused by applyRepeatMode.
	 */
	private Toast statusToast = null;

	/**
	 * Track requested by the AutoPlayTrack extra; -1 when none was requested or the request has
	 * been served.
	 */
	private int autoPlayTrack = -1;

	private int lastRotation = -1;
	
	@Override
	protected void onUserLeaveHint() {
	}

	
	/**
	 * A swatch of -1 leaves the previous value in place.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatch, int color) {
		if (swatch != -1) {
			toolbarSwatch = swatch;
		}
	}

	private static final String SAVED_LAST_BAD_7_HTML = "LastBad7Html";
	/**
	 * Uri whose Shoutcast fetch onPrepareDialog skips, kept in the saved state; volatile makes a
	 * write from one thread visible to reads on another.
	 */
	volatile String lastBadHtml;

    private View trackInfoView;

	/**
	 * Created when the activity object is constructed on the main thread, so Runnables posted to
	 * it run on the main thread.
	 */
	private final Handler mainHandler = new Handler();

	private AudioCacheService cacheService;
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * cacheBound turns true in onServiceConnected, and cacheBindRequested covers the time before
	 * that, so onStop unbinds in both cases.
	 */
	private boolean cacheBound;
	private boolean cacheBindRequested; // for unbind
	
	/**
	 * Player connection. When both a playlist and the player exist, a non-empty player playlist
	 * that isSameAs this one is adopted, so the list shows the player's index and state. An empty
	 * or missing one is replaced by this playlist, and a different non-empty one is left alone.
	 * Cache states are then refreshed and any pending autoplay runs, here without refreshList's
	 * stopped-or-paused check. Finally the menu is rebuilt for the go-to-current-track item.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
	    public final void onServiceConnected(ComponentName className, IBinder service) {
	    	ServiceBinder binder = (ServiceBinder) service;
	    	playerService = (AudioService) binder.serviceReference.get();
	        
			playerBound = true;
			isPlayerLoggingEnabled();

	        if (playlist != null && playerService != null) {
		    	// Get the player's playlist
		    	Playlist playerPlaylist = playerService.getPlaylist();

		    	if (playerPlaylist != null && playerPlaylist.size() != 0) {
			    	// Use the player's copy if it is the same playlist
			    	if (playlist.isSameAs(playerPlaylist)) {
			    		playlist = playerPlaylist;
			    		playerService.playerType = 2;
	        			playerService.setPlaylistInUse(keepPlayerInSync());
	        			keepPlayerInSync();
	    		        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			    		if (adapter != null) {
			    			adapter.setPlaylist(playerPlaylist);
			    		}
			    	}
	    		} else {
	    			playerService.setPlaylist(playlist);
	    			playerService.playerType = 2;
        			playerService.setPlaylistInUse(keepPlayerInSync());
    			}

	    		keepPlayerInSync();
				startCacheStateTask();
				
				if (autoPlayTrack >= 0) {
	        		playTrack(autoPlayTrack);
	        		autoPlayTrack = -1;
					autoPlayPending = false;
	        	} else if (autoPlayPending) {
	        		playTrack(0);
					autoPlayPending = false;
	        	}
	        }

	    	supportInvalidateOptionsMenu();
    	}

		@Override
	    public final void onServiceDisconnected(ComponentName className) {
	    	// Only the flag is cleared; playerService keeps its last value until onDestroy clears
	    	// it.
	    	playerBound = false;
	    }
	};
	
	/**
	 * Cache connection: selects the shared cache and merges this podcast's file, marks the
	 * player's playlist in use when it is this one, gives the adapter the cache controller and
	 * refreshes cache states.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
	    public final void onServiceConnected(ComponentName className, IBinder service) {
	    	ServiceBinder binder = (ServiceBinder) service;
	    	cacheService = (AudioCacheService) binder.serviceReference.get();
	        
			cacheBound = true;

			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeFromCache("Podcast37553_cache.dat");
			keepPlayerInSync();
			
			if (playerService != null && playlist != null
					&& playlist.isSameAs(playerService.getPlaylist())) {
				playerService.setPlaylistInUse(true);
			}
			
			PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheController(cacheService);
			}

			startCacheStateTask();
    	}

		@Override
	    public final void onServiceDisconnected(ComponentName className) {
	    	// The adapter loses its cache controller and cacheBound goes false.
	    	cacheBound = false;
	    	cacheSource = null;
	    	keepPlayerInSync();
	    	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheController(null);
			}
		}
	};

	/**
	 * Each run flips the time view between visible and invisible; blinkVisible starts false, so
	 * the first run hides it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	
	/**
	 * Reconciles cache entries off the main thread. With a bound player, each track that has an
	 * entry is checked. An available entry whose file is missing, or whose storage is not ready,
	 * becomes unavailable. An unavailable DOWNLOADED entry becomes available if its file exists,
	 * or NONE if not. A QUEUED remote, non-live track is downloaded when auto-download is allowed,
	 * and a PLAYING or STREAMING entry that is not the running track becomes STOPPED. The running
	 * track then copies the player's state. The result says whether anything changed.
	 */
	final class CacheStateTask extends AsyncTask<Object, Void, Object>
    {
    	@Override
		protected Object doInBackground(Object... params) {
    		boolean changed = false;
    		
    		if ((playlist != null) && (cacheService != null)) {
    			final boolean storageReady = ConnectivityChecker.isExternalStorageAvailable();
    			final boolean autoDownload = ConnectivityChecker.isAutoDownloadAllowed();
    			if (playerService != null) {
    				boolean filterByPlayerItem = playlist.isSameAs(playerService.getPlaylist());

    				AudioItem nowPlayingItem = filterByPlayerItem ? playerService.getCurrentItem() : AudioItem.empty();

    				// Reconcile the cache status of each track with the files and the player
    				int numberOfTracks = playlist.size();
    				// isCancelled is checked once per track, so onStop's cancel(true) ends the
    				// loop early.
    				for (int index = 0; (index < numberOfTracks) && !isCancelled(); index++) {
    					AudioItem item = playlist.getItem(index);
    					if (item != null) {
    						final String key = item.uri;
    						final boolean isRunningTrack = item.isSameAs(nowPlayingItem);
   			                if (cacheService.hasEntry(key))
     			            {
     			            	CacheItem cacheItem = cacheService.getItem(key);
    			                if (cacheItem.available)
    			                {
    			                    // An entry marked available whose file is gone, or whose storage
    			                    // is not ready, is marked unavailable.
    			                    if (!(storageReady && cachedFileExists(cacheItem.fileName))) {
										cacheService.setAvailable(key, false);
		         						changed = true;
 	    			                }
		    			        } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
		    			        	// Does the file exist?
		                            if (storageReady && cachedFileExists(cacheItem.fileName)) {
	         							cacheService.setAvailable(key, true);
	 		                        } else {
	         							cacheService.setStatus(key, CacheItem.Status.NONE);
		                            }
		                            changed = true;
		    			        }

		    			        // Example: a track still marked PLAYING while the player holds
		    			        // another playlist is set to STOPPED, because filterByPlayerItem
		    			        // is false.
		    			        final CacheItem.Status status = cacheItem.status;
			                    if (autoDownload && status == CacheItem.Status.QUEUED) {
			                    	if (item.isRemote() && !item.type.isLiveStream()) {
			                            cacheService.download(item.uri, false);
			                    	}
			                    } else if ((status == CacheItem.Status.PLAYING ||
		    			        	status == CacheItem.Status.STREAMING) &&
		    			        	(!filterByPlayerItem || !isRunningTrack)) {
	        						// Make it stop
	        						cacheService.setStatus(key, CacheItem.Status.STOPPED);
	         						changed = true;
			                    }    					        
    				        }
    			            
    			            // The running track takes its status from the player
    				        if (filterByPlayerItem &&
    				        	isRunningTrack)
    				        {
                                // Playing becomes STREAMING or PLAYING depending on the player and
                                // paused becomes PAUSED; a stopped player leaves the status alone
                                // and counts no change.
                                if (playerService.isPlaying()) {
                                    if (playerService.isStreaming()) {
                    				    cacheService.setStatus(key, CacheItem.Status.STREAMING);
                                    } else {
                    				    cacheService.setStatus(key, CacheItem.Status.PLAYING);
                                    }
                                } else {
                                	if (!playerService.isPaused()) {
                                		continue;
                                	}
                				    cacheService.setStatus(key, CacheItem.Status.PAUSED);
                                }
	     						changed = true;
                            }
    				    }
    				}
    			} else {
    				// Without a player, only the availability and DOWNLOADED checks run; an
    				// available entry whose file is present is left untouched, and a change is
    				// counted only when one of the checks writes.
    				int numberOfTracks = playlist.size();
    				for (int index = 0; (index < numberOfTracks) && !isCancelled(); index++) {
    					AudioItem item = playlist.getItem(index);
    					if (item != null) {
    						final String key = item.uri;
			                if (cacheService.hasEntry(key))
     			            {
     			            	CacheItem cacheItem = cacheService.getItem(key);
    			                if (cacheItem.available)
    			                {
    			                    if (storageReady && cachedFileExists(cacheItem.fileName)) {
    			                    	continue;
 	    			                }
									cacheService.setAvailable(key, false);
		    			        } else {
		    			        	// Does the file exist?
     			                	if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
     			                		continue;
     			                	}
		                            if (storageReady && cachedFileExists(cacheItem.fileName)) {
	         							cacheService.setAvailable(key, true);
	 		                        } else {
	         							cacheService.setStatus(key, CacheItem.Status.NONE);
		                            }
		    			        }
		    			        changed = true;
    				        }
    				    }
    				}
    			}
    		} else if (playlist != null) {
    			AudioCacheService service = cacheService;
    	    }
    		
    		return changed;
    	}

    	@Override
    	protected void onPostExecute(Object changed)
    	{
    		// The result is the boxed changed flag; a cancelled task, or one that changed nothing,
    		// does not redraw.
    		if (!isCancelled() && ((Boolean)changed).booleanValue() && recyclerView != null) {
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
	    			adapter.notifyDataSetChanged();
				}
    		}
    	}
    	
    	@Override
    	protected void onCancelled()
    	{
    	}
    }
	
	private CacheStateTask cacheStateTask;

	/**
	 * Shows the player's position on the progress bar and in the time text, and reposts itself
	 * every 1000 ms while the player is playing; a position of -1 is shown as 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {
	    @Override
	    public void run() {
    		if (playerService != null) {
	    		if (progressBar != null) {
			        int position = playerService.getPosition();
			        if (position != -1) {
			        	progressBar.setProgress(position);
			        	setCurrentTimeText(formatTime(position));
			        } else {
			        	progressBar.setProgress(position);
			        	setCurrentTimeText("0:00");
			        }

		            if (playerService.isPlaying()) {
		        	    progressBar.postDelayed(progressUpdater, 1000L);
		    	    }
		            return;
	    		}
	    		isPlayerLoggingEnabled();
			}
		}
	};
	
	private AudioServiceReceiver playerReceiver;
	
	/**
	 * Player binding flags, in the same pattern as the cache ones: playerBound is set once
	 * connected, and playerBindRequested from the bind call until onStop.
	 */
	private boolean playerBound = false;   
    private boolean playerBindRequested = false; // for unbind

	private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
	   
	private AudioService playerService;

    private TextView trackTitleView;

	/**
	 * STREAM until onStart reads the default play mode from PodcastPreferences.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
}
