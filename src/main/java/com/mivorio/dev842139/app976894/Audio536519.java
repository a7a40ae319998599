/*
 * Shows a list of audio tracks, plays them through a bound AudioService and marks each track's
 * cache state from a bound AudioCacheService. onCreate builds the list at once from resource
 * arrays or, when the list is expandable, asks Audio536519_PlaylistManager to load or expand it.
 * Those results come back as local broadcasts to PlaylistManagerReceiver. onStart binds both
 * services and registers three receivers, and onStop saves the list, cancels the cache sync,
 * unbinds and unregisters, so those steps must stay paired. Playback events from
 * AudioServiceReceiver drive the seek bar, time labels and play/pause buttons, while context-menu
 * groups carry per-track actions such as sound setting, sharing, downloads and a track info
 * dialog.
 */
package com.mivorio.dev842139.app976894;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio536519 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  private static boolean loggingEnabled = true;
  /**
   * Shared by every instance of the screen; only isParentReachable consults it, passing the
   * "material" key.
   */
  private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

  /**
   * Ids for the managed dialogs of showDialog, onCreateDialog and onPrepareDialog: the result
   * dialog and the progress dialog shown while track info is fetched.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * -1 until onCreate resolves the app name id used for the share fallback label.
   */
  int appNameId = -1;
  
  /**
   * Hold a SoundType value and a track index across a storage permission request or a visit to the
   * system write-settings screen. -1 in either means nothing is pending, and each outcome path of
   * those flows sets both back to -1.
   */
  private int pendingRequestType = -1;
  private int pendingTrackIndex = -1;
  
  private PlayerType playerType = PlayerType.STREAM;
  
  /**
   * One Toast is made lazily and reused by showToast, so a new message replaces the text of the
   * one already shown instead of queueing another.
   */
  private Toast toast = null;
  /**
   * Tints for the control bar. Both start at the same value and applyToolbarTheme replaces them:
   * the active tint goes to play, pause, prev, next and the time and title texts, and the inactive
   * tint goes to the shuffle and repeat indicators when they are off.
   */
  private int activeIconColor = 0xdfffffff;
  private int inactiveIconColor = 0xdfffffff;
  /**
   * The last text given to setTrackTitle. It is kept in the saved state under StatusText, and the
   * receivers compare it with the no_track string to decide whether to clear the title.
   */
  private String statusText;
  private int toolbarColor;
  
  /**
   * serviceBinding is set before bindService and serviceBound once onServiceConnected runs.
   * onStart binds only when both are false, so repeated starts do not stack bindings, and onStop
   * unbinds when either one is set.
   */
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Set to true before the cache bind call, not on connection, so it also means a bind is in
   * flight; onStop unbinds whenever it is set.
   */
  private boolean cacheBound;
  
  /**
   * Flags that gate the context-menu entries and their handlers. The ringtone entry also needs
   * hasCellularRadio to be true.
   */
  private boolean showRingtoneOption = true;
  private boolean showNotificationOption = true;
  private boolean showAlarmOption = true;
  private boolean showShareOption = true;
  /**
   * Whether share appears as a toolbar action with its icon; when false the share item is taken
   * out of the menu.
   */
  private boolean showShareAction = true;
  
  /**
   * Toggled on each blinkTimer tick so the current-time label alternates between shown and hidden.
   */
  private boolean blinkState = false;
  
  /**
   * Created on the thread that builds the activity, the main thread, and used to post dialog
   * changes from task callbacks onto it.
   */
  private final Handler handler = new Handler();
  
  private int lastRotation = -1;
  
  /**
   * Track index from the launching intent's AutoPlayTrack extra; -1 means none. Whichever of
   * onServiceConnected and refreshPlaylistAdapter first finds both the list and the service
   * consumes it and sets it back to -1.
   */
  private int autoPlayTrackIndex = -1;
  
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager broadcastManager;

  /**
   * When set, the first track is played once both the list and the service are available. onCreate
   * clears it, and each consumer clears it after acting.
   */
  private boolean refreshPending;
  
  private boolean retainingInstance;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  
  /**
   * The running cache sync, if any. startCacheSync cancels it before replacing it, and onStop
   * cancels it and clears the field.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * The toolbar refresh item whose action view is expanded to show progress. It is null before the
   * menu is built and when refresh is not offered.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when progress was asked for before the menu existed, so that onCreateOptionsMenu shows it
   * once the item is there. It is saved across re-creation.
   */
  private boolean progressWhenReady;
  /**
   * Whether the refresh action is offered; onCreate sets it to true for an expandable list.
   */
  private boolean refreshNeeded;
  /**
   * Whether the list is built by the playlist manager rather than read straight from resources. It
   * drives loading, saving on stop and the reload on restart.
   */
  private boolean playlistExpandable;
  
  /**
   * Receives the player service. Besides storing it, this connection settles which list instance
   * the screen and the service share and performs any auto-play that was waiting for the service.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      // The binder holds the service through a reference whose get may give null, which is why
      // each use below checks audioService first.
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;
      refreshPlaybackUi();
      // A service that is already paused on this list gets the blinking time label at once, as a
      // Paused broadcast would give it.
      if (audioService != null &&
          isCurrentPlaylistPlaying() &&
          audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (blinkTimer != null) {
          blinkTimer.start();
        }
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no list, or an empty one, is handed this screen's list without starting
        // playback.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setPlayWhenReady(false);
        }
        else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setPlayWhenReady(false);
          final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }
        // Auto-play from the intent wins over refreshPending, and both are cleared, so the
        // playTrack(0) branch cannot also run.
        if (autoPlayTrackIndex >= 0) {
          playTrack(autoPlayTrackIndex);
          autoPlayTrackIndex = -1;
          refreshPending = false;
        }
        else if (refreshPending) {
          playTrack(0);
          refreshPending = false;
        }
      }
      // The indicators are redrawn from getShuffleMode and getRepeatMode, which read the stored
      // preferences first, not the service.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the bound flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  /**
   * Receives the cache service, which the adapter needs to show cache states and which the sync
   * task reads.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceReference.get();
      cacheBound = true;
      // Selects the shared cache file and passes the screen-specific file to mergeAndDelete,
      // before the adapter or the sync task reads any cache data.
      audioCacheService.selectCache("audio_cache.dat");
      audioCacheService.mergeAndDelete("Audio536519_cache.dat");
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      // The adapter may have been created before this connection with a null cache service, so it
      // is given the service now.
      if (adapter != null) {
        adapter.setCacheService(audioCacheService);
      }
      // The cache states of the list's tracks are brought in line with the files.
      startCacheSync();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // pendingCacheItem is dropped together with the connection.
      pendingCacheItem = null;
    }
  };
  
  /**
   * Each Blinker tick flips the current-time label between visible and invisible while this list
   * is paused in the service. stopTimeBlink stops it and leaves the label visible.
   */
  private Blinker blinkTimer = new Blinker(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
        blinkState = !blinkState;
      }
    }
  });
  
  /**
   * Polls the service position once a second and reposts itself only while the service reports
   * isPlaying, so the chain ends by itself once playback pauses or stops. A position of -1 means
   * there is none, and the label then reads 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public void run() {
      if (audioService != null) {
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            // Posted on the seek bar so it runs on the UI thread. Once onStop nulls seekBar, the
            // next run finds no bar and does not repost.
            seekBar.postDelayed(this, 1000);
          }
        }
      }
    }
  };

  /**
   * Views looked up lazily on first use and cached. titleView and seekBar are nulled in onStop and
   * playTrack, so the next call finds them again.
   */
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private SeekBar seekBar;
  
  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    
    setToolbarTitle(R.string.Audio536519_activity_title);

    // The control bar is inflated from its stub. With NO_ID as the inflated id, the inflated root
    // keeps the id from its own layout, not the stub's. If inflation yields nothing, the stub is
    // hidden.
    ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
    if (musicControls != null) {
      musicControls.setLayoutResource(R.layout.music_controls);
      musicControls.setInflatedId(View.NO_ID);
      View controls = musicControls.inflate();
      if (controls == null) {
        musicControls.setVisibility(View.GONE);
      }
    }
    // Each control is looked up and wired to onClick only when the layout has it, so a layout
    // without some of them still works.
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIcon != null) {
      shuffleIcon.setOnClickListener(this);
    }

    ImageButton repeatIcon = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIcon != null) {
      repeatIcon.setOnClickListener(this);
    }

    // The recycler view is required; unlike the controls it is used without a null check.
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // The app name id is resolved once and is later used as the share text when nothing else is
    // available.
    if (this.appNameId == -1) {
      this.appNameId = AppInfo.getAppNameId(this);
    }

    boolean gettingTrackInfo = false;

    // After re-creation, the saved bundle restores the track info dialog's fields, the status text
    // and the refresh flags.
    if (savedInstanceState != null) {

      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means a fetch was still running when the activity went away; it also
      // forces a load with maximum age 0 further down.
      gettingTrackInfo = pendingTrackItem != null;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      // The restored status is put back on the title at once, before any service broadcast
      // arrives.
      if (this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }
      this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is missing, which leaves auto-play off.
      this.autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.refreshPending = false;

    // When the manager is neither loading nor expanding, the list is produced now. An expandable
    // list is loaded from the saved JSON with a maximum age of one day (24 × 60 × 60 × 1000 =
    // 86,400,000 ms), and a fixed list is built synchronously from the four resource arrays.
    if (!Audio536519_PlaylistManager.isLoadingOrExpanding(this)) {
      long maxAge = 24 * 60 * 60 * 1000L;
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio536519_track_types,
        R.array.Audio536519_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        // With a track info dialog showing or a fetch pending, the load is asked with a maximum
        // age of 0 in place of one day.
        if (showingTrackInfo || gettingTrackInfo) {
          maxAge = 0;
        }
        loadPlaylistIfStale(maxAge);
      }
      else {
        // The name, source, modes and owner set here match those in expandPlaylist, so both ways
        // of producing the list describe it alike.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio536519/playlist_6";
        builder = builder.fromResources(
          this, 
          R.array.Audio536519_track_files, 
          R.array.Audio536519_track_titles,
          R.array.Audio536519_track_descriptions,
          R.array.Audio536519_track_types);
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerName = this.getClass().getName();
        playlist = builder.build();
        // The adapter is created or updated only after the list exists; refreshPlaylistAdapter
        // does nothing while recyclerView is null.
        refreshPlaylistAdapter();
      }
    }
    else {
      // The manager is busy and will answer by broadcast. Only a fresh start computes the flags
      // here, since after re-creation they came from the bundle.
      if (savedInstanceState == null) {
        refreshNeeded = playlistExpandable = Playlist.isExpandable(this, R.array.Audio536519_track_types,
          R.array.Audio536519_track_files);
      }
      if (Audio536519_PlaylistManager.isExpanding(this)) {
        // While expanding, progress is asked for; with no menu yet, showRefreshProgress only
        // records progressWhenReady, and onCreateOptionsMenu shows it later.
        showRefreshProgress();
      }
    }

    // Volume keys control the music stream
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Content ads
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.attachBanner(this, layout);

    WindowManager windowManager = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();
    if (display != null) {
      // The display rotation is recorded when a display is available.
      this.lastRotation = display.getRotation();
    }
    // -1 means no swatch text color is known yet, so applyToolbarTheme takes the colors from the
    // toolbar theme.
    applyToolbarTheme(-1);
  }

  @Override
  public void onStart() {
    super.onStart();
    // The player type preference is read again on each start.
    this.playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceBinding) {
      // The bind action carries a player type extra of 0.
      serviceBinding = true; // avoid multiple bind attempts
      Intent intent = new Intent("com.mivorio.dev842139.app976894.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      // Marked bound before the connection arrives, so a second start without a stop does not bind
      // the cache service twice.
      cacheBound = true;
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }
    // Receivers go through LocalBroadcastManager, so they get only broadcasts from inside this
    // process. Each is made only while its field is null, and onStop nulls it after unregistering,
    // so each start and stop pair registers it once.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app976894.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev842139.app976894.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev842139.app976894.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev842139.app976894.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev842139.app976894.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app976894.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev842139.app976894.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }
    // Before the service connects this shows the idle state, unless a service reference from an
    // earlier start is still held.
    this.refreshPlaybackUi();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Coming back from the background with an expandable list: a status of EXPANDED asks for a new
    // expansion, SAVED reloads when the saved list is older than one day, and any other status
    // does nothing.
    if (this.playlistExpandable) {
      AdManager.refresh();
      PlaylistStatus status = Audio536519_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        long maxAge = 24 * 60 * 60 * 1000L;
        loadPlaylistIfStale(maxAge);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll position, playback state and current index are written to preferences, and
    // refreshPlaylistAdapter restores the scroll position from them.
    this.saveScrollPosition();
    retainingInstance = false;
  }

  @Override
  public void onStop() {
    super.onStop();

    // Saved only when the manager is not saving or expanding, so a save does not overlap one in
    // progress or an expansion that saves its own result.
    if (this.playlistExpandable && !Audio536519_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }
    // The sync reads the services that are released below, so it is cancelled first.
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // Also unbinds while a bind is still in flight, since bindService was already called.
    if (serviceBound || serviceBinding) {
      unbindService(playerConnection);
      serviceBound = false;
      serviceBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
      audioCacheService = null;
    }
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Nulling these makes later setters find fresh views, and the next progress poll finds no seek
    // bar and stops reposting.
    this.titleView = null;
    this.seekBar = null;
    this.hideRefreshProgress();
  }
  
  @Override
  public void onDestroy() {
    // A running fetch is cancelled and its item dropped; when state is saved, onSaveInstanceState
    // has already put the item in the bundle.
    if (pendingInfoTask != null) {
      pendingInfoTask.cancel(true);
      pendingInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The item is written only while a fetch is running; onCreate reads its presence as meaning a
    // fetch was pending.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog view only while the dialog shows, so
    // onPrepareDialog can scroll back to it after re-creation.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    // The three refresh flags travel with the state so the menu and the loading logic resume in
    // the same mode.
    outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that the activity is being kept for a configuration change; onPause sets the flag back
    // to false.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }
  
  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio536519_activity_title);
  }

  /**
   * The track info dialog's state and texts. showTrackInfo fills them, onPrepareDialog reads them,
   * and the saved state keeps them so the dialog can be rebuilt after re-creation.
   */
  boolean showingTrackInfo;
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  private View trackInfoView;
  /**
   * The track whose info was asked for. It is set before showDialog(3) and cleared when the result
   * is shown or the fetch is cancelled.
   */
  AudioItem pendingTrackItem;
  /**
   * The current fetch. Callbacks compare themselves with it to tell the live fetch from one that
   * was replaced or cancelled.
   */
  TrackInfoTask pendingInfoTask;
  /**
   * The URI of the last live stream whose server gave no status; live items with that URI are
   * shown at once without a new fetch. volatile makes a write from any thread visible to the next
   * read.
   */
  volatile String lastBadHtml;
  
  private PendingCacheTask pendingCacheItem;
  /**
   * The list the screen shows. It can be replaced by the service's equal instance or by one the
   * manager has just loaded.
   */
  private Playlist playlist;
  
  /**
   * Counts as having a radio when there is no TelephonyManager too, so only a device that reports
   * PHONE_TYPE_NONE lacks one. That hides the ringtone entry and blocks setting a ringtone.
   */
  private boolean hasCellularRadio() {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }
  
  /**
   * Makes index current in the local list, hands the list to the service with play-when-ready off
   * and sends the play action with that index. If the adapter has no item at index or no service
   * is held, nothing is sent, but the current index has still moved.
   */
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
    if (item != null) {
      if (audioService != null) {
        audioService.setPlaylist(this.playlist);
        audioService.startIndex = 0;
        audioService.setPlayWhenReady(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev842139.app976894.extra.TRACK_INDEX", index);
        startService(intent);
        // The title view is dropped so the next title update finds it again.
        this.titleView = null;
        // When the service is held but not bound, the play intent is also used to bind it;
        // otherwise the controls are refreshed straight away.
        if (!serviceBound) {
          this.serviceBinding = true;
          this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        else {
          refreshPlaybackUi();
        }
      }
    }
  }

  /**
   * Both buttons use the same listener, which tells OK from Cancel by the which argument;
   * dismissing with back goes to cancelListener.
   */
  private void showConfirmDialog(String msg,
    final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this).setMessage(msg)
      .setPositiveButton(android.R.string.ok, clickListener)
      .setNegativeButton(android.R.string.cancel, clickListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }
  
  /**
   * Shows pause and hides play only when state is true and the service holds this list; otherwise
   * it shows play. Playback of another list therefore leaves this screen showing play.
   */
  private void updatePlayPauseButtons(boolean state) {
    boolean playState = state && isCurrentPlaylistPlaying();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (playState) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton)findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (playState) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * A null or empty message shows nothing.
   */
  private void showToast(String msg) {
    if (msg != null && msg.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(msg);
        toast.show();
      }
    }
  }

  /**
   * Applies the mode to the service, the local list, the indicator and the REPEAT_MODE preference.
   * getRepeatMode reads that preference first, so it is the value that holds after a restart.
   * commit writes synchronously.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String msg) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (this.playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getPreferences2();
    if (prefs != null) {
      SharedPreferences.Editor prefsEd = prefs.edit();
      if (prefsEd != null) {
        prefsEd.putString("REPEAT_MODE", mode.name());
        prefsEd.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }
  
  /**
   * ONE_TRACK uses its own icon, and every mode other than ALL_TRACKS and ONE_TRACK gets the
   * inactive tint.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    final ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (indicator != null) {
      switch(mode) {
        case OFF:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
  
        case ALL_TRACKS:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
          indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
  
        case ONE_TRACK:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
  
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  /**
   * SHUFFLE shuffles the local list each time. The service list is not shuffled again when
   * hasSameItems reports it matches the local list; after onServiceConnected both fields can point
   * at one object, which is then shuffled once. The mode is stored under PLAYLIST_MODE.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String msg) {
    Playlist servicePlaylist = (this.audioService != null) ? this.audioService.getPlaylist(): null;
    if (this.playlist != null) {
      this.playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
          this.playlist.shuffle();
      }
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;

      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (this.playlist == null || !servicePlaylist.hasSameItems(this.playlist)) {
          servicePlaylist.shuffle();
        }
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getPreferences2();
    if (prefs != null) {
      SharedPreferences.Editor prefsEd = prefs.edit();
      if (prefsEd != null) {
        prefsEd.putString("PLAYLIST_MODE", mode.name());
        prefsEd.commit();
      }
    }
    if (msg != null && msg.length() > 0) {
      showToast(msg);
    }
  }
  
  /**
   * SHUFFLE changes only the tint and keeps whatever drawable the indicator already has.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    final ImageButton indicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (indicator != null) {
      switch(mode) {
        case SEQUENTIAL:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
  
        case SHUFFLE:
          indicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
          break;
  
        default:
          indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          indicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  /**
   * Checks in order that external storage is mounted, that there is a list, that the index is
   * valid, that the track is not a live stream and, for a ringtone, that there is a cellular
   * radio. The first failed check shows a toast and returns; otherwise SetRingtoneService gets the
   * item, the list folder and the RingtoneManager type.
   */
  private void setTrackAsSound(int trackIndex, int soundType) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }
    if (this.playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem audioItem = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
    if (audioItem == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (audioItem.mediaType.isLive()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
      return;
    }
    boolean hasRadio = hasCellularRadio();
    if (!hasRadio && soundType == RingtoneManager.TYPE_RINGTONE) {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev842139.app976894.SetRingtoneService.AUDIO_ITEM", audioItem);
    intent.putExtra("com.mivorio.dev842139.app976894.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    intent.putExtra("com.mivorio.dev842139.app976894.SetRingtoneService.RINGTONE_TYPE", soundType);
    startService(intent);
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      final Intent intent;
      int viewId = view.getId();
      // Hands the list to the service and plays its current index, or 0 when there is no list.
      // Before the service connects the button does nothing.
      if (viewId == R.id.play) {
        if (this.audioService != null) {
          audioService.setPlaylist(this.playlist);
          audioService.startIndex = 0;
          intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("com.mivorio.dev842139.app976894.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);
          startService(intent);
          buildEventName();
          this.getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.prev) {
        if (isCurrentPlaylistPlaying()) {
          intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.next) {
        if (isCurrentPlaylistPlaying()) {
          intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
          startService(intent);
        }
        else if (this.playlist != null) {
          this.playlist.advance(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        // Toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        switch (shuffleMode) {
          case SEQUENTIAL:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            break;
  
          default:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            break;
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, showing a toast for each step.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        switch(repeatMode) {
          case OFF:
            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
  
          case ONE_TRACK:
            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
  
          case ALL_TRACKS:
            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
        }
      }
    }
  }
  
  /**
   * The stored preference wins. Because an unset preference reads as SEQUENTIAL, the fallbacks to
   * the list, then the service, then SEQUENTIAL apply only when no preferences object is returned.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = loadShuffleModePref();
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.shuffleMode;
      }
      else if (this.audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }
  
  /**
   * Same order as getShuffleMode; an unset preference reads as OFF.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = loadRepeatModePref();
    if (mode == null) {
      if (this.playlist != null) {
        mode = this.playlist.repeatMode;
      }
      else if (this.audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    
    return mode;
  }

  /**
   * valueOf throws IllegalArgumentException if the stored name is not a RepeatMode constant.
   */
  private Playlist.RepeatMode loadRepeatModePref() {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPreferences2();
    if (prefs != null) {
      mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }
    
    return mode;
  }
  /**
   * Reads PLAYLIST_MODE from the same preferences file setShuffleMode writes; an unknown stored
   * name makes valueOf throw.
   */
  private Playlist.ShuffleMode loadShuffleModePref() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prb = getPreferences2();
    if (prb != null) {
      mode = Playlist.ShuffleMode.valueOf(prb.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }
    
    return mode;
  }
  
  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }
  
  /**
   * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
   */
  @Override
  public final void onItemClick(int position) {
    if (position >= 0) {
      playTrack(position);
      buildEventName();
      this.getActivityTitleForAnalytics();
    }
  }
  
  /**
   * Clears the pending fetch state at once, then on the handler's thread dismisses the progress
   * dialog, fills the dialog fields from the item and the result, and shows the result dialog with
   * its scroll reset to the top.
   */
  void showTrackInfo(final AudioItem item, final DataResult result) {
    pendingInfoTask = null;
    pendingTrackItem = null;
    if (this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public void run() {
          String status;
          removeDialog(DIALOG_GETTING_TRACK_INFO);
  
          // The result is compared by reference, so only null or the DataResult.empty() instance
          // count as carrying no stream data.
          if (result != null && result != DataResult.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
  
            // The description follows the title after a blank line; title "Song" with description
            // "Live" becomes "Song", two line separators, then "Live". An empty description leaves
            // the title alone.
            trackInfoTitle = (result.getDescription().length() > 0) ?
              item.title + lineSeparator + lineSeparator + result.getDescription() : item.title;
            StringBuilder sb = new StringBuilder();
            // The status block has five lines: online or offline, current and unique listeners,
            // peak listeners, maximum listeners and bitrate.
            sb.append(getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).
            append(lineSeparator).
            append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)).
            append(lineSeparator).
            append(getString(R.string.metadata_peak_listeners, result.peakListeners)).
            append(lineSeparator).
            append(getString(R.string.metadata_max_listeners, result.maxListeners)).
            append(lineSeparator).
            append(getString(R.string.metadata_bitrate, result.bitrate));
  
            status = sb.toString();
          }
          else {
            trackInfoTitle = item.title;
            status = "";
          }
          trackInfoShoutcast = status;
          
          trackInfoArtist = item.artist;
          trackInfoAlbum = item.album;
          trackInfoYear = item.year;
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isDifferentFromLastBad(item.uri);
        }
      });
    }
  }
  
  /**
   * No fetch is running any more.
   */
  void clearTrackInfo() {
    pendingInfoTask = null;
    pendingTrackItem = null;
  }

  /**
   * The dialog's views show the new fields from the top.
   */
  void updateTrackInfoViews() {
    trackInfoScrollY = 0;
  }

  /**
   * The next showDialog(2) builds the dialog anew.
   */
  void prepareTrackInfoDialog() {
    removeDialog(DIALOG_TRACK_INFO);
  }

  /**
   * False for a null URI and for the URI held in lastBadHtml, true for any other.
   */
  private boolean isDifferentFromLastBad(String uri) {
    boolean different = false;
    if (uri != null) {
      if (!uri.equals(this.lastBadHtml)) {
        different = true;
      }
    }
  
    return different;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      // Back on the progress dialog cancels the task and clears the pending state first. If the
      // task then reports through onCanceled, it finds pendingInfoTask no longer equal to itself
      // and shows no failure toast.
      case DIALOG_GETTING_TRACK_INFO:
        ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        progress.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (pendingInfoTask != null) {
                pendingInfoTask.cancel(true);
                pendingInfoTask = null;
                pendingTrackItem = null;
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            }
          });
        return progress;
  
      case DIALOG_TRACK_INFO:
  
        LayoutInflater inflater = LayoutInflater.from(this);
        // The layout is inflated each time the dialog is built and kept in trackInfoView, where
        // onPrepareDialog and onSaveInstanceState find its views.
        trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        return new AlertDialog.Builder(this).setCancelable(true)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // OK and back both clear the flag, so a re-created activity does not rebuild a
              // dialog the user closed.
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
  
      default:
        return super.onCreateDialog(id);
    }
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // Preparing the progress dialog is what starts the fetch, so each showDialog(3) starts one;
    // which task runs depends on the pending item.
    if (id == DIALOG_GETTING_TRACK_INFO) {
      final AudioItem _item = pendingTrackItem;
      if (_item != null) {
        if (_item.mediaType.isLive()) {
          // A live stream whose URI matches the last bad one is shown at once without stream data;
          // any other is fetched with ShoutcastTask.
          if (isDifferentFromLastBad(_item.uri)) {
            pendingTrackItem = _item;
            ShoutcastTask shoutcastTask = new ShoutcastTask(new TrackInfoTask.Callback() {
              @Override
              public void onResult(AudioItem resultItem, final DataResult result) {
                // A null result only dismisses the progress dialog, without showing a result.
                if (result != null) {
                  showTrackInfo(_item, result);
                }
                else {
                  Audio536519.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                }
              }

              @Override
              public void onCanceled(String url, TrackInfoTask task) {
                Audio536519.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                // A fetch still pending was not cancelled from the dialog: its source could not be
                // reached.
                if (pendingInfoTask == task) {
                  clearTrackInfo();
                  Toast.makeText(Audio536519.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
              }

              @Override
              public void onError(String url, TrackInfoTask task) {
                // The stream's server gave no status line: it is kept as lastBadHtml, not asked
                // again, and shown without stream data.
                lastBadHtml = url;
                showTrackInfo(_item, DataResult.empty());
              }
            });
            pendingInfoTask = shoutcastTask;
            shoutcastTask.execute(_item.uri);
          }
          else {
            showTrackInfo(_item, DataResult.empty());
          }
        }
        else {
          // A file track is read by AssetMetadataTask when it is an asset and by HtmlMetadataTask
          // otherwise; both report to the same callbacks.
          pendingTrackItem = _item;
          TrackInfoTask.Callback listener = new TrackInfoTask.Callback() {
            @Override
            public void onResult(AudioItem resultItem, final DataResult result) {
              // The task's item holds the tags it read, but no title, so the playlist's track is
              // shown with those tags.
              showTrackInfo(_item.withTagsOf(resultItem), result);
            }

            @Override
            public void onCanceled(String url, TrackInfoTask task) {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
              if (pendingInfoTask == task) {
                clearTrackInfo();
                Toast.makeText(Audio536519.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
              }
            }

            @Override
            public void onError(String url, TrackInfoTask task) {
              showTrackInfo(_item, DataResult.empty());
            }
          };
          if (_item.isAsset()) {
            AssetMetadataTask assetTask = new AssetMetadataTask(listener);
            pendingInfoTask = assetTask;
            // After a re-creation the list may still be loading: the task waits unstarted, and
            // refreshPlaylistAdapter asks for the fetch again once the list is in.
            if (playlist == null) {
              return;
            }
            // The asset path is the list folder plus the URI: folder "tracks" and URI "a.mp3" give
            // "tracks/a.mp3", and an empty or null folder leaves the URI as it is.
            try {
              String uri = _item.uri;
              String folder = playlist.folder;
              if (folder != null && !"".equals(folder)) {
                uri = folder + "/" + uri;
              }
              AssetFileDescriptor afd = getAssets().openFd(uri);
              assetTask.execute(afd);
            }
            catch (IOException ioe) {
              ioe.printStackTrace();
              pendingInfoTask = null;
              pendingTrackItem = null;
              if (this.handler != null) {
                // Posted, so the dialog is removed after this preparation has returned, not during
                // it.
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                  }
                });
              }
            }
          }
          else {
            HtmlMetadataTask htmlTask = new HtmlMetadataTask(listener);
            pendingInfoTask = htmlTask;
            htmlTask.execute(_item.uri);
          }
        }
      }
      else {
        // With no pending item, as after a re-creation where none was saved, there is nothing to
        // fetch, so the dialog is removed once preparation returns.
        if (this.handler != null) {
          this.handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          });
        }
      }
    }
    else if (id == DIALOG_TRACK_INFO) {
      // Each section's heading, divider and text are shown only when its field is non-empty, and
      // all three are hidden otherwise.
      if (showingTrackInfo && trackInfoView != null) {
        TextView tv;
        
        tv = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (tv != null) {
          // An empty title falls back to the track_has_no_title string.
          tv.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? 
            trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View headerView;
        View lineView;

        headerView = trackInfoView.findViewById(R.id.artist_heading);
        lineView = trackInfoView.findViewById(R.id.artist_line);
        tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoArtist);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        headerView = trackInfoView.findViewById(R.id.album_heading);
        lineView = trackInfoView.findViewById(R.id.album_line);
        tv = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoAlbum);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        headerView = trackInfoView.findViewById(R.id.year_heading);
        lineView = trackInfoView.findViewById(R.id.year_line);
        tv = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoYear);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }
        
        headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
        lineView = trackInfoView.findViewById(R.id.shoutcast_line);
        tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoShoutcast);
            tv.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
        }

        headerView = trackInfoView.findViewById(R.id.description_heading);
        lineView = trackInfoView.findViewById(R.id.description_line);
        tv = (TextView)trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (headerView != null) {
            headerView.setVisibility(View.VISIBLE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.VISIBLE);
          }
          if (tv != null) {
            tv.setText(trackInfoDescription);
            tv.setVisibility(View.VISIBLE);
          }
          else {
            return;
          }
        }
        else {
          if (headerView != null) {
            headerView.setVisibility(View.GONE);
          }
          if (lineView != null) {
            lineView.setVisibility(View.GONE);
          }
          if (tv != null) {
            tv.setVisibility(View.GONE);
          }
          return;
        }
        
        // The scroll is posted so it runs after layout, using 0 for a new result or the offset
        // saved before re-creation.
        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
        if (scrollView != null) {
          scrollView.post(new Runnable() {
            @Override
            public void run() {
              scrollView.scrollTo(0, trackInfoScrollY);
            }
          });
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // When shown as an action, share always sits in the toolbar with its own icon.
    if (this.showShareAction) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null) {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when refresh is offered, and progress asked for before the
    // menu existed is shown now.
    if (this.refreshNeeded) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressWhenReady) {
        showRefreshProgress();
      }
    }
    else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    Playlist.RepeatMode repeatMode;
    Playlist.ShuffleMode shuffleMode;
    switch (item.getItemId()) {
      // This item only shows a toast saying there is no current track.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      // Repeat choices need a list; without one the item is not handled here and goes to the base
      // class.
      case R.id.repeat_mode_off:
        repeatMode = Playlist.RepeatMode.OFF;
        if (this.playlist != null) {
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
        
      case R.id.repeat_mode_single:
        repeatMode = Playlist.RepeatMode.ONE_TRACK;
        if (this.playlist != null) {
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
        
      case R.id.repeat_mode_all:
        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        if (this.playlist != null) {
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
        
      case R.id.shuffle_mode_off:
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(shuffleMode, null);
        break;
      
      case R.id.shuffle_mode_on:
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(shuffleMode, null);
        break;
      
      case R.id.share: {
        String listeningMessage = "";
        // Prefers the service's current track: "listening to" with its title, unless that is the
        // no_track text, then the URI when the item is shareable. Title "Song" with URI U gives
        // the listening_to text for "Song", a space, then U.
        if (audioService != null && audioService.hasTrack()) {
          String title = audioService.getTrackTitle();
          if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
            listeningMessage = getString(R.string.listening_to, title);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isShareable()) {
            if (listeningMessage.length() > 0) {
              listeningMessage += " ";
            }
            listeningMessage += item2.uri;
          }
        }
        else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
          listeningMessage = this.formatListeningText(this.playlist.getCurrentItem());
        }
        if (listeningMessage.length() == 0) {
          listeningMessage = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
        }
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, listeningMessage);
        startActivity(share);
        handled = true;
        break;
      }
      
      case R.id.refresh:
        // The scroll position is saved before the list is replaced, so refreshPlaylistAdapter can
        // scroll back to it.
        this.saveScrollPosition();
        expandPlaylist();
        buildEventName();
        this.getActivityTitleForAnalytics();
        handled = true;
        break;
        
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
    }
    if (!handled) {
      handled = super.onOptionsItemSelected(item);
    }
  
    return handled;
  }
  
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  /**
   * Delegates to the shared helper with the "material" key.
   */
  @Override
  protected boolean isParentReachable() {
    return themeHelper.isReachable(this, "material");
  }
  
  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }
  
  @Override
  protected boolean isDetailActivity() {
    return false;
  }
  

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }
  
  /**
   * Stores the request before branching so the permission callbacks can find it. Without storage
   * permission, a rationale dialog comes first when the system asks for one, and OK then requests
   * it; otherwise it is requested directly. The SoundType value serves as the request code, which
   * onRequestPermissionsResult switches on.
   */
  private void setSoundWithPermission(int requestType, int trackIndex) {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        this.showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The request code is read from pendingRequestType at the moment OK is pressed.
                ActivityCompat.requestPermissions(Audio536519.this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestType);
                break;
  
              default:
                pendingRequestType = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            pendingRequestType = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
      }
    }
    else {
      // With permission already granted, the sound is set at once and the pending request is
      // cleared.
      switch (requestType) {
        case SoundType.RINGTONE:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
          break;
  
        case SoundType.NOTIFICATION:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
  
        case SoundType.ALARM:
          setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
          break;
  
        default:break;
      }
      this.pendingRequestType = -1;
      this.pendingTrackIndex = -1;
    }
  }
  
  /**
   * Request code for the system write-settings screen, answered in onActivityResult.
   */
  private static final int SETTINGS_PERMISSION_REQUEST = 50;
  
  /**
   * Before API 23 (M) this check does not exist and the result stays true.
   */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return canWrite;
  }
  
  /**
   * Asks first in a confirm dialog; OK opens the system write-settings screen for the package in
   * the URI, and cancel or back drops the pending request.
   */
  private void requestWriteSettingsPermission(int requestType, int trackIndex) {
    this.pendingRequestType = requestType;
    this.pendingTrackIndex = trackIndex;
    this.showConfirmDialog(getString(R.string.write_settings_permission_request), 
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
          switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
              Intent permIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
              permIntent.setData(Uri.parse("package:com.mivorio.dev842139.app976894"));
              Audio536519.this.startActivityForResult(permIntent, SETTINGS_PERMISSION_REQUEST);
              break;
  
            default:
              pendingRequestType = -1;
              pendingTrackIndex = -1;
              break;
          }
        }
      }, new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(DialogInterface dialogInterface) {
          pendingRequestType = -1;
          pendingTrackIndex = -1;
        }
      });
  }
  
  /**
   * The result code is not used; the permission is checked again with canWriteSettings. If it is
   * granted and a request is pending, the flow goes on to the storage permission step.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == SETTINGS_PERMISSION_REQUEST) {
      if (this.canWriteSettings()) {
        if (this.pendingRequestType != -1 && this.pendingTrackIndex != -1) {
          this.setSoundWithPermission(this.pendingRequestType, this.pendingTrackIndex);
        }
      }
      else {
        this.pendingRequestType = -1;
        this.pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  /**
   * Request codes 1 to 3 are the SoundType values; each sets the stored track only when the first
   * grant result is GRANTED. Every path clears the pending request, including codes passed on to
   * the base class.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case SoundType.RINGTONE:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
  
      case SoundType.NOTIFICATION:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
  
      case SoundType.ALARM:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    this.pendingRequestType = -1;
    this.pendingTrackIndex = -1;
  }

  /**
   * Only MEDIA_MOUNTED counts, so storage mounted read-only is treated as not mounted.
   */
  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
  
  /**
   * Maps the three RingtoneManager types to display names and throws IllegalArgumentException for
   * any other value.
   */
  private String getSoundTypeName(int type) {
    int id = 0;
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
        
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
        
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
        
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    
    return getString(id);
  }
  
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Every broadcast is ignored while the service is not holding this screen's list, so another
      // list's events leave these controls alone.
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.mivorio.dev842139.app976894.broadcast.STATE_CHANGED".equals(action)) {
        String stateText = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.STATE");
        intent.getIntExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);
  
        // valueOf throws if the state extra is missing or is not a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
        switch (state) {
          // Preparing shows the service's title and the pause button, stops the blink and resets
          // position and time to zero.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getTrackTitle());
            }
            updatePlayPauseButtons(true);
            stopTimeBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
  
          case Playing:
            // Playing goes through refreshPlaybackUi, which sets the duration and starts the
            // one-second progress poll.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopTimeBlink();
            break;
  
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
            
          // Stopped resets the bar and time and clears the title, unless it already shows the
          // no_track text.
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopTimeBlink();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
        }
        // Every state change redraws the list and syncs the cache states, since the playing row's
        // state has changed.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        startCacheSync();
      }
      else if ("com.mivorio.dev842139.app976894.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev842139.app976894.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(TimeFormatter.format(position));
        }
      }
      else if ("com.mivorio.dev842139.app976894.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.NOW_PLAYING_TEXT");
        // An empty text shows no_track. While the service is stopped, a non-empty text is replaced
        // by "" when the title shows something other than no_track.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        }
        else {
          if (Audio536519.this.audioService != null && Audio536519.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTrackTitle(nowPlayingText);
      }
      else if ("com.mivorio.dev842139.app976894.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("com.mivorio.dev842139.app976894.broadcast.ERROR".equals(action)) {
        // Errors are shown in the title line, not in a toast.
        String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  private void setTrackTitle(String text) {
    // statusText is stored even when no view is found, so it is saved and restored with the state.
    statusText = text;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }
  
  private void setTotalTime(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }
  
  
  private void setCurrentTime(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Finds the seek bar on each call. When the service holds this list it enables the bar, sets its
   * maximum to the duration, refreshes title, position and times, starts polling while playing and
   * installs a listener that seeks on user drags. Otherwise it resets every control to the idle
   * state.
   */
  private void refreshPlaybackUi() {
    this.seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (this.seekBar != null) {
      if (audioService != null && isCurrentPlaylistPlaying()) {
        this.seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
          this.seekBar.setMax(audioService.getDuration());
          // The service title is taken only when no title view is cached yet, there is no status,
          // or the status reads no_track, so a restored or error text is kept.
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getTrackTitle());
          }
          int position = audioService.getPosition();
          String currentTime;
          if (position != -1) {
            this.seekBar.setProgress(position);
            currentTime = TimeFormatter.format(position);
          }
          else {
            this.seekBar.setProgress(0);
            currentTime = "0:00";
          }
          setCurrentTime(currentTime);
          int duration = audioService.getDuration();
          setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
          if (audioService.isPlaying()) {
            this.seekBar.postDelayed(progressRunnable, 1000L);
          }
        }
        else {
          this.seekBar.setProgress(0);
        }
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            // Only user drags act: they seek while the service holds this list, and the time label
            // follows the thumb either way.
            if (fromUser && audioService != null) {
              if (isCurrentPlaylistPlaying()) {
                audioService.seekTo(progress);
              }
              setCurrentTime(TimeFormatter.format(progress));
            }
          }

          @Override
          public void onStartTrackingTouch(SeekBar bar) {
          }

          @Override
          public void onStopTrackingTouch(SeekBar bar) {
          }
        });
        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }
      this.seekBar.setEnabled(false);
      this.seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTime("0:00");
      setTotalTime("0:00");
      setTrackTitle(getString(R.string.no_track));
      stopTimeBlink();
      RecyclerView.Adapter adapter = recyclerView.getAdapter();
      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }
  
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev842139.app976894.SetRingtoneService.RINGTONE_SET".equals(action)) {
        
      }
      else if ("com.mivorio.dev842139.app976894.SetRingtoneService.ERROR".equals(action)) {
        
      }
    }
  }
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }
  
  /**
   * Lower-cases the constant and adds a suffix, so "Audio" gives "audio_event".
   */
  private static String buildEventName() {
    final String constTypeName = "Audio";
    return constTypeName.toLowerCase() + "_event";
  }

  // Brings the cache states of the list's tracks in line with the files and the player. An
  // AsyncTask runs once, so a running one is cancelled and a new one made.
  private void startCacheSync() {
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
    }
    cacheSyncTask = new CacheSyncTask();
    // The activity is set before execute because doInBackground reads its fields.
    cacheSyncTask.activity = this;
    cacheSyncTask.execute();
  }

  /**
   * Runs on a background thread and reads the activity's list and service fields directly. It
   * returns whether any cache entry changed, so onPostExecute redraws the list only then; each
   * loop checks isCancelled between tracks.
   */
  final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
    Audio536519 activity;
    
    @Override
    protected void onCancelled() {
    }
    
    @Override
    protected Object doInBackground(Object... params) {
      boolean changed = false;
      // Without a list or a cache service nothing is checked and the result is false.
      if (this.activity.playlist != null && this.activity.audioCacheService != null) {
        boolean cacheEnabled = CacheSettings.isEnabled();
        boolean autoDownload = CacheSettings.isAutoDownload();
        if (this.activity.audioService != null) {
          boolean currentlyPlaying = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // When the service holds another list, each track is compared with AudioItem.empty() in
          // place of the service's current item.
          AudioItem currentAudioItem = currentlyPlaying ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int trackCount = this.activity.playlist.size();
          for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
            AudioItem audioItem = this.activity.playlist.getItem(trackIndex);
            if (audioItem != null) {
              String uri = audioItem.uri;
              boolean isCurrentAudioItem = audioItem.matches(currentAudioItem);
              if (this.activity.audioCacheService.isTracked(uri)) {
                CacheItem.CacheState itemState;
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                // A pinned entry is unpinned when caching is off, it has no file name, or its
                // cached file is gone.
                if (cacheItem.pinned) {
                  boolean fileExists = false;
                  if (cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    fileExists = (new File(this.activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists();
                  }
                  if (!fileExists) {
                    this.activity.audioCacheService.setItemPinned(uri, false);
                    changed = true;
                  }
                }
                else {
                  // An unpinned DOWNLOADED entry is pinned when its file exists and set back to
                  // NONE when it does not; both count as a change.
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean fileExists = false;
                    if (cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      fileExists = (new File(this.activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists();
                    }
                    if (fileExists) {
                      this.activity.audioCacheService.setItemPinned(uri, true);
                    }
                    else {
                      this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
                itemState = cacheItem.state;
    
                // With auto-download on, a QUEUED track is queued again when it is downloadable
                // and not live.
                if (autoDownload && itemState == CacheItem.CacheState.QUEUED) {
                  if (audioItem.isDownloadable()) {
                    if (!audioItem.mediaType.isLive()) {
                      this.activity.audioCacheService.queueDownload(audioItem.uri);
                    }
                  }
                }
                else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
                  if (!currentlyPlaying || !isCurrentAudioItem) {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }
              // The current track gets STREAMING or PLAYING while playing and PAUSED while paused,
              // whether or not the cache tracks its URI yet.
              if (currentlyPlaying && isCurrentAudioItem) {
                if (this.activity.audioService.isPlaying()) {
                  if (this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                  }
                  changed = true;
                }
                else if (this.activity.audioService.isPaused()) {
                  this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else {
          // With no player service, only the file checks for pinned and downloaded entries are
          // made.
          int trackCount = this.activity.playlist.size();
          for (int trackIndex = 0; trackIndex < trackCount && !isCancelled(); trackIndex++) {
            AudioItem audioItem = this.activity.playlist.getItem(trackIndex);
            if (audioItem != null) {
              String uri = audioItem.uri;
              if (this.activity.audioCacheService.isTracked(uri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                if (cacheItem.pinned) {
                  boolean fileExists = false;
                  if (cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                    fileExists = (new File(this.activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists();
                  }
                  if (!fileExists) {
                    this.activity.audioCacheService.setItemPinned(uri, false);
                    changed = true;
                  }
                }
                else {
                  if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                    boolean fileExists = false;
                    if (cacheEnabled && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                      fileExists = (new File(this.activity.audioCacheService.getCachedPath(cacheItem.fileName))).exists();
                    }
                    if (fileExists) {
                      this.activity.audioCacheService.setItemPinned(uri, true);
                    }
                    else {
                      this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                    }
                    changed = true;
                  }
                }
              }
            }
          }
        }
      }
      
      return changed;
    }
    
    @Override
    protected void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled sync or one with no change leaves the list alone.
      if (!isCancelled() && changed) {
        if (this.activity.recyclerView != null) {
          RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
    }
  }
  
  /**
   * The named file holds the shuffle and repeat modes; the scroll state goes to the activity's own
   * getPreferences file.
   */
  private SharedPreferences getPreferences2() {
    String preferenceName = "com.mivorio.dev842139.app976894.AudioActivity";
    SharedPreferences prefs = getSharedPreferences(preferenceName,  Context.MODE_PRIVATE);
    return prefs;
  }

  /**
   * The list is handed over through the manager's static setCurrentPlaylist before the SAVE
   * intent, so the manager has it when the intent is handled.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.action.SAVE", null,
      this, Audio536519_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME", "Audio536519_playlist.json");
    Audio536519_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
  
  /**
   * True when the service holds a list that isSameAs this one, whether or not audio is actually
   * playing.
   */
  private boolean isCurrentPlaylistPlaying() {
    return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
  }

  /**
   * Each entry carries the track index as its item id and the action as its group, and
   * onContextItemSelected reads both back. The header falls back to a generic title when the item
   * is missing.
   */
  @Override
  public final void onItemContextMenu(ContextMenu menu, int index) {
    if (this.playlist != null && playlist.isValidIndex(index)) {
      AudioItem audioItem = this.playlist.getItem(index);
      if (audioItem != null) {
        menu.setHeaderTitle(audioItem.title);
        menu.add(GROUP_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      
      if (this.showRingtoneOption && hasCellularRadio()) {
        menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.showNotificationOption) {
        menu.add(GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.showAlarmOption) {
        menu.add(GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.showShareOption) {
        menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(final MenuItem item) {
    int index = item.getItemId();
    // An item id of -1 carries no track and goes to the base class.
    if (index != -1) {
      Intent intent = null;
      int group = item.getGroupId();
      switch (group) {
        // Setting a sound needs write-settings first, then the storage permission, so each sound
        // type goes through both steps.
        case GROUP_RINGTONE:
          if (this.showRingtoneOption) {
            if (canWriteSettings()) {
              this.setSoundWithPermission(SoundType.RINGTONE, index);
            }
            else {
              this.requestWriteSettingsPermission(SoundType.RINGTONE, index);
            }
          }
          break;
  
        case GROUP_NOTIFICATION_SOUND:
          if (this.showNotificationOption) {
            if (canWriteSettings()) {
              this.setSoundWithPermission(SoundType.NOTIFICATION, index);
            }
            else {
              this.requestWriteSettingsPermission(SoundType.NOTIFICATION, index);
            }
          }
          break;
  
        case GROUP_ALARM_SOUND:
          if (this.showAlarmOption) {
            if (canWriteSettings()) {
              this.setSoundWithPermission(SoundType.ALARM, index);
            }
            else {
              this.requestWriteSettingsPermission(SoundType.ALARM, index);
            }
          }
          break;
  
        case GROUP_TRACK_INFO:
          if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
              // pendingTrackItem must be set before showDialog, since onPrepareDialog reads it to
              // start the fetch.
              pendingTrackItem = audioItem;
              this.showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
  
        case GROUP_SHARE:
          if (this.showShareOption) {
            if (this.playlist != null) {
              AudioItem audioItem = this.playlist.getItem(index);
              if (audioItem != null) {
                // An empty result falls back to "listening to" with the app name.
                String listeningMessage = this.formatListeningText(audioItem);
                if (listeningMessage.length() == 0) {
                  listeningMessage = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningMessage);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;

        case GROUP_DOWNLOAD_AUDIO:
          if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null && (audioItem.isDownloadable()) && !audioItem.mediaType.isLive()) {
              // The play and load PendingIntents take two separate codes from
              // RequestCodes.next(), so neither matches or replaces an existing PendingIntent.
              // The play intent lets playback start once the download finishes.
              int intentRequestCode = RequestCodes.next();
              Playlist playlist = this.playlist;
              String title = audioItem.title;
              Intent playIntent = new Intent("com.mivorio.dev842139.app976894.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.mivorio.dev842139.app976894.extra.TRACK_INDEX", index);
              playIntent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);
              if (playlist != null) {
                playIntent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYLIST_ID", playlist.id);
              }
              playIntent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYLIST_MANAGER_PREFIX", Audio536519_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.mivorio.dev842139.app976894.extra.TITLE", title);
              }
              Intent loadIntent = Audio536519_PlaylistManager.createLoadIntent(this, "Audio536519_playlist.json");
              playIntent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
              PendingIntent pendingIntent = PendingIntent.getService(this, intentRequestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
              if (pendingIntent != null) {
                // With the cache service bound the download starts directly; otherwise the cache
                // service is started with the same URI and auto-play intent as extras.
                if (this.audioCacheService != null) {
                  this.audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                }
                else {
                  Intent downloadIntent = new Intent("com.mivorio.dev842139.app976894.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(downloadIntent);
                }
                buildEventName();
                this.getActivityTitleForAnalytics();
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
          
        case GROUP_QUEUE_DOWNLOAD:
          if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null && (audioItem.isDownloadable()) && !audioItem.mediaType.isLive()) {
              // Queued through the bound service when there is one; otherwise a DOWNLOAD intent
              // with auto-play off is sent.
              AudioCacheService cacheService = this.audioCacheService;
              if (cacheService == null) {
                Intent downloadIntent = new Intent("com.mivorio.dev842139.app976894.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
              else {
                cacheService.queueDownload(audioItem.uri);
              }
            }
          }
          break;

        case GROUP_CANCEL_DOWNLOAD:
          if (this.playlist != null && this.audioCacheService != null) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
              this.audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;

        case GROUP_PLAY_AUDIO:
        case GROUP_PLAY_ALBUM:
          playTrack(index);
          buildEventName();
          this.getActivityTitleForAnalytics();
          break;
          
        // Pause and stop act only when the service holds this list and canSelect accepts the
        // index.
        case GROUP_PAUSE:
          if (this.audioService != null && this.playlist != null &&
              this.playlist.isSameAs(this.audioService.getPlaylist()) &&
              this.playlist.canSelect(index)) {
            this.audioService.startIndex = 0;
            this.audioService.setPlayWhenReady(false);
            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
          }
          break;
          
        case GROUP_STOP:
          if (this.audioService != null && this.playlist != null &&
              this.playlist.isSameAs(audioService.getPlaylist()) &&
              this.playlist.canSelect(index)) {
            this.audioService.startIndex = 0;
            this.audioService.setPlayWhenReady(false);
            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
          }
          break;
          
        case GROUP_RESTART:
          if (this.audioService != null && this.playlist != null) {
            boolean changed = false;
            // When the service holds this list the track is sought back to 0. In both branches,
            // with a cache service the item's stored size is reset to 0 and the list is redrawn.
            if (this.playlist.isSameAs(audioService.getPlaylist()) &&
                this.playlist.canSelect(index)) {
              this.audioService.startIndex = 0;
              this.audioService.setPlayWhenReady(false);
              this.audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setItemSize(this.playlist.getItemUri(index), 0);
              }
              changed = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setItemSize(this.playlist.getItemUri(index), 0);
              changed = true;
            }
            if (changed) {
              RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
          
        // Deletes through the bound service, or sends a DELETE intent when none is bound.
        case GROUP_DELETE_DOWNLOAD:
          if (this.playlist != null) {
            AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
              AudioCacheService cacheService = this.audioCacheService;
              if (cacheService == null) {
                Intent deleteIntent = new Intent("com.mivorio.dev842139.app976894.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", audioItem.uri);
                startService(deleteIntent);
              }
              else {
                cacheService.deleteCache(audioItem.uri);
              }
            }
          }
          break;

        // Groups not handled here go to the base class; each handled group returns true, even when
        // it did nothing.
        default:
          return super.onContextItemSelected(item);
      }
      return true;
    }

    return super.onContextItemSelected(item);
  }

  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    // -1 means no swatch, and the bar keeps its background.
    if (swatchColor != -1) {
      this.toolbarColor = swatchColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(textColor);
  }

  /**
   * A textColor of -1 takes the active tint from the toolbar theme's primary color, when the theme
   * attribute resolves. The inactive tint is the theme's secondary color, or the active tint
   * without a theme. The tints then go to the controls.
   */
  private void applyToolbarTheme(int textColor) {
    if (textColor == -1) {
      final int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (toolbarThemeResId != 0) {
        textColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, toolbarThemeResId));
        this.activeIconColor = textColor;
      }
    }
    else {
      this.activeIconColor = textColor;
    }
    this.inactiveIconColor = this.activeIconColor;
    final int toolbarThemeResId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (toolbarThemeResId != 0) {
      this.inactiveIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveStyle(this, toolbarThemeResId), this.activeIconColor);
    }
    ImageView img = (ImageView)this.findViewById(R.id.play);
    if (img != null) {
      img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView)this.findViewById(R.id.pause);
    if (img != null) {
      img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = (TextView)this.findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(activeIconColor);
    }
    tv = (TextView)this.findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(activeIconColor);
    }
    img = (ImageView)this.findViewById(R.id.prev);
    if (img != null) {
      img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView)this.findViewById(R.id.next);
    if (img != null) {
      img.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if (img != null) {
      img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    img = (ImageView)this.findViewById(R.id.indicator_repeat);
    if (img != null) {
      img.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
    }
    tv = (TextView)this.findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(activeIconColor);
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // reseek is off when there is no service or the service holds a different list; a service
        // with no list keeps it on.
        boolean reseek = true;
        if (audioService == null ||
          (audioService.getPlaylist() != null &&
          !audioService.getPlaylist().isSameAs(playlist))) {
          reseek = false;
        }
        // The modes are read before the list is replaced, because getShuffleMode and getRepeatMode
        // can fall back to the list's own modes.
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        Playlist loadedPlaylist = Audio536519_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          // mergePlaylist carries the service's current track and state over and hands the new
          // list to the service.
          mergePlaylist(playlist);

          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
    
          // A loaded list is saved again straight after loading.
          savePlaylist();
          
          if (reseek) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          startCacheSync();
          refreshPlaybackUi();
          if (audioService != null &&
              isCurrentPlaylistPlaying() &&
              audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (blinkTimer != null) {
              blinkTimer.start();
            }
          }
        }
      }
      else if ("com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A list that could not be loaded, for example because it was too old or missing, is
        // rebuilt by expansion.
        expandPlaylist();
      }
      else if ("com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as a load, except that there is no save, since the expansion was asked to
        // save itself. Progress is hidden even when no list came back.
        boolean reseek = true;
        if (audioService == null ||
          (audioService.getPlaylist() != null &&
          !audioService.getPlaylist().isSameAs(playlist))) {
          reseek = false;
        }
        Playlist.RepeatMode savedRepeatMode = getRepeatMode();
        Playlist.ShuffleMode savedShuffleMode = getShuffleMode();
        final Playlist loadedPlaylist = Audio536519_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = savedRepeatMode;
          playlist.shuffleMode = savedShuffleMode;
          mergePlaylist(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (reseek) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          startCacheSync();
        }
        hideRefreshProgress();
      }
      else if ("com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        
      }
      else if ("com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusText = intent.getStringExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          // Only ERROR_EXPANDING hides the progress; valueOf throws for a status name it does not
          // know.
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch(status) {
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
              
            default:
              break;
          }
        }
      }
    }
  }
  
  // Carries the service's current track and playback state over to a newly loaded playlist
  private void mergePlaylist(Playlist newPlaylist) {
    if (this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.sync();
        // When the service list is not identical to the screen's list but isSameAs the new one,
        // the selection is carried over. The service's index is kept when its item is the
        // service's current track; otherwise the new list is searched for that track, then for its
        // URI.
        if (!servicePlaylist.isIdenticalTo(this.playlist)) {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int selectedIndex = servicePlaylist.getCurrentIndex();
          if (selectedIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(selectedIndex), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              selectedIndex = newPlaylist.indexOf(currentItem);
              if (selectedIndex == -1) {
                selectedIndex = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else {
              selectedIndex = -1;
            }
          }
          // An index the new list does not accept, such as -1, leaves its current index unchanged.
          if (newPlaylist.isValidIndex(selectedIndex)) {
            newPlaylist.setCurrentIndex(selectedIndex);
          }
        }
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      // Reached when the service has no list or its list matched; the new list then becomes the
      // service's list.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }

  private void refreshPlaylistAdapter() {
    if (recyclerView == null) {
      return;
    }

    // The adapter is made once, with this activity as its click and context-menu listener, and
    // later calls only swap its list.
    if (recyclerView.getAdapter() == null) {
      AudioListAdapter adapter = new AudioListAdapter(this, this, this,
        this.playlist, R.layout.audio_list_row_audio536519);
      adapter.setCacheService(audioCacheService);
      recyclerView.setAdapter(adapter);
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreScrollPosition();
    // A track info fetch that waited for the list starts now.
    if (playlist != null && pendingInfoTask != null && pendingInfoTask.getStatus() == AsyncTask.Status.PENDING) {
      removeDialog(DIALOG_GETTING_TRACK_INFO);
      showDialog(DIALOG_GETTING_TRACK_INFO);
    }
    if (playlist != null && audioService != null) {
      // Auto-play starts only when the service isActive, or is paused on another list; the index
      // is cleared either way.
      if (autoPlayTrackIndex >= 0) {
        boolean playlistsAreSame = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (audioService.isActive() || (audioService.isPaused() && ! playlistsAreSame)) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      }
      else if (this.refreshPending){
        boolean playlistsAreSame = this.playlist.isSameAs(this.audioService.getPlaylist());
        if (audioService.isActive() || (audioService.isPaused() && ! playlistsAreSame)) {
          playTrack(0);
        }
      }
      else {
        // With nothing waiting, refreshPending is left as it is.
        return;
      }
      this.refreshPending = false;
    }
  }

  /**
   * Gives the manager an empty list carrying this screen's name, modes and owner, which it fills
   * from the four resource arrays. The result is saved and announced as PLAYLIST_EXPANDED or
   * ERROR, and progress shows meanwhile.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.action.EXPAND", null,
      getApplicationContext(), Audio536519_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio536519/playlist_6";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerName = this.getClass().getName();
    Audio536519_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILES_RES_ID", R.array.Audio536519_track_files);
    intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio536519_track_titles);
    intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio536519_track_descriptions);
    intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio536519_track_types);
    intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME", "Audio536519_playlist.json");
    intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshProgress();
  }
  
  /**
   * Asks the manager to load the saved JSON, passing the maximum age in milliseconds. The answer
   * comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an expansion.
   */
  private void loadPlaylistIfStale(long maxAge) {
    Intent intent = new Intent("com.mivorio.dev842139.app976894.Audio536519.PlaylistManager.action.LOAD", null,
      this, Audio536519_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME", "Audio536519_playlist.json");
    intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the submenu entries that match the current modes; a repeat mode other than ONE_TRACK
    // or ALL_TRACKS checks the off entry.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu shuffleMenu = shuffleItem.getSubMenu();
      if (shuffleMenu != null) {
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
          R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        MenuItem shuffleItemSelected = shuffleMenu.findItem(menuItemId);
        if (shuffleItemSelected != null) {
          shuffleItemSelected.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu repeatMenu = repeatItem.getSubMenu();
      if (repeatMenu != null) {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int menuItemId = R.id.repeat_mode_off;
        switch(repeatMode) {
          case ONE_TRACK:
            menuItemId = R.id.repeat_mode_single;
            break;
            
          case ALL_TRACKS:
            menuItemId = R.id.repeat_mode_all;
            break;
            
          default:
            break;
        }
        MenuItem repeatItemSelected = repeatMenu.findItem(menuItemId);
        if (repeatItemSelected != null) {
          repeatItemSelected.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  /**
   * With no refresh item yet, it only records progressWhenReady so onCreateOptionsMenu shows
   * progress once the item exists.
   */
  private void showRefreshProgress() {
    MenuItem item = this.refreshMenuItem;
    boolean delayStart = false;
    if (item != null) {
      MenuItemCompat.expandActionView(item);
    }
    else {
      delayStart = true;
    }
    this.progressWhenReady = delayStart;
  }

  private void hideRefreshProgress() {
    MenuItem item = this.refreshMenuItem;
    if (item != null) {
      MenuItemCompat.collapseActionView(item);
    }
    this.progressWhenReady = false;
  }
  
  /**
   * Stores the first fully visible row, with -1 (no such row) stored as 0, plus the list's
   * playback state and current index.
   */
  private void saveScrollPosition() {
    if (this.layoutManager != null) {
      int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (position == -1) {
        position = 0;
      }
      SharedPreferences posPref = this.getPreferences(Context.MODE_PRIVATE);
      if (posPref != null) {
        SharedPreferences.Editor editPos = posPref.edit();
        if (editPos != null) {
          editPos.putInt("listIndex", position);
          if (this.playlist != null) {
            editPos.putString("playerState", this.playlist.playbackState.name());
            editPos.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editPos.commit();
        }
      }
    }
  }
  
  /**
   * Scrolls to the stored row, or to 0 when nothing is stored.
   */
  private void restoreScrollPosition() {
    SharedPreferences posPref = this.getPreferences(Context.MODE_PRIVATE);
    if (posPref != null) {
      int position = posPref.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }
  
  /**
   * Acts only when the time label was found, and leaves the label visible.
   */
  private void stopTimeBlink() {
    if (this.blinkTimer != null && this.currentTimeView != null) {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onDelayedAdLoad() {
    // The banner is attached again once delayed ads may load.
    super.onDelayedAdLoad();
    LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.attachBanner(this, layout);
  }

  @Override
  protected void onUserLeaveHint() {
  }
  
  /**
   * Builds the title with artist, album and year in parentheses, skipping empty parts: "Song" with
   * artist "A" and year "1999" gives "Song (A, 1999)". A shareable URI follows after a space, an
   * item without a title gives just its URI, and the result is wrapped in the listening_to string.
   */
  private String formatListeningText(AudioItem audioItem) {
    String listeningMessage = "";
    if (audioItem != null) {
      String title = audioItem.title;
      if (title != null && title.length() > 0) {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
  
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
  
        if (hasArtist || hasAlbum || hasYear) {
          title += " (";
          if (hasArtist) {
            title += artist;
            if (hasAlbum) {
              title += ", " + album;
            }
            if (hasYear) {
              title += ", " + year;
            }
          }
          else {
            if (hasAlbum) {
              title += album;
              if (hasYear) {
                title += ", " + year;
              }
            }
            else {
              if (hasYear) {
                title += year;
              }
            }
          }
          title += ")";
        }
        if (audioItem.isShareable()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += audioItem.uri;
        }
        listeningMessage = title;
      }
      else {
        String uri = audioItem.uri;
        if (uri != null && uri.length() > 0) {
          listeningMessage = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, listeningMessage);
  }

  /**
   * Context-menu group ids. The group picks the action and the item id carries the track index.
   */
  final static int GROUP_RINGTONE = 1;
  final static int GROUP_NOTIFICATION_SOUND = 2;
  final static int GROUP_ALARM_SOUND = 3;
  final static int GROUP_SHARE = 4;
  final static int GROUP_TRACK_INFO = 6;
  final static int GROUP_DOWNLOAD_AUDIO = 11;
  final static int GROUP_QUEUE_DOWNLOAD = 12;
  final static int GROUP_CANCEL_DOWNLOAD = 13;
  final static int GROUP_PLAY_AUDIO = 14;
  final static int GROUP_PLAY_ALBUM = 15;
  final static int GROUP_PAUSE = 16;
  final static int GROUP_STOP = 17;
  final static int GROUP_RESTART = 18;
  final static int GROUP_DELETE_DOWNLOAD = 19;

  /**
   * Request types for setting sounds, also used as permission request codes; their values 1 to 3
   * are matched in onRequestPermissionsResult.
   */
  final static class SoundType {
    final static int RINGTONE = 1;
    final static int NOTIFICATION = 2;
    final static int ALARM = 3;
  }

}
