/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stream,
 * download, rewind, delete or share it. The screen keeps a track index into a Playlist. It keeps
 * the seek bar, time labels, status line, buttons and menus in step with two bound services: an
 * AudioService that plays tracks, and an AudioCacheService that holds per-URI cache state and
 * saved positions. onStart loads the playlist, binds both services and registers three local
 * broadcast receivers, and onStop undoes all of it, so every service call in between must allow
 * for a null service. Requests go out as direct service calls, or as started-service intents when
 * no binding exists, and results come back as broadcasts.
 */
package com.cytabex.appssinhala;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Player type 2 tags everything this screen sends to the audio service. It is also the value
 * checked in STATE_CHANGED broadcasts and when reclaiming a playlist from the service, so state
 * from other players is ignored. Seek bar progress and cached positions are in milliseconds;
 * showTrack converts the item's duration in seconds to that unit.
 */
public class Podcast37553_Episode extends AndromoActivity {
    /**
     * Id of the podcast's activity from ActivityUtils, resolved once in onCreate from the class
     * name string; -1 means not resolved yet.
     */
    int podcastId = -1;

	// Member variables
	private static boolean downloadEnabled = true;

	/**
	 * serviceConnected is set only once onServiceConnected receives a live AudioService.
	 * audioBindRequested covers the gap between bindService and that callback, so onStart and
	 * startPlaybackService do not bind twice.
	 */
	private boolean serviceConnected;
	private boolean audioBindRequested;
	private AudioService audioService;
	/**
	 * cacheServiceStarted is set when onStart starts and binds the cache service, and
	 * cacheServiceBound when the connection arrives. While bound, onStart only points the service
	 * at the cache files again instead of binding.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceStarted;
	private AudioCacheService cacheService;
	/**
	 * Each receiver is created and registered in onStart only while its field is null. onStop
	 * unregisters it and nulls the field, which keeps exactly one registration per start.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;

	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Index of the shown episode in playlist, or -1 before any track is shown. showTrack changes
	 * it, onCreate restores it from saved state, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;

	private Playlist playlist;

	/**
	 * Options menu items are kept after onCreateOptionsMenu so broadcasts can change their
	 * visibility later. They stay null until the menu is built, and every use checks for that.
	 */
	private MenuItem gotoCurrentTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	private ProgressBar downloadProgressBar;

	/**
	 * View fields are looked up lazily by whichever helper first needs them. onStop clears
	 * statusText and seekBar so the next lookup finds the current views.
	 */
	private SeekBar seekBar;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private int toolbarColor;
	/**
	 * Tint for the controls and labels, replaced by applyAccentColor whenever the toolbar theme or
	 * swatch supplies a color.
	 */
	private int accentColor = -0x20000001;

	/**
	 * Flipped on every blink tick so the current-time label alternates between shown and hidden.
	 */
	private boolean timeVisible;

