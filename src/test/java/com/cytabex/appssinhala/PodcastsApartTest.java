/*
 * Checks that the two podcast screens, though they share one audio service, keep separate
 * playlists, saved files and playing status. It plays from the first screen and opens the second.
 * It then plays there and checks that the first manager's playlist is unchanged.
 */
package com.cytabex.appssinhala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PodcastsApartTest {

    private AppHost app;

    @Before
    public void setUp() throws Exception {
        app = new AppHost();
    }

    @After
    public void tearDown() {
        app.close();
    }

    @Test
    public void bothScreensUsedInTurnKeepTheirOwnPlaylists() {
        // Fetches the single audio service both screens use, so the waits read the instance the
        // screens drive.
        final AudioService audio = app.services.service(AudioService.class);
        AndromoActivity first = app.launch(Podcast37553.class);
        first.findViewById(R.id.play).performClick();
        app.services.waitFor("playing", () -> audio.isPlaying());

        AndromoActivity second = app.launch(Podcast37554.class);
        assertEquals("Episode 3 of podcast 37554", ((TextView) AppHost.row(second, 0).findViewById(R.id.row_title)).getText());
        // Playback belongs to the first podcast, so the second list's row 0 must not show Playing.
        assertFalse(AppHost.rowStatus(second, 0).contains("Playing"));
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("Podcast37553_playlist.json").exists());
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("Podcast37554_playlist.json").exists());
        // Each manager tags its playlist with its own activity name, which shows that neither
        // overwrote the other.
        assertEquals("Podcast37553", Podcast37553_PlaylistManager.getCurrentPlaylist().activityTag);
        assertEquals("Podcast37554", Podcast37554_PlaylistManager.getCurrentPlaylist().activityTag);

        second.findViewById(R.id.play).performClick();
        // isPlaying already held from the first screen. The URI check waits until the second
        // podcast's episode is the one playing.
        app.services.waitFor("second playing", () -> audio.isPlaying()
                && audio.getCurrentItem().uri.equals("http://podcasts.example.com/37554/episode-3.wav"));
        assertEquals("Playing", AppHost.rowStatus(second, 0));
        // After the second podcast takes over the player, the first manager must still hold its
        // own episodes.
        assertEquals("Episode 3 of podcast 37553", Podcast37553_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }
}
