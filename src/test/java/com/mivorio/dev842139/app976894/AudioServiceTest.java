/*
 * Drives AudioService under Robolectric by calling onStartCommand with transport intents and
 * draining the main looper, then checks both the service's state and the ordered local broadcasts
 * a receiver records. setUp resets the broadcast manager singleton, gives every media source a
 * 60000 ms duration, creates the service and a three-item playlist built from resources, and
 * registers the recorder before any test runs. tearDown destroys the service. The tests cover
 * play, pause, seek, next, previous and stop, a track whose data source throws, and a play intent
 * that names a playlist which must be loaded first.
 */
package com.mivorio.dev842139.app976894;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private Application app;
    private ServiceController<AudioService> controller;
    private AudioService service;
    private Playlist playlist;
    /**
     * Holds one entry per broadcast in arrival order: the state name, "at N" for a position, or
     * "error: " plus the message. Tests compare the whole list, so any extra or missing broadcast
     * fails them.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // the broadcast manager is a static singleton: drop the receivers earlier tests left behind
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The info has duration 60000 and preparation delay 0, so preparation finishes as soon as
        // the looper idles, and getDuration returns 60000.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        // an asset, a remote file and a live stream
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
        builder.name = "Audio535918/playlist_0";
        // The tests address items by index: 1 is expected to stream and 2 is the one made to fail.
        playlist = builder.fromResources(app, R.array.Audio535918_track_files, R.array.Audio535918_track_titles,
                R.array.Audio535918_track_descriptions, R.array.Audio535918_track_types).build();

        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
        filter.addAction(AudioService.BROADCAST_POSITION_CHANGED);
        filter.addAction(AudioService.BROADCAST_ERROR);
        // An intent matches only if each of its categories is in the filter, so broadcasts that
        // carry the default category are still received.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (AudioService.BROADCAST_STATE_CHANGED.equals(intent.getAction())) {
                    events.add(intent.getStringExtra(AudioService.EXTRA_STATE));
                } else if (AudioService.BROADCAST_POSITION_CHANGED.equals(intent.getAction())) {
                    // -1 stands for a position extra that was missing.
                    events.add("at " + intent.getIntExtra(AudioService.EXTRA_SEEK_POSITION, -1));
                } else {
                    events.add("error: " + intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
                }
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // clears the static AudioService.instance that the playlist managers' hooks reach
        controller.destroy();
    }

    @Test
    public void transportControlsBroadcastEachState() {
        service.setPlaylist(playlist);
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        assertTrue(service.isPlaying());
        assertEquals(60000, service.getDuration());
        assertFalse(service.isStreaming());
        send(new Intent(service.getPauseAction()));
        assertTrue(service.isPaused());
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 0));
        service.seekTo(5000);
        // seekTo is called directly rather than through send, so the looper is drained here to
        // deliver the position broadcast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5000, service.getPosition());
        send(new Intent(service.getNextAction()));
        assertEquals(1, playlist.getCurrentIndex());
        assertEquals(playlist.getItem(1).title, service.getTrackTitle());
        assertTrue(service.isStreaming());
        send(new Intent(service.getPrevAction()));
        assertEquals(0, playlist.getCurrentIndex());
        send(new Intent(service.getStopAction()));
        assertFalse(service.hasTrack());

        // Traced: play gives Preparing and Playing; pause gives Paused; play on the same index
        // resumes with Playing and no new Preparing; the seek gives "at 5000"; next and prev each
        // give Preparing and Playing; stop gives Stopped.
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing", "at 5000",
                "Preparing", "Playing", "Preparing", "Playing", "Stopped"), events);
    }

    @Test
    public void trackThatFailsToOpenBroadcastsError() {
        // Setting this item's data source now throws, so no Preparing is expected, only Stopped
        // followed by the error naming the title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItemUri(2)), new IOException("unreachable"));
        service.setPlaylist(playlist);
        send(new Intent(service.getPlayAction()).putExtra(AudioService.EXTRA_TRACK_INDEX, 2));
        assertEquals(Arrays.asList("Stopped", "error: Unable to play " + playlist.getItem(2).title), events);
        assertFalse(service.hasTrack());
    }

    @Test
    public void playlistNamedByThePlayIntentIsLoadedThenPlayed() {
        Intent load = Audio535918_PlaylistManager.createLoadIntent(app, "Audio535918_playlist.json");
        send(new Intent(service.getPlayAction())
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE)));
        // Because the named playlist is not loaded, the service fires the pending load intent.
        // Playback waits, so the last started service is the load intent and nothing has been
        // broadcast yet.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        assertEquals(load.getAction(), started.get(started.size() - 1).getAction());
        assertTrue(events.isEmpty());

        // Stands in for the loader's callback. This static hook reaches the live service instance,
        // which is why tearDown destroys it.
        AudioService.onPlaylistLoaded(playlist);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(playlist, service.getPlaylist());
        assertEquals(1, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    private void send(Intent intent) {
        // Local broadcasts and posted callbacks run on the main looper, so draining it after each
        // command makes their effects visible to the next assertion.
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
