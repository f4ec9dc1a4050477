/*
 * Shows a podcast episode list and drives playback through a bound audio service, with a bound
 * cache service for downloads and a playlist manager service that loads, saves and expands the
 * playlist file. onStart binds both services and registers four local broadcast receivers, and
 * onStop saves the playlist, unbinds and unregisters them, so audioService, cacheService and the
 * receivers are often null and nearly every method checks them first. The playlist is built or
 * requested in onCreate and replaced by manager broadcasts. syncWithService then aligns its
 * current track with the player, and refreshList pushes it into the RecyclerView adapter.
 * Context-menu actions travel as group ids with the track index as item id, and the ringtone
 * actions pass through a write-settings and storage permission chain.
 */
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
 * The activity is its own click listener for the transport buttons and its own track-click and
 * context-menu listener for the PlaylistAdapter; refreshList passes "this" for both adapter
 * listener roles.
 */
public class Podcast37554 extends AndromoActivity
		implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextMenuListener
{
	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	private static String eventName()
	{
		// "Podcast".toLowerCase() gives "podcast", so the result is always "podcast_event".
		return "Podcast".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast";
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast37554_activity_title);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart runs, because onStart registers every receiver through this
		// manager and onStop unregisters through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast37554_activity_title);

		// Set up the playlist adapters and views
		listView = findViewById(R.id.recycler);
		listView.setHasFixedSize(true);
		listLayoutManager = new LinearLayoutManager(this);
		listView.setLayoutManager(listLayoutManager);

		// sourceId starts at -1 in its field initializer; once resolved it feeds AppName.get when
		// share texts fall back to the app name.
		if (sourceId == -1)
		{
			sourceId = AppName.getId(this);
		}

		boolean wasShowingTrackInfo = false;

		// Restores the track-info dialog state, status text and refresh-animation flags written by
		// onSaveInstanceState, using the same keys.
		if (savedInstanceState != null)
		{
			wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = wasShowingTrackInfo;

			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			// A parceled pending item means the progress dialog was fetching track info when the
			// activity was destroyed, so it counts as "was showing" for the playlist age passed to
			// loadPlaylist below.
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				wasShowingTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// The saved status text is shown again at once, so an error message from the audio
			// service survives a rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				showTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// -1 when the extra is absent; a value of 0 or more is consumed once, either in
			// refreshList or in onServiceConnected, whichever first runs with a bound audio
			// service.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// A playlist held by the playlist manager means an earlier instance already built or
		// loaded it, so it is shown as it is and only the expandable flag is recomputed, and only
		// on a fresh start, because the saved state already carries it.
		if (!Podcast37554_PlaylistManager.hasPlaylist(this))
		{
			// The expandable flag is computed from the track type and file resource arrays; when
			// true the list comes from the playlist manager service, otherwise it is built here
			// directly from raw resources.
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast37554_track_types,
				R.array.Podcast37554_track_files);

			if (playlistExpandable)
			{
				// Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when
				// this stays false.
				needRefreshAction = true;

				// Load the saved playlist if it is not older than this
				long oneDayMillis = 1000L * 60 * 60 * 24;
				// One day is 1000 * 60 * 60 * 24 = 86,400,000 ms; when the track-info dialog was
				// or is being shown the value passed as MAX_AGE_MILLISECS is 0 instead.
				loadPlaylist(!showingTrackInfo && !wasShowingTrackInfo ? oneDayMillis : 0L);
			}
			else
			{
				// The id string matches the one expandPlaylist uses, and the builder copies
				// titles, descriptions and types from the same resource arrays the manager
				// receives.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Podcast37554/podcast_playlist_1";
				Playlist.PlaylistBuilder tracksBuilder = builder.setTracksFromRawResources(this,
					R.array.Podcast37554_track_files,
					R.array.Podcast37554_track_titles,
					R.array.Podcast37554_track_descriptions,
					R.array.Podcast37554_track_types);
				tracksBuilder.sortOrder = Playlist.SortOrder.MANUAL;
				tracksBuilder.shuffleMode = currentShuffleMode();
				tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
				tracksBuilder.detailActivityClassName = "com.cytabex.appssinhala.Podcast37554_Episode";
				playlist = tracksBuilder.build();
				refreshList();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// One chained assignment sets both flags, so on a fresh start with an existing
				// manager playlist the refresh action appears exactly when the playlist is
				// expandable.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast37554_track_types,
					R.array.Podcast37554_track_files);
			}

			playlist = Podcast37554_PlaylistManager.getCurrentPlaylist();
			refreshList();

