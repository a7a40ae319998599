package com.mivorio.dev842139.app976894;

import android.Manifest;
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
import android.support.v4.content.ContextCompat;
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

public class Audio536515
  extends MivorioActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener
{
  /**
   * Action names matched by SetRingtoneReceiver; onStart registers that receiver's filter with the
   * same two strings written out in full, so both places must change together.
   */
  private static final String ACTION_RINGTONE_SET = "com.mivorio.dev842139.app976894.SetRingtoneService.RINGTONE_SET";
  private static final String ACTION_ERROR = "com.mivorio.dev842139.app976894.SetRingtoneService.ERROR";
  private static boolean initialState = true;
  /**
   * Static, so every instance shares it; isParentReachable passes it this activity and the key
   * "material".
   */
  private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
  /**
   * Last toolbar background colour from onToolbarSwatchReady, also painted behind the
   * music_controls layout so the control bar matches the toolbar.
   */
  private int toolbarColor;
  /**
   * Last text given to setTrackTitle, kept even when the title view is missing and saved under
   * "StatusText". Comparing it with R.string.no_track decides whether refreshPlaybackUi and the
   * receivers may overwrite the shown title.
   */
  private String statusText;
  /**
   * Set from the binder's serviceReference in onServiceConnected and cleared only in onDestroy;
   * onServiceDisconnected just drops serviceBound, so every use checks this field for null on its
   * own.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set to true before bindService in onStart as well as on connection, so a second onStart before
   * the connection arrives does not bind twice; onStop unbinds when it is set.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * At most one sync runs: startCacheSync cancels the previous task before starting a new one, and
   * onStop cancels and drops it.
   */
  private CacheSyncTask syncTask;
  /**
   * Root view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its sections and
   * onSaveInstanceState reads its scroll position.
   */
  private View trackInfoView;
  /**
   * Track info shown by dialog 2. setTrackInfoFromMetadata fills these fields, onSaveInstanceState
   * saves each under its own key and onCreate restores them, so the dialog can be rebuilt after
   * re-creation without a new fetch.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info dialog 3 fetches. It is saved as "GettingTrackInfo", and on re-creation its
   * presence makes onCreate treat track info as showing.
   */
  AudioItem pendingTrackItem;
  /**
   * Running metadata fetch. The callbacks compare their own task with this field, so clearing it
   * before a cancel marks that cancel as asked for from the dialog.
   */
  TrackInfoTask pendingTask;
  /**
   * Uri of the last live stream whose status fetch ended in onError; isNewMetadata returns false
   * for it, so that stream is not queried again. It is volatile so a write from a task callback is
   * seen by other threads, and it is saved as "LastBad7Html".
   */
  volatile String lastBadHtml;
  /**
   * Result of Playlist.isExpandable for this screen's resource arrays. When true the playlist goes
   * through the manager service (load, expand, save in onStop, reload in onRestart); when false
   * onCreate builds it directly.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both the playlist and the service are present. onCreate sets it
   * to false, and onServiceConnected and refreshPlaylistView clear it after acting on it.
   */
  private boolean pendingAutoPlay;
  /**
   * True from onRetainCustomNonConfigurationInstance until the next onPause.
   */
  private boolean configurationChanging;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh menu item, kept only while refreshNeeded is set; expanding its action view shows the
   * playlist refresh as running.
   */
  private MenuItem refreshMenuItem;
  /**
   * Set when showRefreshAction ran before the menu existed; onCreateOptionsMenu replays it, and it
   * is saved so the progress survives re-creation.
   */
  private boolean progressPending;
  /**
   * Whether the refresh item stays in the options menu; onCreateOptionsMenu removes it otherwise.
   * It is set when the playlist is expandable.
   */
  private boolean refreshNeeded;
  /**
   * True while dialog 2 should be on screen; its OK button and a cancel clear it, and
   * onSaveInstanceState saves it.
   */
  boolean trackInfoShowing;
  /**
   * The playlist this screen shows. It may be replaced by the service's own instance on
   * connection, or by a playlist from the manager's broadcasts.
   */
  private Playlist playlist;
  private PendingCacheTask pendingLoader;
  private SeekBar seekBar;
  /**
   * The elapsed-time view (time_current), found lazily by setElapsedTimeText. The Blinker toggles
   * this same view while playback is paused.
   */
  private TextView blinkView;
  private TextView timeTotalView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate looks up the app name resource id; the share paths use it for their fallback
   * text.
   */
  int appNameId = -1;
  /**
   * Sound request waiting on a permission: the code is 1 for ringtone, 2 for notification or 3 for
   * alarm, and the index is the playlist position. Both hold -1 when nothing waits, and every path
   * that ends a request resets both.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Read again from PodcastPreferences on each onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * One Toast reused by showToast, so a new message replaces the text of the one shown instead of
   * queuing another toast.
   */
  private Toast toast = null;
  /**
   * Tint for the player controls and for active mode icons; applyToolbarTheme, called at the end
   * of onCreate, replaces the starting value.
   */
  private int accentColor = -536870913;
  /**
   * Tint for inactive mode icons; applyToolbarTheme derives it from the theme's secondary colour
   * with the accent as fallback.
   */
  private int dimColor = -536870913;
  /**
   * serviceBound is set once onServiceConnected runs, serviceBinding from the bindService call
   * until onStop. onStop unbinds when either is set, which covers a bind whose connection has not
   * arrived yet.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Gates for the context menu entries: onItemContextMenu adds an entry only when its flag is set,
   * and onContextItemSelected checks the flag again before acting.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * When set, the share item is shown in the action bar with its icon; otherwise it is removed
   * from the menu.
   */
  private boolean shareActionEnabled = true;
  /**
   * Visibility the Blinker applies next; each tick applies it and flips it, so the text
   * alternates.
   */
  private boolean blinkVisible = false;
  /**
   * Created while the activity is constructed, on the main thread, so the Runnables posted to it
   * run on the UI thread where dialogs are shown and removed.
   */
  private final Handler mainHandler = new Handler();
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
   * onServiceConnected and refreshPlaylistView first has both a playlist and the service consumes
   * it and resets it to -1.
   */
  private int autoPlayTrack = -1;
  private ServiceConnection serviceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder is cast to the app's ServiceBinder; the referenced service can come back null,
      // which the checks below allow.
      Audio536515.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
      Audio536515.this.serviceBound = true;
      // The seek bar, times and buttons are brought up to date before the playlist is reconciled,
      // since the service's state may already belong to this playlist.
      Audio536515.this.refreshPlaybackUi();
      if ((Audio536515.this.audioService != null) && (Audio536515.this.isCurrentPlaylistPlaying()) && (Audio536515.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        Audio536515.this.startBlinking();
      }
      if ((Audio536515.this.playlist != null) && (Audio536515.this.audioService != null))
      {
        Playlist servicePlaylist = Audio536515.this.audioService.getPlaylist();
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          // When the service already holds this playlist, the activity adopts the service's
          // instance so both share one current index and state, and the adapter is pointed at it.
          // startIndex 0 and setPlayWhenReady(false) leave playback as it was.
          if (Audio536515.this.playlist.isSameAs(servicePlaylist))
          {
            Audio536515.this.playlist = servicePlaylist;
            Audio536515.this.audioService.startIndex = 0;
            Audio536515.this.audioService.setPlayWhenReady(false);
            AudioListAdapter adapter = (AudioListAdapter)Audio536515.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else
        {
          // The service has no playlist or an empty one, so it gets this screen's playlist without
          // starting playback. A non-empty service playlist that differs from this one is left
          // alone.
          Audio536515.this.audioService.setPlaylist(Audio536515.this.playlist);
          Audio536515.this.audioService.startIndex = 0;
          Audio536515.this.audioService.setPlayWhenReady(false);
        }
        // An explicit track from the intent wins over pendingAutoPlay, and both are cleared after
        // playing so a later reconnection does not play again. Example: AutoPlayTrack 3 plays
        // index 3 even when pendingAutoPlay is set.
        if (Audio536515.this.autoPlayTrack >= 0)
        {
          Audio536515.this.playTrackAt(Audio536515.this.autoPlayTrack);
          Audio536515.this.autoPlayTrack = -1;
          Audio536515.this.pendingAutoPlay = false;
        }
        else if (Audio536515.this.pendingAutoPlay)
        {
          Audio536515.this.playTrackAt(0);
          Audio536515.this.pendingAutoPlay = false;
        }
      }
      // Runs even without a playlist, so the icons show the stored modes once the service is
      // known.
      Audio536515.this.updateModeIcons();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio536515.this.serviceBound = false;
    }
  };
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // Same pattern as the audio connection; the cache service is dereferenced right away below.
      Audio536515.this.audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
      Audio536515.this.cacheBound = true;
      // The cache file is selected before mergeAndDelete is given this screen's own cache file
      // name, and only then does the adapter receive the service, so rows read cache state after
      // both calls.
      Audio536515.this.audioCacheService.selectCache("audio_cache.dat");
      Audio536515.this.audioCacheService.mergeAndDelete("Audio536515_cache.dat");
      AudioListAdapter adapter = (AudioListAdapter)Audio536515.this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setCacheService(Audio536515.this.audioCacheService);
      }
      // The cache states of the list's tracks are brought in line with the files.
      Audio536515.this.startCacheSync();
    }
    
    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Audio536515.this.cacheBound = false;
      // pendingLoader is dropped along with the binding.
      Audio536515.this.pendingLoader = null;
    }
  };
  // Toggles the elapsed time between visible and invisible while playback is paused.
  private Blinker progressHandler = new Blinker(new Runnable()
  {
    @Override
    public final void run()
    {
      // INVISIBLE keeps the text's space, so the controls do not shift while it blinks.
      if (Audio536515.this.blinkView != null)
      {
        TextView view;
        int visibility;
        if (Audio536515.this.blinkVisible)
        {
          view = Audio536515.this.blinkView;
          visibility = View.VISIBLE;
        }
        else
        {
          view = Audio536515.this.blinkView;
          visibility = View.INVISIBLE;
        }
        view.setVisibility(visibility);
        Audio536515.this.blinkVisible = !Audio536515.this.blinkVisible;
      }
    }
  });
  private Runnable progressRunnable = new Runnable()
  {
    @Override
    public final void run()
    {
      // Runs on the seek bar's thread every second while playing. A position of -1 from the
      // service means no position: the bar is given -1, which ProgressBar clamps to 0, and the
      // text shows 0:00.
      if (Audio536515.this.audioService != null)
      {
        if (Audio536515.this.seekBar != null)
        {
          int position = Audio536515.this.audioService.getPosition();
          if (position != -1)
          {
            Audio536515.this.seekBar.setProgress(position);
            Audio536515.this.setElapsedTimeText(TimeFormatter.format(position));
          }
          else
          {
            Audio536515.this.seekBar.setProgress(position);
            Audio536515.this.setElapsedTimeText("0:00");
          }
          // The runnable reposts itself only while the service reports playing, so pausing or
          // stopping ends the chain; refreshPlaybackUi starts it again.
          if (Audio536515.this.audioService.isPlaying()) {
            Audio536515.this.seekBar.postDelayed(Audio536515.this.progressRunnable, 1000L);
          }
        }
      }
    }
  };
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  /**
   * Second step of setting a sound, after write-settings access. The request is stored first so a
   * later permission result or dialog can finish it. Example: request code 2 at position 5 with
   * storage access held calls setAsSound(5, TYPE_NOTIFICATION) and resets both pending fields to
   * -1.
   */
  private void setSoundWithPermission(int requestCode, int position)
  {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = position;
    // A result other than PERMISSION_GRANTED means storage write access is still missing.
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
    {
      // The rationale dialog only asks again on the positive button. The negative button, any
      // other button or a cancel clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        // The dialog's positive button asks for the permission with the stored code;
        // onRequestPermissionsResult then finishes or drops the request.
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
            case DialogInterface.BUTTON_POSITIVE: 
              ActivityCompat.requestPermissions(Audio536515.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, Audio536515.this.pendingRequestCode);
              return;
            case DialogInterface.BUTTON_NEGATIVE: 
              Audio536515.this.pendingRequestCode = -1;
              Audio536515.this.pendingItemIndex = -1;
              return;
            default: 
              Audio536515.this.pendingRequestCode = -1;
              Audio536515.this.pendingItemIndex = -1;
              return;
            }
          }
        }, new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            Audio536515.this.pendingRequestCode = -1;
            Audio536515.this.pendingItemIndex = -1;
          }
        });
        return;
      }
      // Without a rationale the system prompt is shown directly; its result arrives in
      // onRequestPermissionsResult under the same request code while the pending fields stay set.
      ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
      return;
    }
    int type;
    // Codes 1, 2 and 3 map to the RingtoneManager ringtone, notification and alarm types; any
    // other code only clears the pending request.
    switch (requestCode)
    {
    case 1: 
      setAsSound(position, RingtoneManager.TYPE_RINGTONE);
      break;
    case 2: 
      type = RingtoneManager.TYPE_NOTIFICATION;
      setAsSound(position, type);
      break;
    case 3: 
      type = RingtoneManager.TYPE_ALARM;
      setAsSound(position, type);
      break;
    default: 
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }
  
  private static String getEventName()
  {
    // Lower-cases "Audio", giving "audio_event".
    return "Audio".toLowerCase() + "_event";
  }
  
  /**
   * Label for the toast texts in setAsSound. Any type other than the three RingtoneManager
   * constants throws IllegalArgumentException; the callers in this class pass only those three.
   */
  private String getSoundTypeLabel(int type)
  {
    int resId;
    switch (type)
    {
    case RingtoneManager.TYPE_RINGTONE: 
      resId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION: 
      resId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM: 
      resId = R.string.alarm_sound;
      break;
    default: 
      throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
    }
    return getString(resId);
  }
  
  /**
   * True whenever the service exists and its playlist isSameAs this one, whether or not anything
   * is playing. Seeking, prev, next, the play and pause buttons and AudioServiceReceiver all
   * depend on this check.
   */
  private boolean isCurrentPlaylistPlaying()
  {
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }
  
  private boolean canWriteSettings()
  {
    // Settings.System.canWrite exists from API 23; below that there is no runtime grant for this,
    // so true is returned.
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }
  
  /**
   * First step of setting a sound when system settings are not writable. OK opens the system
   * write-settings screen for this package with request code 50, and onActivityResult continues
   * with setSoundWithPermission if access was granted; cancel or back clears the pending request.
   */
  private void requestWriteSettingsPermission(int requestCode, int position)
  {
    this.pendingRequestCode = requestCode;
    this.pendingItemIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case DialogInterface.BUTTON_POSITIVE: 
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The package URI names this app so the settings screen opens on its own entry; it must
          // match the application id.
          intent.setData(Uri.parse("package:com.mivorio.dev842139.app976894"));
          Audio536515.this.startActivityForResult(intent, 50);
          return;
        case DialogInterface.BUTTON_NEGATIVE: 
          Audio536515.this.pendingRequestCode = -1;
          Audio536515.this.pendingItemIndex = -1;
          return;
        default: 
          Audio536515.this.pendingRequestCode = -1;
          Audio536515.this.pendingItemIndex = -1;
          return;
        }
      }
    }, new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        Audio536515.this.pendingRequestCode = -1;
        Audio536515.this.pendingItemIndex = -1;
      }
    });
  }
  
  /**
   * A missing TelephonyManager counts as phone-capable. PHONE_TYPE_NONE is what hides the
   * ringtone option and blocks setting a ringtone.
   */
  private boolean hasTelephony()
  {
    TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }
  
  /**
   * A read-only mount reports a different state string, so it also returns false.
   */
  private static boolean isExternalStorageMounted()
  {
    // Any other state blocks setting a sound.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  @Override
  protected boolean isParentReachable()
  {
    return activityHelper.isReachable(this, "material");
  }
  
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio536515_activity_title);
  }
  
  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }
  
  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  /**
   * Expands the refresh item's action view now if the menu exists; otherwise records the request
   * in progressPending so onCreateOptionsMenu can do it later.
   */
  private void showRefreshAction()
  {
    boolean pending;
    if (this.refreshMenuItem != null)
    {
      MenuItemCompat.expandActionView(this.refreshMenuItem);
      pending = false;
    }
    else
    {
      pending = true;
    }
    this.progressPending = pending;
  }
  
  /**
   * Collapses the action view and clears any deferred request, so a menu built later starts
   * without progress.
   */
  private void hideRefreshAction()
  {
    if (this.refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(this.refreshMenuItem);
    }
    this.progressPending = false;
  }
  
  private void refreshPlaybackUi()
  {
    // Looked up on every call because onStop clears the cached reference; without a seek bar
    // nothing else is updated either.
    this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    if (this.seekBar == null) {
      return;
    }
    // Two states: with the service holding this playlist the controls reflect its track; otherwise
    // everything is reset to the no-track state.
    if ((this.audioService != null) && (isCurrentPlaylistPlaying()))
    {
      this.seekBar.setEnabled(true);
      if (this.audioService.hasTrack())
      {
        this.seekBar.setMax(this.audioService.getDuration());
        // The title is taken from the service only when no title view is cached, no status exists
        // or the status is the no-track text, so newer text from a broadcast is not overwritten.
        // playTrackAt clears trackTitleView to force this update.
        if ((this.trackTitleView == null) || (this.statusText == null) || (this.statusText.equals(getString(R.string.no_track)))) {
          setTrackTitle(this.audioService.getTrackTitle());
        }
        int position = this.audioService.getPosition();
        // -1 from getPosition or getDuration means unknown and is shown as 0:00; the duration also
        // sets the bar's maximum, so progress counts in the same units as the position.
        String elapsed;
        if (position != -1)
        {
          this.seekBar.setProgress(position);
          elapsed = TimeFormatter.format(position);
        }
        else
        {
          this.seekBar.setProgress(0);
          elapsed = "0:00";
        }
        setElapsedTimeText(elapsed);
        int duration = this.audioService.getDuration();
        setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
        // The one-second updater is only started while playing.
        if (this.audioService.isPlaying()) {
          this.seekBar.postDelayed(this.progressRunnable, 1000L);
        }
      }
      else
      {
        this.seekBar.setProgress(0);
      }
      // A new listener is set on each call. Only user drags act: they seek the service when it
      // holds this playlist and always update the elapsed text.
      this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
      {
        @Override
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
        {
          if ((fromUser) && (Audio536515.this.audioService != null))
          {
            if (Audio536515.this.isCurrentPlaylistPlaying()) {
              Audio536515.this.audioService.seekTo(progress);
            }
            Audio536515.this.setElapsedTimeText(TimeFormatter.format(progress));
          }
        }
        
        @Override
        public final void onStartTrackingTouch(SeekBar bar) {}
        
        @Override
        public final void onStopTrackingTouch(SeekBar bar) {}
      });
      updatePlayPauseButtons(this.audioService.isPlaying());
      return;
    }
    // No playlist of ours in the service: the bar is disabled and zeroed, times read 0:00, the
    // title becomes no-track, blinking stops and the list is redrawn so rows drop their playing
    // marks.
    this.seekBar.setEnabled(false);
    this.seekBar.setProgress(0);
    updatePlayPauseButtons(false);
    setElapsedTimeText("0:00");
    setTotalTimeText("0:00");
    setTrackTitle(getString(R.string.no_track));
    stopBlinking();
    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
    if (adapter != null) {
      adapter.notifyDataSetChanged();
    }
  }
  
  /**
   * Asks the manager service to load the saved playlist file; the answer arrives as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. onCreate and onRestart pass 86400000 ms (24 hours) or
   * 0 as the maximum age.
   */
  private void requestPlaylistLoad(long maxAgeMillis)
  {
    Intent intent = new Intent("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.action.LOAD", null, this, Audio536515_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME", "Audio536515_playlist.json");
    intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }
  
  /**
   * Asks the manager to rebuild the playlist from the resource arrays. A playlist built with this
   * screen's name, modes and owner is handed over through setCurrentPlaylist before the service
   * starts, and SAVE_AFTER_EXPANDING has the result saved. PLAYLIST_EXPANDED, or ERROR with
   * ERROR_EXPANDING, hides the progress shown here.
   */
  private void requestPlaylistExpand()
  {
    Intent intent = new Intent("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio536515_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.name = "Audio536515/playlist_5";
    builder.source = Playlist.PlaylistSource.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerName = getClass().getName();
    Audio536515_PlaylistManager.setCurrentPlaylist(builder.build());
    intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILES_RES_ID", R.array.Audio536515_track_files);
    intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio536515_track_titles);
    intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio536515_track_descriptions);
    intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio536515_track_types);
    intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME", "Audio536515_playlist.json");
    intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }
  
  /**
   * Shows the current playlist: the first call creates the adapter and gives it the cache service,
   * later calls only swap the playlist. The saved scroll position is restored either way.
   */
  private void refreshPlaylistView()
  {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null)
    {
      AudioListAdapter adapter = new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio536515);
      adapter.setCacheService(this.audioCacheService);
      this.recyclerView.setAdapter(adapter);
    }
    else
    {
      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListScroll();
    // A track info fetch that waited for the list starts now.
    if ((this.playlist != null) && (this.pendingTask != null) && (this.pendingTask.getStatus() == AsyncTask.Status.PENDING))
    {
      // Removing the dialog first makes showDialog build and prepare it again, and onPrepareDialog
      // is where the fetch for pendingTrackItem starts.
      removeDialog(3);
      showDialog(3);
    }
    if ((this.playlist != null) && (this.audioService != null))
    {
      // An auto-play track is played only when the service is active, or paused on another
      // playlist; either way it is used up. Example: with the service paused on this same playlist
      // and not active, index 3 is not played and autoPlayTrack still becomes -1.
      if (this.autoPlayTrack >= 0)
      {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isActive()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(this.autoPlayTrack);
        }
        this.autoPlayTrack = -1;
      }
      else
      {
        // Without any auto-play request there is nothing to clear, so the method ends here.
        if (!this.pendingAutoPlay) {
          return;
        }
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isActive()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrackAt(0);
        }
      }
      this.pendingAutoPlay = false;
    }
  }
  
  private SharedPreferences getPrefs()
  {
    // A named preferences file for the modes, separate from the getPreferences file used by
    // saveListScroll.
    return getSharedPreferences("com.mivorio.dev842139.app976894.AudioActivity", Context.MODE_PRIVATE);
  }
  
  /**
   * Saved preference first, then this playlist, then the service, then SEQUENTIAL. Because
   * getString has a default, the saved branch returns a mode whenever preferences exist, so with
   * nothing saved the result is SEQUENTIAL. A stored name that is not an enum constant makes
   * valueOf throw.
   */
  private Playlist.ShuffleMode getShuffleMode()
  {
    Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
    if (shuffleMode == null)
    {
      if (this.playlist != null) {
        shuffleMode = this.playlist.shuffleMode;
      } else if (this.audioService != null) {
        shuffleMode = this.audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }
  
  /**
   * Same order as getShuffleMode, ending at OFF; with nothing saved the stored default OFF is
   * returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
    if (repeatMode == null)
    {
      if (this.playlist != null) {
        repeatMode = this.playlist.repeatMode;
      } else if (this.audioService != null) {
        repeatMode = this.audioService.getRepeatMode();
      } else {
        repeatMode = Playlist.RepeatMode.OFF;
      }
    }
    return repeatMode;
  }
  
  private Playlist.ShuffleMode loadSavedShuffleMode()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }
  
  private Playlist.RepeatMode loadSavedRepeatMode()
  {
    SharedPreferences preferences = getPrefs();
    return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
  }
  
  /**
   * Applies the mode to this playlist and to the service's playlist, redraws the icon, saves the
   * mode and shows the message. The local playlist is reordered when shuffle is turned on.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null)
    {
      this.playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (this.audioService != null) {
      servicePlaylist = this.audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = shuffleMode;
      // The service copy is shuffled only when there is no local playlist or hasSameItems reports
      // different items; with the same items it is not shuffled a second time.
      if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) && (this.playlist != null ? !servicePlaylist.hasSameItems(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIcon(shuffleMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        // commit writes synchronously, so getShuffleMode reads the new value straight away.
        editor.commit();
      }
    }
    // Menu selections pass null and show no toast; the shuffle button passes a message.
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  /**
   * SHUFFLE keeps the current drawable and tints it with the accent; SEQUENTIAL resets the
   * drawable and dims it. A missing button is skipped.
   */
  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
  {
    ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button == null) {
      return;
    }
    int color;
    switch (shuffleMode)
    {
    case SEQUENTIAL: 
      button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      color = this.dimColor;
      break;
    case SHUFFLE: 
      color = this.accentColor;
      break;
    default: 
      button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
      button.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
      return;
    }
    button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }
  
  /**
   * Same steps as setShuffleMode, but the service gets the mode through setRepeatMode and nothing
   * is reordered.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    updateRepeatIcon(repeatMode);
    SharedPreferences preferences = getPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }
  
  private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
  {
    ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
    if (view == null) {
      return;
    }
    int color;
    // OFF shows the plain repeat icon dimmed, ONE_TRACK the repeat-one icon in the accent,
    // ALL_TRACKS the plain icon in the accent; the setColorFilter after the switch replaces any
    // earlier filter.
    switch (repeatMode)
    {
    case OFF: 
      view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      color = this.dimColor;
      break;
    case ONE_TRACK: 
      view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
      color = this.accentColor;
      break;
    case ALL_TRACKS: 
      view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
      color = this.accentColor;
      break;
    default: 
      view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
      view.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
      return;
    }
    view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
  }
  
  /**
   * Redraws both mode icons from getShuffleMode and getRepeatMode, after the service connects or a
   * new playlist arrives.
   */
  private void updateModeIcons()
  {
    updateShuffleIcon(getShuffleMode());
    updateRepeatIcon(getRepeatMode());
  }
  
  private void saveListScroll()
  {
    if (this.layoutManager == null) {
      return;
    }
    // First fully visible row; -1 (no row fully visible, or an empty list) is saved as 0. The
    // playback state name and current index are stored alongside when a playlist exists, and
    // commit writes synchronously.
    int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
    if (position == -1) {
      position = 0;
    }
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putInt("listIndex", position);
        if (this.playlist != null)
        {
          editor.putString("playerState", this.playlist.playbackState.name());
          editor.putInt("currentTrack", this.playlist.getCurrentIndex());
        }
        editor.commit();
      }
    }
  }
  
  private void restoreListScroll()
  {
    // Only the list index is read back here; a missing entry scrolls to 0.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null)
    {
      int position = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null) {
        this.layoutManager.scrollToPosition(position);
      }
    }
  }
  
  /**
   * Blinking runs only while paused with this playlist: onServiceConnected, the playlist receiver
   * and the Paused state start it.
   */
  private void startBlinking()
  {
    if (this.progressHandler != null) {
      this.progressHandler.start();
    }
  }
  
  private void stopBlinking()
  {
    // Stopping also forces the text visible, since the Blinker may have left it invisible
    // mid-cycle.
    if ((this.progressHandler != null) && (this.blinkView != null))
    {
      this.progressHandler.stop();
      this.blinkView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Resets the bar and the elapsed text when the service reports Stopped.
   */
  private void resetSeekBar()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setElapsedTimeText("0:00");
  }
  
  /**
   * These setters look up their view once and cache it; onStop clears trackTitleView and seekBar
   * so they are found again after a restart.
   */
  private void setTotalTimeText(String text)
  {
    if (this.timeTotalView == null) {
      this.timeTotalView = ((TextView)findViewById(R.id.time_total));
    }
    if (this.timeTotalView != null) {
      this.timeTotalView.setText(text);
    }
  }
  
  private void setElapsedTimeText(String text)
  {
    if (this.blinkView == null) {
      this.blinkView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.blinkView != null) {
      this.blinkView.setText(text);
    }
  }
  
  private void setTrackTitle(String text)
  {
    // statusText is stored before the view lookup, so the text is kept even while the view cannot
    // be found.
    this.statusText = text;
    if (this.trackTitleView == null) {
      this.trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle bundle)
  {
    super.onRestoreInstanceState(bundle);
  }
  
  /**
   * Makes index the current track, hands the playlist to the service and starts it with the play
   * action and TRACK_INDEX. Nothing is sent when the adapter has no item there or no service
   * exists, though the local current index still moves.
   */
  private void playTrackAt(int index)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
    if (((adapter != null ? adapter.getItem(index) : null) != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.startIndex = 0;
      this.audioService.setPlayWhenReady(false);
      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      intent.putExtra("com.mivorio.dev842139.app976894.extra.TRACK_INDEX", index);
      startService(intent);
      // Clearing the cached title view makes refreshPlaybackUi replace the title with the new
      // track's.
      this.trackTitleView = null;
      // When not yet bound, the UI refresh happens in onServiceConnected.
      if (!this.serviceBound)
      {
        this.serviceBinding = true;
        // The bind reuses the play intent and sets serviceBinding, so onStop unbinds it even if
        // the connection has not arrived.
        bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }
  
  private void updatePlayPauseButtons(boolean playing)
  {
    // Pause is shown only when playing and the service holds this playlist.
    boolean showPause = (playing) && (isCurrentPlaylistPlaying());
    // Exactly one of play and pause ends up VISIBLE and the other GONE; each view is looked up
    // lazily.
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null)
    {
      if (showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
    {
      if (showPause)
      {
        this.pauseButton.setVisibility(View.VISIBLE);
        return;
      }
      this.pauseButton.setVisibility(View.GONE);
    }
  }
  
  /**
   * Called by CacheSyncTask on its background thread. False without a cache service or for a null
   * or empty name; otherwise it checks the cached path on disk.
   */
  private boolean isCachedFilePresent(String fileName)
  {
    return (this.audioCacheService != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCacheService.getCachedPath(fileName)).exists());
  }
  
  /**
   * The manager reads the playlist set through setCurrentPlaylist, so it is handed over before the
   * save request starts.
   */
  private void savePlaylist()
  {
    Intent intent = new Intent("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.action.SAVE", null, this, Audio536515_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME", "Audio536515_playlist.json");
    Audio536515_PlaylistManager.setCurrentPlaylist(this.playlist);
    startService(intent);
  }
  
  // Keeps the service's playlist position in step with a freshly loaded playlist.
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    // Does nothing without a service or a new playlist. When the service holds a playlist, the new
    // one receives the service's playback state and, when needed, its current index; the new
    // playlist is then handed to the service.
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.sync();
        // If the service playlist isIdenticalTo the one this activity had, the index search is
        // skipped and only the playback state is copied.
        if (!servicePlaylist.isIdenticalTo(this.playlist))
        {
          // A different playlist in the service is left in place: the method returns without
          // giving it the new one.
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          // The service's index is kept while it still points at the service's current item;
          // otherwise the new playlist is searched for that item, then for its uri. Example:
          // service index -1 with the playing item at position 2 of the new list gives 2; an item
          // found by neither search leaves -1, which isValidIndex rejects.
          int index = servicePlaylist.getCurrentIndex();
          if ((index == -1) || (!AudioItem.areSameTrack(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            }
            else
            {
              index = -1;
            }
          }
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The playback state is copied even when the index step was skipped.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.startIndex = 0;
    }
  }
  
  /**
   * The checks run in order: storage, playlist, valid item, not a live stream, and telephony for
   * ringtones. Each failure shows a long toast and stops. The file work itself is left to
   * SetRingtoneService.
   */
  private void setAsSound(int position, int type)
  {
    if (!isExternalStorageMounted())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if (this.playlist == null)
    {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    AudioItem audioItem;
    if (this.playlist.isValidIndex(position)) {
      audioItem = this.playlist.getItem(position);
    } else {
      audioItem = null;
    }
    if (audioItem == null)
    {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }
    if (audioItem.mediaType.isLive())
    {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(type)), Toast.LENGTH_LONG).show();
      return;
    }
    if ((!hasTelephony()) && (type == RingtoneManager.TYPE_RINGTONE))
    {
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }
    // The item, the playlist folder and the RingtoneManager type go to SetRingtoneService, which
    // answers with the RINGTONE_SET or ERROR broadcast registered in onStart.
    Intent intent = new Intent(this, SetRingtoneService.class);
    intent.putExtra("com.mivorio.dev842139.app976894.SetRingtoneService.AUDIO_ITEM", audioItem);
    intent.putExtra("com.mivorio.dev842139.app976894.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
    intent.putExtra("com.mivorio.dev842139.app976894.SetRingtoneService.RINGTONE_TYPE", type);
    startService(intent);
  }
  
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share one click listener, which tells them apart by its which argument; the
    // cancel listener covers back and outside touches.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }
  
  /**
   * Builds the share text for a track. With a title, the details follow in brackets: "Song" with
   * artist "A" and year "1999" but no album gives "Song (A, 1999)"; album "Alb" and year only give
   * "Song (Alb, 1999)"; no details leave "Song". A shareable item appends a space and its uri.
   * Without a title the uri alone is used, and the text is always wrapped in the listening_to
   * string.
   */
  private String buildNowPlayingText(AudioItem audioItem)
  {
    String text = "";
    if (audioItem != null)
    {
      String title = audioItem.title;
      if ((title != null) && (title.length() > 0))
      {
        String artist = audioItem.artist;
        String album = audioItem.album;
        String year = audioItem.year;
        boolean hasArtist = (artist != null) && (artist.length() > 0);
        boolean hasAlbum = (album != null) && (album.length() > 0);
        boolean hasYear = (year != null) && (year.length() > 0);
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          String details = title + " (";
          if (hasArtist)
          {
            details = details + artist;
            if (hasAlbum) {
              details = details + ", " + album;
            }
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          else if (!hasAlbum)
          {
            if (hasYear) {
              details = details + year;
            }
          }
          else
          {
            details = details + album;
            if (hasYear) {
              details = details + ", " + year;
            }
          }
          title = details + ")";
        }
        text = audioItem.isShareable() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
      }
      else
      {
        String uri = audioItem.uri;
        if ((uri != null) && (uri.length() > 0)) {
          text = audioItem.uri;
        }
      }
    }
    return getString(R.string.listening_to, text);
  }
  
  /**
   * Checks the submenu entry that matches the current modes, so the items show the stored state
   * each time the menu opens. A repeat mode other than ONE_TRACK or ALL_TRACKS checks
   * repeat_mode_off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null)
      {
        Playlist.RepeatMode repeatMode = getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch (repeatMode)
        {
        case ONE_TRACK: 
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS: 
          itemId = R.id.repeat_mode_all;
          break;
        default: 
          break;
        }
        MenuItem checkedItem = subMenu.findItem(itemId);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }
  
  private void showToast(String message)
  {
    // Empty and null messages are ignored.
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (this.toast != null)
      {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }
  
  /**
   * Codes 1 to 3 come from setSoundWithPermission. A result with no entries, as when the request
   * is interrupted, or a denial does nothing; the pending request is cleared in every case,
   * including codes handed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3: 
      if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
        setAsSound(this.pendingItemIndex, RingtoneManager.TYPE_ALARM);
      }
      break;
    default: 
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }
    this.pendingRequestCode = -1;
    this.pendingItemIndex = -1;
  }
  
  /**
   * True for any uri except null or the stream whose status fetch last failed.
   */
  private boolean isNewMetadata(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }
  
  /**
   * Fills the track info fields for dialog 2. A result that is neither null nor the
   * DataResult.empty() instance (compared by reference) adds its description under the title,
   * after two line separators, and five status lines: online or offline, current and unique
   * listeners, peak, maximum and bitrate. Otherwise the title is the item's own and the status
   * section is empty, which onPrepareDialog hides.
   */
  private void setTrackInfoFromMetadata(AudioItem audioItem, DataResult info)
  {
    String shoutcastText;
    if ((info != null) && (info != DataResult.empty()))
    {
      String newline = System.getProperty("line.separator");
      this.trackInfoTitle = info.getDescription().length() > 0 ? audioItem.title + newline + newline + info.getDescription() : audioItem.title;
      shoutcastText = new StringBuilder()
        .append(getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(newline)
        .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(newline)
        .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(newline)
        .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(newline)
        .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
    }
    else
    {
      this.trackInfoTitle = audioItem.title;
      shoutcastText = "";
    }
    this.trackInfoShoutcast = shoutcastText;
    this.trackInfoArtist = audioItem.artist;
    this.trackInfoAlbum = audioItem.album;
    this.trackInfoYear = audioItem.year;
    this.trackInfoDescription = audioItem.description;
  }
  
  /**
   * No fetch is running any more.
   */
  void clearTrackInfo()
  {
    this.pendingTask = null;
    this.pendingTrackItem = null;
  }
  
  /**
   * The dialog's views show the new fields from the top.
   */
  void updateTrackInfoViews()
  {
    this.trackInfoScrollY = 0;
  }
  
  /**
   * The next showDialog(2) builds the dialog anew.
   */
  void prepareTrackInfoDialog()
  {
    removeDialog(2);
  }
  
  /**
   * The pending fields are cleared at once so a later cancel or re-creation no longer sees the
   * finished fetch. The dialog work is posted to the main handler, where the progress dialog is
   * removed before the info dialog is filled, reset to the top and shown.
   */
  void showTrackInfo(final AudioItem audioItem, final DataResult info)
  {
    this.pendingTask = null;
    this.pendingTrackItem = null;
    if (this.mainHandler == null) {
      return;
    }
    this.mainHandler.post(new Runnable()
    {
      @Override
      public final void run()
      {
        Audio536515.this.removeDialog(3);
        Audio536515.this.setTrackInfoFromMetadata(audioItem, info);
        Audio536515.this.trackInfoScrollY = 0;
        Audio536515.this.trackInfoShowing = true;
        Audio536515.this.showDialog(2);
        Audio536515.this.isNewMetadata(audioItem.uri);
      }
    });
  }
  
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.audio_list_options_menu, menu);
    // With sharing as an action the share item always shows in the bar with its icon; otherwise it
    // is removed.
    if (this.shareActionEnabled)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
    {
      menu.removeItem(R.id.share);
    }
    // The refresh item is kept only when refreshNeeded; a deferred progress request from
    // showRefreshAction is applied now that the item exists.
    if (this.refreshNeeded)
    {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if (this.progressPending) {
        showRefreshAction();
      }
    }
    else
    {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, false);
  }
  
  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }
  
  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor)
  {
    // -1 means the swatch has no background colour, so the control bar keeps its own.
    if (backgroundColor != -1)
    {
      this.toolbarColor = backgroundColor;
      LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(this.toolbarColor);
      }
    }
    applyToolbarTheme(foregroundColor);
  }
  
  /**
   * Works out the two tints and paints the controls. A colour of -1 takes the primary colour of
   * the toolbar_theme style when that attribute resolves; otherwise the accent stays as it was.
   * The dim tint is the theme's secondary colour with the accent as fallback, or the accent itself
   * without a theme.
   */
  private void applyToolbarTheme(int color)
  {
    if (color == -1)
    {
      int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
      if (themeId != 0)
      {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, themeId));
        this.accentColor = color;
      }
    }
    else
    {
      this.accentColor = color;
    }
    this.dimColor = this.accentColor;
    int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.dimColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveStyle(this, themeId), this.accentColor);
    }
    // Play, pause, prev, next, both time texts and the title take the accent; shuffle and repeat
    // take the dim tint until updateModeIcons picks by mode.
    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null) {
      playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null) {
      pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    TextView titleView = (TextView)findViewById(R.id.track_title);
    if (titleView != null) {
      titleView.setTextColor(this.accentColor);
    }
    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null) {
      currentTimeView.setTextColor(this.accentColor);
    }
    ImageView prevView = (ImageView)findViewById(R.id.prev);
    if (prevView != null) {
      prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView nextView = (ImageView)findViewById(R.id.next);
    if (nextView != null) {
      nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (shuffleView != null) {
      shuffleView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatView != null) {
      repeatView.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
    }
    TextView totalTimeView = (TextView)findViewById(R.id.time_total);
    if (totalTimeView != null) {
      totalTimeView.setTextColor(this.accentColor);
    }
  }
  
  /**
   * The keys here must match those read in onCreate. The scroll position is read from the info
   * dialog only while it shows; otherwise none is saved and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if (this.pendingTrackItem != null) {
      bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
    }
    bundle.putString("LastBad7Html", this.lastBadHtml);
    bundle.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
    if ((this.trackInfoShowing) && (this.trackInfoView != null))
    {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null)
      {
        this.trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", this.trackInfoTitle);
    bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
    bundle.putString("TrackInfoArtist", this.trackInfoArtist);
    bundle.putString("TrackInfoYear", this.trackInfoYear);
    bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", this.trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
    bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
    bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    bundle.putString("StatusText", this.statusText);
  }
  
  /**
   * Sets up the views, restores saved state, reads the auto-play request and then obtains the
   * playlist, either through the manager service or straight from the resource arrays.
   */
  @Override
  public void onCreate(Bundle bundle)
  {
    super.onCreate(bundle);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio536515_activity_title);
    // Inflates the music controls in place of the stub. The stub is hidden if nothing was
    // inflated.
    ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID leaves the inflated root with the id given in the music_controls layout.
      stub.setInflatedId(View.NO_ID);
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }
    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }
    ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleButton != null) {
      shuffleButton.setOnClickListener(this);
    }
    ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatButton != null) {
      repeatButton.setOnClickListener(this);
    }
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    // setHasFixedSize tells the RecyclerView that content changes do not change its own size, so
    // it can skip a full layout for them.
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if (this.appNameId == -1) {
      this.appNameId = AppInfo.getAppNameId(this);
    }
    // True when the info dialog was showing or a fetch was pending before re-creation; it picks a
    // maximum age of 0 instead of 24 hours for the playlist load.
    boolean showingTrackInfo;
    if (bundle != null)
    {
      showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
      this.trackInfoShowing = showingTrackInfo;
      this.lastBadHtml = bundle.getString("LastBad7Html");
      this.pendingTrackItem = bundle.getParcelable("GettingTrackInfo");
      if (this.pendingTrackItem != null) {
        showingTrackInfo = true;
      }
      this.trackInfoTitle = bundle.getString("TrackInfoTitle");
      this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
      this.trackInfoArtist = bundle.getString("TrackInfoArtist");
      this.trackInfoYear = bundle.getString("TrackInfoYear");
      this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
      this.trackInfoDescription = bundle.getString("TrackInfoDescription");
      this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
      this.statusText = bundle.getString("StatusText");
      if (this.statusText != null) {
        setTrackTitle(this.statusText);
      }
      this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
      this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
      this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
    }
    else
    {
      showingTrackInfo = false;
    }
    Intent intent = getIntent();
    if (intent != null)
    {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    this.pendingAutoPlay = false;
    // When the manager is not already loading or expanding, this screen starts the work itself;
    // otherwise it waits for that job's broadcast.
    if (!Audio536515_PlaylistManager.isLoadingOrExpanding(this))
    {
      // Expandable playlists are loaded from the saved file first, and PLAYLIST_NOT_LOADED then
      // leads to an expand. Others are built synchronously from the four resource arrays and shown
      // at once.
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio536515_track_types, R.array.Audio536515_track_files);
      if (this.playlistExpandable)
      {
        this.refreshNeeded = true;
        requestPlaylistLoad((!this.trackInfoShowing) && (!showingTrackInfo) ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio536515/playlist_5";
        Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio536515_track_files, R.array.Audio536515_track_titles, R.array.Audio536515_track_descriptions, R.array.Audio536515_track_types);
        resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerName = getClass().getName();
        this.playlist = resourceBuilder.build();
        refreshPlaylistView();
      }
    }
    else
    {
      // During a running job the flags come from the saved state on re-creation and are recomputed
      // on a fresh start; progress is shown if the job is an expand.
      if (bundle == null) {
        this.refreshNeeded = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio536515_track_types, R.array.Audio536515_track_files);
      }
      if (Audio536515_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    // The volume keys control playback volume on this screen.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      this.displayRotation = display.getRotation();
    }
    // Theme colours apply until onToolbarSwatchReady supplies a foreground colour.
    applyToolbarTheme(-1);
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    this.streamType = PodcastPreferences.getPlayerType(this);
    // Binds the playback service with the START action and player type 0; serviceBinding and
    // cacheBound keep a repeated onStart from binding again.
    if ((!this.serviceBound) && (!this.serviceBinding))
    {
      this.serviceBinding = true;
      Intent intent = new Intent("com.mivorio.dev842139.app976894.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);
      bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!this.cacheBound)
    {
      this.cacheBound = true;
      bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // The three receivers use LocalBroadcastManager, so only broadcasts from this process arrive.
    // Each is registered only when none is, and onStop unregisters and clears it, so they are
    // active between onStart and onStop.
    if (this.audioServiceReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app976894.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev842139.app976894.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev842139.app976894.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev842139.app976894.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev842139.app976894.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app976894.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev842139.app976894.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistManagerReceiver == null)
    {
      IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if (this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }
    // Updates the controls now; until the service connects this shows the no-track state.
    refreshPlaybackUi();
  }
  
  @Override
  public void onPause()
  {
    super.onPause();
    // The list position is saved on every pause so restoreListScroll finds it later.
    saveListScroll();
    this.configurationChanging = false;
  }
  
  @Override
  protected void onRestart()
  {
    super.onRestart();
    // After a restart an expandable playlist is refreshed from the manager's last status: after an
    // expand the expand is repeated, after a save the file is loaded with a 24-hour maximum age,
    // and other statuses do nothing.
    if (this.playlistExpandable)
    {
      AdManager.refresh();
      PlaylistStatus status = Audio536515_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED)
      {
        requestPlaylistExpand();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(86400000L);
      }
    }
  }
  
  @Override
  public void onResume()
  {
    super.onResume();
  }
  
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.configurationChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  @Override
  public void onStop()
  {
    super.onStop();
    // The playlist is saved only when the manager is not already saving or expanding.
    if ((this.playlistExpandable) && (!Audio536515_PlaylistManager.isSavingOrExpanding(this))) {
      savePlaylist();
    }
    if (this.syncTask != null)
    {
      this.syncTask.cancel(true);
      this.syncTask = null;
    }
    // The flags are cleared here because onServiceDisconnected is not called for an unbind.
    if ((this.serviceBound) || (this.serviceBinding))
    {
      unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.cacheBound)
    {
      unbindService(this.cacheServiceConnection);
      this.cacheBound = false;
      // The cache reference is dropped with the binding; audioService stays set until onDestroy.
      this.audioCacheService = null;
    }
    if (this.audioServiceReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistManagerReceiver != null)
    {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
    // Views cached by the setters are dropped so they are looked up again on the next start.
    this.trackTitleView = null;
    this.seekBar = null;
    hideRefreshAction();
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. If writing is
    // now allowed and a request waits, the storage permission step follows; otherwise the request
    // is dropped. The superclass sees every result.
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        if ((this.pendingRequestCode != -1) && (this.pendingItemIndex != -1)) {
          setSoundWithPermission(this.pendingRequestCode, this.pendingItemIndex);
        }
      }
      else
      {
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }
  
  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }
  
  @Override
  protected void onUserLeaveHint() {}
  
  @Override
  public void onClick(View view)
  {
    if (view == null) {
      return;
    }
    int id = view.getId();
    // Play hands this playlist to the service and sends the play action with the playlist's
    // current index, or 0 without a playlist, and player type 0.
    if (id == R.id.play)
    {
      if (this.audioService != null)
      {
        this.audioService.setPlaylist(this.playlist);
        this.audioService.startIndex = 0;
        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
        intent.putExtra("com.mivorio.dev842139.app976894.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);
        startService(intent);
        getEventName();
        getActivityTitleForAnalytics();
      }
      return;
    }
    if (id == R.id.pause)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      return;
    }
    if (id == R.id.stop)
    {
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      return;
    }
    // When the service holds this playlist it moves the track; otherwise only the local current
    // index moves and the list is redrawn, so nothing starts playing. Without a playlist an error
    // toast shows.
    if (id == R.id.prev)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.previous();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    if (id == R.id.next)
    {
      if (isCurrentPlaylistPlaying())
      {
        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
        return;
      }
      if (this.playlist != null)
      {
        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    if (id == R.id.indicator_shuffle)
    {
      // The button toggles between SEQUENTIAL and SHUFFLE based on the stored mode.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
      {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        return;
      }
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      return;
    }
    if (id == R.id.indicator_repeat)
    {
      // Each tap moves one step in the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
      // toast naming the new mode.
      Playlist.RepeatMode repeatMode = getRepeatMode();
      switch (repeatMode)
      {
      case OFF: 
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
        break;
      case ONE_TRACK: 
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
        return;
      case ALL_TRACKS: 
        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
        break;
      default: 
        break;
      }
    }
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }
  
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    // Items left with handled false also reach super.onOptionsItemSelected.
    boolean handled;
    switch (menuItem.getItemId())
    {
    case R.id.goto_current_track: 
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    case R.id.refresh: 
      // The list position is saved before the expand replaces the playlist, so refreshPlaylistView
      // can restore it.
      saveListScroll();
      requestPlaylistExpand();
      getEventName();
      getActivityTitleForAnalytics();
      handled = true;
      break;
    // The repeat entries count as handled only when a playlist exists.
    case R.id.repeat_mode_all: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_off: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.repeat_mode_single: 
      if (this.playlist != null)
      {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
        break;
      }
      handled = false;
      break;
    case R.id.share: 
      String text = "";
      // The service's current track is preferred: its title unless it is the no-track text, plus
      // the uri of a shareable item. Otherwise the local current item's text is used, and an empty
      // text falls back to the app name.
      if ((this.audioService != null) && (this.audioService.hasTrack()))
      {
        String title = this.audioService.getTrackTitle();
        if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, title);
        }
        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isShareable()))
        {
          if (text.length() > 0) {
            text = text + " ";
          }
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1))
      {
        text = buildNowPlayingText(this.playlist.getCurrentItem());
      }
      String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;
      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      startActivity(shareIntent);
      handled = true;
      break;
    // These shuffle items apply the mode and leave handled false, so the superclass also receives
    // them.
    case R.id.shuffle_mode_off: 
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      handled = false;
      break;
    case R.id.shuffle_mode_on: 
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      handled = false;
      break;
    case R.id.stop: 
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      handled = true;
      break;
    default: 
      handled = false;
      break;
    }
    return (handled) || (super.onOptionsItemSelected(menuItem));
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    // Dialog 2 is filled from the track info fields; preparing dialog 3 starts the fetch that
    // fills them.
    super.onPrepareDialog(id, dialog);
    if (id == 2)
    {
      if ((this.trackInfoShowing) && (this.trackInfoView != null))
      {
        // A null or empty title shows the track_has_no_title text.
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if (titleView != null) {
          titleView.setText((this.trackInfoTitle != null) && (this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : getString(R.string.track_has_no_title));
        }
        View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        // Each section (heading, divider, text) is shown when its value is non-empty and removed
        // otherwise.
        if ((this.trackInfoArtist != null) && (this.trackInfoArtist.length() > 0))
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (artistText != null)
          {
            artistText.setText(this.trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (artistText != null) {
            artistText.setVisibility(View.GONE);
          }
        }
        View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
        View albumLine = this.trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if ((this.trackInfoAlbum != null) && (this.trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (albumText != null)
          {
            albumText.setText(this.trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (albumText != null) {
            albumText.setVisibility(View.GONE);
          }
        }
        View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
        View yearLine = this.trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if ((this.trackInfoYear != null) && (this.trackInfoYear.length() > 0))
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (yearText != null)
          {
            yearText.setText(this.trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (yearText != null) {
            yearText.setVisibility(View.GONE);
          }
        }
        View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if ((this.trackInfoShoutcast != null) && (this.trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (shoutcastText != null)
          {
            shoutcastText.setText(this.trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (shoutcastText != null) {
            shoutcastText.setVisibility(View.GONE);
          }
        }
        View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if ((this.trackInfoDescription != null) && (this.trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (descriptionText != null)
          {
            descriptionText.setText(this.trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            // The saved scroll offset is applied by a post, after layout has measured the text;
            // this runs only in the description branch, since the others return without scrolling.
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              scrollView.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, Audio536515.this.trackInfoScrollY);
                }
              });
            }
            return;
          }
        }
        else
        {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (descriptionText != null) {
            descriptionText.setVisibility(View.GONE);
          }
        }
        return;
      }
    }
    else if (id == 3)
    {
      // Dialog 3 works on pendingTrackItem; without one the dialog is removed again by a posted
      // Runnable, outside this prepare call.
      final AudioItem audioItem = this.pendingTrackItem;
      if (audioItem != null)
      {
        // Live streams get a ShoutcastTask unless their uri failed before, in which case the info
        // dialog opens at once with empty metadata.
        if (audioItem.mediaType.isLive())
        {
          if (isNewMetadata(audioItem.uri))
          {
            this.pendingTrackItem = audioItem;
            TrackInfoTask.Callback liveHandler = new TrackInfoTask.Callback()
            {
              @Override
              public final void onError(String url, TrackInfoTask task)
              {
                // The stream's server gave no status line: it is kept as lastBadHtml and not
                // asked again.
                Audio536515.this.lastBadHtml = url;
                Audio536515.this.showTrackInfo(audioItem, DataResult.empty());
              }
              
              @Override
              public final void onResult(AudioItem resultItem, DataResult result)
              {
                Audio536515.this.showTrackInfo(audioItem, result);
              }
              
              @Override
              public final void onCanceled(String url, TrackInfoTask task)
              {
                Audio536515.this.removeDialog(3);
                // A fetch still pending was not cancelled from the dialog: its source could not be
                // reached.
                if (Audio536515.this.pendingTask == task)
                {
                  Audio536515.this.clearTrackInfo();
                  Toast.makeText(Audio536515.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                }
              }
            };
            // The task is stored in pendingTask before it runs so its callbacks and the dialog's
            // cancel can match it.
            ShoutcastTask shoutcastTask = new ShoutcastTask(liveHandler);
            this.pendingTask = shoutcastTask;
            shoutcastTask.execute(new String[] { audioItem.uri });
            return;
          }
          showTrackInfo(audioItem, DataResult.empty());
          return;
        }
        // Other tracks have their tags read: assets through AssetMetadataTask with an opened file
        // descriptor, anything else through HtmlMetadataTask with the uri.
        this.pendingTrackItem = audioItem;
        TrackInfoTask.Callback metadataHandler = new TrackInfoTask.Callback()
        {
          @Override
          public final void onError(String url, TrackInfoTask task)
          {
            Audio536515.this.showTrackInfo(audioItem, DataResult.empty());
          }
          
          @Override
          public final void onResult(AudioItem resultItem, DataResult result)
          {
            // The task's item holds the tags it read, but no title, so the playlist's track is
            // shown with those tags.
            Audio536515.this.showTrackInfo(audioItem.withTagsOf(resultItem), result);
          }
          
          @Override
          public final void onCanceled(String url, TrackInfoTask task)
          {
            Audio536515.this.removeDialog(3);
            if (Audio536515.this.pendingTask == task)
            {
              Audio536515.this.clearTrackInfo();
              Toast.makeText(Audio536515.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
            }
          }
        };
        if (audioItem.isAsset())
        {
          AssetMetadataTask assetTask = new AssetMetadataTask(metadataHandler);
          this.pendingTask = assetTask;
          // After a re-creation the list may still be loading: the task waits unstarted, and
          // refreshPlaylistView asks for the fetch again once the list is in.
          if (this.playlist == null) {
            return;
          }
          try
          {
            String uri = audioItem.uri;
            String folder = this.playlist.folder;
            // The asset path is folder/uri, or just the uri when the folder is null or empty.
            // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3".
            String path = (folder != null) && (!"".equals(folder)) ? folder + "/" + uri : uri;
            assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
            return;
          }
          catch (IOException e)
          {
            // When the asset cannot be opened the fetch is abandoned without a toast, and the
            // progress dialog is removed from a posted Runnable.
            e.printStackTrace();
            this.pendingTask = null;
            this.pendingTrackItem = null;
            if (this.mainHandler != null) {
              this.mainHandler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Audio536515.this.removeDialog(3);
                }
              });
            }
            return;
          }
        }
        HtmlMetadataTask htmlTask = new HtmlMetadataTask(metadataHandler);
        this.pendingTask = htmlTask;
        htmlTask.execute(new String[] { audioItem.uri });
        return;
      }
      if (this.mainHandler != null) {
        this.mainHandler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Audio536515.this.removeDialog(3);
          }
        });
      }
    }
  }
  
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2: 
      // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
      // children.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      dialog = new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          Audio536515.this.trackInfoShowing = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          Audio536515.this.trackInfoShowing = false;
        }
      }).create();
      break;
    case 3: 
      // Cancelling the progress dialog cancels the fetch and clears the pending fields before
      // removing it. If the task then reports onCanceled, its pendingTask == task check fails, so
      // no error toast is shown.
      ProgressDialog progressDialog = new ProgressDialog(this);
      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface)
        {
          if (Audio536515.this.pendingTask != null)
          {
            Audio536515.this.pendingTask.cancel(true);
            Audio536515.this.pendingTask = null;
            Audio536515.this.pendingTrackItem = null;
            Audio536515.this.removeDialog(3);
          }
        }
      });
      break;
    default: 
      dialog = super.onCreateDialog(id);
      break;
    }
    return dialog;
  }
  
  @Override
  public final void onItemClick(int position)
  {
    // Negative positions are ignored.
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  @Override
  public final void onItemContextMenu(ContextMenu menu, int position)
  {
    // Each entry carries the row position as its item id, so onContextItemSelected gets the
    // position from getItemId, while the group id picks the action: 1 ringtone, 2 notification, 3
    // alarm, 4 share, 6 track info. The ringtone entry also needs telephony.
    if ((this.playlist != null) && (this.playlist.isValidIndex(position)))
    {
      AudioItem audioItem = this.playlist.getItem(position);
      if (audioItem != null)
      {
        menu.setHeaderTitle(audioItem.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else
      {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if ((this.ringtoneEnabled) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.notificationEnabled) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.alarmEnabled) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.shareEnabled) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }
  
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int itemId = menuItem.getItemId();
    // Items with id -1 are left to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(menuItem);
    }
    int groupId = menuItem.getGroupId();
    // Track info: the item is stored and dialog 3 is shown, whose onPrepareDialog starts the
    // fetch.
    if (groupId == 6)
    {
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          this.pendingTrackItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId)
    {
    // For groups 1 to 3 the write-settings step comes first when needed, and the group number
    // doubles as the request code for the permission steps.
    case 1: 
      if (this.ringtoneEnabled)
      {
        if (canWriteSettings()) {
          setSoundWithPermission(1, itemId);
        } else {
          requestWriteSettingsPermission(1, itemId);
        }
      }
      break;
    case 2: 
      if (this.notificationEnabled)
      {
        if (canWriteSettings()) {
          setSoundWithPermission(2, itemId);
        } else {
          requestWriteSettingsPermission(2, itemId);
        }
      }
      break;
    case 3: 
      if (this.alarmEnabled)
      {
        if (canWriteSettings()) {
          setSoundWithPermission(3, itemId);
        } else {
          requestWriteSettingsPermission(3, itemId);
        }
      }
      break;
    // The share text comes from buildNowPlayingText for this row's item, with the app-name text
    // when it is empty; a missing item or playlist shows a toast instead.
    case 4: 
      if (this.shareEnabled)
      {
        Intent shareIntent = null;
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(itemId);
          if (audioItem != null)
          {
            String text = buildNowPlayingText(audioItem);
            String shareText = text.length() == 0 ? getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId)) : text;
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
          }
          else
          {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
    // Group 11 downloads a downloadable, non-live item and plays it afterwards. Each PendingIntent
    // takes a fresh code from RequestCodes.next(); PendingIntents whose intents differ only in
    // extras and share a code would resolve to the same one.
    case 11: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.mediaType.isLive()))
        {
          int requestCode = RequestCodes.next();
          Playlist currentPlaylist = this.playlist;
          String title = audioItem.title;
          Intent playIntent = new Intent("com.mivorio.dev842139.app976894.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.mivorio.dev842139.app976894.extra.TRACK_INDEX", itemId);
          playIntent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);
          if (currentPlaylist != null) {
            playIntent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYLIST_ID", currentPlaylist.id);
          }
          playIntent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYLIST_MANAGER_PREFIX", Audio536515_PlaylistManager.getActionPrefix());
          if ((title != null) && (!title.isEmpty())) {
            playIntent.putExtra("com.mivorio.dev842139.app976894.extra.TITLE", title);
          }
          Intent loadIntent = Audio536515_PlaylistManager.createLoadIntent(this, "Audio536515_playlist.json");
          playIntent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
          PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, PendingIntent.FLAG_IMMUTABLE);
          if (playPendingIntent != null)
          {
            // With the cache service bound the download starts directly; otherwise a DOWNLOAD
            // intent carrying AUTOPLAY and the play PendingIntent starts the service.
            if (this.audioCacheService != null)
            {
              this.audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev842139.app976894.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY_INTENT", playPendingIntent);
              startService(downloadIntent);
            }
            getEventName();
            getActivityTitleForAnalytics();
          }
          else
          {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
        }
      }
      break;
    // Group 12 queues a download without playing, directly or through a DOWNLOAD intent with
    // AUTOPLAY false.
    case 12: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if ((audioItem != null) && (audioItem.isDownloadable()) && (!audioItem.mediaType.isLive()))
        {
          if (this.audioCacheService == null)
          {
            Intent downloadIntent = new Intent("com.mivorio.dev842139.app976894.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            downloadIntent.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", audioItem.uri);
            downloadIntent.putExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY", false);
            startService(downloadIntent);
          }
          else
          {
            this.audioCacheService.queueDownload(audioItem.uri);
          }
        }
      }
      break;
    // Group 13 cancels a download and needs the bound cache service.
    case 13: 
      if ((this.playlist != null) && (this.audioCacheService != null))
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null) {
          this.audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
    case 14: 
    case 15: 
      playTrackAt(itemId);
      getEventName();
      getActivityTitleForAnalytics();
      break;
    // Pause and stop act only when the service holds this playlist and canSelect accepts the
    // position.
    case 16: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.canSelect(itemId)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setPlayWhenReady(false);
        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      break;
    case 17: 
      if ((this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.canSelect(itemId)))
      {
        this.audioService.startIndex = 0;
        this.audioService.setPlayWhenReady(false);
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }
      break;
    // Group 18 zeroes the item's stored size through the cache service; when the service holds
    // this playlist and the position is selectable it also seeks to 0. The list is redrawn only if
    // something changed.
    case 18: 
      if ((this.audioService != null) && (this.playlist != null))
      {
        boolean changed = false;
        if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.canSelect(itemId)))
        {
          this.audioService.startIndex = 0;
          this.audioService.setPlayWhenReady(false);
          this.audioService.seekTo(0);
          if (this.audioCacheService != null) {
            this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
          }
          changed = true;
        }
        else if (this.audioCacheService != null)
        {
          this.audioCacheService.setItemSize(this.playlist.getItemUri(itemId), 0);
          changed = true;
        }
        if (changed)
        {
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
      }
      break;
    // Group 19 deletes the cached file, directly or through a DELETE intent when the cache service
    // is not bound.
    case 19: 
      if (this.playlist != null)
      {
        AudioItem audioItem = this.playlist.getItem(itemId);
        if (audioItem != null)
        {
          if (this.audioCacheService == null)
          {
            Intent deleteIntent = new Intent("com.mivorio.dev842139.app976894.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            deleteIntent.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", audioItem.uri);
            startService(deleteIntent);
          }
          else
          {
            this.audioCacheService.deleteCache(audioItem.uri);
          }
        }
      }
      break;
    default: 
      // Unknown groups go to the superclass; every handled group returns true.
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }
  
  @Override
  public void onDestroy()
  {
    // A running fetch is cancelled and the references to the item and the service are dropped
    // before the superclass runs.
    if (this.pendingTask != null)
    {
      this.pendingTask.cancel(true);
      this.pendingTask = null;
    }
    this.pendingTrackItem = null;
    this.audioService = null;
    super.onDestroy();
  }
  
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if (!Audio536515.ACTION_RINGTONE_SET.equals(action)) {
        Audio536515.ACTION_ERROR.equals(action);
      }
    }
  }
  
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      // PLAYLIST_LOADED and PLAYLIST_EXPANDED install the manager's playlist, NOT_LOADED starts an
      // expand, an ERROR carrying ERROR_EXPANDING hides the refresh progress, and PLAYLIST_SAVED
      // changes nothing.
      String action = intent.getAction();
      boolean serviceFollows = true;
      if ("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // serviceFollows is decided against the old playlist, before it is replaced: it stays true
        // when the service has no playlist or holds the one this screen had, and becomes false
        // without a service or when the service holds another playlist.
        if ((Audio536515.this.audioService == null) || ((Audio536515.this.audioService.getPlaylist() != null) && (!Audio536515.this.audioService.getPlaylist().isSameAs(Audio536515.this.playlist)))) {
          serviceFollows = false;
        }
        // The modes are read before the swap, from preferences or the old playlist, and copied
        // onto the new one so a load does not reset them.
        Playlist.RepeatMode repeatMode = Audio536515.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio536515.this.getShuffleMode();
        Playlist loadedPlaylist = Audio536515_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null)
        {
          Audio536515.this.playlist = loadedPlaylist;
          Audio536515.this.playlist.repeatMode = repeatMode;
          Audio536515.this.playlist.shuffleMode = shuffleMode;
          Audio536515.this.syncServicePlaylist(Audio536515.this.playlist);
          Audio536515.this.refreshPlaylistView();
          Audio536515.this.updateModeIcons();
          // The loaded playlist is saved back through the manager, then handed to a following
          // service, synced with the cache and shown in the controls.
          Audio536515.this.savePlaylist();
          if (serviceFollows)
          {
            Audio536515.this.audioService.setPlaylist(Audio536515.this.playlist);
            Audio536515.this.audioService.startIndex = 0;
          }
          Audio536515.this.startCacheSync();
          Audio536515.this.refreshPlaybackUi();
          if ((Audio536515.this.audioService != null) && (Audio536515.this.isCurrentPlaylistPlaying()) && (Audio536515.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            Audio536515.this.startBlinking();
          }
        }
        return;
      }
      if ("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
        Audio536515.this.requestPlaylistExpand();
        return;
      }
      // Same steps as for a load, minus the save, since the expand request asked the manager to
      // save afterwards; the progress is hidden even if no playlist came back.
      if ("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        if ((Audio536515.this.audioService == null) || ((Audio536515.this.audioService.getPlaylist() != null) && (!Audio536515.this.audioService.getPlaylist().isSameAs(Audio536515.this.playlist)))) {
          serviceFollows = false;
        }
        Playlist.RepeatMode repeatMode = Audio536515.this.getRepeatMode();
        Playlist.ShuffleMode shuffleMode = Audio536515.this.getShuffleMode();
        Playlist expandedPlaylist = Audio536515_PlaylistManager.getCurrentPlaylist();
        if (expandedPlaylist != null)
        {
          Audio536515.this.playlist = expandedPlaylist;
          Audio536515.this.playlist.repeatMode = repeatMode;
          Audio536515.this.playlist.shuffleMode = shuffleMode;
          Audio536515.this.syncServicePlaylist(Audio536515.this.playlist);
          Audio536515.this.refreshPlaylistView();
          Audio536515.this.updateModeIcons();
          if (serviceFollows)
          {
            Audio536515.this.audioService.setPlaylist(Audio536515.this.playlist);
            Audio536515.this.audioService.startIndex = 0;
          }
          Audio536515.this.startCacheSync();
        }
        Audio536515.this.hideRefreshAction();
        return;
      }
      if ((!"com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) && ("com.mivorio.dev842139.app976894.Audio536515.PlaylistManager.broadcast.ERROR".equals(action)))
      {
        String statusName = intent.getStringExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.STATUS");
        if (statusName != null)
        {
          // valueOf throws on a status name that is not a PlaylistStatus constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status)
          {
          case ERROR_EXPANDING: 
            Audio536515.this.hideRefreshAction();
            break;
          default: 
            break;
          }
        }
      }
    }
  }
  
  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {}
  }
  
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      // Broadcasts are ignored while the service holds a different playlist, so another screen's
      // playback does not change these controls.
      if (!Audio536515.this.isCurrentPlaylistPlaying()) {
        return;
      }
      if ("com.mivorio.dev842139.app976894.broadcast.STATE_CHANGED".equals(action))
      {
        String state = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.STATE");
        intent.getIntExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);
        // The state extra must name an AudioService.PlaybackState constant; valueOf throws on a
        // null or unknown name.
        switch (AudioService.PlaybackState.valueOf(state))
        {
        // Preparing shows the new title and the pause button and zeroes the bar; Stopped resets
        // the bar and blanks the title unless it reads no-track; Playing refreshes the whole bar;
        // Paused shows play and starts blinking.
        case Preparing: 
          if (Audio536515.this.audioService != null) {
            Audio536515.this.setTrackTitle(Audio536515.this.audioService.getTrackTitle());
          }
          Audio536515.this.updatePlayPauseButtons(true);
          Audio536515.this.stopBlinking();
          if (Audio536515.this.seekBar != null) {
            Audio536515.this.seekBar.setProgress(0);
          }
          Audio536515.this.setElapsedTimeText("0:00");
          break;
        case Stopped: 
          Audio536515.this.resetSeekBar();
          Audio536515.this.updatePlayPauseButtons(false);
          Audio536515.this.stopBlinking();
          if ((Audio536515.this.statusText != null) && (!Audio536515.this.statusText.equals(Audio536515.this.getString(R.string.no_track)))) {
            Audio536515.this.setTrackTitle("");
          }
          break;
        case Playing: 
          Audio536515.this.refreshPlaybackUi();
          Audio536515.this.updatePlayPauseButtons(true);
          Audio536515.this.stopBlinking();
          break;
        case Paused: 
          Audio536515.this.updatePlayPauseButtons(false);
          Audio536515.this.startBlinking();
          break;
        default: 
          break;
        }
        // Every state change redraws the rows and starts a cache sync, so the current row's cache
        // state follows playback.
        RecyclerView.Adapter adapter = Audio536515.this.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
        Audio536515.this.startCacheSync();
        return;
      }
      if ("com.mivorio.dev842139.app976894.broadcast.POSITION_CHANGED".equals(action))
      {
        if (Audio536515.this.seekBar != null)
        {
          // The position extra defaults to 0 when absent.
          int position = intent.getIntExtra("com.mivorio.dev842139.app976894.extra.SEEK_POSITION", 0);
          Audio536515.this.seekBar.setProgress(position);
          Audio536515.this.setElapsedTimeText(TimeFormatter.format(position));
        }
        return;
      }
      if ("com.mivorio.dev842139.app976894.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String nowPlaying = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.NOW_PLAYING_TEXT");
        // An empty or missing text shows the no-track string; a text arriving while the service is
        // stopped is blanked unless the title already reads no-track.
        if ((nowPlaying != null) && (nowPlaying.length() != 0))
        {
          if ((Audio536515.this.audioService != null) && (Audio536515.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Audio536515.this.statusText != null) && (!Audio536515.this.statusText.equals(Audio536515.this.getString(R.string.no_track)))) {
            nowPlaying = "";
          }
        }
        else
        {
          nowPlaying = Audio536515.this.getString(R.string.no_track);
        }
        Audio536515.this.setTrackTitle(nowPlaying);
        return;
      }
      // TRACK_CHANGED changes nothing here; ERROR puts its message in the title line.
      if ((!"com.mivorio.dev842139.app976894.broadcast.TRACK_CHANGED".equals(action)) && ("com.mivorio.dev842139.app976894.broadcast.ERROR".equals(action)))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          Audio536515.this.setTrackTitle(errorMessage);
        }
      }
    }
  }
  
  // Brings the cache states of the list's tracks in line with the files and the player. An
  // AsyncTask runs once, so a running one is cancelled and a new one made.
  private void startCacheSync()
  {
    if (syncTask != null) {
      syncTask.cancel(true);
    }
    syncTask = new CacheSyncTask();
    // owner is set before execute so doInBackground can read the activity's fields on the
    // background thread.
    syncTask.owner = this;
    syncTask.execute();
  }

  // Reconciles the cache state of every playlist item with the files on disk and the player's state.
  final class CacheSyncTask
    extends AsyncTask
  {
    Audio536515 owner;
    
    @Override
    protected final Object doInBackground(Object[] params)
    {
      // Returns whether any cache state changed. Without a playlist or a bound cache service
      // nothing is checked and false is returned.
      Playlist playlist = this.owner.playlist;
      boolean changed = false;
      if ((playlist != null) && (this.owner.audioCacheService != null))
      {
        boolean cacheEnabled = CacheSettings.isEnabled();
        boolean autoDownload = CacheSettings.isAutoDownload();
        if (this.owner.audioService != null)
        {
          // The service's current item counts only when the service holds this playlist; otherwise
          // the empty item is matched, and isCurrent is only read together with samePlaylist.
          boolean samePlaylist = this.owner.playlist.isSameAs(this.owner.audioService.getPlaylist());
          AudioItem currentItem = samePlaylist ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.owner.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = this.owner.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              boolean isCurrent = audioItem.matches(currentItem);
              if (this.owner.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                // A pinned item stays pinned only while caching is enabled and its file exists; an
                // unpinned DOWNLOADED item is pinned when both hold and reset to NONE when not.
                // Example: with caching disabled a pinned item is unpinned and a DOWNLOADED one
                // becomes NONE.
                if (cacheItem.pinned)
                {
                  if (!((cacheEnabled) && (this.owner.isCachedFilePresent(cacheItem.fileName))))
                  {
                    this.owner.audioCacheService.setItemPinned(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if ((cacheEnabled) && (this.owner.isCachedFilePresent(cacheItem.fileName))) {
                    this.owner.audioCacheService.setItemPinned(uri, true);
                  } else {
                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState state = cacheItem.state;
                // With auto-download on, queued items are queued again.
                if ((autoDownload) && (state == CacheItem.CacheState.QUEUED))
                {
                  if ((audioItem.isDownloadable()) && (!audioItem.mediaType.isLive())) {
                    this.owner.audioCacheService.queueDownload(audioItem.uri);
                  }
                }
                else if (((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isCurrent)))
                {
                  // A PLAYING or STREAMING mark on any item other than the service's current one
                  // becomes STOPPED.
                  this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item gets STREAMING or PLAYING while the service plays, PAUSED while
              // it is paused, and is left as it is otherwise.
              if ((samePlaylist) && (isCurrent))
              {
                AudioCacheService service;
                CacheItem.CacheState newState;
                if (this.owner.audioService.isPlaying())
                {
                  if (this.owner.audioService.isStreaming())
                  {
                    service = this.owner.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                  {
                    service = this.owner.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else
                {
                  if (!this.owner.audioService.isPaused()) {
                    continue;
                  }
                  service = this.owner.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                service.setItemStatus(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // Without a playback service only the pin and DOWNLOADED reconciliation runs; no play
          // state is touched.
          int count = this.owner.playlist.size();
          changed = false;
          for (int i = 0; (i < count) && (!isCancelled()); i++)
          {
            AudioItem audioItem = this.owner.playlist.getItem(i);
            if (audioItem != null)
            {
              String uri = audioItem.uri;
              if (this.owner.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = this.owner.audioCacheService.getCacheItem(uri);
                if (cacheItem.pinned)
                {
                  if ((cacheEnabled) && (this.owner.isCachedFilePresent(cacheItem.fileName))) {
                    // continue skips changed = true, so only items whose pin or state were written
                    // count as changes.
                    continue;
                  }
                  this.owner.audioCacheService.setItemPinned(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if ((cacheEnabled) && (this.owner.isCachedFilePresent(cacheItem.fileName))) {
                    this.owner.audioCacheService.setItemPinned(uri, true);
                  } else {
                    this.owner.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.owner.playlist != null)
      {
        AudioCacheService service = this.owner.audioCacheService;
      }
      return changed;
    }
    
    @Override
    protected final void onCancelled() {}
    
    @Override
    protected final void onPostExecute(Object result)
    {
      // The adapter is redrawn on the main thread only for a run that was not cancelled and
      // changed something.
      Boolean changed = (Boolean)result;
      if ((!isCancelled()) && (changed) && (this.owner.recyclerView != null))
      {
        RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
