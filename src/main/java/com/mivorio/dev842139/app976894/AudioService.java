/*
 * Holds one MediaPlayer at a time: playTrack releases the old one, builds and prepares a new one,
 * and onPrepared, onCompletion and onError drive the state from there. Every state change goes
 * through setState, which mirrors it into the playlist, updates the foreground notification and
 * broadcasts it. Track, title, position and errors each have their own broadcast. A play that
 * names a playlist the service doesn't hold waits in awaitedPlaylistId until onPlaylistLoaded
 * hands the list over.
 */
package com.mivorio.dev842139.app976894;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with MediaPlayer: assets of the playlist folder, cached files and
 * remote files or live streams. Screens bind to it, hand it their playlist and send it the
 * actions below; it reports through local broadcasts and shows a notification while playing.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Stopped, Preparing, Playing, Paused
    }

    private static final String ACTION_PREFIX = "com.mivorio.dev842139.app976894.audio.action.";
    static final String ACTION_START = ACTION_PREFIX + "START";
    static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
    static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
    static final String ACTION_STOP = ACTION_PREFIX + "STOP";
    static final String ACTION_PREVIOUS = ACTION_PREFIX + "PREVIOUS";
    static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";

    private static final String EXTRA_PREFIX = "com.mivorio.dev842139.app976894.extra.";
    static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    static final String EXTRA_TITLE = EXTRA_PREFIX + "TITLE";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = EXTRA_PREFIX + "STATE";
    static final String EXTRA_NOW_PLAYING_TEXT = EXTRA_PREFIX + "NOW_PLAYING_TEXT";
    static final String EXTRA_SEEK_POSITION = EXTRA_PREFIX + "SEEK_POSITION";
    static final String EXTRA_ERROR_MESSAGE = EXTRA_PREFIX + "ERROR_MESSAGE";

    private static final String BROADCAST_PREFIX = "com.mivorio.dev842139.app976894.broadcast.";
    static final String BROADCAST_STATE_CHANGED = BROADCAST_PREFIX + "STATE_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = BROADCAST_PREFIX + "POSITION_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = BROADCAST_PREFIX + "TRACK_CHANGED";
    static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 0x4a5d;

    /** The running service, for the playlist managers' hooks. */
    private static volatile AudioService instance;

    /** Track index to start at when a playlist the service waits for arrives. */
    public int startIndex;

    /**
     * Null when nothing waits. It is cleared on arrival, when the load request can't be sent, and
     * by setPlayWhenReady(false).
     */
    private String awaitedPlaylistId;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private MediaPlayer player;
    /**
     * True only from onPrepared until the next releasePlayer. The position, duration and seek
     * calls check it, so they never touch a released (null) or unprepared player.
     */
    private boolean prepared;
    /**
     * False for assets and existing cached files; true when the remote uri itself goes to the
     * player.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private LocalBroadcastManager broadcastManager;
    private Handler handler;
    private AudioCacheService cacheService;

    /** Connects while the cache service runs; it is not started for playing. */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof ServiceBinder) {
                // Any other binder type leaves cacheService null.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // onPlaylistLoaded posts to this handler, so its changes run on the main thread like
        // onStartCommand.
        handler = new Handler(Looper.getMainLooper());
        // A hook arriving before this or after onDestroy finds null and is dropped.
        instance = this;
        // Flag 0 binds without BIND_AUTO_CREATE, so this never creates the cache service. Cached
        // files are used only while that service runs.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, 0);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so that hooks arriving during teardown are ignored.
        instance = null;
        unbindService(cacheConnection);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder around this service, which clients reach the way
        // cacheConnection reaches the cache service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an action matching none of the branches does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            play(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            previous();
        } else if (ACTION_NEXT.equals(action)) {
            next();
        }
        // If the process is killed, the service is not recreated until a new command arrives.
        return START_NOT_STICKY;
    }

    /** A playlist manager loaded a playlist: a play waiting for it starts now. */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance;
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only the awaited id counts: a load for any other list, or one after the wait
                    // was cleared, is ignored.
                    if (playlist.id != null && playlist.id.equals(service.awaitedPlaylistId)) {
                        service.awaitedPlaylistId = null;
                        service.setPlaylist(playlist);
                        // startIndex holds -1 when the request gave no TRACK_INDEX. Any index
                        // isValidIndex rejects falls back to track 0.
                        service.playTrack(playlist.isValidIndex(service.startIndex) ? service.startIndex : 0);
                    }
                }
            });
        }
    }

    /**
     * A playlist manager expanded a playlist into this new one. The new list reaches the service
     * from its screen (setPlaylist); a play waiting for a load keeps waiting.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False drops a play that waits for its playlist to load. */
    public void setPlayWhenReady(boolean playWhenReady) {
        // True changes nothing; this can only cancel a pending load-and-play.
        if (!playWhenReady) {
            awaitedPlaylistId = null;
        }
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getTrackTitle() {
        return nowPlayingText;
    }

    /** @return the position in ms, -1 without a prepared track. */
    public int getPosition() {
        // player is non-null whenever prepared is true, since releasePlayer clears both together.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** @return the length in ms, -1 without a prepared track. */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True unless a track is paused; a paused track waits for its own screen to resume it. */
    public boolean isActive() {
        // Stopped and Preparing count as active too.
        return state != PlaybackState.Paused;
    }

    /** True while playing from the network rather than from a local file. */
    public boolean isStreaming() {
        // A stream that is paused or still preparing reports false.
        return isPlaying() && streaming;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
            // The broadcast carries the requested position, not one read back from the player.
            Intent intent = newBroadcast(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            // Without a playlist the mode is dropped, not kept for a later list.
            playlist.repeatMode = mode;
        }
    }

    /**
     * Plays the track at TRACK_INDEX (the playlist's current track when absent); a paused track
     * asked for again resumes. An intent naming a playlist the service doesn't hold has it loaded
     * first, and plays when onPlaylistLoaded hands it over (so PLAYLIST_MANAGER_PREFIX is not
     * needed).
     */
    private void play(Intent intent) {
        // -1 marks a request without TRACK_INDEX.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // Without a playlist id the held playlist is used as it is.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            String title = intent.getStringExtra(EXTRA_TITLE);
            if (title != null) {
                // The title shows while the list loads, before any track is known.
                setNowPlayingText(title);
            }
            awaitedPlaylistId = playlistId;
            startIndex = index;
            try {
                if (loadIntent != null) {
                    // The return leaves the wait armed for onPlaylistLoaded.
                    loadIntent.send();
                    return;
                }
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
            // No load intent, or a cancelled one, drops the wait; fail also stops the service.
            awaitedPlaylistId = null;
            fail(getString(R.string.audio_error_no_playlist));
            return;
        }
        if (playlist == null) {
            fail(getString(R.string.audio_error_no_playlist));
            return;
        }
        if (index == -1) {
            // Example: a current index of -1 starts track 0, a current index of 3 plays track 3.
            index = Math.max(playlist.getCurrentIndex(), 0);
        }
        // Asking for the loaded track keeps its player: Playing or Preparing is left alone and
        // Paused resumes. Example: pause track 2, then PLAY index 2 continues where it paused
        // instead of restarting.
        if (currentItem != null && AudioItem.areSameTrack(currentItem, playlist.getItem(index))
                && state != PlaybackState.Stopped) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        // Releasing first means callbacks of the old player can no longer arrive.
        releasePlayer();
        AudioItem item = playlist.getItem(index);
        // getItem gives null for an index the playlist doesn't hold, which ends in fail.
        if (item == null) {
            fail(getString(R.string.audio_error_no_track));
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // An item without a title shows its uri.
        setNowPlayingText(!TextUtils.isEmpty(item.title) ? item.title : item.uri);
        // TRACK_CHANGED goes out before preparing, so screens switch tracks even if the source
        // then fails.
        broadcastManager.sendBroadcast(newBroadcast(BROADCAST_TRACK_CHANGED));

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist's folder; with no folder the uri is the
                // whole asset path.
                String path = TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri;
                AssetFileDescriptor fd = getAssets().openFd(path);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    // The descriptor can be closed once setDataSource returns.
                    fd.close();
                }
                streaming = false;
            } else {
                // A cached path is used only for a pinned entry whose file still exists; otherwise
                // the remote uri is played.
                String path = cacheService != null && cacheService.isCached(item.uri)
                        ? cacheService.getCachedPath(item.uri) : "";
                streaming = TextUtils.isEmpty(path) || !new File(path).exists();
                player.setDataSource(streaming ? item.uri : path);
            }
            // Preparing is set before prepareAsync so that screens and the notification show it;
            // onPrepared moves it to Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail(getString(R.string.audio_error_cannot_play, nowPlayingText));
        }
    }

    private void pause() {
        // A pause while Preparing is ignored, so the track still starts once prepared.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume() {
        if (state == PlaybackState.Paused) {
            player.start();
            setState(PlaybackState.Playing);
        }
    }

    private void stop() {
        // Also reached from fail and from onCompletion at the end of the list.
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        setNowPlayingText("");
        // A stopped service that is still bound keeps running until its clients unbind.
        stopSelf();
    }

    private void next() {
        // If advance finds no next track, nothing changes and the current track keeps playing.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    /** Goes to the track before; on the first track that track starts again. */
    private void previous() {
        // previous() moves the index when it can; otherwise the current index is replayed if
        // valid, and without a valid index nothing happens.
        if (playlist != null && (playlist.previous() || playlist.isValidIndex(playlist.getCurrentIndex()))) {
            playTrack(playlist.getCurrentIndex());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Set before start so getPosition already works when Playing is broadcast.
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When there is no next track, the service stops itself.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED)) {
            playTrack(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.audio_error_cannot_play, nowPlayingText));
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
        return true;
    }

    /** Stops and tells the screens what went wrong. */
    private void fail(String message) {
        // stop runs first, so screens get Stopped and an empty title before ERROR.
        stop();
        Intent intent = newBroadcast(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Cleared even without a player, which keeps the prepared guard consistent with player.
        prepared = false;
    }

    private void setState(PlaybackState value) {
        state = value;
        if (playlist != null) {
            // Mirrored into the playlist so that whoever holds the list sees the state too.
            playlist.playbackState = value;
        }
        if (value == PlaybackState.Stopped) {
            // true removes the notification along with the foreground status.
            stopForeground(true);
        } else {
            showNotification();
        }
        Intent intent = newBroadcast(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, value.name());
        // The player type sent is always STREAM's ordinal, whatever the source.
        intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
        broadcastManager.sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = newBroadcast(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
        broadcastManager.sendBroadcast(intent);
    }

    /** Keeps the service in the foreground while a track plays; a paused one can be swiped away. */
    private void showNotification() {
        Intent open = new Intent();
        // A tap opens the playlist owner's screen class, or MainActivity when no owner is named.
        open.setClassName(this, playlist != null && playlist.ownerName != null
                ? playlist.ownerName : MainActivity.class.getName());
        open.putExtra("fromNotification", true);
        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(state == PlaybackState.Paused ? R.drawable.ic_pause_black_24dp : R.drawable.ic_play_black_24dp)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(state != PlaybackState.Paused)
                .build();
        // Called on every state change to post or update the notification under one id. For a
        // paused track the service leaves the foreground right away, and false keeps the
        // notification showing.
        startForeground(NOTIFICATION_ID, notification);
        if (state == PlaybackState.Paused) {
            stopForeground(false);
        }
    }

    private static Intent newBroadcast(String action) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
