/*
 * Runs the two podcast playlist managers, Podcast37553 and Podcast37554, as started services
 * against a local HTTP server that serves one feed for each. Intents carry resource ids and file
 * names under the shared EXTRA prefix. Each manager answers with broadcasts whose actions carry
 * its own podcast prefix, and ServiceHost records them. Tests check that a feed expands into
 * episodes, that playlists are saved to and loaded from a file in app storage, that missing or
 * stale files are refused, and that a cancel sent before an expansion ends it.
 */
package com.cytabex.appssinhala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Both managers read their extras under this one prefix, although their actions and broadcasts
     * differ per podcast.
     */
    private static final String EXTRA = "com.cytabex.appssinhala.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private TestServer server;
    private ServiceHost host;

    @Before
    public void setUp() throws Exception {
        // The second feed differs only in its first title, where One becomes Uno, so the tests can
        // tell which feed a manager fetched.
        server = new TestServer()
                .serve("/37553/feed.xml", "application/rss+xml", PlaylistTest.FEED.getBytes(StandardCharsets.UTF_8))
                .serve("/37554/feed.xml", "application/rss+xml",
                        PlaylistTest.FEED.replace("<title>One</title>", "<title>Uno</title>").getBytes(StandardCharsets.UTF_8));
        // The feeds' host is reached through the JVM's proxy settings, as in the README's start.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.server.getAddress().getPort()));
        host = new ServiceHost();
        // The current playlists are static, so they are reset to keep one test's playlist out of
        // the next.
        Podcast37553_PlaylistManager.setCurrentPlaylist(null);
        Podcast37554_PlaylistManager.setCurrentPlaylist(null);
    }

    @After
    public void tearDown() {
        // Cleared so that later tests in the same JVM do not send HTTP through this closed server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        host.shutdown();
        server.close();
    }

    /**
     * Installs a shell playlist, holding only an id and a detail activity class, as the manager's
     * current playlist, then builds the EXPAND intent. The manager is passed as a Class, so its
     * static setter is invoked by reflection with a null receiver.
     */
    private Intent expandIntent(String podcast, Class<?> manager) throws Exception {
        Playlist.PlaylistBuilder shell = new Playlist.PlaylistBuilder(app);
        shell.id = podcast + "/podcast_playlist";
        shell.detailActivityClassName = "com.cytabex.appssinhala." + podcast + "_Episode";
        manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, shell.build());
        Intent intent = new Intent("com.cytabex.appssinhala." + podcast + ".PlaylistManager.action.EXPAND", null, app, manager);
        // Resource ids are looked up by field name. For example, Podcast37553 gives
        // R.array.Podcast37553_track_files.
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.class.getField(podcast + "_track_files").getInt(null));
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.class.getField(podcast + "_track_titles").getInt(null));
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.class.getField(podcast + "_track_descriptions").getInt(null));
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.class.getField(podcast + "_track_types").getInt(null));
        intent.putExtra(EXTRA + "FILENAME", podcast + "_playlist.json");
        // Asks the manager to save after expanding, so a successful expansion is followed by a
        // PLAYLIST_SAVED broadcast.
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    /**
     * Waits until an intent with the action has been recorded, then returns the one
     * ServiceHost.find picks.
     */
    private Intent waitFor(final List<Intent> received, final String action) {
        host.waitFor(action, () -> ServiceHost.find(received, action) != null);
        return ServiceHost.find(received, action);
    }

    private Intent loadIntent(String podcast, Class<?> manager, String fileName, long maxAge) {
        Intent intent = new Intent("com.cytabex.appssinhala." + podcast + ".PlaylistManager.action.LOAD", null, app, manager);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        // Maximum age in milliseconds. A saved file older than this is refused as stale.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    @Test
    public void eachManagerExpandsSavesAndLoadsItsOwnPlaylist() throws Exception {
        String b53 = "com.cytabex.appssinhala.Podcast37553.PlaylistManager.broadcast.";
        String b54 = "com.cytabex.appssinhala.Podcast37554.PlaylistManager.broadcast.";
        List<Intent> received = host.record(b53 + "PLAYLIST_EXPANDED", b53 + "PLAYLIST_SAVED", b53 + "PLAYLIST_LOADED",
                b54 + "PLAYLIST_EXPANDED", b54 + "PLAYLIST_SAVED");

        app.startService(expandIntent("Podcast37553", Podcast37553_PlaylistManager.class));
        // Only the saved broadcast is awaited. The order check below then confirms that the
        // expansion's broadcast was recorded before it.
        waitFor(received, b53 + "PLAYLIST_SAVED");
        Intent expanded = ServiceHost.find(received, b53 + "PLAYLIST_EXPANDED");
        assertTrue(received.indexOf(expanded) < received.indexOf(ServiceHost.find(received, b53 + "PLAYLIST_SAVED")));
        assertEquals("Podcast37553/podcast_playlist", expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The save writes the named file into the app's private files directory.
        assertTrue(app.getFileStreamPath("Podcast37553_playlist.json").exists());
        assertTrue(Podcast37553_PlaylistManager.isSaved(app));
        // Expanding one podcast leaves the other manager without a playlist.
        assertFalse(Podcast37554_PlaylistManager.hasPlaylist(app));

        app.startService(expandIntent("Podcast37554", Podcast37554_PlaylistManager.class));
        waitFor(received, b54 + "PLAYLIST_SAVED");
        // Expanding the second podcast does not make the first manager reload its playlist.
        assertNull(ServiceHost.find(received, b53 + "PLAYLIST_LOADED"));

        Playlist p53 = Podcast37553_PlaylistManager.getCurrentPlaylist();
        Playlist p54 = Podcast37554_PlaylistManager.getCurrentPlaylist();
        // One and Uno show that each manager fetched its own feed through the proxy.
        assertEquals("One", p53.getItem(0).title);
        assertEquals("Uno", p54.getItem(0).title);
        assertEquals("com.cytabex.appssinhala.Podcast37554_Episode", p54.detailActivityClassName);
        // The tag is the part of the id before the slash, so Podcast37554/podcast_playlist gives
        // Podcast37554.
        assertEquals("Podcast37554", p54.activityTag);

        // A load of the saved file brings the same playlist back, fresh.
        Podcast37553_PlaylistManager.setCurrentPlaylist(null);
        // The load intent built by the manager itself is given only a file name.
        app.startService(Podcast37553_PlaylistManager.buildLoadIntent(app, "Podcast37553_playlist.json"));
        Intent loaded = waitFor(received, b53 + "PLAYLIST_LOADED");
        assertEquals("Podcast37553/podcast_playlist", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistStatus.FRESH, Podcast37553_PlaylistManager.readStatus(app));
        // The feed's three episodes and the detail activity class are restored from the file.
        assertEquals(3, Podcast37553_PlaylistManager.getCurrentPlaylist().size());
        assertEquals("com.cytabex.appssinhala.Podcast37553_Episode",
                Podcast37553_PlaylistManager.getCurrentPlaylist().detailActivityClassName);
        // The other manager keeps its SAVED status and its playlist through this load.
        assertEquals(PlaylistStatus.SAVED, Podcast37554_PlaylistManager.readStatus(app));
        assertNotNull(Podcast37554_PlaylistManager.getCurrentPlaylist());
    }

    @Test
    public void loadsOfMissingAndStaleFilesAreRefused() throws Exception {
        String b = "com.cytabex.appssinhala.Podcast37554.PlaylistManager.broadcast.";
        List<Intent> received = host.record(b + "PLAYLIST_SAVED", b + "PLAYLIST_NOT_LOADED");

        app.startService(loadIntent("Podcast37554", Podcast37554_PlaylistManager.class, "nothing.json", 0));
        Intent notLoaded = waitFor(received, b + "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));
        // Cleared so that the next wait cannot match the earlier NOT_LOADED broadcast.
        received.clear();

        app.startService(expandIntent("Podcast37554", Podcast37554_PlaylistManager.class));
        waitFor(received, b + "PLAYLIST_SAVED");
        // Sleeping 20 ms makes the saved file older than the 10 ms max age of the load that
        // follows, so that load is refused as STALE.
        Thread.sleep(20);
        app.startService(loadIntent("Podcast37554", Podcast37554_PlaylistManager.class, "Podcast37554_playlist.json", 10));
        notLoaded = waitFor(received, b + "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
        // The refusal is also kept as the status the manager reports.
        assertEquals(PlaylistStatus.STALE, Podcast37554_PlaylistManager.readStatus(app));
    }

    @Test
    public void anExpansionAfterACancelEndsCancelledOnce() throws Exception {
        String b = "com.cytabex.appssinhala.Podcast37554.PlaylistManager.broadcast.";
        List<Intent> received = host.record(b + "ERROR", b + "PLAYLIST_SAVED");
        // The cancel arrives before any expansion has started.
        app.startService(new Intent(Podcast37554_PlaylistManager.ACTION_CANCEL, null, app, Podcast37554_PlaylistManager.class));
        app.startService(expandIntent("Podcast37554", Podcast37554_PlaylistManager.class));
        // Handled after the expansion, so its broadcast comes after all of the expansion's.
        app.startService(new Intent("com.cytabex.appssinhala.Podcast37554.PlaylistManager.action.SAVE", null, app,
                Podcast37554_PlaylistManager.class).putExtra(EXTRA + "FILENAME", "Podcast37554_playlist.json"));
        waitFor(received, b + "PLAYLIST_SAVED");
        // Exactly two broadcasts are recorded: one ERROR for the cancelled expansion and the SAVED
        // from the explicit save. So the expansion did not save, despite SAVE_AFTER_EXPANDING, and
        // did not report a second error.
        assertEquals(2, received.size());
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }
}
