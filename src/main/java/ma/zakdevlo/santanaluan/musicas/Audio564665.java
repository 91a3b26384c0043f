/*
 * Runs one playlist screen on top of AndromoActivity. It gets its playlist either synchronously
 * from resource arrays or through Audio564665_PlaylistManager broadcasts. In onStart it binds
 * AudioService for playback and AudioCacheService for downloads, and in onStop it unbinds both
 * along with their local receivers. The playlist field is shared with the service: binding,
 * loading and the play controls reconcile the two, and service broadcasts are acted on only while
 * the service holds this list. Shuffle and repeat modes persist in one preferences file and the
 * list position in another, while context-menu actions run permission prompts, cache requests and
 * background info lookups.
 */
package ma.zakdevlo.santanaluan.musicas;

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
import android.text.format.DateUtils;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves as its own click listener for the control bar and as both adapter callbacks, so the
 * adapter reaches onTrackSelected and onCreateTrackContextMenu directly.
 */
public class Audio564665 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
	private static boolean logEnabled = true;
	/**
	 * Static and stateless: isReachable reads everything it needs from the activity it is given.
	 */
	private static AndromoActivity.ParentChecker reachability = new AndromoActivity.ParentChecker();
	/**
	 * Storage-permission request codes, one for each sound kind. While an answer is pending, the
	 * same value is kept in permissionRequestType. It is translated to a RingtoneManager type
	 * before SetRingtoneService starts.
	 */
	private static final int PERMISSION_RINGTONE = 1;
	private static final int PERMISSION_NOTIFICATION = 2;
	private static final int PERMISSION_ALARM = 3;
	private static final int PERMISSION_WRITE_SETTINGS = 50;
	/**
	 * Ids for the showDialog mechanism. The framework caches the built dialog per id until
	 * removeDialog, so onPrepareDialog refills it on every show.
	 */
	static final int DIALOG_TRACK_INFO = 2;
	static final int DIALOG_GETTING_TRACK_INFO = 3;
	private int toolbarColor;
	/**
	 * Text last passed to setTrackTitle, kept even when the title view is missing. It is also
	 * written to and restored from the saved state.
	 */
	private String statusText;
	/**
	 * Null until onServiceConnected and again after onDestroy. onServiceDisconnected and onStop
	 * leave it set.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheServiceBound;
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * At most one cache sync is held here. syncCache cancels the previous task before starting
	 * another, and onStop cancels it too.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * Content of the track-info dialog. setTrackInfo or the info callbacks fill these before
	 * showDialog, onPrepareDialog copies them into the view, and onSaveInstanceState keeps them so
	 * a recreated activity can redraw an open dialog.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null from the menu choice until showTrackInfo, clearTrackInfoRequest, a cancel of the
	 * progress dialog or onDestroy clears it.
	 */
	AudioItem gettingTrackItem;
	/**
	 * The running info lookup, kept so the progress dialog's cancel handler and onDestroy can stop
	 * it.
	 */
	TrackInfoTask infoTask;
	/**
	 * URI that isNewStreamUri rejects. A live item with this URI gets the plain info dialog
	 * without a query. It is saved across recreation.
	 */
	volatile String lastFailedStreamUri;
	private boolean playlistExpandable;
	/**
	 * Request to play track 0 once both the playlist and the service are ready.
	 * refreshPlaylistAdapter and onServiceConnected consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * True between onRetainCustomNonConfigurationInstance and the next onPause.
	 */
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the spinner is requested before the options menu exists, so that
	 * onCreateOptionsMenu starts it then. Saved across recreation.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Whether the options menu keeps its refresh item. It is set for expandable playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is open. Its OK and cancel handlers clear it, and
	 * onPrepareDialog fills the view only while it is set.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private CacheBinding cacheBinding;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate resolves it through ColorResolver. Both share actions pass it to
	 * ColorResolver.getLabel for their fallback text.
	 */
	int themeColor = -1;
	/**
	 * Sound kind and row waiting for a permission answer, or -1 when nothing waits. They carry the
	 * request across the gap between the prompt and onRequestPermissionsResult or
	 * onActivityResult.
	 */
	private int permissionRequestType = -1;
	private int permissionTrackIndex = -1;
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both start as white at alpha 0xDF until applyThemeColors replaces them. inactiveColor tints
	 * the transport controls and time texts, and activeColor tints the shuffle and repeat
	 * indicators.
	 */
	private int inactiveColor = 0xDFFFFFFF;
	private int activeColor = 0xDFFFFFFF;
	/**
	 * serviceBound turns true in onServiceConnected. serviceBindRequested marks a bindService call
	 * not yet undone, so onStart doesn't bind twice and onStop knows whether to unbind.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * Fixed to true here. Each flag gates both adding its entry to the menus and acting on that
	 * entry.
	 */
	private boolean showRingtoneMenu = true;
	private boolean showNotificationMenu = true;
	private boolean showAlarmMenu = true;
	private boolean showShareMenu = true;
	private boolean showShareIcon = true;
	/**
	 * Visibility that the next blink tick applies to the current-time view.
	 */
	private boolean timeBlinkVisible = false;
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	/**
	 * Row to start from the launching intent's "AutoPlayTrack" extra. -1 means none, and the field
	 * returns to -1 once used.
	 */
	private int autoPlayTrack = -1;
	private ServiceConnection serviceConnection;
	private ServiceConnection cacheServiceConnection;
	private BlinkController timeBlinker;
	private Runnable progressUpdater;

	/**
	 * All callbacks are created at construction, so they exist before onStart passes them to
	 * bindService.
	 */
	public Audio564665() {
		this.serviceConnection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName componentName, IBinder service) {
					Audio564665.this.audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
					Audio564665.this.serviceBound = true;
					// The controls are redrawn first against whatever playlist the service already
					// holds, before this activity's list is reconciled below.
					Audio564665.this.updatePlaybackUi();
					if ((((Audio564665.this.audioService != null)) && ((Audio564665.this.isPlaylistPlaying()))) && ((Audio564665.this.audioService.getState() == AudioService.PlaybackState.Paused))) {
						// Restarts the blinking time display when binding finds this playlist
						// already paused.
						Audio564665.this.startTimeBlink();
					}
					// Reconciles the activity's playlist with the one the service already holds.
					// An empty or missing service playlist receives ours. A matching one is
					// adopted in place of ours, so the service's current index and state win over
					// the copy built here. A different non-empty playlist is left untouched, so
					// binding never interrupts another list's playback.
					if (!(Audio564665.this.playlist == null) && !(Audio564665.this.audioService == null)) {
						Playlist playlist = Audio564665.this.audioService.getPlaylist();
						if ((playlist == null) || ((playlist.size() == 0))) {
							Audio564665.this.audioService.setPlaylist(Audio564665.this.playlist);
							// startPosition and auto-resume are reset here, as in every other
							// place that hands the service a list.
							Audio564665.this.audioService.startPosition = 0;
							Audio564665.this.audioService.setAutoResume(false);
						}
						else {
							if (Audio564665.this.playlist.isSameAs(playlist)) {
								Audio564665.this.playlist = playlist;
								Audio564665.this.audioService.startPosition = 0;
								Audio564665.this.audioService.setAutoResume(false);
								// The adapter switches to the adopted list so its rows follow the
								// service's current track.
								PlaylistAdapter playlistAdapter = (PlaylistAdapter)Audio564665.this.recyclerView.getAdapter();
								if (playlistAdapter != null) {
									playlistAdapter.setPlaylist(playlist);
								}
							}
						}
						// An explicit track index from the launching intent takes priority over
						// the generic pending flag. Both are cleared after use so autoplay fires
						// at most once per launch.
						if (Audio564665.this.autoPlayTrack >= 0) {
							Audio564665.this.playTrack(Audio564665.this.autoPlayTrack);
							Audio564665.this.autoPlayTrack = -1;
							Audio564665.this.autoPlayPending = false;
						}
						else if (Audio564665.this.autoPlayPending) {
							Audio564665.this.playTrack(0);
							Audio564665.this.autoPlayPending = false;
						}
					}
					// The indicators show the persisted modes, which getShuffleMode and
					// getRepeatMode read from preferences.
					Audio564665.this.updateModeIndicators();
				}

				@Override
				public final void onServiceDisconnected(ComponentName componentName) {
					// Only the flag drops. serviceBindRequested stays true, so onStart binds again
					// only after onStop has unbound and reset it; meanwhile playTrack rebinds if
					// asked to play.
					Audio564665.this.serviceBound = false;
				}
			};
			this.cacheServiceConnection = new ServiceConnection() {
				@Override
				public final void onServiceConnected(ComponentName componentName, IBinder service) {
					Audio564665.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
					Audio564665.this.cacheServiceBound = true;
					// The current cache must be set before merging, so the entries in the
					// per-activity file are merged into it.
					Audio564665.this.audioCacheService.setCurrentCache("audio_cache.dat");
					Audio564665.this.audioCacheService.mergeCache("Audio564665_cache.dat");
					// Now that the service is available, the list rows are reconciled with the
					// merged cache.
					Audio564665.this.syncCache();
				}

				@Override
				public final void onServiceDisconnected(ComponentName componentName) {
					Audio564665.this.cacheServiceBound = false;
					Audio564665.this.cacheBinding = null;
				}
			};
			// Each tick flips the current-time view between visible (0) and invisible (4).
			// Invisible keeps its layout space, so the controls don't shift while paused.
			this.timeBlinker = new BlinkController(new Runnable() {
					@Override
					public final void run() {
						// setCurrentTimeText looks the view up lazily, so ticks before that lookup
						// do nothing.
						if (Audio564665.this.currentTimeView != null) {
							Audio564665.this.currentTimeView.setVisibility(Audio564665.this.timeBlinkVisible ? View.VISIBLE : View.INVISIBLE);
							Audio564665.this.timeBlinkVisible = !Audio564665.this.timeBlinkVisible;
						}
					}
				});
			// Self-rescheduling tick, once per second. It stops on its own as soon as the service
			// reports it isn't playing, and updatePlaybackUi restarts it. A position of -1 means
			// unknown and is shown as 0:00.
			this.progressUpdater = new Runnable() {
				@Override
				public final void run() {
					if (!(audioService == null) && !(seekBar == null)) {
						int position = audioService.getPosition();
						if (position != -1) {
							seekBar.setProgress(position);
							setCurrentTimeText(TimeFormatter.format(position));
						} else {
							seekBar.setProgress(position);
							setCurrentTimeText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000L);
						}
					}
				}
			};
	}

	/**
	 * Builds the share text. Example: title "Song", album "A", year "2001" gives "Song (A, 2001)".
	 * Title "Song", artist "B" and no album gives "Song (B)". A remote item appends its URI after
	 * a space. With no title, the URI alone is used. The result is always wrapped in the
	 * listening_to string, even when empty.
	 */
	private String describeTrack(AudioItem audioItem) {
		String description = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if ((title != null) && (title.length() > 0)) {
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);
				// With no album, artist or year, the title stays bare, for example "Song".
				if (hasAlbum || hasArtist || hasYear) {
					String details = title + " (";
					if (hasAlbum) {
						details = details + album;
						if (hasArtist) {
							details = details + ", " + artist;
						}
						if (hasYear) {
							details = details + ", " + year;
						}
					} else if (!hasArtist) {
						// Year only: title "Song" and year "2001" give "Song (2001)".
						if (hasYear) {
							details = details + year;
						}
					} else {
						details = details + artist;
						if (hasYear) {
							details = details + ", " + year;
						}
					}
					title = details + ")";
				}
				// The empty-title check can't be reached here, since this branch requires a
				// non-empty title.
				description = audioItem.hasShareableUri() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
			}
			else {
				String uri = audioItem.uri;
				if ((uri != null) && (uri.length() > 0)) {
					description = audioItem.uri;
				}
			}
		}
		return getString(R.string.listening_to, description);
	}

	/**
	 * App-private preferences holding PLAYLIST_MODE and REPEAT_MODE. The list position uses
	 * getPreferences instead, which is scoped to this activity class.
	 */
	private SharedPreferences getAudioPrefs(){ 
		return getSharedPreferences("ma.zakdevlo.santanaluan.musicas.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Entry point for setting a sound. Type and track index are stored in fields because the
	 * permission result arrives later in onRequestPermissionsResult. The type doubles as the
	 * request code, so that callback switches on the same constants. Every exit path that doesn't
	 * start a request clears both fields to -1.
	 */
	private void requestStoragePermissionAndSet(int requestType, int trackIndex) {
		this.permissionRequestType = requestType;
		this.permissionTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
				// After an earlier denial the user first sees the reason. OK requests the
				// permission with the stored type as request code, while Cancel or back drops the
				// pending request.
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE: {
									String [] permissionsToRequest = new String[1];
									permissionsToRequest[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
									ActivityCompat.requestPermissions(Audio564665.this,permissionsToRequest, permissionRequestType);
									break;
								}
								case DialogInterface.BUTTON_NEGATIVE:
								default: {
									permissionRequestType = -1;
									permissionTrackIndex = -1;
									break;
								}
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialogInterface) {
							permissionRequestType = -1;
							permissionTrackIndex = -1;
						}
					});
				return;
			}
			String [] permissionsToRequest = new String[1];
			permissionsToRequest[0] = "android.permission.WRITE_EXTERNAL_STORAGE";
			// The answer reaches onRequestPermissionsResult with requestType as its code. The
			// pending fields stay set until then.
			ActivityCompat.requestPermissions(this,permissionsToRequest, requestType);
			return;
		}
		// Permission constants 1, 2 and 3 map to sound types 1, 2 and 4, which getSetTypeLabel and
		// SetRingtoneService expect. Any other type does nothing.
		switch (requestType) {
			case PERMISSION_RINGTONE: {
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			}
			case PERMISSION_NOTIFICATION: {
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			}
			case PERMISSION_ALARM: {
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			}
			default:
				break;
		}
		this.permissionRequestType = -1;
		this.permissionTrackIndex = -1;
	}

	/**
	 * Opens the system screen for modifying system settings. The answer comes back through
	 * onActivityResult under PERMISSION_WRITE_SETTINGS, which must stay distinct from the request
	 * codes 1 to 3.
	 */
	private void requestWriteSettingsPermission(int requestType, int trackIndex) {
		this.permissionRequestType = requestType;
		this.permissionTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE: {
							// Opens the settings screen for this package. Its result code is
							// ignored, and onActivityResult calls canWriteSettings again instead.
							Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
							intent.setData(Uri.parse("package:" + getPackageName()));
							Audio564665.this.startActivityForResult(intent, PERMISSION_WRITE_SETTINGS);
							break;
						}
						case DialogInterface.BUTTON_NEGATIVE:
						default: {
							permissionRequestType = -1;
							permissionTrackIndex = -1;
							break;
						}
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					permissionRequestType = -1;
					permissionTrackIndex = -1;
				}
			});
	}

	/**
	 * The same click listener handles both buttons and tells them apart by the button constant it
	 * receives. Cancelling the dialog goes to the separate cancel handler.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener okClick, DialogInterface.OnCancelListener cancelHandler) {
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okClick)
			.setNegativeButton(android.R.string.cancel, okClick)
			.setOnCancelListener(cancelHandler)
			.create().show();
	}

	/**
	 * A missing TelephonyManager counts as having telephony. Only an explicit PHONE_TYPE_NONE
	 * hides the ringtone option.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Below API 23 the write-settings permission is granted at install, so this is always true
	 * there.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * One Toast is reused, so rapid toggles replace the text instead of queueing several toasts.
	 * Null or empty text shows nothing.
	 */
	private void showToast(String toastText) {
		if ((toastText != null) && (toastText.length() > 0)) {
			if (toast == null) {
				// Created once with empty text, then reused through setText.
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(toastText);
				toast.show();
			}
		}
	}

	/**
	 * Saves the first fully visible row, or 0 when none is fully visible, to the per-activity
	 * preferences read back by refreshPlaylistAdapter. The playlist's state and index are saved
	 * only if a playlist exists.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			// NO_POSITION comes back when no row is fully visible, for example in an empty list.
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
			if (sharedPreferences != null) {
				SharedPreferences.Editor editor = sharedPreferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					// commit writes synchronously, so the values are stored before onPause returns
					// and a later onCreate can read them.
					editor.commit();
				}
			}
		}
	}

	/**
	 * A null URI counts as matching, so no Shoutcast query is made for it. Only the most recently
	 * failed URI is remembered.
	 */
	private boolean isNewStreamUri(String uri) {
		return (uri != null) && !uri.equals(lastFailedStreamUri);
	}

	private boolean cachedFileExists(String filename) {
		// Without the cache service no path can be resolved, so every file counts as missing. A
		// null or empty name never exists either.
		return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getCachePath(filename)).exists();
	}

	/**
	 * With Shoutcast data, the title gets the stream's song after a blank line, and the body lists
	 * status, listeners and bitrate. Artist, album and year are always cleared because this path
	 * has no tag data for them.
	 */
	private void setTrackInfo(AudioItem item, ShoutcastInfo shoutcastInfo) {
		String shoutcastText;
		// The placeholder from ShoutcastInfo.empty() is compared by identity, so it is handled
		// like no data at all.
		if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Radio" and song "Track" give "Radio", two line separators, then
			// "Track". An empty song leaves "Radio" alone.
			trackInfoTitle = shoutcastInfo.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle() : item.title;
			// Any nonzero online value selects the online status text.
			shoutcastText = getString(shoutcastInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
					+ getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + lineSeparator
					+ getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + lineSeparator
					+ getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + lineSeparator
					+ getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
		} else {
			trackInfoTitle = item.title;
			shoutcastText = "";
		}
		trackInfoShoutcast = shoutcastText;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * May be called from a background task callback, so the dialog work is posted to the main
	 * thread. Task and item are cleared first so onSaveInstanceState won't resume a finished
	 * request.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
		infoTask = null;
		gettingTrackItem = null;
		if (handler != null) {
			handler.post(new Runnable() { 
				@Override
				public final void run() {
					// The progress dialog is removed rather than dismissed, so showDialog builds
					// it anew for the next lookup.
					Audio564665.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
					// setTrackInfo must run before showDialog, because showDialog calls
					// onPrepareDialog, which copies these fields into the dialog view.
					setTrackInfo(item, shoutcastInfo);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewStreamUri(item.uri);
				}
			});
		}
	}

	/** The track info lookup is over: no task runs and no item is pending. */
	void clearTrackInfoRequest() {
		infoTask = null;
		gettingTrackItem = null;
	}

	/** The dialog's fields were set: it opens scrolled to the top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** The info dialog is about to show; nothing more to prepare. */
	void enterShowTrackInfo() {
	}

	/**
	 * SEQUENTIAL is drawn in activeColor and SHUFFLE in inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {   
		// Looked up on every call, so it works whether or not the control bar was inflated.
		ImageButton shuffleImage = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (!(shuffleImage == null)) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = activeColor;
					break;
				// SHUFFLE keeps the drawable the view already has and only changes the tint.
				case SHUFFLE:
					color = inactiveColor;
					break;
				default:
					shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies the mode to both the activity's playlist and the service's, then persists it under
	 * PLAYLIST_MODE, where getShuffleMode reads it back. The toast appears only for a non-empty
	 * text; menu callers pass null to stay silent.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (!(playlist == null)) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				// shuffle runs each time SHUFFLE is chosen, even if the mode was already SHUFFLE.
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null; 
		if (!(audioService == null)) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = shuffleMode;
			// The service copy is shuffled only when its tracks don't already match the activity's
			// playlist. A shared or identical list, just shuffled above, is therefore not shuffled
			// a second time into a different order.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
				servicePlaylist.shuffle();
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences audioPrefs = getAudioPrefs();
		if (audioPrefs != null) {
			SharedPreferences.Editor editor = audioPrefs.edit();
			if (editor != null) {
				// Stored by enum name and parsed back with valueOf in getShuffleMode. Renaming an
				// enum constant therefore breaks values already stored.
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// ONE_TRACK is the only mode with its own icon. OFF and ALL_TRACKS share the plain repeat
		// icon.
		ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
		if (!(repeatImage == null)) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = activeColor;
					break;
				case ONE_TRACK:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = inactiveColor;
					break;
				case ALL_TRACKS:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
					color = inactiveColor;
					break;
				default:
					repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatImage.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Same pattern as setShuffleMode. The mode goes to the service and the playlist and is
	 * persisted under REPEAT_MODE.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (!(audioService == null)) {
			// The service gets the mode through its setter, and the activity's list gets it
			// through its field.
			audioService.setRepeatMode(repeatMode);
		}
		if (!(playlist == null)) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences audioPrefs = getAudioPrefs();
		if (!(audioPrefs == null)) {
			SharedPreferences.Editor editor = audioPrefs.edit();
			if (!(editor == null)) {
				// Stored by enum name and parsed back with valueOf in getRepeatMode, so stored
				// names must match the enum constants.
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null) {
			if (toastText.length() > 0) {
				showToast(toastText);
			}
		}
	}

	/**
	 * Exactly one of play or pause is shown (8 is GONE). Pause appears only while this activity's
	 * own playlist is playing.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		boolean playingThePlaylist = playing && isPlaylistPlaying();
		if (playButton == null) {
			// Looked up lazily. onStop doesn't clear these two fields, so the same buttons are
			// reused after a restart.
			playButton = ((ImageButton)findViewById(R.id.play));
		}
		if (playButton != null) {
			playButton.setVisibility(playingThePlaylist ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = ((ImageButton)findViewById(R.id.pause));
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(playingThePlaylist ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Points the service at a freshly loaded playlist while keeping its place. If the service
	 * holds some other, unrelated playlist, the method returns without touching the service. If
	 * the service holds the same logical list, the loaded copy is moved to the track the service
	 * is actually on and takes over its playback state. With no service playlist at all, the
	 * loaded one is simply installed.
	 */
	private void syncServicePlaylist(Playlist loaded) {
		if (audioService != null && loaded != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareMerge();
				// If the service's list equals the one being replaced, no index search is needed
				// and only the playback state is carried over.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(loaded)) {
						return;
					}
					// The service's own index is trusted only if the item at that index is still
					// the item being played. Otherwise the current item is looked up in the loaded
					// list, first by item and then by URI, because reloading can reorder or
					// rebuild entries. An index that is still -1 or out of range leaves the loaded
					// list's current index as it was.
					int index = servicePlaylist.getCurrentIndex();
					// Example: the service is on index 3, but after reloading, item 3 is another
					// track. The current item is found at index 5 of the loaded list, so 5 becomes
					// the current index.
					if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							index = loaded.indexOf(currentItem);
							if (index == -1) {
								index = loaded.indexOfUri(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					if (loaded.isValidIndex(index)) {
						loaded.setCurrentIndex(index);
					}
				}
				// State is copied whenever the service has a list, in both the equal case and the
				// same-list case.
				loaded.playbackState = audioService.getState();
			}
			audioService.setPlaylist(loaded);
			audioService.startPosition = 0;
		}
	}

	/**
	 * A colour of -1 means no toolbar swatch. The text colour of the toolbar theme is used
	 * instead, and if that theme can't be resolved, the previous inactiveColor stays. activeColor
	 * is the theme's tint, falling back to inactiveColor. Only the shuffle and repeat indicators
	 * use activeColor.
	 */
	private void applyThemeColors(int t) {
		// Example: with -1 and a toolbar theme whose primary text is white, inactiveColor becomes
		// white. With a swatch colour, that colour is used directly instead.
		if (t == -1) {
			int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				t = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				inactiveColor = t;
			}
		}
		else {
			inactiveColor = t;
		}

		activeColor = inactiveColor;

		// The toolbar theme is resolved a second time, because t may have been overwritten with a
		// colour above.
		t = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (t != 0) {
			activeColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, t), inactiveColor);
		}
		// The shuffle and repeat tints set here are overwritten by their indicator updates, which
		// pick between the two colours by mode.
		ImageView imageView = (ImageView)findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView)findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(inactiveColor);
		}
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(inactiveColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(inactiveColor);
		}
	}

	/**
	 * Requires mounted external storage. Live streams are refused. Type 1, ringtone, also requires
	 * telephony hardware. The type must be 1, 2 or 4, or getSetTypeLabel throws while building the
	 * error toast.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType) {
		// "mounted" is the value of Environment.MEDIA_MOUNTED.
		if ("mounted".equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null; 
				// An index outside the playlist is handled like a missing item, with the
				// could-not-get toast.
				if (playlist.isValidIndex(trackIndex)) {
					audioItem = playlist.getItem(trackIndex);
				}
				if (!(audioItem == null)) {
					if (audioItem.streamType.isLive()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					} else {
						// SetRingtoneService gets the item, the playlist folder and the type. Its
						// outcome comes back as a RINGTONE_SET or ERROR broadcast to
						// SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				 Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = ((TextView)findViewById(R.id.time_total));
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * The activity's current index moves even if playback can't start. Playback needs an adapter
	 * row at that position and a connected service. trackTitleView is cleared so the next title
	 * update looks the view up again. If not yet bound, the UI is refreshed later in
	 * onServiceConnected.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}
		PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
		if ((playlistAdapter != null ? playlistAdapter.getItem(index) : null) != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);
			// Both the action and the target class come from the bound service object, so the
			// intent reaches the same service class that is bound.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TRACK_INDEX", index);
			startService(intent);
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				// audioService can still be set while unbound, after a disconnect. The rebind ends
				// in onServiceConnected, which redraws the controls.
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	private static String getEventName() { 
		// Always "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Only 1 (ringtone), 2 (notification) and 4 (alarm) are valid; anything else throws
	 * IllegalArgumentException.
	 */
	private String getSetTypeLabel(int ringtoneType) {
		int labelId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE: {
				labelId = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				labelId = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				labelId = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(labelId);
	}

	private void setTrackTitle(String title) {
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}

	/**
	 * The expander is handed over through a static setter before the service starts, because the
	 * intent carries only resource ids and the file name. The refresh spinner starts now, or is
	 * deferred until the menu exists.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio564665_PlaylistManager.class);
		// Built with the persisted modes, so an expanded list keeps the user's shuffle and repeat
		// choices.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio564665/playlist_1002913_532887_564665";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		// The manager reads this seed list from its static slot when the EXPAND intent arrives, so
		// it must be set before startService.
		Audio564665_PlaylistManager.setCurrentPlaylist(expander.build());
		intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564665_track_files);
		intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564665_track_titles);
		intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564665_track_descriptions);
		intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564665_track_types);
		// The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING. Both stop the
		// spinner.
		intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME", "Audio564665_playlist.json");
		intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation();
	}

	/**
	 * The maximum age is in milliseconds.
	 */
	private void loadPlaylist(long milliSecs) {
		Intent intent = new Intent("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.action.LOAD", null, this, Audio564665_PlaylistManager.class);
		intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME", "Audio564665_playlist.json");
		intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.MAX_AGE_MILLISECS", milliSecs);
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. On the second, the
		// receiver expands the list from resources instead.
		startService(intent);
	}

	/**
	 * The adapter is created once and afterwards only gets the new playlist, which keeps scroll
	 * state and view holders.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio564665));
		}
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null) {
				playlistAdapter.setPlaylist(playlist);
			}
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			// This is the row saved by savePlaybackState, or 0 when nothing was saved.
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if ((playlist != null) && (audioService != null)) {
			if (autoPlayTrack >= 0) {
				boolean playlistUnchanged = playlist.isSameAs(audioService.getPlaylist());
				// && binds tighter than ||. Autoplay runs when the service is stopped, or when
				// it is paused on a different playlist. A service paused on this same playlist
				// keeps its position. autoPlayTrack is cleared in every case.
				if (audioService.isStopped() || audioService.isPaused() && !playlistUnchanged) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			}
			else {
				// With no request pending, the method ends here and autoPlayPending stays false.
				if (!autoPlayPending) {
					return;
				}
				boolean playlistUnchanged = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !playlistUnchanged) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * valueOf never returns null, so the fallbacks below apply only when no preferences object is
	 * returned. An unknown stored name makes valueOf throw IllegalArgumentException.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences audioPrefs = getAudioPrefs();
		if (!(audioPrefs == null)) {
			// Example: a stored "ALL_TRACKS" gives ALL_TRACKS. With nothing stored, the OFF
			// default name is parsed instead.
			repeatMode = Playlist.RepeatMode.valueOf(audioPrefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	/**
	 * Same rules as getRepeatMode, with SEQUENTIAL as the stored default.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences audioPrefs = getAudioPrefs();
		if (!(audioPrefs == null)) {
			shuffleMode = Playlist.ShuffleMode.valueOf(audioPrefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			}
			else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * True when the service holds the same playlist as this activity, whether it is playing,
	 * paused or stopped. Callers use it to ignore service events that belong to another list.
	 */
	private boolean isPlaylistPlaying() {
		boolean isPlaying = false;
		if (audioService != null) {
			if (playlist != null) {
				isPlaying = playlist.isSameAs(audioService.getPlaylist());
			}
		}
		return isPlaying;
	}

	/**
	 * When the options menu isn't built yet, the request is remembered and onCreateOptionsMenu
	 * starts the spinner.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (!(refreshMenuItem == null)) {
			// A ProgressBar as action view replaces the refresh icon with a spinner until
			// stopRefreshAnimation clears it.
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			pending = false;
		}
		else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}

	private void resetSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void stopRefreshAnimation() {
		if (!(refreshMenuItem == null)) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		// Clearing the flag keeps onCreateOptionsMenu from restarting a spinner that has already
		// finished.
		startProgressWhenReady = false;
	}

	/**
	 * Rebuilds the control bar from the service. Controls are live only when the service holds
	 * this activity's playlist. The title is replaced only while it is empty or shows the no-track
	 * placeholder, so broadcast text isn't overwritten. A fresh seek listener is installed on
	 * every call.
	 */
	private void updatePlaybackUi() {
		// Looked up on every call because onStop clears the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (!(seekBar == null)) {
			if ((!(audioService == null)) && ((isPlaylistPlaying()))) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					// Both max and progress come from the service, so the bar's scale matches
					// getPosition and the values passed to seekTo.
					seekBar.setMax(audioService.getDuration());
					// A null trackTitleView also allows the replacement, because it means the
					// title view hasn't been set up since start or since playTrack.
					if ((trackTitleView == null) || ((statusText == null) || ((statusText.equals(getString(R.string.no_track)))))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int millis = audioService.getPosition();
					if (millis == -1) {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					else {
						seekBar.setProgress(millis);
						setCurrentTimeText(TimeFormatter.format(millis));
					}
					millis = audioService.getDuration();
					if (millis == -1) {
						setTotalTimeText("0:00");
					}
					else {
						setTotalTimeText(TimeFormatter.format(millis));
					}
					// Starts the once-per-second ticker while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only when our playlist is the one playing.
						// Programmatic progress updates from the ticker must not feed back into
						// seekTo.
						if ((fromUser) && !(audioService == null)) {
							if (isPlaylistPlaying()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
				  	public final void onStopTrackingTouch(SeekBar seekBar) {
				  	}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTimeBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (!(adapter == null)) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void savePlaylist() {
		Intent intent = new Intent("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.action.SAVE", null, this, Audio564665_PlaylistManager.class);
		intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME", "Audio564665_playlist.json");
		// The intent carries only the file name; the list itself goes through the static slot. The
		// manager reports back with PLAYLIST_SAVED or ERROR.
		Audio564665_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	private void startTimeBlink() {
		if (timeBlinker != null) {
			timeBlinker.start();
		}
	}

	/**
	 * Nothing happens before the time view is found, since there is nothing to restore yet.
	 * Stopping always leaves the time visible.
	 */
	private void stopTimeBlink() {
		if (timeBlinker != null) {
			if (currentTimeView != null) {
				timeBlinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Negative positions come from rows that are no longer bound and are ignored.
	 */
	@Override
	public void onTrackSelected(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		Audio564665.getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Each entry's group id is the action and its item id the track position, as
	 * onContextItemSelected reads them. Each player and download entry shows only where its
	 * handler acts.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu contextMenu, int trackIndex) {
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem audioItem = playlist.getItem(trackIndex);
			if (!(audioItem == null)) {
				contextMenu.setHeaderTitle(audioItem.title);
				contextMenu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The player entries act on the track the service holds from this playlist
			if (audioService != null) {
				// Examples: a row that isn't the service's current track gets Play. The current
				// track gets Resume, Stop and Rewind while paused, and Pause, Stop and Rewind
				// while playing.
				boolean current = isPlaylistPlaying() && playlist.isCurrentTrack(trackIndex) && !audioService.isStopped();
				if (!current) {
					contextMenu.add(14, trackIndex, 0, R.string.audio_context_menu_play);
				}
				else if (audioService.isPaused()) {
					contextMenu.add(15, trackIndex, 0, R.string.audio_context_menu_resume);
				}
				if (current && audioService.isPlaying()) {
					contextMenu.add(16, trackIndex, 0, R.string.audio_context_menu_pause);
				}
				if (current) {
					contextMenu.add(17, trackIndex, 0, R.string.audio_context_menu_stop);
					contextMenu.add(18, trackIndex, 0, R.string.audio_context_menu_rewind);
				}
			}
			// The download entries follow the cache's state of a downloadable track
			if (audioItem != null && audioItem.isDownloadable()) {
				CacheItem cacheItem = audioCacheService != null ? audioCacheService.getCacheItem(audioItem.uri) : CacheItem.empty();
				// A download in progress offers only cancel, and a cached file only delete.
				// Otherwise both download entries appear.
				if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
					contextMenu.add(13, trackIndex, 0, R.string.audio_context_menu_cancel_download);
				}
				else if (cacheItem.cached) {
					contextMenu.add(19, trackIndex, 0, R.string.audio_context_menu_delete_download);
				}
				else {
					contextMenu.add(11, trackIndex, 0, R.string.audio_context_menu_play_after_download);
					contextMenu.add(12, trackIndex, 0, R.string.audio_context_menu_download);
				}
			}
			// The ringtone entry also needs telephony, matching the check in
			// startSetRingtoneService.
			if (showRingtoneMenu && hasTelephony()) {
				contextMenu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (showNotificationMenu) {
				contextMenu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (showAlarmMenu) {
				contextMenu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (showShareMenu) {
				contextMenu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio564665_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Theme entry names are lowercased before matching, so "material" is given in lowercase.
		return reachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * After returning from the settings screen, the pending action continues with the storage
	 * permission only if writing is now allowed and both pending values are still set. Otherwise
	 * it is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PERMISSION_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// Both values are -1 after any dropped request, so a late result can't start a
				// set.
				if (permissionRequestType != -1 && permissionTrackIndex != -1) {
					requestStoragePermissionAndSet(permissionRequestType, permissionTrackIndex);
				}
			} else {
				permissionRequestType = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Prev and next go to the service only while it plays our playlist. Otherwise they move the
	 * activity's cursor locally and redraw the rows.
	 */
	@Override
	public void onClick(View view) {
		if (!(view == null)) {
			int viewId = view.getId();
			if (viewId == R.id.play) {
				if (!(audioService == null)) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// The service is given our playlist on every press, so play always resumes
					// this activity's list at its current index, or 0 without a playlist.
					intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);
					startService(intent);
					Audio564665.getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (viewId == R.id.pause) {
				if (!(audioService == null)) {
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.stop) {
				if (!(audioService == null)) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (viewId == R.id.prev) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
				}
				else {
					if (!(playlist == null)) {
						// Only the local cursor moves. The service isn't told, and the next play
						// press sends this index.
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (!(adapter == null)) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.next) {
				if (isPlaylistPlaying()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else {
					if (!(playlist == null)) {
						// As with prev, only the local cursor moves.
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (!(adapter == null)) {
							adapter.notifyDataSetChanged();
						}
						return;
					}
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (viewId == R.id.indicator_shuffle) {
				// Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (viewId == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
				switch (repeatMode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						return;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						return;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						return;
					}
					default: {
						return;
					}
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		// Item ids carry the track index set in onCreateTrackContextMenu, and group ids select the
		// action. Group 6 is track info; 1 to 3 set ringtone, notification or alarm sound; 4
		// shares; 11 to 19 are cache and playback actions. An id of -1 is not a track and goes to
		// the superclass.
		if (itemId != -1) {
			int groupId = menuItem.getGroupId();
			if (groupId != 6) {
				Intent shareIntent = null;
				switch (groupId) {
					case 1:
						if (showRingtoneMenu) {
							if (canWriteSettings()) {
								// When settings can be written, the storage step follows at once.
								// Otherwise the settings screen comes first, and onActivityResult
								// resumes the chain with the stored type and row.
								requestStoragePermissionAndSet(PERMISSION_RINGTONE, itemId);
								return true;
							}
							requestWriteSettingsPermission(PERMISSION_RINGTONE, itemId);
							return true;
						}
						break;
					case 2:
						if (showNotificationMenu) {
							if (canWriteSettings()) {
								requestStoragePermissionAndSet(PERMISSION_NOTIFICATION, itemId);
								return true;
							}
							requestWriteSettingsPermission(PERMISSION_NOTIFICATION, itemId);
							return true;
						}
						break;
					case 3:
						if (showAlarmMenu) {
							if (canWriteSettings()) {
								requestStoragePermissionAndSet(PERMISSION_ALARM, itemId);
								return true;
							}
							requestWriteSettingsPermission(PERMISSION_ALARM, itemId);
							return true;
						}
						break;
					case 4:
						if (showShareMenu) {
							if (this.playlist != null) {
								AudioItem audioItem = this.playlist.getItem(itemId);
								if (audioItem != null) {
									String descr = describeTrack(audioItem);
									String text = descr.length() == 0
											? getString(R.string.listening_to, ColorResolver.getLabel(this, themeColor)) : descr;
									shareIntent = new Intent("android.intent.action.SEND");
									shareIntent.setType("text/plain");
									shareIntent.putExtra("android.intent.extra.TEXT", text);
								} else {
									Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							}
							if (shareIntent != null) {
								startActivity(shareIntent);
								return true;
							}
						}
						break;
					case 11:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
								// Two request codes are drawn so the play PendingIntent and the
								// nested load PendingIntent don't match each other and overwrite
								// one another's extras. The play intent carries everything the
								// service needs to rebuild this playlist once the download
								// completes.
								int requestCode = IdGenerator.nextId();
								Playlist currentPlaylist = this.playlist;
								String title = audioItem.title;
								Intent playIntent = new Intent("ma.zakdevlo.santanaluan.musicas.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TRACK_INDEX", itemId);
								playIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);
								if (currentPlaylist != null) {
									playIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYLIST_ID", currentPlaylist.id);
								}
								playIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYLIST_MANAGER_PREFIX", Audio564665_PlaylistManager.getActionPrefix());
								if (title != null && !title.isEmpty()) {
									playIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TITLE", title);
								}
								Intent loadIntent = Audio564665_PlaylistManager.createLoadIntent(this, "Audio564665_playlist.json");
								playIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
								PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
								if (playPendingIntent != null) {
									if (audioCacheService != null) {
										// With the cache service bound, the download is started
										// directly. Otherwise an intent starts the service with
										// the same URI and the autoplay PendingIntent.
										audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
									} else {
										Intent downloadIntent = new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										downloadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.FROM_URI", audioItem.uri);
										downloadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.AUTOPLAY", true);
										downloadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.AUTOPLAY_INTENT", playPendingIntent);
										startService(downloadIntent);
									}
									Audio564665.getEventName();
									getActivityTitleForAnalytics();
									return true;
								}
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break;
					case 12:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
								// With the cache bound, the download goes straight through it.
								// Without it, a DOWNLOAD intent starts the cache service with
								// autoplay off.
								if (audioCacheService != null) {
									audioCacheService.downloadAudio(audioItem.uri);
									return true;
								}
								Intent downloadIntent = new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.AUTOPLAY", false);
								startService(downloadIntent);
								return true;
							}
						}
						break;
					case 13:
						if (this.playlist != null && audioCacheService != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								audioCacheService.cancelDownload(audioItem.uri);
								return true;
							}
						}
						break;
					case 14:
					// Play and Resume both go through playTrack, which hands the service this list
					// and the row.
					case 15:
						playTrack(itemId);
						Audio564665.getEventName();
						getActivityTitleForAnalytics();
						return true;
					case 16:
						// Pause and stop apply only when the chosen row is the current track of
						// the playlist the service is playing. Otherwise they fall through and the
						// item counts as handled without effect.
						if (audioService != null && this.playlist != null
								&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
							return true;
						}
						break;
					case 17:
						if (audioService != null && this.playlist != null
								&& this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
							audioService.startPosition = 0;
							audioService.setAutoResume(false);
							startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
							return true;
						}
						break;
					case 18:
						if (audioService != null && this.playlist != null) {
							boolean changed = false;
							// Restart from the beginning. For the live track, this seeks the
							// player and clears the stored position. For any other track, only the
							// stored position is cleared, and only when the cache service is
							// bound.
							if (this.playlist.isSameAs(audioService.getPlaylist()) && this.playlist.isCurrentTrack(itemId)) {
								audioService.startPosition = 0;
								audioService.setAutoResume(false);
								audioService.seekTo(0);
								if (audioCacheService != null) {
									audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
								}
								changed = true;
							} else if (audioCacheService != null) {
								audioCacheService.setItemProgress(this.playlist.getItemUri(itemId), 0);
								changed = true;
							}
							if (changed) {
								RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
								if (adapter != null) {
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break;
					case 19:
						if (this.playlist != null) {
							AudioItem audioItem = this.playlist.getItem(itemId);
							if (audioItem != null) {
								if (audioCacheService != null) {
									audioCacheService.deleteCache(audioItem.uri);
									return true;
								}
								Intent deleteIntent = new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.FROM_URI", audioItem.uri);
								startService(deleteIntent);
								return true;
							}
						}
						break;
					default:
						return super.onContextItemSelected(menuItem);
				}
			} else if (this.playlist != null) {
				// Track info is fetched in onPrepareDialog. gettingTrackItem is set first so the
				// progress dialog knows which item to query and so the request survives a
				// configuration change through the saved state.
				AudioItem audioItem = this.playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.streamType.isLive();
					gettingTrackItem = audioItem;
					showDialog(DIALOG_GETTING_TRACK_INFO);
				}
			}
			// Every group that breaks out of the switch ends here, so the item counts as handled
			// even when nothing was done. Only unknown groups reach the superclass.
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// Needed before onStart, which registers every receiver with it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio564665_activity_title);
		// The control bar lives in a ViewStub and is inflated here, before the buttons below are
		// looked up.
		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			// Setting the inflated id to -1 (NO_ID) keeps the id of the inflated layout's root, so
			// R.id.music_controls still finds it in onToolbarSwatchReady.
			viewStub.setLayoutResource(R.layout.music_controls);
			viewStub.setInflatedId(View.NO_ID);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}
		// The buttons are cached and wired once, and the activity's onClick tells them apart by
		// view id.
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
		ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setOnClickListener(this);
		}
		// R.id.recycler must exist in audio_main, since it is used without a null check.
		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		if (themeColor == -1) {
			themeColor = ColorResolver.resolve(this);
		}
		boolean trackInfoRestored;
		// The keys read here must match those written in onSaveInstanceState, including
		// "LastBad7Html". A saved in-flight item also counts as restoring track info.
		if (bundle != null) {
			trackInfoRestored = bundle.getBoolean("ShowingTrackInfo");
			this.showingTrackInfo = trackInfoRestored;
			this.lastFailedStreamUri = bundle.getString("LastBad7Html");
			this.gettingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
			if (this.gettingTrackItem != null) {
				trackInfoRestored = true;
			}
			this.trackInfoTitle = bundle.getString("TrackInfoTitle");
			this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			this.trackInfoArtist = bundle.getString("TrackInfoArtist");
			this.trackInfoYear = bundle.getString("TrackInfoYear");
			this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			this.trackInfoDescription = bundle.getString("TrackInfoDescription");
			this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			this.statusText = bundle.getString("StatusText");
			// Only a saved text is pushed to the title view, so a fresh start keeps the layout's
			// own text.
			if (this.statusText != null) {
				setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			trackInfoRestored = false;
		}
		Intent intent = getIntent();
		if (intent != null) {
			// An explicit row to play once both playlist and service are ready.
			// refreshPlaylistAdapter or onServiceConnected starts it.
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		this.autoPlayPending = false;
		// While the manager service is busy from a previous instance, its broadcast will deliver
		// the playlist, so only the spinner is resumed.
		if (!Audio564665_PlaylistManager.isLoadingOrExpanding(this)) {
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio564665_track_types, R.array.Audio564665_track_files);
			if (this.playlistExpandable) {
				this.needRefreshAction = true;
				// 0 is passed instead of 24 hours while a track info dialog is being shown or
				// restored.
				loadPlaylist(!this.showingTrackInfo && !trackInfoRestored ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// A non-expandable playlist is built synchronously from the resource arrays, with
				// the persisted modes applied.
				Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
				playlistExpander.path = "Audio564665/playlist_1002913_532887_564665";
				Playlist.PlaylistExpander withTracks = playlistExpander.fromResources(this, R.array.Audio564665_track_files,
						R.array.Audio564665_track_titles, R.array.Audio564665_track_descriptions, R.array.Audio564665_track_types);
				withTracks.source = Playlist.PlaylistSource.AUTOMATIC;
				withTracks.shuffleMode = getShuffleMode();
				withTracks.repeatMode = getRepeatMode();
				withTracks.ownerClassName = getClass().getName();
				this.playlist = withTracks.build();
				refreshPlaylistAdapter();
			}
		} else {
			if (bundle == null) {
				// On a fresh start both flags come from the resource arrays. After recreation, the
				// saved values are kept.
				this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio564665_track_types, R.array.Audio564665_track_files);
			}
			// Only an expansion shows the spinner; a plain load finishes without one.
			if (Audio564665_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// The ad is loaded now and again from onDelayedAdLoad one second later.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
		// Runs before onPostCreate, whose onToolbarSwatchReady applies the colours again using the
		// toolbar's colorPrimary.
		applyThemeColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// DIALOG_TRACK_INFO inflates its view once and keeps it in trackInfoView, which
		// onPrepareDialog and onSaveInstanceState read. Closing it in any way clears
		// showingTrackInfo.
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Kept because onPrepareDialog and onSaveInstanceState read it. The field is
				// replaced each time this dialog is built.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialogInterface, int which) {
						Audio564665.this.showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						Audio564665.this.showingTrackInfo = false;
					}
				}).create();
			case DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialogInterface) {
						// Cancelling the progress dialog cancels the running fetch and removes the
						// dialog, so it is rebuilt fresh next time.
						if (Audio564665.this.infoTask != null) {
							// The cancel only acts while a task runs. Otherwise the dialog stays
							// managed and is reused.
							Audio564665.this.infoTask.cancel(true);
							Audio564665.this.infoTask = null;
							Audio564665.this.gettingTrackItem = null;
							Audio564665.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				return progressDialog;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		// When showShareIcon is set, the share item is forced into the toolbar with its own icon;
		// otherwise it is removed.
		if (this.showShareIcon) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (!(menuItem == null)) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item exists only for expandable playlists. A spinner requested before the
		// menu existed is started here.
		if (this.needRefreshAction) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		// The base's onCreateOptionsMenu decides whether the menu is shown.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		// Loads the content ad a second time into the same layout, one second after onCreate.
		AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		if (!(infoTask == null)) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingTrackItem = null;
		// Dropped here, not in onStop or on disconnect.
		audioService = null;
		if (timeBlinker != null) {
			timeBlinker.stop();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean itemHandled = false;
		switch (menuItem.getItemId()) {
			case R.id.goto_current_track: {
				// Shows the no_current_track toast in every case.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				itemHandled = true;
				break;
			}
			case R.id.refresh: {
				// Saving first stores the visible row, which refreshPlaylistAdapter scrolls back
				// to once the expanded list arrives.
				savePlaybackState();
				expandPlaylist();
				Audio564665.getEventName();
				getActivityTitleForAnalytics();
				itemHandled = true;
				break;
			}
			case R.id.repeat_mode_all: {
				// Repeat changes from the menu need a playlist and show no toast.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					itemHandled = true;
				}
				break;
			}
			case R.id.share: {
				String descr = "";
				// Example: with now-playing text "Song" and a shareable URI u, the text is the
				// listening_to string for "Song", then a space, then u.
				if ((audioService != null) && audioService.hasTrack()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						descr = getString(R.string.listening_to, title);
					}
					AudioItem item = audioService.getCurrentItem();
					if (item != null && item.hasShareableUri()) {
						if (descr.length() > 0) {
							descr = descr + " ";
						}
						descr = descr + item.uri;
					}
				}
				else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					descr = describeTrack(playlist.getCurrentItem());
				}
				String text = descr.length() == 0
						? getString(R.string.listening_to, ColorResolver.getLabel(this, themeColor)) : descr;
				Intent shareIntent = new Intent("android.intent.action.SEND");
				shareIntent.setType("text/plain");
				shareIntent.putExtra("android.intent.extra.TEXT", text);
				startActivity(shareIntent);
				itemHandled = true;
				break;
			}
			// Shuffle items leave itemHandled false, so the superclass still sees the selection
			// after the mode changes.
			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				itemHandled = false;
				break;
			}
			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				itemHandled = false;
				break;
			}
			case R.id.stop: {
				if (!(audioService == null)) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				itemHandled = true;
				break;
			}
			default:
				break;
		}
		if (itemHandled == false) {
			if (super.onOptionsItemSelected(menuItem)) {
				return true;
			}
			return false;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause, so the list position survives leaving the screen.
		savePlaybackState();
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO) {
			// Nothing is filled while showingTrackInfo is false or before the view exists.
			if (this.showingTrackInfo && trackInfoView != null) {
				TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					// An empty or null title falls back to track_has_no_title.
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
							: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
				// Artist, album, year, Shoutcast and description follow one pattern. The heading,
				// divider and text are visible only for a non-empty value, and are GONE otherwise
				// so no empty gap remains.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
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
				TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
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
				TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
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
				TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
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
				TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// The saved scroll offset is applied after layout through post. It is
						// restored only when a description is shown.
						final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public final void run() {
									scrollView.scrollTo(0, Audio564665.this.trackInfoScrollY);
								}
							});
						}
						return;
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
				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			// Live streams query Shoutcast unless the URI matches the last failed one, which gets
			// the plain dialog at once. Assets are read from the playlist folder, and everything
			// else is fetched remotely.
			final AudioItem item = this.gettingTrackItem;
			if (item != null) {
				if (item.streamType.isLive()) {
					if (isNewStreamUri(item.uri)) {
						this.gettingTrackItem = item;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio564665DialogListener(this, item));
						infoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					// A URI that isNewStreamUri rejects, including null, gets the empty info
					// without a query.
					showTrackInfo(item, ShoutcastInfo.empty());
					return;
				}
				this.gettingTrackItem = item;
				TrackInfoCallback metadataListener = new Audio564665TrackInfoCallback(this, item);
				// Assets need a file descriptor opened here, and AssetInfoTask closes it when it
				// finishes.
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
					infoTask = assetTask;
					try {
						String uri = item.uri;
						// A screen brought back before its list is loaded again has no folder to
						// look in yet
						if (playlist == null) {
							throw new FileNotFoundException(uri);
						}
						String folder = playlist.folder;
						// An empty or null folder means the URI is already the asset path.
						// Example: folder "m" and uri "a.mp3" give "m/a.mp3".
						String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						if (handler != null) {
							// When the asset can't be opened, a posted Audio564665ShowInfoRunnable
							// takes over instead of the task.
							handler.post(new Audio564665ShowInfoRunnable(this, item));
						}
						return;
					}
				}
				// Every other item is read by FileInfoTask from its URI.
				FileInfoTask remoteTask = new FileInfoTask(metadataListener);
				infoTask = remoteTask;
				remoteTask.execute(new String[]{item.uri});
				return;
			}
			// No item to query, as after a restore without one, so the stray progress dialog is
			// removed with a failure toast.
			if (handler != null) {
				handler.post(new Audio564665ErrorRunnable(this));
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				// The checked entries follow the persisted modes, so the menu matches the
				// indicators.
				MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// OFF is the default, and also applies to any mode not listed below.
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						checkedId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						checkedId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null) {
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * grantResults is empty when the request was interrupted, and 0 is PERMISSION_GRANTED. The
	 * stored track index is used because the request code carries only the type. Pending state is
	 * cleared whatever the outcome.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case PERMISSION_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(this.permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case PERMISSION_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(this.permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case PERMISSION_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(this.permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestType = -1;
		this.permissionTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Reloads only expandable playlists. An expanded but unsaved list is expanded again; a
		// saved one is reloaded if under 24 hours old.
		if (this.playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio564665_PlaylistManager.readStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			// Any other status leaves the current list in place.
			if (playlistStatus == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() { 
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Scroll position is taken from the live dialog view, because the field is only updated here.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (gettingTrackItem != null) {
			// Written only while a lookup is pending, so a recreated activity reads null
			// otherwise.
			outState.putParcelable("GettingTrackInfo", gettingTrackItem);
		}
		outState.putString("LastBad7Html", lastFailedStreamUri);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * serviceBindRequested prevents a second bindService while the first connection is still
	 * pending. The receivers registered here are unregistered in onStop, and the null checks keep
	 * a receiver from being registered twice.
	 */
	@Override
	protected void onStart() { 
		super.onStart();
		this.playerType = PodcastPreferences.getPlayerType(this);
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			// This START intent is the bind intent. BIND_AUTO_CREATE creates the service if it
			// isn't running.
			Intent intent = new Intent("ma.zakdevlo.santanaluan.musicas.audio.action.START", null, this, AudioService.class);
			intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);
			bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (this.audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.broadcast.STATE_CHANGED");
			intentFilter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.POSITION_CHANGED");
			intentFilter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.TRACK_CHANGED");
			intentFilter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.audioServiceReceiver = new AudioServiceReceiver();
			if (!(this.audioServiceReceiver == null)) {
				this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
			}
		}
		if (this.setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.setRingtoneReceiver = new SetRingtoneReceiver();
			if (!(this.setRingtoneReceiver == null)) {
				this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
			}
		}
		if (this.playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (!(this.playlistManagerReceiver == null)) {
				this.broadcastManager.registerReceiver(this.playlistManagerReceiver, intentFilter);
			}
		}
		// Bind the download cache; its connection syncs the rows with it
		bindService(new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.START", null, this,
			AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
		// Sync again when the cache changes a file. Its STATUS_CHANGE broadcasts are left out,
		// since the sync's own status writes send them.
		if (this.cacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.LOADED");
			intentFilter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.DELETED");
			intentFilter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.ERROR");
			intentFilter.addCategory("android.intent.category.DEFAULT");
			this.cacheServiceReceiver = new AudioCacheServiceReceiver();
			this.broadcastManager.registerReceiver(this.cacheServiceReceiver, intentFilter);
		}
		// Redraws with any service reference held from before. onServiceConnected redraws again
		// when the bind completes.
		updatePlaybackUi();
	}

	/**
	 * Saves an unsaved expandable playlist, cancels the cache pass and releases the binding and
	 * receivers. Cached views are cleared so they are looked up again after restart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		// Saving is skipped while the manager is already saving or expanding.
		if (playlistExpandable && !Audio564665_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBindRequested) {
			// Unbinds only while a bind is pending or done, because unbinding a connection that
			// was never bound throws.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		// The cache connection is unbound unconditionally, matching the bindService call made in
		// every onStart.
		unbindService(cacheServiceConnection);
		cacheServiceBound = false;
		if (cacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		// currentTimeView, totalTimeView and the play and pause buttons stay cached across the
		// restart.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	/**
	 * A value of -1 means no swatch colour, so the control bar keeps its background.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
			if (!(linearLayout == null)) {
				linearLayout.setBackgroundColor(toolbarColor);
			}
		}
		// The base passes -1 as the accent, which makes applyThemeColors use the toolbar theme's
		// text colour.
		this.applyThemeColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	} 

	@Override
	protected void setContentView() {
		// Called from AndromoActivity.onCreate before the toolbar lookup, so audio_main must
		// contain R.id.toolbar.
		setContentView(R.layout.audio_main);
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		public SetRingtoneReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"ma.zakdevlo.santanaluan.musicas.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"ma.zakdevlo.santanaluan.musicas.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Receives the manager's replies to load, expand and save requests, and installs any list it
	 * delivers.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		public PlaylistManagerReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.broadcast.PLAYLIST_LOADED"
					.equals(action)) {
				// isPlaying must be computed before this.playlist is replaced below, because it
				// compares the service against the old playlist. It is true when the service has
				// no playlist or holds ours, and false when the service is absent or playing an
				// unrelated list, which is then left alone.
				boolean isPlaying = true;
				if (Audio564665.this.audioService == null
						|| Audio564665.this.audioService.getPlaylist() != null && !Audio564665.this.audioService.getPlaylist().isSameAs(Audio564665.this.playlist)) {
					isPlaying = false;
				}
				// The persisted modes override those stored with the loaded list.
				Playlist.RepeatMode repeatMode = Audio564665.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio564665.this.getShuffleMode();
				Playlist loaded = Audio564665_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio564665.this.playlist = loaded;
					Audio564665.this.playlist.repeatMode = repeatMode;
					Audio564665.this.playlist.shuffleMode = shuffleMode;
					// The service is synced before the adapter refresh, so the autoplay checks in
					// refreshPlaylistAdapter see the service's updated list.
					Audio564665.this.syncServicePlaylist(Audio564665.this.playlist);
					Audio564665.this.refreshPlaylistAdapter();
					Audio564665.this.updateModeIndicators();
					Audio564665.this.savePlaylist();
					// Because it was computed before the swap, this reinstalls the list even where
					// syncServicePlaylist returned early without touching the service.
					if (isPlaying) {
						Audio564665.this.audioService.setPlaylist(Audio564665.this.playlist);
						Audio564665.this.audioService.startPosition = 0;
					}
					Audio564665.this.updatePlaybackUi();
					if ((!(Audio564665.this.audioService == null)) && (Audio564665.this.isPlaylistPlaying())
							&& Audio564665.this.audioService.getState() == AudioService.PlaybackState.Paused) {
						Audio564665.this.startTimeBlink();
					}
				}
				return;
			}
			// A playlist that could not be loaded is rebuilt by expanding it from the resources.
			if ("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				Audio564665.this.expandPlaylist();
				return;
			}
			// Same handling as PLAYLIST_LOADED, except the list is not saved again here and the
			// refresh spinner ends.
			if ("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean isPlaying = true;
				if (Audio564665.this.audioService == null
						|| Audio564665.this.audioService.getPlaylist() != null && !Audio564665.this.audioService.getPlaylist().isSameAs(Audio564665.this.playlist)) {
					isPlaying = false;
				}
				Playlist.RepeatMode repeatMode = Audio564665.this.getRepeatMode();
				Playlist.ShuffleMode shuffleMode = Audio564665.this.getShuffleMode();
				Playlist loaded = Audio564665_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					Audio564665.this.playlist = loaded;
					Audio564665.this.playlist.repeatMode = repeatMode;
					Audio564665.this.playlist.shuffleMode = shuffleMode;
					Audio564665.this.syncServicePlaylist(Audio564665.this.playlist);
					Audio564665.this.refreshPlaylistAdapter();
					Audio564665.this.updateModeIndicators();
					if (isPlaying) {
						Audio564665.this.audioService.setPlaylist(Audio564665.this.playlist);
						Audio564665.this.audioService.startPosition = 0;
					}
				}
				// The spinner stops even when no list was delivered.
				Audio564665.this.stopRefreshAnimation();
				return;
			}
			if (!"ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.broadcast.ERROR".equals(action)) {
				// valueOf throws on an unknown status name. ERROR_EXPANDING stops the spinner, and
				// the other statuses change nothing.
				String status = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus) {
					case ERROR_SAVING:
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING: {
						Audio564665.this.stopRefreshAnimation();
						return;
					}
					default:
						return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		public AudioCacheServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Every cache broadcast triggers a full sync, and syncCache cancels any sync still
			// running.
			syncCache();
		}
	}

	/**
	 * Reconciles the cache entries of the playlist with their files and the player, replacing a
	 * sync that still runs.
	 */
	private void syncCache() {
		if (cacheTask != null) {
			// A cancelled task skips its row redraw in onPostExecute, so only the newest pass
			// updates the list.
			cacheTask.cancel(true);
		}
		cacheTask = new CacheSyncTask();
		cacheTask.activity = this;
		cacheTask.execute();
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		public AudioServiceReceiver() {
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Broadcasts for any playlist other than ours are ignored, so another list's playback
			// never changes these controls.
			if (!Audio564665.this.isPlaylistPlaying()) {
				return;
			}
			if ("ma.zakdevlo.santanaluan.musicas.broadcast.STATE_CHANGED".equals(action)) {
				String stateStr = intent
						.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.STATE");
				intent.getIntExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or unknown.
				switch (AudioService.PlaybackState.valueOf(stateStr)) {
				case Preparing: {
					if (Audio564665.this.audioService != null) {
						Audio564665.this.setTrackTitle(Audio564665.this.audioService.getNowPlayingText());
					}
					// Preparing counts as playing for the buttons, so Pause shows at once.
					Audio564665.this.updatePlayPauseButtons(true);
					Audio564665.this.stopTimeBlink();
					if (Audio564665.this.seekBar != null) {
						Audio564665.this.seekBar.setProgress(0);
					}
					Audio564665.this.setCurrentTimeText("0:00");
					break;
				}
				case Stopped: {
					Audio564665.this.resetSeekBar();
					Audio564665.this.updatePlayPauseButtons(false);
					Audio564665.this.stopTimeBlink();
					if (Audio564665.this.statusText != null
							&& !Audio564665.this.statusText.equals(Audio564665.this.getString(R.string.no_track))) {
						Audio564665.this.setTrackTitle("");
					}
					break;
				}
				case Playing: {
					Audio564665.this.updatePlaybackUi();
					Audio564665.this.updatePlayPauseButtons(true);
					Audio564665.this.stopTimeBlink();
					break;
				}
				case Paused: {
					Audio564665.this.updatePlayPauseButtons(false);
					Audio564665.this.startTimeBlink();
					break;
				}
				default:
					break;
				}
				// The rows are redrawn after every state change of this list.
				RecyclerView.Adapter adapter = Audio564665.this.recyclerView.getAdapter();
				if (!(adapter == null)) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("ma.zakdevlo.santanaluan.musicas.broadcast.POSITION_CHANGED".equals(action)) {
				if (!(Audio564665.this.seekBar == null)) {
					// A missing position extra is treated as 0.
					int position = intent.getIntExtra("ma.zakdevlo.santanaluan.musicas.extra.SEEK_POSITION", 0);
					Audio564665.this.seekBar.setProgress(position);
					Audio564665.this.setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("ma.zakdevlo.santanaluan.musicas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent
						.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.NOW_PLAYING_TEXT");
				// When stopped, new text is blanked if the title still shows a track, so stale
				// now-playing text doesn't reappear. Empty text shows the no-track placeholder.
				if (text != null && text.length() != 0) {
					if (Audio564665.this.audioService != null
							&& Audio564665.this.audioService.getState() == AudioService.PlaybackState.Stopped
							&& Audio564665.this.statusText != null
							&& !Audio564665.this.statusText.equals(Audio564665.this.getString(R.string.no_track))) {
						text = "";
					}
				} else {
					text = Audio564665.this.getString(R.string.no_track);
				}
				Audio564665.this.setTrackTitle(text);
				return;
			}
			// TRACK_CHANGED changes nothing here. ERROR shows its message in the title when one is
			// given.
			if (!"ma.zakdevlo.santanaluan.musicas.broadcast.TRACK_CHANGED".equals(action)
					&& "ma.zakdevlo.santanaluan.musicas.broadcast.ERROR".equals(action)) {
				String errorMessage = intent
						.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.ERROR_MESSAGE");
				if (!(errorMessage == null)) {
					Audio564665.this.setTrackTitle(errorMessage);
				}
			}
		}
	}

	/**
	 * Background pass that reconciles cache bookkeeping with the files on disk and with what the
	 * service is doing. It reads activity fields from a worker thread and checks isCancelled on
	 * every item so a cancel in onStop ends the loop early. The result says whether any row needs
	 * redrawing.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio564665 activity;

		@Override
		protected final Object doInBackground(Object[] taskParams) {
			Playlist playlist = activity.playlist;
			boolean changed = false;
			if (playlist != null && activity.audioCacheService != null) {
				// Both network checks are read once per pass.
				boolean cacheUsable = NetworkChecker.isCachingAllowed();
				boolean downloadsAllowed = NetworkChecker.isDownloadAllowed();
				if (activity.audioService != null) {
					boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service holds another list, the empty item stands in for the
					// current track. The current-track branch below is skipped anyway, because
					// playlistPlaying is false.
					AudioItem currentItem = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							// Only URIs the cache tracks are reconciled here. Untracked rows can
							// still receive the current-track status below.
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								// A pinned entry whose file is gone, or whose cache is unusable,
								// loses its pin. An unpinned entry marked DOWNLOADED is pinned if
								// its file exists and otherwise reset to NONE. Both outcomes
								// change what the row shows.
								if (cacheItem.cached) {
									if (!(cacheUsable && activity.cachedFileExists(cacheItem.fileName))) {
										activity.audioCacheService.setItemFlag(uri, false);
										changed = true;
									}
								} else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									if (cacheUsable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									changed = true;
								}
								CacheItem.Status cacheStatus = cacheItem.status;
								// Queued items start downloading only when downloads are allowed,
								// and never for live streams. PLAYING or STREAMING markers left on
								// any item that is not the service's current track are set to
								// STOPPED, so at most the current track appears active.
								if (downloadsAllowed && cacheStatus == CacheItem.Status.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
										activity.audioCacheService.downloadAudio(audioItem.uri);
									}
								} else if ((cacheStatus == CacheItem.Status.PLAYING || cacheStatus == CacheItem.Status.STREAMING)
										&& (!playlistPlaying || !isCurrent)) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current track's status mirrors the service: STREAMING or PLAYING
							// while audio runs, PAUSED when paused. In any other state, such as
							// stopped or preparing, the entry is left alone.
							if (playlistPlaying && isCurrent) {
								CacheItem.Status newStatus;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newStatus = CacheItem.Status.STREAMING;
									} else {
										newStatus = CacheItem.Status.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										// Any other service state leaves the current row's entry
										// as it is.
										continue;
									}
									newStatus = CacheItem.Status.PAUSED;
								}
								activity.audioCacheService.setItemStatus(uri, newStatus);
								changed = true;
							}
						}
					}
				} else {
					// With no audio service bound, only the pin and file reconciliation runs;
					// playback markers are not touched.
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String uri = audioItem.uri;
							if (activity.audioCacheService.isTracked(uri)) {
								CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									if (cacheUsable && activity.cachedFileExists(cacheItem.fileName)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(uri, false);
								} else {
									if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
										continue;
									}
									if (cacheUsable && activity.cachedFileExists(cacheItem.fileName)) {
										activity.audioCacheService.setItemFlag(uri, true);
									} else {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			// Autoboxed to Boolean for onPostExecute.
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// A cancelled task never touches the list, because the activity may already be
			// stopped.
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (!(adapter == null)) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
