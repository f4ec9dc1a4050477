/*
 * Checks Playlist and its builder against a small RSS feed served from a local test server. A
 * builder holding a single podcast track, whose URI is the feed's URL, expands on build into one
 * item per feed episode. Each item takes its title, description, date, enclosure URL, duration and
 * author from the feed. Other tests cover which resource arrays are expandable, feed and cancel
 * failures, date parsing, a save-and-load round trip through PlaylistFile, and how next and
 * previous follow the repeat mode.
 */
package com.cytabex.appssinhala;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Each of the three episodes tests a case. The first has every field, including its own
     * author. The second has an unparseable date and no author, so it falls back to the channel
     * author. The third has an offset date and no duration.
     */
    static final String FEED = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
            + "<title>Test Cast</title><itunes:author>Host Name</itunes:author>"
            + "<item><title>One</title><description>First episode</description>"
            + "<pubDate>Tue, 03 Jun 2008 11:05:30 GMT</pubDate>"
            + "<enclosure url=\"http://podcasts.example.com/one.mp3\" type=\"audio/mpeg\" length=\"1\"/>"
            + "<itunes:duration>1:02:03</itunes:duration><itunes:author>Guest</itunes:author></item>"
            + "<item><title>Two</title><description>Second</description><pubDate>sometime</pubDate>"
            + "<enclosure url=\"http://podcasts.example.com/two.mp3\" type=\"audio/mpeg\" length=\"1\"/>"
            + "<itunes:duration>4:05</itunes:duration></item>"
            + "<item><title>Three</title><description>Third</description>"
            + "<pubDate>Wed, 4 Jun 2008 09:00:00 +0200</pubDate>"
            + "<enclosure url=\"http://podcasts.example.com/three.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
            + "</channel></rss>";

    private final Context context = RuntimeEnvironment.getApplication();
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        server = new TestServer().serve("/feed.xml", "application/rss+xml", FEED.getBytes(StandardCharsets.UTF_8));
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Builds a single track of type podcast whose URI is the feed at path. The part of the id
     * before the slash becomes the activity tag.
     */
    private Playlist.PlaylistBuilder feedBuilder(String path) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Podcast37553/test", "test");
        builder.detailActivityClassName = "com.cytabex.appssinhala.Podcast37553_Episode";
        return builder.setTrackData(new String[] {server.url(path)}, new String[] {"Feed"},
                new String[] {"The feed"}, new String[] {"podcast"});
    }

    @Test
    public void appArraysAreExpandableOthersNot() {
        assertTrue(Playlist.isExpandable(context, R.array.Podcast37553_track_types, R.array.Podcast37553_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Podcast37554_track_types, R.array.Podcast37554_track_files));
        // play_mode_values is passed as both the types and the files array, and it is not
        // expandable.
        assertFalse(Playlist.isExpandable(context, R.array.play_mode_values, R.array.play_mode_values));
    }

    @Test
    public void buildExpandsTheFeedIntoItsEpisodes() {
        Playlist playlist = feedBuilder("/feed.xml").build();
        assertEquals(3, playlist.size());
        assertEquals("Podcast37553", playlist.activityTag);

        AudioItem one = playlist.getItem(0);
        assertEquals("One", one.title);
        assertEquals("First episode", one.description);
        assertEquals("Tue, 03 Jun 2008 11:05:30 GMT", one.date);
        assertEquals("http://podcasts.example.com/one.mp3", one.uri);
        // 1:02:03 is 1*3600 + 2*60 + 3 = 3723 seconds.
        assertEquals(3723, one.durationSeconds);
        assertEquals("Guest", one.artist);
        // The channel title becomes the episode's album.
        assertEquals("Test Cast", one.album);
        assertTrue(one.isRemote());

        AudioItem two = playlist.getItem(1);
        // 4:05 is 4*60 + 5 = 245 seconds. The date "sometime" is kept as text even though it does
        // not parse.
        assertEquals(245, two.durationSeconds);
        assertNull(DateParser.parse(two.date));
        assertEquals("Host Name", two.artist);

        AudioItem three = playlist.getItem(2);
        assertEquals("Three", three.title);
        // An episode with no itunes:duration gets 0.
        assertEquals(0, three.durationSeconds);
        // An index past the end gives null.
        assertNull(playlist.getItem(3));
    }

    @Test
    public void feedErrorsAndCancelGiveNoPlaylist() {
        // A feed path the server does not serve makes build return null.
        assertNull(feedBuilder("/missing.xml").build());

        Playlist.PlaylistBuilder cancelled = feedBuilder("/feed.xml");
        cancelled.cancel();
        assertNull(cancelled.build());
        assertTrue(cancelled.isCancelled());
        // The cancelled build gives null, and the server's request counter records no request.
        assertEquals(0, server.requests.get());
    }

    @Test
    public void feedDatesParse() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        calendar.setTime(DateParser.parse("Tue, 03 Jun 2008 11:05:30 GMT"));
        assertEquals(2008, calendar.get(Calendar.YEAR));
        assertEquals(11, calendar.get(Calendar.HOUR_OF_DAY));
        Date offset = DateParser.parse("Wed, 4 Jun 2008 09:00:00 +0200");
        calendar.setTime(offset);
        // 09:00 at +0200 is 07:00 GMT.
        assertEquals(7, calendar.get(Calendar.HOUR_OF_DAY));
        // The day-name prefix is optional.
        assertNotNull(DateParser.parse("4 Jun 2008 09:00:00 GMT"));
        // An ISO-style date is not accepted, and null input gives null.
        assertNull(DateParser.parse("2008-06-04"));
        assertNull(DateParser.parse(null));
    }

    @Test
    public void savedPlaylistLoadsBackTheSame() throws Exception {
        Playlist playlist = feedBuilder("/feed.xml").build();
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.setCurrentIndex(1);
        long before = System.currentTimeMillis();
        // The time is taken before saving so that the stored timestamp can be checked to be no
        // earlier.
        new Playlist.PlaylistFile(playlist).save(context, "test_playlist.json");

        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.load(context, "test_playlist.json");
        assertTrue(file.timestamp >= before);
        Playlist loaded = file.toPlaylist(context);
        assertTrue(loaded.isSameAs(playlist));
        // isSameAs holds for the loaded copy while matches does not.
        assertFalse(loaded.matches(playlist));
        assertEquals(3, loaded.size());
        assertEquals("Three", loaded.getItem(2).title);
        assertEquals(3723, loaded.getItem(0).durationSeconds);
        // Repeat mode, current index and detail activity class survive the round trip along with
        // the items.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals("com.cytabex.appssinhala.Podcast37553_Episode", loaded.detailActivityClassName);
        assertEquals("Podcast37553", loaded.activityTag);
        assertEquals(1, loaded.getCurrentIndex());

        try {
            // Loading a name that was never saved must throw FileNotFoundException.
            new Playlist.PlaylistFile().load(context, "no_such_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            // missing file
        }
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = feedBuilder("/feed.xml").build();
        playlist.setCurrentIndex(2);
        // At the last of three items with repeat OFF, an automatic advance returns -1 and leaves
        // the index at 2.
        assertEquals(-1, playlist.next(Playlist.AdvanceTrigger.AUTOMATIC));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats the track on an automatic advance, but a manual next from the last
        // item still returns -1.
        assertEquals(2, playlist.next(Playlist.AdvanceTrigger.AUTOMATIC));
        assertEquals(-1, playlist.next(Playlist.AdvanceTrigger.MANUAL));

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps from 2 to 0, and previous from 0 then wraps back to 2.
        assertEquals(0, playlist.next(Playlist.AdvanceTrigger.AUTOMATIC));
        assertEquals(2, playlist.previous());

        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.setCurrentIndex(0);
        // With OFF, previous at the first item stays at 0.
        assertEquals(0, playlist.previous());
        assertEquals(1, playlist.next(Playlist.AdvanceTrigger.MANUAL));
    }
}
