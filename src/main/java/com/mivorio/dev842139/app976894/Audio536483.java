/*
 * Shows a list of audio tracks and controls their playback, caching and use as phone sounds, while
 * bound and started services do the actual work. The playlist is either built straight from
 * resource arrays in onCreate or requested from Audio536483_PlaylistManager, whose LOADED and
 * EXPANDED broadcasts reach PlaylistManagerReceiver, which installs the list in the RecyclerView
 * adapter and shares it with AudioService. onStart binds AudioService and AudioCacheService and
 * registers three local receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * the receivers and the cache service reference exist only between those calls. Player state comes
 * back as local broadcasts that AudioServiceReceiver turns into seek bar, title and button
 * updates, while CacheSyncTask brings each row's cache state in line. Track details use two
 * managed dialogs: preparing the progress dialog starts a metadata task, and its result fills the
 * fields that the info dialog shows.
 */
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

/**
 * Acts as the click listener for the control buttons and as the row click and context menu
 * listener for AudioListAdapter; refreshList wires this up by passing the activity three times to
 * the adapter's constructor.
 */
public class Audio536483 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Static, so every instance of this screen shares it; isParentReachable is its one use here,
     * asking it about the key "material".
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio536483_activity_title);}

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio";}

    /**
     * Returns "audio_event": "Audio" lower-cased gives "audio", and "_event" is appended.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }



    // Fields
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created in onCreate with a LinearLayoutManager but no adapter; refreshList creates the
     * AudioListAdapter, so code that reads getAdapter() has to allow for null until the first
     * playlist arrives.
     */
    protected RecyclerView recyclerView;
    /**
     * Used by saveListState and restoreListScroll to record and restore the first fully visible
     * row.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * Set when cacheConnection connects and cleared in onStop. While it is null, download and
     * delete actions fall back to starting AudioCacheService with an intent, and CacheSyncTask
     * changes no entries.
     */
    private AudioCacheService cacheService;
    /**
     * Set from the binder when playerConnection connects; onStop unbinds without clearing it, and
     * onDestroy sets it to null.
     */
    private AudioService audioService;
    /**
     * Each receiver field is null while unregistered: onStart creates and registers a receiver
     * only when its field is null, and onStop unregisters it and nulls the field, so one
     * start/stop cycle registers each receiver at most once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means the app name id hasn't been resolved yet. onCreate fills it once.
     */
    int appNameId = -1;
    /**
     * The window color from onToolbarSwatchReady, painted as the background of the music controls
     * bar.
     */
    private int toolbarColor;
    /**
     * The CacheSyncTask started last; startCacheSync cancels it before starting another one, and
     * onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;
    /**
     * The refresh item of the current options menu. It is null before the menu is built or when
     * the item was removed because needsRefreshAction was false; showRefreshAction and
     * hideRefreshAction expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set by showRefreshAction when no refresh item exists yet, so onCreateOptionsMenu can start
     * the progress once the menu is built; it is saved and restored across re-creation under
     * "StartProgressWhenActionReady".
     */
    private boolean startProgressPending;
    /**
     * True for playlists that come from the manager (expandable ones), which keeps the refresh
     * item in the options menu; otherwise onCreateOptionsMenu removes that item.
     */
    private boolean needsRefreshAction;

    /**
     * -1 means no ringtone request is pending. The type is 1, 2 or 3, and the position is the
     * track's place in the list.
     */
    private int pendingRequestType = -1;
    /**
     * Set together with pendingRequestType by ensureWritePermission and requestSettingsPermission,
     * and reset to -1 once the request completes or is declined.
     */
    private int pendingPosition = -1;


    /**
     * The list the screen shows. LOADED and EXPANDED broadcasts replace it with the manager's
     * playlist, and on connect it becomes the service's own object when the service already holds
     * an equal list, so index changes made by the player reach the rows directly.
     */
    private Playlist playlist;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Reused by showToast, so a new message replaces the text of the existing toast instead of
     * queueing another one.
     */
    private Toast toast = null;

    /**
     * Starting tint until applyTheme replaces it with the theme's primary color. The play, pause,
     * previous and next icons and the time and title texts use it, and so do the shuffle and
     * repeat icons while their mode is on.
     */
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons while their mode is off; applyTheme sets it to the
     * theme's secondary color, or to activeColor when no toolbar theme resolves.
     */
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBinding turns true when bindService is called and serviceBound when the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true and
     * then clears both, so a bind still in flight is undone as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate both the context menu entries and their handlers; the ringtone entry also
     * needs a device that reports a phone type.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the action bar or removed
     * from the menu.
     */
    private boolean showShareAction = true;

    private PendingCacheTask progressUpdater;

    /**
     * The next visibility for the blinking current time: true makes the next blink tick show the
     * view, false hides it, and each tick flips the value.
     */
    private boolean blinkState = false;
    /**
     * Created along with the activity on the main thread, so runnables posted from metadata task
     * callbacks do their dialog and toast work on that thread's looper.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;

    /**
     * True from showTrackInfo until the info dialog's OK button or a cancel clears it; saved in
     * state so a re-created activity knows the dialog was up.
     */
    boolean showingTrackInfo;
    /**
     * Root view of the info dialog, kept after onCreateDialog so onPrepareDialog can fill it and
     * onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;

    /**
     * Vertical scroll of the info dialog's scroll view. It is saved while the dialog shows,
     * restored on re-creation, reapplied after layout in onPrepareDialog, and reset to 0 whenever
     * new info is shown.
     */
    int trackInfoScrollY;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The last text given to setTrackTitle, kept even when the title view is missing; several
     * paths compare it with the no_track string to decide whether a new title may replace it.
     */
    private String statusText;

    /**
     * Found lazily by id; updatePlayPauseButtons shows exactly one of the two at a time.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * When true, the next service connection or refreshList plays the first track, and whichever
     * of them acts on it clears it.
     */
    private boolean autoStartPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 for none; the service
     * connection or refreshList plays it once and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Set when the activity retains state for a configuration change, and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * Whether the track resources must be expanded by the playlist manager rather than read
     * directly. It picks between load/expand and building in onCreate, and it enables saving in
     * onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;

    // Track info
    String trackInfoTitle;
    /**
     * Together with trackInfoTitle, these are the texts the info dialog shows. fillTrackInfo sets
     * them, onPrepareDialog hides any section whose text is null or empty, and onSaveInstanceState
     * keeps them so the dialog can be rebuilt.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched, or null. Non-null means the progress dialog is up, so
     * it is saved as a parcelable, and on re-creation it counts as track info being shown.
     */
    AudioItem pendingTrackItem;
    /**
     * The fetch in flight, or null. Callbacks check it against their own task or for null, and a
     * cancel clears it, so a fetch that was cancelled or replaced cannot close the dialog or show
     * a result.
     */
    TrackInfoTask metadataTask;
    /**
     * URI of the last stream whose server failed the status request. hasNewBadHtml returns false
     * for it, so that stream shows its info without another network fetch; volatile makes a write
     * visible to other threads without locking. Saved under "LastBad7Html".
     */
    volatile String lastBadHtml;


    // Activity overrides


    @Override
    public void onDelayedAdLoad() {
        // Runs the base class's delayed ad work, then attaches the banner into contentAdLayout,
        // the same layout onCreate fills.
        super.onDelayedAdLoad();
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }


    @Override
    public String[] getParentClassNamesArray() {
        // Reads the parent class names from the resource array activity_000_classes.
        return getResources().getStringArray(R.array.activity_000_classes);
    }


    @Override
    protected boolean isDetailActivity() { return false; }


    @Override
    protected boolean isParentReachable() {
        return activityHelper.isReachable(this, "material");
    }


    @Override
    protected boolean isToolbarEnabled() { return true; }


    @Override
    protected boolean getHandleCustomWindowColor() { return false; }





    /**
     * -1 for either argument means no color was supplied. No window color leaves the controls
     * background as it is, and no primary color makes applyTheme resolve one from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int windowColor, int colorPrimary) {
        if (windowColor != -1) {
            toolbarColor = windowColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyTheme(colorPrimary);
    }

    /**
     * Takes activeColor from the given color, or, when the argument is -1, from the primary color
     * of the style named by the toolbar_theme attribute; if that attribute does not resolve
     * either, activeColor keeps its old value. inactiveColor is then the style's secondary color,
     * with activeColor handed in as the second argument, or activeColor itself when there is no
     * style. Views the layout lacks are skipped. Example: applyTheme(-1) with no toolbar_theme
     * leaves both colors at their starting value.
     */
    private void applyTheme(int colorPrimary) {
        if (colorPrimary == -1) {
            int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                colorPrimary = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, toolbarThemeId));
                activeColor = colorPrimary;
            }
        }
        else {
            activeColor = colorPrimary;
        }

        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveStyle(this, toolbarThemeId), activeColor);
        }

        // Play and pause buttons
        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Track title and time display
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        // Previous and next
        view  = (ImageView)findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat
        view = (ImageView)findViewById(R.id.indicator_shuffle);
        // Shuffle and repeat start with the off tint; updateShuffleIndicator and
        // updateRepeatIndicator switch them to activeColor when a mode is on.
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = (ImageView)findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Total time
        textView = (TextView)findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }


    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }


    /**
     * The order matters. The controls stub is inflated before its buttons are looked up, the
     * RecyclerView is set up before any refreshList call, saved state is read before the playlist
     * decision so the load age can depend on it, and applyTheme(-1) runs last so it can tint the
     * views inflated from the stub.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio536483_activity_title);

        // Force stub to be inflated
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // Inflating the stub puts the music controls into the hierarchy; with the inflated id set
        // to NO_ID, the inflated root keeps the id from its own layout.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Listeners for play/pause buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        // The activity handles the six control buttons wired here in onClick, which tells them
        // apart by view id.
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous and next buttons
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Shuffle and repeat mode buttons
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Fixed size tells RecyclerView that adapter changes don't change its own dimensions.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);

        // Set layout manager
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Resolved once per instance; the share actions use it when no track text is available.
        if (appNameId == -1) {
            appNameId = AppInfo.getAppNameId(this);
        }

        boolean wasShowingTrackInfo = false;
        // On re-creation, track info, the title and the menu state are restored. A pending fetch
        // also counts as track info showing, which later selects a maximum load age of 0.
        if (savedInstanceState != null) {
            wasShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = wasShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                wasShowingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Puts the saved text back into the title view; setTrackTitle also stores it in
            // statusText again.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoStartPending = false;
        // There are three outcomes. With the manager idle, an expandable list is loaded from its
        // saved file and a plain list is built from resources at once; with the manager busy,
        // nothing starts here, and the running job's broadcast later reaches
        // PlaylistManagerReceiver, which onStart registers.
        if (!Audio536483_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio536483_track_types,
                R.array.Audio536483_track_files);

            if (playlistExpandable) {
                needsRefreshAction = true;

                // Load the saved playlist, at most a day old unless track info was showing
                long maxAge = showingTrackInfo || wasShowingTrackInfo ? 0L : 1000L * 60L * 60L * 24L;
                loadPlaylist(maxAge);
            }
            else {
                // Build the playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same name, source and owner as the list startPlaylistExpand builds,
                // with the current shuffle and repeat modes from preferences.
                builder.name = "Audio536483/playlist_0";
                builder = builder.fromResources(this,
                        R.array.Audio536483_track_files,
                        R.array.Audio536483_track_titles,
                        R.array.Audio536483_track_descriptions,
                        R.array.Audio536483_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = currentRepeatMode();
                builder.ownerName = getClass().getName();

                playlist = builder.build();
                // Installs the adapter right away, because no manager broadcast will bring this
                // list.
                refreshList();
            }
        }
        else {
            // A load or expand is still running
            if (savedInstanceState == null) {
                // Only a fresh start recomputes these; after re-creation the saved values already
                // apply.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio536483_track_types,
                    R.array.Audio536483_track_files);

                needsRefreshAction = playlistExpandable;
            }

            // While an expand runs, the refresh progress is shown, or remembered until the menu
            // exists.
            if (Audio536483_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads
        AdManager.attachBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Remembers the display rotation at creation; it stays -1 when no display is returned.
            rotation = display.getRotation();
        }

        // Set the theme
        applyTheme(-1);
    }


    /**
     * These are managed dialogs: showDialog calls this once per id, then onPrepareDialog on each
     * showing, until removeDialog discards the instance. Id 2 is the track info dialog, and id 3
     * is the progress dialog whose preparation starts the fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case 2:
                // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it; the field lets
                // onPrepareDialog and onSaveInstanceState reach its child views.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Both OK and cancel clear the flag, so a later re-creation doesn't
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });

                dialog = builder.create();

                break;


            case 3:
                // Get track info
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;

                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);

                // Cancel handler
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Acts only while a fetch exists. The task is cancelled with interruption,
                        // its state is cleared so callbacks ignore it, and the dialog is removed
                        // so the next showDialog(3) builds a fresh one and starts a new fetch.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;

                            pendingTrackItem = null;
                            removeDialog(3);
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


    /**
     * For id 2 it copies the track info fields into the dialog; for id 3 it starts the metadata
     * fetch, so each showing of the progress dialog, whether from the context menu or from the
     * replay in refreshList, launches one.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // A null or empty title shows the track_has_no_title text instead.
                    textView.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }

                // Each of the following sections (artist, album, year, stream status, description)
                // shows its heading, divider and text only when its field is non-empty, and hides
                // all three otherwise, so an absent field leaves no blank gap.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the dialog has laid out the new
                        // text; scrolling earlier would be limited by the old content height.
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
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            // Get track info
            final AudioItem item = pendingTrackItem;
            // Without a pending track there is nothing to fetch, so the dialog is closed with the
            // unknown-problem message.
            if (item != null) {
                // Live streams ask the stream's server for its status through ShoutcastTask,
                // unless this URI was the last one to fail, in which case the info shows at once
                // with an empty result. Other tracks read tags from the asset or through
                // HtmlMetadataTask.
                if (item.mediaType.isLive()) {
                    if (hasNewBadHtml(item.uri)) {
                        pendingTrackItem = item;

                        TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                            @Override
                            public void onCanceled(String url, TrackInfoTask task) {
                                // Only the current task may clear state; a task that was replaced
                                // or dropped no longer matches and is ignored.
                                if (metadataTask == task) {
                                    metadataTask = null;
                                    pendingTrackItem = null;

                                    // Closing the dialog and showing the toast are posted to the
                                    // handler so they run on the main thread.
                                    if (handler != null) handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(3);
                                                showToast(getString(R.string.unable_to_show_track_info_network_problem));
                                            }
                                        }
                                    );
                                }
                            }


                            @Override
                            public void onResult(final AudioItem resultItem, final DataResult result) {
                                // A cancelled fetch has already cleared metadataTask, so a late
                                // result is dropped.
                                if (metadataTask == null) return;

                                // The task's item holds only what it read (no title), so the
                                // playlist's track is shown.
                                showTrackInfo(item, result);
                            }


                            @Override
                            public void onError(String url, TrackInfoTask task) {
                                // The stream's server gave no status line: the stream is kept as
                                // lastBadHtml, not asked again, and shown without stream data.
                                if (metadataTask == task) {
                                    lastBadHtml = url;
                                    showTrackInfo(item, DataResult.empty());
                                }
                            }
                        };

                        // Start metadata task
                        ShoutcastTask task = new ShoutcastTask(callback);
                        metadataTask = task;
                        // The stream URI is the task's only input.
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        // This URI failed last time, so no network call is made and the stream
                        // block stays empty.
                        showTrackInfo(item, DataResult.empty());
                    }
                }
                else {
                    pendingTrackItem = item;

                    TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
                        @Override
                        public void onCanceled(String url, TrackInfoTask task) {
                            if (metadataTask == task) {
                                metadataTask = null;
                                pendingTrackItem = null;

                                if (handler != null) handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.unable_to_show_track_info_network_problem));
                                        }
                                    }
                                );
                            }
                        }


                        @Override
                        public void onResult(final AudioItem resultItem, final DataResult result) {
                            if (metadataTask == null) return;

                            // The task's item holds the tags it read, but no title, so the
                            // playlist's track is shown with those tags.
                            showTrackInfo(item.withTagsOf(resultItem), result);
                        }


                        // The fetch ends without info: the task reference is dropped, and the
                        // progress dialog is replaced by the network-problem toast.
                        @Override
                        public void onError(String url, TrackInfoTask task) {
                            if (metadataTask == task) {
                                metadataTask = null;

                                if (handler != null) handler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.unable_to_show_track_info_network_problem));
                                        }
                                    }
                                );
                            }
                        }
                    };

                    // Assets are read from the package's assets with AssetMetadataTask, which
                    // returns DataResult.empty(); other non-live tracks go through
                    // HtmlMetadataTask with their URI.
                    if (item.isAsset()) {
                        // Asset metadata
                        AssetMetadataTask task = new AssetMetadataTask(callback);
                        metadataTask = task;
                        // After a re-creation the list may still be loading: the task waits
                        // unstarted, and refreshList asks for the fetch again once the list is in.
                        if (playlist == null) return;
                        try {
                            String encodedUri = item.uri;
                            // The asset path is the playlist folder, "/" and the track's URI when
                            // a folder is set, otherwise the URI alone; for example, folder
                            // "music" with URI "a.mp3" gives "music/a.mp3".
                            String assetPath = playlist.folder;
                            if (assetPath != null && !"".equals((assetPath))) {
                                assetPath = assetPath + "/" +  encodedUri;
                            }
                            else {
                                assetPath = encodedUri;
                            }

                            // openFd gives a descriptor with offset and length for the asset;
                            // AssetMetadataTask closes it in its finally block whatever the
                            // outcome.
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        }
                        catch (IOException ex) {
                            // openFd failed, for example for an asset that isn't there, so the
                            // fetch is abandoned and the bad-file message is shown.
                            ex.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;

                            if (handler != null) handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    showToast(getString(R.string.unable_to_show_track_info_bad_file));
                                }
                            });
                        }
                    }
                    else {
                        // HTML metadata task
                        HtmlMetadataTask task = new HtmlMetadataTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else {
                if (handler != null) handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                        showToast(getString(R.string.unable_to_show_track_info_unknown_problem));
                    }
                });
            }
        }
    }


    /**
     * Builds the menu from the current flags. Share is pinned to the action bar with its icon or
     * removed, and refresh is kept only for manager-backed lists, replaying any progress request
     * that arrived before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            // Remove it
            menu.removeItem(R.id.share);
        }

        if (needsRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressPending) {
                showRefreshAction();
            }
        }
        else {
            // With the item removed, showRefreshAction finds no item and only records
            // startProgressPending.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }


    /**
     * Each time the menu opens, checks the submenu entry that matches the modes from preferences:
     * SEQUENTIAL maps to shuffle off, and any other shuffle mode maps to on.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Shuffle mode
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu subMenu = shuffleMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                int id = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL 
                    ? R.id.shuffle_mode_off 
                    : R.id.shuffle_mode_on;

                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }


        // Repeat mode
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu subMenu = repeatMenuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int id = R.id.repeat_mode_off;
                // Each repeat mode maps to its own radio entry; the off entry is the starting
                // choice.
                switch (repeatMode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }

                MenuItem subMenuItem = subMenu.findItem(id);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Shuffle choices leave handled false, so they also pass on to the base class; repeat choices
     * count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Shuffle and repeat
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Refresh
            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt from resources, so
                // restoreListScroll can return to it when the expanded list arrives.
                saveListState();

                startPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            // Share
            case R.id.share:
                {
                    // When the player has a track, the text is "listening to" with its title,
                    // unless the title is the no_track text, followed by the URI when the item may
                    // be shared. Otherwise the playlist's current item is described, and with
                    // neither the app name is used. For a title T and a shareable URI U, the text
                    // is the listening_to string formatted with T, then a space, then U.
                    String msg = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String trackName = audioService.getTrackTitle();
                        if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
                            msg = getString(R.string.listening_to, trackName);
                        }

                        AudioItem item2 = audioService.getCurrentItem();
                        if (item2 != null && item2.isShareable()) {
                            // The space is added only when a title part came first.
                            msg = msg.length() > 0 ? msg + " " : msg;
                            msg = msg + item2.uri;
                        }
                    }
                    else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        msg = describeItem(playlist.getCurrentItem());
                    }

                    if (msg.length() == 0) {
                        msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                    }

                    // Build share intent
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_TEXT, msg);
                    startActivity(shareIntent);


                }
                handled = true;
                break;

            case R.id.goto_current_track:
                // Only reports that there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;


            case R.id.stop:
                if (audioService != null) {
                    // The service supplies its own stop action and class, and the intent starts it
                    // with that action.
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }


    /**
     * The keys here match those read in onCreate. The scroll offset is read live from the dialog
     * only while it shows; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stored only when a fetch is pending, so getParcelable in onCreate returns null
        // otherwise.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needsRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }


    /**
     * Binding is asynchronous: audioService and cacheService are filled later by their
     * connections. refreshPlaybackState here therefore works with whatever service reference is
     * left from before, and the player connection runs it again once connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // Bind audio service
        if (!serviceBound && !serviceBinding) {
            // Marked before bindService so onStop unbinds even if the connection has not arrived
            // yet, and so a second start doesn't bind twice.
            serviceBinding = true;
            Intent intent = new Intent("com.mivorio.dev842139.app976894.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind cache service
        if (!cacheBound) {
            // Also set before the connection arrives, because onStop decides by this flag whether
            // to unbind.
            cacheBound = true;
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }


        // Register filtered receivers
        IntentFilter filter;

        // The player broadcasts: state, now-playing text, position, track change and error.
        if (this.audioServiceReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev842139.app976894.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app976894.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app976894.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app976894.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app976894.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if (this.setRingtoneReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev842139.app976894.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app976894.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }

        // The playlist manager's outcomes: loaded, not loaded, saved, expanded and error.
        if (this.playlistManagerReceiver == null) {
            filter = new IntentFilter("com.mivorio.dev842139.app976894.Audio536483.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app976894.Audio536483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app976894.Audio536483.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app976894.Audio536483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app976894.Audio536483.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }

        // Ensure player UI is consistent
        refreshPlaybackState();
    }


    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Saving here records the scroll position each time the screen leaves the foreground, before
     * any stop or destroy.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Save the list position
        saveListState();

        configChanging = false;
    }


    /**
     * Runs when a stopped screen comes back, and only manager-backed lists check the manager's
     * status, re-expanding an expanded list or reloading a saved one. The age limit 1000 * 60 * 60
     * * 24 = 86,400,000 fits in an int, whose maximum is 2,147,483,647, and widens to the long
     * parameter.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            // Request a new ad impression
            AdManager.refresh();

            PlaylistStatus status = Audio536483_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is at most a day old
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }


    /**
     * Undoes onStart. It saves the list unless the manager is already saving or expanding, cancels
     * the cache pass, unbinds both services, unregisters the receivers, and forgets cached views
     * so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist to disk
        if (playlistExpandable && !Audio536483_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        // Stop cache task
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        // Unbind audio service
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unbind cache service
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheService = null;
        }

        // Unregister receivers
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Clear state
        this.titleView = null;
        this.seekBar = null;

        // Collapses the progress and drops any progress request still waiting for the menu.
        hideRefreshAction();
    }


    @Override
    protected void onUserLeaveHint() {
    }


    @Override
    public void onDestroy() {
        // Cancelled with interruption, then the field is cleared so any callback that still
        // arrives fails its comparison with metadataTask.
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }


    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Configuration change occurring
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /**
     * The request code is the pending type given to requestPermissions: 1 is ringtone, 2
     * notification, 3 alarm. A grant sets the sound for pendingPosition with the matching
     * RingtoneManager type; any other code goes to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Handle permissions on return
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;


            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;


            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;


            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }


        // Cleared for every code, so a denied request leaves nothing pending.
        pendingRequestType = -1;
        pendingPosition = -1;
    }


    /**
     * Request 50 is the write-settings screen opened by requestSettingsPermission. If the app
     * still may not write settings, the request is dropped; if it may, the storage permission step
     * follows. With no break, control then continues into the default case, so the base class also
     * receives this result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 50:
                // Coming back from settings activity
                if (!canWriteSettings()) {
                    pendingRequestType = -1;
                    pendingPosition = -1;
                }
                else {
                    if (pendingRequestType != -1 && pendingPosition != -1) {
                        ensureWritePermission(pendingRequestType, pendingPosition);
                    }
                }

            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }


    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position < 0) return;

        playTrack(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }


    /**
     * The group id names the action and the item id carries the row position, which
     * onContextItemSelected reads back. The info entry needs an item, the ringtone entry also
     * needs telephony, and each other entry needs its allow flag.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (allowRingtone && hasTelephony()) menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        if (allowNotificationSound) menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (allowAlarmSound) menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (allowShare) menu.add(4, position, 0, R.string.audio_context_menu_share);
    }


    /**
     * Sound entries first need permission to write system settings, asking through the settings
     * screen if it is missing, then storage permission, then setRingtone; the pending type and
     * position carry the request across those steps.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        // -1 is not a row position, so such items go to the base class.
        if (position == -1) return super.onContextItemSelected(menuItem);

        // Request types: 1 ringtone, 2 notification sound, 3 alarm sound
        switch (menuItem.getGroupId()) {
            case 1:
                // Ringtone
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        ensureWritePermission(1, position);
                    }
                    else {
                        requestSettingsPermission(1, position);
                    }
                }
                break;


            case 2:
                // Notification sound
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        ensureWritePermission(2, position);
                    }
                    else {
                        requestSettingsPermission(2, position);
                    }
                }
                break;


            case 3:
                // Alarm sound
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        ensureWritePermission(3, position);
                    }
                    else {
                        requestSettingsPermission(3, position);
                    }
                }
                break;


            case 4:
                if (allowShare) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            // describeItem formats the item's title, artist, album, year and
                            // shareable URI into the listening_to text.
                            String msg = describeItem(item);
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                            }

                            // Build share intent
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, msg);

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


            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        // Recording the item and showing the progress dialog starts the fetch in
                        // onPrepareDialog.
                        pendingTrackItem = item;
                        showDialog(3);
                    }
                }

                break;


            case 11:
                // Download and autoplay
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    // Only downloadable items that are not live streams are fetched into the
                    // cache.
                    if (item != null && item.isDownloadable() && !item.mediaType.isLive()) {
                        // The play intent and the load intent each get their own request code from
                        // RequestCodes.next(). Without an update flag, a PendingIntent that reused a
                        // request code with an equal intent would be matched to the existing one
                        // instead of being created anew.
                        int requestCode = RequestCodes.next();

                        // Local copy of the field; the null check on the play intent below refers
                        // to it.
                        Playlist playlist = this.playlist;

                        String title = item.title;

                        PendingIntent autoPlayIntent;
                        Intent play = new Intent("com.mivorio.dev842139.app976894.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("com.mivorio.dev842139.app976894.extra.TRACK_INDEX", position);
                        play.putExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);
                        if (playlist != null) play.putExtra("com.mivorio.dev842139.app976894.extra.PLAYLIST_ID", playlist.id);
                        play.putExtra("com.mivorio.dev842139.app976894.extra.PLAYLIST_MANAGER_PREFIX", Audio536483_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) play.putExtra("com.mivorio.dev842139.app976894.extra.TITLE", title);

                        // A pending intent that reloads the playlist file through the manager
                        // travels with the play request under its own request code.
                        Intent loadIntent = Audio536483_PlaylistManager.createLoadIntent(this, "Audio536483_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this,
                            RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE);
                        play.putExtra("com.mivorio.dev842139.app976894.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

                        autoPlayIntent = PendingIntent.getService(this,
                            requestCode, play, PendingIntent.FLAG_IMMUTABLE);

                        if (autoPlayIntent != null) {
                            // A bound cache service takes the download and the play-after intent
                            // directly; otherwise the same data goes to AudioCacheService as a
                            // DOWNLOAD start intent with AUTOPLAY true.
                            if (this.cacheService != null) {
                                this.cacheService.startDownload(item.uri, false, true, autoPlayIntent);
                            }
                            else {
                                Intent download = new Intent("com.mivorio.dev842139.app976894.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", item.uri);
                                download.putExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY", true);
                                download.putExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(download);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;


            case 12:
                // Download
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.mediaType.isLive()) {
                        if (this.cacheService != null) {
                            // Queued without autoplay; the intent fallback sends AUTOPLAY false.
                            this.cacheService.queueDownload(item.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev842139.app976894.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;


            case 13:
                // Cancel download
                if (this.playlist != null && this.cacheService != null) {
                    // Needs the bound service, since cancelling has no intent fallback.
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                    }
                }
                break;


            case 14:
            case 15:
                // Play
                playTrack(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;


            case 16:
                // Pause
                if (this.audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(position)) {

                    this.audioService.startIndex = 0;
                    this.audioService.setPlayWhenReady(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;


            case 17:
                // Stop
                if (this.audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(position)) {

                    this.audioService.startIndex = 0;
                    this.audioService.setPlayWhenReady(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;


            case 18:
                // Reset
                if (this.audioService != null && playlist != null) {
                    boolean changed = false;

                    // When this list is playing, the player is also rewound to 0. Either way the
                    // cached size of the row's URI is set to 0 when the cache service is bound,
                    // and the list is redrawn only if something changed.
                    boolean isPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaylistPlaying && playlist.canSelect(position)) {
                        this.audioService.startIndex = 0;
                        this.audioService.setPlayWhenReady(false);

                        this.audioService.seekTo(0);

                        // Update cache as well
                        if (this.cacheService != null) {
                            this.cacheService.setItemSize(playlist.getItemUri(position), 0);
                        }

                        changed = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setItemSize(playlist.getItemUri(position), 0);

                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;


            case 19:
                // Delete
                if (this.playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (this.cacheService != null) {
                            // Deletes the row's cached file through the bound service, or through
                            // a DELETE start intent when unbound.
                            this.cacheService.deleteCache(item.uri);
                        }
                        else {
                            Intent intent = new Intent("com.mivorio.dev842139.app976894.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;


            default:
                return super.onContextItemSelected(menuItem);
        }

        // Every group handled above consumes the selection; unknown groups return from the default
        // branch.
        return true;
    }


    @Override
    public void onClick(View view) {
        if (view == null) return;

        int id = view.getId();

        if (id == R.id.play) {
            // Start or resume player service with current selected track
            if (audioService != null) {
                Intent intent;

                // Play hands the activity's playlist to the service and starts the current index,
                // or index 0 when there is no playlist.
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app976894.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);

                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }

        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, this.audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // Previous and next go to the service only when it plays this playlist; otherwise only
            // the selection in the shown list moves and the rows redraw.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // Just move the playlist selection back
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                // Just advance playlist selection
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle flips between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
            Playlist.ShuffleMode mode = currentShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = currentRepeatMode();
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, one step per tap.
            switch (mode) {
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


    // Broadcast Receivers

    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }


        /**
         * Ignores every broadcast while the service plays another playlist or none, so the
         * controls only reflect this list.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.mivorio.dev842139.app976894.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the extra is missing.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        // On stop the title is cleared, unless it already shows the no_track text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        // Preparing starts a new track, so the bar and time go back to 0:00.
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Playing:
                        // Playing re-reads duration, position and title from the service and
                        // schedules the progress updates.
                        refreshPlaybackState();

                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                }

                // Refresh the list so item states follow the player state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Each state change also re-runs the cache pass, so the rows' playing, streaming,
                // paused and stopped states follow the player.
                startCacheSync();
            }
            else if ("com.mivorio.dev842139.app976894.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position uses the same unit as the bar's maximum, which
                    // refreshPlaybackState sets to the service's duration.
                    int seekPosition = intent.getIntExtra("com.mivorio.dev842139.app976894.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.mivorio.dev842139.app976894.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track; when the player is stopped and the title is not
                // no_track, the new text is replaced by an empty title.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    switch (state) {
                        case Stopped:
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlaying = "";
                            }

                            break;
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.mivorio.dev842139.app976894.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            }
            else if ("com.mivorio.dev842139.app976894.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }


    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app976894.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app976894.SetRingtoneService.ERROR".equals(action);
            }
        }
    }


    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }


        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }


    /**
     * Handles the manager's results. A loaded or expanded playlist replaces the shown one, a
     * failed load falls back to expanding resources, and a successful expand or an expand error
     * ends the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }


        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;

            // Hand the new playlist to the service only if it has none or the same one
            boolean fixIndex = true;

            if ("com.mivorio.dev842139.app976894.Audio536483.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // && binds tighter than ||, so this reads: no service, or a service holding a
                // non-null playlist that differs from the shown one. For example, a service whose
                // playlist is null keeps fixIndex true and receives the new list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    fixIndex = false;
                }

                // Load playlist into list
                repeatMode = currentRepeatMode();
                shuffleMode = currentShuffleMode();
                Playlist currentPlaylist = Audio536483_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    // The modes from preferences override those stored with the list, so a saved
                    // file cannot change the user's choice.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // rejoinPlaylist carries the player's current track and state over to the new
                    // list before it is shown.
                    rejoinPlaylist(playlist);

                    refreshList();

                    updateIndicators();

                    // The loaded list is written back through the manager right away.
                    savePlaylistToFile();

                    // fixIndex can only be true with a non-null audioService, so this call has a
                    // service.
                    if (fixIndex) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    startCacheSync();

                    // Ensure player UI is consistent
                    refreshPlaybackState();

                    // A paused player makes the time blink, as it does after a connect.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }
            else if ("com.mivorio.dev842139.app976894.Audio536483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Regenerate the list from resources
                startPlaylistExpand();
            }
            else if ("com.mivorio.dev842139.app976894.Audio536483.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    fixIndex = false;
                }

                repeatMode = currentRepeatMode();
                shuffleMode = currentShuffleMode();
                Playlist currentPlaylist = Audio536483_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    rejoinPlaylist(playlist);

                    refreshList();

                    updateIndicators();

                    if (fixIndex) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    startCacheSync();
                }

                // The expand is over whether or not a list came back, so the progress is
                // collapsed.
                hideRefreshAction();
            }
            else if ("com.mivorio.dev842139.app976894.Audio536483.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing
            }
            else if ("com.mivorio.dev842139.app976894.Audio536483.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING acts here; valueOf throws for a status name the enum
                    // does not know.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                    }
                }
            }
        }
    }


    // Other Classes

    // Brings the cache states of the list's tracks in line with the files and the player. An
    // AsyncTask runs once, so a running one is cancelled and a new one made.
    private void startCacheSync() {
        if (cacheTask != null) {
            // cancel(true) may interrupt the old pass; a cancelled AsyncTask gets onCancelled
            // instead of onPostExecute, and the loop also checks isCancelled.
            cacheTask.cancel(true);
        }
        cacheTask = new CacheSyncTask();
        // The task reads the playlist, services and helpers through this reference.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Runs on a background thread over every row. It pins or resets downloaded entries according
     * to the cached file, queues queued entries again when auto-download is on, and stamps the
     * playing row's state from the player. It returns true when any entry changed, so
     * onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
        Audio536483 activity;


        @Override
        protected void onCancelled() {

        }


        @Override
        protected void onPostExecute(Boolean ret) {
            // A cancelled pass, or one that changed nothing, leaves the list as it is.
            if (!isCancelled() && ret && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }


        @Override
        protected Boolean doInBackground(Object... params) {
            boolean ret = false;

            // Check for existing cache items that are stale
            if (activity.playlist != null && activity.cacheService != null) {
                // The settings are read once per pass, so a change during the pass takes effect on
                // the next one.
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownload = CacheSettings.isAutoDownload();
                if (activity.audioService != null) {
                    boolean isPlaylistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist plays, rows are compared against an empty item instead
                    // of the player's current one.
                    AudioItem currentItem = isPlaylistPlaying 
                        ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();

                    int count = activity.playlist.size();
                    // The loop ends early once the task is cancelled, leaving the rest for the
                    // next pass.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isSame = item.matches(currentItem);
                            if (activity.cacheService.isTracked(key)) {
                                // Unpin items whose cached file is gone
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // A pinned entry stays pinned only while caching is enabled and
                                // its cached file still exists. Either one failing unpins it.
                                if (cacheItem.pinned) {
                                    if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemPinned(key, false);
                                        ret = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A downloaded, unpinned entry is pinned when caching is on
                                    // and its file exists, and reset to NONE otherwise; both count
                                    // as a change.
                                    if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemPinned(key, true);
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                    }

                                    ret = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;
                                // With auto-download on, a queued entry for a downloadable,
                                // non-live item is queued again with the cache service.
                                if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.mediaType.isLive()) {
                                        activity.cacheService.queueDownload(item.uri);
                                    }
                                }
                                else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                    // A row marked playing or streaming that is no longer the
                                    // player's track is set to STOPPED.
                                    if (!isPlaylistPlaying || !isSame) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STOPPED);
                                        ret = true;
                                    }
                                }
                            }

                            // The player's own track gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped player leaves it unchanged.
                            if (isPlaylistPlaying && isSame) {
                                // Update playback status
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.STREAMING);
                                        ret = true;
                                    }
                                    else {
                                        activity.cacheService.setItemStatus(key, CacheItem.CacheState.PLAYING);
                                        ret = true;
                                    }
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.PAUSED);
                                    ret = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without the audio service only pinned and downloaded items are checked
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;

                        String key = item.uri;
                        if (activity.cacheService.isTracked(key)) {
                            // Unpin items whose cached file is gone
                            CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                            if (cacheItem.pinned) {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setItemPinned(key, false);
                                    ret = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setItemPinned(key, true);
                                }
                                else {
                                    activity.cacheService.setItemStatus(key, CacheItem.CacheState.NONE);
                                }

                                ret = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return ret;
        }
    }


    // Media playback

    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder hands out the service through serviceReference, and the cast ties this
            // connection to AudioService.
            Audio536483.this.audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // Ensure player UI is consistent
            refreshPlaybackState();

            // Blink while paused
            if (audioService != null) {
                // A paused player shows the blinking time right after connecting.
                if (isPlayingCurrentPlaylist()) {
                    AudioService.PlaybackState state = audioService.getPlaybackState();
                    if (state == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            }

            // Sync with the service playlist
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                // A service with no playlist or an empty one gets the shown list without starting
                // playback. A service already holding an equal list keeps its own object, which
                // the screen and the adapter then share.
                if (p == null || p.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setPlayWhenReady(false);
                }
                else {
                    // Take over the service playlist if it is the same one
                    if (playlist.isSameAs(p)) {
                        playlist = p;

                        // Clear startIndex
                        audioService.startIndex = 0;
                        audioService.setPlayWhenReady(false);

                        // Refresh list
                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(p);
                        }
                    }
                }

                // A track index from the intent is played once and cleared; otherwise a pending
                // auto-start plays the first track.
                if (Audio536483.this.autoPlayTrack >= 0) {
                    playTrack(Audio536483.this.autoPlayTrack);

                    // Clear the auto play
                    Audio536483.this.autoPlayTrack = -1;
                    autoStartPending = false;
                }
                else if (autoStartPending) {
                    playTrack(0);

                    autoStartPending = false;
                }
            }

            // Update indicators
            updateIndicators();
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };


    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Audio536483.this.cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Selects the shared cache file "audio_cache.dat" and merges the entries of
            // "Audio536483_cache.dat" into it; the adapter then gets the service so rows can show
            // cache state.
            cacheService.selectCache("audio_cache.dat");
            cacheService.mergeAndDelete("Audio536483_cache.dat");

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheService(cacheService);
            }

            // Bring the cache states of the list's tracks in line with the files
            startCacheSync();
        }


        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag and progressUpdater are cleared; cacheService keeps its reference
            // until onStop.
            cacheBound = false;
            progressUpdater = null;
        }
    };

    /**
     * True from the bindService call in onStart until onStop unbinds.
     */
    private boolean cacheBound;

    // Blinks the current time while paused
    private Blinker blinkRunner = new Blinker(new Runnable() {
        // Each run flips the current time between visible and invisible, using blinkState to know
        // which comes next; it does nothing until the time view has been looked up.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });


    /**
     * Updates the bar and time from the service's position and reposts itself on the seek bar
     * every 1000 ms while the player plays. It stops once playback stops, the service is gone or
     * onStop clears the bar reference. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            String value;
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    value = TimeFormatter.format(position);
                }
                else {
                    seekBar.setProgress(position);
                    value = "0:00";
                }

                setCurrentTime(value);

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };


    /**
     * A named file shared by all instances that holds the shuffle and repeat modes; the scroll
     * position and track index go to getPreferences, which is private to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app976894.AudioActivity", Context.MODE_PRIVATE);
    }


    /**
     * Missing keys read as SEQUENTIAL here and OFF in savedRepeatMode, and Enum.valueOf throws for
     * a stored name the enum does not know. A null result sends the current-mode methods to their
     * fallbacks.
     */
    private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
            ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()))
            : null;
    }


    private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null
            ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()))
            : null;
    }


    /**
     * Looks first at the preference, then the shown playlist, then the service, and falls back to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = savedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }


    /**
     * Same order as currentShuffleMode, ending with OFF.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode mode = savedRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            }
            else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
            else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }


    /**
     * SEQUENTIAL shows the shuffle icon in inactiveColor, and SHUFFLE keeps the icon but tints it
     * activeColor; any other mode gets the off look and returns early.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;

                case SHUFFLE:
                    color = activeColor;
                    break;

                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * OFF and ALL_TRACKS get the repeat icon and ONE_TRACK gets the repeat-one icon; the SRC_IN
     * filter at the end draws OFF in inactiveColor and the other two in activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView)findViewById(R.id.indicator_repeat);
        int color = inactiveColor;
        if (view != null) {
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;

                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;

                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }


    private void updateIndicators() {
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }


    /**
     * The shown list is reshuffled as soon as SHUFFLE is chosen. The service's list also gets the
     * mode and is reshuffled only when there is no shown list or it holds different items; then
     * the mode is saved to preferences and, given a non-empty text, announced by toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastString) {
        // Set attached playlist mode
        if (playlist != null) {
            playlist.shuffleMode = mode;

            // Immediately shuffle the playlist
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set the mode on the service playlist too
        Playlist serviceList;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        else {
            serviceList = null;
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;

            // Shuffle the service list unless it holds the same items as ours
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !serviceList.hasSameItems(playlist))) {
                serviceList.shuffle();
            }
        }

        // Update indicator
        updateShuffleIndicator(mode);

        // Save to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes to disk before returning, so the mode is stored before the toast
                // shows.
                editor.commit();
            }
        }

        // Make indication
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }


    /**
     * Unlike shuffle, the repeat mode reaches the service through its own setter rather than by
     * changing the service's playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastString) {
        // Update player
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Update current playlist in UI
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update UI
        updateRepeatIndicator(mode);

        // Save to preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Make indication
        if (toastString != null && toastString.length() > 0) {
            showToast(toastString);
        }
    }


    /**
     * The shared test for whether the controls may act on the player: a bound service, a shown
     * list, and a service list equal to it by isSameAs.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }


    private void startBlink() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }


    /**
     * Leaves the time visible, so a stop during the hidden phase doesn't keep it hidden.
     */
    private void stopBlink() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Looks the bar up if onStop or an earlier call left it unset, then zeroes the bar and the
     * time text.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }


    /**
     * Brings the controls back in line with the player. If the service plays this list, the bar is
     * enabled with the track's duration as maximum, position, times and title are copied over, and
     * progress ticks start while playing; with no track, the bar is zeroed. Otherwise the bar is
     * disabled, the times reset to 0:00, the title set to no_track, blinking stopped and the rows
     * redrawn.
     */
    private void refreshPlaybackState() {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's title replaces the shown one only when no title view is cached
                    // yet or the text is missing or no_track, so an error message set by the
                    // receiver stays up.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int position = audioService.getPosition();
                    String value;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        value = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        value = "0:00";
                    }

                    setCurrentTime(value);

                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    value = duration != -1 ? TimeFormatter.format(duration) : "0:00";

                    setTotalTime(value);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                // Listeners
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }
                });

                // Show or hide play button
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                // Show play button
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTime("0:00");
                setTotalTime("0:00");

                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // In case the current selection changed update UI
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }


    private void restoreListScroll() {
        // Restore the saved scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Reads the row saved by saveListState from the activity-private preferences, or 0
            // when none was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }


    private void saveListState() {
        if(layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0; the playlist's playback state
            // and current index are stored alongside.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }


    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }


    /**
     * Turns one of the three RingtoneManager types into its display label; any other value throws
     * IllegalArgumentException, and the callers here pass only those three.
     */
    private String getSetTypeLabel(int ringtoneType) {
        String label;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                label = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                label = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                label = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }

        return label;
    }


    /**
     * Without a TelephonyManager the device counts as a phone; only PHONE_TYPE_NONE makes the
     * result false.
     */
    private boolean hasTelephony() {
        boolean ret = true;

        TelephonyManager tm = ( TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                ret = false;
            }
        }

        return ret;
    }


    private void setCurrentTime(String currentTime) {
        // The view is looked up once and kept; if it is missing, the call changes nothing.
        if (this.currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }

        if (this.currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }


    private void setTotalTime(String totalTime) {
        if (this.totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }

        if (this.totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }


    private void setTrackTitle(String title) {
        // statusText changes even if the view is missing, so later comparisons see the newest
        // text.
        statusText = title;

        if (this.titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }

        if (this.titleView != null) {
            titleView.setText(title);
        }
    }


    /**
     * isPlaying alone isn't enough: the pause button shows only while the service plays this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Show either the play or the pause button
        boolean playing = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }


    /**
     * On the first call it attaches the adapter, with this activity as its three listeners; later
     * calls hand the new playlist to the adapter. It then restores the scroll, restarts a track
     * info fetch that waited for the list, and plays a pending auto-play track if the player's
     * state allows.
     */
    private void refreshList() {
        if (this.recyclerView == null) return;

        if (this.recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio536483);
            adapter.setCacheService(cacheService);
            this.recyclerView.setAdapter(adapter);
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListScroll();

        // A track info fetch that waited for the list starts now.
        if (playlist != null && metadataTask != null && metadataTask.getStatus() == AsyncTask.Status.PENDING) {
            removeDialog(3);
            showDialog(3);
        }

        if (playlist == null || audioService == null) return;

        boolean shouldPlay = false;
        // An auto-play index plays when the player is active, or when it is paused on another
        // list; either way the request is spent and cleared.
        if (autoPlayTrack >= 0) {
            Playlist p = audioService.getPlaylist();
            boolean isSame = playlist.isSameAs(p);
            if (audioService.isActive()) {
                shouldPlay = true;
            }
            else if (audioService.isPaused()) {
                if (!isSame) {
                    shouldPlay = true;
                }
            }

            if (shouldPlay) {
                // Play
                playTrack(autoPlayTrack);
            }

            // Clear the auto play
            autoPlayTrack = -1;
            autoStartPending = false;
        }
        else if (autoStartPending) {
            Playlist p = audioService.getPlaylist();
            boolean isSame = playlist.isSameAs(p);
            if (audioService.isActive()) {
                shouldPlay = true;
            }
            else if (audioService.isPaused()) {
                if (!isSame) {
                    shouldPlay = true;
                }
            }

            if (shouldPlay) {
                // Play
                playTrack(0);
            }

            autoStartPending = false;
        }
    }


    /**
     * Selects the row; then, given a service and an item at that position, gives the service this
     * list and starts that index. titleView is dropped so the next title update looks the view up
     * again.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(position) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setPlayWhenReady(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.mivorio.dev842139.app976894.extra.TRACK_INDEX", position);

                startService(intent);
                titleView = null;

                // Binding with the same play intent covers a service that isn't bound yet and
                // marks the bind as in flight; a bound service just brings the controls up to
                // date.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    // Ensure UI state is consistent
                    refreshPlaybackState();
                }
            }
        }
    }


    // Matches the service's playlist state to a newly loaded playlist
    private void rejoinPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.sync();
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        // A service playing a different list keeps it, and the new list is not
                        // handed over.
                        return;
                    }

                    // The service list's index is used when it still points at the player's
                    // current item. Otherwise the player's item is looked up in the new list, by
                    // item first and by URI second, and a result that isn't valid leaves the new
                    // list's index as it was.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes the player's state whenever the service had a list.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }


    /**
     * Records the pending type and position. If storage permission is missing, it asks for it,
     * after a rationale dialog when the system wants one, and returns, leaving the result to
     * onRequestPermissionsResult with the type as request code; with permission already granted,
     * it sets the sound now and clears the request.
     */
    private void ensureWritePermission(int type, int position) {
        this.pendingRequestType = type;
        this.pendingPosition = position;

        // Ensure we have permissions first
        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio536483.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingPosition = -1;
                    }
                };

                showPermissionDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);
                return;
            }

            // The type doubles as the request code, so the result can name the sound type.
            ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                type);
            return;
        }

        switch (type) {
            case 1:
                setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(position, RingtoneManager.TYPE_ALARM);
                break;
        }

        pendingRequestType = -1;
        pendingPosition = -1;
    }


    /**
     * Explains the need in a dialog. OK opens the system screen for this app's write-settings
     * permission with request code 50, whose return onActivityResult handles; cancel or dismissal
     * drops the request.
     */
    private void requestSettingsPermission(int type, int position) {
        this.pendingRequestType = type;
        this.pendingPosition = position;

        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI names this app, so the settings screen opens on its own
                        // entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app976894"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingPosition = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingPosition = -1;
            }
        };

        showPermissionDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
    }


    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }


    private boolean canWriteSettings() {
        boolean canWrite = true;

        // Settings.System.canWrite exists from API 23; below that there is no such check, so
        // writing counts as allowed.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }


    /**
     * Builds the share text: the title with whichever of artist, album and year are present in
     * parentheses, plus the URI when the item may be shared, or just the URI when there is no
     * title. For example, title T, artist A and year Y without album give "T (A, Y)", and album B
     * with year Y but no artist give "T (B, Y)". The result is always wrapped in the listening_to
     * string, even when the text is empty.
     */
    private String describeItem(AudioItem item) {
        String msg = "";

        if (item == null) {
        }
        else if (item.title != null && item.title.length() > 0) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean haveArtist = artist != null && artist.length() > 0;
            boolean haveAlbum = album != null && album.length() > 0;
            boolean haveYear = year != null && year.length() > 0;
            if (haveArtist || haveAlbum || haveYear) {
                String text = title + " (";
                if (haveArtist) {
                    text = text + artist;

                    if (haveAlbum) {
                        text = text + ", " + album;
                    }

                    if (haveYear) {
                        text = text + ", " + year;
                    }
                }
                else if (!haveAlbum) {
                    if (haveYear) {
                        text = text + year;
                    }
                }
                else {
                    text = text + album;

                    if (haveYear) {
                        text = text + ", " + year;
                    }
                }

                title = text + ")";
            }

            if (item.isShareable()) {
                msg = (title.length() > 0 ? title + " " : title) + item.uri;
            }
            else {
                msg = title;
            }
        }
        else {
            if (item.uri != null && item.uri.length() > 0) {
                msg = item.uri;
            }
        }

        return getString(R.string.listening_to, msg);
    }


    /**
     * Refuses with a toast when external storage isn't mounted, no playlist exists, the position
     * isn't valid, the track is a live stream, or a ringtone is asked for on a device without
     * telephony; otherwise SetRingtoneService gets the item, the playlist folder and the type.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem file = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
        if (file != null) {
            if (file.mediaType.isLive()) {
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
            }
            else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else {
                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev842139.app976894.SetRingtoneService.AUDIO_ITEM", file);
                intent.putExtra("com.mivorio.dev842139.app976894.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev842139.app976894.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            }
        }
        else {
            // Error
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Asks the manager to read the saved playlist file if it is no older than the given age;
     * PlaylistManagerReceiver's LOADED and NOT_LOADED branches handle the outcome.
     */
    private void loadPlaylist(long maximumAgeMillisecs) {
        // Load playlist
        Intent intent = new Intent("com.mivorio.dev842139.app976894.Audio536483.PlaylistManager.action.LOAD", null, Audio536483.this, Audio536483_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME", "Audio536483_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.MAX_AGE_MILLISECS", maximumAgeMillisecs);
        startService(intent);
    }


    /**
     * Makes a playlist with the same name, source and owner as onCreate's, built without the
     * resource arrays, the manager's current list. It then asks the manager to fill it from the
     * four arrays and save it; the refresh progress runs until EXPANDED or an expand error
     * arrives.
     */
    private void startPlaylistExpand() {
        // Expand resources to items
        Intent expandIntent = new Intent("com.mivorio.dev842139.app976894.Audio536483.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio536483_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Audio536483/playlist_0";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerName = getClass().getName();
        Playlist sourcePlaylist = builder.build();

        Audio536483_PlaylistManager.setCurrentPlaylist(sourcePlaylist);

        int filesId = R.array.Audio536483_track_files;
        int titlesId = R.array.Audio536483_track_titles;
        int descriptionsId = R.array.Audio536483_track_descriptions;
        int typesId = R.array.Audio536483_track_types;
        expandIntent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILES_RES_ID", filesId);
        expandIntent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.TITLES_RES_ID", titlesId);
        expandIntent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.DESCRIPTIONS_RES_ID", descriptionsId);
        expandIntent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.TRACK_TYPES_RES_ID", typesId);
        expandIntent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME", "Audio536483_playlist.json");
        expandIntent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Make sure action is visible
        showRefreshAction();
    }


    private void savePlaylistToFile() {
        // Save playlist to file
        Intent saveIntent = new Intent("com.mivorio.dev842139.app976894.Audio536483.PlaylistManager.action.SAVE", null, Audio536483.this, Audio536483_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME", "Audio536483_playlist.json");
        // The shown list is made the manager's current playlist just before the SAVE request names
        // the file.
        Audio536483_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }


    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            // A toast is created once with empty text and reused; empty or null messages show
            // nothing.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }


    private void showRefreshAction() {
        // With no refresh item yet, the request is remembered for onCreateOptionsMenu.
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressPending = false;
        }
        else {
            startProgressPending = true;
        }
    }


    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressPending = false;
    }


    /**
     * True for any non-null URI other than the last failing stream; null gives false, which shows
     * the info without a fetch.
     */
    private boolean hasNewBadHtml(String uri) {
        return (uri != null && !uri.equals(this.lastBadHtml));
    }


    /**
     * The cache service maps the entry's file name to a full path; the result is false without the
     * service or with an empty name.
     */
    private boolean isCachedFileAvailable(String path) {
        return cacheService != null && path != null && path.length() > 0
            && new File(cacheService.getCachedPath(path)).exists();
    }


    /**
     * With a non-empty status result, the title gets the status description after a blank line,
     * and the stream block lists online state, current and unique listeners, peak, maximum and
     * bitrate on five lines. Otherwise the title stands alone and the block is empty. Artist,
     * album, year and description come from the item in both cases.
     */
    private void fillTrackInfo(AudioItem item, DataResult result) {
        String shoutcast;

        // DataResult.empty() is compared by reference, so only that object counts as empty;
        // AssetMetadataTask returns it, which sends asset lookups down the title-only branch.
        if (result != null && result != DataResult.empty()) {
            String crlf = System.getProperty("line.separator");

            // For title T and description D, this gives T, two line separators, then D.
            trackInfoTitle = result.getDescription().length() > 0 ? item.title + crlf + crlf + result.getDescription() : item.title;

            // Any online value other than 0 counts as online.
            shoutcast = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + crlf +
                getString(R.string.metadata_peak_listeners, result.peakListeners) + crlf +
                getString(R.string.metadata_max_listeners, result.maxListeners) + crlf +
                getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = item.artist;
        trackInfoAlbum = item.album;
        trackInfoYear = item.year;
        trackInfoDescription = item.description;
    }


    /** No fetch is running any more. */
    void clearTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
    }


    /** The dialog's views show the new fields from the top. */
    void updateTrackInfoViews() {
        trackInfoScrollY = 0;
    }


    /** The next showDialog(2) builds the dialog anew. */
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }


    /**
     * Clears the fetch state at once so the callbacks and the cancel handler treat the fetch as
     * finished. Then, on the main thread, it closes the progress dialog, fills the fields, scrolls
     * to the top and shows the info dialog, which onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem item, final DataResult result) {
        metadataTask = null;
        pendingTrackItem = null;

        if (handler != null) handler.post(
            new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewBadHtml(item.uri);
                }
            }
        );
    }


}
