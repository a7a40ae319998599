/*
 * Robolectric tests of the audio cache service and the services it starts: downloads through the
 * file downloader, cancel, delete, error reporting, saving and loading the cache map file, merging
 * another map in, and evicting old files past the cache size. A local HTTP server on a free port
 * serves one fixed 3000-byte body under several paths and counts every fetch; one path pauses
 * after 1000 bytes until the test releases it. Each started service intent is taken from the
 * shadow application and run by hand, first on the service's own looper and then on the main
 * looper. Every local broadcast of the listed actions is recorded in order for the assertions.
 */
package com.mivorio.dev842139.app976894;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Prefixes of the action and extra names the services use, so the tests can build the full
     * names.
     */
    private static final String P = "com.mivorio.dev842139.app976894.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    private static final String DOWNLOADER = P + "FileDownloader.broadcast.";
    /**
     * The body is sent in two writes, 1000 bytes and then the remaining 2000, so the slow path can
     * stop between them.
     */
    private static final byte[] BODY = new byte[3000];

    private HttpServer server;
    /**
     * Counts requests on every path, so a test can prove that a cached track was not fetched
     * again.
     */
    private final AtomicInteger fetches = new AtomicInteger();
    /**
     * started opens once the slow response has sent its first 1000 bytes; release lets it send the
     * rest.
     */
    private final CountDownLatch started = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);
    private Application app;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService cache;
    private final List<Intent> received = new ArrayList<>();
    /**
     * Appends each matching broadcast in the order it arrives; actions() turns them into their
     * action names.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", ex -> send(ex, 200, "audio/mpeg", false));
        server.createContext("/slow.mp3", ex -> send(ex, 200, "audio/mpeg", true));
        server.createContext("/page.html", ex -> send(ex, 200, "text/html", false));
        server.createContext("/missing.mp3", ex -> send(ex, 404, "audio/mpeg", false));
        server.start();
        // background deletes run at once; their results still go through the main looper
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = RuntimeEnvironment.getApplication();
        // the broadcast manager is a static singleton: drop the receivers (cache services of
        // earlier tests among them) that would answer this test's broadcasts
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(CACHE + "DOWNLOADING", CACHE + "DOWNLOADED", CACHE + "ERROR",
                CACHE + "ALREADY_IN_CACHE", CACHE + "DELETED", DOWNLOADER + "DOWNLOADING",
                DOWNLOADER + "PROGRESS", DOWNLOADER + "DOWNLOADED")) {
            filter.addAction(action);
        }
        // A filter must list every category a broadcast carries, so the default category is added
        // for the services' broadcasts to match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // The service is destroyed and the server stopped with no delay, so the next test starts
        // with a new service and a new port.
        controller.destroy();
        server.stop(0);
    }

    private void send(HttpExchange ex, int code, String type, boolean slow) throws IOException {
        fetches.incrementAndGet();
        ex.getResponseHeaders().set("Content-Type", type);
        // The full length is declared even for the 404, so an error answer still carries the same
        // body.
        ex.sendResponseHeaders(code, BODY.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(BODY, 0, 1000);
            out.flush();
            if (slow) {
                // Reached only after the flush, so the client already holds 1000 bytes when the
                // test is told the download has started.
                started.countDown();
                release.await(10, TimeUnit.SECONDS);
            }
            out.write(BODY, 1000, BODY.length - 1000);
        } catch (InterruptedException e) {
            // The handler may throw only IOException, so an interrupt while waiting is wrapped in
            // one.
            throw new IOException(e);
        }
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    /**
     * The private looper that the intent service hands its intents to; idling it runs the queued
     * work on demand.
     */
    private static Looper looperOf(Service service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    /** Starts the service the app asked for last, as Android would, and waits until it is done. */
    private <T extends Service> ServiceController<T> run(Class<T> type) {
        // Takes the oldest start that has not been handled yet and checks that it is for the
        // expected service class.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Start id 1 queues the intent for the service's worker; draining its looper runs the
        // work, and draining the main looper then delivers the broadcasts and results that were
        // posted back.
        ServiceController<T> service = Robolectric.buildService(type, intent).create().startCommand(0, 1);
        shadowOf(looperOf(service.get())).idle();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private void download(String uri) {
        // queueDownload must accept the address before the downloader it starts is run.
        assertTrue(cache.queueDownload(uri));
        run(FileDownloader.class);
    }

    @Test
    public void downloadLandsInCacheWithNotificationAndAutoplay() {
        String uri = url("/track.mp3");
        // The play action is the autoplay request; once the download is done the service sends it,
        // so it shows up as the first broadcast the application sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("PLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        // While the download is queued, the service stays in the foreground under the download
        // notification id.
        assertTrue(cache.startDownload(uri, false, true, play));
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem(uri).state);

        run(FileDownloader.class);

        CacheItem item = cache.getCacheItem(uri);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        File file = new File(cache.getCachedPath(uri));
        assertEquals(new File(cache.getCacheDirectory()), file.getParentFile());
        assertEquals(BODY.length, file.length());
        assertTrue(actions().containsAll(Arrays.asList(DOWNLOADER + "DOWNLOADING", CACHE + "DOWNLOADING",
                DOWNLOADER + "PROGRESS", DOWNLOADER + "DOWNLOADED", CACHE + "DOWNLOADED")));
        // After the only download ends, the service leaves the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());
        assertEquals("PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    }

    @Test
    public void cachedTrackIsFetchedAgainOnlyWithOverwrite() {
        String uri = url("/track.mp3");
        download(uri);
        // Only the broadcasts of the second request are checked from here on.
        received.clear();

        assertTrue(cache.startDownload(uri, false, false, null));
        shadowOf(Looper.getMainLooper()).idle();

        // No service starts and the fetch count stays at 1: the service reports the file as
        // already cached and marks it READY.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(Arrays.asList(CACHE + "ALREADY_IN_CACHE"), actions());
        assertEquals(1, fetches.get());
        assertEquals(CacheItem.CacheState.READY, cache.getCacheItem(uri).state);
        assertTrue(shadowOf(cache).isForegroundStopped());

        // With the second argument true, the same address is fetched again, bringing the count to
        // 2.
        assertTrue(cache.startDownload(uri, true, false, null));
        run(FileDownloader.class);
        assertEquals(2, fetches.get());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);
    }

    @Test
    public void downloadIntoDirectoryIsNamedAfterUri() {
        // When TO_PATH names a directory, the file inside it takes the last path segment of the
        // address, here track.mp3.
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url("/track.mp3"))
                .putExtra(P + "extra.TO_PATH", app.getCacheDir().getPath()));
        run(FileDownloader.class);
        assertEquals(BODY.length, new File(app.getCacheDir(), "track.mp3").length());
    }

    @Test
    public void cancelStopsRunningDownload() throws InterruptedException {
        // This path holds its body after 1000 bytes, so the download is still running when it is
        // cancelled.
        String uri = url("/slow.mp3");
        assertTrue(cache.queueDownload(uri));
        Intent download = shadowOf(app).getNextStartedService();
        ServiceController<FileDownloader> downloader =
                Robolectric.buildService(FileDownloader.class, download).create().startCommand(0, 1);
        // Fails the test if the first 1000 bytes have not arrived within 10 seconds.
        assertTrue(started.await(10, TimeUnit.SECONDS));

        // cancelDownload starts the downloader again with a cancel intent, which is handed to the
        // same live service as start id 2, the way Android delivers a second start.
        cache.cancelDownload(uri);
        downloader.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // The rest of the body is released before the looper is idled; otherwise the download
        // thread would sit in the server's 10-second wait.
        release.countDown();
        // the download thread finishes, then handles the queued cancel
        shadowOf(looperOf(downloader.get())).idle();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(uri).state);
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getCachedPath(uri)).exists());
        // A cancelled download ends in CANCELLED with its partial file removed, and no ERROR is
        // broadcast for it.
        assertFalse(actions().contains(CACHE + "ERROR"));
    }

    @Test
    public void deleteRemovesCachedFile() {
        String uri = url("/track.mp3");
        download(uri);
        File file = new File(cache.getCachedPath(uri));
        assertTrue(file.exists());

        assertTrue(cache.deleteCache(uri));
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(file.exists());
        assertFalse(cache.isCached(uri));
        assertTrue(actions().contains(CACHE + "DELETED"));
    }

    @Test
    public void refusedContentTypeAndServerErrorEndInError() {
        // Both cases fail: the html path because of its content type, the other because of its 404
        // status. The error message names whichever applies, and no cache file is left behind.
        for (String path : new String[] {"/page.html", "/missing.mp3"}) {
            String uri = url(path);
            received.clear();
            download(uri);

            assertEquals(CacheItem.CacheState.ERROR, cache.getCacheItem(uri).state);
            // The error broadcast is the last one received for the address.
            Intent error = received.get(received.size() - 1);
            assertEquals(CACHE + "ERROR", error.getAction());
            String message = error.getStringExtra(P + "extra.ERROR_MESSAGE");
            assertTrue(message, message.contains(path.endsWith(".html") ? "text/html" : "404"));
            assertEquals(uri, error.getStringExtra(P + "extra.FILE"));
            assertFalse(new File(cache.getCachedPath(uri)).exists());
        }
    }

    @Test
    public void cacheMapIsSavedLoadedAndMerged() throws IOException {
        String uri = url("/track.mp3");
        // Chooses the map file; the loader then runs once against a file that does not exist yet.
        cache.selectCache("test_cache.dat");
        run(AudioCacheLoader.class);              // nothing saved yet
        download(uri);                            // the finished download saves the map
        ServiceController<AudioCacheSaver> saver = run(AudioCacheSaver.class);
        // The saver runs in the foreground under the cache notification id.
        assertEquals(R.id.audio_cache_notification, shadowOf(saver.get()).getLastForegroundNotificationId());
        assertTrue(app.getFileStreamPath("test_cache.dat").exists());

        // a new service loads it back from the file
        controller.destroy();
        // Drops the map held in the static registry under this name, so the new service reads the
        // file instead of reusing the map in memory.
        AudioCacheService.registerCache("test_cache.dat", null);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        cache = controller.get();
        cache.selectCache("test_cache.dat");
        run(AudioCacheLoader.class);
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getCacheItem(uri).state);

        // another cache file is merged in and deleted
        AudioCacheMap old = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        old.setStatus("http://old/track.mp3", CacheItem.CacheState.QUEUED);
        AudioCacheSaver.save(app, "old_cache.dat", old);
        cache.mergeAndDelete("old_cache.dat");
        run(AudioCacheLoader.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CacheItem.CacheState.QUEUED, cache.getCacheItem("http://old/track.mp3").state);
        assertTrue(cache.isCached(uri));
        assertFalse(app.getFileStreamPath("old_cache.dat").exists());
        // The merged file is gone, so asking again starts no loader.
        cache.mergeAndDelete("old_cache.dat");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void changeMadeWhileSavingIsSavedLater() throws IOException, InterruptedException {
        String uri = url("/track.mp3");
        cache.selectCache("saving_cache.dat");
        run(AudioCacheLoader.class);
        download(uri);                            // the finished download starts a save
        // The saver is run by hand: its looper is drained but the main looper is not, so the
        // service has not yet seen the end of this save.
        ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        shadowOf(looperOf(saver.get())).idle();   // written; its SAVED is not handled yet
        Thread.sleep(10);                         // the change comes later than the save's start
        cache.setItemStatus(uri, CacheItem.CacheState.PAUSED);
        shadowOf(Looper.getMainLooper()).idle();

        controller.destroy();                     // the last save writes the change
        run(AudioCacheSaver.class);
        controller = Robolectric.buildService(AudioCacheService.class).create();
        // Reads the file through the static loader, without the service, to see what the last save
        // wrote.
        assertEquals(CacheItem.CacheState.PAUSED,
                AudioCacheLoader.load(app, "saving_cache.dat").getStatus(uri));
    }

    @Test
    public void oldestFilesAreEvictedPastCacheSize() throws IOException {
        List<String> deleted = new ArrayList<>();
        // A cache size of 1 holds one 600 KB file but not two; the listener records each evicted
        // address followed by its success flag.
        AudioCacheMap map = new AudioCacheMap(1, (uri, path, success) -> deleted.add(uri + success));
        new File(map.getDirectory()).mkdirs();
        for (String uri : new String[] {"http://a/1.mp3", "http://a/2.mp3"}) {
            map.setFileName(uri, map.createFileName(uri));
            try (FileOutputStream out = new FileOutputStream(map.getPath(uri))) {
                out.write(new byte[600 * 1024]);
            }
            map.setCached(uri, true);
        }
        // Adding the second file evicts only the older one, whose delete succeeds.
        assertEquals(Arrays.asList("http://a/1.mp3true"), deleted);
        assertFalse(map.isCached("http://a/1.mp3"));
        assertFalse(new File(map.getPath("http://a/1.mp3")).exists());
        assertTrue(map.isCached("http://a/2.mp3"));
    }
}
