/*
 * Shows a playlist of tracks in a RecyclerView and drives playback of it through a bound audio
 * service, with seek bar, play/pause, previous/next, shuffle and repeat controls. It also offers
 * per-track context actions: track info, set as ringtone, notification or alarm sound, share, and
 * download, play, pause, stop or erase through a bound cache service. In onCreate the playlist is
 * either built straight from resource arrays, or requested from a playlist manager service that
 * answers with local broadcasts; PlaylistManagerReceiver then installs the playlist and hands it
 * to the audio service. onStart binds both services and registers the receivers, and onStop saves
 * the playlist, unbinds, unregisters and cancels the background CacheSyncTask, which keeps cache
 * states in line with files and playback. Track info is fetched by an AsyncTask chosen by the kind
 * of item, and the results are shown through managed dialogs posted on the handler.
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
 * Lists the tracks of a playlist, plays them through the audio service and
 * can set a track as ringtone, notification sound or alarm sound.
 */
public class Audio536498 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	/**
	 * Ids of the managed dialogs: DIALOG_GETTING_TRACK_INFO shows a progress dialog whose
	 * preparation starts a fetch, and a successful fetch then shows DIALOG_TRACK_INFO with the
	 * fields filled in.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. onContextItemSelected switches on the group, while the menu item id
	 * carries the list index of the track the action is for.
	 */
	private static final int SET_RINGTONE_MENU_GROUP = 1;
	private static final int SET_NOTIFICATION_MENU_GROUP = 2;
	private static final int SET_ALARM_MENU_GROUP = 3;
	private static final int SHARE_MENU_GROUP = 4;
	private static final int MENU_GROUP_GET_TRACK_INFO = 6;
	private static final int DOWNLOAD_AND_PLAY_MENU_GROUP = 11;
	private static final int CACHE_TRACK_MENU_GROUP = 12;
	private static final int CANCEL_DOWNLOAD_MENU_GROUP = 13;
	private static final int PLAY_MENU_GROUP = 14;
	private static final int PLAY_FROM_CACHE_MENU_GROUP = 15;
	private static final int PAUSE_CACHED_TRACK_MENU_GROUP = 16;
	private static final int STOP_CACHED_TRACK_MENU_GROUP = 17;
	private static final int STOP_PLAYBACK_AND_ERASE_CACHED_TRACK_MENU_GROUP = 18;
	private static final int ERASE_CACHED_TRACK_MENU_GROUP = 19;

	/**
	 * Types passed to SetRingtoneService and turned into display names by getRingtoneTypeName,
	 * which throws for any other value.
	 */
	private static final int RINGTONE_TYPE_RINGTONE = 1;
	private static final int RINGTONE_TYPE_NOTIFICATION = 2;
	private static final int RINGTONE_TYPE_ALARM = 4;

	/**
	 * Codes used both for the storage permission request and for permissionRequestCode;
	 * REQUEST_CHANGE_SYSTEM_SETTINGS comes back through onActivityResult after the write-settings
	 * screen.
	 */
	private static final int REQUEST_SET_RINGTONE = 1;
	private static final int REQUEST_SET_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_SET_ALARM = 3;
	private static final int REQUEST_CHANGE_SYSTEM_SETTINGS = 50;

	/**
	 * File the playlist manager loads from and saves to; it is also used for the load intent
	 * packed into the download-and-play pending intent.
	 */
	private static final String PLAYLIST_FILE_NAME = "Audio536498_playlist.json";

	private static boolean firstRun = true;
	/**
	 * Static, so it is shared by every instance of this activity; isParentReachable is the only
	 * shown use.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

	private int toolbarColor;
	private String statusText;
	/**
	 * Set from the binder in playbackConnection. onStop unbinds but does not clear it, only
	 * onDestroy does, which is why most uses check it for null.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Set to true in onStart before the bind completes, so it means a bind was requested; onStop
	 * unbinds on that basis.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * The cache sync currently running; startCacheSync replaces it and onStop cancels it.
	 */
	private Audio536498.CacheSyncTask cacheTask;
	/**
	 * The view of the track info dialog, kept so onPrepareDialog can fill it and
	 * onSaveInstanceState can read its scroll position.
	 */
	private View trackInfoView;

	/**
	 * Scroll position and text of the track info dialog, filled by fillTrackInfo and saved and
	 * restored with the instance state so the dialog can be shown again after re-creation.
	 */
	int trackInfoScrollY;
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/** Used with trackInfoTask. */
	AudioItem gettingTrackItem;
	/**
	 * The fetch that is running now; trackInfoFailed compares a reporting task against it so that
	 * reports from replaced or cancelled tasks are dropped.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of a live stream whose info fetch failed. hasNewHtml returns false for it, so a later
	 * request for the same stream shows only the playlist data. It is saved under the key
	 * "LastBad7Html".
	 */
	volatile String lastBadHtml;

	/**
	 * True when the playlist goes through the playlist manager (load, expand, save) instead of
	 * being built directly from resources; saved across re-creation.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the service connection or refreshList starts playback at index 0 and then clears
	 * it.
	 */
	private boolean autoPlayPending;
	private boolean retaining;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh menu item, set by onCreateOptionsMenu only when needRefreshAction is true;
	 * startRefreshProgress expands its action view to show progress.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Remembers a progress start that was asked for before the options menu existed, so
	 * onCreateOptionsMenu can start it then.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item; saved across re-creation.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track info dialog is up; its OK button and its cancel clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * The activity's playlist. It can be swapped for the service's own instance in
	 * onServiceConnected, or for a playlist delivered by the playlist manager.
	 */
	private Playlist playlist;
	private PendingCacheTask cacheHelper;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate reads the app name id.
	 */
	int appNameId = -1;
	// Remembers the pending ringtone request while a permission is asked
	// for.
	private int permissionRequestCode = -1;
	/**
	 * With permissionRequestCode, -1 means no ringtone request is waiting for a permission.
	 */
	private int permissionItemIndex = -1;
	/**
	 * Read again from the podcast preferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Reused by showToast so that a new message replaces the text of the one on screen.
	 */
	private Toast toast = null;
	/**
	 * Both icon colours are replaced by applyToolbarTheme, which runs at the end of onCreate and
	 * again from onToolbarSwatchReady.
	 */
	private int primaryIconColor = -536870913;
	private int secondaryIconColor = -536870913;
	/**
	 * serviceBinding marks a bind that is requested but not yet connected, so onStart does not
	 * bind twice and onStop still unbinds a pending bind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * These flags decide which context menu entries are added and whether their selection is acted
	 * on.
	 */
	private boolean ringtoneAllowed = true;
	private boolean notificationAllowed = true;
	private boolean alarmAllowed = true;
	private boolean shareAllowed = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Visibility the next blink tick gives the current time view.
	 */
	private boolean blinkVisible = false;

	/*
	 * Posts track info results and dialog changes to the UI thread.
	 */
	private final Handler handler = new Handler();

	/**
	 * Display rotation read at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Index from the "AutoPlayTrack" extra, -1 when there is none; whichever of onServiceConnected
	 * or refreshList can act first plays it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	/*
	 * This service connection is used when binding to the audio service.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			// The service is reached through the binder's serviceReference; the checks below allow
			// the result to be null.
			ServiceBinder audioBinder = (ServiceBinder) binder;
			audioService = (AudioService) audioBinder.serviceReference.get();

			serviceBound = true;

			// Show the latest state of the service.
			refreshPlayerUi();

			if (audioService != null && isServicePlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				// Paused so set the blinker.
				startTitleBlink();
			}

			if (playlist != null && audioService != null) {

				// A non-empty service list that is the same playlist is adopted, so the activity
				// and the service then share one instance and its current index; a service with no
				// list is given the activity's list; a different list is left as it is.
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// The service has a playlist. Take it over if it's
					// the same as this activity's playlist.
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);
						AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
						if (audioAdapter != null) {
							audioAdapter.setPlaylist(serviceList);
						}
					}
				} else {
					// If the service doesn't have a playlist, give it this
					// activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
				}

				// An explicit index wins over the pending flag. Both are cleared here so
				// refreshList does not start the same playback a second time.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrackAt(0);
					autoPlayPending = false;
				}
			}

			// The mode indicators depend on preferences, the playlist or the service, so they are
			// redrawn once the service is known.
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			ServiceBinder audioBinder = (ServiceBinder) binder;
			cacheService = (AudioCacheService) audioBinder.serviceReference.get();

			cacheBound = true;

			cacheService.selectCache("audio_cache.dat");

			// Make sure we include old downloads.
			cacheService.mergeAndDelete("Audio536498_cache.dat");

			// The adapter may not exist yet while the playlist is still loading; refreshList
			// passes cacheService when it creates the adapter later.
			AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setCacheService(cacheService);
			}

			// Bring the cache states of the list's tracks in line with the files.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// cacheService is kept here and cleared in onStop instead.
			cacheBound = false;
			cacheHelper = null;
		}
	};

	/**
	 * Blinks the current time while playback is paused.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {

		@Override
		public void run()
		{
			// Each tick flips the time view between visible and invisible; stopTitleBlink stops
			// the ticks and makes the view visible again so it is not left hidden.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Updates the seek bar and current time while playing.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run()
		{
			if (audioService == null) {
				return;
			}

			if (seekBar == null) {
				return;
			}

			// getPosition gives -1 when there is no position; then the bar is set to -1 and the
			// label reads "0:00".
			int positionInMilliseconds = audioService.getPosition();
			if (positionInMilliseconds != -1) {
				seekBar.setProgress(positionInMilliseconds);
				setCurrentTimeText(TimeFormatter.format(positionInMilliseconds));
			} else {
				seekBar.setProgress(positionInMilliseconds);
				setCurrentTimeText("0:00");
			}

			// Keep repeating as long as playing
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000L);
			}
		}
	};

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// Attaches the banner into the content ad layout once the delayed ad load is ready.
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// The player type is read on every start so a changed preference takes effect when the
		// user comes back.
		playerType = PodcastPreferences.getPlayerType(this);

		// Start playback service.
		if (!serviceBound && !serviceBinding) {
			// Set before bindService so a second onStart before the connection arrives does not
			// bind again; the START intent asks for player type 0.
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev842139.app976894.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind cache service.
		if (!cacheBound) {
			// Set before the bind completes, so onStop unbinds even if onServiceConnected has not
			// run yet.
			cacheBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Register broadcast receivers.

		if (audioServiceReceiver == null) {

			// Each receiver is registered only when its field is null; onStop unregisters it and
			// sets it to null, so each start and stop pair registers it exactly once.
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app976894.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev842139.app976894.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app976894.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app976894.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app976894.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app976894.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app976894.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {

			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app976894.Audio536498.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev842139.app976894.Audio536498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev842139.app976894.Audio536498.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev842139.app976894.Audio536498.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev842139.app976894.Audio536498.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// The service may not be connected yet; onServiceConnected calls this again with the
		// service in place.
		refreshPlayerUi();
	}

	@Override
	public void onItemContextMenu(ContextMenu menu, int listIndex)
	{
		// Out-of-range indexes get no menu. A null item still gets a menu with the generic title
		// but no track info entry.
		if (playlist != null && playlist.isValidIndex(listIndex)) {
			AudioItem item = playlist.getItem(listIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(MENU_GROUP_GET_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs a phone: isPhoneAvailable is false on devices whose
			// telephony type is none.
			if (ringtoneAllowed && isPhoneAvailable()) {
				menu.add(SET_RINGTONE_MENU_GROUP, listIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(SET_NOTIFICATION_MENU_GROUP, listIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(SET_ALARM_MENU_GROUP, listIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(SHARE_MENU_GROUP, listIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item id is the list index set when the menu was built; -1 means the item did not
		// come from this menu.
		int itemIndex = menuItem.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(menuItem);
		}

		int group = menuItem.getGroupId();
		switch (group) {
		case MENU_GROUP_GET_TRACK_INFO:
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemIndex);
				if (item != null) {
					// The item is stored before the progress dialog is shown because
					// onPrepareDialog reads gettingTrackItem to start the fetch.
					gettingTrackItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			return true;

		case SET_RINGTONE_MENU_GROUP:
			if (ringtoneAllowed) {
				// Permission to write system settings is checked first. Storage permission is
				// handled after it, either now or, if settings access has to be granted, when the
				// user returns and onActivityResult continues the request.
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemIndex);
				} else {
					handleStoragePermission(REQUEST_SET_RINGTONE, itemIndex);
				}
			}
			return true;

		case SET_NOTIFICATION_MENU_GROUP:
			if (notificationAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
				} else {
					handleStoragePermission(REQUEST_SET_NOTIFICATION_SOUND, itemIndex);
				}
			}
			return true;

		case SET_ALARM_MENU_GROUP:
			if (alarmAllowed) {
				if (!canWriteSettings()) {
					requestWriteSettingsPermission(REQUEST_SET_ALARM, itemIndex);
				} else {
					handleStoragePermission(REQUEST_SET_ALARM, itemIndex);
				}
			}
			return true;

		case SHARE_MENU_GROUP:
			if (shareAllowed) {
				// The text is built by describeTrack, with the app name in the listening-to string
				// used when it comes out empty; a missing item or playlist shows a toast instead
				// of a share.
				Intent shareIntent = null;

				if (playlist != null) {
					AudioItem item = playlist.getItem(itemIndex);
					if (item != null) {
						String description = describeTrack(item);
						if (description.length() == 0) {
							description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
						}
						shareIntent = new Intent(Intent.ACTION_SEND);
						shareIntent.setType("text/plain");
						shareIntent.putExtra(Intent.EXTRA_TEXT, description);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (shareIntent != null) {
					startActivity(shareIntent);
				}
			}
			return true;

		case DOWNLOAD_AND_PLAY_MENU_GROUP:
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemIndex);
				// Live streams cannot be downloaded. The pending intent built here is handed to
				// the cache service, which sends it once the download finishes, and it tells the
				// audio service to play this index of this playlist.
				if (item != null && item.isDownloadable() && !item.mediaType.isLive()) {
					// Get a pending intent that can be sent when download
					// has finished.
					int requestCode = RequestCodes.next();
					Playlist list = playlist;
					String title = item.title;
					Intent playServiceIntent = new Intent("com.mivorio.dev842139.app976894.audio.action.PLAY", null, this, AudioService.class);
					playServiceIntent.putExtra("com.mivorio.dev842139.app976894.extra.TRACK_INDEX", itemIndex);
					playServiceIntent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);
					if (list != null) {
						playServiceIntent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYLIST_ID", list.id);
					}
					// The playlist manager prefix and a pending load intent let the audio service
					// get at this playlist from its file even when the activity is gone by the
					// time the download ends.
					playServiceIntent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYLIST_MANAGER_PREFIX", Audio536498_PlaylistManager.getActionPrefix());
					if (title != null && !title.isEmpty()) {
						playServiceIntent.putExtra("com.mivorio.dev842139.app976894.extra.TITLE", title);
					}
					Intent loadIntent = Audio536498_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE_NAME);
					// The two pending intents take separate codes from RequestCodes.next.
					// PendingIntent matches on component, action and request code but not on
					// extras, so without an update flag a reused code would return the earlier intent
					// with its old extras.
					playServiceIntent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, PendingIntent.FLAG_IMMUTABLE));
					PendingIntent playIntent = PendingIntent.getService(this, requestCode, playServiceIntent, PendingIntent.FLAG_IMMUTABLE);

					if (playIntent != null) {
						// A bound cache service starts the download directly; otherwise a DOWNLOAD
						// intent starts the service with the same autoplay intent.
						if (cacheService != null) {
							cacheService.startDownload(item.uri, false, true, playIntent);
						} else {
							Intent intent = new Intent("com.mivorio.dev842139.app976894.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", item.uri);
							intent.putExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY", true);
							intent.putExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY_INTENT", playIntent);
							startService(intent);
						}

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			return true;

		case CACHE_TRACK_MENU_GROUP:
			// Download this track.
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemIndex);
				if (item != null && item.isDownloadable() && !item.mediaType.isLive()) {
					// Without a bound service, a DOWNLOAD intent with AUTOPLAY false only caches
					// the track; with one, the uri is queued.
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev842139.app976894.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", item.uri);
						intent.putExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						cacheService.queueDownload(item.uri);
					}
				}
			}
			return true;

		case CANCEL_DOWNLOAD_MENU_GROUP:
			// Cancelling needs the bound cache service; without it the selection does nothing.
			if (playlist != null && cacheService != null) {
				AudioItem item = playlist.getItem(itemIndex);
				if (item != null) {
					cacheService.cancelDownload(item.uri);
				}
			}
			return true;

		case PLAY_MENU_GROUP:
		case PLAY_FROM_CACHE_MENU_GROUP:
			// Play this item at the given index.
			playTrackAt(itemIndex);

			getAnalyticsEventName();
			getActivityTitleForAnalytics();

			return true;

		case PAUSE_CACHED_TRACK_MENU_GROUP:
			// Pause the indicated track at the given index.

			if (audioService != null && playlist != null) {
				// Pause is only sent when the service plays this playlist and the index can be
				// selected in it. The action goes to the service as a start intent, so it works
				// the same as the pause button.
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(itemIndex)) {
					// The item to pause is the item that's currently playing
					// in the audio service, so pause it.
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			return true;

		case STOP_CACHED_TRACK_MENU_GROUP:
			// Stop the indicated track at the given index.

			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(itemIndex)) {
					// The item to stop is the item that's currently playing
					// in the audio service, so stop it.
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}

			return true;

		case STOP_PLAYBACK_AND_ERASE_CACHED_TRACK_MENU_GROUP:
			// Stop playback and remove this track from the device's local
			// storage.

			boolean refreshNeeded = false;

			if (audioService != null && playlist != null) {
				if (playlist.isSameAs(audioService.getPlaylist()) && playlist.canSelect(itemIndex)) {
					// The item to stop is the item that's currently playing
					// in the audio service, so stop it.
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
					audioService.seekTo(0);
					if (cacheService != null) {
						cacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
					}
					refreshNeeded = true;
				} else if (cacheService != null) {
					// The item to erase isn't being played by the
					// service, so just erase it from cache.
					cacheService.setItemSize(playlist.getItemUri(itemIndex), 0);
					refreshNeeded = true;
				}
				if (refreshNeeded) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}

			return true;

		case ERASE_CACHED_TRACK_MENU_GROUP:
			// Remove this track from the device's local storage.
			if (playlist != null) {
				AudioItem item = playlist.getItem(itemIndex);
				if (item != null) {
					// Without a bound cache service the deletion goes through a DELETE intent;
					// with one, deleteCache is called directly.
					if (cacheService == null) {
						Intent intent = new Intent("com.mivorio.dev842139.app976894.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", item.uri);
						startService(intent);
					} else {
						cacheService.deleteCache(item.uri);
					}
				}
			}
			return true;

		default:
			return super.onContextItemSelected(menuItem);
		}
	}

	// Brings the cache states of the list's tracks in line with the files and the player. An
	// AsyncTask runs once, so a running one is cancelled and a new one made.
	private void startCacheSync()
	{
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		// The task reads its fields through activity on a background thread, so the reference has
		// to be set before execute.
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {

		Audio536498 activity;

		@Override
		protected Boolean doInBackground(Object... params)
		{
			// Reported to onPostExecute, which redraws the rows only when some cache state was
			// changed.
			boolean changed = false;

			// Without a playlist or a bound cache service there is nothing to check, and the task
			// returns false.
			if (activity.playlist != null && activity.cacheService != null) {

				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();

				if (activity.audioService != null) {
					// Use the current audio item to avoid repeated calls
					// to the service
					boolean playlistIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When another playlist is playing, current is the empty item, so no item of
					// this list counts as current.
					AudioItem current = playlistIsPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						// Checked before each item so that a sync replaced by startCacheSync stops
						// early and returns what it changed so far.
						if (isCancelled()) {
							return changed;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							boolean isCurrent = item.matches(current);

							// Item might be in the cache.
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								// A pinned item stays pinned only while caching is enabled and its
								// file exists. A DOWNLOADED item is pinned if its file exists and
								// reset to NONE if not; for example a DOWNLOADED track whose file
								// was deleted becomes NONE and changed turns true.
								if (cacheItem.pinned) {
									boolean playable = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!playable) {
										// Not playable, so reset it
										activity.cacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Might be downloaded
									boolean playable = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
									if (playable) {
										activity.cacheService.setItemPinned(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}

								// QUEUED items restart their download when auto-download is on and
								// the track is not live. A PLAYING or STREAMING mark on an item
								// that is not the current track of the playing list is reset to
								// STOPPED; for example, if track 5 still shows PLAYING after the
								// service moved to track 2, it becomes STOPPED.
								CacheItem.CacheState cacheState = cacheItem.state;
								if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.mediaType.isLive()) {
										// Not a live stream and file is queued
										// for download, so start it now.
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsPlaying || !isCurrent)) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}

							// Could have multiple matches
							if (playlistIsPlaying && isCurrent) {
								// Set cache state based on whether it's
								// playing or paused.
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// No audio service
					int size = activity.playlist.size();
					for (int i = 0; i < size; i++) {
						if (isCancelled()) {
							return changed;
						}

						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String uri = item.uri;
							// Item might be in the cache.
							if (activity.cacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
								if (cacheItem.pinned) {
									boolean playable = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
									if (!playable) {
										// Not playable, so reset it
										activity.cacheService.setItemPinned(uri, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Might be downloaded
									boolean playable = cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName);
									if (playable) {
										activity.cacheService.setItemPinned(uri, true);
									} else {
										activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			}

			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// Runs on the UI thread; a cancelled task does not redraw, because the sync that
			// replaced it will.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected void onCancelled()
		{
		}
	}

	/**
	 * Load playlist, cache data, etc.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set here because onStart registers all three receivers through it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio536498_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub holds the place of the music controls layout, which is inflated here; if
			// nothing is inflated the stub is hidden.
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID, the inflated view keeps its own id instead of taking the stub's.
			stub.setInflatedId(View.NO_ID);

			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// The activity is the click listener of every control and dispatches on the view id in
		// onClick.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}
		final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
		if (previousButton != null) {
			previousButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// The list view and its layout manager must exist before refreshList and the list position
		// calls use them.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name id as not yet read.
		if (this.appNameId == -1) {
			this.appNameId = AppInfo.getAppNameId(this);
		}

		boolean getGettingTrackInfo;

		if (savedInstanceState != null) {
			// Restored instance state: a saved item means a fetch was running, and together with
			// ShowingTrackInfo it decides the max age of the playlist load below.
			getGettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = getGettingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (gettingTrackItem != null) {
				getGettingTrackInfo = true;
			}

			trackTitle = savedInstanceState.getString("TrackInfoTitle");
			trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackArtist = savedInstanceState.getString("TrackInfoArtist");
			trackYear = savedInstanceState.getString("TrackInfoYear");
			trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackDescription = savedInstanceState.getString("TrackInfoDescription");

			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// The title the controls showed before re-creation is shown again at once.
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			getGettingTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null) {
			// If AutoPlayTrack is present, it is the index into the playlist
			// of the track to play.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		// Autoplay of the first track is never pending at creation; only an explicit AutoPlayTrack
		// index plays by itself.
		autoPlayPending = false;

		// When the playlist manager is not busy, an expandable playlist is loaded from its file,
		// with max age 0 when a track info dialog is shown or being fetched and 86400000 ms (one
		// day) otherwise. A playlist that is not expandable is built from the four resource arrays
		// and shown at once.
		if (!Audio536498_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio536498_track_types, R.array.Audio536498_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				boolean usePromptPref = showingTrackInfo || getGettingTrackInfo;
				loadPlaylist((usePromptPref ? 0L : 86400000L));
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio536498/playlist_3";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Audio536498_track_files, R.array.Audio536498_track_titles, R.array.Audio536498_track_descriptions, R.array.Audio536498_track_types);
				tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				// Shuffle and repeat come from preferences first, so the user's choice applies to
				// the freshly built list.
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshList();
			}
		} else {
			// The manager is still busy, so its broadcast will deliver the playlist; expandability
			// is computed here only on a fresh start, since re-creation restored it from the
			// bundle.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio536498_track_types, R.array.Audio536498_track_files);
				this.needRefreshAction = playlistExpandable;
			}
			if (Audio536498_PlaylistManager.isExpanding(this)) {
				startRefreshProgress();
			}
		}

		// Volume keys change the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 means no swatch colour is known yet, so the icon colours are taken from the theme.
		applyToolbarTheme(-1);
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();

		// If the playlist may have been expandable when the activity was
		// created and it could now be expanded, try to expand it.
		if (playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus status = Audio536498_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Only save if the playlist is not currently being saved or
		// expanded.
		if (playlistExpandable && !Audio536498_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Cancelled before the cache service is unbound and cleared, since the task reads
		// cacheService.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// A bind still in progress is unbound too, so the connection cannot arrive after the
		// activity stopped.
		if (serviceBound || serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// The views are looked up again on the next use.
		trackTitleView = null;
		seekBar = null;

		// We never want the refresh action to be spinning when the
		// user comes back.
		stopRefreshProgress();
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// The first fully visible row is stored so restoreListPosition can scroll back to it.
		saveListPosition();

		retaining = false;
	}

	@Override
	public void onDestroy()
	{
		// The fetch is cancelled and its item dropped so that no result arrives for a destroyed
		// activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Only saved while a fetch is running; onCreate takes its presence as a sign that a fetch
		// was in progress.
		if (gettingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll position is read only from a dialog that is on screen; otherwise the key is
		// not written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that the activity is being retained across a configuration change; onPause resets
		// it.
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void setTrackTitle(String title)
	{
		// statusText is kept even when the view cannot be found; it is saved with the instance
		// state and compared against the no-track string elsewhere.
		this.statusText = title;
		if (trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	private void setCurrentTimeText(String time)
	{
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTimeText(String time)
	{
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Shows the tracks of the playlist and starts a pending automatic
	 * playback.
	 */
	private void refreshList()
	{
		// Calls made before onCreate has set up the list view do nothing.
		if (recyclerView == null) {
			return;
		}

		// The first call creates the adapter with the current playlist, which may still be null,
		// and the cache service; later calls only swap its playlist.
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter audioAdapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio536498);
			audioAdapter.setCacheService(cacheService);
			recyclerView.setAdapter(audioAdapter);
		} else {
			AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
			if (audioAdapter != null) {
				audioAdapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();

		// A track info fetch that waited for the list starts now.
		if (playlist != null && trackInfoTask != null && trackInfoTask.getStatus() == AsyncTask.Status.PENDING) {
			removeDialog(DIALOG_GETTING_TRACK_INFO);
			showDialog(DIALOG_GETTING_TRACK_INFO);
		}

		// Autoplay needs both a playlist and a connected service; until then the pending index is
		// kept for onServiceConnected.
		if (playlist == null || audioService == null) {
			return;
		}

		if (autoPlayTrack >= 0) {
			boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
			// Autoplay runs unless the service is paused on this playlist, so a paused track this
			// playlist is already on is not restarted.
			if (audioService.isActive() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
				playTrackAt(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else if (autoPlayPending) {
			boolean isPlayingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if (audioService.isActive() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
				playTrackAt(0);
			}
		} else {
			return;
		}

		autoPlayPending = false;
	}

	private static String getAnalyticsEventName()
	{
		// Always returns "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * Shows the state of the audio service: seek bar, times, track title and
	 * play/pause buttons.
	 */
	private void refreshPlayerUi()
	{
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar == null) {
			return;
		}

		// The controls follow the service only when it plays this activity's playlist; otherwise
		// they are reset to the no-track state.
		if (audioService != null && isServicePlaylist()) {
			seekBar.setEnabled(true);
			if (audioService.hasTrack()) {
				// Duration and position are both in milliseconds, so progress maps straight onto
				// the bar.
				seekBar.setMax(audioService.getDuration());
				// The service's title is used only when no title is shown yet or the no-track text
				// is shown, so a now-playing text from a broadcast is not overwritten.
				if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
					String title = audioService.getTrackTitle();
					setTrackTitle(title);
				}

				int positionInMilliseconds = audioService.getPosition();
				String formatted = "0:00";
				if (positionInMilliseconds != -1) {
					seekBar.setProgress(positionInMilliseconds);
					formatted = TimeFormatter.format(positionInMilliseconds);
				} else {
					seekBar.setProgress(0);
				}
				setCurrentTimeText(formatted);

				int durationInMilliseconds = audioService.getDuration();
				String totalFormatted = (durationInMilliseconds != -1 ? TimeFormatter.format(durationInMilliseconds) : "0:00");

				setTotalTimeText(totalFormatted);
				// Starts the once-a-second progress updater while playing.
				if (audioService.isPlaying()) {
					seekBar.postDelayed(this.progressUpdater, 1000L);
				}
			} else {
				seekBar.setProgress(0);
			}
			// A new listener is set on every refresh; a touch seeks the service only if it still
			// plays this list, but the time label follows the finger either way.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onProgressChanged(SeekBar sb, int progress, boolean fromTouch)
				{
					if (fromTouch && audioService != null) {
						if (isServicePlaylist()) {
							audioService.seekTo(progress);
						}
						setCurrentTimeText(TimeFormatter.format(progress));
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar sb)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar sb)
				{
				}
			});

			updatePlayPauseButtons(audioService.isPlaying());
		} else {
			// Without this list in the service the bar is disabled, times read "0:00", the blink
			// stops and the rows are redrawn.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopTitleBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void resetProgress()
	{
		// The seek bar may have been cleared by onStop, so it is looked up again.
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private SharedPreferences getPrefs()
	{
		// Holds the PLAYLIST_MODE and REPEAT_MODE keys; list position and player state go to the
		// activity's own preferences instead.
		return getSharedPreferences("com.mivorio.dev842139.app976894.AudioActivity", MODE_PRIVATE);
	}

	private Playlist.ShuffleMode getShuffleMode()
	{
		// Shuffle mode behavior:
		// - Load from prefs.
		// - If that fails, use the playlist's mode, else the audio service's
		// mode, else sequential.
		Playlist.ShuffleMode mode = loadShuffleModePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				} else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
	{
		// The activity's list is reshuffled each time SHUFFLE is chosen.
		if (playlist != null) {
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist list;
		// With no activity playlist the service list is shuffled whenever SHUFFLE is chosen.
		if (audioService != null) {
			list = audioService.getPlaylist();
		} else {
			list = null;
		}
		if (list != null) {
			list.shuffleMode = mode;
			// Shuffle the service's playlist unless it is in the same order
			// as this activity's playlist.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !list.hasSameItems(playlist) : true)) {
				list.shuffle();
			}
		}

		updateShuffleIndicator(mode);

		// Written synchronously with commit so getShuffleMode returns the new mode right away.
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			// SHUFFLE only tints the icon with the primary colour; every other mode resets the
			// icon and tints it with the secondary colour.
			switch (mode) {
			case SEQUENTIAL:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case SHUFFLE:
				indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private Playlist.ShuffleMode loadShuffleModePref()
	{
		Playlist.ShuffleMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a ShuffleMode
			// constant.
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			result = Playlist.ShuffleMode.valueOf(name);
		}
		return result;
	}

	private Playlist.RepeatMode getRepeatMode()
	{
		// Repeat mode behavior:
		// - Load from prefs.
		// - If that fails, use the playlist's mode, else the audio service's
		// mode, else off.
		Playlist.RepeatMode mode = loadRepeatModePref();
		// As with shuffle, loadRepeatModePref defaults to OFF whenever preferences exist, so the
		// fallbacks apply only without preferences.
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				} else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
	{
		// The mode goes to the service, the activity's list and the preferences, so each source
		// getRepeatMode may fall back on agrees.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		updateRepeatIndicator(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView indicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			// ONE_TRACK has its own icon; OFF and ALL_TRACKS share an icon and differ only by
			// tint. In ALL_TRACKS the second SRC_IN filter replaces the colorPrimary one, so the
			// icon ends up in primaryIconColor.
			switch (mode) {
			case OFF:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ONE_TRACK:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
				break;

			case ALL_TRACKS:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
				indicator.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
				break;

			default:
				indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				indicator.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private Playlist.RepeatMode loadRepeatModePref()
	{
		Playlist.RepeatMode result = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
			// constant.
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			result = Playlist.RepeatMode.valueOf(name);
		}
		return result;
	}

	private void updateModeIndicators()
	{
		// Both read through getShuffleMode and getRepeatMode, so preferences take precedence over
		// the playlist and the service.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Whether the audio service is using this activity's playlist.
	 */
	private boolean isServicePlaylist()
	{
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void restoreListPosition()
	{
		// getPreferences is the activity's own file, separate from getPrefs; without a saved index
		// the list scrolls to the top.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	private void saveListPosition()
	{
		if (layoutManager != null) {
			// -1 means no row is fully visible, for example in an empty list; 0 is stored instead.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);

					// If we have a playlist, also save its state and what
					// track we are at in it.
					if (playlist != null) {
						// The playlist's playback state and current track index are saved next to
						// the scroll position.
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void loadPlaylist(long maxAgeMillis)
	{
		// Asynchronous: the manager answers with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast handled by PlaylistManagerReceiver.
		Intent intent = new Intent("com.mivorio.dev842139.app976894.Audio536498.PlaylistManager.action.LOAD", null, this, Audio536498_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	private void expandPlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev842139.app976894.Audio536498.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio536498_PlaylistManager.class);
		// The manager receives a playlist with name, modes and owner but built without tracks, and
		// fills it from the resource array ids below; it saves the result to the playlist file and
		// broadcasts PLAYLIST_EXPANDED.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio536498/playlist_3";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		Audio536498_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILES_RES_ID", R.array.Audio536498_track_files);
		intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio536498_track_titles);
		intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio536498_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio536498_track_types);
		intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshProgress();
	}

	private void savePlaylist()
	{
		Intent intent = new Intent("com.mivorio.dev842139.app976894.Audio536498.PlaylistManager.action.SAVE", null, this, Audio536498_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME", PLAYLIST_FILE_NAME);
		// The playlist is handed over through the manager's static current playlist before the
		// SAVE intent starts the service.
		Audio536498_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startRefreshProgress()
	{
		// Without the menu item the request is kept in startProgressWhenReady and carried out by
		// onCreateOptionsMenu.
		boolean pending;
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			pending = false;
		} else {
			// The menu isn't ready yet; start when it is.
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		// Cleared so a progress request made earlier does not start later.
		startProgressWhenReady = false;
	}

	/**
	 * Brings a newly loaded playlist in line with what the audio service is
	 * playing and hands it to the service.
	 */
	private void updatePlaylistState(Playlist newPlaylist)
	{
		// If the service holds a different playlist, the new list is handed over only when it is
		// the same playlist, with its current index set to the service's track. The index comes
		// from the service list when its item there is still the service's current track;
		// otherwise the track is searched in the new list, first as an item, then by uri. For
		// example, a service on uri X at index 3 of the old list and a new list with X at index 5
		// gives a current index of 5.
		if (audioService != null && newPlaylist != null) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.sync();
				if (!serviceList.isIdenticalTo(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
						AudioItem current = audioService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOfUri(current.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list carries the service's playback state, so saving it records what the
				// service is doing.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			// Reached also when the service had no list, which gives it this one.
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app976894.Audio536498.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

				// Computed before the playlist field is replaced: true when there is no service,
				// the service has no list, or its list is the same as the activity's old one.
				boolean isPlayingThisPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

				// The modes are read first and forced onto the loaded list, so the choice in
				// preferences wins over what the file held.
				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist savedPlaylist = Audio536498_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;

					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					updatePlaylistState(playlist);

					refreshList();

					updateModeIndicators();

					// Save the new playlist immediately.
					savePlaylist();

					// Restore "play this playlist"
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					// The rows of the new list get their cache states checked against files and
					// playback.
					startCacheSync();

					refreshPlayerUi();

					if (audioService != null && isServicePlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// Paused so set the blinker.
						startTitleBlink();
					}
				}
			} else if ("com.mivorio.dev842139.app976894.Audio536498.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Could not load playlist from file.
				expandPlaylist();
			} else if ("com.mivorio.dev842139.app976894.Audio536498.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean isPlayingThisPlaylist = !(audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

				Playlist.RepeatMode savedRepeatMode = getRepeatMode();
				Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

				Playlist savedPlaylist = Audio536498_PlaylistManager.getCurrentPlaylist();
				if (savedPlaylist != null) {
					playlist = savedPlaylist;

					playlist.repeatMode = savedRepeatMode;
					playlist.shuffleMode = savedShuffleMode;

					updatePlaylistState(playlist);

					refreshList();

					updateModeIndicators();

					// Restore "play this playlist"
					if (isPlayingThisPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					startCacheSync();
				}

				// Stopped even when no playlist was delivered, so the refresh progress never keeps
				// spinning.
				stopRefreshProgress();
			} else if (!"com.mivorio.dev842139.app976894.Audio536498.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev842139.app976894.Audio536498.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isServicePlaylist()) {
				// Not for us
				return;
			}

			if ("com.mivorio.dev842139.app976894.broadcast.STATE_CHANGED".equals(action)) {
				String value = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);
				// The state extra names an AudioService.PlaybackState constant. Preparing already
				// shows the pause button and a reset time, Stopped resets progress and blanks a
				// real title, Playing redraws the whole player UI and Paused starts the blink.
				switch (AudioService.PlaybackState.valueOf(value)) {
				case Preparing:
					if (audioService != null) {
						String trackName = audioService.getTrackTitle();
						setTrackTitle(trackName);
					}

					updatePlayPauseButtons(true);

					stopTitleBlink();

					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					// Clear progress/current position.
					resetProgress();

					updatePlayPauseButtons(false);

					stopTitleBlink();
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						// Not currently "no track" so blank the track until
						// the current track's name comes through a broadcast
						// message or the user presses play.
						setTrackTitle("");
					}
					break;

				case Playing:
					refreshPlayerUi();

					updatePlayPauseButtons(true);

					stopTitleBlink();
					break;

				case Paused:
					updatePlayPauseButtons(false);

					startTitleBlink();
					break;

				default:
					break;
				}

				// Every state change redraws the rows and reruns the cache sync, so row states
				// follow playback.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.mivorio.dev842139.app976894.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// The position extra is in milliseconds, matching the seek bar's range.
					int progress = intent.getIntExtra("com.mivorio.dev842139.app976894.extra.SEEK_POSITION", 0);
					seekBar.setProgress(progress);

					String currentPosition = TimeFormatter.format(progress);
					setCurrentTimeText(currentPosition);
				}
			} else if ("com.mivorio.dev842139.app976894.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.NOW_PLAYING_TEXT");
				// An empty text shows the no-track string. While stopped with a real title shown,
				// the text is blanked, so the title stays empty until play is pressed.
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
					// Stopped; ignore the now playing text.
					text = "";
				}
				setTrackTitle(text);
			} else if (!"com.mivorio.dev842139.app976894.broadcast.TRACK_CHANGED".equals(action) && "com.mivorio.dev842139.app976894.broadcast.ERROR".equals(action)) {
				String message = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Neither a set ringtone nor an error needs a UI update here.
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Handles tap from an item in the list.
	 */
	@Override
	public void onItemClick(int index)
	{
		// Negative indexes, such as -1 for no position, are ignored.
		if (index < 0) {
			return;
		}

		playTrackAt(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	private void playTrackAt(int index)
	{
		// The activity's list records the index first; the item is then read from the adapter, and
		// without an adapter or a connected service only that index changes.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioListAdapter audioAdapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (audioAdapter != null) {
			item = audioAdapter.getItem(index);
		}

		if (item != null && audioService != null) {
			// The list is handed to the service on every play so the service plays exactly this
			// list; the index travels in the PLAY intent's TRACK_INDEX extra.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setPlayWhenReady(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev842139.app976894.extra.TRACK_INDEX", index);

			startService(intent);

			// Cleared so the next setTrackTitle looks the view up again.
			trackTitleView = null;

			// If the service is not bound, the same play intent is used to bind, and
			// onServiceConnected refreshes the UI; otherwise it is refreshed now.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlayerUi();
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio536498_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		// The parent activity class names come from the activity_000_classes resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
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
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	@Override
	protected void onToolbarSwatchReady(int primaryColor, int theme)
	{
		// -1 means the swatch gave no colour, so the controls keep their background.
		if (primaryColor != -1) {
			toolbarColor = primaryColor;
			final LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarTheme(theme);
	}

	private void updatePlayPauseButtons(boolean playing)
	{
		// Pause is shown only while this activity's playlist is playing in
		// the audio service; play is shown otherwise.
		boolean isPlayingCurrentList = (playing && isServicePlaylist());

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (isPlayingCurrentList) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (isPlayingCurrentList) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void startTitleBlink()
	{
		if (progressBlinker != null) {
			progressBlinker.start();
		}
	}

	private void stopTitleBlink()
	{
		// Stops only once the time view has been found, and shows the view so a blink does not
		// leave it hidden.
		if (progressBlinker != null && currentTimeView != null) {
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setAsRingtone(int listIndex, int ringtoneType)
	{
		// Checks run in order: external storage mounted, playlist present, valid index, not a live
		// stream, and a phone present for the ringtone type. Only then does SetRingtoneService get
		// the item, the playlist folder and the type; its outcome comes back as a broadcast to
		// SetRingtoneReceiver.
		if (isExternalStorageMounted()) {

			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(listIndex)) {
					item = playlist.getItem(listIndex);
				}

				if (item != null) {
					if (item.mediaType.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else {
						if (!isPhoneAvailable() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev842139.app976894.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.mivorio.dev842139.app976894.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.mivorio.dev842139.app976894.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	private String getRingtoneTypeName(int type)
	{
		String nameId = "";

		switch (type) {
		case RINGTONE_TYPE_RINGTONE:
			nameId = getString(R.string.ringtone);
			break;

		case RINGTONE_TYPE_NOTIFICATION:
			nameId = getString(R.string.notification_sound);
			break;

		case RINGTONE_TYPE_ALARM:
			nameId = getString(R.string.alarm_sound);
			break;

		default:
			// Only the three RINGTONE_TYPE constants have names.
			throw (new IllegalArgumentException("Invalid type: " + type));
		}

		return nameId;
	}

	private void handleStoragePermission(int requestCode, int itemIndex)
	{
		// Store the information before asking for the permission or showing
		// the rationale, so the values are accessible later in case the
		// permission isn't available at the moment.
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;
		if (ContextCompat.checkSelfPermission(Audio536498.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
			// Permission already granted: the action runs now and the stored request is cleared.
			switch (requestCode) {
			case REQUEST_SET_RINGTONE:
				setAsRingtone(itemIndex, RINGTONE_TYPE_RINGTONE);
				break;

			case REQUEST_SET_NOTIFICATION_SOUND:
				setAsRingtone(itemIndex, RINGTONE_TYPE_NOTIFICATION);
				break;

			case REQUEST_SET_ALARM:
				setAsRingtone(itemIndex, RINGTONE_TYPE_ALARM);
				break;

			default:
				break;
			}

			// Clear the values.
			permissionRequestCode = -1;
			permissionItemIndex = -1;
		} else {
			// Don't have the permission; ask for it.
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio536498.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audio536498.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
							break;

						default:
							// Clear the values
							permissionRequestCode = -1;
							permissionItemIndex = -1;
							break;
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog)
					{
						// Clear the values
						permissionRequestCode = -1;
						permissionItemIndex = -1;
					}
				};

				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message, listener, cancelListener);
			} else {
				// The answer arrives in onRequestPermissionsResult with this code.
				ActivityCompat.requestPermissions(Audio536498.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// The request code picks the type, but the index comes from permissionItemIndex, since the
		// result carries none. The stored values are cleared for every request code, granted or
		// not.
		switch (requestCode) {
		case REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionItemIndex, RINGTONE_TYPE_RINGTONE);
			}
			break;

		case REQUEST_SET_NOTIFICATION_SOUND:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionItemIndex, RINGTONE_TYPE_NOTIFICATION);
			}
			break;

		case REQUEST_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(permissionItemIndex, RINGTONE_TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clear the values
		permissionRequestCode = -1;
		permissionItemIndex = -1;
	}

	private void showToast(String message)
	{
		if (message != null && message.length() > 0) {
			// One Toast is created and reused, so quick repeated messages replace each other
			// instead of queueing.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void applyToolbarTheme(int primaryColor)
	{
		// -1 means the colour must come from the toolbar_theme attribute; if the theme has none
		// (0), primaryIconColor keeps its earlier value.
		if (primaryColor == -1) {
			// Don't know yet; need to calculate from theme.
			final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, themeId));
				primaryIconColor = primaryColor;
			}
		} else {
			// Already known; use it.
			primaryIconColor = primaryColor;
		}

		// The secondary colour starts as the primary one and is derived from the theme when the
		// attribute resolves.
		secondaryIconColor = primaryIconColor;
		// Color for the secondary icons.
		final int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveStyle(this, themeId), primaryIconColor);
		}

		// Play, pause, previous, next and the time and title texts use the primary colour; shuffle
		// and repeat use the secondary colour, which the indicator updates retint by mode.
		ImageView play_button = (ImageView) findViewById(R.id.play);
		if (play_button != null) {
			play_button.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause_button = (ImageView) findViewById(R.id.pause);
		if (pause_button != null) {
			pause_button.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(primaryIconColor);
		}
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null) {
			currentTime.setTextColor(primaryIconColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(primaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(secondaryIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null) {
			totalTime.setTextColor(primaryIconColor);
		}
	}

	private String describeTrack(AudioItem item)
	{
		String description = "";

		if (item != null) {

			// Title, album, artist and year are joined as "Title (Album, Artist, Year)", skipping
			// empty parts. For example, title "Song", no album, artist "Band" and year "1999" give
			// "Song (Band, 1999)", and a shareable item adds a space and its uri. Without a title
			// the uri alone is used. Either way the result is wrapped in the listening_to string.
			String title = item.title;
			if (title != null && title.length() > 0) {
				String album = item.album;
				String artist = item.artist;
				String year = item.year;
				boolean gotAlbum = (album != null && album.length() > 0);
				boolean gotArtist = (artist != null && artist.length() > 0);
				boolean gotYear = (year != null && year.length() > 0);
				if (gotAlbum || gotArtist || gotYear) {
					// "Title (Album, Artist, Year)"
					String details = title + " (";
					if (gotAlbum) {
						details += album;
						if (gotArtist) {
							details += ", " + artist;
						}
						if (gotYear) {
							details += ", " + year;
						}
					} else if (gotArtist) {
						details += artist;
						if (gotYear) {
							details += ", " + year;
						}
					} else if (gotYear) {
						details += year;
					}
					title = details + ")";
				}

				if (item.isShareable()) {
					description = (title.length() > 0 ? title + " " : title) + item.uri;
				} else {
					description = title;
				}
			} else if (item.uri != null && item.uri.length() > 0) {
				description = item.uri;
			}
		}

		return getString(R.string.listening_to, description);
	}

	private boolean isPhoneAvailable()
	{
		TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as a phone being available.
		return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Whether the cached file with the given name exists.
	 */
	boolean isCachedFileAvailable(String fileName)
	{
		// Needs a bound cache service and a non-empty name; the full path comes from the cache
		// service.
		return cacheService != null && fileName != null && fileName.length() > 0 && new File(cacheService.getCachedPath(fileName)).exists();
	}

	private boolean canWriteSettings()
	{
		// Before API 23 (M) writing system settings needs no runtime grant, so it is always
		// allowed.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	private void requestWriteSettingsPermission(int requestCode, int itemIndex)
	{
		// Store the information before asking for the permission, so the
		// values are accessible when the user returns from the settings.
		permissionRequestCode = requestCode;
		permissionItemIndex = itemIndex;

		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Opens the system write-settings screen for this package; the return lands in
					// onActivityResult under REQUEST_CHANGE_SYSTEM_SETTINGS.
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.mivorio.dev842139.app976894"));
					startActivityForResult(intent, REQUEST_CHANGE_SYSTEM_SETTINGS);
					break;

				default:
					// Clear the values
					permissionRequestCode = -1;
					permissionItemIndex = -1;
					break;
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog)
			{
				// Clear the values
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		};

		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message, listener, cancelListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The result code is not used; the grant is checked again with canWriteSettings, and on
		// success the stored request goes on to the storage permission step.
		if (requestCode == REQUEST_CHANGE_SYSTEM_SETTINGS) {
			if (canWriteSettings()) {
				// Setting the ringtone was postponed until the user granted
				// the permission, so it can be completed now.
				if (permissionRequestCode != -1 && permissionItemIndex != -1) {
					handleStoragePermission(permissionRequestCode, permissionItemIndex);
				}
			} else {
				// Clear the values
				permissionRequestCode = -1;
				permissionItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		// The same listener serves both buttons and tells them apart by the which argument; a back
		// press goes to the cancel listener.
		dialogBuilder.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
		dialogBuilder.create().show();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem item = null;

		item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL checks the "on" entry.
				int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem subMenuItem = subMenu.findItem(id);
				if (subMenuItem != null) {
					subMenuItem.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Every mode except ONE_TRACK and ALL_TRACKS checks the "off" entry.
				int id = R.id.repeat_mode_off;
				switch (mode) {
				case ONE_TRACK:
					id = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					id = R.id.repeat_mode_all;
					break;

				default:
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

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// The share item is kept as an action with its icon when sharing is enabled and removed
		// otherwise.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is kept only when needRefreshAction is true; a progress start requested
		// before the menu existed is carried out now.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				startRefreshProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		switch (item.getItemId()) {
		case R.id.goto_current_track:
			// Always shows the no-current-track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;

		case R.id.refresh:
			// The list position is saved before the list is rebuilt by the expand.
			saveListPosition();
			expandPlaylist();
			getAnalyticsEventName();
			getActivityTitleForAnalytics();
			handled = true;
			break;

		case R.id.repeat_mode_all:
			// The repeat choices act only with a playlist; without one the item goes on to super.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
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

		case R.id.share:
			String name = "";
			// A track in the service gives its title, when that is not the no-track string, and a
			// shareable uri, for example the listening-to text for "Song" followed by a space and
			// the uri. Otherwise the activity's current item is described, and with nothing at all
			// the app name is used.
			if (audioService != null && audioService.hasTrack()) {
				String nowPlaying = audioService.getTrackTitle();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
					name = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isShareable()) {
					if (name.length() > 0) {
						name += " ";
					}
					name += currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				name = describeTrack(playlist.getCurrentItem());
			}

			if (name.length() == 0) {
				name = getString(R.string.listening_to, AppInfo.getAppName(this, this.appNameId));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, name);
			startActivity(shareIntent);
			handled = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// handled stays false, so the item is also passed to super after the mode is set.
			handled = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;

		case R.id.stop:
			// The stop is sent as a service start intent, like the stop button.
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;

		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id) {
		case DIALOG_TRACK_INFO:

			LayoutInflater factory = LayoutInflater.from(this);
			// Inflated each time the dialog is created; the view is kept for onPrepareDialog and
			// for saving the scroll position.
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			dialog = builder.setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					showingTrackInfo = false;
				}
			}).setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog)
				{
					showingTrackInfo = false;
				}
			}).create();
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// Cancelling the progress dialog stops the fetch, drops its item and removes the
			// dialog, so the next request builds a new dialog and starts a new fetch.
			final ProgressDialog pd = new ProgressDialog(this);
			dialog = pd;
			pd.setMessage(getString(R.string.getting_track_info));
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackItem = null;

						removeDialog(DIALOG_GETTING_TRACK_INFO);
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id) {
		case DIALOG_TRACK_INFO:
			// Each section (artist, album, year, stream status, description) shows its heading,
			// line and text only when its field is non-empty, and hides all three otherwise.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					String title = "";
					// An empty title shows the no-title string instead.
					if (trackTitle != null && trackTitle.length() > 0) {
						title = trackTitle;
					} else {
						title = getString(R.string.track_has_no_title);
					}
					titleText.setText(title);
				}

				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackArtist != null && trackArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackAlbum != null && trackAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackYear != null && trackYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackShoutcast != null && trackShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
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

				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackDescription != null && trackDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackDescription);
						descriptionText.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// Restore the saved scroll position.
							scrollView.post(new Runnable() {

								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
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
			}
			break;

		case DIALOG_GETTING_TRACK_INFO:
			// The getting track item is set in response to a context menu
			// request.
			{
				// The fetch starts when the dialog is prepared, so every showDialog with this id
				// starts a new one. The item is captured here because the callbacks run after
				// gettingTrackItem is cleared.
				final AudioItem item = gettingTrackItem;
				if (item != null) {

					// Live streams are asked for their status with a ShoutcastTask, unless the uri
					// is the one that failed before, in which case only the playlist data is
					// shown.
					if (item.mediaType.isLive()) {
						if (hasNewHtml(item.uri)) {
							gettingTrackItem = item;

							TrackInfoTask.Callback returnActivity = new TrackInfoTask.Callback() {

								@Override
								public void onCanceled(String url, TrackInfoTask task)
								{
									trackInfoFailed(task);
								}

								@Override
								public void onResult(final AudioItem resultItem, final DataResult dataResult)
								{
									Audio536498.this.showTrackInfo(item, dataResult);
								}

								@Override
								public void onError(String url, TrackInfoTask task)
								{
									// The stream's server gave no status line: it is kept as
									// lastBadHtml and not asked again.
									lastBadHtml = url;
									trackInfoFailed(task);
								}
							};
							ShoutcastTask task = new ShoutcastTask(returnActivity);
							trackInfoTask = task;

							task.execute(new String[] { item.uri });
						} else {
							// Show dialog with what we have from the
							// playlist.
							showTrackInfo(item, DataResult.empty());
						}
					} else {
						gettingTrackItem = item;

						TrackInfoTask.Callback returnActivity = new TrackInfoTask.Callback() {

							@Override
							public void onCanceled(String url, TrackInfoTask task)
							{
								trackInfoFailed(task);
							}

							@Override
							public void onResult(final AudioItem resultItem, final DataResult dataResult)
							{
								// The task's item holds the tags it read, but no title, so the
								// playlist's track is shown with those tags.
								Audio536498.this.showTrackInfo(item.withTagsOf(resultItem), dataResult);
							}

							@Override
							public void onError(String url, TrackInfoTask task)
							{
								trackInfoFailed(task);
							}
						};

						// Assets are read through a file descriptor from the asset manager, with
						// the playlist folder put in front; for example folder "music" and uri
						// "a.mp3" open "music/a.mp3". Other items are fetched by uri with an
						// HtmlMetadataTask.
						if (item.isAsset()) {

							AssetMetadataTask task = new AssetMetadataTask(returnActivity);
							trackInfoTask = task;
							// After a re-creation the list may still be loading: the task
							// waits unstarted, and refreshList asks for the fetch again once
							// the list is in.
							if (playlist == null) {
								return;
							}

							try {
								String filename = item.uri;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									filename = folder + "/" + filename;
								}
								task.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
							}
							catch (IOException ex) {
								// On a failed open the fetch is dropped and the dialog removed
								// through the handler, since this runs while the dialog is being
								// prepared.
								ex.printStackTrace();
								trackInfoTask = null;
								gettingTrackItem = null;

								if (handler != null) {
									handler.post(new Runnable() {

										@Override
										public void run()
										{
											removeDialog(DIALOG_GETTING_TRACK_INFO);
										}
									});
								}
							}
						} else {
							HtmlMetadataTask task = new HtmlMetadataTask(returnActivity);
							trackInfoTask = task;

							task.execute(new String[] { item.uri });
						}
					}
				} else {
					// Without an item there is nothing to fetch, so the progress dialog is removed
					// through the handler.
					if (handler != null) {
						handler.post(new Runnable() {

							@Override
							public void run()
							{
								removeDialog(DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Fills the track info fields from the item and the fetched results.
	 */
	private void fillTrackInfo(AudioItem item, DataResult dataResult)
	{
		// With fetched data, the description follows the title after a blank line, and the stream
		// section lists the online status, current and unique listeners, the peak, the maximum and
		// the bitrate on separate lines. Without data that section is empty and therefore hidden.
		if (dataResult != null && dataResult != DataResult.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			if (dataResult.getDescription().length() > 0) {
				trackTitle = item.title + lineSeparator + lineSeparator + dataResult.getDescription();
			} else {
				trackTitle = item.title;
			}

			// Any non-zero online value counts as online.
			String status = dataResult.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
			trackShoutcast = status + lineSeparator + getString(R.string.metadata_current_listeners, dataResult.currentListeners, dataResult.uniqueListeners) + lineSeparator + getString(R.string.metadata_peak_listeners, dataResult.peakListeners) + lineSeparator + getString(R.string.metadata_max_listeners, dataResult.maxListeners) + lineSeparator + getString(R.string.metadata_bitrate, dataResult.bitrate);
		} else {
			trackTitle = item.title;
			trackShoutcast = "";
		}

		trackArtist = item.artist;
		trackAlbum = item.album;
		trackYear = item.year;
		trackDescription = item.description;
	}

	/**
	 * No fetch is running any more.
	 */
	void clearTrackInfo()
	{
		trackInfoTask = null;
		gettingTrackItem = null;
	}

	/**
	 * The dialog's views show the new fields from the top.
	 */
	void updateTrackInfoViews()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * The next showDialog(2) builds the dialog anew.
	 */
	void prepareTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO);
	}

	/**
	 * Shows the track info that was obtained.
	 *
	 * @param item
	 *            the item the info is about
	 * @param dataResult
	 *            the fetched results
	 */
	void showTrackInfo(final AudioItem item, final DataResult dataResult)
	{
		// The fields are cleared at once, since the callback may run off the UI thread; the dialog
		// work is posted to the handler.
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run()
				{
					// The progress dialog goes first, then the fields are filled and the scroll
					// reset before the info dialog is shown with them.
					removeDialog(DIALOG_GETTING_TRACK_INFO);

					fillTrackInfo(item, dataResult);
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);

					hasNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ends a failed fetch of the current task: removes the progress dialog and tells the user.
	 */
	private void trackInfoFailed(TrackInfoTask task)
	{
		// A task that was cancelled or replaced has already been cleared, so it reports nothing.
		if (trackInfoTask != task) {
			return;
		}
		// Cleared before the UI work is posted, so a new request can start straight away.
		trackInfoTask = null;
		gettingTrackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					Toast.makeText(Audio536498.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	boolean hasNewHtml(String html)
	{
		// False for null and for the uri remembered in lastBadHtml; true for anything else.
		return html != null && !html.equals(lastBadHtml);
	}

	@Override
	public void onClick(View v)
	{
		if (v == null) {
			return;
		}

		switch (v.getId()) {
		// Play hands the list to the service and plays the list's current index, or 0 without a
		// list, with player type 0.
		case R.id.play:
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.mivorio.dev842139.app976894.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
				intent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);
				startService(intent);

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;

		case R.id.pause:
			if (audioService != null) {
				Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(pauseIntent);
			}
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			break;

		// When the service plays this list it moves the track itself; otherwise only the activity
		// list's current index moves and the rows are redrawn.
		case R.id.prev:
			if (isServicePlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);
			} else {
				if (playlist != null) {
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.next:
			if (isServicePlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);
			} else {
				if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;

		case R.id.indicator_shuffle:
			// The button switches between sequential and shuffle and shows a toast with the new
			// state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
			break;

		case R.id.indicator_repeat:
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Each press moves repeat one step: OFF, then ONE_TRACK, then ALL_TRACKS, then OFF
			// again, with a toast for each.
			switch (repeatMode) {
			case OFF:
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
				break;

			case ONE_TRACK:
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
				break;

			case ALL_TRACKS:
				setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
				break;

			default:
				break;
			}
			break;

		default:
			break;
		}
	}

}
