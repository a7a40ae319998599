/*
 * Each test opens one screen, drives it through row taps, row context menus and option menu items,
 * then checks the audio service's playback, the cache service's items, and the dialogs, toasts and
 * started activities. Service start intents are collected from the shadow application and handed
 * by hand to services created in setup, so the test decides when each one runs. waitFor repeats
 * that hand-off together with the main looper until a condition holds, which covers work done on
 * background threads. One local HTTP server answers every path with a status page, an RSS feed or
 * audio bytes, and it can drop connections or hold its answers. Setup creates the cache service
 * before the audio service and registers both so that binds return these instances.
 */
package com.mivorio.dev842139.app976894;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Every job of the audio screens, run on each screen as started from its intent. The services run
 * for real (started intents are handed to them); remote tracks, feeds and stream status pages are
 * served on 127.0.0.1 through the HTTP proxy setting the screens' remote addresses rely on.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * Once the tags are stripped this is a status line with seven fields: 12 current, 1 online, 30
     * peak, 100 max and 8 unique listeners, bitrate 128, and the title "Morning show". The
     * live-stream test looks for 12, 8 and the title.
     */
    private static final String STATUS_PAGE = "<html><body>12,1,30,100,8,128,Morning show</body></html>";

    /**
     * Each run is named after its screen class, the first parameter.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        return Arrays.asList(new Object[][] {
                // screen, whether its list is expanded from a feed
                {Audio535918.class, false},
                {Audio536515.class, true},
                {Audio536498.class, true},
                {Audio536513.class, true},
                {Audio536519.class, true},
                {Audio536483.class, true},
                {Audio536523.class, true},
                {Audio536496.class, true},
        });
    }

    private final Class<? extends Activity> screenClass;
    private final boolean expandable;

    private HttpServer server;
    private Application app;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private ActivityController<? extends Activity> controller;
    private Activity activity;
    /** Every service intent the app started, in order. */
    private final List<Intent> started = new ArrayList<>();
    /** What the stream server's status page (7.html) says. */
    private String statusPage = STATUS_PAGE;
    /** Makes the server drop connections, as an unreachable one. */
    private boolean serverDown;
    /** While set, the server holds its answers until it is counted down. */
    private volatile CountDownLatch hold;
    /** The paths the server was asked for. */
    private final List<String> requested = new CopyOnWriteArrayList<>();
    /** The one live downloader, as Android runs an IntentService. */
    private ServiceController<FileDownloader> downloader;
    /**
     * Incremented for each start, so every start handed to the downloader gets a new start id.
     */
    private int downloaderStarts;

    public AudioScreensTest(Class<? extends Activity> screenClass, boolean expandable) {
        this.screenClass = screenClass;
        this.expandable = expandable;
    }

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The root context matches every path, so this one handler answers all requests.
        server.createContext("/", this::serve);
        server.start();
        // These standard Java proxy properties send every plain HTTP connection to this server
        // whatever its host, so addresses such as media.invalid are answered here.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));

        app = RuntimeEnvironment.getApplication();
        // the broadcast manager is a static singleton: drop the receivers of earlier tests' screens
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // the cache maps outlive a test in a static registry
        AudioCacheService.registerCache("audio_cache.dat", null);
        // Every media player reports a 60000 ms duration with no preparation delay, which the
        // screens show as "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // the cache service first: the audio service binds to it when it is created
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // A bind made with this intent gets the binder of the cache service created just above.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(null));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Binds made with this START intent get the audio service created here.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.mivorio.dev842139.app976894.audio.action.START", null, app, AudioService.class),
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    @After
    public void tearDown() {
        if (downloader != null) downloader.destroy();
        // Clears the file-descriptor mapping and the tags the asset test set up.
        DataSource.reset();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        // The connection is closed with no answer, so the client's request fails with an
        // IOException, which the status-page reader reports as unreachable.
        if (serverDown) {
            exchange.close();
            return;
        }
        String path = exchange.getRequestURI().getPath();
        requested.add(path);
        try {
            // While a latch is set, requests wait for it for at most 10 seconds before being
            // answered.
            if (hold != null) hold.await(10, TimeUnit.SECONDS);
        }
        catch (InterruptedException e) {
            throw new IOException(e);
        }
        String body;
        String type = "audio/mpeg";
        // The status page path that the stream task builds from the stream's protocol, host and
        // port.
        if (path.endsWith("/7.html")) {
            body = statusPage;
            type = "text/html";
        }
        else if (path.contains("feed")) {
            // One item whose mp3 enclosure becomes the "Feed episode" row that the refresh test
            // looks for.
            body = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Feed</title>"
                    + "<item><title>Feed episode</title><description>From the feed</description>"
                    + "<enclosure url=\"http://media.invalid/feed/episode.mp3\" type=\"audio/mpeg\"/></item>"
                    + "</channel></rss>";
            type = "application/rss+xml";
        }
        else {
            // Every other path gets a short body naming the path, served as audio.
            body = "ID3 audio bytes of " + path;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    // Plumbing

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Hands the intents the app started to the services, until none is left (binds are listed too). */
    private void runServices() {
        // Idles first, so any start the main thread still has pending is issued before the queue
        // is read.
        idle();
        Intent intent;
        // Starts come out one at a time in the order they were made; a start issued while one is
        // handled joins the same loop.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            started.add(intent);
            if (name.equals(AudioService.class.getName())) {
                audioService.onStartCommand(intent, 0, 0);
            }
            else if (name.equals(AudioCacheService.class.getName()) && intent.getAction() != null) {
                cacheService.onStartCommand(intent, 0, 0);
            }
            else if (name.equals(FileDownloader.class.getName())) {
                // starts go to onStartCommand here; onHandleIntent runs them in order on its thread
                if (downloader == null) downloader = Robolectric.buildService(FileDownloader.class).create();
                // One downloader is built per test and reused, so a cancel reaches the same
                // instance that holds the running download.
                downloader.get().onStartCommand(intent, 0, ++downloaderStarts);
            }
            else if (name.endsWith("_PlaylistManager")) {
                try {
                    Robolectric.buildIntentService(Class.forName(name).asSubclass(IntentService.class), intent)
                            .create().handleIntent();
                }
                catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
            }
            // Idles after each start, so broadcasts and results it posted are handled before the
            // next intent.
            idle();
        }
    }

    /** Runs services and the main thread until the condition holds (background tasks finish). */
    private void waitFor(Callable<Boolean> condition) throws Exception {
        // A 10-second deadline; each round runs the services and the main looper, because
        // background tasks post their results back to it.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            runServices();
            if (condition.call()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            // The pause gives background threads time to finish between checks.
            Thread.sleep(10);
        }
    }

    private void open(Intent intent) {
        controller = Robolectric.buildActivity(screenClass, intent).setup();
        activity = controller.get();
        // Setup may have started services, so they run before the test looks at the screen.
        runServices();
    }

    private void open() {
        open(new Intent(app, screenClass));
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private AudioListAdapter adapter() {
        return (AudioListAdapter) list().getAdapter();
    }

    /** The row of the track, scrolled into view. */
    private View row(int position) {
        RecyclerView list = list();
        // A RecyclerView builds holders only for rows it has laid out, so the row is scrolled to
        // and laid out again before its holder is looked up.
        list.scrollToPosition(position);
        relayout(list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The position of the first track of this kind in the list. */
    private int indexOf(AudioItem.MediaType type) {
        AudioListAdapter adapter = adapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Returns the first match, scanning from the top.
            if (adapter.getItem(i).mediaType == type) return i;
        }
        throw new AssertionError("no " + type + " track");
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private boolean visible(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        runServices();
    }

    /** Long-presses the row and picks the entry of the given group from its context menu. */
    private void chooseFromRowMenu(int position, int group) {
        // The long press opens the context menu as a dialog whose list entries are menu items.
        assertTrue(row(position).performLongClick());
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView entries = dialog.getListView();
        List<CharSequence> titles = new ArrayList<>();
        for (int i = 0; i < entries.getCount(); i++) {
            MenuItem item = (MenuItem) entries.getItemAtPosition(i);
            // Entries are matched by group id, not by title; the titles passed on the way are
            // collected only for the failure message.
            if (item.getGroupId() == group) {
                shadowOf(entries).performItemClick(i);
                runServices();
                return;
            }
            titles.add(item.getTitle());
        }
        fail("no entry of group " + group + " in " + titles);
    }

    private Menu optionsMenu() {
        idle();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // Called by hand so the checked states reflect the current modes.
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private int firstFullyVisibleRow() {
        return ((LinearLayoutManager) list().getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    }

    /** Lays the list out again in the size the window gave it. */
    private static void relayout(View list) {
        // Measures at the current size, exactly, so only the scroll position changes the layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
    }

    /** Waits for the track info dialog (id 2) once the fetch (dialog 3) is over. */
    private Dialog awaitTrackInfo() throws Exception {
        // The info dialog counts only once the progress dialog is gone, which shows the fetch has
        // finished.
        waitFor(() -> shadowOf(activity).getDialogById(3) == null && shadowOf(activity).getDialogById(2) != null);
        Dialog info = shadowOf(activity).getDialogById(2);
        assertTrue(info.isShowing());
        return info;
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // Jobs

    @Test
    public void showsThePlaylist() {
        // Clicking the screen's entry in the launcher starts that screen class.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int entry = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes))
                .indexOf(screenClass.getName());
        ListView screens = main.getListView();
        screens.performItemClick(null, entry, entry);
        assertEquals(screenClass.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        open();
        AudioListAdapter adapter = adapter();
        assertTrue(adapter.getItemCount() > 0);
        // Every row shows the title and description of its adapter item.
        for (int i = 0; i < adapter.getItemCount(); i++) {
            View row = row(i);
            assertEquals(adapter.getItem(i).title, ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertEquals(adapter.getItem(i).description, ((TextView) row.findViewById(R.id.description)).getText().toString());
        }
        // Before anything plays, the player shows the no-track text.
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void playsATappedTrack() {
        open();
        int asset = indexOf(AudioItem.MediaType.ASSET);
        // The tap sends a start to the audio service, which runServices delivers.
        row(asset).performClick();
        runServices();

        assertTrue(audioService.isPlaying());
        assertEquals(adapter().getItem(asset).uri, audioService.getCurrentItem().uri);
        assertTrue(visible(R.id.pause));
        assertFalse(visible(R.id.play));
        assertEquals(adapter().getItem(asset).title, text(R.id.track_title));
    }

    @Test
    public void transportControlsWithTheTimeShown() {
        open();
        row(0).performClick();
        runServices();
        // The 60000 ms duration from setup.
        assertEquals("1:00", text(R.id.time_total));

        click(R.id.pause);
        assertTrue(audioService.isPaused());
        assertTrue(visible(R.id.play));
        // 600 ms into the pause, the current time is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertFalse(visible(R.id.time_current));
        click(R.id.play);
        assertTrue(audioService.isPlaying());
        assertTrue(visible(R.id.pause));
        assertTrue(visible(R.id.time_current));

        // a redraw moves Robolectric's clock by a frame, and background results ask for redraws at
        // random moments: while the time is checked, frames wait for the test to move the clock
        ShadowChoreographer.setPaused(true);
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a drag would, seeking to 5000 ms,
        // which reads "0:05".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        idle();
        assertEquals(5000, audioService.getPosition());
        assertEquals("0:05", text(R.id.time_current));
        // the time follows the player once a second; the last update of these two seconds falls
        // in the second one
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int shown = seekBar.getProgress();
        assertTrue(String.valueOf(shown), shown > 6000 && shown <= 7000);
        assertEquals(TimeFormatter.format(shown), text(R.id.time_current));
        ShadowChoreographer.setPaused(false);
        // the frame that waits is drawn, so the messages it holds back run again
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());

        // next and prev move between rows 1 and 0.
        click(R.id.next);
        assertEquals(adapter().getItem(1).uri, audioService.getCurrentItem().uri);
        click(R.id.prev);
        assertEquals(adapter().getItem(0).uri, audioService.getCurrentItem().uri);

        // Stopping resets the shown time to "0:00".
        shadowOf(activity).clickMenuItem(R.id.stop);
        runServices();
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
        assertTrue(visible(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromTheButtonsAndTheMenu() {
        open();
        // The shuffle button turns shuffle on with a toast, and the menu reflects the new mode.
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        Menu menu = optionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audioService.getShuffleMode());

        // Three clicks cycle the repeat mode through current song, all songs and off, in that
        // order.
        String[] toasts = {app.getString(R.string.repeating_current_song),
                app.getString(R.string.repeating_all_songs), app.getString(R.string.repeat_is_off)};
        for (String toast : toasts) {
            click(R.id.indicator_repeat);
            assertEquals(toast, ShadowToast.getTextOfLatestToast());
        }
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audioService.getRepeatMode());
    }

    @Test
    public void refreshExpandsAnExpandableList() {
        open();
        MenuItem refresh = optionsMenu().findItem(R.id.refresh);
        if (!expandable) {
            // a list built from its arrays alone has nothing to expand
            assertNull(refresh);
            return;
        }
        // The refresh item shows its action view while the feed loads, and collapses it once the
        // services have run; the first file row is then the feed's episode.
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        runServices();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Feed episode", adapter().getItem(indexOf(AudioItem.MediaType.FILE)).title);
    }

    @Test
    public void sharesTheCurrentAndAChosenTrack() {
        open();
        int file = indexOf(AudioItem.MediaType.FILE);
        row(file).performClick();
        runServices();
        // Sharing the current track sends its title in the listening-to text, followed by a space
        // and its address.
        shadowOf(activity).clickMenuItem(R.id.share);
        AudioItem item = adapter().getItem(file);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, item.title) + " " + item.uri,
                share.getStringExtra(Intent.EXTRA_TEXT));

        int asset = indexOf(AudioItem.MediaType.ASSET);
        // Group 4 is the share entry; for an asset the text holds the title only, without an
        // address.
        chooseFromRowMenu(asset, 4);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(app.getString(R.string.listening_to, adapter().getItem(asset).title),
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goesToTheCurrentTrack() {
        open();
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    // (Robolectric prepares a managed dialog only when it creates it: one track info per test)
    @Test
    public void showsTrackInfoOfALiveStream() throws Exception {
        open();
        int live = indexOf(AudioItem.MediaType.STREAM);
        // Group 6 is the track info entry; for a stream it also reads the status page.
        chooseFromRowMenu(live, 6);
        Dialog info = awaitTrackInfo();
        // The row title and the stream title from the status page, separated by two line
        // separators.
        assertEquals(adapter().getItem(live).title + System.getProperty("line.separator")
                + System.getProperty("line.separator") + "Morning show", dialogText(info, R.id.title_text));
        // The 12 current and 8 unique listeners from the status line.
        assertTrue(dialogText(info, R.id.shoutcast_text).contains(app.getString(R.string.metadata_current_listeners, 12, 8)));
    }

    @Test
    public void showsTrackInfoOfAnAsset() throws Exception {
        // every asset file the screens open reads with these tags
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Every file descriptor maps to the source "asset", so each asset opened returns the tags
        // added to it.
        DataSource tagged = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Nobody");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "2016");
        open();
        int asset = indexOf(AudioItem.MediaType.ASSET);
        chooseFromRowMenu(asset, 6);
        Dialog info = awaitTrackInfo();
        assertEquals(adapter().getItem(asset).title, dialogText(info, R.id.title_text));
        assertEquals("Nobody", dialogText(info, R.id.artist_text));
        assertEquals("Quiet", dialogText(info, R.id.album_text));
        // Audio536496's third section is a genre, which no tag read fills, and its last section
        // shows the track's URL instead of its description
        AudioItem item = adapter().getItem(asset);
        if (screenClass != Audio536496.class) assertEquals("2016", dialogText(info, R.id.year_text));
        assertEquals(screenClass == Audio536496.class ? item.uri : item.description,
                dialogText(info, R.id.description_text));
    }

    @Test
    public void asksABadStatusPageOnceThenShowsTheStreamWithoutIt() throws Exception {
        open();
        // This page has no seven comma-separated fields, so it parses as bad.
        statusPage = "<html><body>Stream not found</body></html>";
        int live = indexOf(AudioItem.MediaType.STREAM);
        chooseFromRowMenu(live, 6);
        waitFor(() -> shadowOf(activity).getDialogById(3) == null);
        // Only the requests of the second info fetch are kept.
        requested.clear();
        chooseFromRowMenu(live, 6);
        waitFor(() -> shadowOf(activity).getDialogById(3) == null);
        // The page that was bad once is not asked for again.
        assertFalse(requested.contains("/7.html"));
    }

    @Test
    public void fetchesAssetTrackInfoAskedForBeforeARecreationOnceTheListIsIn() throws Exception {
        open();
        AudioItem asset = adapter().getItem(indexOf(AudioItem.MediaType.ASSET));
        // The first screen is torn down; a new one is then built with saved state naming a fetch
        // that was still running.
        controller.pause().stop().destroy();
        // saved while the fetch ran; the new screen loads its list again
        Bundle saved = new Bundle();
        // The key under which the screen saves the track whose info is being fetched.
        saved.putParcelable("GettingTrackInfo", asset);
        controller = Robolectric.buildActivity(screenClass, new Intent(app, screenClass)).setup(saved);
        activity = controller.get();
        // Android prepares the restored progress dialog again at once; Robolectric leaves that out
        activity.showDialog(3);
        assertEquals(asset.title, dialogText(awaitTrackInfo(), R.id.title_text));
    }

    @Test
    public void toastsWhenTrackInfoCannotBeFetched() throws Exception {
        open();
        // With connections dropped, the status page fetch cannot reach the server, the task
        // cancels itself, and the screen shows a toast.
        serverDown = true;
        chooseFromRowMenu(indexOf(AudioItem.MediaType.STREAM), 6);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // (Robolectric's removeDialog forgets the dialog without dismissing it)
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void setsARingtoneThroughTheWriteSettingsAndStorageSteps() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write settings denied, the ringtone step first sends the user to this app's
        // manage-write-settings screen.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        open();
        int asset = indexOf(AudioItem.MediaType.ASSET);
        // Group 1 is the ringtone entry; the positive button of the dialog it opens goes on.
        chooseFromRowMenu(asset, 1);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the op now allowed leads to the storage permission request.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), Arrays.asList(request.requestedPermissions));

        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        // Once storage is granted, the ringtone service is started; the last start of it carries
        // the ringtone type and the asset.
        runServices();
        Intent set = null;
        for (Intent intent : started) {
            if (intent.getComponent().getClassName().equals(SetRingtoneService.class.getName())) set = intent;
        }
        assertEquals(RingtoneManager.TYPE_RINGTONE, set.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, 0));
        AudioItem item = set.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM);
        assertEquals(adapter().getItem(asset).uri, item.uri);
    }

    private CacheItem.CacheState state(String uri) {
        return cacheService.getCacheItem(uri).state;
    }

    @Test
    public void downloadsCancelsAndDeletesACachedTrack() throws Exception {
        open();
        int file = indexOf(AudioItem.MediaType.FILE);
        final String uri = adapter().getItem(file).uri;
        // Group 12 downloads the track; once the download is done the item is pinned. Group 19
        // then deletes it and unpins it.
        chooseFromRowMenu(file, 12);
        waitFor(() -> cacheService.getCacheItem(uri).pinned);
        File cached = new File(cacheService.getCachedPath(uri));
        assertTrue(cached.exists());

        chooseFromRowMenu(file, 19);
        waitFor(() -> !cacheService.getCacheItem(uri).pinned);
        assertFalse(cached.exists());

        List<Intent> cancelled = new ArrayList<>();
        // Counts the downloader's cancel broadcasts, checked at the end.
        IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app976894.FileDownloader.broadcast.CANCELLED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                cancelled.add(intent);
            }
        }, filter);

        // a download queued behind a running one is cancelled: never fetched
        hold = new CountDownLatch(1);
        // With answers held, the download of running.mp3 stays in DOWNLOADING while the track is
        // queued (12) and then cancelled (13).
        requested.clear();
        final String running = "http://media.invalid/running.mp3";
        cacheService.queueDownload(running);
        waitFor(() -> state(running) == CacheItem.CacheState.DOWNLOADING);
        chooseFromRowMenu(file, 12);
        chooseFromRowMenu(file, 13);
        hold.countDown();
        waitFor(() -> state(uri) == CacheItem.CacheState.CANCELLED && cacheService.getCacheItem(running).pinned);
        // The cancelled track was never requested from the server.
        assertFalse(requested.contains(URI.create(uri).getPath()));

        // the running download is cancelled: the one queued behind it still runs
        hold = new CountDownLatch(1);
        // This time the track itself is the running download when it is cancelled; the address
        // queued behind it still completes, making two cancel broadcasts in all.
        chooseFromRowMenu(file, 12);
        waitFor(() -> state(uri) == CacheItem.CacheState.DOWNLOADING);
        final String queued = "http://media.invalid/queued.mp3";
        cacheService.queueDownload(queued);
        chooseFromRowMenu(file, 13);
        hold.countDown();
        waitFor(() -> cacheService.getCacheItem(queued).pinned);
        assertEquals(CacheItem.CacheState.CANCELLED, state(uri));
        assertFalse(new File(cacheService.getCachedPath(uri)).exists());
        assertEquals(2, cancelled.size());
    }

    @Test
    public void downloadsAndPlaysThenResetsACachedTrack() throws Exception {
        open();
        int file = indexOf(AudioItem.MediaType.FILE);
        final String uri = adapter().getItem(file).uri;
        // Group 11 downloads the track and plays it.
        chooseFromRowMenu(file, 11);
        waitFor(() -> audioService.isPlaying());
        assertEquals(uri, audioService.getCurrentItem().uri);
        assertTrue(new File(cacheService.getCachedPath(uri)).exists());

        // A size of 1000 and a position of 5000 are set so that the reset (group 18) can be seen
        // to bring both back.
        cacheService.setItemSize(uri, 1000);
        audioService.seekTo(5000);
        idle();
        chooseFromRowMenu(file, 18);
        assertTrue(audioService.getPosition() < 1000);
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, cacheService.getCacheItem(uri).size);
    }

    @Test
    public void pausesAndStopsThePlayingTrackFromItsRow() throws Exception {
        open();
        int file = indexOf(AudioItem.MediaType.FILE);
        final String uri = adapter().getItem(file).uri;
        chooseFromRowMenu(file, 11);
        waitFor(() -> state(uri) == CacheItem.CacheState.PLAYING);
        // Group 16 pauses the playing track and group 17 stops it.
        chooseFromRowMenu(file, 16);
        assertTrue(audioService.isPaused());
        waitFor(() -> state(uri) == CacheItem.CacheState.PAUSED);
        chooseFromRowMenu(file, 17);
        assertEquals(AudioService.PlaybackState.Stopped, audioService.getPlaybackState());
    }

    @Test
    public void keepsTrackInfoAndListPositionAcrossRecreation() throws Exception {
        open();
        chooseFromRowMenu(indexOf(AudioItem.MediaType.ASSET), 6);
        String title = dialogText(awaitTrackInfo(), R.id.title_text);
        // Scrolling to the last row moves the first fully visible row past 0, so recreation has a
        // position to restore.
        row(adapter().getItemCount() - 1);
        int first = firstFullyVisibleRow();
        assertTrue(first > 0);

        // The screen is rebuilt with its saved state, and its services are run again before the
        // list is checked.
        controller.recreate();
        activity = controller.get();
        runServices();
        relayout(list());
        assertEquals(first, firstFullyVisibleRow());
        // Android shows a managed dialog again after re-creation; Robolectric leaves that out
        activity.showDialog(2);
        assertEquals(title, dialogText(shadowOf(activity).getDialogById(2), R.id.title_text));
    }

    @Test
    public void playsTheTrackTheLaunchingIntentAsksFor() {
        // The AutoPlayTrack extra starts playing row 1 as the screen opens.
        open(new Intent(app, screenClass).putExtra("AutoPlayTrack", 1));
        assertTrue(audioService.isPlaying());
        assertEquals(adapter().getItem(1).uri, audioService.getCurrentItem().uri);
    }
}
