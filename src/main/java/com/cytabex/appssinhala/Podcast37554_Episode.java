/*
 * Shows one episode of a podcast playlist with play and pause buttons, a seek bar, status text and
 * download options, and drives playback through AudioService and downloads through
 * AudioCacheService. onStart fetches the playlist, loads the track chosen by saved state or the
 * TRACK_INDEX extra, binds both services and registers three local broadcast receivers; onStop
 * saves the cache, unbinds and unregisters them, so every service call is guarded against a null
 * reference. The playlist and trackIndex fields are the shared state: loadTrack changes the shown
 * track, and the connection callbacks and receivers compare the service's playlist and current
 * track against them. Broadcasts that carry a URI are acted on only when it equals the shown
 * item's URI.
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

public class Podcast37554_Episode extends AndromoActivity {
	/**
	 * Static switch for the download menu paths; when false, onPrepareOptionsMenu hides the
	 * download items and the context menu adds no download entries.
	 */
	private static boolean downloadsEnabled = true;
	/**
	 * Shared by all instances of this screen; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

	// Context menu item ids
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * -1 means not resolved yet; onCreate looks the index up once by the Podcast37554 class name,
	 * and loadTrack passes it to ActivityUtils.getActivityName.
	 */
	int podcastId = -1;
	/**
	 * Taken from Podcast37554_PlaylistManager, or swapped for the service's own instance when the
	 * two match through isSameAs, so that getCurrentIndex reports the track the service is on.
	 */
	private Playlist playlist;
	/**
	 * Index of the shown item; -1 until loadTrack accepts an index that playlist.getItem resolves.
	 * Saved under "Track" and compared with the service's currentTrack to decide whether this
	 * screen controls what is playing.
	 */
	private int trackIndex = -1;
	private boolean shareEnabled = false;

	/**
	 * Play mode for the play button and MENU_PLAY; reread from PodcastPreferences on every
	 * onStart. Any mode but STREAM makes startPlayback download an uncached remote item instead of
	 * streaming it.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;

	/**
	 * Set as soon as bindService is called and cleared along with the bound flag in onStop, so
	 * onStart does not request a second binding while the first is pending.
	 */
	private boolean audioBindRequested;
	private boolean audioServiceBound;
	private AudioService audioService;
	/**
	 * Adopts or hands over the playlist when AudioService connects, then restores the play, pause
	 * and seek state for the shown track.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName className, IBinder service) {
			// If serviceRef yields null, nothing is marked bound and the UI is left as it was.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			if (audioService != null) {
				audioServiceBound = true;
				refreshPlaybackUi();

				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					// An empty service gets this playlist. A matching one replaces ours so both
					// share one instance. A different playlist is replaced only when its state is
					// not Preparing, Playing or Paused, so playlist audio that is preparing,
					// playing or paused is left in place.
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					} else {
						if (playlist.isSameAs(servicePlaylist)) {
							playlist = servicePlaylist;

						} else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing &&
								servicePlaylist.playbackState != AudioService.PlaybackState.Playing &&
								servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {

							audioService.setPlaylist(playlist);
							audioService.playerType = 2;
						}
					}
					// The goto-current-track item depends on the service's playlist, which is
					// known only now, so the options menu is rebuilt.
					supportInvalidateOptionsMenu();
					if (audioService != null) {
						// If the service is paused on the shown track and its current item
						// matches, the current time starts blinking, as a Paused broadcast would
						// make it.
						if (playlist.getCurrentIndex() == trackIndex) {
							if (audioService.getState() == AudioService.PlaybackState.Paused) {
								AudioItem currentItem = playlist.getCurrentItem();
								if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
									startBlinking();
								}
							}
						}
					}
				} else {
					// Without a local playlist, the screen adopts the service's playlist when its
					// player type is 2 and its detailActivityClassName equals this class's name or its
					// activityTag appears in that name, then shows the service's current track.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() > 0) {
						if (audioService.playerType == 2) {
							String activityClassName = Podcast37554_Episode.this.getClass().getName();
							if (activityClassName.equals(servicePlaylist.detailActivityClassName) ||
									activityClassName.contains(servicePlaylist.activityTag)) {

								playlist = servicePlaylist;
								loadTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected (ComponentName arg0) {
			audioServiceBound = false;
			audioService = null;
		}
	};

	/**
	 * Starts the shown track with the preferred play mode; also set on buttonsView while nothing
	 * plays.
	 */
	private class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick (View view) {
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	}

	private PlayClickListener playClickListener = new PlayClickListener();

	/**
	 * Pauses only if the service is on the shown track; set on buttonsView while playing.
	 */
	private class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick (View view) {
			pausePlayback();
		}
	}

	private PauseClickListener pauseClickListener = new PauseClickListener();

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	/**
	 * Toggles the current time view while playback is paused; started by startBlinking and stopped
	 * by stopBlinking.
	 */
	private BlinkTimer blinker;
	/**
	 * Visibility applied on the blinker's next tick; flipped after each tick.
	 */
	private boolean blinkVisible;

	private ProgressBar downloadProgressBar;

	/**
	 * Found lazily by setStatusState and setStatusText and dropped in onStop, so it is looked up
	 * again after a restart.
	 */
	private TextView statusTextView;
	private SeekBar seekBar;
	private TextView totalTimeView;
	private TextView currentTimeView;

	/**
	 * All three receivers are created and registered in onStart and unregistered and nulled in
	 * onStop; a null field means not registered.
	 */
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Same pairing as the audio flags: cacheBindRequested blocks repeat bind calls,
	 * cacheServiceBound is set once the connection arrives.
	 */
	private boolean cacheServiceBound;
	private boolean cacheBindRequested;
	private AudioCacheService cacheService;
	/**
	 * Points the connected cache service at audio_cache.dat, merges Podcast37554_cache.dat into
	 * it, then refreshes the shown item's status, saved position and download menu items.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected (ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;

			if (cacheService != null) {
				cacheService.setCurrentCache("audio_cache.dat");
				cacheService.mergeFromCache("Podcast37554_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						updateCacheStatus(item.uri);
						// When the service is playing the shown track, the seek bar already
						// follows the live position, so the saved cache position is not written
						// over it.
						if (audioService != null) {
							boolean isPlayingCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
							if (!isPlayingCurrentTrack) {
								updateProgressFromCache(item.uri);
							}
						} else {
							updateProgressFromCache(item.uri);
						}
					}

					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected (ComponentName arg0) {
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	/**
	 * Main-thread handler; the DELETED broadcast uses it to restore the normal status text 4500 ms
	 * after showing the deleted message.
	 */
	private Handler handler = new Handler();
	private int toolbarColor;
	private int accentColor = -536870913;

	/**
	 * Builds the blinker whose runnable shows the current time view when blinkVisible is set and
	 * hides it otherwise, then flips the flag, so successive ticks alternate; it does nothing
	 * until currentTimeView has been looked up.
	 */
	public Podcast37554_Episode() {
		blinker = new BlinkTimer(new Runnable() {

			public void run() {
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

		cacheServiceReceiver = null;
		fileDownloaderReceiver = null;
		audioServiceReceiver = null;
		localBroadcastManager = null;
	}

	@Override
	protected boolean isParentReachable () {
		return reachabilityChecker.isReachable(this, "material");
	}

	/**
	 * Candidate parent activity class names, read from the activity_000_classes array resource.
	 */
	@Override
	public String[] getParentClassNamesArray () {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_episode_main);
	}

	/**
	 * Receives the toolbar palette: a bgColor of -1 leaves the control and header backgrounds
	 * untouched, and the contrast color goes to applyColorTheme, where -1 means read it from the
	 * toolbar theme.
	 */
	@Override
	protected void onToolbarSwatchReady (int bgColor, int contrastColor) {
		if (bgColor != -1) {
			toolbarColor = bgColor;

			LinearLayout musicControls = findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}

			LinearLayout header = findViewById(R.id.episode_header);
			if (header != null) {
				header.setBackgroundColor(toolbarColor);
			}
		}

		applyColorTheme(contrastColor);
	}

	// -1 resolves the color from the toolbar theme
	private void applyColorTheme (int contrastColor) {
		// When no toolbar_theme attribute resolves (id 0), accentColor keeps its current value, so
		// a later call with -1 reuses the last color.
		if (contrastColor == -1) {
			int toolbarTheme = ThemeUtils.getThemeResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				int textColor = ThemeUtils.getTextColor(this, toolbarTheme);
				accentColor = ThemeUtils.deriveAccentColor(textColor);
			}
		} else {
			accentColor = contrastColor;
		}

		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null) {
			// SRC_IN keeps the icon's shape and alpha but paints it entirely in accentColor.
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(accentColor);
		}

		TextView statusText = findViewById(R.id.status_text);
		if (statusText != null) {
			statusText.setTextColor(accentColor);
		}

		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(accentColor);
		}

		TextView trackText = findViewById(R.id.track_text);
		if (trackText != null) {
			trackText.setTextColor(accentColor);
		}

		TextView dateText = findViewById(R.id.date_text);
		if (dateText != null) {
			dateText.setTextColor(accentColor);
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast37554_activity_title);

		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.episode_controls);
			// -1 is View.NO_ID, so the inflated layout keeps the id of its own root view.
			stub.setInflatedId(-1);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Registering for a context menu makes a long press open the menu built in
			// onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		if (podcastId == -1) {
			podcastId = ActivityUtils.getActivityIndex(this, "com.cytabex.appssinhala.Podcast37554");
		}

		// The playlist is not restored from the bundle, so on a new instance it is still null
		// here; the saved index stays in trackIndex and onStart loads it once the playlist is
		// fetched.
		if (savedInstanceState != null) {
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				loadTrack(trackIndex);
			}
		}

		// Needs an already set playlist and no saved track; the TRACK_INDEX extra defaults to -1
		// and is applied only if playlist.getItem returns an item for it.
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int newTrack = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast37554_PlaylistManager.getCurrentPlaylist();
				loadTrack(newTrack);
			}
		}

		PlaybackController.loadContentAd(this, findViewById(R.id.contentAdLayout));

		// Makes the hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Themes the controls from the toolbar theme right away; onToolbarSwatchReady may recolor
		// them later.
		applyColorTheme(-1);
	}

	@Override
	public void onStart() {
		super.onStart();

		if (playlist == null) {
			playlist = Podcast37554_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null) {
			// A track saved across recreation or loaded earlier takes precedence over the launch
			// intent's TRACK_INDEX extra.
			if (trackIndex != -1) {
				loadTrack(trackIndex);
			} else {
				Intent intent = getIntent();
				if (intent != null) {
					int intentTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (intentTrackIndex != -1) {
						loadTrack(intentTrackIndex);
					}
				}
			}
		}
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);

		if (! audioServiceBound && ! audioBindRequested) {
			audioBindRequested = true;
			// The PLAYER_TYPE extra 2 matches the playerType value this screen writes into the
			// service and filters on in STATE_CHANGED broadcasts.
			Intent intent = new Intent("com.cytabex.appssinhala.audio.action.START", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.cytabex.appssinhala.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (! cacheServiceBound && ! cacheBindRequested) {
			cacheBindRequested = true;
			Intent intent = new Intent("com.cytabex.appssinhala.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// Started as well as bound, so the cache service keeps running after onStop unbinds
			// it; BIND_IMPORTANT raises its priority while bound.
			startService(intent);
			bindService(intent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
		} else if (cacheServiceBound) {
			if (cacheService != null) {
				cacheService.setCurrentCache("audio_cache.dat");
				cacheService.mergeFromCache("Podcast37554_cache.dat");
			}
		}

		// The null check keeps a receiver from being registered twice; onStop nulls each one after
		// unregistering it.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.cytabex.appssinhala.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.cytabex.appssinhala.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.cytabex.appssinhala.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.cytabex.appssinhala.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.cytabex.appssinhala.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.cytabex.appssinhala.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.cytabex.appssinhala.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.cytabex.appssinhala.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.cytabex.appssinhala.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (cacheServiceReceiver == null) {
			IntentFilter cacheServiceFilter = new IntentFilter("com.cytabex.appssinhala.AudioCache.broadcast.DOWNLOADED");
			cacheServiceFilter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.STATUS_CHANGE");
			cacheServiceFilter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheServiceFilter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.DELETED");
			cacheServiceFilter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.CANCELLED");
			cacheServiceFilter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.ERROR");
			cacheServiceFilter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.DOWNLOADING");
			cacheServiceFilter.addAction("com.cytabex.appssinhala.AudioCache.broadcast.LOADED");
			cacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				localBroadcastManager.registerReceiver(cacheServiceReceiver, cacheServiceFilter);
			}
		}

		// With no audio service bound yet this only finds the seek bar; the audio connection
		// callback calls it again once connected.
		refreshPlaybackUi();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);
			Playlist newList = Podcast37554_PlaylistManager.getCurrentPlaylist();
			if (newList != null) {
				playlist = newList;
			}
			int newTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (newTrackIndex != -1) {
				loadTrack(newTrackIndex);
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
		AudioCacheService.requestSave(this, cacheService);

		if (audioServiceBound || audioBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioBindRequested = false;
			audioService = null;
		}

		if (cacheServiceBound || cacheBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (cacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}

		statusTextView = null;
		seekBar = null;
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
	protected boolean isDetailActivity () {
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics () {
		return getString(R.string.Podcast37554_activity_title);
	}


	@Override
	protected String getActivityTypeForAnalytics () {
		return "Podcast Episode";
	}

	@Override
	protected boolean getHandleCustomWindowColor () {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled () {
		return true;
	}

	@Override
	public void onDelayedAdLoad () {
		super.onDelayedAdLoad();
		PlaybackController.loadContentAd(this, findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackMenuItem = menu.findItem(R.id.goto_current_track);
		downloadMenuItem = menu.findItem(R.id.download);
		cancelDownloadMenuItem = menu.findItem(R.id.cancel_download);
		deleteMenuItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);

			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackMenuItem != null) {
			boolean visible = false;
			if (playlist != null && audioService != null) {
				boolean playlistPlaying = playlist.isSameAs(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				visible = playlistPlaying && currentTrackIndex != -1 && currentTrackIndex != trackIndex;
			}
			gotoTrackMenuItem.setVisible(visible);
		}

		// Download items need the shown item to be remote and missing from the cache; download
		// also needs a state canDownloadItem accepts, and cancel needs QUEUED or DOWNLOADING.
		if (downloadsEnabled && cacheService != null && playlist != null) {
			String uriString = getCurrentItemUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isStreamableNotCached = currentItem != null && currentItem.isRemote() && ! cacheService.isCached(uriString);
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(isStreamableNotCached && canDownloadItem(uriString));
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(isStreamableNotCached && isItemQueuedOrDownloading(uriString));
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(currentItem != null && currentItem.isRemote() && cacheService.isCached(getCurrentItemUri()));
			}
		} else {
			if (downloadMenuItem != null) {
				downloadMenuItem.setVisible(false);
			}
			if (cancelDownloadMenuItem != null) {
				cancelDownloadMenuItem.setVisible(false);
			}
			if (deleteMenuItem != null) {
				deleteMenuItem.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	private MenuItem gotoTrackMenuItem;
	private MenuItem downloadMenuItem;
	private MenuItem deleteMenuItem;
	private MenuItem cancelDownloadMenuItem;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
		Context ctx = getApplicationContext();

		switch (item.getItemId()) {
			case R.id.stop:
				if (isServicePlayingPlaylist()) {
					intent = new Intent("com.cytabex.appssinhala.audio.action.STOP", null, ctx, AudioService.class);
					startService(intent);
				}
				return true;
			case R.id.rewind:
				// Rewind seeks the service to 0 and stores 0 as the saved position of the
				// playlist's current item; the seek bar and time text are reset only when the
				// shown track is the one playing, since otherwise they show another track's
				// position.
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");

					}
				}
				return true;
			case R.id.download:
				if (cacheService != null) {
					cacheService.download(getCurrentItemUri(), false);
				} else {
					intent = new Intent("com.cytabex.appssinhala.AudioCache.action.DOWNLOAD", null, ctx, AudioCacheService.class);
					intent.putExtra("com.cytabex.appssinhala.extra.FROM_URI", getCurrentItemUri());
					intent.putExtra("com.cytabex.appssinhala.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case R.id.cancel_download:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentItemUri());
				}
				return true;
			case R.id.delete:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentItemUri());
				} else {
					intent = new Intent("com.cytabex.appssinhala.AudioCache.action.DELETE", null, ctx, AudioCacheService.class);
					intent.putExtra("com.cytabex.appssinhala.extra.FROM_URI", getCurrentItemUri());
					startService(intent);
				}
				return true;
			case R.id.share:
				// Builds the title, then artist and album in parentheses, then the URI: title
				// "Ep", artist "A", album "B" and no date give "Ep (A, B) " followed by the URI.
				// With no playlist the activity title is shared; with a playlist but no item at
				// trackIndex an empty string is.
				String shareText = "";
				String title = getTitle().toString();

				if (playlist != null) {
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null) {
						String text = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String pubDate = currentItem.date;
						boolean includeArtist = artist != null && artist.length() > 0;
						boolean includeAlbum = album != null && album.length() > 0;
						boolean includeDate = pubDate != null && pubDate.length() > 0;
						if (includeArtist || includeAlbum || includeDate) {
							text += " (";
							if (includeArtist) {
								text += artist;
								if (includeAlbum) {
									text += ", " + album;
								}
								if (includeDate) {
									Date newDate = DateParser.parse(pubDate);
									if (newDate != null) {
										text += ", " + DateUtils.formatDateTime(this, newDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (includeAlbum) {
								text += album;
								if (includeDate) {
									Date newDate = DateParser.parse(pubDate);
									if (newDate != null) {
										text += ", " + DateUtils.formatDateTime(this, newDate.getTime(),
												DateUtils.FORMAT_SHOW_DATE |
													DateUtils.FORMAT_ABBREV_ALL);
									}
								}
							} else if (includeDate) {
								Date newDate = DateParser.parse(pubDate);
								if (newDate != null) {
									text += DateUtils.formatDateTime(this, newDate.getTime(),
											DateUtils.FORMAT_SHOW_DATE |
												DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							text += ")";
						}

						text += " ";
						text += currentItem.uri;
						shareText = text;
					}

					title = shareText;
				}

				intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// listening_to is formatted with the chosen text and offered to any app that
				// accepts plain text.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;
			case R.id.goto_current_track:
				// Jumps the screen to the playlist's current index; -1 means nothing is current
				// and only a toast appears.
				if (playlist != null) {
					int currentTrack = playlist.getCurrentIndex();
					if (currentTrack != -1) {
						loadTrack(currentTrack);
					} else {
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				return true;
			case R.id.preferences:
				intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Adds the item only when the menu has none with that id, so no entry appears twice.
	 */
	private static void addMenuItemIfMissing(ContextMenu menu, int id, int resId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, resId);
		}
	}

	@Override
	public void onCreateContextMenu (ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null) {
			return;
		}

		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null && item.isRemote() && ! cacheService.isCached(getCurrentItemUri())) {
				if (downloadsEnabled) {
					if (canDownloadItem(getCurrentItemUri())) {
						addMenuItemIfMissing(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
						addMenuItemIfMissing(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
					}
				}

				if (isItemQueuedOrDownloading(getCurrentItemUri())) {
					addMenuItemIfMissing(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				CacheItem.Status cacheState = getCacheState(getCurrentItemUri());
				// Streaming is offered when the cache state is none of STREAMING, DOWNLOADING,
				// DOWNLOADED, PLAYING or PAUSED, so an item already active in one of these gets no
				// stream entry.
				boolean canStream = cacheState != CacheItem.Status.STREAMING &&
						cacheState != CacheItem.Status.DOWNLOADING &&
						cacheState != CacheItem.Status.DOWNLOADED &&
						cacheState != CacheItem.Status.PLAYING &&
						cacheState != CacheItem.Status.PAUSED;
				if (canStream) {
					addMenuItemIfMissing(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}

				if (isPlayingCurrentTrack() && audioService.isPlaying()) {
					addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else if (audioService != null) {
				// For cached or local items play and pause exclude each other: pause while this
				// track is playing, play otherwise.
				boolean isPlaying = isPlayingCurrentTrack() && audioService.isPlaying();
				if (! isPlaying) {
					addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
				if (isPlaying) {
					addMenuItemIfMissing(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				}
				if (isPlayingCurrentTrack() && (audioService.isPlaying() || audioService.isPaused())) {
					addMenuItemIfMissing(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
			} else {
				// Here audioService is null, so isPlayingCurrentTrack returns false before
				// audioService.isPlaying is reached and play is always added.
				boolean isPlaying = isPlayingCurrentTrack() && audioService.isPlaying();
				if (! isPlaying) {
					addMenuItemIfMissing(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
			}

			if (seekBar != null && seekBar.getProgress() > 0) {
				addMenuItemIfMissing(menu, MENU_REWIND, R.string.audio_context_menu_rewind);
			}

			if (cacheService.isCached(getCurrentItemUri())) {
				addMenuItemIfMissing(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected (MenuItem item) {
		Intent intent;
		Context ctx = getApplicationContext();

		switch (item.getItemId()) {
			case MENU_STREAM:
				startPlayback(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				return true;
			case MENU_PLAY:
				startPlayback(playbackMode);
				getActivityTitleForAnalytics();
				return true;
			case MENU_CANCEL_DOWNLOAD:
				if (cacheService != null) {
					cacheService.cancelDownload(getCurrentItemUri());
				}
				return true;
			case MENU_DOWNLOAD_AND_PLAY: {
				if (playlist == null) {
					return true;
				}
				AudioItem currentItem = playlist.getItem(trackIndex);
				if (currentItem == null) {
					return true;
				}
				// A fresh IdGenerator id is the request code of the autoplay PendingIntent built
				// for this playlist and track; the download is queued with it, either on the bound
				// service or through a DOWNLOAD start intent with AUTOPLAY set.
				int requestId = RequestCodes.next();
				PendingIntent autoplayIntent = Podcast37554.buildPlayPendingIntent(this, playlist, trackIndex, currentItem.title, requestId);

				if (cacheService != null) {
					cacheService.download(getCurrentItemUri(), false, true, autoplayIntent);
				} else {
					intent = new Intent("com.cytabex.appssinhala.AudioCache.action.DOWNLOAD", null, ctx, AudioCacheService.class);
					intent.putExtra("com.cytabex.appssinhala.extra.FROM_URI", getCurrentItemUri());
					intent.putExtra("com.cytabex.appssinhala.extra.AUTOPLAY", true);
					intent.putExtra("com.cytabex.appssinhala.extra.AUTOPLAY_INTENT", autoplayIntent);
					startService(intent);
				}

				getActivityTitleForAnalytics();

				return true;
			}
			case MENU_DOWNLOAD:
				if (cacheService != null) {
					cacheService.download(getCurrentItemUri(), false);
				} else {
					intent = new Intent("com.cytabex.appssinhala.AudioCache.action.DOWNLOAD", null, ctx, AudioCacheService.class);
					intent.putExtra("com.cytabex.appssinhala.extra.FROM_URI", getCurrentItemUri());
					intent.putExtra("com.cytabex.appssinhala.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			case MENU_DELETE:
				if (cacheService != null) {
					cacheService.deleteCache(getCurrentItemUri());
				} else {
					intent = new Intent("com.cytabex.appssinhala.AudioCache.action.DELETE", null, ctx, AudioCacheService.class);
					intent.putExtra("com.cytabex.appssinhala.extra.FROM_URI", getCurrentItemUri());
					startService(intent);
				}
				return true;
			case MENU_REWIND:
				if (isServicePlayingPlaylist()) {
					audioService.seekTo(0);
					if (cacheService != null && playlist != null) {
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null) {
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (getSeekBar() != null && isPlayingCurrentTrack()) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				}
				return true;
			case MENU_STOP:
				if (isServicePlayingPlaylist()) {
					intent = new Intent("com.cytabex.appssinhala.audio.action.STOP", null, ctx, AudioService.class);
					startService(intent);
				}
				return true;
			case MENU_PAUSE:
				if (isPlayingCurrentTrack()) {
					pausePlayback();
				}
				return true;
			default:
				return super.onContextItemSelected(item);
		}
	}

	////////////////////////////////////////////////////////////////////////////////////////////
	// Helper methods /////////////////////////////////////
	////////////////////////////////////////////////////////////////////////////////////////////

	private SeekBar getSeekBar() {
		// Looked up on first use and again after onStop clears the field.
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		return seekBar;
	}

	/**
	 * True when the service holds a playlist that isSameAs ours, whatever track it is on.
	 */
	private boolean isServicePlayingPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Compares the playlist's own current index with the shown track, without asking the service.
	 */
	private boolean isPlaylistAtCurrentTrack() {
		return playlist != null && playlist.getCurrentIndex() == trackIndex;
	}

	/**
	 * Stricter than isServicePlayingPlaylist: the service's currentTrack must also equal the shown
	 * track.
	 */
	private boolean isPlayingCurrentTrack() {
		return audioService != null && playlist != null &&
				playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
	}

	private boolean canDownloadItem(String uriString) {
		// False while unbound. Otherwise any state but QUEUED, DOWNLOADING, DOWNLOADED or PLAYING
		// allows a download, so NONE, CANCELLED and ERROR do.
		if (cacheService == null) {
			return false;
		}

		CacheItem.Status cacheState = cacheService.getStatus(uriString);
		return cacheState != CacheItem.Status.QUEUED &&
				cacheState != CacheItem.Status.DOWNLOADING &&
				cacheState != CacheItem.Status.DOWNLOADED &&
				cacheState != CacheItem.Status.PLAYING;
	}

	/**
	 * Matches DOWNLOADING alone; updateDownloadMenuItems uses it for the cancel item.
	 */
	private boolean isItemDownloading(String uriString) {
		if (cacheService == null) {
			return false;
		}

		CacheItem.Status cacheState = cacheService.getStatus(uriString);
		return cacheState == CacheItem.Status.DOWNLOADING;
	}

	private boolean isItemQueuedOrDownloading(String uriString) {
		// QUEUED counts too, so a download waiting its turn can be cancelled from the menus.
		if (cacheService == null) {
			return false;
		}

		CacheItem.Status cacheState = cacheService.getStatus(uriString);
		return cacheState == CacheItem.Status.QUEUED || cacheState == CacheItem.Status.DOWNLOADING;
	}

	private void pausePlayback() {
		// Pauses only when the service is on this playlist and this track; the cache entry is
		// marked PAUSED before the PAUSE intent goes out, and another playing track is left alone.
		if (audioService != null && playlist != null) {
			boolean isPlayingCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
			if (isPlayingCurrentTrack) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentItemUri(), CacheItem.Status.PAUSED);
				}
				Intent intent = new Intent("com.cytabex.appssinhala.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(intent);
			}
		}
	}

	private int getSeekPosition() {
		// Progress is in milliseconds, as loadTrack sets the max to durationSeconds * 1000; 0
		// without a seek bar, so playback then starts from the beginning.
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}

	// Start playback (streaming or from cache), or start a download when the item is not cached
	private void startPlayback(PlayMode playMode) {
		// Nothing happens without a playlist or with a trackIndex the playlist rejects.
		if (playlist == null || ! playlist.isValidIndex(trackIndex)) {
			return;
		}

		// The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra sent
		// below indexes the same playlist.
		if (audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setPlaylistInUse(true);
		}

		AudioItem currentItem = playlist.getItem(trackIndex);
		if (currentItem == null) {
			return;
		}

		Intent intent;

		// Bundled and local files play directly, with the seek bar position sent as SEEK_TO and
		// stored as the item's saved progress.
		if (currentItem.isAsset() || currentItem.isLocalFile()) {
			intent = new Intent("com.cytabex.appssinhala.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.cytabex.appssinhala.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.cytabex.appssinhala.extra.PLAYER_TYPE", 2);
			int seekPos = getSeekPosition();
			intent.putExtra("com.cytabex.appssinhala.extra.SEEK_TO", seekPos);
			if (cacheService != null) {
				cacheService.setProgress(currentItem.uri, seekPos);
			}
			setStatusState(CacheItem.Status.PLAYING);
			startAndBindPlayback(intent);
			return;
		}

		// Remote items that are not live streams go through the cache: played from it when cached,
		// streamed in STREAM mode, otherwise downloaded with playback requested.
		if (! currentItem.isLiveStream() && currentItem.isRemote()) {
			if (cacheService == null) {
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			} else if (cacheService.isCached(currentItem.uri)) {
				// The file is cached, play it
				intent = new Intent("com.cytabex.appssinhala.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
				intent.putExtra("com.cytabex.appssinhala.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.cytabex.appssinhala.extra.PLAYER_TYPE", 2);
				int seekPos = getSeekPosition();
				intent.putExtra("com.cytabex.appssinhala.extra.SEEK_TO", seekPos);
				cacheService.setProgress(currentItem.uri, seekPos);
				// If the service is already streaming this same item, the label stays STREAMING
				// instead of PLAYING.
				if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming()) {
					setStatusState(CacheItem.Status.STREAMING);
				} else {
					setStatusState(CacheItem.Status.PLAYING);
				}
				startAndBindPlayback(intent);

			} else { // Not cached
				if (playMode == PlayMode.STREAM) {
					// Not cached, play streaming
					intent = new Intent("com.cytabex.appssinhala.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.cytabex.appssinhala.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.cytabex.appssinhala.extra.PLAYER_TYPE", 2);
					int seekPos = getSeekPosition();
					intent.putExtra("com.cytabex.appssinhala.extra.SEEK_TO", seekPos);
					cacheService.setProgress(currentItem.uri, seekPos);
					// Mirror of the cached case: if the service already plays this item from the
					// cache, the label is PLAYING.
					if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingLocalFile()) {
						setStatusState(CacheItem.Status.PLAYING);
					} else {
						setStatusState(CacheItem.Status.STREAMING);
					}
					startAndBindPlayback(intent);

				} else { // Start download and play (if possible)
					// Not cached, download and play
					if (! canDownloadItem(currentItem.uri)) {
						return;
					}

					String fromUri = currentItem.uri;
					if (fromUri == null || fromUri.length() == 0) {
						return;
					}

					// Without available storage only a toast is shown; otherwise the seek position
					// is saved for the URI and the download is asked with its second argument
					// true, a false result meaning it could not start.
					if (ConnectivityChecker.isExternalStorageAvailable()) {
						int seekPos = getSeekPosition();
						cacheService.setProgress(currentItem.uri, seekPos);
						if (!cacheService.download(fromUri, true)) {
							Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_external_storage_not_available,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

	private String getCurrentItemUri() {
		// Returns the empty string when there is no playlist or item; receivers require a
		// non-empty URI before comparing, so no broadcast matches it.
		if (playlist != null) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				return item.uri;
			}
		}
		return "";
	}

	/**
	 * Null and empty URIs never match, so the empty result of getCurrentItemUri is never treated
	 * as the current item.
	 */
	private boolean isCurrentItem(String itemUri) {
		return itemUri != null && itemUri.length() > 0 &&
				itemUri.equals(getCurrentItemUri());
	}

	private void setStatusState(CacheItem.Status cacheState) {
		// STOPPED and READY clear the text; every other state shows its label from getLabel.
		if (statusTextView == null) {
			statusTextView = findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			if (cacheState == CacheItem.Status.STOPPED || cacheState == CacheItem.Status.READY) {
				statusTextView.setText("");
			} else {
				statusTextView.setText(cacheState.getDisplayText(this));
			}
		}
	}

	private CacheItem.Status getCacheState(String itemUri) {
		// Reports NONE while the cache service is unbound.
		CacheItem.Status cacheState = CacheItem.Status.NONE;
		if (cacheService != null) {
			cacheState = cacheService.getStatus(itemUri);
		}

		return cacheState;
	}

	private void setStatusText(String statusText) {
		if (statusTextView == null) {
			statusTextView = findViewById(R.id.status_text);
		}
		if (statusTextView != null) {
			statusTextView.setText(statusText);
		}
	}

	private void hideDownloadProgress() {
		if (downloadProgressBar == null) {
			downloadProgressBar = findViewById(R.id.download_progress);
		}
		if (downloadProgressBar != null) {
			downloadProgressBar.setVisibility(View.GONE);
		}
	}

	private void loadTrack(int newTrack) {
		// Rejects an index the playlist has no item for, leaving trackIndex and the views
		// unchanged; otherwise fills title, position, date and description, refreshes cache
		// status, progress and menus, and ends by matching the controls to the service's state.
		if (playlist == null) {
			return;
		}
		AudioItem item = playlist.getItem(newTrack);
		if (item == null) {
			return;
		}

		trackIndex = newTrack;

		String titleStr = item.title;
		String descriptionStr = item.description;
		String dateStr = "";
		if (item.date != null && item.date.length() > 0) {
			Date newDate = DateParser.parse(item.date);
			Date now = new Date();
			if (newDate != null) {
				// A parsable date becomes relative text to the minute, with abbreviated month and
				// relative units; an unparsable one is shown as given.
				dateStr = DateUtils.getRelativeTimeSpanString(newDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
						DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
			} else {
				dateStr = item.date;
			}
		}

		TextView textView = findViewById(R.id.title_text);
		if (textView != null) {
				textView.setText(titleStr);
		}

		textView = findViewById(R.id.track_text);
		if (trackIndex != -1 && playlist != null) {
			// x_of_y gets a 1-based position: index 0 in a 10 item playlist gives 1 and 10.
			String text = getString(R.string.x_of_y, trackIndex + 1, playlist.size());
			if (textView != null) {
				textView.setText(text);
				textView.setVisibility(View.VISIBLE);
			}
		} else if (textView != null) {
			textView.setVisibility(View.GONE);
		}

		textView = findViewById(R.id.date_text);
		if (dateStr != null && dateStr.length() > 0) {
			if (textView != null) {
				textView.setText(dateStr);
				textView.setVisibility(View.VISIBLE);
			}
		} else if (textView != null) {
			textView.setVisibility(View.GONE);
		}

		textView = findViewById(R.id.description_text);
		if (textView != null) {
			if (descriptionStr != null) {
				textView.setText(descriptionStr);
			} else {
				textView.setText(getString(R.string.no_description));
			}
		}

		TextView artistTitle = findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistView = findViewById(R.id.artist_text);
		String artistName = "";
		if (artistName.length() > 0) {
			if (artistTitle != null) {
				artistTitle.setVisibility(View.VISIBLE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.VISIBLE);
			}
			if (artistView != null) {
				artistView.setText(artistName);
				artistView.setVisibility(View.VISIBLE);
			}
		} else {
			if (artistTitle != null) {
				artistTitle.setVisibility(View.GONE);
			}
			if (artistLine != null) {
				artistLine.setVisibility(View.GONE);
			}
			if (artistView != null) {
				artistView.setVisibility(View.GONE);
			}
		}

		updateCacheStatus(item.uri);
		CacheItem.Status cacheState = getCacheState(item.uri);
		// The progress bar is kept only while the item is downloading; FileDownloader PROGRESS
		// broadcasts show it again.
		if (cacheState != CacheItem.Status.DOWNLOADING) {
			hideDownloadProgress();
		}
		updateProgressFromCache(item.uri);

		// The feed duration sets the seek bar range in milliseconds: 125 seconds gives a max of
		// 125000. Items without a positive duration keep the previous range until
		// refreshPlaybackUi takes one from the service.
		if (item.durationSeconds > 0) {
			setTotalTimeText(FormatUtils.formatSeconds(item.durationSeconds));
			if (getSeekBar() != null) {
				seekBar.setMax(item.durationSeconds * 1000);
			}
		}

		updateGotoTrackItem();
		updateDownloadMenuItems();

		// Runs last so the service's live state overrides the cache status set above.
		syncWithService();

		getActivityTitleForAnalytics();
		new StringBuilder().append("Podcast (").append(ActivityUtils.getActivityName(this, podcastId)).append(")");
	}

	private void updateGotoTrackItem() {
		// The menu is invalidated only when the visibility actually changes, avoiding a rebuild on
		// every call.
		if (gotoTrackMenuItem != null) {
			boolean visible = gotoTrackMenuItem.isVisible();
			boolean newVisible;
			newVisible = audioService != null && trackIndex != -1 && isServicePlayingPlaylist() && ! isPlaylistAtCurrentTrack();

			if (visible != newVisible) {
				gotoTrackMenuItem.setVisible(newVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateDownloadMenuItems() {
		// Hides all three items while the cache service or playlist is missing; otherwise applies
		// the remote-and-uncached rule, and invalidates the menu once if any item changed.
		boolean updateNeeded = false;
		if (cacheService == null || playlist == null) {
			if (downloadMenuItem != null && downloadMenuItem.isVisible()) {
				downloadMenuItem.setVisible(false);
				updateNeeded = true;
			}
			if (cancelDownloadMenuItem != null && cancelDownloadMenuItem.isVisible()) {
				cancelDownloadMenuItem.setVisible(false);
				updateNeeded = true;
			}
			if (deleteMenuItem != null && deleteMenuItem.isVisible()) {
				deleteMenuItem.setVisible(false);
				updateNeeded = true;
			}
		} else {
			String uriString = getCurrentItemUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean isStreamableNotCached = currentItem != null && currentItem.isRemote() && ! cacheService.isCached(uriString);

			if (downloadMenuItem != null) {
				boolean visible = downloadMenuItem.isVisible();
				boolean newVisible = isStreamableNotCached && canDownloadItem(uriString);
				if (visible != newVisible) {
					downloadMenuItem.setVisible(newVisible);
					updateNeeded = true;
				}
			}

			if (cancelDownloadMenuItem != null) {
				boolean visible = cancelDownloadMenuItem.isVisible();
				boolean newVisible = isStreamableNotCached && isItemDownloading(uriString);
				if (visible != newVisible) {
					cancelDownloadMenuItem.setVisible(newVisible);
					updateNeeded = true;
				}
			}

			if (deleteMenuItem != null) {
				boolean visible = deleteMenuItem.isVisible();
				boolean newVisible = currentItem != null && currentItem.isRemote() && cacheService.isCached(getCurrentItemUri());
				if (visible != newVisible) {
					deleteMenuItem.setVisible(newVisible);
					updateNeeded = true;
				}
			}
		}

		if (updateNeeded) {
			supportInvalidateOptionsMenu();
		}
	}

	private CacheItem.Status resolveCacheState(String uriString, CacheItem.Status fallbackState) {
		// Prefers the cache's own state and falls back when it reports NONE: with no cache record
		// a playing item is labelled PLAYING, while a DOWNLOADED record keeps the DOWNLOADED
		// label.
		CacheItem.Status cacheState = CacheItem.Status.NONE;
		if (cacheService != null) {
			cacheState = cacheService.getStatus(uriString);
		}
		if (cacheState == CacheItem.Status.NONE) {
			return fallbackState;
		}

		return cacheState;
	}

	private void syncWithService() {
		// Applies the bound service's current state to the controls the way a STATE_CHANGED
		// broadcast does, but without the player type and item checks.
		if (audioService == null)
			return;

		boolean isPlaying = audioService.isPlaying();
		updatePlayPauseButtons(isPlaying);
		AudioService.PlaybackState state = audioService.getState();

		if (state == AudioService.PlaybackState.Playing) {
			refreshPlaybackUi();
			stopBlinking();
			setStatusState(resolveCacheState(getCurrentItemUri(), CacheItem.Status.PLAYING));
		} else if (state == AudioService.PlaybackState.Paused) {
			// Paused makes the time blink and the status read PAUSED; Stopped returns the position
			// to 0:00.
			startBlinking();
			setStatusState(CacheItem.Status.PAUSED);
		} else if (state == AudioService.PlaybackState.Stopped) {
			resetProgress();
			stopBlinking();
			setStatusState(resolveCacheState(getCurrentItemUri(), CacheItem.Status.STOPPED));
		} else if (state == AudioService.PlaybackState.Preparing) {
			// While preparing, buffering is shown only for a remote item with no cache entry or no
			// bound cache.
			stopBlinking();
			if (playlist != null) {
				AudioItem item = playlist.getItem(trackIndex);
				if (item != null) {
					boolean isStreamableNotCached = item.isRemote() && (cacheService == null || ! cacheService.isCached(item.uri));
					if (isStreamableNotCached) {
						setStatusText(getString(R.string.buffering));
					}
				}
			}
		}
	}

	private void updateCacheStatus(String fromUri) {
		// Does nothing while unbound, so the previous status text stays.
		if (cacheService != null) {
			CacheItem.Status cacheState = cacheService.getStatus(fromUri);
			setStatusState(cacheState);
		}
	}

	private void updateProgressFromCache(String fromUri) {
		// Only a saved position above 0 is applied; 0 or less leaves the seek bar and time text as
		// they were.
		if (cacheService != null) {
			int progress = cacheService.getProgress(fromUri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTimeText(FormatUtils.formatMillis(progress));
				}
			}
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	/**
	 * Refreshes the seek bar from the service once per second. It reschedules itself only while
	 * the service is playing, so a pause ends the loop after one last update; the position is
	 * written only when the service is on the shown track.
	 */
	private Runnable seekBarUpdater = new Runnable() {

		@Override
		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying() || audioService.isPaused()) {
					boolean isPlayingCurrentTrack = playlist != null &&
							playlist.isSameAs(audioService.getPlaylist()) && audioService.trackIndex == trackIndex;
					if (isPlayingCurrentTrack) {
						int seekPosition = audioService.getPosition();
						if (seekPosition > 0) {
							seekBar.setProgress(seekPosition);
							setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
						} else {
							seekBar.setProgress(0);
							setCurrentTimeText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
			}
		}
	};

	private void refreshPlaybackUi() {
		// Looks the seek bar up every time rather than trusting the field, then fills it from the
		// service when the shown track is prepared there, or from the cache's saved position
		// otherwise.
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isPlaylistPlaying = playlist != null &&
					playlist.isSameAs(audioService.getPlaylist());
			boolean isPlayingCurrentTrack = isPlaylistPlaying && audioService.trackIndex == trackIndex;

			// Initialize seek bar from current playback position or from cached value
			if (audioService.isPrepared() && isPlayingCurrentTrack) {
				// The service's duration replaces the range taken from the feed, keeping progress
				// and max in the same millisecond units.
				seekBar.setMax(audioService.getDuration());
				int seekPosition = audioService.getPosition();
				if (seekPosition > 0) {
					seekBar.setProgress(seekPosition);
					setCurrentTimeText(FormatUtils.formatMillis(seekPosition));
				} else {
					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTimeText(FormatUtils.formatMillis(duration));
				} else {
					setTotalTimeText("0:00");
				}

				// The per-second updater starts only while playing; a paused track shows a fixed
				// position.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(seekBarUpdater, 1000);
				}
			} else {
				AudioItem currentItem = null;
				if (playlist != null) {
					currentItem = playlist.getItem(trackIndex);
				}
				if (cacheService != null && currentItem != null) {
					int progress = cacheService.getProgress(currentItem.uri);
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTimeText(FormatUtils.formatMillis(progress));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Replaces any previous listener. Only user drags with the audio service bound count:
			// the service seeks when it plays the shown track, the position is saved in the cache
			// either way, and the seek bar's new position becomes SEEK_TO in a later
			// startPlayback.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isPlaylistPlaying = playlist != null && audioService != null &&
								playlist.isSameAs(audioService.getPlaylist());
						boolean isPlayingCurrentTrack = isPlaylistPlaying &&
								(audioService.trackIndex == trackIndex);
						if (isPlayingCurrentTrack) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(FormatUtils.formatMillis(progress));
						if (cacheService != null) {
							cacheService.setProgress(getCurrentItemUri(), progress);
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

			// The pause button shows only when the service is playing and on the shown track.
			updatePlayPauseButtons(audioService.isPlaying() && isPlayingCurrentTrack);
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// Switches which of play and pause is visible and makes a tap on buttonsView do the
		// matching action.
		if (playButton == null) {
			playButton = findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = findViewById(R.id.pause);
		}
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}

		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void startAndBindPlayback(Intent intent) {
		// startService keeps the service alive past the binding; a new bind is requested only when
		// none is held, otherwise the UI is refreshed now because no connection callback will
		// follow.
		startService(intent);

		if (!audioServiceBound) {
			audioBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void stopBlinking() {
		// Stops the timer only once currentTimeView has been found, and forces the view visible so
		// it does not stay hidden mid-blink.
		if (blinker != null) {
			if (currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Follows the cache service's status for the shown item. Every URI branch ignores broadcasts
	 * for other items, and LOADED reacts only to the two cache files this screen uses.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cytabex.appssinhala.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.cytabex.appssinhala.extra.FILENAME");
				if (filename != null) {
					if (filename.equals("audio_cache.dat") || filename.equals("Podcast37554_cache.dat")) {
							updateDownloadMenuItems();
					}
				}

			} else if ("com.cytabex.appssinhala.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUri())) {
						updateDownloadMenuItems();
					}
				}

			} else if ("com.cytabex.appssinhala.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.cytabex.appssinhala.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
				String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUri())) {
						hideDownloadProgress();
						updateDownloadMenuItems();
						// After a finished or already present download the status reads DOWNLOADED
						// and, when the service is on the shown track, its position is stored with
						// that state; a position of -1 means none, so only the state is written.
						setStatusState(CacheItem.Status.DOWNLOADED);

						// Now the file is cached
						if (cacheService != null && playlist != null) {
							if (isPlayingCurrentTrack()) {
								int progress = audioService.getPosition();
								if (progress != -1) {
									cacheService.setProgressAndStatus(fromUri, progress, CacheItem.Status.DOWNLOADED);
								} else {
									cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
								}
							} else {
								cacheService.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
							}
						}
					}
				}

			} else if ("com.cytabex.appssinhala.AudioCache.broadcast.DELETED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUri())) {
						// The deleted message stays for 4500 ms, then the status returns to the
						// service's playing or paused state, or else to the cache's state for the
						// item.
						setStatusText(context.getString(R.string.status_deleted));
						if (handler != null) {
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (audioService != null) {
										if (audioService.isPlaying()) {
											setStatusState(CacheItem.Status.PLAYING);
										} else if (audioService.isPaused()) {
											setStatusState(CacheItem.Status.PAUSED);
										} else {
											if (cacheService != null) {
												CacheItem.Status cacheState = cacheService.getStatus(getCurrentItemUri());
												setStatusState(cacheState);
											}
										}
									} else if (cacheService != null) {
										CacheItem.Status cacheState = cacheService.getStatus(getCurrentItemUri());
										setStatusState(cacheState);
									}
									updateDownloadMenuItems();
								}
							}, 4500);
						}
						Toast.makeText(Podcast37554_Episode.this,
								context.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.cytabex.appssinhala.AudioCache.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUri())) {
						setStatusState(CacheItem.Status.CANCELLED);
						updateDownloadMenuItems();
					}
				}
			} else if ("com.cytabex.appssinhala.AudioCache.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUri())) {
						String errorMessage = intent.getStringExtra("com.cytabex.appssinhala.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusState(CacheItem.Status.ERROR);
						}

						updateDownloadMenuItems();
					}
				}

			} else if ("com.cytabex.appssinhala.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.FILE");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUri())) {
						String cacheStateString = intent.getStringExtra("com.cytabex.appssinhala.extra.STATUS");
						if (cacheStateString != null) {
							// valueOf throws IllegalArgumentException when the string names no
							// CacheState constant.
							CacheItem.Status cacheState = CacheItem.Status.valueOf(cacheStateString);
							setStatusState(cacheState);
							updateDownloadMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Follows byte-level download progress, cancellation and errors for the shown item.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.cytabex.appssinhala.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUri())) {
						long progress = intent.getLongExtra("com.cytabex.appssinhala.extra.PROGRESS_BYTES", 0);
						long max = intent.getLongExtra("com.cytabex.appssinhala.extra.TOTAL_BYTES", 0);
						// A known total gives an x of y text and a progress bar in toProgressUnits
						// units, hidden once progress reaches the total; with a total of 0 only
						// the downloaded byte count is shown.
						if (max > 0) {
							setStatusText(FormatUtils.formatByteProgress(context, progress, max, context.getString(R.string.downloading_x_of_y_bytesize)));

							int downloadProgress = FormatUtils.toProgressUnits(progress);
							int downloadMax = FormatUtils.toProgressUnits(max);

							if (downloadProgressBar == null) {
								downloadProgressBar = findViewById(R.id.download_progress);
							}
							if (downloadProgressBar != null) {
								downloadProgressBar.setMax(downloadMax);
								downloadProgressBar.setProgress(downloadProgress);
								boolean visible = downloadProgress < downloadMax;
								downloadProgressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
							}
						} else {
							setStatusText(FormatUtils.formatByteCount(context, progress,
									context.getString(R.string.downloading_x_bytesize)));
						}
						updateDownloadMenuItems();
					}
				}

			} else if ("com.cytabex.appssinhala.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUri())) {
						setStatusState(CacheItem.Status.CANCELLED);
						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			} else if ("com.cytabex.appssinhala.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.cytabex.appssinhala.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0) {
					if (fromUri.equals(getCurrentItemUri())) {
						// A non-empty error message is shown through error_message; otherwise the
						// ERROR state label is used.
						String errorMessage = intent.getStringExtra("com.cytabex.appssinhala.extra.ERROR_MESSAGE");

						if (errorMessage != null && errorMessage.length() > 0) {
							setStatusText(context.getString(R.string.error_message, errorMessage));
						} else {
							setStatusState(CacheItem.Status.ERROR);
						}

						hideDownloadProgress();
						updateDownloadMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Mirrors the audio service's state, position and track changes onto the screen.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive (Context context, Intent intent) {
			int playerType;
			AudioService.PlaybackState state;
			String action = intent.getAction();

			if ("com.cytabex.appssinhala.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.cytabex.appssinhala.extra.STATE");
				// State changes count only for player type 2, while the playlist's current index
				// is the shown track and the broadcast item matches the playlist's current item;
				// any other state change resets the seek bar, shows the play button and stops
				// blinking.
				playerType = intent.getIntExtra("com.cytabex.appssinhala.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.cytabex.appssinhala.extra.CURRENT_ITEM");
				if (playerType == 2 && playlist != null && item != null &&
						playlist.getCurrentIndex() == trackIndex && item.isSameAs(playlist.getCurrentItem())) {
					state = AudioService.PlaybackState.valueOf(stateString);
					updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

					if (state == AudioService.PlaybackState.Playing) {
						refreshPlaybackUi();
						stopBlinking();
						setStatusState(resolveCacheState(getCurrentItemUri(), CacheItem.Status.PLAYING));
					} else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();
						setStatusState(CacheItem.Status.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						setStatusState(resolveCacheState(getCurrentItemUri(), CacheItem.Status.STOPPED));
					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();
						if (playlist != null) {
							item = playlist.getItem(trackIndex);
							if (item != null) {
								boolean isStreamableNotCached = item.isRemote() && (cacheService == null || ! cacheService.isCached(item.uri));
								if (isStreamableNotCached) {
									setStatusText(getString(R.string.buffering));
								}
							}
						}
					}
					state = AudioService.PlaybackState.valueOf(stateString);
					if (state == AudioService.PlaybackState.Playing) {
						// Once playing starts, the goto item is rechecked, since the service's
						// current track may differ from the shown one.
						updateGotoTrackItem();
					}
				} else {
					resetProgress();
					updatePlayPauseButtons(false);
					stopBlinking();
				}
			} else if ("com.cytabex.appssinhala.broadcast.POSITION_CHANGED".equals(action)) {
				String itemUri = intent.getStringExtra("com.cytabex.appssinhala.extra.FILE");
				if (isCurrentItem(itemUri)) {
					// Position broadcasts for the shown item move the seek bar and are saved in
					// the cache as its progress, with 0 when the extra is missing.
					int seekPos = intent.getIntExtra("com.cytabex.appssinhala.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(seekPos);
						setCurrentTimeText(FormatUtils.formatMillis(seekPos));
					}
					if (cacheService != null) {
						cacheService.setProgress(itemUri, seekPos);
					}
				}
			} else if ("com.cytabex.appssinhala.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.cytabex.appssinhala.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to a new track; an index equal to the shown one is not
				// reloaded.
				int newTrack = intent.getIntExtra("com.cytabex.appssinhala.extra.TRACK_INDEX", -1);
				if (newTrack != trackIndex) {
					loadTrack(newTrack);
				}
			} else if ("com.cytabex.appssinhala.broadcast.ERROR".equals(action)) {
				// The error label is set only while the audio service is bound.
				if (audioService != null) {
					setStatusState(CacheItem.Status.ERROR);
				}
			}
		}
	}
}
