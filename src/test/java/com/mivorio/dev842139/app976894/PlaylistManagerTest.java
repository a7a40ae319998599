/*
 * Runs each listed screen's playlist manager service, found by reflection from the screen name,
 * and checks which broadcasts it sends and what it leaves as the current playlist. setUp serves a
 * two-episode RSS feed from a local HttpServer and records each broadcast as a short string, so
 * that assertions compare plain lists. Each test drives the service through handle(), which builds
 * a service for one intent, handles it, then idles the main looper so that the queued local
 * broadcasts arrive before received is read. The current playlist is static state that the tests
 * read and set through the manager's static getCurrentPlaylist and setCurrentPlaylist.
 */
package com.mivorio.dev842139.app976894;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each screen's playlist manager, driven by its own intents on the screen's own arrays. Their
 * remote addresses reach a server on 127.0.0.1 through the HTTP proxy setting.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Manager classes are named P + screen + "_PlaylistManager" and their actions P + screen +
     * ".PlaylistManager.action.X", while extra keys (EXTRA) carry no screen name.
     */
    private static final String P = "com.mivorio.dev842139.app976894.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * The file the expand saves to and the loads read; unreadableFileEndsInErrorLoading writes it
     * through openFileOutput, so it sits in the app's private files.
     */
    private static final String FILE = "test_playlist.json";

    /**
     * "{0}" labels each run with its screen name.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Audio535918's list has no feed, so its screen never asks its manager to load or expand
        return Arrays.asList(new Object[][] {{"Audio536483"}, {"Audio536496"},
                {"Audio536498"}, {"Audio536513"}, {"Audio536515"}, {"Audio536519"}, {"Audio536523"}});
    }

    private final String screen;
    private Application app;
    private HttpServer server;
    /**
     * The server handler reads this field on every request, so a test can swap the body before
     * expanding, as malformedFeedEndsInErrorExpanding does.
     */
    private String feed;
    /**
     * Filled on the main thread by the receiver; tests clear it between phases so that each
     * assertion sees only the broadcasts of the latest intents.
     */
    private final List<String> received = new ArrayList<>();

    public PlaylistManagerTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        // One channel titled "Test cast" with author "Host" and two episodes;
        // expandSavesAndLoadsTheFeedsTracks expects these values on the expanded list and its
        // first episode.
        feed = "<?xml version=\"1.0\"?>"
                + "<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
                + "<title>Test cast</title><itunes:author>Host</itunes:author>"
                + "<item><title>Episode 1</title><description>One</description>"
                + "<enclosure url=\"http://media.invalid/ep1.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                + "<item><title>Episode 2</title>"
                + "<enclosure url=\"http://media.invalid/ep2.mp3\" type=\"audio/mpeg\" length=\"1\"/></item>"
                + "</channel></rss>";
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The "/" context answers every path with the feed, so whatever feed address a screen's
        // arrays hold gets the same body.
        server.createContext("/", exchange -> respond(exchange, feed));
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        app = RuntimeEnvironment.getApplication();
        // the broadcast manager is a static singleton: drop the receivers earlier tests left behind
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        IntentFilter filter = new IntentFilter();
        // An intent category missing from the filter makes the match fail, so the default category
        // is listed for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED",
                "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(P + screen + ".PlaylistManager.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                String action = intent.getAction();
                // For example, action "...PlaylistManager.broadcast.ERROR" with STATUS
                // "CANCELLED_EXPANDING" is recorded as "ERROR:CANCELLED_EXPANDING"; with no STATUS
                // only "ERROR" is kept.
                received.add(action.substring(action.lastIndexOf('.') + 1) + (status != null ? ":" + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // The proxy properties are global to the JVM; leaving them set would send later HTTP
        // requests to the stopped server.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    @Test
    public void expandSavesAndLoadsTheFeedsTracks() throws Exception {
        Playlist expanded = expand();
        // With SAVE_AFTER_EXPANDING set, the expanded broadcast is expected before the saved one.
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received);
        assertEquals(screen + "/playlist_0", expanded.id);
        assertEquals(screen, expanded.folder);
        assertTrue(expanded.getItem(0).isAsset());
        // every list here has one feed entry, which becomes the feed's two episodes
        assertEquals(array("types").length + 1, expanded.size());
        AudioItem episode = expanded.getItem(expanded.indexOfUri("http://media.invalid/ep1.mp3"));
        assertEquals("Episode 1", episode.title);
        assertEquals("Host", episode.artist);
        assertEquals("Test cast", expanded.title);

        received.clear();
        // A maximum age of 0 is expected to accept the saved file, whereas 1 ms after the sleep
        // below is expected to yield STALE.
        handle(load(FILE, 0));
        assertEquals(Arrays.asList("PLAYLIST_LOADED"), received);
        Playlist loaded = current();
        // The file round trip must give a new object that is the same list with the same items.
        assertTrue(loaded != expanded && loaded.isSameAs(expanded) && loaded.hasSameItems(expanded));
        assertEquals(expanded.getItem(1).title, loaded.getItem(1).title);
    }

    @Test
    public void loadReportsStaleAndMissingFiles() throws Exception {
        expand();
        received.clear();
        // Makes the saved file at least 20 ms old, so the 1 ms limit in the next load is exceeded.
        Thread.sleep(20);
        handle(load(FILE, 1));
        // A missing file ends in a not-loaded broadcast with status NOT_FOUND rather than an
        // exception.
        handle(load("missing.json", 0));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:STALE", "PLAYLIST_NOT_LOADED:NOT_FOUND"), received);
    }

    @Test
    public void unreadableFileEndsInErrorLoading() throws Exception {
        // The file exists but cannot be parsed as a playlist, and no expand has run first.
        try (OutputStream out = app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
        }
        handle(load(FILE, 0));
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED:ERROR_LOADING"), received);
    }

    @Test
    public void expandAfterCancelReportsCancelledOnce() throws Exception {
        // Seeds a current playlist with the screen's name before the expand intent is queued.
        call("setCurrentPlaylist",
                new Playlist.PlaylistBuilder(screen + "/playlist_0", null).build());
        // create() alone queues nothing; the expand intent is handled only by handleIntent below,
        // after the cancel.
        IntentServiceController<? extends IntentService> manager = Robolectric.buildIntentService(
                Class.forName(P + screen + "_PlaylistManager").asSubclass(IntentService.class), expandIntent()).create();
        // the cancel reaches onStartCommand before the queued expand is handled
        manager.get().onStartCommand(new Intent(P + screen + ".PlaylistManager.action.CANCEL"), 0, 1);
        // After the cancel, the expand is expected to send only the cancelled error, with no
        // expanded or saved broadcast.
        manager.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("ERROR:CANCELLED_EXPANDING"), received);
    }

    @Test
    public void malformedFeedEndsInErrorExpanding() throws Exception {
        // An HTML page is no RSS feed, so the expand is expected to fail with ERROR_EXPANDING and
        // send nothing else.
        feed = "<html><body>gone</body></html>";
        expand();
        assertEquals(Arrays.asList("ERROR:ERROR_EXPANDING"), received);
    }

    /** Expands the screen's arrays as the screen does, saving the result. */
    private Playlist expand() throws Exception {
        // Named and owned as the screen names its list, so the manager's ids and folder come out
        // as the first test asserts.
        Playlist.PlaylistBuilder seed = new Playlist.PlaylistBuilder(app);
        seed.name = screen + "/playlist_0";
        seed.ownerName = P + screen;
        call("setCurrentPlaylist", seed.build());
        handle(expandIntent());
        return current();
    }

    private Intent expandIntent() {
        Intent intent = new Intent(P + screen + ".PlaylistManager.action.EXPAND");
        for (String name : new String[] {"files", "titles", "descriptions", "types"}) {
            // Every array maps to an extra named after it in upper case, except "types", whose
            // extra is TRACK_TYPES_RES_ID.
            String extra = "types".equals(name) ? "TRACK_TYPES" : name.toUpperCase();
            intent.putExtra(EXTRA + extra + "_RES_ID", arrayId(name));
        }
        intent.putExtra(EXTRA + "FILENAME", FILE);
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        return intent;
    }

    private int arrayId(String name) {
        // For example "Audio536483_track_files"; getIdentifier returns 0 when the screen has no
        // such array.
        return app.getResources().getIdentifier(screen + "_track_" + name, "array", app.getPackageName());
    }

    private String[] array(String name) {
        return app.getResources().getStringArray(arrayId(name));
    }

    private Intent load(String filename, long maxAge) {
        Intent intent = new Intent(P + screen + ".PlaylistManager.action.LOAD");
        intent.putExtra(EXTRA + "FILENAME", filename);
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
        return intent;
    }

    private void handle(Intent intent) throws Exception {
        // A new service instance is built for each intent, so no instance state carries between
        // calls.
        Robolectric.buildIntentService(Class.forName(P + screen + "_PlaylistManager").asSubclass(IntentService.class),
                intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Playlist current() throws Exception {
        return (Playlist) call("getCurrentPlaylist");
    }

    private Object call(String name, Object... args) throws Exception {
        Class<?> manager = Class.forName(P + screen + "_PlaylistManager");
        // Only two shapes are looked up: no parameters, or a single Playlist parameter.
        Method method = args.length == 0 ? manager.getDeclaredMethod(name)
                : manager.getDeclaredMethod(name, Playlist.class);
        method.setAccessible(true);
        // A null receiver works only because the manager methods called here are static.
        return method.invoke(null, args);
    }

    private static void respond(HttpExchange exchange, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length given is the byte count of the UTF-8 body, not its character count; closing
        // the body stream completes the exchange.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
