/*
 * Shows a list of audio tracks, plays them through a bound AudioService and tracks each track's
 * download state through a bound AudioCacheService. The list is built straight from resource
 * arrays, or, when expandable, loaded or expanded by Audio536513_PlaylistManager, whose results
 * come back as local broadcasts to PlaylistManagerReceiver. onStart binds both services and
 * registers three local receivers, and onStop unbinds and unregisters them, so the two must stay
 * paired. Playback events from the service reach AudioServiceReceiver, which updates the seek bar,
 * time views, buttons and list and then starts a CacheSyncTask that reconciles cache entries in
 * the background. Row context menus set a track as a system sound after two permission steps,
 * share it, or fetch its details into two managed dialogs.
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
 * The activity is the click listener for every control button and the item-click and context-menu
 * listener for AudioListAdapter rows, so each of those callbacks lands in a method of this class.
 */
public class Audio536513 extends MivorioActivity
		implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

	private static boolean enabled = true;
	/**
	 * Static, so one helper is shared by every instance; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static MivorioActivity.ActivityHelper themeHelper = new MivorioActivity.ActivityHelper();

	/**
	 * Holds the last swatch from onToolbarSwatchReady, which becomes the background of the music
	 * controls.
	 */
	private int swatchColor;
	/**
	 * themeColor tints the play, pause, previous and next buttons and the title and time texts.
	 * activeColor tints the shuffle and repeat indicators in their off state. Both start at the
	 * same value until applyToolbarTheme replaces them.
	 */
	private int themeColor = -536870913;
	private int activeColor = -536870913;
	/**
	 * -1 means the id has not been looked up yet; onCreate fills it in, and both share paths pass
	 * it to AppInfo.getAppName when no other share text is found.
	 */
	int appNameId = -1;
	
	/**
	 * Mirrors the text last passed to setTrackTitle, even when the title view is missing, so it
	 * survives re-creation through the saved state. Several handlers compare it with the no_track
	 * string before they overwrite the title.
	 */
	private String statusText;

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Empty on purpose: the superclass's handling of the user leaving is not run for this
	 * activity.
	 */
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be set before onStart, which registers all three receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio536513_activity_title);
		// The stub is replaced by the inflated controls. Passing View.NO_ID to setInflatedId keeps
		// the id that the inflated root has in its own layout instead of giving it the stub's id.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}
		// Play and pause are kept in fields because updatePlayPauseButtons swaps their visibility
		// later. The other buttons are only wired for clicks, so local variables are enough for
		// them.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}
		// recyclerView must be found here: later code such as the service connection callbacks
		// calls recyclerView.getAdapter() without checking for null.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		// The check for -1 avoids a second lookup when the field already holds an id.
		if (appNameId == -1) {
			appNameId = AppInfo.getAppNameId(this);
		}
		// True when the saved state shows the info dialog was open or a fetch was still running.
		// It only chooses the max age passed to loadPlaylist below.
		boolean trackInfoPending;
		if (savedInstanceState != null) {
			trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = trackInfoPending;
			// The keys read here must match the ones written in onSaveInstanceState;
			// "LastBad7Html" is spelled the same way in both places.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				trackInfoPending = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			// These three flags let the refresh action and playlist handling pick up where they
			// left off after re-creation.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoPending = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// A value of 0 or more is a track to start once, either when the service connects or
			// when refreshAdapter runs; -1 means there is none.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playlistRefreshPending = false;
		// When the manager is not busy, this decides how to build the list now. When it is still
		// loading or expanding from an earlier run, nothing new is started: its broadcast will
		// deliver the list to PlaylistManagerReceiver.
		if (!Audio536513_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio536513_track_types,
					R.array.Audio536513_track_files);
			if (playlistExpandable) {
				// needRefreshAction keeps the refresh item in the options menu. The load that
				// follows uses a max age of 86400000 ms unless track info was showing or pending,
				// in which case 0 is passed.
				needRefreshAction = true;
				// load the saved playlist, refreshing it if it is older than a day
				loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
			} else {
				// A non-expandable playlist is built straight from the resource arrays. Its name
				// and id must match those used in expandPlaylist so Playlist.isSameAs treats both
				// as the same list.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.name = "Audio536513/playlist_4";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio536513_track_files,
						R.array.Audio536513_track_titles,
						R.array.Audio536513_track_descriptions,
						R.array.Audio536513_track_types);
				// Shuffle and repeat come from the saved preferences through getShuffleMode and
				// getRepeatMode, so the user's last choice carries over to a freshly built list.
				resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerName = getClass().getName();
				// No adapter exists yet, so refreshAdapter creates one around this list and
				// restores the saved scroll position.
				playlist = resourceBuilder.build();
				refreshAdapter();
			}
		} else {
			// On a fresh start the flags were not restored, so they are worked out from the
			// resource arrays. After re-creation the restored values are kept.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio536513_track_types, R.array.Audio536513_track_files);
			}
			// The options menu does not exist yet at this point, so showRefreshAction only records
			// startProgressWhenReady, and onCreateOptionsMenu shows the progress later.
			if (Audio536513_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}
		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// Keeps -1 when no default display is returned.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
		// -1 makes applyToolbarTheme resolve the colours from the toolbar theme attribute, because
		// no swatch has arrived yet.
		applyToolbarTheme(-1);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// The banner is attached again to the same layout once the delayed ad load has run.
		AdManager.attachBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Builds the share text from the item's tags. Example: title "Song", artist "A", album empty,
	 * year "1999" gives "Song (A, 1999)"; with no tags it is just "Song". A shareable item gets a
	 * space and its uri appended. A missing title falls back to the uri alone, and a null item
	 * gives an empty string. The result is passed through the listening_to format string in every
	 * case.
	 */
	private String getNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			boolean validTitle = (title != null && title.length() > 0);
			if (validTitle) {
				String artist = item.artist;
				boolean validArtist = (artist != null && artist.length() > 0);
				String album = item.album;
				boolean validAlbum = (album != null && album.length() > 0);
				String year = item.year;
				boolean validYear = (year != null && year.length() > 0);
				// The parenthesised part is opened only when at least one tag is present, and the
				// commas are placed so that no empty tag leaves a stray separator.
				if (validArtist || validAlbum || validYear) {
					// add artist, album and/or year in parentheses
					nowPlayingText = title;
					nowPlayingText = nowPlayingText + " (";
					if (validArtist) {
						nowPlayingText = nowPlayingText + artist;
						if (validAlbum) {
							nowPlayingText = nowPlayingText + ", " + album;
						}
						if (validYear) {
							nowPlayingText = nowPlayingText + ", " + year;
						}
					} else {
						if (validAlbum) {
							nowPlayingText = nowPlayingText + album;
							if (validYear) {
								nowPlayingText = nowPlayingText + ", " + year;
							}
						} else {
							if (validYear) {
								nowPlayingText = nowPlayingText + year;
							}
						}
					}
					nowPlayingText = nowPlayingText + ")";
				} else {
					// just the title
					nowPlayingText = title;
				}
				// if item is shareable, append the path/url
				if (item.isShareable()) {
					// Inside this branch the text already holds a non-empty title, so the
					// separator space is always added.
					if (nowPlayingText.length() > 0) {
						nowPlayingText = nowPlayingText + " ";
					}
					nowPlayingText = nowPlayingText + item.uri;
				}
			} else {
				// no title -- just return the path
				String path = item.uri;
				// A null or empty uri leaves the text empty, and the format string below receives
				// "".
				if (path != null && path.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * A missing TelephonyManager counts as having a radio. Only PHONE_TYPE_NONE reports no radio,
	 * which hides the ringtone menu entry and makes setAsSound refuse ringtones.
	 */
	private boolean hasCellularRadio() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Only the MEDIA_MOUNTED state counts; read-only or removed storage fails the check.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Before Android M the write-settings permission is granted at install time, so no runtime
	 * check is needed there.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		} else {
			return true;
		}
	}

	/**
	 * First permission step. The sound type and row are stored in the pending fields, then the
	 * user confirms. OK opens the system write-settings screen with request code 50, and
	 * onActivityResult checks the permission again. Cancel, dismissal or any other button clears
	 * both pending fields.
	 */
	private void requestWriteSettingsPermission(final int soundType, int item) {
		pendingPermissionCode = soundType;
		pendingPermissionItem = item;
		showConfirmDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The uri names this app's package, so the system screen opens on
								// this app's own toggle.
								intent.setData(Uri.parse("package:com.mivorio.dev842139.app976894"));
								startActivityForResult(intent, 50);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								// don't do it
								pendingPermissionCode = -1;
								pendingPermissionItem = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionCode = -1;
						pendingPermissionItem = -1;
					}
				}

		);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The result code is not used because the user leaves the settings screen with Back.
		// Whether the permission was granted is read again from canWriteSettings.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionCode != -1 && pendingPermissionItem != -1) {
					// Goes on to the storage permission step only when both pending values
					// survived, that is, when the dialog was not cancelled in the meantime.
					setSoundWithPermission(pendingPermissionCode, pendingPermissionItem);
				}
			} else {
				pendingPermissionCode = -1;
				pendingPermissionItem = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Second permission step, for WRITE_EXTERNAL_STORAGE. The sound type 1, 2 or 3 doubles as the
	 * permission request code, and onRequestPermissionsResult maps it back to a RingtoneManager
	 * type. When the permission is already held the sound is set at once and the pending fields
	 * are cleared.
	 */
	private void setSoundWithPermission(int soundType, int item) {
		pendingPermissionCode = soundType;
		pendingPermissionItem = item;
		// if we don't have WRITE_EXTERNAL_STORAGE permission, request it
		if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// Should we show an explanation to the user?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Show an explanation to the user *asynchronously* -- don't block
				// this thread waiting for the user's response! After the user
				// sees the explanation, try again to request the permission.
				showConfirmDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// pendingPermissionCode equals the soundType stored on
										// entry, so the result arrives under code 1, 2 or 3.
										ActivityCompat.requestPermissions(Audio536513.this,
												new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingPermissionCode);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
									default:
										// don't do it
										pendingPermissionCode = -1;
										pendingPermissionItem = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingPermissionCode = -1;
								pendingPermissionItem = -1;
							}
						}

				);
			} else {
				// No explanation need; request the permission
				ActivityCompat.requestPermissions(this,
						new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						soundType);
			}
		} else {
			// Permission has already been granted
			switch (soundType) {
				// 1 maps to ringtone, 2 to notification and 3 to alarm; any other value does
				// nothing.
				case 1: setAsSound(item, RingtoneManager.TYPE_RINGTONE); break;
				case 2: setAsSound(item, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: setAsSound(item, RingtoneManager.TYPE_ALARM); break;
				default: break;
			}
			// Clearing the pending fields here stops a later permission result from repeating the
			// request.
			pendingPermissionCode = -1;
			pendingPermissionItem = -1;
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument. Back or a touch
	 * outside the dialog reaches onCancel instead.
	 */
	private void showConfirmDialog(
			String message,
			DialogInterface.OnClickListener onClick,
			DialogInterface.OnCancelListener onCancel) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClick)
				.setNegativeButton(android.R.string.cancel, onClick)
				.setOnCancelListener(onCancel)
				.create()
				.show();
	}

	/**
	 * Codes 1 to 3 are the sound types used as request codes, and the row comes from
	 * pendingPermissionItem. A denial or an empty result array does nothing. Other codes go to the
	 * superclass.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case 2: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case 3: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingPermissionItem, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// The pending fields are cleared for every request code, including those handed to the
		// superclass.
		pendingPermissionCode = -1;
		pendingPermissionItem = -1;
	}

	/**
	 * -1 means nothing is pending. Both fields are always set together and cleared together.
	 */
	private int pendingPermissionCode = -1;
	private int pendingPermissionItem = -1;

	/**
	 * The checks run in this order: storage mounted, playlist present, valid index, not a live
	 * stream, and a cellular radio for ringtones. Each failure shows its own toast. When all pass,
	 * SetRingtoneService receives the item, the playlist's folder and the RingtoneManager type,
	 * and does the work off this activity.
	 */
	private void setAsSound(int index, int type) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(index)) {
					item = playlist.getItem(index);
				}
				if (item != null) {
					// A live stream has no fixed file that could be copied into a sound folder, so
					// it is refused for every sound type.
					if (item.mediaType.isLive()) {
						Toast.makeText(Audio536513.this,
								getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
								Toast.LENGTH_LONG)
								.show();
					} else if (!hasCellularRadio()&& type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(Audio536513.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					} else {
						// proceed with copying item to correct sound folder
						Intent svcIntent = new Intent(Audio536513.this, SetRingtoneService.class);
						// The folder travels with the item, and the service gets the
						// RingtoneManager type rather than the menu's 1 to 3 code.
						svcIntent.putExtra("com.mivorio.dev842139.app976894.SetRingtoneService.AUDIO_ITEM", item);
						svcIntent.putExtra("com.mivorio.dev842139.app976894.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						svcIntent.putExtra("com.mivorio.dev842139.app976894.SetRingtoneService.RINGTONE_TYPE", type);
						startService(svcIntent);
					}
				} else {
					// error
					Toast.makeText(Audio536513.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
							.show();
				}
			} else {
				// error
				Toast.makeText(Audio536513.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
						.show();
			}
		} else {
			// getSoundTypeName throws for any type other than the three RingtoneManager constants;
			// every caller shown passes only those three.
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Maps a RingtoneManager type to a display name for the toast messages. Any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: return getString(R.string.ringtone);
			case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
			case RingtoneManager.TYPE_ALARM: return getString(R.string.alarm_sound);
			default: throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}
	}

	/**
	 * The trackInfo text fields hold what the info dialog shows. They are written by showTrackInfo
	 * and carried across re-creation in the saved state. trackInfoScrollY is the dialog's scroll
	 * offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose details the progress dialog is fetching. Non-null means a fetch is wanted,
	 * and onCreate treats a restored value as a pending fetch.
	 */
	AudioItem trackInfoItem;
	/**
	 * The fetch that is running now. trackInfoFailed compares against it, so reports from
	 * cancelled or replaced tasks are ignored.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The last url whose fetch returned nothing. It is written from fetch callbacks, and volatile
	 * makes each write visible to every thread that reads it.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is open; its OK button and its cancel listener clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog(2). onPrepareDialog fills it, and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;

	/**
	 * The list shown by the adapter. When the service holds a list that isSameAs this one, the
	 * service's instance takes its place, so both share playback, shuffle and repeat state.
	 */
	private Playlist playlist;
	/**
	 * When true, the first track is played the next time the service connects or refreshAdapter
	 * runs, and then the flag is cleared.
	 */
	private boolean playlistRefreshPending;
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * serviceBound becomes true only in onServiceConnected. bindRequested is set as soon as
	 * bindService is called, so onStart and playTrack do not bind a second time while a connection
	 * is pending.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Set before the cache connection arrives, for the same reason: it stops onStart from binding
	 * twice.
	 */
	private boolean cacheBound;

	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * The options menu's refresh item, whose action view is expanded to show progress. It is null
	 * before the menu exists or when the item has been removed.
	 */
	private MenuItem refreshItem;
	private boolean needRefreshAction;
	/**
	 * Remembers a progress request made before the menu existed; onCreateOptionsMenu turns it into
	 * an expanded action view.
	 */
	private boolean startProgressWhenReady;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// settings
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * These switches gate the context menu entries and the share action. They are fixed at true
	 * here.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;

	/**
	 * A single Toast is reused, so a new message replaces the one on screen instead of queueing
	 * behind it.
	 */
	private Toast toast = null;

	/**
	 * Flipped on every blinker tick to alternate the visibility of the current time.
	 */
	private boolean timeBlinkVisible = false;

	/**
	 * Built while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread even when a fetch callback posts from elsewhere.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Track to play once the service or the list is ready; -1 means none.
	 */
	private int autoPlayTrack = -1;

	private AudioService audioService;
	private PendingCacheTask cacheListener;
	private CacheSyncTask cacheTask;

	/**
	 * On connection the service object is taken from the binder, the player UI is refreshed, and
	 * the time blinks if our list is paused. The activity's list and the service's list are then
	 * reconciled, then a pending auto-play or refresh runs, and finally the indicators are
	 * redrawn.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;

			refreshPlayerUi();

			if (audioService != null) {
				if (isPlayingPlaylist()) {
					if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) {
							blinker.start();
						}
					}
				}
			}

			// When the service has no list or an empty one, it takes ours. setPlayWhenReady(false)
			// keeps it from starting playback by itself.
			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// no playlist in service yet
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setPlayWhenReady(false);
				} else {
					// The adapter is pointed at the service's instance too, so the rows reflect
					// its current track and state.
					if (playlist.isSameAs(servicePlaylist)) {
						// the service has a playlist object matching the
						// one being used by the activity;
						// use service's playlist to take advantage
						// of its playback state, repeat, and shuffle settings
						playlist = servicePlaylist;
						audioService.startIndex = 0;
						audioService.setPlayWhenReady(false);
						AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				if (autoPlayTrack >= 0) {
					// Start the track
					playTrack(autoPlayTrack);
					// null out autoPlayTrack so it doesn't happen
					// again if we rotate the device
					autoPlayTrack = -1;
					// override any refresh request, since playTrack
					// call above will reset the playlist in audio service
					playlistRefreshPending = false;
				} else if (playlistRefreshPending) {
					// Start the first track
					playTrack(0);
					// override any refresh request, since playTrack
					// call above will reset the playlist in audio service
					playlistRefreshPending = false;
				}
			}
			// The indicators are redrawn last because the list instance may have just been
			// replaced. Both modes come from the saved preferences first.
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; the audioService reference stays until onDestroy.
			serviceBound = false;
		}
	};

	/**
	 * The cache file is selected first, so the merge and every later call act on
	 * "audio_cache.dat". The adapter then gets the service so the rows can show cache state, and a
	 * sync reconciles the entries with the files on disk.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			cacheService.selectCache("audio_cache.dat");
			// merge contents of old cache if present
			cacheService.mergeAndDelete("Audio536513_cache.dat");
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setCacheService(cacheService);
			}
			// bring the cache states of the list's tracks in line with the files
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// The cache listener is dropped along with the binding.
			cacheListener = null;
		}
	};

	/**
	 * Each tick flips the current time view between visible and invisible. It is started when our
	 * list is paused, and stopTimeBlink ends it.
	 */
	private Blinker blinker = new Blinker(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Reads the playback position. -1 means there is none: the seek bar gets -1, which the
	 * ProgressBar clamps to its minimum, and the text shows "0:00". It schedules itself again
	 * after 1000 ms only while the service is playing, so the loop ends when playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int duration = audioService.getPosition();
				if (duration != -1) {
					seekBar.setProgress(duration);
					setCurrentTime(TimeFormatter.format(duration));
				} else {
					seekBar.setProgress(duration);
					setCurrentTime("0:00");
				}
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	/**
	 * Forces the view visible after stopping, so the time is not left hidden when the blinker
	 * stops on an invisible tick.
	 */
	private void stopTimeBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The group id encodes the action and the item id carries the list position: 1 ringtone, 2
	 * notification, 3 alarm, 4 share, 6 track info. onContextItemSelected dispatches on the same
	 * numbers. Entries 1 to 4 are added even when the row's item is null; only track info needs a
	 * real item.
	 */
	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry is left out on devices without a cellular radio, matching the
			// refusal in setAsSound.
			if (ringtoneEnabled && hasCellularRadio()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * The item id is the row position, and -1 falls through to the superclass. Groups with no case
	 * here also go to the superclass. Every handled group returns true, even when a missing
	 * service or list meant nothing was done.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId != -1) {
			switch (menuItem.getGroupId()) {
				case 1:
					// Setting a sound takes two permissions: write-settings is checked here, and
					// storage is checked in setSoundWithPermission. Without write-settings the
					// request goes through the settings screen first.
					if (ringtoneEnabled) {
						// Set as ringtone
						if (canWriteSettings()) {
							setSoundWithPermission(1, itemId);
						} else {
							requestWriteSettingsPermission(1, itemId);
						}
					}
					break;
				case 2:
					if (notificationEnabled) {
						// Set as notification sound
						if (canWriteSettings()) {
							setSoundWithPermission(2, itemId);
						} else {
							requestWriteSettingsPermission(2, itemId);
						}
					}
					break;
				case 3:
					if (alarmEnabled) {
						// Set as alarm sound
						if (canWriteSettings()) {
							setSoundWithPermission(3, itemId);
						} else {
							requestWriteSettingsPermission(3, itemId);
						}
					}
					break;
				case 4:
					// Builds the share text with getNowPlayingText. If that comes back empty, the
					// app name is shared instead. No chooser is started when the item or the list
					// is missing.
					if (shareEnabled) {
						// Share
						Intent intent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(itemId);
							if (item != null) {
								String shareText = getNowPlayingText(item);
								if (shareText.length() == 0) {
									shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
								}
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								// error
								Toast.makeText(Audio536513.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
										.show();
							}
						} else {
							// error
							Toast.makeText(Audio536513.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
									.show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6:
					// Track info
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							// showDialog(3) shows the progress dialog, and onPrepareDialog(3)
							// starts the fetch for trackInfoItem.
							trackInfoItem = item;
							showDialog(3);
						}
					}
					break;
				// Wraps a PLAY request for AudioService in an immutable PendingIntent, together
				// with a second PendingIntent that loads the saved playlist file. The cache
				// service fires them after the download, so playback can start even if this
				// activity is gone. Live or non-downloadable items are skipped.
				case 11:
					// queue cache and play
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							if (item.isDownloadable()&& !item.mediaType.isLive()) {
								// Each PendingIntent here takes its own request code from
								// RequestCodes.next().
								int requestCode = RequestCodes.next();
								Playlist currentPlaylist = playlist;
								String title = item.title;
								Intent intent = new Intent("com.mivorio.dev842139.app976894.audio.action.PLAY", null,
										this, AudioService.class);
								intent.putExtra("com.mivorio.dev842139.app976894.extra.TRACK_INDEX", itemId);
								intent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									intent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								intent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYLIST_MANAGER_PREFIX",
										Audio536513_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									intent.putExtra("com.mivorio.dev842139.app976894.extra.TITLE", title);
								}
								Intent loadPlaylistIntent = Audio536513_PlaylistManager.createLoadIntent(this,
										"Audio536513_playlist.json");
								intent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(Audio536513.this, RequestCodes.next(), loadPlaylistIntent, PendingIntent.FLAG_IMMUTABLE));
								PendingIntent autoplayPendingIntent = PendingIntent.getService(this, requestCode, intent, PendingIntent.FLAG_IMMUTABLE);
								if (autoplayPendingIntent != null) {
									// When bound, the cache service is called directly. Otherwise
									// an explicit DOWNLOAD intent with the same uri, autoplay flag
									// and PendingIntent starts it.
									if (cacheService != null) {
										cacheService.startDownload(
												item.uri, false, true, autoplayPendingIntent);
									} else {
										intent = new Intent("com.mivorio.dev842139.app976894.AudioCache.action.DOWNLOAD", null,
												getApplicationContext(), AudioCacheService.class);
										intent.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", item.uri);
										intent.putExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY", true);
										intent.putExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
										startService(intent);
									}
									getEventName();
									getActivityTitleForAnalytics();
								} else {
									Toast.makeText(Audio536513.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
											.show();
								}
							}
						}
					}
					break;
				// Same download path as above, but with autoplay off and no PendingIntent, so the
				// track is only fetched.
				case 12:
					// queue for caching later
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							if (item.isDownloadable()&& !item.mediaType.isLive()) {
								Intent intent = null;
								// Without a binding the request goes through a DOWNLOAD intent;
								// with one, the bound service queues it directly.
								if (cacheService == null) {
									intent = new Intent("com.mivorio.dev842139.app976894.AudioCache.action.DOWNLOAD", null,
											getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", item.uri);
									intent.putExtra("com.mivorio.dev842139.app976894.extra.AUTOPLAY", false);
									startService(intent);
								} else {
									cacheService.queueDownload(item.uri);
								}
							}
						}
					}
					break;
				// Cancelling needs the bound service; without a binding the request is dropped.
				case 13:
					// cancel caching
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							cacheService.cancelDownload(item.uri);
						}
					}
					break;
				// Both groups start the row's track the same way a tap does.
				case 14:
				case 15:
					// play track
					playTrack(itemId);
					getEventName();
					getActivityTitleForAnalytics();
					break;
				// Acts only when the service holds our list and the row index can be selected. The
				// pause is then sent as an intent to the service's own class.
				case 16:
					// pause playback
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean playingTrack = playlist.isSameAs(servicePlaylist)
								&& playlist.canSelect(itemId);
						if (playingTrack) {
							audioService.startIndex = 0;
							audioService.setPlayWhenReady(false);
							Intent intent = new Intent(audioService.getPauseAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				case 17:
					// stop playback
					if (audioService != null && playlist != null) {
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean playingTrack = playlist.isSameAs(servicePlaylist)
								&& playlist.canSelect(itemId);
						if (playingTrack) {
							// stop current song
							audioService.startIndex = 0;
							audioService.setPlayWhenReady(false);
							Intent intent = new Intent(audioService.getStopAction(), null,
									this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				// Rewinding is done with seekTo(0) only while the service is on our list. In both
				// branches the stored size is set to 0 when the cache service is bound, and the
				// rows are redrawn when anything was cleared.
				case 18:
					// stop playback and rewind to start
					if (audioService != null && playlist != null) {
						boolean cleared = false;
						Playlist servicePlaylist = audioService.getPlaylist();
						boolean playingTrack = playlist.isSameAs(servicePlaylist)
								&& playlist.canSelect(itemId);
						if (playingTrack) {
							// stop current song
							audioService.startIndex = 0;
							audioService.setPlayWhenReady(false);
							// rewind to start
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setItemSize(playlist.getItemUri(itemId), 0);
							}
							cleared = true;
						} else {
							if (cacheService != null) {
								// clear size in database, forcing re-download
								cacheService.setItemSize(playlist.getItemUri(itemId), 0);
								cleared = true;
							}
						}
						if (cleared) {
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file, through the bound service or through a DELETE intent
				// when unbound.
				case 19:
					// delete cache
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemId);
						if (item != null) {
							Intent intent = null;
							if (cacheService == null) {
								intent = new Intent("com.mivorio.dev842139.app976894.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev842139.app976894.extra.FROM_URI", item.uri);
								startService(intent);
							} else {
								cacheService.deleteCache(item.uri);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
		} else {
			return super.onContextItemSelected(menuItem);
		}
		return true;
	}

	/**
	 * Negative positions are ignored, which covers RecyclerView's -1 for "no position".
	 */
	@Override
	public final void onItemClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The current index is set on our list even when no service is available. The item is read
	 * from the adapter, so a position the adapter cannot resolve sends nothing.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(position) : null;
		if (item != null) {
			// The service takes our list and starts with TRACK_INDEX set to the tapped row.
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				audioService.setPlayWhenReady(false);
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev842139.app976894.extra.TRACK_INDEX", position);
				startService(intent);
				// Clearing the cached title view makes the next setTrackTitle look it up again.
				trackTitleView = null;
				// If no connection exists yet, the play intent also serves for binding, and
				// onServiceConnected refreshes the UI. Otherwise the UI is refreshed at once.
				if (!serviceBound) {
					bindRequested = true;
					bindService(intent, audioConnection, BIND_AUTO_CREATE);
				} else {
					refreshPlayerUi();
				}
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio536513_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Returns "audio_event"; the string is lower-cased before the suffix is added.
	 */
	private static String getEventName() {
		String activityType = "Audio";
		activityType = activityType.toLowerCase();
		return activityType + "_event";
	}

	/**
	 * onStop undoes each step taken here. Every receiver is registered only when its field is
	 * null, and onStop clears the fields, so each start registers once.
	 */
	@Override
	public void onStart() {
		super.onStart();
		// The player type is read again on every start, so changes made elsewhere in the app apply
		// on return.
		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The bind uses an explicit START intent, and BIND_AUTO_CREATE creates the service if
			// it is not running.
			Intent intent = new Intent("com.mivorio.dev842139.app976894.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}

		// The flag is set before the connection arrives, so a second onStart before connection
		// does not bind again.
		if (!cacheBound) {
			cacheBound = true;
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			// The actions listed here must match what the service broadcasts; anything else never
			// reaches AudioServiceReceiver.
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

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app976894.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app976894.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app976894.Audio536513.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev842139.app976894.Audio536513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev842139.app976894.Audio536513.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev842139.app976894.Audio536513.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev842139.app976894.Audio536513.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Until the service connects, this shows the stopped "no track" state.
		refreshPlayerUi();
	}

	/**
	 * Shows one of two states. When the service plays our list, the seek bar is live and the times
	 * and title follow the service. Otherwise everything resets to "0:00" and no_track, blinking
	 * stops and the rows are redrawn. The seek bar is looked up again on every call because onStop
	 * clears it.
	 */
	private void refreshPlayerUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					// The seek bar's maximum is the track duration, so progress and positions
					// share one unit.
					seekBar.setMax(duration);
					// if view's title is empty, set it to audio service's title
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getTrackTitle());
					}
					duration = audioService.getPosition();
					if (duration != -1) {
						seekBar.setProgress(duration);
						setCurrentTime(TimeFormatter.format(duration));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}
					// The progress updater is started only while playing; it stops itself once
					// playback ends.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A user drag seeks the service only while it still plays our list. In every case
				// the current time follows the thumb.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlayingPlaylist()) {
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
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
	}

	/**
	 * True when the service holds a list that isSameAs ours. This gate decides whether service
	 * events and controls apply to this screen.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null
				&& playlist != null
				&& playlist.isSameAs(audioService.getPlaylist()));
	}

	private void updatePlayPauseButtons(boolean playing) {
		// A playing service on another list still shows the play button here. Example:
		// playing=true but isPlayingPlaylist() false makes play visible and pause gone.
		playing = (playing && isPlayingPlaylist());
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
	 * A named preferences file that is separate from getPreferences, which holds the list
	 * position.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences("com.mivorio.dev842139.app976894.AudioActivity", MODE_PRIVATE);
	}
	
	/**
	 * getString falls back to OFF, so the result is non-null whenever getPrefs returns
	 * preferences. valueOf throws IllegalArgumentException for a stored name that is not a
	 * RepeatMode constant.
	 */
	private Playlist.RepeatMode getSavedRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
					prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		return repeatMode;
	}
	
	/**
	 * The playlist, the service and OFF are consulted only when getSavedRepeatMode returns null,
	 * which happens when getPrefs returns null.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeName);
		}
		return shuffleMode;
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * OFF shows the repeat icon in activeColor. ONE_TRACK swaps to the repeat-one icon in
	 * themeColor. ALL_TRACKS shows the repeat icon in themeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					view.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(ThemeUtils.resolveColor(Audio536513.this, R.attr.colorPrimary));
					view.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			switch (mode) {
				// SHUFFLE keeps the current drawable and only tints it themeColor; the other modes
				// reset the icon and tint it activeColor.
				case SHUFFLE:
					button.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}
	
	/**
	 * The keys written here must match those read in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the dialog only while it is showing. Otherwise no offset
		// is written, and onCreate's default of 0 applies.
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);		
	}

	@Override
	public void onStop() {
		super.onStop();
		// The list is saved only when it is expandable and the manager is not already saving or
		// expanding it.
		if (playlistExpandable) {
			if (!Audio536513_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}
		// The sync task holds a reference to this activity, so it is cancelled before the services
		// go away.
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || bindRequested) {
			unbindService(audioConnection);
				serviceBound = false;
				bindRequested = false;
		}
		// cacheService is nulled as well, so menu actions fall back to intents while unbound.
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		// Each receiver field is nulled so onStart registers a fresh one.
		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Views cached in fields are dropped, and the next use finds them again.
		trackTitleView = null;
		seekBar = null;
		// Collapses any progress action view and clears the pending progress request.
		hideRefreshAction();
	}

	/**
	 * The list position is saved each time the activity leaves the foreground; restoreListPosition
	 * reads it back.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * Marks that the instance is being retained across a configuration change; onPause clears the
	 * mark.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdManager.refresh();
			// The manager's stored status tells whether an expanded list or a newer saved list
			// appeared while the activity was stopped.
			PlaylistStatus status = Audio536513_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				// need to update with expanded playlist
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				// need to update with latest non-expanded playlist
				loadPlaylist(24*60*60*1000);	// max-age 1 day
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Creates the adapter the first time, handing it the cache service, which may still be null.
	 * Later calls swap the list into the existing adapter. Then the saved scroll position is
	 * restored, a fetch that waited for the list is restarted, and a pending auto-play or refresh
	 * is served.
	 */
	private void refreshAdapter() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is built with this activity as its context and as both of its listeners.
		if (recyclerView.getAdapter() == null) {
			AudioListAdapter adapter = new AudioListAdapter(
					this, this, this, playlist, R.layout.audio_list_row_audio536513);
			adapter.setCacheService(cacheService);
			recyclerView.setAdapter(adapter);
		} else {
			AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		// A track info fetch that waited for the list starts now.
		if (playlist != null && trackInfoTask != null && trackInfoTask.getStatus() == AsyncTask.Status.PENDING) {
			// Removing the dialog first makes showDialog rebuild it, and onPrepareDialog(3) then
			// starts a new task for trackInfoItem.
			removeDialog(3);
			showDialog(3);
		}

		// An active service is switched to the new list. A paused one is switched only if it holds
		// a different list. In any other case nothing plays, but the request is still cleared.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive()) {
					// use new playlist for active player
					playTrack(autoPlayTrack);
				} else if (audioService.isPaused()) {
					// update paused player if its playlist differs from this one
					if (!playingPlaylist) {
						playTrack(autoPlayTrack);
					}
				}
				// null out autoPlayTrack so it doesn't happen
				// again if we rotate the device
				autoPlayTrack = -1;
				// Clearing it here stops the same refresh from being served again by the service
				// connection.
				playlistRefreshPending = false;
			} else if (playlistRefreshPending) {
				boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive()) {
					// use new playlist for active player
					playTrack(0);
				} else if (audioService.isPaused()) {
					// update paused player if its playlist differs from this one
					if (!playingPlaylist) {
						playTrack(0);
					}
				}
				playlistRefreshPending = false;
			}
		}
	}

	// Save position in list in application preferences
	private void saveListPosition() {
		// -1 from the layout manager falls back to the first item. The player state and current
		// track are stored alongside, and commit writes synchronously before the activity goes
		// further into the background.
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				// no view in list completely visible -- use the first item
				index = 0;
			}
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	// Restore position in list
	private void restoreListPosition() {
		// With nothing saved, the list scrolls to position 0.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Hands the manager an empty list that carries only the name, modes and owner, plus the
	 * resource ids of the track arrays and the file to save to. The expanded list comes back as
	 * PLAYLIST_EXPANDED.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app976894.Audio536513.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio536513_PlaylistManager.class);
		// The name must match the one used in onCreate so Playlist.isSameAs treats both lists as
		// the same.
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.name = "Audio536513/playlist_4";
		builder.source = Playlist.PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = this.getClass().getName();
		Audio536513_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio536513_track_files);
		intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.TITLES_RES_ID", 
				R.array.Audio536513_track_titles);
		intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
				R.array.Audio536513_track_descriptions);
		intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.TRACK_TYPES_RES_ID", 
				R.array.Audio536513_track_types);
		intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME",
				"Audio536513_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// Progress shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
		showRefreshAction();
	}

	/**
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and PlaylistManagerReceiver
	 * expands on the latter.
	 */
	private void loadPlaylist(long maxAgeMillisecs) {
		Intent intent = new Intent("com.mivorio.dev842139.app976894.Audio536513.PlaylistManager.action.LOAD",
				null, this, Audio536513_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME",
				"Audio536513_playlist.json");
		intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.mivorio.dev842139.app976894.Audio536513.PlaylistManager.action.SAVE",
				null, this, Audio536513_PlaylistManager.class);
				intent.putExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.FILENAME",
						"Audio536513_playlist.json");
		// The list is set on the manager before the service starts, so the save picks up this
		// instance.
		Audio536513_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Without a menu item yet, the request is only remembered for onCreateOptionsMenu.
	 */
	private void showRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * A running fetch is cancelled so its callback does not post dialogs for a dead activity.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Dialog 2 shows the fetched details. Dialog 3 is the indeterminate progress shown while a
	 * fetch runs, and cancelling it stops the task.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			// The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
			// onSaveInstanceState can read its scroll offset.
			case 2:
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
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
				break;
			case 3:
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialogInterface) {
						// Cancel stops and forgets the task only when one is set, then removes the
						// dialog so the next showDialog(3) rebuilds it.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2:
				// Prepare track info
				if (showingTrackInfo && trackInfoView != null) {
					// A missing title shows the track_has_no_title text instead of an empty line.
					TextView view = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (view != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							view.setText(trackInfoTitle);
						} else {
							view.setText(getString(R.string.track_has_no_title));
						}
					}
					// Each optional field has a heading, a separator view and a text view. All
					// three are shown only when the field is non-empty and hidden with GONE
					// otherwise, so no empty heading remains.
					View line = trackInfoView.findViewById(R.id.artist_heading);
					View ddot = trackInfoView.findViewById(R.id.artist_line);
					view = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (ddot != null) {
							ddot.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoArtist);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (ddot != null) {
							ddot.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					line = trackInfoView.findViewById(R.id.album_heading);
					ddot = trackInfoView.findViewById(R.id.album_line);
					view = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (ddot != null) {
							ddot.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoAlbum);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (ddot != null) {
							ddot.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					line = trackInfoView.findViewById(R.id.year_heading);
					ddot = trackInfoView.findViewById(R.id.year_line);
					view = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (ddot != null) {
							ddot.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoYear);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (ddot != null) {
							ddot.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					line = trackInfoView.findViewById(R.id.shoutcast_heading);
					ddot = trackInfoView.findViewById(R.id.shoutcast_line);
					view = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (ddot != null) {
							ddot.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoShoutcast);
							view.setVisibility(View.VISIBLE);
						}
					} else {
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (ddot != null) {
							ddot.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
					line = trackInfoView.findViewById(R.id.description_heading);
					ddot = trackInfoView.findViewById(R.id.description_line);
					view = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (ddot != null) {
							ddot.setVisibility(View.VISIBLE);
						}
						if (view != null) {
							view.setText(trackInfoDescription);
							view.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout, when the
								// description's height is known and trackInfoScrollY can be
								// reached.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (ddot != null) {
							ddot.setVisibility(View.GONE);
						}
						if (view != null) {
							view.setVisibility(View.GONE);
						}
					}
				}
				break;
			case 3:
				// Start asynchronous fetch of track info
				if (trackInfoItem != null) {
					// Live streams are asked for server status with ShoutcastTask, unless their
					// url is the last one that failed. Example: with lastBadHtml equal to the
					// item's uri, the dialog opens at once with an empty result.
					if (trackInfoItem.mediaType.isLive()) {
						if (isNewHtml(trackInfoItem.uri)) {
							final AudioItem item = trackInfoItem;
							TrackInfoTask.Callback trackInfoCallback = new TrackInfoTask.Callback() {
								@Override
								public void onCanceled(String url, TrackInfoTask task) {
									trackInfoFailed(task);
								}

								@Override
								public void onResult(final AudioItem resultItem, final DataResult result) {
									showTrackInfo(item, result);
								}

								@Override
								public void onError(String url, TrackInfoTask task) {
									// The stream's server gave no status line: it is kept as
									// lastBadHtml and not asked again.
									lastBadHtml = url;
									trackInfoFailed(task);
								}
							};
							// The task is stored before it runs, so trackInfoFailed recognises its
							// reports as current.
							ShoutcastTask task = new ShoutcastTask(trackInfoCallback);
							trackInfoTask = task;
							task.execute(item.uri);
						} else {
							// same url as bad html, don't try it again
							showTrackInfo(trackInfoItem, DataResult.empty());
						}
					} else {
						// Files are read for embedded tags, from the app's assets or from the
						// item's uri.
						final AudioItem item = trackInfoItem;
						TrackInfoTask.Callback trackInfoCallback = new TrackInfoTask.Callback() {
							@Override
							public void onCanceled(String url, TrackInfoTask task) {
								trackInfoFailed(task);
							}

							@Override
							public void onError(String url, TrackInfoTask task) {
								trackInfoFailed(task);
							}

							@Override
							public void onResult(final AudioItem resultItem, final DataResult entry) {
								// A null result records the url as bad; any result clears the
								// mark.
								lastBadHtml = (entry != null) ? null : item.uri;
								// The task's item holds the tags it read, but no title, so the
								// playlist's track is shown with those tags.
								showTrackInfo(item.withTagsOf(resultItem), entry);
							}
						};
						if (item.isAsset()) {
							AssetMetadataTask assetTask = new AssetMetadataTask(trackInfoCallback);
							trackInfoTask = assetTask;
							// After a re-creation the list may still be loading: the task
							// waits unstarted, and refreshAdapter asks for the fetch again
							// once the list is in.
							if (playlist == null) {
								return;
							}
							String assetUri = item.uri;
							String assetFolder = playlist.folder;
							// The playlist folder prefixes the asset name. Example: folder "audio"
							// and uri "a.mp3" open "audio/a.mp3". An empty or null folder uses the
							// uri alone.
							if (assetFolder != null && !"".equals(assetFolder)) {
								assetUri = assetFolder + "/" + assetUri;
							}
							try {
								// If the asset cannot be opened, the fetch is dropped and the
								// dialog opens with the item's own tags.
								assetTask.execute(getAssets().openFd(assetUri));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											showTrackInfo(item, DataResult.empty());
										}
									});
								}
							}
						} else {
							HtmlMetadataTask task = new HtmlMetadataTask(trackInfoCallback);
							trackInfoTask = task;
							task.execute(item.uri);
						}
					}
				} else if (handler != null) {
					// With no item to fetch, the progress dialog is removed from a posted
					// runnable, after showDialog has finished.
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(3);
						}
					});
				}
				break;
		}
	}

	/** No fetch is running any more. */
	void clearTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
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
	 * The task fields are cleared at once; the dialog work is posted to the UI thread because
	 * callbacks may come from elsewhere. The title gains the server description after a blank line
	 * when there is one. The five status lines are built only for a non-empty result, and the
	 * remaining tags come from the item.
	 */
	void showTrackInfo(final AudioItem item, final DataResult result) {
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					String shoutcast = "";
					// DataResult.empty() is compared by reference here.
					if (result != null && result != DataResult.empty()) {
						String newLine = System.getProperty("line.separator");
						String description = result.getDescription();
						// Example: title "Radio" and description "News" give "Radio", two line
						// separators, then "News".
						trackInfoTitle = (description.length() > 0
								? item.title + newLine + newLine + result.getDescription()
								: item.title);
						// A non-zero online value shows the online text and zero shows the offline
						// text, followed by the current, peak and maximum listener counts and the
						// bitrate.
						if (result.online != 0) {
							shoutcast += getString(R.string.metadata_status_online);
						} else {
							shoutcast += getString(R.string.metadata_status_offline);
						}
						shoutcast += newLine;
						shoutcast += getString(R.string.metadata_current_listeners,
								result.currentListeners, result.uniqueListeners);
						shoutcast += newLine;
						shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners);
						shoutcast += newLine;
						shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners);
						shoutcast += newLine;
						shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = item.artist;
					trackInfoAlbum = item.album;
					trackInfoYear = item.year;
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// Setting the flag before showDialog(2) lets onPrepareDialog fill the fields.
					showingTrackInfo = true;
					showDialog(2);
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Ends a failed fetch of the current task: removes the progress dialog and tells the user.
	 */
	private void trackInfoFailed(TrackInfoTask task) {
		// A task that was cancelled or replaced has already been cleared, so it reports nothing.
		if (trackInfoTask != task) {
			return;
		}
		// Only the current task gets this far; its fields are cleared before the toast is posted.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);
					Toast.makeText(Audio536513.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	/**
	 * False for a null url or for the url last recorded as failing. Example: with lastBadHtml "x",
	 * isNewHtml("x") is false and isNewHtml("y") is true.
	 */
	private boolean isNewHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(Audio536513.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is pinned as an always-visible action with a fixed icon; when disabled it is
		// removed entirely.
		if (showShareAction) {
			MenuItem share = menu.findItem(R.id.share);
			if (share != null) {
				share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				share.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// set refresh action
		if (needRefreshAction) {
			// If a progress request arrived before the menu existed, it is applied now.
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		result = super.onCreateOptionsMenu(inflater, menu, false);
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;
		switch (menuItem.getItemId()) {
			case R.id.repeat_mode_off:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;							
			case R.id.repeat_mode_single:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;							
			case R.id.repeat_mode_all:
				if (playlist != null) {
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, null);
					handled = true;
				}
				break;							
			// The shuffle cases leave handled false, so the superclass also receives these items.
			// The repeat cases count as handled only when a list exists.
			case R.id.shuffle_mode_off:
				Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.shuffle_mode_on:
				shuffleMode = Playlist.ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, null);
				break;
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
						.show();
				handled = true;
				break;
			// The scroll position is saved before the list is replaced by the expansion.
			case R.id.refresh:
				saveListPosition();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			case R.id.share:
				// get current item
				String shareText = "";
				// The service's title is used unless it is the no_track text, and a shareable
				// item's uri is appended. Without a service track, the list's current item is used
				// instead.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 &&
							!title.equals(getString(R.string.no_track))) {
						shareText += getString(R.string.listening_to, title);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.isShareable()) {
						if (shareText.length() > 0) {
							shareText = shareText + " ";
						}
						shareText += item.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item = playlist.getCurrentItem();
					shareText = getNowPlayingText(item);
				}
				// With nothing found, the app name is shared, as in the row share action.
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
		}
		return handled || super.onOptionsItemSelected(menuItem);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Highlight the selected item
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is the default check; the switch covers only the other two modes.
				int itemId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						itemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						itemId = R.id.repeat_mode_all;
						break;
				}
				menuItem = subMenu.findItem(itemId);
				if (menuItem != null) {
					menuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}
		int id = view.getId();
		// The service takes our list and plays the list's current index, or 0 when there is no
		// list.
		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.startIndex = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
				intent.putExtra("com.mivorio.dev842139.app976894.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			// Previous track
			if (isPlayingPlaylist()) {
				// Previous and next go to the service only when it plays our list. Otherwise only
				// our list's index moves and the rows are redrawn, with no playback.
				Intent intent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			// Next track
			if (isPlayingPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
				startService(intent);
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between the two modes and confirms with a toast.
			if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Each tap cycles repeat through OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again.
			Playlist.RepeatMode repeatMode = this.getRepeatMode();
			switch (repeatMode) {
				case OFF:
					repeatMode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					repeatMode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					repeatMode = Playlist.RepeatMode.OFF;
					setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Applies the mode to our list and to the service's list, redraws the indicator, saves the
	 * mode as "PLAYLIST_MODE" and confirms with a toast. The menu passes null, so no toast appears
	 * for menu changes.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String confirmationMessage) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		// The service's list is shuffled only when our list is null or hasSameItems reports
		// different items.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
					&& (playlist == null || !servicePlaylist.hasSameItems(playlist))) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		// save in preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		// A null or empty message shows no toast.
		if (confirmationMessage != null) {
			if (confirmationMessage.length() > 0) {
				showToast(confirmationMessage);
			}
		}
	}

	/**
	 * Same pattern as setShuffleMode: the service, our list, the indicator and "REPEAT_MODE" in
	 * preferences all receive the new mode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String confirmationMessage) {
		// save in audio service
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		// save in playlist
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		// update indicator
		updateRepeatIndicator(repeatMode);
		// save in preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (confirmationMessage != null) {
			if (confirmationMessage.length() > 0) {
				showToast(confirmationMessage);
			}
		}
	}

	// Hand the new playlist to the audio service, keeping the current track and playback state
	private void updateServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service or a new list. A service with no list simply takes the
		// new one.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// The service's list is left alone only when it is neither identical to ours nor
				// the same as the new one.
				if (!servicePlaylist.isIdenticalTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// update current index in case track has moved
					int index = servicePlaylist.getCurrentIndex();
					// The stored index no longer points at the playing track, so it is found again
					// in the new list, by item and then by uri. Example: if the playing track
					// moved from index 2 to 5, the new list's current index becomes 5. An index
					// that stays -1 is not set.
					if (index == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = newPlaylist.indexOf(currentItem);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new list takes over the service's playback state so the rows show the right
				// play and pause marks.
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Broadcast receiver to handle playback state events
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored while the service plays some other list. Example: a
			// STATE_CHANGED for another screen's list changes nothing here.
			String action = intent.getAction();
			if (!isPlayingPlaylist()) {
				return;
			}
			if ("com.mivorio.dev842139.app976894.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app976894.extra.PLAYER_TYPE", 0);
				// valueOf throws for a null or unknown state name.
				AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
				switch (playbackState) {
					// Preparing shows the new title and the pause button and resets the position
					// to zero.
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
					// Paused shows the play button and starts the blinking time.
					case Paused:
						updatePlayPauseButtons(false);
						if (blinker != null) {
							blinker.start();
						}
						break;
					case Playing:
						refreshPlayerUi();
						updatePlayPauseButtons(true);
						stopTimeBlink();
						break;
					// The seek bar is looked up again because onStop may have cleared it. The
					// title is blanked unless it already reads no_track.
					case Stopped:
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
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
					default:
						break;
				}
				// After every state change the rows are redrawn and the cache states are
				// reconciled.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				startCacheSync();
			} else if ("com.mivorio.dev842139.app976894.broadcast.POSITION_CHANGED".equals(action)) {
				// A seek from elsewhere moves the bar and the time text together.
				if (seekBar != null) {
					int newPosition = intent.getIntExtra("com.mivorio.dev842139.app976894.extra.SEEK_POSITION", 0);
					seekBar.setProgress(newPosition);
					setCurrentTime(TimeFormatter.format(newPosition));
				}
			} else if ("com.mivorio.dev842139.app976894.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// While stopped, a new text blanks the title unless it already shows no_track.
					// An empty text shows no_track.
					if (audioService != null
							&& audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				setTrackTitle(text);
			} else if ("com.mivorio.dev842139.app976894.broadcast.ERROR".equals(action)) {
				// Errors are shown in place of the track title.
				String error = intent.getStringExtra("com.mivorio.dev842139.app976894.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so the text is still saved and
		// restored.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(String timeTxt) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeTxt);
		}
	}

	private void setTotalTime(String timeTxt) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeTxt);
		}
	}

	/**
	 * Broadcast receiver to handle playlist manager events
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// These broadcasts are handled regardless of what the service is playing.
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app976894.Audio536513.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
				// Worked out against the old list before it is replaced: true when the service has
				// no list or holds one that isSameAs ours.
				boolean playingPlaylist = (audioService != null && (servicePlaylist == null || servicePlaylist.isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				// The manager hands the result over through its static current playlist, not
				// through the intent.
				Playlist newPlaylist = Audio536513_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					// The loaded list keeps the modes the user chose rather than those stored in
					// the file.
					playlist.repeatMode = repeatMode;	// replace with repeat mode user has chosen
					playlist.shuffleMode = shuffleMode;	// replace with shuffle mode user has chosen
					// The service is updated first, so it keeps its current track in the new list,
					// and then the rows are rebuilt.
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();
					// make sure newly started service gets new playlist instance, not cached instance
					if (playingPlaylist) {
						// Gives the service this exact instance, not a cached copy.
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					startCacheSync();
					refreshPlayerUi();
					if (audioService != null) {
						if (isPlayingPlaylist()) {
							if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
								if (blinker != null) {
									blinker.start();
								}
							}
						}
					}
				}
			} else if ("com.mivorio.dev842139.app976894.Audio536513.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved list could be loaded, so the list is rebuilt by expansion.
				expandPlaylist();
			} else if ("com.mivorio.dev842139.app976894.Audio536513.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same handover as a load, but without saving, a UI refresh or the pause blink;
				// the progress action is hidden afterwards whether or not a list came back.
				Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
				boolean playingPlaylist = (audioService != null && (servicePlaylist == null || servicePlaylist.isSameAs(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio536513_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;	// replace with repeat mode user has chosen
					playlist.shuffleMode = shuffleMode;	// replace with shuffle mode user has chosen
					updateServicePlaylist(playlist);
					refreshAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// make sure newly started service gets new playlist instance, not cached instance
					if (playingPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
					startCacheSync();
				}
				hideRefreshAction();
			} else if ("com.mivorio.dev842139.app976894.Audio536513.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev842139.app976894.Audio536513.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only ERROR_EXPANDING has an effect, and it hides the progress action; valueOf
				// throws for an unknown status name.
				String stateName = intent.getStringExtra("com.mivorio.dev842139.app976894.PlaylistManager.extra.STATUS");
				if (stateName != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(stateName);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
					}
				}
			}
		}
	}

	/**
	 * Broadcast receiver to handle file cache events
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Broadcast receiver to handle ringtone set events
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app976894.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev842139.app976894.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int softTextColor) {
		// update background and text color
		if (swatch != -1) {
			// -1 means no swatch, so the background is left unchanged.
			swatchColor = swatch;
			LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(swatchColor);
			}
		}
		// The toolbar text colour becomes the control tint.
		applyToolbarTheme(softTextColor);
	}

	private void applyToolbarTheme(int primaryColor) {
		// compute active color
		if (primaryColor == -1) {
			// -1 asks for the colour from the toolbar theme attribute; if the attribute does not
			// resolve, themeColor keeps its value.
			int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.resolveStyle(this, themeId));
				themeColor = primaryColor;
			}
		} else {
			themeColor = primaryColor;
		}
		// activeColor starts as themeColor and becomes the theme's secondary colour when the theme
		// resolves.
		activeColor = themeColor;
		int themeId = ThemeUtils.resolveAttr(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			activeColor = ThemeUtils.getSecondaryColor(ThemeUtils.resolveStyle(this, themeId), themeColor);
		}
		// change text and icon colors
		ImageView playImage = (ImageView) findViewById(R.id.play);
		if (playImage != null) {
			playImage.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseImage = (ImageView) findViewById(R.id.pause);
		if (pauseImage != null) {
			pauseImage.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
		ImageView prevImage = (ImageView) findViewById(R.id.prev);
		if (prevImage != null) {
			prevImage.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView nextImage = (ImageView) findViewById(R.id.next);
		if (nextImage != null) {
			nextImage.setColorFilter(themeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		// The indicators get activeColor here, and updateShuffleIndicator and
		// updateRepeatIndicator retint them per mode later.
		ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(activeColor, android.graphics.PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(themeColor);
		}
	}
	
	// Brings the cache states of the list's tracks in line with the files and the player. An
	// AsyncTask runs once, so a running one is cancelled and a new one made.
	private void startCacheSync() {
		if (cacheTask != null) {
			cacheTask.cancel(true);
		}
		// The activity is set before execute because doInBackground reads its fields.
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	/**
	 * A raw AsyncTask: doInBackground returns a Boolean saying whether any cache entry changed,
	 * and onPostExecute redraws the rows only then. It reads the activity's fields directly from
	 * its worker thread.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio536513 activity;

		@Override
		protected final void onPostExecute(Object unused) {
			Boolean modified = (Boolean) unused;
			// A cancelled task does not redraw, so a newer sync or onStop takes precedence.
			if (!isCancelled() && modified && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			boolean modified = false;
			// The list and service are read once at the start, so later swaps on the UI thread do
			// not change this pass.
			Playlist currentPlaylist = activity.playlist;
			if (currentPlaylist != null && activity.cacheService != null) {
				// With caching disabled no file counts as valid, so pinned entries are unpinned
				// and downloaded ones reset.
				boolean cacheEnabled = CacheSettings.isEnabled();
				boolean autoDownload = CacheSettings.isAutoDownload();
				if (activity.audioService != null) {
					// When the service is on another list, playingList is false, and every later
					// use of isSameItem is guarded by it.
					boolean playingList = currentPlaylist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingList
							? activity.audioService.getCurrentItem()
							: AudioItem.empty();
					int itemCount = currentPlaylist.size();
					// The loop checks for cancellation between items, so cancel(true) stops it
					// early.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String path = item.uri;
							boolean isSameItem = item.matches(currentItem);
							if (activity.cacheService.isTracked(path)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(path);
								// A pinned entry stays pinned only while caching is enabled and
								// its named file exists at the cached path.
								if (cacheItem.pinned) {
									// check for file and size
									boolean validFile = (cacheEnabled
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
									if (!validFile) {
										activity.cacheService.setItemPinned(path, false);
										modified = true;
									}
								} else {
									// A downloaded but unpinned item is pinned if its file is
									// found while caching is enabled. Otherwise its status
									// goes back to NONE, so it is no longer treated as downloaded.
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// check for file and size; if found, set pinned
										boolean validFile = (cacheEnabled
												&& activity.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
										if (validFile) {
											activity.cacheService.setItemPinned(path, true);
										} else {
											activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
								// The state checked here is the one read before this item's
								// updates above.
								CacheItem.CacheState status = cacheItem.state;
								// Queued downloads are resumed only when auto-download is on. A
								// PLAYING or STREAMING entry that is not the service's current
								// item is marked STOPPED so stale state does not linger.
								if (autoDownload && status == CacheItem.CacheState.QUEUED) {
									// resume download
									if (item.isDownloadable()&& !item.mediaType.isLive()) {
										activity.cacheService.queueDownload(item.uri);
									}
								} else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
										&& (!playingList || !isSameItem)) {
									// flag as "stopped"
									activity.cacheService.setItemStatus(path, CacheItem.CacheState.STOPPED);
									modified = true;
								}
							}
							// The service's current item gets STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other state it is left unchanged.
							if (playingList && isSameItem) {
								if (activity.audioService.isPlaying()) {
									activity.cacheService.setItemStatus(
											path,
											activity.audioService.isStreaming()
													? CacheItem.CacheState.STREAMING
													: CacheItem.CacheState.PLAYING);
									modified = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemStatus(path, CacheItem.CacheState.PAUSED);
									modified = true;
								}
							}
						}
					}
				} else {
					// Without a service only the file checks run; no playing entries are marked as
					// stopped.
					int itemCount = currentPlaylist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						AudioItem item = currentPlaylist.getItem(i);
						if (item != null) {
							String path = item.uri;
							if (activity.cacheService.isTracked(path)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(path);
								if (cacheItem.pinned) {
									// check for file and size
									boolean validFile = (cacheEnabled
											&& activity.cacheService != null
											&& cacheItem.fileName != null
											&& cacheItem.fileName.length() > 0
											&& new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
									if (!validFile) {
										activity.cacheService.setItemPinned(path, false);
										modified = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										// check for file and size; if found, set pinned
										boolean validFile = (cacheEnabled
												&& activity.cacheService != null
												&& cacheItem.fileName != null
												&& cacheItem.fileName.length() > 0
												&& new File(activity.cacheService.getCachedPath(cacheItem.fileName)).exists());
										if (validFile) {
											activity.cacheService.setItemPinned(path, true);
										} else {
											activity.cacheService.setItemStatus(path, CacheItem.CacheState.NONE);
										}
										modified = true;
									}
								}
							}
						}
					}
				}
			}
			// The Boolean becomes the Object passed to onPostExecute.
			return (Boolean) modified;
		}
	}
}
