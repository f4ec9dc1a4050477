/*
 * Exercises AudioCacheService under Robolectric against a local TestServer. setUp serves four
 * paths, starts the service through ServiceHost and records its broadcasts; each test then calls
 * the bound service directly and waits for the broadcast or state it expects. The tests cover a
 * first and a repeated download, an HTML answer, cancelling a held transfer, deleting, and saving
 * and reloading cache files in a fresh instance. The last test checks AudioCacheMap rules on their
 * own. tearDown releases the gate before it shuts down the host and the server.
 */
package com.cytabex.appssinhala;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * The first track's exact bytes are kept so the downloaded file can be compared with them byte
     * for byte.
     */
    private final byte[] first = TestServer.bytes(100000, 1);
    /**
     * Holds back the slow.mp3 response until a test opens it.
     */
    private final CountDownLatch gate = new CountDownLatch(1);
    private TestServer server;
    private ServiceHost host;
    private List<Intent> received;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        server = new TestServer()
                .serve("/first.mp3", "audio/mpeg", first)
                .serve("/second.mp3", "audio/mpeg", TestServer.bytes(5000, 2))
                .serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes())
                .serve("/slow.mp3", "audio/mpeg", 200, TestServer.bytes(400000, 3), gate);
        host = new ServiceHost();
        // Every action the service or its helpers may send is recorded in arrival order, so tests
        // can check both that a broadcast came and that it came before another.
        received = host.record(AudioCacheService.BROADCAST_DOWNLOADING,
                AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_ALREADY_IN_CACHE,
                AudioCacheService.BROADCAST_DELETED, AudioCacheService.BROADCAST_ERROR,
                AudioCacheService.BROADCAST_LOADED, "com.cytabex.appssinhala.AudioCacheSaver.broadcast.SAVED", "com.cytabex.appssinhala.AudioCacheSaver.broadcast.ERROR", "com.cytabex.appssinhala.AudioCacheLoader.broadcast.FILE_NOT_FOUND", "com.cytabex.appssinhala.AudioCache.broadcast.SAVED");
        // Tests call this instance directly through its binder instead of sending intents.
        cache = bound(host.service(AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // Opened first so a response still held by the gate can finish before the host and the
        // server shut down.
        gate.countDown();
        host.shutdown();
        server.close();
    }

    @SuppressWarnings("unchecked")
    private static AudioCacheService bound(AudioCacheService service) {
        // The binder holds the service only weakly; the host keeps it alive, so get() returns the
        // instance for the length of a test.
        return ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).serviceReference.get();
    }

    /**
     * Blocks until the recorded list holds the action, then returns that intent.
     */
    private Intent waitForBroadcast(final String action) {
        host.waitFor(action, () -> ServiceHost.find(received, action) != null);
        return ServiceHost.find(received, action);
    }

    @Test
    public void downloadFetchesIntoTheCacheOnce() throws Exception {
        String uri = server.url("/first.mp3");
        assertTrue(cache.download(uri, false));
        Intent downloaded = waitForBroadcast(AudioCacheService.BROADCAST_DOWNLOADED);
        Intent downloading = ServiceHost.find(received, AudioCacheService.BROADCAST_DOWNLOADING);
        assertNotNull(downloading);
        // DOWNLOADING must have been received before DOWNLOADED.
        assertTrue(received.indexOf(downloading) < received.indexOf(downloaded));

        String path = downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // The path in the broadcast must match getFilePath and lie inside the cache directory.
        assertEquals(cache.getFilePath(uri), path);
        assertTrue(path.startsWith(cache.getCacheDirectory()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.Status.DOWNLOADED, cache.getStatus(uri));
        assertArrayEquals(first, Files.readAllBytes(new File(path).toPath()));

        // A second request for a cached URI still returns true but answers ALREADY_IN_CACHE; a
        // server request count of 1 shows nothing was fetched again.
        assertTrue(cache.download(uri, false));
        waitForBroadcast(AudioCacheService.BROADCAST_ALREADY_IN_CACHE);
        assertEquals(1, server.requests.get());
        // A request that downloads nothing leaves no download notification behind.
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void htmlAnswerEndsInErrorAndKeepsNothing() {
        String uri = server.url("/page.mp3");
        cache.download(uri, false);
        Intent error = waitForBroadcast(AudioCacheService.BROADCAST_ERROR);
        // The error text names the served content type, here text/html.
        assertTrue(error.getStringExtra(AudioCacheService.EXTRA_FILE).contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, cache.getStatus(uri));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        // Neither the final file nor its ".part" temporary may be left behind.
        assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
    }

    @Test
    public void cancelStopsARunningDownloadAndRemovesThePartialFile() {
        final String uri = server.url("/slow.mp3");
        cache.download(uri, false);
        // Waiting for DOWNLOADING makes the cancel hit a transfer that has already started.
        waitForBroadcast(AudioCacheService.BROADCAST_DOWNLOADING);
        cache.cancelDownload(uri);
        // The cancel and any service starts it queued run before gate.countDown() lets the held
        // response continue, so the download meets the cancel mid-transfer.
        host.runStartedServices();
        gate.countDown();
        host.waitFor("cancelled", () -> cache.getStatus(uri) == CacheItem.Status.CANCELLED);
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertFalse(new File(cache.getFilePath(uri) + ".part").exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() {
        String uri = server.url("/second.mp3");
        cache.download(uri, false);
        String path = waitForBroadcast(AudioCacheService.BROADCAST_DOWNLOADED)
                .getStringExtra(AudioCacheService.EXTRA_TO_PATH);

        // deleteCache returns true, and the DELETED broadcast carries the original URI as
        // EXTRA_FROM_URI.
        assertTrue(cache.deleteCache(uri));
        Intent deleted = waitForBroadcast(AudioCacheService.BROADCAST_DELETED);
        assertEquals(uri, deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));
    }

    @Test
    public void savedCacheLoadsBackInAFreshServiceAndMergesAnother() throws Exception {
        final String a = server.url("/a.mp3");
        final String b = server.url("/b.mp3");
        // A second cache file, saved when the service switches away from it.
        cache.setCurrentCache("other.dat");
        // b is recorded only in other.dat, never in main.dat.
        cache.setProgressAndStatus(b, 7000, CacheItem.Status.STOPPED);
        cache.setCurrentCache("main.dat");
        waitForBroadcast("com.cytabex.appssinhala.AudioCache.broadcast.SAVED");
        // Cleared so the next wait matches only the save that follows, not this one.
        received.clear();

        // A change made later than that save (the service compares wall-clock milliseconds).
        Thread.sleep(5);
        cache.setProgressAndStatus(a, 42000, CacheItem.Status.PAUSED);
        AudioCacheService.requestSave(RuntimeEnvironment.getApplication(), cache);
        waitForBroadcast("com.cytabex.appssinhala.AudioCache.broadcast.SAVED");
        // After this save and stop, main.dat on disk is the only source the fresh instance can
        // load a from.
        host.stop(AudioCacheService.class);

        // A new process: nothing registered, the cache comes from its file.
        AudioCacheService.registerMap("main.dat", null);
        AudioCacheService.registerMap("other.dat", null);
        received.clear();
        final AudioCacheService fresh = bound(host.service(AudioCacheService.class));
        fresh.setCurrentCache("main.dat");
        waitForBroadcast(AudioCacheService.BROADCAST_LOADED);
        assertEquals(CacheItem.Status.PAUSED, fresh.getStatus(a));
        assertEquals(42000, fresh.getProgress(a));
        // b reads -1, the value for an unknown key, because it was never stored in main.dat.
        assertEquals(-1, fresh.getProgress(b));

        final File other = RuntimeEnvironment.getApplication().getFileStreamPath("other.dat");
        assertTrue(other.exists());
        fresh.mergeFromCache("other.dat");
        // The wait polls for both effects of the merge: b's progress from other.dat and the
        // removal of that file; the asserts after it show that a is left as it was.
        host.waitFor("merge", () -> fresh.getProgress(b) == 7000 && !other.exists());
        assertEquals(CacheItem.Status.STOPPED, fresh.getStatus(b));
        assertEquals(42000, fresh.getProgress(a));
    }

    @Test
    public void mapRules() throws Exception {
        final List<String> changes = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(4, null);
        map.statusListener = (key, status) -> changes.add(key + "=" + status);
        // An unknown key reads as status NONE, progress -1 and an empty path, and is not
        // contained.
        assertEquals(CacheItem.Status.NONE, map.getStatus("x"));
        assertEquals(-1, map.getProgress("x"));
        assertEquals("", map.getFilePath("x"));
        assertFalse(map.contains("x"));

        map.setStatus("x", CacheItem.Status.QUEUED);
        // Setting the same status twice notifies the listener only once, while the first set
        // already adds the key.
        map.setStatus("x", CacheItem.Status.QUEUED);
        assertEquals(1, changes.size());
        assertTrue(map.contains("x"));

        // Cached only once kept and its file is there.
        File file = File.createTempFile("cache", ".mp3");
        // A path alone is not enough for isCached; keep must be set as well.
        map.setPath("x", file.getPath());
        assertFalse(map.isCached("x"));
        map.setKeep("x", true);
        assertTrue(map.isCached("x"));
        file.delete();
        // Deleting the file makes isCached false again even though keep is still set.
        assertFalse(map.isCached("x"));

        // The other map wins where both hold a key.
        AudioCacheMap other = new AudioCacheMap(4, null);
        other.setProgress("x", 900, CacheItem.Status.PAUSED);
        other.setProgress("y", 5);
        // x takes other's PAUSED status and 900 progress, and y, absent before the merge, is added
        // with progress 5.
        map.mergeFrom(other);
        assertEquals(CacheItem.Status.PAUSED, map.getStatus("x"));
        assertEquals(900, map.getProgress("x"));
        assertEquals(5, map.getProgress("y"));
    }
}
