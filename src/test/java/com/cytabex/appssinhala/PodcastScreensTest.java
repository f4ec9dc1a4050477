/*
 * Drives the list and episode screens of two podcasts through the same scenarios. Each test runs
 * once per parameter row, using that row's list and episode activity classes. Every test gets a
 * fresh host from setUp, launches screens through it and clicks views or menu items. It then waits
 * on the shared audio and cache services instead of asserting at once, because playback, saving
 * and downloads land later. The three manager helpers send each call to the static playlist
 * manager of the podcast under test, so a test can read, replace or check the saved playlist
 * without naming the class.
 */
package com.cytabex.appssinhala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * The parameterized runner builds one instance per row of podcasts() and runs every test on it.
 * The name pattern puts the podcast id into each test's display name, such as Podcast37553.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PodcastScreensTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static List<Object[]> podcasts() {
        // Each row holds the id, the list activity class and the episode activity class, in the
        // constructor's order. Any id other than 37553 falls through to the 37554 manager in the
        // helpers below.
        return Arrays.asList(new Object[][] {
                {"37553", Podcast37553.class, Podcast37553_Episode.class},
                {"37554", Podcast37554.class, Podcast37554_Episode.class}});
    }

    /**
     * The podcast id as it appears in resource names, saved file names, broadcast actions and the
     * feed's episode titles and URLs.
     */
    private final String podcast;
    private final Class<? extends AndromoActivity> listClass;
    private final Class<? extends AndromoActivity> episodeClass;

    public PodcastScreensTest(String podcast, Class<? extends AndromoActivity> listClass,
                              Class<? extends AndromoActivity> episodeClass) {
        this.podcast = podcast;
        this.listClass = listClass;
        this.episodeClass = episodeClass;
    }

    /* The podcast's own playlist manager */

    private Playlist managerPlaylist() {
        return podcast.equals("37553") ? Podcast37553_PlaylistManager.getCurrentPlaylist()
                : Podcast37554_PlaylistManager.getCurrentPlaylist();
    }

    private void setManagerPlaylist(Playlist playlist) {
        if (podcast.equals("37553")) {
            Podcast37553_PlaylistManager.setCurrentPlaylist(playlist);
        } else {
            Podcast37554_PlaylistManager.setCurrentPlaylist(playlist);
        }
    }

    /**
     * Asks the manager, through the application context, whether its playlist is saved. Tests poll
     * this with waitFor because saving finishes after the screen opens.
     */
    private boolean managerSaved() {
        return podcast.equals("37553") ? Podcast37553_PlaylistManager.isSaved(context)
                : Podcast37554_PlaylistManager.isSaved(context);
    }


    /**
     * Field initialisers run at construction, so this is set before setUp even though it is
     * declared below the helpers that use it.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    private AppHost app;
    private AudioService audio;
    private AudioCacheService cache;

    /**
     * Fetches the audio and cache services once from the new host, so every assertion reads the
     * same instances the screens drive.
     */
    @Before
    public void setUp() throws Exception {
        app = new AppHost();
        audio = app.services.service(AudioService.class);
        cache = app.services.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        app.close();
    }

    /**
     * The state's name labels the wait, so a timeout says which state never came.
     */
    private void waitForState(final AudioService.PlaybackState state) {
        app.services.waitFor(state.name(), () -> audio.getState() == state);
    }

    @Test
    public void listOpensWithTheFeedsEpisodesAndRefreshes() throws Exception {
        AndromoActivity screen = app.launch(listClass);
        // Finds the title resource by reflection. The R.string field Podcast<id>_activity_title is
        // static, so getInt(null) returns its resource id.
        assertEquals(context.getResources().getString(R.string.class.getField("Podcast" + podcast + "_activity_title").getInt(null)), screen.getSupportActionBar().getTitle());
        assertEquals(3, ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        // Row 0 holds Episode 3 and row 2 holds Episode 1, so the row index equals the track index
        // used further down.
        assertEquals("Episode 3 of podcast " + podcast, ((TextView) AppHost.row(screen, 0).findViewById(R.id.row_title)).getText());
        // Waits for the save first, so that the file check below has something to find.
        app.services.waitFor("saved", () -> managerSaved());
        File saved = context.getFileStreamPath("Podcast" + podcast + "_playlist.json");
        assertTrue(saved.exists());

        // Registers the recorder before the refresh click, so the expansion broadcast can't arrive
        // before anyone listens.
        List<Intent> expanded = app.services.record("com.cytabex.appssinhala.Podcast" + podcast + ".PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // managerSaved was already true from the first load, so the test also needs a recorded
        // broadcast to prove the refresh ran.
        app.services.waitFor("expanded again", () -> !expanded.isEmpty() && managerSaved());
        // Three items after the refresh shows that a re-read feed replaces the items instead of
        // adding to them.
        assertEquals(3, managerPlaylist().size());

        // Opened again while the manager holds the playlist, as after a rotation.
        AndromoActivity again = app.launch(listClass);
        // The second screen shows the same three rows, taken over from the manager.
        assertEquals(3, ((android.support.v7.widget.RecyclerView) again.findViewById(R.id.recycler)).getAdapter().getItemCount());
    }

    @Test
    public void listButtonsDriveThePlayer() {
        AndromoActivity screen = app.launch(listClass);
        // Play starts at track 0, the item shown in row 0.
        screen.findViewById(R.id.play).performClick();
        waitForState(AudioService.PlaybackState.Playing);
        assertEquals(0, audio.trackIndex);
        assertEquals("Playing", AppHost.rowStatus(screen, 0));

        screen.findViewById(R.id.pause).performClick();
        waitForState(AudioService.PlaybackState.Paused);
        assertEquals("Paused", AppHost.rowStatus(screen, 0));

        // Next moves from track 0 to track 1, and the Playing label follows to row 1.
        screen.findViewById(R.id.next).performClick();
        waitForState(AudioService.PlaybackState.Playing);
        assertEquals(1, audio.trackIndex);
        assertEquals("Playing", AppHost.rowStatus(screen, 1));

        screen.findViewById(R.id.prev).performClick();
        // The state was already Playing, so waitForState would pass before prev took effect; the
        // index is checked in the same wait.
        app.services.waitFor("previous", () -> audio.trackIndex == 0 && audio.isPlaying());

        screen.findViewById(R.id.stop).performClick();
        waitForState(AudioService.PlaybackState.Stopped);
        assertFalse(AppHost.rowStatus(screen, 0).contains("Playing"));
    }

    @Test
    public void rowMenuDownloadsDeletesAndRewinds() throws Exception {
        final AndromoActivity screen = app.launch(listClass);
        // Row 1 is track 1, whose audio is episode-2.wav, as the URI below spells out.
        ContextMenu menu = AppHost.contextMenu(screen, 1);
        // Before any download, the menu offers exactly these three entries in this order.
        assertEquals(Arrays.asList("Download and play", "Download", "Stream"), AppHost.titles(menu));

        screen.onContextItemSelected(AppHost.item(menu, "Download"));
        final String uri = "http://podcasts.example.com/" + podcast + "/episode-2.wav";
        // The cache reports the file before the row label changes, so the test waits for each one
        // separately.
        app.services.waitFor("downloaded", () -> cache.isCached(uri));
        app.services.waitFor("row", () -> AppHost.rowStatus(screen, 1).equals("Downloaded"));
        File file = new File(cache.getFilePath(uri));
        // The file length must equal the size the host serves for this episode, so a short or
        // padded download fails here.
        assertEquals(16044, file.length());

        menu = AppHost.contextMenu(screen, 1);
        assertTrue(AppHost.titles(menu).containsAll(Arrays.asList("Play", "Delete download")));
        screen.onContextItemSelected(AppHost.item(menu, "Delete download"));
        app.services.waitFor("deleted", () -> !file.exists() && !cache.isCached(uri));

        // Stores a progress of 30000 so that Rewind has something to bring back to 0.
        cache.setProgress(uri, 30000);
        menu = AppHost.contextMenu(screen, 1);
        screen.onContextItemSelected(AppHost.item(menu, "Rewind"));
        assertEquals(0, cache.getProgress(uri));
    }

    @Test
    public void rowTapOpensTheEpisodeWhoseControlsFollowThePlayer() throws Exception {
        AndromoActivity list = app.launch(listClass);
        // Row 2 is track 2 (episode 1). The shadow captures the intent its tap starts instead of
        // launching the screen.
        AppHost.row(list, 2).performClick();
        Intent intent = shadowOf(list).getNextStartedActivity();
        assertEquals(episodeClass.getName(), intent.getComponent().getClassName());

        AndromoActivity episode = app.start(episodeClass, intent);
        // Binding fills the title later, so an empty title text means the screen isn't ready yet.
        app.services.waitFor("bound", () -> ((TextView) episode.findViewById(R.id.title_text)).length() > 0);
        assertEquals("Episode 1 of podcast " + podcast, ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Show notes of episode 1.", ((TextView) episode.findViewById(R.id.description_text)).getText().toString());
        String date = ((TextView) episode.findViewById(R.id.date_text)).getText().toString();
        // The date text must be present but must not show the time of day of the feed's
        // publication date.
        assertTrue(date.length() > 0 && !date.contains("08:00"));
        shadowOf(episode).clickMenuItem(R.id.share);
        // Builds the expected share date the way the app does: the feed's publication string is
        // parsed, then shortened to an abbreviated date with no time.
        String shareDate = DateUtils.formatDateTime(context, DateParser.parse("Mon, 02 Nov 2026 08:00:00 GMT").getTime(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        assertEquals("Listening to Episode 1 of podcast " + podcast + " (Host of " + podcast + ", Podcast " + podcast + ", "
                + shareDate + ") http://podcasts.example.com/" + podcast + "/episode-1.wav",
                shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        episode.findViewById(R.id.play).performClick();
        waitForState(AudioService.PlaybackState.Playing);
        // Play on this screen plays its own track, index 2, not the track 0 that the list starts
        // with.
        assertEquals(2, audio.trackIndex);
        // The seek bar's max is set once the track length is known; the total time then reads
        // 0:02.
        app.services.waitFor("seek bar", () -> ((SeekBar) episode.findViewById(R.id.seekbar)).getMax() == AppHost.TRACK_MILLIS);
        assertEquals("0:02", ((TextView) episode.findViewById(R.id.time_total)).getText().toString());
        episode.findViewById(R.id.pause).performClick();
        waitForState(AudioService.PlaybackState.Paused);
        assertEquals("Paused", ((TextView) episode.findViewById(R.id.status_text)).getText().toString());

        shadowOf(episode).clickMenuItem(R.id.download);
        String uri = "http://podcasts.example.com/" + podcast + "/episode-1.wav";
        app.services.waitFor("downloaded", () -> cache.isCached(uri));
        // The options menu is rebuilt after the download, so the test waits for Delete to appear
        // instead of checking at once.
        app.services.waitFor("delete shown", () -> shadowOf(episode).getOptionsMenu().findItem(R.id.delete).isVisible());
        shadowOf(episode).clickMenuItem(R.id.delete);
        app.services.waitFor("deleted", () -> !cache.isCached(uri));

        shadowOf(episode).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(episode).getNextStartedActivity().getComponent().getClassName());
        shadowOf(list).clickMenuItem(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void downloadOfAnotherEpisodeKeepsItsOwnResumePoint() {
        AndromoActivity list = app.launch(listClass);
        // Playing then pausing track 0 leaves the player paused on episode 3, a different episode
        // from the one downloaded below.
        list.findViewById(R.id.play).performClick();
        waitForState(AudioService.PlaybackState.Playing);
        list.findViewById(R.id.pause).performClick();
        waitForState(AudioService.PlaybackState.Paused);

        AppHost.row(list, 1).performClick();
        AndromoActivity episode = app.start(episodeClass, shadowOf(list).getNextStartedActivity());
        app.services.waitFor("bound", () -> ((TextView) episode.findViewById(R.id.title_text)).length() > 0);
        String uri = "http://podcasts.example.com/" + podcast + "/episode-2.wav";
        // Gives episode 2 its own progress of 1500 before its download starts.
        cache.setProgress(uri, 1500);
        shadowOf(episode).clickMenuItem(R.id.download);
        app.services.waitFor("downloaded", () -> "Downloaded".equals(((TextView) episode.findViewById(R.id.status_text)).getText().toString()));
        // The download of episode 2 must leave its 1500 untouched while the player stays paused on
        // another track.
        assertEquals(1500, cache.getProgress(uri));
    }

    @Test
    public void episodeMenuCancelsARunningDownload() throws Exception {
        // The latch holds the server mid-body. It sends half of the 300000 bytes, 150000, then
        // waits, so the download stays in progress until the test opens the gate.
        java.util.concurrent.CountDownLatch gate = new java.util.concurrent.CountDownLatch(1);
        try (TestServer slow = new TestServer().serve("/slow.wav", "audio/wav", 200, TestServer.bytes(300000, 5), gate)) {
            final String uri = slow.url("/slow.wav");
            // Replaces the manager's playlist with one built around the slow URL, so track 0 of
            // the episode screen downloads from the local server.
            setManagerPlaylist(AudioServiceTest.playlist(uri));
            Intent intent = new Intent(context, episodeClass).putExtra("TRACK_INDEX", 0);
            AndromoActivity episode = app.start(episodeClass, intent);
            app.services.waitFor("bound", () -> ((TextView) episode.findViewById(R.id.title_text)).length() > 0);

            shadowOf(episode).clickMenuItem(R.id.download);
            // DOWNLOADING can only be seen because the gate keeps the body from finishing.
            app.services.waitFor("downloading", () -> cache.getStatus(uri) == CacheItem.Status.DOWNLOADING);
            assertTrue(shadowOf(episode).getOptionsMenu().findItem(R.id.cancel_download).isVisible());
            shadowOf(episode).clickMenuItem(R.id.cancel_download);
            // Delivers any service intents the cancel click queued, so the cancel reaches the
            // service while the download is still stalled.
            app.services.runStartedServices();
            // Opening the gate lets the server send the rest, which releases both the handler and
            // the download's pending read.
            gate.countDown();
            app.services.waitFor("cancelled", () -> cache.getStatus(uri) == CacheItem.Status.CANCELLED);
            assertFalse(cache.isCached(uri));
        }
    }

    @Test
    public void repeatControlsSetTheModeAndGoToCurrentTrackOpensIt() {
        AndromoActivity screen = app.launch(listClass);
        // Three taps on the indicator give ONE_TRACK, ALL_TRACKS and then OFF, coming back round
        // to where they started.
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, managerPlaylist().repeatMode);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, managerPlaylist().repeatMode);
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(Playlist.RepeatMode.OFF, managerPlaylist().repeatMode);
        // The menu sets ALL_TRACKS directly. The play below checks that this mode reaches the
        // player's own playlist, not just the manager's.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        screen.findViewById(R.id.play).performClick();
        waitForState(AudioService.PlaybackState.Playing);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getPlaylist().repeatMode);

        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Intent intent = shadowOf(screen).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(episodeClass.getName(), intent.getComponent().getClassName());
        // The default of -1 tells a missing extra apart from a real index; 0 is the track that
        // play started.
        assertEquals(0, intent.getIntExtra("TRACK_INDEX", -1));
    }
}