	// Toggles the visibility of the current time text
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// Each tick shows the label when timeVisible is true and hides it otherwise, then
			// flips the flag. Ticks do nothing until setCurrentTimeText or another lookup has
			// found currentTimeText.
			if (Podcast37553_Episode.this.currentTimeText != null) {
				if (Podcast37553_Episode.this.timeVisible) {
					Podcast37553_Episode.this.currentTimeText.setVisibility(View.VISIBLE);
				} else {
					Podcast37553_Episode.this.currentTimeText.setVisibility(View.INVISIBLE);
				}
				Podcast37553_Episode.this.timeVisible = !Podcast37553_Episode.this.timeVisible;
			}
		}
	});

	/**
	 * Static, so one checker is shared by every instance of this screen.
	 */
	private final static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
	/**
	 * False here, so onCreateOptionsMenu removes the share item and the share case in
	 * onOptionsItemSelected can't be reached from the menu.
	 */
	private boolean shareEnabled = false;

	//region Parent activity
	@Override
	protected boolean isParentReachable() {
		return Podcast37553_Episode.reachabilityChecker.isReachable(this, "material");
	}
	
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Podcast37553_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Podcast Episode";
	}
	//endregion Parent activity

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
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		final Intent intent = getIntent();
		setToolbarTitle(R.string.Podcast37553_activity_title);

		// The controls come from a ViewStub set to the episode_controls layout. setInflatedId(-1)
		// is View.NO_ID, so the inflated root keeps the id from its own layout. The stub is hidden
		// if inflation gives no view.
		final ViewStub controlsStub = findViewById(R.id.music_controls);
		if (controlsStub != null) {
			controlsStub.setLayoutResource(R.layout.episode_controls);
			controlsStub.setInflatedId(-1);
			final View inflatedControls = controlsStub.inflate();
			if (inflatedControls == null) {
				controlsStub.setVisibility(View.GONE);
			}
		}

		// Each button is looked up only if not already set, then gets its click listener and is
		// registered for the context menu. A long press on play, pause or the buttons view
		// therefore opens the episode's context menu.
		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}

		if (this.playButton != null) {
			this.playButton.setOnClickListener(this.playClickListener);
			registerForContextMenu(this.playButton);
		}
		
		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}

		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this.pauseClickListener);
			registerForContextMenu(this.pauseButton);
		}

		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}
		if (this.buttonsView != null) {
			registerForContextMenu(this.buttonsView);
		}

		// Resolved once per instance; later lifecycle calls keep the first value.
		if (this.podcastId == -1) {
			this.podcastId = ActivityUtils.getActivityIndex(this, "com.cytabex.appssinhala.Podcast37553");
		}

		// A recreated activity gets its track index back here. If the playlist is not loaded yet,
		// onStart loads it and shows this index, so the saved track still appears.
		if (savedInstanceState != null) {
			this.trackIndex = savedInstanceState.getInt("Track");
			if (this.playlist != null && this.trackIndex != -1) {
				showTrack(this.trackIndex);
			}
		}

		if (this.playlist != null && this.trackIndex == -1 && intent != null) {
			final int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			this.playlist = Podcast37553_PlaylistManager.getCurrentPlaylist();
			showTrack(intentTrackIndex);
		}

		final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		PlaybackController.loadContentAd(this, contentAdLayout);

		// use volume buttons for change music volume
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// -1 tells applyAccentColor to derive the accent from the toolbar theme's text color.
		applyAccentColor(-1);
	}

	/**
	 * -1 is the "derive from theme" sentinel, so an explicit color whose int value is -1 also
	 * takes the theme path. If the toolbar theme attribute resolves to 0, the previous accentColor
	 * is kept. The color then tints the play and pause icons with SRC_IN, which keeps each icon's
	 * shape but replaces its color, and recolors the time, status, track and date labels. Views
	 * absent from the layout are skipped.
	 */
	private void applyAccentColor(int desiredColor) {
		if (desiredColor == -1) {
			final int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				final int textColor = ThemeUtils.getTextColor(this, toolbarTheme);
				this.accentColor = ThemeUtils.deriveAccentColor(textColor);
			}
		} else {
			this.accentColor = desiredColor;
		}

		final ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}
		final ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(this.accentColor);
		}
		final TextView statusTextView = findViewById(R.id.status_text);
		if (statusTextView != null) {
			statusTextView.setTextColor(this.accentColor);
		}
		final TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(this.accentColor);
		}
		final TextView trackTextView = findViewById(R.id.track_text);
		if (trackTextView != null) {
			trackTextView.setTextColor(this.accentColor);
		}
		final TextView dateText = findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(this.accentColor);
		}
	}

	/**
	 * backgroundColor -1 leaves the controls and header backgrounds as they are.
	 * actionBarTextColor goes straight to applyAccentColor, where -1 again means derive the accent
	 * from the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int actionBarTextColor) {
		if (backgroundColor != -1) {
			this.toolbarColor = backgroundColor;

			final LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(this.toolbarColor);
			}
			final LinearLayout episodeHeader = findViewById(R.id.episode_header);
			if (episodeHeader != null) {
				episodeHeader.setBackgroundColor(this.toolbarColor);
			}
		}

		applyAccentColor(actionBarTextColor);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Show the saved track, or the track given by the intent's TRACK_INDEX extra
		final Intent intent = getIntent();
		// The manager's playlist is used only when none is held, so a playlist adopted from the
		// audio service or from a new intent is kept across restarts.
		if (this.playlist == null) {
			this.playlist = Podcast37553_PlaylistManager.getCurrentPlaylist();
		}

		if (this.playlist != null) {
			// A track already shown or restored wins over the intent. The TRACK_INDEX extra is
			// read only while trackIndex is -1, and its -1 default shows nothing.
			if (this.trackIndex != -1) {
				showTrack(this.trackIndex);
			} else if (intent != null){
				final int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
				if (trackIndex != -1) {
					showTrack(trackIndex);
				}
			}
		}

		// Read on every start so a change made in PodcastPreferences applies on return from that
		// screen.
		this.playMode = PodcastPreferences.getDefaultPlayMode(this);
		// Bind to the audio service
		if (!this.serviceConnected && !this.audioBindRequested) {
			// The START action and player type 2 travel with the bind intent. The flag is set
			// before binding so another onStart before the callback does not bind again.
			this.audioBindRequested = true;
			Intent audioIntent = new Intent("com.cytabex.appssinhala.audio.action.START", null, getApplicationContext(), AudioService.class);
			audioIntent.putExtra("com.cytabex.appssinhala.extra.PLAYER_TYPE", 2);
			bindService(audioIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
		}

		// Start service to manage cache
		if (!this.cacheServiceBound && !this.cacheServiceStarted) {
			// The cache service is both started and bound, so as a started service it keeps
			// running after this screen unbinds; BIND_IMPORTANT raises its priority while bound.
			// When already bound, it is only pointed at the shared audio cache file and merges
			// this podcast's file, the same steps the connection callback takes.
			this.cacheServiceStarted = true;
			final Intent cacheIntent = new Intent("com.cytabex.appssinhala.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(cacheIntent);
			bindService(cacheIntent, this.cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		} else if (this.cacheServiceBound && this.cacheService != null) {
			this.cacheService.setCurrentCache("audio_cache.dat");
			this.cacheService.mergeFromCache("Podcast37553_cache.dat");
		}

		// Each filter needs the action listed and CATEGORY_DEFAULT added for the local broadcasts
		// to reach its receiver.
		if (this.audioServiceReceiver == null) {
			final IntentFilter audioFilter = new IntentFilter("com.cytabex.appssinhala.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.cytabex.appssinhala.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.cytabex.appssinhala.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.cytabex.appssinhala.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.cytabex.appssinhala.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (this.audioServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, audioFilter);
			}
		}

		if (this.fileDownloaderReceiver == null) {
			IntentFilter localFilter = new IntentFilter("com.cytabex.appssinhala.FileDownloader.broadcast.DOWNLOADED");
			localFilter.addAction("com.cytabex.appssinhala.FileDownloader.broadcast.PROGRESS");
			localFilter.addAction("com.cytabex.appssinhala.FileDownloader.broadcast.CANCELLED");
			localFilter.addAction("com.cytabex.appssinhala.FileDownloader.broadcast.ERROR");
			localFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.fileDownloaderReceiver = new FileDownloaderReceiver();
			if (this.fileDownloaderReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.fileDownloaderReceiver, localFilter);
			}
		}

		if (this.cacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.cytabex.appssinhala.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			this.cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (this.cacheServiceReceiver != null) {
				this.localBroadcastManager.registerReceiver(this.cacheServiceReceiver, cacheFilter);
			}
		}

		// After onCreate or onStop audioService is still null here, so this call only finds the
		// seek bar again; onServiceConnected runs the full refresh once binding completes.
		refreshPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	// Called when a new intent is delivered to the activity
	@Override
	public void onNewIntent(Intent intent) {
		// setIntent makes later getIntent calls, including the one in onStart, see this intent's
		// TRACK_INDEX. The manager's playlist replaces the held one only when it exists, and an
		// index of -1 leaves the shown track unchanged.
		if (intent != null) {
			setIntent(intent);
			final Playlist currentPlaylist = Podcast37553_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				this.playlist = currentPlaylist;
			}
			final int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (intentTrackIndex != -1) {
	
				// Show track
				showTrack(intentTrackIndex);
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Saving happens before the cache service is unbound and cacheService is nulled below, so
		// requestSave still gets the live service when one is bound.
		AudioCacheService.requestSave(this, this.cacheService);

		// Unbind audio service
		if (this.serviceConnected || this.audioBindRequested) {
			// The bind flags are cleared together with the reference so the next onStart binds
			// from scratch.
			unbindService(this.audioConnection);
			this.serviceConnected = false;
			this.audioBindRequested = false;
			this.audioService = null;
		}

		// Unbind cache service
		if (this.cacheServiceBound || this.cacheServiceStarted) {
			unbindService(this.cacheConnection);
			this.cacheServiceBound = false;
			this.cacheServiceStarted = false;
			this.cacheService = null;
		}

		// Release broadcast receivers
		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		if (this.fileDownloaderReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
			this.fileDownloaderReceiver = null;
		}

		if (this.cacheServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.cacheServiceReceiver);
			this.cacheServiceReceiver = null;
		}

		// Cleared so the next lookup finds the views again. progressUpdater returns as soon as
		// seekBar is null, so its once-a-second chain stops instead of posting again.
		this.statusText = null;
		this.seekBar = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		// Ads are loaded once in onCreate and again each time onDelayedAdLoad is called.
		super.onDelayedAdLoad();

		// Load ads in the content area
		final LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
		PlaybackController.loadContentAd(this, contentAdLayout);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores -1 when no track has been shown, which onCreate and onStart then treat as "no
		// saved track".
		outState.putInt("Track", this.trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	//region Options menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		// Items are held in fields so updateGotoItem and updateDownloadMenu can change them
		// between menu builds.
		this.gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
		this.downloadItem = menu.findItem(R.id.download);
		this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
		this.deleteItem = menu.findItem(R.id.delete);

		if (this.shareEnabled) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		return super.onCreateOptionsMenu(inflater, menu, true);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// "Go to current track" shows only when the service holds this same playlist, the playlist
		// has a current track, and that track is not the shown one. For example, current index 4
		// while showing 2 shows it; current 2 while showing 2 hides it.
		if (this.gotoCurrentTrackItem != null) {
			if (this.playlist != null && this.audioService != null) {
				final boolean playlistActive = this.playlist.isSameAs(this.audioService.getPlaylist());
				final int currentTrackIndex = this.playlist.getCurrentIndex();
				this.gotoCurrentTrackItem.setVisible(playlistActive && currentTrackIndex != -1 && currentTrackIndex != this.trackIndex);
			} else {
				this.gotoCurrentTrackItem.setVisible(false);
			}
		}

		// Download entries apply only to a remote item that is not yet cached. Download shows when
		// canDownload allows a new download, and cancel shows when the item is queued or
		// downloading. Without a cache service or playlist all three are hidden.
		if (Podcast37553_Episode.downloadEnabled && this.cacheService != null && this.playlist != null) {
			final String currentUri = getCurrentUri();
			final AudioItem currentItem = this.playlist.getItem(this.trackIndex);
			final boolean isStreamableNotCached = currentItem != null && currentItem.isRemote() && !this.cacheService.isCached(currentUri);

			if (this.downloadItem != null) {
				this.downloadItem.setVisible(isStreamableNotCached && canDownload(currentUri));
			}
			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(isStreamableNotCached && isQueued(currentUri));
			}
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(currentItem != null && currentItem.isRemote() && this.cacheService.isCached(getCurrentUri()));
			}
		} else {
			if (this.downloadItem != null) {
				this.downloadItem.setVisible(false);
			}
			if (this.cancelDownloadItem != null) {
				this.cancelDownloadItem.setVisible(false);
			}
			if (this.deleteItem != null) {
				this.deleteItem.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case R.id.cancel_download:
			if (this.cacheService != null) {
				this.cacheService.cancelDownload(getCurrentUri());
			}
			return true;

		// With no bound cache service, delete and download are sent as started-service intents
		// carrying the URI, so the request still reaches the service before a binding exists.
		case R.id.delete:
			if (this.cacheService != null) {
				this.cacheService.deleteCache(getCurrentUri());
			} else {
				final Intent deleteIntent = new Intent("com.cytabex.appssinhala.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.cytabex.appssinhala.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			return true;

		case R.id.download:
			if (this.cacheService != null) {
				// false is the same autoplay flag the fallback intent sends, so this only
				// downloads and does not start playback.
				this.cacheService.download(getCurrentUri(), false);
			} else {
				final Intent downloadIntent = new Intent("com.cytabex.appssinhala.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.cytabex.appssinhala.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.cytabex.appssinhala.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			return true;

		case R.id.goto_current_track:
			if (this.playlist != null) {
				// -1 means the playlist has no current track, which is reported with a toast
				// instead of changing the page.
				final int currentTrackIndex = this.playlist.getCurrentIndex();
				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			return true;

        case R.id.preferences:
			final Intent preferencesIntent = new Intent(this, PodcastPreferences.class);
			startActivity(preferencesIntent);
            return true;

		case R.id.rewind:
			// Acts only when the service holds this playlist. The service seeks to 0 and the saved
			// position of the playlist's current item is reset. The visible seek bar is reset only
			// when the shown track is the one the service is on, so rewinding from another
			// episode's page leaves that page's bar alone.
			if (isPlaylistActive()) {
				this.audioService.seekTo(0);
				if (this.cacheService != null && this.playlist != null) {
					final AudioItem activeItem = this.playlist.getCurrentItem();
					if (activeItem != null) {
						this.cacheService.setProgress(activeItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isThisTrackPlaying()) {
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			return true;

		case R.id.share:
			// The text is the item title, then in parentheses whichever of artist, album and
			// formatted date exist, joined by ", ", then a space and the item URI. For example,
			// title T, artist A, no album and a parsable date give "T (A, <date>) uri", and with
			// none of the three it is "T uri". A date DateParser cannot read is dropped, so an
			// item with only such a date gives "T () uri".
			String trackDescription = "";
            String title = this.getTitle().toString();

			if (this.playlist != null) {
				final AudioItem currentAudioItem = this.playlist.getItem(this.trackIndex);
				if (currentAudioItem != null) {
					trackDescription = currentAudioItem.title;
					final String artist = currentAudioItem.artist;
					final String album = currentAudioItem.album;
					final String dateString = currentAudioItem.date;

					final boolean hasArtist = artist != null && artist.length() > 0;
					final boolean hasAlbum = album != null && album.length() > 0;
					final boolean hasDate = dateString != null && dateString.length() > 0;

					if (hasArtist || hasAlbum || hasDate) {
						trackDescription += " (";

						if (hasArtist) {
							trackDescription += artist;
							if (hasAlbum) {
								trackDescription += ", " + album;
							}
							if (hasDate) {
								final Date date = DateParser.parse(dateString);
								if (date != null) {
									trackDescription += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasAlbum) {
							trackDescription += album;
							if (hasDate) {
								final Date date = DateParser.parse(dateString);
								if (date != null) {
									trackDescription += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
						} else if (hasDate) {
							final Date date = DateParser.parse(dateString);
							if (date != null) {
								trackDescription += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
						}

						trackDescription += ")";

					}
					trackDescription += " ";
					trackDescription += currentAudioItem.uri;

				}

				// With a playlist the activity title is always replaced, and by an empty string
				// when the shown index has no item.
				title = trackDescription;
			}

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The text is formatted into the listening_to string and sent as plain text with
            // ACTION_SEND, leaving the choice of receiving app to the system.
            shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, title));

            startActivity(shareIntent);

			return true;

		case R.id.stop:
			if (isPlaylistActive()) {
				// Stop goes to the service as a started-service intent, and only when the service
				// holds this playlist.
				final Intent stopIntent = new Intent("com.cytabex.appssinhala.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}
	//endregion Options menu

	//region Context menu
	private static void addMenuItem(ContextMenu menu, int itemId, int itemNameId) {
		// Adds the item with order 0 only if its id is not already in the menu, so calling twice
		// for the same id leaves one entry.
		if (menu.findItem(itemId) == null) {
			menu.add(Menu.NONE, itemId, 0, itemNameId);
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// The header is set even before the services are ready. Without the cache service or
		// playlist, no items are added beyond what the base class added.
		if (menu == null) {
			return;
		}
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (this.cacheService == null || this.playlist == null) {
			return;
		}

		// Items split on whether the track is a remote file not yet cached. For local or cached
		// items, play is offered unless this track is playing, pause while it plays, and stop
		// while it plays or is paused.
		final AudioItem currentItem = this.playlist.getItem(this.trackIndex);
		final boolean isStreamableNotCached =  currentItem != null && currentItem.isRemote() && !this.cacheService.isCached(getCurrentUri());

		if (!isStreamableNotCached) {
			if (this.audioService != null) {
				if (!isThisTrackPlaying() || !this.audioService.isPlaying()) {
					addMenuItem(menu, ContextIds.CTX_PLAY, R.string.audio_context_menu_play);
				}
				if (isThisTrackPlaying() && this.audioService.isPlaying()) {
					addMenuItem(menu, ContextIds.CTX_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isThisTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
					addMenuItem(menu, ContextIds.CTX_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// With no audio service, isThisTrackPlaying is false, so the condition
				// short-circuits before isPlaying and play is always offered.
				if (!isThisTrackPlaying() || !this.audioService.isPlaying()) {
					addMenuItem(menu, ContextIds.CTX_PLAY, R.string.audio_context_menu_play);
				}
			}
		} else {
			// For an uncached remote item, the download choices appear when the cache state allows
			// a new download, and cancel appears while queued or downloading. Stream appears
			// unless the state is already streaming, downloading, downloaded, playing or paused.
			if (Podcast37553_Episode.downloadEnabled && canDownload(getCurrentUri())) {
				addMenuItem(menu, ContextIds.CTX_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
				addMenuItem(menu, ContextIds.CTX_DOWNLOAD, R.string.audio_context_menu_download);
			}
			if (isQueued(getCurrentUri())) {
				addMenuItem(menu, ContextIds.CTX_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
			}

			boolean streamVisible = false;
			if (this.cacheService != null) {
				final CacheItem.Status currentCacheState = this.cacheService.getStatus(getCurrentUri());
				streamVisible = currentCacheState != CacheItem.Status.STREAMING
						&& currentCacheState != CacheItem.Status.DOWNLOADING
						&& currentCacheState != CacheItem.Status.DOWNLOADED
						&& currentCacheState != CacheItem.Status.PLAYING
						&& currentCacheState != CacheItem.Status.PAUSED;
			}

			if (streamVisible) {
				addMenuItem(menu, ContextIds.CTX_STREAM, R.string.audio_context_menu_stream);
			}
			// isThisTrackPlaying is true only with a non-null audioService, which makes the
			// isPlaying and isPaused calls valid.
			if (isThisTrackPlaying() && this.audioService.isPlaying()) {
				addMenuItem(menu, ContextIds.CTX_PAUSE, R.string.audio_context_menu_pause);
			}
			if (isThisTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
				addMenuItem(menu, ContextIds.CTX_STOP, R.string.audio_context_menu_stop);
			}
		}
		// Rewind is offered once the seek bar shows any progress, and delete whenever the URI is
		// cached. cacheService is non-null here because of the early return above.
		if (this.seekBar != null && this.seekBar.getProgress() > 0) {
			addMenuItem(menu, ContextIds.CTX_REWIND, R.string.audio_context_menu_rewind);
		}
		if (this.cacheService.isCached(getCurrentUri())) {
			addMenuItem(menu, ContextIds.CTX_DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		case ContextIds.CTX_CANCEL_DOWNLOAD:
			if (this.cacheService != null) {
				this.cacheService.cancelDownload(getCurrentUri());
			}
			break;

		case ContextIds.CTX_DELETE:
			if (this.cacheService != null) {
				this.cacheService.deleteCache(getCurrentUri());
			} else {
				final Intent deleteIntent = new Intent("com.cytabex.appssinhala.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				deleteIntent.putExtra("com.cytabex.appssinhala.extra.FROM_URI", getCurrentUri());
				startService(deleteIntent);
			}
			break;

		case ContextIds.CTX_DOWNLOAD:
			if (this.cacheService != null) {
				this.cacheService.download(getCurrentUri(), false);
			} else {
				final Intent downloadIntent = new Intent("com.cytabex.appssinhala.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				downloadIntent.putExtra("com.cytabex.appssinhala.extra.FROM_URI", getCurrentUri());
				downloadIntent.putExtra("com.cytabex.appssinhala.extra.AUTOPLAY", false);
				startService(downloadIntent);
			}
			break;

			// A fresh notification id and a play PendingIntent for this playlist and track go to
			// the cache service, so playback can be triggered once the download finishes. The
			// bound call and the fallback intent carry the same autoplay flag and PendingIntent.
			case ContextIds.CTX_DOWNLOAD_AND_PLAY:
				if (this.playlist != null) {
					final AudioItem currentItem = this.playlist.getItem(this.trackIndex);
					if (currentItem != null) {
						final int notificationId = RequestCodes.next();
						final PendingIntent autoplayPendingIntent = Podcast37553.createPlayPendingIntent(this, this.playlist, this.trackIndex, currentItem.title, notificationId);
						if (this.cacheService != null) {
							this.cacheService.download(getCurrentUri(), false, true, autoplayPendingIntent);
						} else {
							final Intent downloadIntent = new Intent("com.cytabex.appssinhala.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.cytabex.appssinhala.extra.FROM_URI", getCurrentUri());
							downloadIntent.putExtra("com.cytabex.appssinhala.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.cytabex.appssinhala.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
							startService(downloadIntent);
						}
						getActivityTitleForAnalytics();
					}
				}
				break;

		case ContextIds.CTX_PAUSE:
			if (isThisTrackPlaying()) {
				pausePlayback();
			}
			break;

		// Play uses the play mode read from preferences in onStart, while CTX_STREAM below always
		// forces PlayMode.STREAM.
		case ContextIds.CTX_PLAY:
			{
				startPlayback(this.playMode);
				getActivityTitleForAnalytics();
				break;
			}

		case ContextIds.CTX_REWIND:
			if (isPlaylistActive()) {
				this.audioService.seekTo(0);
				if (this.cacheService != null && this.playlist != null) {
					final AudioItem activeItem = this.playlist.getCurrentItem();
					if (activeItem != null) {
						this.cacheService.setProgress(activeItem.uri, 0);
					}
				}
				if (getSeekBar() != null && isThisTrackPlaying()) {
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			break;

		case ContextIds.CTX_STOP:
			if (isPlaylistActive()) {
				final Intent stopIntent = new Intent("com.cytabex.appssinhala.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(stopIntent);
			}
			break;

		case ContextIds.CTX_STREAM:
			startPlayback(PlayMode.STREAM);
			getActivityTitleForAnalytics();
			break;

		// Unknown ids go to the base class; every id handled here returns true, even when its
		// action was skipped.
		default:
			return super.onContextItemSelected(menuItem);
		}

		return true;
	}
	//endregion Context menu


	//region Utility methods
	private SeekBar getSeekBar() {
		// Finds the seek bar lazily, and finds it again after onStop has cleared the field.
		if (this.seekBar == null) {
			this.seekBar = findViewById(R.id.seekbar);
		}
		return this.seekBar;
	}

	private boolean isPlaylistActive() {
		// True when the service holds a playlist that isSameAs this one, whatever track the
		// service is on.
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's own current index with the shown track without asking the service.
	 */
	private boolean isOnCurrentTrack() {
		return this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex;
	}

	/**
	 * Stricter than isPlaylistActive, because the service must also be on the shown track. It says
	 * nothing about whether playback is running.
	 */
	private boolean isThisTrackPlaying() {
		return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex;
	}

	/**
	 * Allows a new download unless the URI is already queued, downloading, downloaded or playing.
	 * Any other state, NONE included, allows it. Without a cache service nothing can be
	 * downloaded.
	 */
	private boolean canDownload(String uri) {
		if (this.cacheService == null) {
			return false;
		}
		final CacheItem.Status cacheState = this.cacheService.getStatus(uri);
		return cacheState != CacheItem.Status.QUEUED && cacheState != CacheItem.Status.DOWNLOADING &&
				cacheState != CacheItem.Status.DOWNLOADED && cacheState != CacheItem.Status.PLAYING;
	}

	private boolean isDownloading(String uri) {
		if (this.cacheService == null) {
			return false;
		}
		return this.cacheService.getStatus(uri) == CacheItem.Status.DOWNLOADING;
	}

	/**
	 * Queued and downloading both count, so cancel is available from the moment a download is
	 * requested.
	 */
	private boolean isQueued(String uri) {
		if (this.cacheService == null) {
			return false;
		}
		final CacheItem.Status cacheState = this.cacheService.getStatus(uri);
		return cacheState == CacheItem.Status.QUEUED || cacheState == CacheItem.Status.DOWNLOADING;
	}

	private void pausePlayback() {

		// Only the track the service is on can be paused. The cache status is set to PAUSED first
		// so the status read back from the cache matches. Then the PAUSE action goes to the
		// service as a started-service intent.
		boolean shouldPause = this.audioService != null && this.playlist != null &&
				this.playlist.isSameAs(this.audioService.getPlaylist()) &&
				this.audioService.trackIndex == this.trackIndex;

		if (shouldPause) {
			if (this.cacheService != null) {
				this.cacheService.setStatus(getCurrentUri(), CacheItem.Status.PAUSED);
			}
			final Intent pauseIntent = new Intent("com.cytabex.appssinhala.audio.action.PAUSE", null,
					getApplicationContext(), AudioService.class);
			startService(pauseIntent);
		}
	}

	/**
	 * Progress in milliseconds, or 0 without a seek bar. startPlayback uses it as the start
	 * position and stores it as the item's cached progress.
	 */
	private int getSeekPosition() {
		if (getSeekBar() != null) {
			return this.seekBar.getProgress();
		}
		return 0;
	}

	/**
	 * Does nothing without a playlist or for an invalid track index. When bound, the service first
	 * gets this playlist, player type 2 and the active flag, so the PLAY intent's TRACK_INDEX
	 * points into this playlist. Local or external files play at once from the seek position.
	 * Remote non-stream items play from the cache when cached, stream when playMode is STREAM, or
	 * otherwise start a download when the cache state allows it.
	 */
	private void startPlayback(PlayMode playMode) {

		if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
			
			if (this.audioService != null) {
				this.audioService.setPlaylist(this.playlist);
				this.audioService.playerType = 2;
				this.audioService.setPlaylistInUse(true);
			}

			final AudioItem item = this.playlist.getItem(this.trackIndex);
			if (item != null) {
				if (item.isAsset() || item.isLocalFile()) {

					// Play local or external file
					final Intent playIntent = new Intent("com.cytabex.appssinhala.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					playIntent.putExtra("com.cytabex.appssinhala.extra.TRACK_INDEX", this.trackIndex);
					playIntent.putExtra("com.cytabex.appssinhala.extra.PLAYER_TYPE", 2);
					final int seekPosition = getSeekPosition();
					playIntent.putExtra("com.cytabex.appssinhala.extra.SEEK_TO", seekPosition);
					if (this.cacheService != null) {
						this.cacheService.setProgress(item.uri, seekPosition);
					}
					updateStatus(CacheItem.Status.PLAYING);
					startPlaybackService(playIntent);
				} else if (!item.isLiveStream() && item.isRemote()) {

					// Play file from cache or stream
					if (this.cacheService != null) {
						final boolean itemIsInCache = this.cacheService.isCached(item.uri);

						if (itemIsInCache) {

							// Play mp3 file from cache
							final Intent playIntent = new Intent("com.cytabex.appssinhala.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.cytabex.appssinhala.extra.TRACK_INDEX", this.trackIndex);
							playIntent.putExtra("com.cytabex.appssinhala.extra.PLAYER_TYPE", 2);
							final int seekPosition = getSeekPosition();
							playIntent.putExtra("com.cytabex.appssinhala.extra.SEEK_TO", seekPosition);
							this.cacheService.setProgress(item.uri, seekPosition);
							// Shows STREAMING instead of PLAYING when the service is already
							// streaming this same URI, so the label matches what is running; the
							// stream branch below does the reverse for a local file.
							final String stateFile = (audioService != null ? audioService.getCurrentItem().uri : null);
							if (this.audioService != null && isCurrentUri(stateFile) && this.audioService.isStreaming()) {
								updateStatus(CacheItem.Status.STREAMING);
							} else {
								updateStatus(CacheItem.Status.PLAYING);
							}
							startPlaybackService(playIntent);
						} else if (playMode == PlayMode.STREAM) {

							// Stream mp3 file
							final Intent playIntent = new Intent("com.cytabex.appssinhala.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
							playIntent.putExtra("com.cytabex.appssinhala.extra.TRACK_INDEX", this.trackIndex);
							playIntent.putExtra("com.cytabex.appssinhala.extra.PLAYER_TYPE", 2);
							final int seekPosition = getSeekPosition();
							playIntent.putExtra("com.cytabex.appssinhala.extra.SEEK_TO", seekPosition);
							this.cacheService.setProgress(item.uri, seekPosition);
							final String stateFile = (audioService != null ? audioService.getCurrentItem().uri : null);
							if (this.audioService != null && isCurrentUri(stateFile) && this.audioService.isPlayingLocalFile()) {
								updateStatus(CacheItem.Status.PLAYING);
							} else {
								updateStatus(CacheItem.Status.STREAMING);
							}
							startPlaybackService(playIntent);
						} else if (canDownload(item.uri)) {
							final String uri = item.uri;

							if (uri != null && uri.length() > 0) {

								if (ConnectivityChecker.isExternalStorageAvailable()) {
									this.cacheService.setProgress(item.uri, getSeekPosition());
									boolean success = this.cacheService.download(uri, true);
									if (!success) {
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								} else {
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}
	
	/**
	 * Returns the shown item's URI, or an empty string when there is no playlist or no item at
	 * trackIndex. Every broadcast URI match compares against this value.
	 */
	private String getCurrentUri() {
		if (this.playlist != null) {
			final AudioItem currentItem = this.playlist.getItem(this.trackIndex);
			if (currentItem != null) {
				return currentItem.uri;
			}
		}
		return "";
	}

	/**
	 * Rejects null and empty values, so a page with no shown item never matches an empty URI from
	 * a broadcast.
	 */
	private boolean isCurrentUri(String uri) {
		return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
	}
	
	/**
	 * STOPPED and READY clear the label; every other state shows its own display text.
	 */
	private void updateStatus(CacheItem.Status cacheState) {
		if (this.statusText == null) {
			this.statusText = findViewById(R.id.status_text);
		}
	
		if (this.statusText != null) {
			if (cacheState == CacheItem.Status.STOPPED || cacheState == CacheItem.Status.READY) {
				this.statusText.setText("");
			} else {
				this.statusText.setText(cacheState.getDisplayText(this));
			}
		}
	}

	/**
	 * NONE is returned when no cache service is bound, meaning nothing is known about the URI.
	 */
	private CacheItem.Status getCacheState(String uri) {
		CacheItem.Status cacheState = CacheItem.Status.NONE;
	
		if (this.cacheService != null) {
			cacheState = this.cacheService.getStatus(uri);
		}
		return cacheState;
	}

	/**
	 * Sets free text, unlike updateStatus which maps a cache state. Used for buffering, byte
	 * progress, deletion and error messages.
	 */
	private void setStatusText(String status) {
		if (this.statusText == null) {
			this.statusText = findViewById(R.id.status_text);
		}
		if (this.statusText != null) {
			this.statusText.setText(status);
		}
	}

	/**
	 * Hidden with GONE so the bar takes no layout space.
	 */
	private void hideDownloadProgress() {
		if (this.downloadProgressBar == null) {
			this.downloadProgressBar = findViewById(R.id.download_progress);
		}
		if (this.downloadProgressBar != null) {
			this.downloadProgressBar.setVisibility(View.GONE);
		}
	}
	
	private void showTrack(int newTrackIndex) {
		// Without a playlist, or for an index with no item (such as -1), neither the screen nor
		// trackIndex changes.
		if (this.playlist == null) {
			return;
		}

		int duration = 0;
		String dateText = "";
        String trackText = "";

		final AudioItem newItem = this.playlist.getItem(newTrackIndex);
		if (newItem == null) {
			return;
		}

		this.trackIndex = newTrackIndex;

		String title = newItem.title;
		final String description = newItem.description;
		// The date is shown relative to now at minute resolution with abbreviated units and month
		// names. When DateParser cannot read it, the raw string is shown instead.
		if (newItem.date != null && newItem.date.length() > 0) {
			final Date trackDate = DateParser.parse(newItem.date);
			final Date now = new Date();
			if (trackDate != null) {
				dateText = android.text.format.DateUtils.getRelativeTimeSpanString(trackDate.getTime(), now.getTime(), android.text.format.DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			} else {
				dateText = newItem.date;
			}
		}

		TextView titleTextView = findViewById(R.id.title_text);
		if (titleTextView != null) {
			titleTextView.setText(title);
		}

		final TextView trackTextView = findViewById(R.id.track_text);
		if (this.trackIndex != -1 && this.playlist != null) {
            // Shown one-based: index 0 in a 12-item playlist passes 1 and 12 to x_of_y.
            trackText = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
			if (trackTextView != null) {
				trackTextView.setText(trackText);
				trackTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (trackTextView != null) {
				trackTextView.setVisibility(View.GONE);
			}
		}

		final TextView dateTextView = findViewById(R.id.date_text);
		if (dateText != null && dateText.length() > 0) {
			if (dateTextView != null) {
				dateTextView.setText(dateText);
				dateTextView.setVisibility(View.VISIBLE);
			}
		} else {
			if (dateTextView != null) {
				dateTextView.setVisibility(View.GONE);
			}
		}
		
		final TextView descriptionTextView = findViewById(R.id.description_text);
		if (descriptionTextView != null) {
			// A null description shows the no_description string, while an empty one is set as is.
			if (description != null) {
				descriptionTextView.setText(description);
			} else {
				descriptionTextView.setText(getString(R.string.no_description));
			}
		}

		// Episodes have no artist, so the artist section stays hidden
		final String artist = "";
		final TextView artistHeadingTextView = findViewById(R.id.artist_heading);
		final View artistLineView = findViewById(R.id.artist_line);
		final TextView artistTextView = findViewById(R.id.artist_text);
		if (artist.length() > 0) {
			if (artistHeadingTextView != null) {
				artistHeadingTextView.setVisibility(View.VISIBLE);
			}
			if (artistLineView != null) {
				artistLineView.setVisibility(View.VISIBLE);
			}
			if (artistTextView != null) {
				artistTextView.setText(artist);
				artistTextView.setVisibility(View.VISIBLE);
			}
		} else {

			if (artistHeadingTextView != null) {
				artistHeadingTextView.setVisibility(View.GONE);
			}

			if (artistLineView != null) {
				artistLineView.setVisibility(View.GONE);
			}

			if (artistTextView != null) {
				artistTextView.setVisibility(View.GONE);
			}
		}

		// The status comes from the cache state. The download bar is hidden unless this URI is
		// downloading, so a bar left from another track does not linger.
		updateCacheStatus(newItem.uri);

		if (getCacheState(newItem.uri) != CacheItem.Status.DOWNLOADING) {
			hideDownloadProgress();
		}

		// A saved position above 0 is put on the seek bar; 0 leaves the bar as it was.
		updateSeekProgress(newItem.uri);

		// Duration is in seconds and the bar works in milliseconds, so 300 seconds gives a maximum
		// of 300000. A duration of 0 or less leaves the total label and maximum unchanged until
		// refreshPlaybackUi takes them from the service.
		duration = newItem.durationSeconds;
		if (duration > 0) {
			setTotalTimeText(FormatUtils.formatSeconds(duration));
			if (getSeekBar() != null) {
				this.seekBar.setMax(duration * 1000);
			}
		}

		updateGotoItem();
		updateDownloadMenu();

		syncPlaybackState();
		getActivityTitleForAnalytics();

		new StringBuilder().append("Podcast (").append(ActivityUtils.getActivityName(this, this.podcastId)).append(")");
	}
	
	/**
	 * The options menu is invalidated only when visibility actually changes, because invalidation
	 * leads to onPrepareOptionsMenu recomputing every item.
	 */
	private void updateGotoItem() {
		if (this.gotoCurrentTrackItem != null) {
			boolean isVisible = this.gotoCurrentTrackItem.isVisible();
			boolean showCurrentTrackItem = this.audioService != null && this.trackIndex != -1 && isPlaylistActive() && !isOnCurrentTrack();
	
			if (isVisible != showCurrentTrackItem) {
				this.gotoCurrentTrackItem.setVisible(showCurrentTrackItem);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Without a cache service or playlist, all three items are hidden. Otherwise each item's
	 * wanted visibility is compared with its current one, and the menu is invalidated once if any
	 * changed. Here cancel shows only while the URI is downloading.
	 */
	private void updateDownloadMenu() {
		if (this.cacheService == null || this.playlist == null) {
			boolean changed = false;
			if (this.downloadItem != null && this.downloadItem.isVisible()) {
				this.downloadItem.setVisible(false);
				changed = true;
			}
			if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
				this.cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (this.deleteItem != null && this.deleteItem.isVisible()) {
				this.deleteItem.setVisible(false);
				changed = true;
			}
			if (changed) {
				supportInvalidateOptionsMenu();
			}
			return;
			}
		
		final String currentUri = getCurrentUri();
		boolean isMenuChanged = false;
	
		final AudioItem item = this.playlist.getItem(this.trackIndex);
		final boolean isStreamableNotCached = item != null && item.isRemote() && !this.cacheService.isCached(currentUri);
		
		if (this.downloadItem != null) {
			final boolean isVisible = this.downloadItem.isVisible();
			final boolean showDownloadItem = isStreamableNotCached && canDownload(currentUri);
			if (isVisible != showDownloadItem) {
				this.downloadItem.setVisible(showDownloadItem);
				isMenuChanged = true;
			}
		}
		
		if (this.cancelDownloadItem != null) {
			final boolean isVisible = this.cancelDownloadItem.isVisible();
			final boolean showCancelDownloadItem = isStreamableNotCached && isDownloading(currentUri);
			if (isVisible != showCancelDownloadItem) {
				this.cancelDownloadItem.setVisible(showCancelDownloadItem);
				isMenuChanged = true;
			}
		}
		
		if (this.deleteItem != null) {
			final boolean isVisible = this.deleteItem.isVisible();
			final boolean showDeleteItem = item != null && item.isRemote() && this.cacheService.isCached(getCurrentUri());
			if (isVisible != showDeleteItem) {
				this.deleteItem.setVisible(showDeleteItem);
				isMenuChanged = true;
			}
		}
		
		if (isMenuChanged) {
			supportInvalidateOptionsMenu();
		}
	}
	
	/**
	 * Prefers the cache's state for the URI, and returns the fallback only when that state is NONE
	 * or no cache service is bound. For example, if the cache holds DOWNLOADED when playback
	 * starts, DOWNLOADED is shown rather than PLAYING.
	 */
	private CacheItem.Status resolveState(String uri, CacheItem.Status fallbackState) {
		final CacheItem.Status cacheState = (this.cacheService != null ? this.cacheService.getStatus(uri) : CacheItem.Status.NONE);
		if (cacheState != CacheItem.Status.NONE) {
			return cacheState;
		}
		return fallbackState;
	}
	
	/**
	 * Reads the service state directly and maps it the same way a STATE_CHANGED broadcast does. A
	 * newly shown track thus gets its buttons and status without waiting for the next broadcast.
	 */
	private void syncPlaybackState() {
		if (this.audioService != null) {
			updateButtons(this.audioService.isPlaying());
			AudioService.PlaybackState playbackState = this.audioService.getState();
			if (playbackState == AudioService.PlaybackState.Playing) {
				refreshPlaybackUi();
				stopBlink();
				updateStatus(resolveState(getCurrentUri(), CacheItem.Status.PLAYING));
			} else if (playbackState == AudioService.PlaybackState.Paused) {
				startBlink();
				updateStatus(CacheItem.Status.PAUSED);
			} else if (playbackState == AudioService.PlaybackState.Stopped) {
				resetSeekBar();
				stopBlink();
				updateStatus(resolveState(getCurrentUri(), CacheItem.Status.STOPPED));
			} else if (playbackState == AudioService.PlaybackState.Preparing) {
				stopBlink();
				// Buffering is shown only for a remote item that is not cached; a cached or local
				// item keeps its previous status while preparing.
				boolean showBuffering = false;
				if (this.playlist != null) {
					final AudioItem item = this.playlist.getItem(this.trackIndex);
					if (item != null && item.isRemote() && (this.cacheService == null || !this.cacheService.isCached(item.uri))) {
						showBuffering = true;
					}
				}
				if (showBuffering) {
					setStatusText(getString(R.string.buffering));
				}
			}
		}
	}
	
	private void updateCacheStatus(String uri) {
		if (this.cacheService != null) {
			updateStatus(this.cacheService.getStatus(uri));
		}
	}

	private void updateSeekProgress(String uri) {
		if (this.cacheService == null) {
			return;
		}
		final int seekPosition = this.cacheService.getProgress(uri);
		if (seekPosition > 0 && getSeekBar() != null) {
			this.seekBar.setProgress(seekPosition);
			setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
		}
	}
	
	/**
	 * Zeroes the bar and the current-time label; the label is reset even when no seek bar exists.
	 */
	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = findViewById(R.id.seekbar);
		}

		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}

		setCurrentTimeText("0:00");
	}
	
	/**
	 * Used to delay the status restore after a deletion broadcast.
	 */
	private final Handler handler = new Handler();
	/**
	 * Ticks once a second while the service is playing. When the service is on the shown track, it
	 * copies the service position to the bar and label, showing 0:00 for positions of 0 or less,
	 * then posts itself again on the seek bar. The chain ends once the bar is cleared, the service
	 * unbinds, or playback leaves the playing state, since each of these skips the repost.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if (Podcast37553_Episode.this.seekBar == null || Podcast37553_Episode.this.audioService == null) {
				return;
			}

			if (!Podcast37553_Episode.this.audioService.isPlaying() && !Podcast37553_Episode.this.audioService.isPaused()) {
				return;
			}

			final boolean isThisTrackActive = Podcast37553_Episode.this.playlist != null && Podcast37553_Episode.this.playlist.isSameAs(Podcast37553_Episode.this.audioService.getPlaylist()) &&
					Podcast37553_Episode.this.audioService.trackIndex == Podcast37553_Episode.this.trackIndex;

			if (isThisTrackActive) {
				int currentPosition = Podcast37553_Episode.this.audioService.getPosition();
				if (currentPosition > 0) {
					Podcast37553_Episode.this.seekBar.setProgress(currentPosition);
					setCurrentTimeText(FormatUtils.formatMillis(currentPosition));
				} else {
					Podcast37553_Episode.this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			}
			
			// Reschedule the runner if we're still playing
			if (Podcast37553_Episode.this.audioService.isPlaying()) {
				Podcast37553_Episode.this.seekBar.postDelayed(Podcast37553_Episode.this.progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Always looks up the seek bar, then does nothing more until the audio service is bound. When
	 * the service is prepared and on the shown track, the maximum, position and total time come
	 * from the service, and a progress tick is scheduled while playing. Otherwise the item's
	 * cached saved position is shown. Buttons show pause only when this track is both active and
	 * playing.
	 */
	private void refreshPlaybackUi() {
		this.seekBar = findViewById(R.id.seekbar);
		if (this.seekBar == null || this.audioService == null) {
			return;
		}

		boolean isThisTrackActive = this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.audioService.trackIndex == this.trackIndex;

		if (this.audioService.isPrepared() && isThisTrackActive) {
			// This track is the one in the service, so update the seekbar from the service
			
			this.seekBar.setMax(this.audioService.getDuration());
			
			int currentPosition = this.audioService.getPosition();
			if (currentPosition > 0) {
				this.seekBar.setProgress(currentPosition);
				setCurrentTimeText(FormatUtils.formatMillis(currentPosition));
			} else {
				this.seekBar.setProgress(0);
				setCurrentTimeText("0:00");
			}
			int totalDuration = this.audioService.getDuration();
            if (totalDuration > 0) {
			    setTotalTimeText(FormatUtils.formatMillis(totalDuration));
            } else {
                setTotalTimeText("0:00");
            }
			// If the track's currently playing, schedule the progress bar to update every second
			if (this.audioService.isPlaying()) {
				this.seekBar.postDelayed(this.progressUpdater, 1000);
			}
		} else {
			// Otherwise use information from the cache
			AudioItem currentItem = null;
			if (this.playlist != null) {
				currentItem = this.playlist.getItem(this.trackIndex);
			}

			if (this.cacheService != null && currentItem != null) {
				final int seekPosition = this.cacheService.getProgress(currentItem.uri);
				if (seekPosition > 0) {
					this.seekBar.setProgress(seekPosition);
					setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
				} else {
					this.seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}
			} else {
				this.seekBar.setProgress(0);
			}
		}

		// A new listener replaces the old one on every refresh. Only user drags act: the service
		// seeks only when it is on this track, but the label and the cached position always
		// update. A drag on a track that is not playing therefore sets where startPlayback will
		// begin.
		this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Is the user changing the value?
				if (fromUser && Podcast37553_Episode.this.audioService != null) {

					final boolean isThisTrackActive = Podcast37553_Episode.this.playlist != null && Podcast37553_Episode.this.playlist.isSameAs(Podcast37553_Episode.this.audioService.getPlaylist()) &&
							Podcast37553_Episode.this.audioService.trackIndex == Podcast37553_Episode.this.trackIndex;

					if (isThisTrackActive) {
						Podcast37553_Episode.this.audioService.seekTo(progress);
					}

					setCurrentTimeText(FormatUtils.formatMillis(progress));

					if (Podcast37553_Episode.this.cacheService != null) {
						Podcast37553_Episode.this.cacheService.setProgress(getCurrentUri(), progress);
					}
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});

		boolean isThisTrackPlaying = this.audioService.isPlaying() && isThisTrackActive;
		updateButtons(isThisTrackPlaying);
	}
	
	/**
	 * Exactly one of play and pause is visible, and a tap on the surrounding buttons view does
	 * what the visible button would do.
	 */
	private void updateButtons(boolean isPlaying) {
		if (this.playButton == null) {
			this.playButton = findViewById(R.id.play);
		}
		if (this.pauseButton == null) {
			this.pauseButton = findViewById(R.id.pause);
		}
		if (this.buttonsView == null) {
			this.buttonsView = findViewById(R.id.buttons);
		}

		if (this.buttonsView != null) {
			this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
		}
		if (this.playButton != null) {
			this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	private void setTotalTimeText(String totalTimeStr) {
		if (this.totalTimeText == null) {
			this.totalTimeText = findViewById(R.id.time_total);
		}
		if (this.totalTimeText != null) {
			this.totalTimeText.setText(totalTimeStr);
		}
	}
	
	private void setCurrentTimeText(String currentTimeStr) {
		if (this.currentTimeText == null) {
			this.currentTimeText = findViewById(R.id.time_current);
		}
		if (this.currentTimeText != null) {
			this.currentTimeText.setText(currentTimeStr);
		}
	}
	
	/**
	 * The intent is started so the service runs its action. It is also bound when not yet
	 * connected, with audioBindRequested marking the pending bind; when already connected, the UI
	 * refreshes at once.
	 */
	private void startPlaybackService(Intent intent) {
		startService(intent);
		if (!this.serviceConnected) {
			this.audioBindRequested = true;
			bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}
	
	private void startBlink() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}
	
	private void stopBlink() {
		if (this.blinkTimer != null && this.currentTimeText != null) {
			this.blinkTimer.stop();
			this.currentTimeText.setVisibility(View.VISIBLE);
		}
	}
			
	//endregion Utility methods

	//region Button listeners
	
	final class PlayClickListener implements View.OnClickListener {
		/**
		 * Plays with the play mode read from preferences in onStart.
		 */
		@Override
		public void onClick(View view) {
			startPlayback(Podcast37553_Episode.this.playMode);
			getActivityTitleForAnalytics();
		}
	}
	
	final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}
	//endregion Button listeners
	
	//region Audio service handling

	private static final class ContextIds {
		/**
		 * Context menu item ids. They only need to differ from each other and from ids the base
		 * class handles, since onContextItemSelected passes unknown ids to the base.
		 */
		private static final int CTX_DOWNLOAD_AND_PLAY = 11;
		private static final int CTX_DOWNLOAD = 12;
		private static final int CTX_CANCEL_DOWNLOAD = 13;
		private static final int CTX_STREAM = 14;
		private static final int CTX_PLAY = 15;
		private static final int CTX_PAUSE = 16;
		private static final int CTX_STOP = 17;
		private static final int CTX_REWIND = 18;
		private static final int CTX_DELETE = 19;
	}

	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Used until onStart reads the stored preference.
	 */
	private PlayMode playMode = PlayMode.STREAM;
	
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.cytabex.appssinhala.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.cytabex.appssinhala.extra.STATE");
				int playerType = intent.getIntExtra("com.cytabex.appssinhala.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.cytabex.appssinhala.extra.CURRENT_ITEM");
				// State is applied only when the broadcast comes from player type 2, the
				// playlist's current index is the shown track, and the broadcast's item isSameAs
				// that current item. Any other state broadcast, such as another player or another
				// episode starting, makes this page look stopped: bar zeroed and play button
				// shown.
				if (playerType == 2 && Podcast37553_Episode.this.playlist != null && currentItem != null &&
						Podcast37553_Episode.this.playlist.getCurrentIndex() == Podcast37553_Episode.this.trackIndex && currentItem.isSameAs(Podcast37553_Episode.this.playlist.getCurrentItem())) {
					// valueOf throws if the STATE extra is missing or is not the exact name of a
					// PlaybackState constant.
					final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
					final boolean isPlaying = playbackState == AudioService.PlaybackState.Playing;
					updateButtons(isPlaying);

					if (playbackState == AudioService.PlaybackState.Playing) {

						refreshPlaybackUi();
						stopBlink();
						updateStatus(resolveState(getCurrentUri(), CacheItem.Status.PLAYING));
					} else if (playbackState == AudioService.PlaybackState.Paused) {
						startBlink();
						updateStatus(CacheItem.Status.PAUSED);
					} else if (playbackState == AudioService.PlaybackState.Stopped) {
						resetSeekBar();
						stopBlink();
						updateStatus(resolveState(getCurrentUri(), CacheItem.Status.STOPPED));
					} else if (playbackState == AudioService.PlaybackState.Preparing) {
						stopBlink();
						boolean showBuffering = false;
						if (Podcast37553_Episode.this.playlist != null) {
							final AudioItem item = Podcast37553_Episode.this.playlist.getItem(Podcast37553_Episode.this.trackIndex);
							if (item != null && item.isRemote() && (Podcast37553_Episode.this.cacheService == null || !Podcast37553_Episode.this.cacheService.isCached(item.uri))) {
								showBuffering = true;
							}
						}
						if (showBuffering) {
							setStatusText(Podcast37553_Episode.this.getString(R.string.buffering));
						}
					}
					final AudioService.PlaybackState currentPlayerState = AudioService.PlaybackState.valueOf(state);
					if (currentPlayerState == AudioService.PlaybackState.Playing) {
						updateGotoItem();
					}
				} else {
					resetSeekBar();
					updateButtons(false);
					stopBlink();
				}
			} else if ("com.cytabex.appssinhala.broadcast.POSITION_CHANGED".equals(action)) {
				final String audioFile = intent.getStringExtra("com.cytabex.appssinhala.extra.FILE");
				// Positions for other URIs are ignored. Matching ones move the bar and label and
				// are saved as the URI's cached progress, so reopening the episode shows where it
				// was.
				if (isCurrentUri(audioFile)) {
					final int seekPosition = intent.getIntExtra("com.cytabex.appssinhala.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						Podcast37553_Episode.this.seekBar.setProgress(seekPosition);
						setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
					}
					if (Podcast37553_Episode.this.cacheService != null) {
						Podcast37553_Episode.this.cacheService.setProgress(audioFile, seekPosition);
					}
				}
			} else if ("com.cytabex.appssinhala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Now-playing text is not shown on this screen
			} else if ("com.cytabex.appssinhala.broadcast.TRACK_CHANGED".equals(action)) {
				// A missing extra gives -1, for which showTrack finds no item and changes nothing.
				int newTrackIndex = intent.getIntExtra("com.cytabex.appssinhala.extra.TRACK_INDEX", -1);
				if (newTrackIndex != Podcast37553_Episode.this.trackIndex) {
					showTrack(newTrackIndex);
				}
			} else if ("com.cytabex.appssinhala.broadcast.ERROR".equals(action)) {
				// Errors change the status only while this screen is bound to the audio service.
				if (Podcast37553_Episode.this.audioService != null) {
					updateStatus(CacheItem.Status.ERROR);
				}
			}
		}

	}
	
	private ServiceConnection audioConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service comes from the ServiceBinder's reference. If that reference gives null,
			// serviceConnected stays false and nothing else runs.
			final ServiceBinder sb = (ServiceBinder) binder;
			Podcast37553_Episode.this.audioService = (AudioService) sb.serviceReference.get();
			if (Podcast37553_Episode.this.audioService == null) {
				return;
			}
			Podcast37553_Episode.this.serviceConnected = true;
			refreshPlaybackUi();

			// Initialize the playlist
			if (Podcast37553_Episode.this.playlist != null) {
				final Playlist servicePlaylist = Podcast37553_Episode.this.audioService.getPlaylist();

				// An empty service playlist takes this one. An equal one replaces this screen's
				// copy so both use the service's object. A different one is replaced only when it
				// is not preparing, playing or paused, so another playlist's episode keeps playing
				// untouched.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {

					// No playlist in the service yet, so use this activity's playlist
					Podcast37553_Episode.this.audioService.setPlaylist(Podcast37553_Episode.this.playlist);
					Podcast37553_Episode.this.audioService.playerType = 2;
				} else {

					// There is already a playlist in the service, so let's see if
					// it's the same as this activity's one
					if (Podcast37553_Episode.this.playlist.isSameAs(servicePlaylist)) {
						Podcast37553_Episode.this.playlist = servicePlaylist;
					} else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
							servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
							servicePlaylist.playbackState != AudioService.PlaybackState.Paused){

						// It is a new playlist, and there isn't anything playing yet, so start a
						// new one
						Podcast37553_Episode.this.audioService.setPlaylist(Podcast37553_Episode.this.playlist);
						Podcast37553_Episode.this.audioService.playerType = 2;
					}
				}
				
				// Rebuilt because the goto and download items depend on the service now being
				// bound.
				supportInvalidateOptionsMenu();

				if (Podcast37553_Episode.this.audioService != null && Podcast37553_Episode.this.playlist.getCurrentIndex() == Podcast37553_Episode.this.trackIndex && Podcast37553_Episode.this.audioService.getState() == AudioService.PlaybackState.Paused) {
					final AudioItem currentItem = Podcast37553_Episode.this.playlist.getCurrentItem();
					if (currentItem != null) {
						if (currentItem.isSameAs(Podcast37553_Episode.this.audioService.getCurrentItem())) {
							startBlink();
						}
					}
				}
			} else {

				// Get the playlist from the audio service in case the activity was restarted
				final Playlist servicePlaylist = Podcast37553_Episode.this.audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() > 0) {
					if (Podcast37553_Episode.this.audioService.playerType == 2) {
						
						// Use playlist if it is from us
						final String activityClassName = Podcast37553_Episode.this.getClass().getName();
						// The service's playlist is reclaimed only if it was set for player type 2
						// and its owner class name equals this class's name, or its owner tag
						// appears in that name. The page then shows the service's current track.
						if (activityClassName.equals(servicePlaylist.detailActivityClassName) || activityClassName.contains(servicePlaylist.activityTag)) {
							Podcast37553_Episode.this.playlist = servicePlaylist;
							showTrack(Podcast37553_Episode.this.playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Clears the reference so the service-dependent helpers fall back to their no-service
			// results.
			Podcast37553_Episode.this.serviceConnected = false;
			Podcast37553_Episode.this.audioService = null;
		}
	};
	//endregion Audio service handling
	
	//region Audio cache service handling

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Downloaded and already-in-cache are handled alike for the shown URI: the bar hides,
			// the menu updates and the status shows DOWNLOADED. The cache records DOWNLOADED with
			// the audio service's position when the service is on the shown track, or else only
			// the status (position -1).
			if ("com.cytabex.appssinhala.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.cytabex.appssinhala.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					hideDownloadProgress();
					updateDownloadMenu();
					updateStatus(CacheItem.Status.DOWNLOADED);
					if (Podcast37553_Episode.this.cacheService != null && Podcast37553_Episode.this.playlist != null) {
						final int position = isThisTrackPlaying() ? Podcast37553_Episode.this.audioService.getPosition() : -1;
						if (position != -1) {
							Podcast37553_Episode.this.cacheService.setProgressAndStatus(fromUri, position, CacheItem.Status.DOWNLOADED);
						} else {
							Podcast37553_Episode.this.cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
						}
					}
				}
			} else if ("com.cytabex.appssinhala.AudioCache.broadcast.DELETED".equals(action)) {
				// The deleted notice stays for 4500 ms. Then the status is rebuilt from the audio
				// service's playing or paused state, otherwise from the cache's state, and the
				// download menu is refreshed.
				String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					setStatusText(context.getString(R.string.status_deleted));
					if (Podcast37553_Episode.this.handler != null) {
						Podcast37553_Episode.this.handler.postDelayed(
								new Runnable() {
									@Override
									public void run() {

										if (Podcast37553_Episode.this.audioService != null) {
											if (Podcast37553_Episode.this.audioService.isPlaying()) {
												updateStatus(CacheItem.Status.PLAYING);
											} else if (Podcast37553_Episode.this.audioService.isPaused()) {
												updateStatus(CacheItem.Status.PAUSED);
											} else if (Podcast37553_Episode.this.cacheService != null) {
												updateStatus(Podcast37553_Episode.this.cacheService.getStatus(getCurrentUri()));
											}
										} else if (Podcast37553_Episode.this.cacheService != null) {
											updateStatus(Podcast37553_Episode.this.cacheService.getStatus(getCurrentUri()));
										}
										updateDownloadMenu();
									}
								}, 
								4500);
					}
					Toast.makeText(Podcast37553_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}

			} else if ("com.cytabex.appssinhala.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateDownloadMenu();
				}
			} else if ("com.cytabex.appssinhala.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateStatus(CacheItem.Status.CANCELLED);
					updateDownloadMenu();
				}
			} else if ("com.cytabex.appssinhala.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String message = intent.getStringExtra("com.cytabex.appssinhala.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is shown through the error_message string;
					// otherwise the generic ERROR text is shown.
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					} else {
						updateStatus(CacheItem.Status.ERROR);
					}
					updateDownloadMenu();
				}
			} else if ("com.cytabex.appssinhala.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String filename = intent.getStringExtra("com.cytabex.appssinhala.extra.FILE");
				// A null STATUS is ignored. Any other value must be the exact name of a CacheState
				// constant, since valueOf throws otherwise.
				if (filename != null && filename.length() > 0 && filename.equals(getCurrentUri())) {
					String status = intent.getStringExtra("com.cytabex.appssinhala.extra.STATUS");

					if (status != null) {
						CacheItem.Status cacheState = CacheItem.Status.valueOf(status);
						updateStatus(cacheState);

						updateDownloadMenu();
					}
				}
			} else if ("com.cytabex.appssinhala.AudioCache.broadcast.LOADED".equals(action)) {
				final String filename = intent.getStringExtra("com.cytabex.appssinhala.extra.FILENAME");
				if (filename != null) {
					// Only loads of the shared cache file or this podcast's file affect the menu.
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast37553_cache.dat")) {
						updateDownloadMenu();
					}
				}
			}
		}
	}
	
	private ServiceConnection cacheConnection = new ServiceConnection() {

	    public void onServiceConnected(ComponentName className, IBinder binder) {
			// The service is marked bound even if the reference gives null. A live service is
			// pointed at the shared cache file, merges this podcast's file, and then the shown
			// item's status is displayed. The saved position is applied only when the audio
			// service is not on this track, because then the live service position is the one
			// shown.
			final ServiceBinder sb = (ServiceBinder)binder;
			Podcast37553_Episode.this.cacheService = (AudioCacheService)sb.serviceReference.get();
			Podcast37553_Episode.this.cacheServiceBound = true;
			if (Podcast37553_Episode.this.cacheService != null){
				Podcast37553_Episode.this.cacheService.setCurrentCache("audio_cache.dat");
				Podcast37553_Episode.this.cacheService.mergeFromCache("Podcast37553_cache.dat");
				if (Podcast37553_Episode.this.playlist != null){
					final AudioItem currentItem = Podcast37553_Episode.this.playlist.getItem(Podcast37553_Episode.this.trackIndex);
					if (currentItem != null) {
						updateCacheStatus(currentItem.uri);
						final boolean isThisTrackActive = Podcast37553_Episode.this.audioService != null &&
								Podcast37553_Episode.this.playlist != null &&
								Podcast37553_Episode.this.playlist.isSameAs(Podcast37553_Episode.this.audioService.getPlaylist()) &&
								Podcast37553_Episode.this.audioService.trackIndex == Podcast37553_Episode.this.trackIndex;

						if (Podcast37553_Episode.this.audioService == null || !isThisTrackActive) {
							updateSeekProgress(currentItem.uri);
						}
					}
					updateDownloadMenu();
				}
			}
	    }
	    
	    public void onServiceDisconnected(ComponentName className) {
	    	// cacheServiceStarted stays as it is, so onStart neither binds again nor refreshes the
	    	// cache files until onStop resets the flags.
	    	Podcast37553_Episode.this.cacheServiceBound = false;
	    	Podcast37553_Episode.this.cacheService = null;
	    }
	};
	
	//endregion Audio cache service handling

	//region FileDownloader handling
	
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Progress for other URIs is ignored, and every matching update also refreshes the
			// download menu.
			if ("com.cytabex.appssinhala.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");

				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					long downloadBytes = intent.getLongExtra("com.cytabex.appssinhala.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.cytabex.appssinhala.extra.TOTAL_BYTES", 0);

					// With a known total, the label shows downloaded of total, and the bar takes
					// both values through FormatUtils.toProgressUnits, hiding once progress
					// reaches the size. With a total of 0 or missing, only the downloaded amount
					// is shown and the bar is left unchanged.
					if (totalBytes > 0) {
						setStatusText(FormatUtils.formatByteProgress(context, downloadBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						int downloadProgress = FormatUtils.toProgressUnits(downloadBytes);
						int downloadSize = FormatUtils.toProgressUnits(totalBytes);
						if (Podcast37553_Episode.this.downloadProgressBar == null) {
							Podcast37553_Episode.this.downloadProgressBar = findViewById(R.id.download_progress);
						}
						if (Podcast37553_Episode.this.downloadProgressBar != null) {
							Podcast37553_Episode.this.downloadProgressBar.setMax(downloadSize);
							Podcast37553_Episode.this.downloadProgressBar.setProgress(downloadProgress);
							Podcast37553_Episode.this.downloadProgressBar.setVisibility(downloadProgress >= downloadSize ? View.GONE : View.VISIBLE);
						}
					} else {
						setStatusText(FormatUtils.formatByteCount(context, downloadBytes, context.getString(R.string.downloading_x_bytesize)));
					}


					updateDownloadMenu();
				}
			} else if ("com.cytabex.appssinhala.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");
				// Cancel and error both hide the progress bar and refresh the menu, so a stopped
				// download leaves no bar or stale cancel item behind.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					updateStatus(CacheItem.Status.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenu();
				}
			} else if ("com.cytabex.appssinhala.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
					String message = intent.getStringExtra("com.cytabex.appssinhala.extra.ERROR_MESSAGE");
					if (message != null && message.length() > 0) {
						setStatusText(context.getString(R.string.error_message, message));
					} else {
						updateStatus(CacheItem.Status.ERROR);
					}
					hideDownloadProgress();
					updateDownloadMenu();
				}
			}
		}
	}
	

	//endregion FileDownloader handling
}
