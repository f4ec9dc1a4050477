/*
 * Drives AudioService through Robolectric's shadow MediaPlayer, which has a duration registered
 * for each URI, and checks the service's state, position and broadcasts. Each test sets a playlist
 * on the service and sends action intents through send, so the service handles each one at once.
 * It then advances the paused main looper with play to let playback time pass. The ServiceHost
 * built in setUp supplies the service, takes binds to AudioCacheService and records four broadcast
 * kinds in received, which the tests read in order.
 */
package com.cytabex.appssinhala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String A = "http://podcasts.example.com/a.mp3";
    private static final String B = "http://podcasts.example.com/b.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private AudioService audio;
    private List<Intent> received;

    @Before
    public void setUp() {
        // MediaInfo takes a duration and a preparation delay in milliseconds. A lasts 10 s and B
        // lasts 5 s, and each becomes prepared 100 ms after preparing starts.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(10000, 100));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(5000, 100));
        host = new ServiceHost();
        // AudioCacheService is registered for binding before AudioService is obtained, so binds to
        // it can be answered.
        host.serveBinding(AudioCacheService.class);
        audio = host.service(AudioService.class);
        received = host.record(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_ERROR, AudioService.BROADCAST_POSITION_CHANGED);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /**
     * Track i gets the title "Track i", which is also used as its description, and every track
     * gets the type remote.
     */
    static Playlist playlist(String... uris) {
        String[] titles = new String[uris.length];
        String[] types = new String[uris.length];
        for (int i = 0; i < uris.length; i++) {
            titles[i] = "Track " + i;
            types[i] = "remote";
        }
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Test/list", "list");
        return builder.setTrackData(uris, titles, titles, types).build();
    }

    /**
     * A negative index leaves the track-index extra off. runStartedServices makes the service act
     * on the intent before send returns, and checks made straight after, such as isPaused, rely on
     * that.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        if (index >= 0) {
            intent.putExtra(AudioService.EXTRA_TRACK_INDEX, index);
        }
        app.startService(intent);
        host.runStartedServices();
    }

    private void waitForState(final AudioService.PlaybackState state) {
        host.waitFor(state.name(), () -> audio.getState() == state);
    }

    /**
     * Advances the main looper's clock by millis and runs the tasks that fall due, so the shadow
     * player's position and completion move forward.
     */
    private static void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesAdvancesAndStops() {
        audio.setPlaylist(playlist(A, B));
        send(audio.getPlayAction(), 0);
        waitForState(AudioService.PlaybackState.Playing);
        List<Intent> states = new ArrayList<>();
        for (Intent intent : received) {
            if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                states.add(intent);
            }
        }
        // The first two state broadcasts must be Preparing and then Playing, in that order.
        assertEquals("Preparing", states.get(0).getStringExtra(AudioService.EXTRA_STATE));
        assertEquals("Playing", states.get(1).getStringExtra(AudioService.EXTRA_STATE));
        AudioItem item = states.get(1).getParcelableExtra(AudioService.EXTRA_CURRENT_ITEM);
        assertEquals(A, item.uri);
        assertTrue(audio.isStreaming());

        play(2000);
        int position = audio.getPosition();
        // The window around 2000 leaves slack for timing such as the 100 ms preparation delay.
        assertTrue(position >= 1900 && position <= 2200);
        assertEquals(10000, audio.getDuration());
        assertTrue(ServiceHost.find(received, AudioService.BROADCAST_POSITION_CHANGED) != null);

        send(audio.getPauseAction(), -1);
        assertTrue(audio.isPaused());
        play(3000);
        // While paused, 3 s of looper time must not move the position by more than 50 ms.
        assertEquals(position, audio.getPosition(), 50);
        send(audio.getPlayAction(), 0);
        assertTrue(audio.isPlaying());
        assertEquals(position, audio.getPosition(), 50);

        // Cleared so that the track-changed broadcast found next can only come from the next
        // action.
        received.clear();
        send(audio.getNextAction(), -1);
        Intent trackChanged = ServiceHost.find(received, AudioService.BROADCAST_TRACK_CHANGED);
        assertEquals(1, trackChanged.getIntExtra(AudioService.EXTRA_TRACK_INDEX, -1));
        waitForState(AudioService.PlaybackState.Playing);
        assertEquals(1, audio.trackIndex);
        assertEquals(B, audio.getCurrentItem().uri);

        send(audio.getStopAction(), -1);
        assertTrue(audio.isStopped());
        // A stopped service reports -1 as its position, not 0.
        assertEquals(-1, audio.getPosition());
    }

    @Test
    public void endOfTheLastTrackFollowsTheRepeatMode() {
        audio.setPlaylist(playlist(A, B));
        send(audio.getPlayAction(), 1);
        waitForState(AudioService.PlaybackState.Playing);
        // 6000 ms runs past B's 5000 ms length, so the last track completes. With the repeat mode
        // left as set by the playlist, the service stops instead of wrapping.
        play(6000);
        assertTrue(audio.isStopped());

        audio.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(audio.getPlayAction(), 1);
        waitForState(AudioService.PlaybackState.Playing);
        // With ALL_TRACKS, the end of B wraps to index 0, which then prepares and plays A.
        play(6000);
        waitForState(AudioService.PlaybackState.Playing);
        assertEquals(0, audio.trackIndex);
        assertEquals(A, audio.getCurrentItem().uri);
    }

    @Test
    public void failingMediaEndsStoppedWithAnError() {
        String broken = "http://podcasts.example.com/broken.mp3";
        // The shadow player throws this IOException when the broken URI is set as data source, and
        // its message must reach the error broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken), new IOException("unreachable"));
        audio.setPlaylist(playlist(broken));
        send(audio.getPlayAction(), 0);
        Intent error = ServiceHost.find(received, AudioService.BROADCAST_ERROR);
        assertEquals("unreachable", error.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
        assertTrue(audio.isStopped());
    }

    @Test
    public void aCachedTrackPlaysFromItsFile() throws Exception {
        try (TestServer server = new TestServer().serve("/c.mp3", "audio/mpeg", TestServer.bytes(3000, 7))) {
            String uri = server.url("/c.mp3");
            AudioCacheService cache = host.service(AudioCacheService.class);
            List<Intent> cacheEvents = host.record(AudioCacheService.BROADCAST_DOWNLOADED);
            // The download's end is detected only by the downloaded broadcast, so the test waits
            // for it before going on.
            cache.download(uri, false);
            host.waitFor("download", () -> !cacheEvents.isEmpty());
            // The cached file's path is a new data source for the shadow player, so it needs its
            // own media info: 3000 ms with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.getFilePath(uri)),
                    new ShadowMediaPlayer.MediaInfo(3000, 0));

            audio.setPlaylist(playlist(uri));
            send(audio.getPlayAction(), 0);
            waitForState(AudioService.PlaybackState.Playing);
            // The same URI now plays from the cached file rather than by streaming.
            assertTrue(audio.isPlayingLocalFile());
            assertFalse(audio.isStreaming());
        }
    }
}