			// If the manager is still busy the refresh animation is requested; when the menu does
			// not exist yet, startRefreshAnimation only records startProgressWhenReady for
			// onCreateOptionsMenu to act on.
			if (Podcast37554_PlaylistManager.isLoadingOrExpanding(this))
			{
				startRefreshAnimation();
			}
		}

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load and configure ads
		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		PlaybackController.loadContentAd(this, adLayout);

		// Get screen orientation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();

		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		// serviceStarting covers the gap between bindService and onServiceConnected, so a second
		// onStart in that window does not bind a second time.
		if (!serviceBound && !serviceStarting)
		{
			serviceStarting = true;

			Intent intent = new Intent("com.cytabex.appssinhala.audio.action.START", null, this, AudioService.class);
			// Player type 2 is the same value this class writes to audioService.playerType
			// everywhere it hands the service a playlist.
			intent.putExtra("com.cytabex.appssinhala.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start the audio cache service
		if (!cacheBound && !cacheStarting)
		{
			// Start and bind to the service so it keeps running after the activity stops
			cacheStarting = true;

			Intent intent = new Intent("com.cytabex.appssinhala.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds it; BIND_IMPORTANT raises its priority while bound.
			startService(intent);
			bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			// Same cache selection as cacheConnection.onServiceConnected: the shared
			// "audio_cache.dat" becomes current and this screen's own cache file is merged into
			// it.
			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeFromCache("Podcast37554_cache.dat");
		}

		// Set up receiver for audio cache updates
		if (cacheReceiver == null)
		{
			IntentFilter actions = new IntentFilter("com.cytabex.appssinhala.AudioCache.broadcast.DOWNLOADED");
			actions.addAction("com.cytabex.appssinhala.AudioCache.broadcast.STATUS_CHANGE");
			actions.addAction("com.cytabex.appssinhala.AudioCache.broadcast.ALREADY_IN_CACHE");
			actions.addAction("com.cytabex.appssinhala.AudioCache.broadcast.DELETED");
			actions.addAction("com.cytabex.appssinhala.AudioCache.broadcast.LOADED");
			actions.addAction("com.cytabex.appssinhala.AudioCache.broadcast.CANCELLED");
			actions.addAction("com.cytabex.appssinhala.AudioCache.broadcast.ERROR");
			actions.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				broadcastManager.registerReceiver(cacheReceiver, actions);
			}
		}

		// Set up receiver for main audio service updates
		if (audioServiceReceiver == null)
		{
			IntentFilter actions = new IntentFilter("com.cytabex.appssinhala.broadcast.STATE_CHANGED");
			actions.addAction("com.cytabex.appssinhala.broadcast.NOW_PLAYING_TEXT_CHANGED");
			actions.addAction("com.cytabex.appssinhala.broadcast.POSITION_CHANGED");
			actions.addAction("com.cytabex.appssinhala.broadcast.TRACK_CHANGED");
			actions.addAction("com.cytabex.appssinhala.broadcast.ERROR");
			actions.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				broadcastManager.registerReceiver(audioServiceReceiver, actions);
			}
		}

		// Set up receiver for ringtone set broadcasts
		if (ringtoneReceiver == null)
		{
			IntentFilter actions = new IntentFilter("com.cytabex.appssinhala.SetRingtoneService.RINGTONE_SET");
			actions.addAction("com.cytabex.appssinhala.SetRingtoneService.ERROR");
			actions.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, actions);
			}
		}

		// Set up receiver for playlist manager broadcasts
		if (playlistReceiver == null)
		{
			IntentFilter actions = new IntentFilter("com.cytabex.appssinhala.Podcast37554.PlaylistManager.broadcast.PLAYLIST_LOADED");
			actions.addAction("com.cytabex.appssinhala.Podcast37554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			actions.addAction("com.cytabex.appssinhala.Podcast37554.PlaylistManager.broadcast.PLAYLIST_SAVED");
			actions.addAction("com.cytabex.appssinhala.Podcast37554.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			actions.addAction("com.cytabex.appssinhala.Podcast37554.PlaylistManager.broadcast.ERROR");
			actions.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, actions);
			}
		}
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// Only an expandable playlist is reloaded on restart: status EXPANDED triggers a fresh
		// expansion and SAVED a load with the one-day limit; any other status leaves the current
		// list alone.
		if (playlistExpandable)
		{
			PlaybackController.onActivityRestart();

			PlaylistStatus playlistStatus = Podcast37554_PlaylistManager.readStatus(this);

			if (playlistStatus == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
				return;
			}

			if (playlistStatus == PlaylistStatus.SAVED)
			{
				long oneDayMillis = 1000L * 60 * 60 * 24;
				loadPlaylist(oneDayMillis);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// Writes the first fully visible row and the playback state to this activity's
		// preferences, which restoreListPosition reads back.
		savePlaylistState();

		// Cleared here after onRetainCustomNonConfigurationInstance set it for a configuration
		// change.
		configChanging = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		LinearLayout adLayout = findViewById(R.id.contentAdLayout);
		PlaybackController.loadContentAd(this, adLayout);
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// The playlist is saved only when the manager reports it unsaved, which avoids rewriting
		// an unchanged file on every stop.
		if (playlistExpandable &&
			!Podcast37554_PlaylistManager.isSaved(this))
		{
			savePlaylist();
		}

		// Stop checking cache file status for the old playlist
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Disconnect from the audio service
		if (serviceBound || serviceStarting)
		{
			// Unbinding also covers serviceStarting, because bindService was already called even
			// if onServiceConnected has not run yet.
			unbindService(audioConnection);
			serviceBound = false;
			serviceStarting = false;
		}

		// Clear out the adapter before the cache service disconnects
		PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheController(null);
		}

		// Requested while cacheService is still set; it is nulled right after the unbind below.
		AudioCacheService.requestSave(this, cacheService);

		if (cacheBound || cacheStarting)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarting = false;
			cacheService = null;
		}

		if (cacheReceiver != null)
		{
			// Stop receiving updates from the cache service
			broadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			// Stop receiving updates from the audio service
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			// Stop receiving playlist data
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clear references
		trackTitleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy()
	{
		// A running track-info fetch is cancelled so its listener does not post dialog work to a
		// destroyed activity.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	private ServiceConnection audioConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service runs in our own process, so its binder gives direct access to it
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			if (playlist != null && audioService != null)
			{
				Playlist audioServicePlaylist = audioService.getPlaylist();
				if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
				{
					// When the service already holds an equivalent non-empty playlist, this screen
					// adopts the service's instance so both share one current index and playback
					// state; an empty or missing service playlist is replaced with ours.
					if (playlist.isSameAs(audioServicePlaylist))
					{
						playlist = audioServicePlaylist;
						audioService.playerType = 2;
						audioService.setPlaylistInUse(true);
						PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					audioService.setPlaylistInUse(true);
				}

				// The refresh task starts once the player is known, because it needs the service's
				// current item to set PLAYING, STREAMING or PAUSED statuses.
				cacheTask = new CacheRefreshTask();
				if (cacheTask != null)
				{
					cacheTask.execute();
				}

				// An explicit AutoPlayTrack index wins over autoPlayPending (which plays track 0);
				// both are cleared so the autoplay happens only once.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The menu options depend on the service state
			supportInvalidateOptionsMenu();
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service runs in our own process, so its binder gives direct access to it
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentCache("audio_cache.dat");
			cacheService.mergeFromCache("Podcast37554_cache.dat");

			// Refresh the cache info in the audio service
			if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()))
			{
				audioService.setPlaylistInUse(true);
			}

			// Pass the cache service to the adapter
			PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheController(cacheService);
			}

			// cacheTask keeps only the most recently started task; onStop cancels whichever that
			// is.
			cacheTask = new CacheRefreshTask();
			if (cacheTask != null)
			{
				cacheTask.execute();
			}
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// cacheService is left set here; onStop clears it when it unbinds.
			cacheBound = false;
			cacheController = null;

			// Clear out the adapter's cache reference
			PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
			if (adapter != null)
			{
				adapter.setCacheController(null);
			}
		}
	};

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Set just before the activity is torn down for a configuration change; onPause clears it
		// again.
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The parceled item lets onCreate treat the dialog as still in use after recreation.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		// The scroll offset is read from the live dialog view only while it is shown; otherwise
		// the last stored trackInfoScrollY is not written at all.
		if (showingTrackInfo)
		{
			View view = null;
			if (trackInfoView != null)
			{
				view = trackInfoView.findViewById(R.id.scrollview);
			}

			if (view != null)
			{
				trackInfoScrollY = view.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	private void expandPlaylist()
	{
		// Puts an empty playlist with the same id and modes into the manager, then asks the
		// manager service to fill it from the resource arrays and save it to the JSON file; the
		// result arrives as PLAYLIST_EXPANDED in PlaylistManagerReceiver.
		Intent intent = new Intent("com.cytabex.appssinhala.Podcast37554.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast37554_PlaylistManager.class);

		// Hand the playlist manager an empty playlist to expand
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Podcast37554/podcast_playlist_1";
		builder.sortOrder = Playlist.SortOrder.MANUAL;
		builder.shuffleMode = currentShuffleMode();
		builder.repeatMode = Playlist.RepeatMode.OFF;
		builder.detailActivityClassName = "com.cytabex.appssinhala.Podcast37554_Episode";
		Podcast37554_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra("com.cytabex.appssinhala.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37554_track_files);
		intent.putExtra("com.cytabex.appssinhala.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37554_track_titles);
		intent.putExtra("com.cytabex.appssinhala.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37554_track_descriptions);
		intent.putExtra("com.cytabex.appssinhala.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37554_track_types);
		intent.putExtra("com.cytabex.appssinhala.PlaylistManager.extra.FILENAME", "Podcast37554_playlist.json");

		intent.putExtra("com.cytabex.appssinhala.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		// Animation keeps running until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
		// ERROR_EXPANDING status.
		startRefreshAnimation();
	}

	private void refreshList()
	{
		// Set up the adapter
		if (listView == null)
		{
			return;
		}

		// The first call creates the adapter with this activity as both listeners; later calls
		// only swap the playlist and attach the cache service once one is bound.
		if (listView.getAdapter() == null)
		{
			listView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService,
				R.layout.podcast_list_row_podcast37554));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) listView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
				if (cacheService != null)
				{
					adapter.setCacheController(cacheService);
				}
			}
		}

		restoreListPosition();

		// An autoplay request only plays when the service is stopped, or paused on a different
		// playlist; if it is paused on this playlist the request is cleared without playing,
		// leaving the paused track alone.
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() && !isCurrentPlaylist))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());

				if (audioService.isStopped() ||
					(audioService.isPaused() == true && isCurrentPlaylist == false))
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	@Override
	public final void onTrackClick(int trackIndex)
	{
		// Negative indices, such as RecyclerView.NO_POSITION, are ignored.
		if (trackIndex < 0) { return; }

		Intent intent = new Intent(this, Podcast37554_Episode.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("TRACK_INDEX", trackIndex);

		// Save playlist state before switching to Podcast37554_Episode
		Podcast37554_PlaylistManager.setCurrentPlaylist(playlist);

		// The intent is wrapped in an ActivityStarter so the content controller can show an
		// interstitial before the episode screen opens.
		PlaybackController.runWithInterstitial(this, new ActivityStarter(this, intent));
	}

	// Starts playback of the given track
	private void playTrack(int trackIndex)
	{
		// Get the selected item info
		if (playlist != null)
		{
			// The index is set on the playlist before the service receives it, so the service and
			// the list agree on the current track.
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) this.listView.getAdapter();
		AudioItem selectedItem = null;

		if (adapter != null)
		{
			selectedItem = (AudioItem) adapter.getItem(trackIndex);
		}

		if (selectedItem != null && audioService != null)
		{
			// Start audio playback
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistInUse(true);

			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

			intent.putExtra("com.cytabex.appssinhala.extra.TRACK_INDEX", trackIndex);

			// Resume from the saved position of this track
			if (cacheService != null)
			{
				int progress = cacheService.getProgress(selectedItem.uri);
				if (progress >= 0)
				{
					intent.putExtra("com.cytabex.appssinhala.extra.SEEK_TO", progress);
				}
			}

			startService(intent);

			// Remove the text view so it gets looked up again
			trackTitleView = null;

			// If the service was not yet bound, the same play intent is used to bind, so
			// onServiceConnected runs once it is up.
			if (!serviceBound)
			{
				serviceStarting = true;

				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		// Change the repeat mode in the player and playlist
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		// Save repeat mode in shared preferences
		SharedPreferences preferences = getSharedPreferences("com.cytabex.appssinhala.SoundBoardActivity", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				// One Toast instance is reused, so rapid taps on the repeat button replace its
				// text instead of queueing several toasts.
				if (toast == null)
				{
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}

				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	private Toast toast = null;

	private Playlist.ShuffleMode currentShuffleMode()
	{
		Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
		if (mode == null)
		{
			if (playlist != null)
			{
				mode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				mode = audioService.getShuffleMode();
			}
			else
			{
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return mode;
	}

	private void restoreListPosition()
	{
		// Restore saved position
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null)
		{
			int listIndex = preferences.getInt("listIndex", 0);

			if (listLayoutManager != null)
			{
				listLayoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void savePlaylistState()
	{
		if (listLayoutManager != null)
		{
			// findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
			// visible, such as on an empty list, and that case is stored as 0.
			int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION)
			{
				listIndex = 0;
			}

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", listIndex);

					// Save playlist state and current track
					if (playlist != null)
					{
						// Playback state and current track are saved alongside the scroll row;
						// restoreListPosition reads back only "listIndex".
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled)
		{
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null)
			{
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null)
				{
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// The refresh item exists only for expandable playlists; a refresh animation requested
		// before the menu existed (startProgressWhenReady) starts now that the item can be found.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				startRefreshAnimation();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// "Go to current track" shows only when the service holds this playlist and it has a
		// current index other than -1.
		MenuItem goToCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		if (goToCurrentTrackItem != null)
		{
			boolean isCurrentPlaylist = false;
			int currentIndex = -1;
			if (playlist != null && audioService != null)
			{
				isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				currentIndex = playlist.getCurrentIndex();
			}
			goToCurrentTrackItem.setVisible(isCurrentPlaylist && currentIndex != -1);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				boolean isCurrentPlaylist = false;
				int currentIndex = -1;
				if (playlist != null && audioService != null)
				{
					isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					currentIndex = playlist.getCurrentIndex();
				}
				if (isCurrentPlaylist && currentIndex != -1)
				{
					Intent intent = new Intent(this, Podcast37554_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentIndex);

					// Save playlist state before switching to Podcast37554_Episode
					Podcast37554_PlaylistManager.setCurrentPlaylist(playlist);
					startActivity(intent);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}

			case R.id.preferences:
			{
				final Intent preferences = new Intent(this, PodcastPreferences.class);
				startActivity(preferences);
				handled = true;
				break;
			}

			case R.id.refresh:
				// The scroll position is stored first so the rebuilt list reopens at the same row
				// through restoreListPosition.
				savePlaylistState();
				expandPlaylist();

				eventName();
				getActivityTitleForAnalytics();

				handled = true;
				break;

			case R.id.repeat_mode_all:
				if (playlist != null)
				{
					// Passing a null message makes setRepeatMode skip its toast; without a
					// playlist the item is left unhandled and falls through to super.
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off:
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.stop:
				if (audioService != null)
				{
					Intent intent;

					// Stop playing
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;

		    case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}

		    case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
			    break;
			}

			// Share text prefers the service's now-playing text plus the item URI, for example
			// "Episode 3" becomes the listening_to string with "Episode 3", then a space and the
			// URI; otherwise the playlist's current item; otherwise the app name.
			case R.id.share:
			{
				String trackTitle = "";
				if (audioService != null && audioService.hasNowPlaying())
				{
					trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
					{
						trackTitle = getString(R.string.listening_to, trackTitle);
					}
					else
					{
						trackTitle = "";
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null)
					{
						if (trackTitle.length() > 0) { trackTitle += " ";}
						trackTitle += currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					trackTitle = describeItem(playlist.getCurrentItem());
				}

				if (trackTitle.length() == 0)
				{
					trackTitle = getString(R.string.listening_to, AppName.get(this, sourceId));
				}

				final Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
				startActivity(intent);
				handled = true;
				break;
			}
		}

		// Items this switch did not handle go to the base class, which may handle items such as
		// navigation.
		if (handled == true || super.onOptionsItemSelected(item))
		{
			return true;
		}

		return false;
	}

	private boolean isPlayingThisPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int trackIndex)
	{
		// Each added item carries the action as its group id and the track index as its item id,
		// which onContextItemSelected reads back as item.getItemId().
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (audioItem != null)
			{
				menu.setHeaderTitle(audioItem.title);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (cacheService != null)
			{
				boolean isCurrentPlaylist = false;
				if (audioService != null)
				{
					isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
				}
				boolean trackIsPlaying = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);

				// Add items as needed
				if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() && !cacheService.isCached(audioItem.uri))
				{
					if (cacheMenuEnabled)
					{
						// Add Download and Download and Play for tracks not queued or downloaded
						boolean downloadingOrDownloaded = false;
						if (cacheService != null)
						{
							String sourceId;
							sourceId = audioItem.uri;
							CacheItem.Status status = cacheService.getStatus(sourceId);
							if (status == CacheItem.Status.QUEUED ||
								status == CacheItem.Status.DOWNLOADING ||
								status == CacheItem.Status.DOWNLOADED ||
								status == CacheItem.Status.PLAYING)
							{
								downloadingOrDownloaded = true;
							}
						}
						else
						{
							downloadingOrDownloaded = true;
						}
						if (!downloadingOrDownloaded)
						{
							// Download-and-play is left out while the track is already streaming;
							// plain download is still offered.
							if (cacheService.getStatus(audioItem.uri) != CacheItem.Status.STREAMING)
							{
								menu.add(11, trackIndex, Menu.NONE, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, trackIndex, Menu.NONE, R.string.audio_context_menu_download);
						}
					}

					// Cancel download for tracks being downloaded
					boolean downloading = false;
					if (cacheService != null)
					{
						String sourceId;
						sourceId = audioItem.uri;
						downloading = (cacheService.getStatus(sourceId) == CacheItem.Status.DOWNLOADING);
					}
					if (downloading)
					{
						menu.add(13, trackIndex, Menu.NONE, R.string.audio_context_menu_cancel_download);
					}

					// Add Stream for tracks not streaming, being downloaded, or downloaded
					boolean streamingOrDownloadingOrDownloaded = true;
					if (cacheService != null)
					{
						String sourceId;
						sourceId = audioItem.uri;
						CacheItem.Status status = cacheService.getStatus(sourceId);
						streamingOrDownloadingOrDownloaded = status == CacheItem.Status.STREAMING ||
							status == CacheItem.Status.DOWNLOADING ||
							status == CacheItem.Status.DOWNLOADED ||
							status == CacheItem.Status.PLAYING;
					}
					if (!streamingOrDownloadingOrDownloaded)
					{
						menu.add(14, trackIndex, Menu.NONE, R.string.audio_context_menu_stream);
					}

					if (trackIsPlaying && audioService.isPlaying())
					{
						menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
					}

					if (trackIsPlaying && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);

						// Only offer rewind when the position is past the start
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(audioItem.uri) > 0)
					{
						menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}
				}
				else
				{
					// Playing state for local tracks comes from the playlist's own playbackState,
					// which syncWithService copies from the service.
					AudioService.PlaybackState state = playlist.playbackState;

					if (!trackIsPlaying || state != AudioService.PlaybackState.Playing)
					{
						menu.add(15, trackIndex, Menu.NONE, R.string.audio_context_menu_play);
					}

					if (trackIsPlaying)
					{
						if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing)
						{
							menu.add(16, trackIndex, Menu.NONE, R.string.audio_context_menu_pause);
						}

						if (state != AudioService.PlaybackState.Stopped)
						{
							menu.add(17, trackIndex, Menu.NONE, R.string.audio_context_menu_stop);
						}

						// Only offer rewind when the position is past the start
						if (audioService != null && audioService.getPosition() > 0)
						{
							menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(audioItem.uri) > 0)
					{
						menu.add(18, trackIndex, Menu.NONE, R.string.audio_context_menu_rewind);
					}

					// Add Delete option for tracks in the cache
					if (audioItem != null && cacheService.isCached(audioItem.uri))
					{
						menu.add(19, trackIndex, Menu.NONE, R.string.audio_context_menu_delete);
					}
				}
			}

			if (shareEnabled)
			{
				menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Each call gets a caller-chosen request code, so PendingIntents for different downloads stay
	 * distinct instead of updating one another.
	 */
	static PendingIntent buildPlayPendingIntent(final Context context, final Playlist playlist,
	                                             int playTrackIndex, String sourceTitle, int requestCode)
	{
		final Intent intent = buildPlayIntent(context, playlist, playTrackIndex, sourceTitle);
		return PendingIntent.getService(context, requestCode, intent, 0);
	}

	private static Intent buildPlayIntent(Context context, Playlist playlist, int playTrackIndex, String sourceTitle)
	{
		// The play intent names the track, the player type, the playlist id and the manager's
		// action prefix, and carries a PendingIntent that starts the manager's load of the
		// playlist file.
		final Intent intent = new Intent("com.cytabex.appssinhala.audio.action.PLAY", null, context, AudioService.class);

		intent.putExtra("com.cytabex.appssinhala.extra.TRACK_INDEX", playTrackIndex);
		intent.putExtra("com.cytabex.appssinhala.extra.PLAYER_TYPE", 2);

		if (playlist != null)
		{
			intent.putExtra("com.cytabex.appssinhala.extra.PLAYLIST_ID", playlist.id);
		}

		intent.putExtra("com.cytabex.appssinhala.extra.PLAYLIST_MANAGER_PREFIX", Podcast37554_PlaylistManager.getActionPrefix());

		if (sourceTitle != null && !sourceTitle.isEmpty())
		{
			intent.putExtra("com.cytabex.appssinhala.extra.TITLE", sourceTitle);
		}

		// Add intent to load the playlist in the playlist manager
		String playlistFilename = "Podcast37554_playlist.json";
		Intent loadIntent = Podcast37554_PlaylistManager.buildLoadIntent(context, playlistFilename);
		PendingIntent pendingIntent = PendingIntent.getService(context,
			RequestCodes.next(), loadIntent, 0);
		intent.putExtra("com.cytabex.appssinhala.extra.PLAYLIST_LOAD_INTENT", pendingIntent);

		return intent;
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// The item id is the track index stored by onCreateTrackContextMenu; -1 marks items that
		// did not come from that menu.
		final int trackIndex = item.getItemId();
		if (trackIndex == -1) { return super.onContextItemSelected(item); }
		AudioItem audioItem;

		switch (item.getGroupId())
		{
			case 1:
				// Groups 1 to 3 go through the same chain: without write-settings access the
				// settings screen is opened first, and onActivityResult resumes with
				// ensureStorageThenSetRingtone using the remembered request code and index.
				if (ringtoneEnabled)
				{
					if (canWriteSettings())
					{
						ensureStorageThenSetRingtone(1, trackIndex);
					}
					else
					{
						requestWriteSettings(1, trackIndex);
					}
				}
				break;

			case 2:
				if (alarmEnabled)
				{
					if (canWriteSettings())
					{
						ensureStorageThenSetRingtone(2, trackIndex);
					}
					else
					{
						requestWriteSettings(2, trackIndex);
					}
				}
				break;

			case 3:
				if (notificationEnabled)
				{
					if (canWriteSettings())
					{
						ensureStorageThenSetRingtone(3, trackIndex);
					}
					else
					{
						requestWriteSettings(3, trackIndex);
					}
				}
				break;

			case 4:
				if (shareEnabled)
				{
					Intent intent = null;

					if (playlist != null)
					{
						audioItem = playlist.getItem(trackIndex);

						if (audioItem != null)
						{
							String trackTitle = describeItem(audioItem);

							if (trackTitle.length() == 0)
							{
								trackTitle = getString(R.string.listening_to, AppName.get(this, sourceId));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, trackTitle);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;

			case 6:
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						// Save the item and load the dialog to get the track info
						pendingTrackInfoItem = audioItem;
						// Dialog 3 is the progress dialog; its onPrepareDialog case starts the
						// fetch for pendingTrackInfoItem.
						showDialog(3);
					}
				}
				break;

			case 11:
				// Download and Play
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote())
					{
						// Live streams cannot be downloaded, so they are skipped; each download
						// gets a fresh request code for its autoplay PendingIntent.
						if (!audioItem.type.isLiveStream())
						{
							int requestCode = RequestCodes.next();

							PendingIntent pendingIntent = buildPlayPendingIntent(this, playlist, trackIndex, audioItem.title, requestCode);
							if (pendingIntent != null)
							{
								if (cacheService != null)
								{
									// With the cache service bound the download is requested
									// directly; otherwise a DOWNLOAD intent starts the service
									// with the same URI and autoplay PendingIntent as extras.
									cacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									// Start download service
									Intent initIntent = new Intent("com.cytabex.appssinhala.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
									initIntent.putExtra("com.cytabex.appssinhala.extra.FROM_URI", audioItem.uri);
									initIntent.putExtra("com.cytabex.appssinhala.extra.AUTOPLAY", true);
									initIntent.putExtra("com.cytabex.appssinhala.extra.AUTOPLAY_INTENT", pendingIntent);

									startService(initIntent);
								}

								eventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								// Could not create pending intent
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;

			case 12:
				// Download
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null && audioItem.isRemote())
					{
						if (!audioItem.type.isLiveStream())
						{
							if (cacheService != null)
							{
								cacheService.download(audioItem.uri, false);
							}
							else
							{
								// Start download service
								Intent initIntent = new Intent("com.cytabex.appssinhala.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								initIntent.putExtra("com.cytabex.appssinhala.extra.FROM_URI", audioItem.uri);
								// Set the autoplay to false for this individual item
								initIntent.putExtra("com.cytabex.appssinhala.extra.AUTOPLAY", false);

								startService(initIntent);
							}
						}
					}
				}
				break;

			case 13:
				// Cancel Download
				if (playlist != null)
				{
					if (cacheService != null)
					{
						audioItem = playlist.getItem(trackIndex);
						if (audioItem != null)
						{
							cacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;

			case 14:
				// Stream
				playTrack(trackIndex);
				eventName();
				getActivityTitleForAnalytics();
				break;

			case 15:
				// Play
				playTrack(trackIndex);
				eventName();
				getActivityTitleForAnalytics();
				break;

			case 16:
				// Pause
				if (audioService != null && playlist != null)
				{
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
					// Pause and stop act only on the service's current item of this playlist;
					// choosing them for any other row does nothing.
					if (isCurrentPlaylist && isCurrentItem)
					{
						audioService.playerType = 2;
						audioService.setPlaylistInUse(true);
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 17:
				// Stop
				if (audioService != null && playlist != null)
				{
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
					if (isCurrentPlaylist && isCurrentItem)
					{
						audioService.playerType = 2;
						audioService.setPlaylistInUse(true);
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
				}
				break;

			case 18:
				// Rewind
				if (audioService != null && playlist != null)
				{
					boolean rewound = false;
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					boolean isCurrentItem = isCurrentPlaylist && playlist.isCurrentIndex(trackIndex);
					// The playing track seeks to 0 and its stored progress resets; any other track
					// only has its stored progress reset. The list is then redrawn so the row
					// progress indicators update.
					if (isCurrentPlaylist && isCurrentItem)
					{
						audioService.playerType = 2;
						audioService.setPlaylistInUse(true);
						int position = 0;
						audioService.seekTo(position);

						if (cacheService != null)
						{
							cacheService.setProgress(playlist.getUri(trackIndex), position);
						}
						rewound = true;
					}
					else if (cacheService != null)
					{
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						rewound = true;
					}

					if (rewound)
					{
						RecyclerView.Adapter recyclerView = listView.getAdapter();
						if (recyclerView != null)
						{
							recyclerView.notifyDataSetChanged();
						}
					}
				}
				break;

			case 19:
				// Delete
				if (playlist != null)
				{
					audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						if (cacheService != null)
						{
							// Deletes through the bound service, or starts the service with a
							// DELETE intent when it is not bound.
							cacheService.deleteCache(audioItem.uri);
						}
						else
						{
							// Start the cache service to delete the file
							Intent initIntent = new Intent("com.cytabex.appssinhala.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							initIntent.putExtra("com.cytabex.appssinhala.extra.FROM_URI", audioItem.uri);

							startService(initIntent);
						}
					}
				}
				break;

		// Every listed group returns true even when its guard blocked the action; unknown groups
		// go to the base class.
		default:
			return super.onContextItemSelected(item);
		}

		return true;
	}

	/**
	 * Remembers which ringtone action and track are waiting while permission dialogs or the
	 * settings screen are open; -1 means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The request code 1 to 3 doubles as the permission request code, so
	 * onRequestPermissionsResult maps the answer back to the same ringtone type and reads the
	 * track from pendingTrackIndex.
	 */
	private void ensureStorageThenSetRingtone(final int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Set up the buttons
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Podcast37554.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRequestCode);
								break;

							default:
								// User decided to cancel the dialog.
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};

				DialogInterface.OnCancelListener onCancelDialog = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener,
						onCancelDialog);
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			return;
		}

		// Permission already granted
		switch (requestCode)
		{
			case 1:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case 2:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;

			case 3:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
		}

		// Pending values are cleared once the ringtone request has been sent, so a later result
		// cannot reuse them.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener positive, DialogInterface.OnCancelListener cancel)
	{
		// Both buttons share one listener, which tells them apart by the "which" argument:
		// BUTTON_POSITIVE continues, anything else cancels.
		final android.support.v7.app.AlertDialog.Builder alertDialog = new android.support.v7.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, positive)
			.setNegativeButton(android.R.string.cancel, positive)
			.setOnCancelListener(cancel);
		alertDialog.create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case 1:
			{
				// Check if the only required permission has been granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}

			case 2:
			{
				// Check if the only required permission has been granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}

			case 3:
			{
				// Check if the only required permission has been granted
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Request code for the write-settings screen, kept apart from the 1 to 3 codes used for the
	 * storage permission.
	 */
	static final private int PERMISSION = 50;

	private void requestWriteSettings(int requestCode, int trackIndex)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Set up the buttons
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
                    case DialogInterface.BUTTON_POSITIVE:
						showWriteSettingsScreen();
						break;

					default:
						// User decided to cancel the dialog.
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};

		DialogInterface.OnCancelListener onCancelDialog = new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener,
			onCancelDialog);
	}

	private void showWriteSettingsScreen()
	{
		// Opens the system page where the user grants this package permission to modify system
		// settings; the answer comes back through onActivityResult with code PERMISSION.
		final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
		intent.setData(Uri.parse("package:com.cytabex.appssinhala"));
		startActivityForResult(intent, PERMISSION);
	}

	// Checks if the app may write to the device settings
	private boolean canWriteSettings()
	{
		// Before API 23 the permission is granted at install time, so the check always passes
		// there.
		return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
	}

	/**
	 * Track-info dialog contents, saved and restored across recreation and read by onPrepareDialog
	 * for dialog 2.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;

	/**
	 * May be called from a task callback off the main thread, so the dialog work is posted to the
	 * handler created with this activity.
	 */
	private void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo result)
	{
		// Signal that the task is done so onDestroy() doesn't cancel it
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					// Without stream metadata only the item title is shown; otherwise the song
					// title follows after two line separators, and the shoutcast section lists
					// online status, listeners, peak, maximum and bitrate, one per line.
					if (result == null || result == ShoutcastInfo.empty())
					{
						// No stream metadata available
						trackInfoTitle = audioItem.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String eol = System.getProperty("line.separator");

						if (result.getSongTitle().length() > 0)
						{
							trackInfoTitle = audioItem.title + eol + eol + result.getSongTitle();
						}
						else
						{
							trackInfoTitle = audioItem.title;
						}

						trackInfoShoutcast = getString(result.streamStatus != 0 ?
								R.string.metadata_status_online :
								R.string.metadata_status_offline) +
							eol + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
							eol + getString(R.string.metadata_peak_listeners, result.peakListeners) +
							eol + getString(R.string.metadata_max_listeners, result.maxListeners) +
							eol + getString(R.string.metadata_bitrate, result.bitrate);
					}

					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(2);
					hasNewHtml(audioItem.uri);
				}
			});
		}
	}

	/**
	 * True for any non-null string other than lastBadHtml; with lastBadHtml null every non-null
	 * URI counts as new.
	 */
	private boolean hasNewHtml(String html)
	{
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			// Displays the track info
			case 2:
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can find its text and scroll views.
				trackInfoView = LayoutInflater.from(this)
					.inflate(R.layout.audio_track_info, null);

				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						showingTrackInfo = false;
					}
				};

				DialogInterface.OnCancelListener onCancelDialog = new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						showingTrackInfo = false;
					}
				};

				android.support.v7.app.AlertDialog.Builder builder =
					new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, listener)
					.setOnCancelListener(onCancelDialog);
				dialog = builder.create();
				break;

			case 3:
				// Progress shown while the track info task runs
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				// Allow the user to cancel the task
				progress.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;

							removeDialog(3);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			// Each section (artist, album, year, shoutcast, description) is shown only when its
			// string is non-empty; otherwise its heading, divider and text are hidden.
			case 2:
				if (showingTrackInfo && trackInfoView != null)
				{
					TextView titleText = trackInfoView.findViewById(R.id.title_text);
					if (titleText != null)
					{
						if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						{
							titleText.setText(trackInfoTitle);
						}
						else
						{
							titleText.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistText = trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0)
					{
						if (artistHeading != null) { artistHeading.setVisibility(View.VISIBLE); }
						if (artistLine != null) { artistLine.setVisibility(View.VISIBLE); }
						if (artistText != null)
						{
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (artistHeading != null) { artistHeading.setVisibility(View.GONE); }
						if (artistLine != null) { artistLine.setVisibility(View.GONE); }
						if (artistText != null) { artistText.setVisibility(View.GONE); }
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumText = trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
					{
						if (albumHeading != null) { albumHeading.setVisibility(View.VISIBLE); }
						if (albumLine != null) { albumLine.setVisibility(View.VISIBLE); }
						if (albumText != null)
						{
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (albumHeading != null) { albumHeading.setVisibility(View.GONE); }
						if (albumLine != null) { albumLine.setVisibility(View.GONE); }
						if (albumText != null) { albumText.setVisibility(View.GONE); }
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearText = trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0)
					{
						if (yearHeading != null) { yearHeading.setVisibility(View.VISIBLE); }
						if (yearLine != null) { yearLine.setVisibility(View.VISIBLE); }
						if (yearText != null)
						{
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (yearHeading != null) { yearHeading.setVisibility(View.GONE); }
						if (yearLine != null) { yearLine.setVisibility(View.GONE); }
						if (yearText != null) { yearText.setVisibility(View.GONE); }
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
					{
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.VISIBLE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.VISIBLE); }
						if (shoutcastText != null)
						{
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (shoutcastHeading != null) { shoutcastHeading.setVisibility(View.GONE); }
						if (shoutcastLine != null) { shoutcastLine.setVisibility(View.GONE); }
						if (shoutcastText != null) { shoutcastText.setVisibility(View.GONE); }
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0)
					{
						if (descriptionHeading != null) { descriptionHeading.setVisibility(View.VISIBLE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.VISIBLE); }
						if (descriptionText != null)
						{
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
							{
								// The scroll is posted so it runs after the dialog has laid out
								// its content; scrolling earlier would be clamped to the empty
								// height.
								scrollView.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (descriptionHeading != null) { descriptionHeading.setVisibility(View.GONE); }
						if (descriptionLine != null) { descriptionLine.setVisibility(View.GONE); }
						if (descriptionText != null) { descriptionText.setVisibility(View.GONE); }
					}
				}
				break;

			case 3:
				final AudioItem audioItem = pendingTrackInfoItem;
				if (audioItem != null)
				{
					// Live streams fetch stream metadata unless their URI equals lastBadHtml, in
					// which case empty info is shown at once; other items read tags from the file.
					if (audioItem.type.isLiveStream())
					{
						// Live stream: read the stream metadata
						if (hasNewHtml(audioItem.uri))
						{
							pendingTrackInfoItem = audioItem;

							ShoutcastInfoTask.Listener handleTrackInfo = new ShoutcastInfoTask.Listener()
							{
								@Override
								public void onShoutcastInfo(ShoutcastInfo result)
								{
									showTrackInfo(audioItem, result);
								}
							};

							ShoutcastInfoTask task = new ShoutcastInfoTask(handleTrackInfo);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
						else
						{
							showTrackInfo(audioItem, ShoutcastInfo.empty());
						}
					}
					else
					{
						// This is a track. Get information from the file
						pendingTrackInfoItem = audioItem;

						TrackInfoTask.Listener handleTrackInfo = new TrackInfoTask.Listener()
						{
							@Override
							public void onTrackInfo(final String title, final String album, final String artist, final String year)
							{
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											removeDialog(3);
											// The file's own title wins; the playlist title stands in when it has none.
											trackInfoTitle = (title != null && title.length() > 0) ? title : audioItem.title;
											trackInfoAlbum = album;
											trackInfoArtist = artist;
											trackInfoYear = year;
											trackInfoShoutcast = "";
											trackInfoDescription = audioItem.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						};

						if (audioItem.isAsset())
						{
							AssetTrackInfoTask task = new AssetTrackInfoTask(handleTrackInfo);
							trackInfoTask = task;
							try
							{
								String location = audioItem.uri;
								String folder = playlist.folder;
								// Folder "episodes" and URI "a.mp3" give "episodes/a.mp3"; a null
								// or empty folder uses the URI alone.
								String path = folder != null && !"".equals(folder) ? folder + "/" + location : location;
								task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
							}
							catch (IOException e)
							{
								// If the asset cannot be opened, the pending state is cleared and
								// only the progress dialog is removed; no info dialog appears.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								if (handler != null)
								{
									handler.post(new Runnable()
									{
										@Override
										public void run()
										{
											// Stop showing progress
											removeDialog(3);
										}
									});
								}
							}
						}
						else
						{
							RemoteTrackInfoTask task = new RemoteTrackInfoTask(handleTrackInfo);
							trackInfoTask = task;
							task.execute(new String[]{audioItem.uri});
						}
					}
				}
				else
				{
					// With no pending item, as after a cancel, the progress dialog is simply
					// dismissed.
					if (handler != null)
					{
						handler.post(new Runnable()
						{
							@Override
							public void run()
							{
								// Stop showing progress
								removeDialog(3);
							}
						});
					}
				}
				break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		switch (requestCode)
		{
			// Returning from the settings screen continues to the storage step only if access was
			// granted and both pending values are still set; otherwise the pending request is
			// dropped.
			case PERMISSION:
				if (canWriteSettings())
				{
					if (pendingRequestCode != -1 && pendingTrackIndex != -1)
					{
						ensureStorageThenSetRingtone(pendingRequestCode, pendingTrackIndex);
					}
				}
				else
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}

	private boolean hasTelephony()
	{
		// Defaults to true when no TelephonyManager is available; PHONE_TYPE_NONE, as on a device
		// without a phone radio, gives false.
		boolean hasTelephony = true;

		final TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephony != null)
		{
			hasTelephony = (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
		}

		return hasTelephony;
	}

	private void setAsRingtone(int trackIndex, int ringtoneType)
	{
		// Checks run in order (storage mounted, playlist present, valid item, not a live stream,
		// phone present for the ringtone type) and each failure shows a toast and stops before the
		// service is started.
		if (!isExternalStorageMounted())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null)
		{
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = null;
		if (playlist.isValidIndex(trackIndex))
		{
			audioItem = playlist.getItem(trackIndex);
		}

		if (audioItem == null)
		{
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.type.isLiveStream())
		{
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
				Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
		{
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		// The ringtone service receives the item, the playlist folder and the ringtone type; its
		// result broadcasts are delivered to SetRingtoneReceiver.
		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.cytabex.appssinhala.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.cytabex.appssinhala.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.cytabex.appssinhala.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private String ringtoneTypeName(int ringtoneType)
	{
		// Alarm is checked first; the switch covers ringtone and notification, and any other type
		// throws IllegalArgumentException.
		if (ringtoneType != RingtoneManager.TYPE_ALARM)
		{
			switch (ringtoneType)
			{
				case RingtoneManager.TYPE_RINGTONE:
					return getString(R.string.ringtone);
				case RingtoneManager.TYPE_NOTIFICATION:
					return getString(R.string.notification_sound);
				default:
					throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
			}
		}
		return getString(R.string.alarm_sound);
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	// Builds the "listening to" text for an item
	private String describeItem(AudioItem audioItem)
	{
		String description = "";
		if (audioItem != null)
		{
			String title = audioItem.title;
			if (title != null && title.length() > 0)
			{
				String artist = audioItem.artist;
				String album = audioItem.album;
				String date = audioItem.date;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasDate = date != null && date.length() > 0;

				if (hasArtist || hasAlbum || hasDate)
				{
					String text = title + " (";
					if (hasArtist)
					{
						text = text + artist;
						if (hasAlbum)
						{
							text = text + ", " + album;
						}
						if (hasDate)
						{
							text = text + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasAlbum)
					{
						text = text + album;
						if (hasDate)
						{
							text = text + ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
								DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
						}
					}
					else if (hasDate)
					{
						text = text + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(),
							DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
					}
					title = text + ")";
				}
				description = (title.length() > 0 ? title + " " : title) + audioItem.uri;
			}
			else
			{
				String location = audioItem.uri;
				if (location != null && location.length() > 0)
				{
					description = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	// Adjusts the current track of the new playlist to the service's and hands it to the service
	private void syncWithService(Playlist newPlaylist)
	{
		if (audioService != null && newPlaylist != null)
		{
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null)
			{
				Playlist.getDefaultRepeatMode();
				if (!serviceList.matches(playlist))
				{
					if (!serviceList.isSameAs(newPlaylist))
					{
						return;
					}

					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))
					{
						AudioItem oldTrackItem = audioService.getCurrentItem();
						if (oldTrackItem != null)
						{
							// Match by item first, then by location
							index = newPlaylist.indexOf(oldTrackItem);
							if (index == -1)
							{
								index = newPlaylist.indexOfUri(oldTrackItem.uri);
							}
						}
						else
						{
							index = -1;
						}
					}

					if (newPlaylist.isValidIndex(index))
					{
						newPlaylist.setCurrentIndex(index);
					}
				}
				// Playback state is copied from the service so context menus and the list reflect
				// what the player is doing.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	private boolean isFileInCache(String fileName)
	{
		// The cache entry's file name is resolved to a path by the service and checked on disk, so
		// an entry whose file was removed reports false.
		return cacheService != null && fileName != null && fileName.length() > 0
			&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Every broadcast is ignored unless the service is playing this playlist; state changes redraw
	 * the rows, position updates move the seek bar, and errors replace the track title text.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Only accept updates for the active playlist
			if (isPlayingThisPlaylist() == false)
			{
				return;
			}

			if ("com.cytabex.appssinhala.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.cytabex.appssinhala.extra.STATE");
				intent.getIntExtra("com.cytabex.appssinhala.extra.PLAYER_TYPE", 0);

				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.cytabex.appssinhala.broadcast.POSITION_CHANGED".equals(action))
			{
				// Show new position in progress bar
				if (progressBar != null)
				{
					int position = intent.getIntExtra("com.cytabex.appssinhala.extra.SEEK_POSITION", 0);

					progressBar.setProgress(position);
					showCurrentTime(FormatUtils.formatMillis(position));
				}
			}
			else if ("com.cytabex.appssinhala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.cytabex.appssinhala.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.cytabex.appssinhala.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.cytabex.appssinhala.extra.ERROR_MESSAGE");

				if (message != null)
				{
					showTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.cytabex.appssinhala.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.cytabex.appssinhala.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Keeps row states in step with the cache: status changes redraw the list, deletions of this
	 * playlist's files show a toast, and errors show their message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.cytabex.appssinhala.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.cytabex.appssinhala.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.cytabex.appssinhala.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");

				if (fromUrl != null && fromUrl.length() > 0)
				{
					if (playlist != null)
					{
						playlist.indexOfUri(fromUrl);
					}
				}
			}
			else if ("com.cytabex.appssinhala.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUrl = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");
				if (fromUrl != null && fromUrl.length() > 0)
				{
					// Tell the user if the deleted file belongs to this playlist
					if (playlist != null && playlist.indexOfUri(fromUrl) != -1)
					{
						Toast.makeText(Podcast37554.this, R.string.downloaded_file_deleted,
							Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.cytabex.appssinhala.AudioCache.broadcast.LOADED".equals(action))
			{
				// Refresh the cache status once one of our cache files is loaded
				boolean loadedOk = false;
				String filename = intent.getStringExtra("com.cytabex.appssinhala.extra.FILENAME");
				if (filename != null)
				{
					if (filename.equals("audio_cache.dat") ||
						filename.equals("Podcast37554_cache.dat"))
					{
						loadedOk = true;
					}
				}

				if (loadedOk)
				{
					cacheTask = new CacheRefreshTask();
					if (cacheTask != null)
					{
						cacheTask.execute();
					}

					// Update the status of each playlist item
					RecyclerView.Adapter adapter = listView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.cytabex.appssinhala.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.cytabex.appssinhala.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.cytabex.appssinhala.extra.ERROR_MESSAGE");

				if (errorMessage != null && errorMessage.length() > 0)
				{
					Toast.makeText(Podcast37554.this, errorMessage,
						Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Applies playlist manager results: a loaded or expanded playlist replaces the current one, a
	 * missing saved playlist triggers an expansion, and an expansion error stops the refresh
	 * animation.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.cytabex.appssinhala.Podcast37554.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service is on this playlist is decided before the swap; a service
				// with no playlist counts as current so it receives the new one.
				boolean isCurrentPlaylist = false;
				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null)
					{
						// The audio service has no playlist yet
						isCurrentPlaylist = true;
					}
					else
					{
						isCurrentPlaylist = audioServicePlaylist.isSameAs(playlist);
					}
				}

				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = currentShuffleMode();

				Playlist loadedPlaylist = Podcast37554_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// The loaded playlist gets repeat OFF and the current shuffle mode, is aligned
					// with the player, shown, and saved back to the file through the manager.
					playlist = loadedPlaylist;

					// Restore the old repeat and shuffle mode
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncWithService(playlist);

					refreshList();
					savePlaylist();

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}
			}
			else if ("com.cytabex.appssinhala.Podcast37554.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// No usable saved playlist, so it is rebuilt from the resource arrays; the result
				// arrives later as PLAYLIST_EXPANDED.
				expandPlaylist();
			}
			else if ("com.cytabex.appssinhala.Podcast37554.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean isCurrentPlaylist = false;
				if (audioService != null)
				{
					Playlist audioServicePlaylist = audioService.getPlaylist();
					if (audioServicePlaylist == null)
					{
						// The audio service has no playlist yet
						isCurrentPlaylist = true;
					}
					else
					{
						isCurrentPlaylist = audioServicePlaylist.isSameAs(playlist);
					}
				}

				Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode oldShuffleMode = currentShuffleMode();

				Playlist loadedPlaylist = Podcast37554_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null)
				{
					// Same as PLAYLIST_LOADED except that no save is sent, because the EXPAND
					// intent already asked the manager to save after expanding.
					playlist = loadedPlaylist;

					// Restore the old repeat and shuffle mode
					playlist.repeatMode = oldRepeatMode;
					playlist.shuffleMode = oldShuffleMode;

					syncWithService(playlist);

					refreshList();

					if (isCurrentPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				stopRefreshAnimation();
			}
			else if ("com.cytabex.appssinhala.Podcast37554.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.cytabex.appssinhala.Podcast37554.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusString = intent.getStringExtra("com.cytabex.appssinhala.PlaylistManager.extra.STATUS");
				if (statusString != null)
				{
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status)
					{
						case ERROR_SAVING:
							break;

						case ERROR_LOADING:
							break;

						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	private boolean autoPlayPending = false;

	private CacheRefreshTask cacheTask;
	private LocalBroadcastManager broadcastManager;

	// Brings the cache status of each playlist item in line with the cached files and the player
	final class CacheRefreshTask extends AsyncTask
	{
		@Override
		protected Object doInBackground(Object[] params)
		{
			// Signal if there were any changes
			boolean result = false;

			if (playlist != null && cacheService != null)
			{
				// Storage and auto-download permission are checked once per run rather than per
				// track.
				boolean storageReady = ConnectivityChecker.isExternalStorageAvailable();
				boolean canDownload = ConnectivityChecker.isAutoDownloadAllowed();

				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
					// When the service plays another playlist, currentItem is an empty item, so no
					// row matches and stale PLAYING or STREAMING statuses are reset to STOPPED.
					AudioItem currentItem = isCurrentPlaylist ?
						audioService.getCurrentItem() : AudioItem.empty();

					int size = playlist.size();
					for (int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							String fromUri = item.uri;

							// See if this item is the current track
							boolean isCurrentItem = item.isSameAs(currentItem);

							if (cacheService.hasEntry(fromUri))
							{
								CacheItem cacheItem = cacheService.getItem(fromUri);

								// An available entry whose file is gone becomes unavailable; a
								// DOWNLOADED but unavailable entry becomes available if its file
								// exists, or NONE if it does not.
								if (cacheItem.available)
								{
									// Mark as incomplete if the cached file is gone
									if (!(storageReady && isFileInCache(cacheItem.fileName)))
									{
										cacheService.setAvailable(fromUri, false);
										result = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
								{
									if (storageReady && isFileInCache(cacheItem.fileName))
									{
										cacheService.setAvailable(fromUri, true);
									}
									else
									{
										cacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
									result = true;
								}

								CacheItem.Status status = cacheItem.status;
								// Queued remote, non-live downloads are started when auto-download
								// is allowed.
								if (canDownload && status == CacheItem.Status.QUEUED)
								{
									// Start queued downloads
									if (item.isRemote() && !item.type.isLiveStream())
									{
										cacheService.download(item.uri, false);
									}
								}
								else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) &&
									(!isCurrentPlaylist || !isCurrentItem))
								{
									// Mark streaming or playing items as stopped
									cacheService.setStatus(fromUri, CacheItem.Status.STOPPED);
									result = true;
								}
							}

							// The current track's status follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused; in any other state the track is
							// skipped and its status left unchanged.
							if (isCurrentPlaylist && isCurrentItem)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										cacheService.setStatus(fromUri, CacheItem.Status.STREAMING);
									}
									else
									{
										cacheService.setStatus(fromUri, CacheItem.Status.PLAYING);
									}
								}
								else
								{
									if (!audioService.isPaused())
									{
										continue;
									}
									cacheService.setStatus(fromUri, CacheItem.Status.PAUSED);
								}
								result = true;
							}
						}
					}
				}
				else
				{
					int size = playlist.size();
					for (int trackIndex = 0; trackIndex < size && !isCancelled(); trackIndex++)
					{
						AudioItem item = playlist.getItem(trackIndex);
						if (item != null)
						{
							String fromUri = item.uri;

							if (cacheService.hasEntry(fromUri))
							{
								CacheItem cacheItem = cacheService.getItem(fromUri);

								if (cacheItem.available)
								{
									if (storageReady && isFileInCache(cacheItem.fileName))
									{
										continue;
									}
									cacheService.setAvailable(fromUri, false);
								}
								else
								{
									if (cacheItem.status != CacheItem.Status.DOWNLOADED)
									{
										continue;
									}
									if (storageReady && isFileInCache(cacheItem.fileName))
									{
										cacheService.setAvailable(fromUri, true);
									}
									else
									{
										cacheService.setStatus(fromUri, CacheItem.Status.NONE);
									}
								}
								result = true;
							}
						}
					}
				}
			}
			else if (playlist != null)
			{
				AudioCacheService cache = cacheService;
			}

			return result;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object changed)
		{
			if (isCancelled() == false && (Boolean) changed == true && listView != null)
			{
				RecyclerView.Adapter adapter = listView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private String statusText;
	private TextView trackTitleView;
	private int toolbarColor;

	/**
	 * The title view is found lazily and cached; onStop and playTrack reset the cache so it is
	 * looked up again.
	 */
	private TextView getTrackTitleTextView()
	{
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		return trackTitleView;
	}

	private void showTrackTitle(String text)
	{
		// The text is recorded even when no view exists, so onSaveInstanceState can save it and
		// onCreate can show it again.
		statusText = text;

		TextView textView = getTrackTitleTextView();
		if (textView != null)
		{
			textView.setText(text);
		}
	}

	private void showCurrentTime(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// -1 means no swatch color was extracted, and the previous toolbarColor is kept.
		if (color != -1)
		{
			toolbarColor = color;
		}
	}

	private SeekBar progressBar;

	private AudioCacheService cacheService;
	private AudioService audioService;

	private final Handler handler = new Handler();

	// The progress updater changes the position in the bar
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (progressBar != null)
				{
					// Returns -1 if it hasn't started or finished yet
					int currentPosition = audioService.getPosition();
					if (currentPosition != -1)
					{
						progressBar.setProgress(currentPosition);
						showCurrentTime(FormatUtils.formatMillis(currentPosition));
					}
					else
					{
						progressBar.setProgress(currentPosition);
						showCurrentTime("0:00");
					}

					// Keep updating while playing
					if (audioService.isPlaying())
					{
						progressBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	protected RecyclerView listView;
	protected LinearLayoutManager listLayoutManager;
	private AudioCacheController cacheController;
	private boolean blinkState = false;
	/**
	 * Each tick flips the current-time view: blinkState starts false, so the first tick hides the
	 * view, the second shows it, and so on.
	 */
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkState == true)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});

	private Playlist playlist;

	private MenuItem refreshMenuItem;
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;

	private boolean playlistExpandable;

	private TextView currentTimeView;

	private boolean configChanging;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private SetRingtoneReceiver ringtoneReceiver;

	int sourceId = -1;

	private PlayMode playbackMode = PlayMode.STREAM;

	private int lastRotation = -1;
	/**
	 * Index of the track to play automatically from the launching intent, -1 for none.
	 */
	private int autoPlayTrack = -1;

	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;
	volatile String lastBadHtml;
	AudioItem pendingTrackInfoItem;
	private View trackInfoView;

	@Override
	protected void onUserLeaveHint()
	{
	}

	private int lastSeekHint = -536870913;

	private int lastPositionHint = -536870913;

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int itemId = view.getId();
			// Play hands this playlist to the service and starts from its current index, or index
			// 0 when there is no playlist.
			if (itemId == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;

					// Start playing the selected playlist
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

					intent.putExtra("com.cytabex.appssinhala.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.cytabex.appssinhala.extra.PLAYER_TYPE", 2);

					startService(intent);

					eventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (itemId == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (itemId == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent;

					// Stop playing
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (itemId == R.id.prev)
			{
				// When the service is playing this playlist, previous and next go to the service;
				// otherwise only the playlist's own index moves and the rows are redrawn.
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (itemId == R.id.next)
			{
				if (isPlayingThisPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceTrigger.MANUAL);
						RecyclerView.Adapter adapter = listView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if (itemId == R.id.indicator_shuffle)
			{
				Playlist.ShuffleMode shuffleMode = currentShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (itemId == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast each time;
				// with no playlist it starts from OFF.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;

					default:
						break;
				}
			}
		}
	}

	private boolean serviceBound = false;
	private boolean serviceStarting = false;
	private boolean cacheBound;
	private boolean cacheStarting;

	/**
	 * With the refresh item available its action view is expanded; otherwise
	 * startProgressWhenReady remembers the request, and onCreateOptionsMenu starts the animation
	 * once the item exists.
	 */
	private void startRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
		{
			startProgressWhenReady = true;
		}
	}

	private void stopRefreshAnimation()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * The manager service loads the JSON file and answers with PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylist(long initPlaylistIfOlderThanMillis)
	{
		// Ask the playlist manager to load the saved playlist
		Intent intent = new Intent("com.cytabex.appssinhala.Podcast37554.PlaylistManager.action.LOAD", null, this, Podcast37554_PlaylistManager.class);
		String filename = "Podcast37554_playlist.json";
		intent.putExtra("com.cytabex.appssinhala.PlaylistManager.extra.FILENAME", filename);

		intent.putExtra("com.cytabex.appssinhala.PlaylistManager.extra.MAX_AGE_MILLISECS", initPlaylistIfOlderThanMillis);

		startService(intent);
	}

	private void savePlaylist()
	{
		// Save playlist data in PlaylistManager
		Intent intent = new Intent("com.cytabex.appssinhala.Podcast37554.PlaylistManager.action.SAVE", null, this, Podcast37554_PlaylistManager.class);
		String filename = "Podcast37554_playlist.json";
		intent.putExtra("com.cytabex.appssinhala.PlaylistManager.extra.FILENAME", filename);
		// The SAVE intent carries only the filename, so the playlist to write is placed in the
		// manager first.
		Podcast37554_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Feature flags read by the options menu, the track context menu and onContextItemSelected to
	 * decide which items appear and which actions run.
	 */
	private boolean ringtoneEnabled = false;
	private boolean alarmEnabled = false;
	private boolean notificationEnabled = false;

	private boolean shareEnabled = false;
	private static boolean cacheMenuEnabled = true;
	private boolean shareMenuEnabled = false;

	private static AndromoActivity.ReachabilityChecker parentChecker = new AndromoActivity.ReachabilityChecker();

	@Override
	protected boolean isParentReachable()
	{
		// The static checker is shared by all instances of this activity and is asked whether the
		// parent screen can be reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

}
