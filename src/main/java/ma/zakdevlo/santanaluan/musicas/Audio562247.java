package ma.zakdevlo.santanaluan.musicas;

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
 * Audio562247
 *
 * The predefined playlist using the PlaylistAdapter
 */
public class Audio562247 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {

	// Theme Helper
	private static AndromoActivity.ParentChecker themeHelper = new AndromoActivity.ParentChecker();

	// Playlist
	private Playlist playlist;
	/**
	 * True when the track resources can be expanded by the playlist manager. It decides whether
	 * the playlist is loaded and saved through the manager's JSON file, and is kept in the saved
	 * state.
	 */
	private boolean playlistExpandable;

	// Cache loader
	private CacheBinding cacheLoader;

	// Service Connection and Receiver
	private AudioServiceReceiver audioServiceReceiver;
	/**
	 * Receivers are registered in onStart only while null, then unregistered and nulled in onStop,
	 * so null means not registered.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private LocalBroadcastManager localBroadcastManager;

	// Asynchronous tasks
	private SyncCacheTask syncTask;

	// Toolbar support
	int accentColor = -1;
	private int toolbarColor; // Theme color used for the toolbar, etc.
	private int activeColor = -536870913;
	private int inactiveColor = -536870913;

	// Track info
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info dialog 3 is fetching. When restored from the saved state it marks the info
	 * dialog as being restored, which changes the max age in onCreate.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * Written and read under the key "LastBad7Html". volatile makes a write visible to any thread
	 * that reads it.
	 */
	volatile String lastFailedStreamUri;
	boolean showingTrackInfo;
	TrackInfoTask trackInfoTask;

	// Cached view references
	private ImageButton playButton, pauseButton;
	private SeekBar seekBar;
	private TextView currentTimeView, totalTimeView, trackTitleView;

	// Other member variables
	private boolean retainingInstance;
	private PlayerType streamMode = PlayerType.STREAM;
	private BlinkController blinker = new BlinkController(new Runnable() {
		@Override
		public void run() {
			// Toggle the current time view to make it blink
			if (currentTimeView != null) {
				// Each tick flips visibility; the runnable reads blinkVisible when it runs, not
				// when it is built.
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	private boolean blinkVisible = false;
	private boolean autoPlayPending;
	/**
	 * -1 means no track requested; taken from the launching intent's "AutoPlayTrack" extra and
	 * cleared once used.
	 */
	private int autoPlayTrack = -1;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * serviceBound is set in onServiceConnected; serviceBindRequested keeps onStart from binding
	 * twice before that. onStop clears both.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	private Toast toast = null;
	private int displayRotation = -1;
	private String statusText;
	/**
	 * Set when refresh progress is requested before the menu exists; saved with the instance state
	 * and replayed by onCreateOptionsMenu.
	 */
	private boolean startProgressWhenReady;
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuOption = true;
	private boolean alarmMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean ringtoneMenuEnabled = true;
	/**
	 * -1 means nothing pending. pendingPermissionRequest holds 1, 2 or 3 and is reused as the
	 * permission request code; both values are kept across the trip to the system settings screen.
	 */
	private int pendingItemIndex = -1;
	private int pendingPermissionRequest = -1;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Asks the playlist manager service to load the saved JSON playlist, accepting a file no older
	 * than maxAgeMillis. The reply is a broadcast: PLAYLIST_LOADED installs the list,
	 * PLAYLIST_NOT_LOADED makes the receiver expand it again. The file name must match the one in
	 * savePlaylist and expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		final Intent intent = new Intent("ma.zakdevlo.santanaluan.musicas.Audio562247.PlaylistManager.action.LOAD", null,
			this, Audio562247_PlaylistManager.class);
		intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME",
			"Audio562247_playlist.json");
		intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMillis);
		this.startService(intent);
	}

	private void startBlinking() {
		final BlinkController blinker = this.blinker;
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing when currentTimeView is not cached, so the blinker keeps running in that case;
	 * otherwise the time is left visible.
	 */
	private void stopBlinking() {
		final BlinkController blinker = this.blinker;
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shows a confirmation dialog with a custom OnClickListener and an option to cancel
	 *
	 * @param message         Text to display in the dialog
	 * @param onClickListener Listener for both positive and negative button
	 * @param onCancelListener Cancel listener
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener onClickListener,
								   final DialogInterface.OnCancelListener onCancelListener) {
		// The same listener receives both buttons; callers switch on whichButton.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, onClickListener)
			.setNegativeButton(android.R.string.cancel, onClickListener)
			.setOnCancelListener(onCancelListener)
			.create()
			.show();
	}

	/**
	 * statusText is updated even when the view is absent, because it is saved with the instance
	 * state and compared against no_track elsewhere. The view is looked up lazily since onStop and
	 * playTrack clear the cached reference.
	 */
	private void setTrackTitle(final String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void setCurrentTime(final String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	/**
	 * Takes RingtoneManager types (TYPE_RINGTONE 1, TYPE_NOTIFICATION 2, TYPE_ALARM 4), not the
	 * 1/2/3 request codes used by the context menu; any other value throws
	 * IllegalArgumentException.
	 */
	private String getTypeLabel(final int type) {
		final int labelResId;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				labelResId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				labelResId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				labelResId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return this.getString(labelResId);
	}

	/**
	 * Builds the share text for an item. Example: title "Song", album "Live", artist "Band", no
	 * year gives "Song (Live, Band)"; a shareable URI is then appended after a space. A blank
	 * title falls back to the URI alone, and a null item, or a blank title and URI, leave the
	 * inner text empty. The result always goes through the listening_to format, even when the
	 * inner text is empty.
	 */
	private String buildNowPlayingText(final AudioItem item) {
		// Use the item's title with its metadata, or the item's URI if it has no title
		String nowPlayingText = "";

		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				// First get the optional metadata
				final String album = item.album;
				final String artist = item.artist;
				final String year = item.year;

				final boolean haveAlbum = album != null && album.length() > 0;
				final boolean haveArtist = artist != null && artist.length() > 0;
				final boolean haveYear = year != null && year.length() > 0;

				// Build a string combining any non-empty strings
				if (haveAlbum || haveArtist || haveYear) {
					title += " (";

					// Add album, artist and year if present
					if (haveAlbum) {
						title += album;
						if (haveArtist) {
							title += ", ";
							title += artist;
						}
						if (haveYear) {
							title += ", ";
							title += year;
						}
					}
					else if (haveArtist) {
						title += artist;
						if (haveYear) {
							title += ", ";
							title += year;
						}
					}
					else if (haveYear) {
						title += year;
					}

					// Append an ) at the end
					title += ")";
				}

				// Append the URI if it should be shared
				if (item.hasShareableUri()) {
					if (title.length() > 0) {
						title += ' ';
					}
					title += item.uri;
				}

				nowPlayingText = title;
			}
			else {
				// Use the URI
				final String uri = item.uri;
				if (uri != null && uri.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}

		return this.getString(R.string.listening_to, nowPlayingText);
	}

	private void setTotalTime(final String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	/**
	 * Shows exactly one of play and pause: pause only when started is true and the service is on
	 * this playlist.
	 */
	private void updatePlayControls(final boolean started) {
		final boolean playing = started && isPlayingPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * SHUFFLE changes only the tint and keeps the current drawable; the other modes reset the
	 * drawable as well.
	 */
	private void updateShuffleIndicator(final Playlist.ShuffleMode mode) {
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (mode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case SHUFFLE:
					shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps in the repeat-one icon, so every other mode sets the plain repeat icon back.
	 */
	private void updateRepeatIndicator(final Playlist.RepeatMode mode) {
		// Update the view
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			switch (mode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(Audio562247.this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Binds the playlist to the list, creating the adapter on first use, and restores the scroll
	 * position that savePlaylistState stored under "listIndex". A pending auto-play request runs
	 * only once both a playlist and the service exist. Returns at once while recyclerView is
	 * unset.
	 */
	private void refreshTrackList() {
		// Refresh the list view
		if (recyclerView == null) {
			return;
		}

		// Refresh the list view
		if (recyclerView.getAdapter() == null) {
			final PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio562247);
			recyclerView.setAdapter(adapter);
		}
		else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(this.playlist);
			}
		}

		// Scroll to the last saved position
		final SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int position = prefs.getInt("listIndex", 0);
			if (this.layoutManager != null) {
				this.layoutManager.scrollToPosition(position);
			}
		}

		// If the player is active, start playing the first or requested track or restart current
		if (this.playlist != null && this.audioService != null) {
			if (this.autoPlayTrack >= 0) {
				final Playlist servicePlaylist = this.audioService.getPlaylist();
				final boolean samePlaylist = this.playlist.isSameAs(servicePlaylist);

				// && binds tighter than ||, so this plays when the service is stopped, or when it
				// is paused on a different playlist. A playing service, or one paused on this
				// playlist, is left alone.
				if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// Cleared whether or not a track was started, so the request runs at most once.
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				final boolean samePlaylist = playlist.isSameAs(servicePlaylist);

				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Returns true if the URL differs from the last stream whose status page failed.
	 */
	private boolean isNewStreamUri(final String uri) {
		// A null URL returns false.
		return ((uri != null) && !uri.equals(lastFailedStreamUri));
	}

	/**
	 * Shows a short lived Toast message, or updates the current message if one was already showing.
	 * A null or empty string is ignored.
	 *
	 * @param message The message to display
	 */
	private void showToast(final String message) {
		if (message != null && message.length() > 0) {
			// One Toast is reused, so a new message replaces the visible one instead of queuing
			// behind it.
			if (toast == null) {
				toast = Toast.makeText(Audio562247.this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Shows the track info dialog that was prepared
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (uiHandler != null) {
			uiHandler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(3);

					// Compared by reference: only the instance returned by ShoutcastInfo.empty()
					// counts as having no stream status.
					if (info != null && info != ShoutcastInfo.empty()) {
						// Shoutcast stream
						final String crlf = System.getProperty("line.separator");

						if (info.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + crlf + crlf + info.getSongTitle();
						}
						else {
							trackInfoTitle = item.title;
						}

						// Any nonzero status is shown as online. Lines are joined with the
						// platform line separator.
						trackInfoShoutcast = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
							crlf + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
							crlf + getString(R.string.metadata_peak_listeners, info.peakListeners) +
							crlf + getString(R.string.metadata_max_listeners, info.maxListeners) +
							crlf + getString(R.string.metadata_bitrate, info.bitrate);
					}
					else {
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}

					// Album, artist and year stay empty for streams, so onPrepareDialog hides
					// those rows.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

					isNewStreamUri(item.uri);
				}
			});
		}
	}

	/** The track info lookup is over: no task runs and no item is pending. */
	void clearTrackInfoRequest() {
		trackInfoTask = null;
		pendingTrackInfoItem = null;
	}

	/** The dialog's fields were set: it opens scrolled to the top. */
	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/** The info dialog is about to show; nothing more to prepare. */
	void enterShowTrackInfo() {
	}

	/**
	 * type is 1 ringtone, 2 notification or 3 alarm, and doubles as the permission request code
	 * matched in onRequestPermissionsResult. With storage permission already granted it applies at
	 * once and clears the pending pair; otherwise the pair is kept until the result arrives, or
	 * cleared when the user declines or cancels the rationale dialog.
	 */
	private void requestSetPermissionAndApply(final int type, final int itemIndex) {
		this.pendingPermissionRequest = type;
		this.pendingItemIndex = itemIndex;

		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
			PackageManager.PERMISSION_GRANTED) {
			// Check if user has previously declined
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio562247.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialogInterface, final int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_NEGATIVE:
								// Do nothing
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio562247.this,
									new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
									pendingPermissionRequest);
								break;
							default:
								pendingPermissionRequest = -1;
								pendingItemIndex = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
					}
				});
			}
			else {
				ActivityCompat.requestPermissions(Audio562247.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					pendingPermissionRequest);
			}
		}
		else {
			// Maps the request codes to RingtoneManager types; a value outside 1 to 3 does nothing
			// and is still cleared.
			switch (pendingPermissionRequest) {
				case 1:
					setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
					break;
			}

			pendingPermissionRequest = -1;
			pendingItemIndex = -1;
		}
	}

	/**
	 * Updates the shuffle button indicator and event filter
	 */
	private void setPlaylistMode(final Playlist.ShuffleMode mode, final String toastMessage) {
		// Set in all places where settings are stored
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		final Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE &&
				(playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
				servicePlaylist.shuffle();
			}
		}

		// Update the view
		updateShuffleIndicator(mode);

		final SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		// Show the new value for feedback
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	/**
	 * Updates the repeat button indicator and event filter
	 */
	private void setRepeatMode(final Playlist.RepeatMode newMode, final String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.repeatMode = newMode;
		}

		// Update the view
		updateRepeatIndicator(newMode);

		final SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		// Show the new value for feedback
		if (toastMessage != null && toastMessage.length() > 0) {
			showToast(toastMessage);
		}
	}

	// Handler for posting work to the UI thread
	private final Handler uiHandler = new Handler();

	/**
	 * Cached timed progress updater instance
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				final int position = audioService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				else {
					seekBar.setProgress(position);
					setCurrentTime("0:00");
				}

				// Update again after a short delay if still playing
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Refreshes the now playing text and time slider in the media controls panel
	 */
	private void refreshPlaybackState() {
		// Initialize the current time and total length
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());

					// Set the track title if we have a new one or previous one was bad
					if (trackTitleView == null || statusText == null ||
						statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int msec = audioService.getPosition();
					if (msec != -1) {
						seekBar.setProgress(msec);
						setCurrentTime(TimeFormatter.format(msec));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					msec = audioService.getDuration();
					setTotalTime(msec != -1 ? TimeFormatter.format(msec) : "0:00");

					// If playing, keep updating the progress ticker
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				// Handle seek bar changes by user actions
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onStartTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(final SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
						if (fromUser && audioService != null) {
							// Seek playback to the desired position
							if (isPlayingPlaylist()) {
								// Seeks only while the service is on this playlist; the time text
								// follows the drag either way.
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.format(progress));
						}
					}
				});

				// Update the media button state (play/pause with icon)
				updatePlayControls(audioService.isPlaying());
			}
			else {
				// No service or playlist active at the moment
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				this.stopBlinking();

				// Update the UI for the individual track items
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Rebuilds the playlist from the track resource arrays through the playlist manager service.
	 * The built playlist is stored with the manager before the service is started. The path and
	 * file name must match those used in onCreate, loadPlaylist and savePlaylist.
	 * PLAYLIST_EXPANDED, or ERROR with ERROR_EXPANDING, ends the refresh progress shown at the
	 * end.
	 */
	private void expandPlaylist() {
		final Intent intent = new Intent("ma.zakdevlo.santanaluan.musicas.Audio562247.PlaylistManager.action.EXPAND",
			null, this.getApplicationContext(), Audio562247_PlaylistManager.class);

		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio562247/playlist_1002913_532887_562247";
		expander.source = Playlist.PlaylistSource.AUTOMATIC;
		expander.shuffleMode = this.getShuffleMode();
		expander.repeatMode = this.getRepeatMode();
		expander.ownerClassName = this.getClass().getName();

		final Playlist result = expander.build();
		Audio562247_PlaylistManager.setLoadedPlaylist(result);

		intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio562247_track_files);
		intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio562247_track_titles);
		intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio562247_track_descriptions);
		intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio562247_track_types);
		intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME",
			"Audio562247_playlist.json");
		intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshProgress();
	}

	/**
	 * "Audio" lowercased plus "_event" gives "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * The playlist is handed to the manager first, then the service is asked to write it to the
	 * same JSON file that loadPlaylist reads.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("ma.zakdevlo.santanaluan.musicas.Audio562247.PlaylistManager.action.SAVE",
			null, this, Audio562247_PlaylistManager.class);

		intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME",
			"Audio562247_playlist.json");
		Audio562247_PlaylistManager.setLoadedPlaylist(this.playlist);

		startService(intent);
	}

	private void savePlaylistState() {
		// Save the current list view position and playlist if there is one,
		// so we can return to the same activity state (unless it's empty and
		// will be repopulated).
		if (layoutManager != null) {
			int firstVisibleItem;
			firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION (-1) means no row is fully visible; 0 is stored instead.
			if (firstVisibleItem == RecyclerView.NO_POSITION) {
				firstVisibleItem = 0;
			}

			// The per-activity file from getPreferences, separate from getModePreferences where the
			// modes live; refreshTrackList reads "listIndex" back from here.
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/** Returns true if the audio service is active and using a playlist. */
	private boolean isPlayingPlaylist() {
		return (this.audioService != null && this.playlist != null &&
			playlist.isSameAs(this.audioService.getPlaylist()));
	}

	/**
	 * Before the menu exists the request is remembered, and onCreateOptionsMenu shows it once
	 * refreshMenuItem is set.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
			startProgressWhenReady = false;
		}
		else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Always clears the deferred flag, even without a menu item.
	 */
	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * WRITE_SETTINGS cannot be requested at runtime, so the user is sent to the system screen.
	 * Request code 50 is matched in onActivityResult, which re-enters requestSetPermissionAndApply
	 * with the stored type and index. The negative button, any other button and cancel all clear
	 * the pending pair.
	 */
	private void requestWriteSettingsPermission(final int type, final int itemIndex) {
		this.pendingPermissionRequest = type;
		this.pendingItemIndex = itemIndex;

		showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialogInterface, final int whichButton) {
				switch (whichButton) {
					case DialogInterface.BUTTON_NEGATIVE:
						// Do nothing
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						// Must go to the system write settings activity to set the permission manually
						final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The URI must carry this app's package name so the screen opens for this
						// app.
						intent.setData(Uri.parse("package:ma.zakdevlo.santanaluan.musicas"));
						startActivityForResult(intent, 50);
						break;
					default:
						pendingPermissionRequest = -1;
						pendingItemIndex = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * A null TelephonyManager counts as having telephony; only PHONE_TYPE_NONE reports a device
	 * without a phone radio.
	 */
	private boolean hasTelephony() {
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks in order: external storage mounted, a playlist, a valid index, a track that is not a
	 * live stream, and a phone radio when the type is TYPE_RINGTONE. Each failure shows a long
	 * toast; the work itself is done by SetRingtoneService. ringtoneType is a RingtoneManager
	 * constant.
	 */
	private void setRingtoneFromTrack(final int itemIndex, final int ringtoneType) {
		// Can we modify system settings
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				final AudioItem item = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
				if (item != null) {
					if (!item.streamType.isLive()) {
						if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
							final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
							startService(serviceIntent);
						}
						else {
							Toast.makeText(Audio562247.this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(Audio562247.this,
							Audio562247.this.getString(R.string.unable_to_set_live_stream, getTypeLabel(ringtoneType)),
							Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(Audio562247.this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(Audio562247.this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(Audio562247.this,
				Audio562247.this.getString(R.string.unable_to_set_no_external_storage, getTypeLabel(ringtoneType)),
				Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * valueOf never returns null and throws for a null or unknown name, so the fallback below runs
	 * only when prefs is null. An absent key gives OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode mode = null;

		final SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			final String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			mode = Playlist.RepeatMode.valueOf(modeName);
		}

		// If no saved value use the playlist/service setting or default to off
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
	 * An absent key gives SEQUENTIAL; as in getRepeatMode, the fallback runs only when prefs is
	 * null.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = null;

		final SharedPreferences prefs = getModePreferences();
		if (prefs != null) {
			final String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			mode = Playlist.ShuffleMode.valueOf(modeName);
		}

		// If no saved value use the playlist/service setting or default to sequential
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
	 * Hands the given playlist to the audio service, keeping the service's current track
	 */
	private void mergeServicePlaylist(final Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareMerge();
				// Preserve the current track in case it's different than what the playlist has
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int trackIndex = servicePlaylist.getCurrentIndex();
					if (trackIndex == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
						final AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							trackIndex = newPlaylist.indexOf(audioItem);
							if (trackIndex == -1) {
								trackIndex = newPlaylist.indexOfUri(audioItem.uri);
							}
						}
						else {
							trackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(trackIndex)) {
						newPlaylist.setCurrentIndex(trackIndex);
					}
				}
				// The new list takes over the service's player state, so a playing or paused
				// service is not shown as stopped after the swap.
				newPlaylist.playbackState = audioService.getState();
			}
			// Reached when the service has no playlist or the early return above was not taken.
			// startPosition 0 makes the next play begin at the start of the track.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	// The audio service to use for playback
	private AudioService audioService;

	/**
	 * Runs once binding completes. The UI is refreshed first so the controls match the service
	 * before the playlists are reconciled below.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override public void onServiceConnected(ComponentName className, final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;

			// Update the UI based on the new state
			refreshPlaybackState();
			// A paused service on this playlist is shown by blinking the current time, as the
			// Paused broadcast does.
			if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the service is not using a playlist or it references a different one, replace it
			if (playlist != null && audioService != null) {
				final Playlist servicePlaylist = audioService.getPlaylist();
				// An empty service takes this activity's list. A service already on the same
				// playlist is adopted instead, so the activity, the adapter and the service share
				// one Playlist object. A service on some other playlist is not touched here.
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					// Replace service playlist with the loaded playlist
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoResume(false);
				}
				else if (playlist.isSameAs(servicePlaylist)) {
					playlist = servicePlaylist;
					audioService.startPosition = 0;
					audioService.setAutoResume(false);

					// Update the track list adapter to use the service playlist
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (adapter != null) {
						adapter.setPlaylist(servicePlaylist);
					}
				}

				// Start playing the current selected track if auto play was requested
				if (autoPlayTrack >= 0) {
					// Unlike refreshTrackList, this path starts the requested track without
					// checking whether the service is stopped or paused. Whichever of the two
					// paths first sees both a playlist and a service consumes the request.
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Update the shuffle and repeat indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

	/**
	 * Moves the playlist's current index first, then plays the adapter item at that position.
	 * Without an adapter item or a service only the index moves. The service is given this
	 * playlist on every call; it is bound with the same play intent when not yet bound, and the UI
	 * is refreshed at once when already bound.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		final PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
		final AudioItem item = (adapter != null ? adapter.getItem(position) : null);

		if (item != null && audioService != null) {
			// Make sure we are using the current playlist
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setAutoResume(false);

			final Intent intent = new Intent(audioService.getPlayAction(), null,
				this, audioService.getClass());
			intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TRACK_INDEX", position);
			startService(intent);

			// Set this on start since previous might have been a media library track
			this.trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackState();
			}
		}
	}

	@Override
	public void onTrackSelected(final int position) {
		// Ignore any click event for a non-existent track (e.g. during a playlist refresh or error)
		if (position < 0) {
			return;
		}

		playTrack(position);

		// Analytics event name and title
		getEventName();
		this.getActivityTitleForAnalytics();
	}

	/**
	 * The current cache is set before this activity's cache file is merged into it.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override public void onServiceConnected(final ComponentName className, final IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;

			audioCacheService.setCurrentCache("audio_cache.dat");
			audioCacheService.mergeCache("Audio562247_cache.dat");
			syncCache();
		}

		@Override public void onServiceDisconnected(final ComponentName className) {
			cacheBound = false;
			cacheLoader = null;
		}
	};

	/**
	 * Receiver for cache service status events being broadcast to all activities
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(final Context context, final Intent intent) {
			syncCache();
		}
	}

	/**
	 * Reconciles the cache entries of the playlist with their files and the player, replacing a
	 * sync that still runs.
	 */
	private void syncCache() {
		if (syncTask != null) {
			syncTask.cancel(true);
		}
		syncTask = new SyncCacheTask();
		syncTask.activity = this;
		syncTask.execute();
	}

	/**
	 * Receiver for audio service events being broadcast to all activities
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Ignore if we're not playing playlist content
			if (!isPlayingPlaylist()) {
				return;
			}

			if ("ma.zakdevlo.santanaluan.musicas.broadcast.STATE_CHANGED".equals(action)) {
				// Update the UI to reflect the new audio state change
				final String stateValue = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.STATE");
				intent.getIntExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);

				// valueOf throws for a null or unknown name, so the service must send the exact
				// name of a PlaybackState constant.
				switch (AudioService.PlaybackState.valueOf(stateValue)) {
					case Preparing:
						// Update to set the track title if has changed or previous was a bad track name
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}

						// Update the media button state (play/pause with icon)
						updatePlayControls(true);

						// Switch from flashing time to regular non-blinking
						stopBlinking();

						// Reset the time slider and time view
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						break;
					case Playing:
						// Update the media button state (play/pause with icon)
						refreshPlaybackState();
						updatePlayControls(true);

						// Switch from flashing time to regular non-blinking
						stopBlinking();

						break;
					case Paused:
						// Update the media button state (play/pause with icon)
						updatePlayControls(false);

						// Switch from regular non-blinking time to flashing
						startBlinking();

						break;
					case Stopped:
						// Reset the time slider and time view
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}

						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");

						// Update the media button state (play/pause with icon)
						updatePlayControls(false);

						// Switch from flashing time to regular non-blinking
						stopBlinking();

						// Clear the title unless it shows the default text
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					default:
						break;
				}

				// Update the UI for the individual track items
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
			else if ("ma.zakdevlo.santanaluan.musicas.broadcast.POSITION_CHANGED".equals(action)) {
				// Update the slider and time text view
				if (seekBar != null) {
					// A broadcast without the extra moves the slider to 0.
					final int seekPosition = intent.getIntExtra("ma.zakdevlo.santanaluan.musicas.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormatter.format(seekPosition));
				}
			}
			else if ("ma.zakdevlo.santanaluan.musicas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Update now playing track title
				String text = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.NOW_PLAYING_TEXT");
				// An empty or absent text shows the no_track string instead.
				if (text != null && text.length() != 0) {
					// Clear the text if playback stopped and the status isn't the default text
					if (audioService != null) {
						if (audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null && !statusText.equals(getString(R.string.no_track))) {
							text = "";
						}
					}
				}
				else {
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
			}
			else if (!"ma.zakdevlo.santanaluan.musicas.broadcast.TRACK_CHANGED".equals(action)
				&& "ma.zakdevlo.santanaluan.musicas.broadcast.ERROR".equals(action)) {
				// Show the error message as the status
				final String message = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.ERROR_MESSAGE");
				if (message != null) {
					setTrackTitle(message);
				}
			}
		}
	}


	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!"ma.zakdevlo.santanaluan.musicas.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"ma.zakdevlo.santanaluan.musicas.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if ("ma.zakdevlo.santanaluan.musicas.Audio562247.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Use the persisted shuffle and repeat modes
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// Must be evaluated before playlist is replaced below: it tells whether the
				// service was on the old list, or had none.
				final boolean isPlaying = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				final Playlist result = Audio562247_PlaylistManager.getLoadedPlaylist();
				if (result != null) {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Replace the playlist of the current service
					mergeServicePlaylist(playlist);

					// Reload the track list adapter
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					savePlaylist();

					// Continue playing if already was
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Get the service playback state back up to date with current track if service active
					refreshPlaybackState();
					if (audioService != null && isPlayingPlaylist() &&
						audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
			}
			else if ("ma.zakdevlo.santanaluan.musicas.Audio562247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// The saved playlist is missing or is too old, re-run expander to regenerate it
				expandPlaylist();
			}
			else if ("ma.zakdevlo.santanaluan.musicas.Audio562247.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Use the persisted shuffle and repeat modes
				final Playlist.RepeatMode repeatMode = getRepeatMode();
				final Playlist.ShuffleMode shuffleMode = getShuffleMode();

				final boolean isPlaying = (audioService != null &&
					(audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));

				// Unlike the LOADED branch this one does not call savePlaylist, because
				// expandPlaylist already set SAVE_AFTER_EXPANDING on its request.
				final Playlist result = Audio562247_PlaylistManager.getLoadedPlaylist();
				if (result != null) {
					playlist = result;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Replace the playlist of the current service
					mergeServicePlaylist(playlist);

					// Reload the track list adapter
					refreshTrackList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());

					// Continue playing if already was
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Runs even when no playlist came back, so every EXPANDED reply ends the refresh
				// progress.
				hideRefreshProgress();
			}
			else if ("ma.zakdevlo.santanaluan.musicas.Audio562247.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("ma.zakdevlo.santanaluan.musicas.Audio562247.PlaylistManager.broadcast.ERROR".equals(action)) {
				final String statusString = intent.getStringExtra(
					"ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					// valueOf throws IllegalArgumentException for a name that is not a
					// PlaylistStatus constant. Only ERROR_EXPANDING ends the refresh progress,
					// since the progress is only started for an expansion.
					final PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_SAVING:
							break;
						case ERROR_LOADING:
							break;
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


	/**
	 * Synchronizes the cache with the service and playlist status
	 */
	final class SyncCacheTask extends AsyncTask {
		Audio562247 activity;

		@Override
		protected Object doInBackground(final Object[] args) {
			boolean updated = false;

			if (activity.playlist != null && activity.audioCacheService != null) {
				// Refresh the cached file status
				final boolean isCachingEnabled = NetworkChecker.isCachingAllowed();
				final boolean isStartDownloadEnabled = NetworkChecker.isDownloadAllowed();

				if (activity.audioService != null) {
					final boolean isSamePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					// When the service plays some other playlist, the comparison item is
					// AudioItem.empty(); the status mirroring below is also gated on
					// isSamePlaylist.
					final AudioItem currentItem = (isSamePlaylist ? activity.audioService.getCurrentItem() :
						AudioItem.empty());
					final int count = activity.playlist.size();
					// isCancelled is checked on each item, so the cancel in onStop ends the loop
					// early.
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;
							final boolean wasCurrent = item.isSameAs(currentItem);

							// If item is being tracked, see if there was any change
							if (activity.audioCacheService.isTracked(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// Item is flagged, clear the flag if its file is gone
									if (!isCachingEnabled || activity.audioCacheService == null ||
										cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
										!new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// Clear the flag or status if file no longer exists in the filesystem
									if (isCachingEnabled && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										// Reset the item's cache status
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									updated = true;
								}

								final CacheItem.Status status = cacheItem.status;
								// Queued downloads start only when NetworkChecker allows
								// downloads, and only for remote tracks that are not live streams.
								if (isStartDownloadEnabled && status == CacheItem.Status.QUEUED) {
									// Start the queued download of a remote, non-live track
									if (item.isDownloadable() && !item.streamType.isLive()) {
										activity.audioCacheService.downloadAudio(item.uri);
									}
								}
								else if (status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) {
									// A PLAYING or STREAMING status left on a track the service is
									// no longer on is reset to STOPPED.
									if (!isSamePlaylist || !wasCurrent) {
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
										updated = true;
									}
								}
							}

							// Update cache status if this is the current track
							if (isSamePlaylist && wasCurrent) {
								// Set the status to match the audio service player state
								if (activity.audioService.isPlaying()) {
									// STREAMING when the service reports streaming, PLAYING
									// otherwise. A paused service gets PAUSED below; any other
									// state leaves the stored status unchanged.
									activity.audioCacheService.setItemStatus(uri,
										(activity.audioService.isStreaming() ?
											CacheItem.Status.STREAMING :
											CacheItem.Status.PLAYING));
									updated = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
									updated = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the cached-file flags are reconciled; play
					// statuses and queued downloads are left alone.
					final int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.uri;

							// If item is being tracked, see if there was any change
							if (activity.audioCacheService.isTracked(uri)) {
								final CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
								if (cacheItem.cached) {
									// Item is flagged, clear the flag if its file is gone
									if (!isCachingEnabled || activity.audioCacheService == null ||
										cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
										!new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setItemFlag(uri, false);
										updated = true;
									}
								}
								else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
									// Clear the flag or status if file no longer exists in the filesystem
									if (isCachingEnabled && activity.audioCacheService != null &&
										cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
										new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists()) {
										activity.audioCacheService.setItemFlag(uri, true);
									}
									else {
										// Reset the item's cache status
										activity.audioCacheService.setItemStatus(uri, CacheItem.Status.NONE);
									}
									updated = true;
								}
							}
						}
					}
				}
			}

			// The task is raw-typed; onPostExecute casts the result back to Boolean.
			return updated;
		}

		@Override protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Object result) {
			// A cancelled task never refreshes the list, and rows are redrawn only when some cache
			// status changed.
			if (!isCancelled()) {
				final Boolean updated = (Boolean) result;
				if (updated.booleanValue()) {
					// Update the UI for the individual track items
					final RecyclerView recyclerView = this.activity.recyclerView;
					if (recyclerView != null) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return this.getString(R.string.Audio562247_activity_title);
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
	protected boolean isParentReachable() {
		return themeHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Updates the color of the various fields in the controls panel
	 */
	private void applyToolbarColors(int accentColor) {
		// Compute auto color if necessary otherwise reset with preferred
		if (accentColor == -1) {
			// Set using the toolbar theme's color
			final int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (styleId != 0) {
				this.activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, styleId));
			}
		}
		else {
			this.activeColor = accentColor;
		}

		this.inactiveColor = this.activeColor;

		// Compute a more subtle color (inactive) based on toolbar theme default
		final int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (styleId != 0) {
			this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleId), this.activeColor);
		}

		// Update the player title and current time colors, etc.
		final ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(this.activeColor);
		}

		final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(this.activeColor);
		}

		final ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}

		final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(this.activeColor);
		}
	}

	/**
	 * Sets the controls panel background to the toolbar swatch color
	 */
	@Override
	protected void onToolbarSwatchReady(final int swatchColor, final int accentColor) {
		// -1 means no swatch: the background is left alone but the colors are still applied.
		if (swatchColor != -1) {
			this.toolbarColor = swatchColor;

			// Update the media controls background
			final LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
			if (controls != null) {
				controls.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(accentColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the local broadcast manager instance
		this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

		this.setToolbarTitle(R.string.Audio562247_activity_title);

		final ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
		if (musicControls != null) {
			musicControls.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps its own root id instead of taking the stub's
			// id.
			musicControls.setInflatedId(View.NO_ID);
			if (musicControls.inflate() == null) {
				musicControls.setVisibility(View.GONE);
			}
		}

		// Support custom controls (play, pause, stop, etc.)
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
		final ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Enable the indicator buttons
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Set up the track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// R.id.recycler must exist in audio_main, since recyclerView is used without a null check
		// here, in playTrack and in the receivers.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (this.accentColor == -1) {
			this.accentColor = ColorResolver.resolve(this);
		}

		// Initialize member variables with defaults
		boolean restoredShowingTrackInfo = false;

		// Restore saved instance state if there is any
		if (savedInstanceState != null) {
			// Restored before the playlist load below, because a showing or pending track info
			// dialog changes the max age passed to loadPlaylist.
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// The key "LastBad7Html" must match the one written in onSaveInstanceState.
			this.lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
			this.pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackInfoItem != null) {
				restoredShowingTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			this.statusText = savedInstanceState.getString("StatusText");
			if (this.statusText != null) {
				this.setTrackTitle(this.statusText);
			}
			this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = this.getIntent();
		if (intent != null) {
			// Track to start playing automatically, if any
			this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

			intent.getBooleanExtra("fromNotification", false);
		}

		// autoPlayPending always starts false here; a requested track is carried only by
		// autoPlayTrack.
		this.autoPlayPending = false;

		// Check if the playlist manager is currently loading or expanding a playlist
		if (!Audio562247_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check if we have an updatable playlist
			this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio562247_track_types,
				R.array.Audio562247_track_files);
			if (this.playlistExpandable) {
				// Refresh button available to refresh the playlist
				this.needRefreshAction = true;

				// Need to load the existing playlist first to see if it needs to be refreshed
				this.loadPlaylist(!showingTrackInfo && !restoredShowingTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// Build the playlist directly from the track resources
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio562247/playlist_1002913_532887_562247";
				final Playlist.PlaylistExpander resourceExpander = expander.fromResources(this,
					R.array.Audio562247_track_files,
					R.array.Audio562247_track_titles,
					R.array.Audio562247_track_descriptions,
					R.array.Audio562247_track_types);
				resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
				resourceExpander.shuffleMode = this.getShuffleMode();
				resourceExpander.repeatMode = this.getRepeatMode();
				resourceExpander.ownerClassName = this.getClass().getName();
				playlist = resourceExpander.build();
				this.refreshTrackList();
			}
		}
		else {
			// Activity recreated while the service is still loading the playlist
			if (savedInstanceState == null) {
				// No saved state was restored, so the flags are derived from the track resources
				// as in the other branch; with a saved state the restored values are kept.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio562247_track_types,
					R.array.Audio562247_track_files);
			}

			// If expanding, show the refresh progress
			if (Audio562247_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Let the hardware volume buttons control the music stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Get the start display rotation
		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
			getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}

		// Set the toolbar color using the theme's default colors
		this.applyToolbarColors(-1);
	}

	/**
	 * Code 50 comes from requestWriteSettingsPermission. With the permission now granted,
	 * requestSetPermissionAndApply runs again with the stored pair and may still ask for storage
	 * permission; without it the pair is cleared.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingItemIndex != -1) {
					requestSetPermissionAndApply(pendingPermissionRequest, pendingItemIndex);
				}
			}
			else {
				pendingPermissionRequest = -1;
				pendingItemIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Request codes 1, 2 and 3 come from requestSetPermissionAndApply and map to the ringtone,
	 * notification and alarm types. An empty grantResults counts as refused. The pending pair is
	 * cleared after every result, including codes handed to super.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[],
										   final int[] grantResults) {
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		pendingPermissionRequest = -1;
		pendingItemIndex = -1;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the list position as the activity leaves the foreground, so the next
		// refreshTrackList scrolls back to it.
		savePlaylistState();

		this.retainingInstance = false;
	}

	/**
	 * Save fields that should be persisted between activity switches or restarts.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		// Keys written here must match those read in onCreate.
		outState.putString("LastBad7Html", lastFailedStreamUri);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read from the live dialog only while it is showing; otherwise no key is
		// written and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		this.retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(final View view) {
		if (view != null) {
			final int id = view.getId();

			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					// With no playlist the service is asked for track 0.
					final int trackIndex = (playlist != null ? playlist.getCurrentIndex() : 0);

					final Intent intent = new Intent(audioService.getPlayAction(), null,
						this, audioService.getClass());
					intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);
					this.startService(intent);

					// Analytics event name and title
					getEventName();
					this.getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getPauseAction(), null,
						this, audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.stop) {
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					this.startService(intent);
				}
			}
			else if (id == R.id.prev) {
				// Go back to the previous track in the service unless not playing the playlist
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getPrevAction(), null,
						this, audioService.getClass());
					this.startService(intent);
				}
				else {
					// Just move the playlist's current track back
					if (playlist != null) {
						playlist.previous();
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
				// Skip to the next track in the service unless not playing the playlist
				if (isPlayingPlaylist()) {
					final Intent intent = new Intent(audioService.getNextAction(), null,
						this, audioService.getClass());
					this.startService(intent);
				}
				else {
					// Just move the playlist's current track forward
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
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
				// The toggle is based on the saved mode, not on the playlist's field.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else {
					setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat) {
				// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
				final Playlist.RepeatMode mode = getRepeatMode();
					switch (mode) {
						case OFF:
							// Currently off so repeat the current track
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							// Currently looping one track, so continue repeating all
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							// Currently looping all, so turn if off
							setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuOption) {
			final MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				// Always show the share button in the action bar
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else {
			menu.removeItem(R.id.share);
		}

		// refreshMenuItem is cached only when the refresh action is kept, so showRefreshProgress
		// defers while it is null; a request made before the menu existed is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Each entry's group id is the action and its item id the track position;
	 * onContextItemSelected decodes both. Groups: 6 track info, 14 play, 15 resume, 16 pause,
	 * 17 stop, 18 rewind, 11 download and play, 12 download, 13 cancel download, 19 delete
	 * download, 1 ringtone, 2 notification sound, 3 alarm, 4 share. Each player and download entry
	 * shows only where its handler acts. The ringtone entry needs a phone radio as well as its flag.
	 */
	@Override
	public void onCreateTrackContextMenu(final ContextMenu menu, final int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			// Set the context menu header and type
			final AudioItem trackItem = playlist.getItem(position);
			if (trackItem != null) {
				menu.setHeaderTitle(trackItem.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The player entries act on the track the service holds from this playlist
			if (audioService != null) {
				final boolean current = isPlayingPlaylist() && playlist.isCurrentTrack(position) && !audioService.isStopped();
				if (!current) {
					menu.add(14, position, 0, R.string.audio_context_menu_play);
				}
				else if (audioService.isPaused()) {
					menu.add(15, position, 0, R.string.audio_context_menu_resume);
				}
				if (current && audioService.isPlaying()) {
					menu.add(16, position, 0, R.string.audio_context_menu_pause);
				}
				if (current) {
					menu.add(17, position, 0, R.string.audio_context_menu_stop);
					menu.add(18, position, 0, R.string.audio_context_menu_rewind);
				}
			}

			// The download entries follow the cache's state of a downloadable track
			if (trackItem != null && trackItem.isDownloadable()) {
				final CacheItem cacheItem = (audioCacheService != null ? audioCacheService.getCacheItem(trackItem.uri) :
					CacheItem.empty());
				if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				}
				else if (cacheItem.cached) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				}
				else {
					menu.add(11, position, 0, R.string.audio_context_menu_play_after_download);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}

			if (ringtoneMenuEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.shuffle_mode_off:
				// The shuffle items leave handled false, so the item still goes to super and its
				// result is returned.
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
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
			case R.id.goto_current_track:
				handled = true;
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				break;
			case R.id.refresh:
				// Save the current list position
				savePlaylistState();

				// Refresh by expanding the playlist again
				expandPlaylist();

				// Analytics event name and title
				getEventName();
				this.getActivityTitleForAnalytics();

				handled = true;
				break;
			case R.id.share:
				// Text comes from the service when it is prepared, else from the playlist's
				// current item; when both give nothing a generic listening_to text is used.
				String text = "";
				if (audioService != null && audioService.hasTrack()) {
					// Build the text from the service's now playing text and item
					final String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
						text = getString(R.string.listening_to, trackTitle);
					}
					final AudioItem audioItem = audioService.getCurrentItem();
					if (audioItem != null && audioItem.hasShareableUri()) {
						if (text.length() > 0) {
							text += " ";
						}
						text += audioItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					text = buildNowPlayingText(playlist.getCurrentItem());
				}

				if (text.length() == 0) {
					text = getString(R.string.listening_to, ColorResolver.getLabel(this, accentColor));
				}

				// Sets up the share intent to use the player's current now playing track name
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, text);
				this.startActivity(shareIntent);

				handled = true;
				break;
			case R.id.stop:
				// Stop playback
				if (audioService != null) {
					final Intent intent = new Intent(audioService.getStopAction(), null,
						this, audioService.getClass());
					this.startService(intent);
				}

				handled = true;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			else {
				return false;
			}
		}
		else {
			return true;
		}
	}

	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id carries the track position set in onCreateTrackContextMenu; -1 is left to
		// super.
		final int itemIndex = item.getItemId();
		if (itemIndex == -1) {
			return super.onContextItemSelected(item);
		}

		// Group ids 1 to 3 are also the pending request type used for permissions. Cases that
		// break reach the analytics calls at the end; the others return directly.
		final int menuType = item.getGroupId();
		switch (menuType) {
			case 1:
				if (ringtoneMenuEnabled) {
					if (canWriteSettings()) {
						requestSetPermissionAndApply(1, itemIndex);
					}
					else {
						requestWriteSettingsPermission(1, itemIndex);
					}
				}
				return true;
			case 2:
				if (notificationMenuEnabled) {
					if (canWriteSettings()) {
						requestSetPermissionAndApply(2, itemIndex);
					}
					else {
						requestWriteSettingsPermission(2, itemIndex);
					}
				}
				return true;
			case 3:
				if (alarmMenuEnabled) {
					if (canWriteSettings()) {
						requestSetPermissionAndApply(3, itemIndex);
					}
					else {
						requestWriteSettingsPermission(3, itemIndex);
					}
				}
				return true;
			case 4:
				if (shareMenuEnabled) {
					Intent shareIntent = null;

					if (playlist != null) {
						final AudioItem shareItem = playlist.getItem(itemIndex);
						if (shareItem != null) {
							// Sets up the share intent to use the audio item's now playing text
							String text = buildNowPlayingText(shareItem);

							// Fall back to generic message if resulting string is empty
							if (text.length() == 0) {
								text = getString(R.string.listening_to,
									ColorResolver.getLabel(this, accentColor));
							}

							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}

					if (shareIntent != null) {
						this.startActivity(shareIntent);
					}
				}
				return true;
			case 6:
				if (playlist != null) {
					final AudioItem infoItem = playlist.getItem(itemIndex);
					if (infoItem != null) {
						infoItem.streamType.isLive();
						// Open the "Getting track info" dialog, which fetches the info in the background
						pendingTrackInfoItem = infoItem;
						this.showDialog(3);
					}
				}
				return true;
			case 11: {
				if (playlist == null) {
					return true;
				}

				// Play a single remote track after caching it
				final AudioItem autoPlayItem = playlist.getItem(itemIndex);
				if (autoPlayItem == null || !autoPlayItem.isDownloadable() || autoPlayItem.streamType.isLive()) {
					return true;
				}

				// Generate a unique request id
				final int cacheRequestId = IdGenerator.nextId();

				// Get intent to start service after caching completes
				final Playlist p = playlist;
				final String title = autoPlayItem.title;
				final Intent cacheIntent = new Intent("ma.zakdevlo.santanaluan.musicas.audio.action.PLAY",
					null, this, AudioService.class);
				cacheIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TRACK_INDEX", itemIndex);
				cacheIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);
				if (p != null) {
					cacheIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYLIST_ID", p.id);
				}
				cacheIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYLIST_MANAGER_PREFIX",
					Audio562247_PlaylistManager.getActionPrefix());
				if (title != null && !title.isEmpty()) {
					cacheIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TITLE", title);
				}

				// Provide a way to reload the playlist after caching completes
				final Intent loadIntent = Audio562247_PlaylistManager.createLoadIntent(
					this, "Audio562247_playlist.json");
				final PendingIntent pendingLoadIntent = PendingIntent.getService(
					this, IdGenerator.nextId(), loadIntent, 0);
				cacheIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYLIST_LOAD_INTENT",
					pendingLoadIntent);

				final PendingIntent pendingCacheIntent = PendingIntent.getService(
					this, cacheRequestId, cacheIntent, 0);
				if (pendingCacheIntent == null) {
					Toast.makeText(this, R.string.error_unable_to_start_audio_service,
						Toast.LENGTH_LONG).show();
					return true;
				}

				// With the cache service present the download is requested directly; otherwise the
				// service is started with the URI and the autoplay PendingIntent in extras.
				if (audioCacheService != null) {
					audioCacheService.download(autoPlayItem.uri, false, true, pendingCacheIntent);
				}
				else {
					// Start the cache service and have it start the audio service after caching
					final Intent localCacheIntent = new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
					localCacheIntent.putExtra(
						"ma.zakdevlo.santanaluan.musicas.extra.FROM_URI", autoPlayItem.uri);
					localCacheIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.AUTOPLAY", true);
					localCacheIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.AUTOPLAY_INTENT", pendingCacheIntent);
					this.startService(localCacheIntent);
				}
				break;
			}
			case 12: {
				if (playlist == null) {
					return true;
				}

				// Download a specific track using cache service
				final AudioItem downloadItem = playlist.getItem(itemIndex);
				if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.streamType.isLive()) {
					return true;
				}

				if (audioCacheService != null) {
					audioCacheService.downloadAudio(downloadItem.uri);
				}
				else {
					// Trigger the cache storage service
					final Intent localCacheIntent = new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.DOWNLOAD",
						null, getApplicationContext(), AudioCacheService.class);
					localCacheIntent.putExtra(
						"ma.zakdevlo.santanaluan.musicas.extra.FROM_URI", downloadItem.uri);
					localCacheIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.AUTOPLAY", false);
					this.startService(localCacheIntent);
				}

				return true;
			}
			case 13: {
				if (playlist == null || audioCacheService == null) {
					return true;
				}

				// Cancel a download using cache service
				final AudioItem cancelItem = playlist.getItem(itemIndex);
				if (cancelItem != null) {
					audioCacheService.cancelDownload(cancelItem.uri);
				}

				return true;
			}
			case 14:
			case 15:
				// Play the selected track
				playTrack(itemIndex);
				break;
			case 16: {
				if (audioService != null && playlist != null) {
					// Pause the item if we're playing from the playlist
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						final Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
						this.startService(intent);
					}
				}
				return true;
			}
			case 17: {
				if (audioService != null && playlist != null) {
					// Stop just this item if we're playing from it
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);

						final Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
						this.startService(intent);
					}
				}
				return true;
			}
			case 18: {
				boolean changed = false;

				if (audioService != null && playlist != null) {
					// Rewind the item if we're playing it from the playlist
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(itemIndex)) {
						audioService.startPosition = 0;
						audioService.setAutoResume(false);
						audioService.seekTo(0);

						// Reset the cached playback position
						if (audioCacheService != null) {
							audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
						}

						changed = true;
					}
					else if (audioCacheService != null) {
						// A track that is not the one playing only has its stored cache position
						// reset.
						audioCacheService.setItemProgress(playlist.getItemUri(itemIndex), 0);
						changed = true;
					}

					// Update the UI for the individual track items
					if (changed) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				return true;
			}
			case 19: {
				if (playlist == null) {
					return true;
				}

				// Remove any cached and downloaded items using cache service
				final AudioItem deleteItem = playlist.getItem(itemIndex);
				if (deleteItem == null) {
					return true;
				}

				if (audioCacheService != null) {
					audioCacheService.deleteCache(deleteItem.uri);
				}
				else {
					// Trigger the cache storage service
					final Intent localCacheIntent = new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.DELETE",
						null, getApplicationContext(), AudioCacheService.class);
					localCacheIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.FROM_URI", deleteItem.uri);
					this.startService(localCacheIntent);
				}

				return true;
			}
			default:
				return super.onContextItemSelected(item);
		}

		// Analytics event name and title
		getEventName();
		this.getActivityTitleForAnalytics();
		return true;
	}

	/**
	 * Managed dialogs: id 2 is the track info view, id 3 the "getting track info" progress.
	 * onCreateDialog runs once per id until removeDialog, while onPrepareDialog runs on every
	 * showDialog.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {
		switch (id) {
			case 2:
				// Inflate the track info layout used by the dialog
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(final DialogInterface dialog, final int whichButton) {
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(final DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Acts only while a task is running; showTrackInfo clears trackInfoTask
						// first, so a late cancel does nothing.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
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
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				if (showingTrackInfo) {
					if (trackInfoView != null) {
						// Each field fills from its trackInfo string; an empty one hides its
						// heading, divider line and text.
						TextView txtTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
						if (txtTitle != null) {
							if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
								txtTitle.setText(trackInfoTitle);
							}
							else {
								txtTitle.setText(getString(R.string.track_has_no_title));
							}
						}

						// Update artist info fields
						View lblArtist = trackInfoView.findViewById(R.id.artist_heading);
						View lineArtist = trackInfoView.findViewById(R.id.artist_line);
						TextView txtArtist = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
							if (lblArtist != null) {
								lblArtist.setVisibility(View.VISIBLE);
							}
							if (lineArtist != null) {
								lineArtist.setVisibility(View.VISIBLE);
							}
							if (txtArtist != null) {
								txtArtist.setText(trackInfoArtist);
								txtArtist.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (lblArtist != null) {
								lblArtist.setVisibility(View.GONE);
							}
							if (lineArtist != null) {
								lineArtist.setVisibility(View.GONE);
							}
							if (txtArtist != null) {
								txtArtist.setVisibility(View.GONE);
							}
						}

						// Update album info fields
						View lblAlbum = trackInfoView.findViewById(R.id.album_heading);
						View lineAlbum = trackInfoView.findViewById(R.id.album_line);
						TextView txtAlbum = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
							if (lblAlbum != null) {
								lblAlbum.setVisibility(View.VISIBLE);
							}
							if (lineAlbum != null) {
								lineAlbum.setVisibility(View.VISIBLE);
							}
							if (txtAlbum != null) {
								txtAlbum.setText(trackInfoAlbum);
								txtAlbum.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (lblAlbum != null) {
								lblAlbum.setVisibility(View.GONE);
							}
							if (lineAlbum != null) {
								lineAlbum.setVisibility(View.GONE);
							}
							if (txtAlbum != null) {
								txtAlbum.setVisibility(View.GONE);
							}
						}

						// Update year info fields
						View lblYear = trackInfoView.findViewById(R.id.year_heading);
						View lineYear = trackInfoView.findViewById(R.id.year_line);
						TextView txtYear = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0) {
							if (lblYear != null) {
								lblYear.setVisibility(View.VISIBLE);
							}
							if (lineYear != null) {
								lineYear.setVisibility(View.VISIBLE);
							}
							if (txtYear != null) {
								txtYear.setText(trackInfoYear);
								txtYear.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (lblYear != null) {
								lblYear.setVisibility(View.GONE);
							}
							if (lineYear != null) {
								lineYear.setVisibility(View.GONE);
							}
							if (txtYear != null) {
								txtYear.setVisibility(View.GONE);
							}
						}

						// Update shoutcast info fields
						View lblShoutcast = trackInfoView.findViewById(R.id.shoutcast_heading);
						View lineShoutcast = trackInfoView.findViewById(R.id.shoutcast_line);
						TextView txtShoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
							if (lblShoutcast != null) {
								lblShoutcast.setVisibility(View.VISIBLE);
							}
							if (lineShoutcast != null) {
								lineShoutcast.setVisibility(View.VISIBLE);
							}
							if (txtShoutcast != null) {
								txtShoutcast.setText(trackInfoShoutcast);
								txtShoutcast.setVisibility(View.VISIBLE);
							}
						}
						else {
							if (lblShoutcast != null) {
								lblShoutcast.setVisibility(View.GONE);
							}
							if (lineShoutcast != null) {
								lineShoutcast.setVisibility(View.GONE);
							}
							if (txtShoutcast != null) {
								txtShoutcast.setVisibility(View.GONE);
							}
						}

						// Update generic description info fields
						View lblDescription = trackInfoView.findViewById(R.id.description_heading);
						View lineDescription = trackInfoView.findViewById(R.id.description_line);
						TextView txtDescription = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
							if (lblDescription != null) {
								lblDescription.setVisibility(View.VISIBLE);
							}
							if (lineDescription != null) {
								lineDescription.setVisibility(View.VISIBLE);
							}
							if (txtDescription != null) {
								txtDescription.setText(trackInfoDescription);
								txtDescription.setVisibility(View.VISIBLE);

								// Restore the saved scroll position
								final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null) {
									// Posted so the scroll runs after the dialog is laid out;
									// trackInfoScrollY comes from the saved state or is 0.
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
							if (lblDescription != null) {
								lblDescription.setVisibility(View.GONE);
							}
							if (lineDescription != null) {
								lineDescription.setVisibility(View.GONE);
							}
							if (txtDescription != null) {
								txtDescription.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case 3: {
				// Starts the background fetch each time dialog 3 is prepared. For live streams the
				// stream status is queried unless the URL equals lastFailedStreamUri, in which case
				// the info shows at once without status.
				final AudioItem item = pendingTrackInfoItem;
				if (item != null) {
					if (item.streamType.isLive()) {
						if (this.isNewStreamUri(item.uri)) {
							this.pendingTrackInfoItem = item;

							// Query the stream's shoutcast status in the background
							final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio562247DialogListener(this, item));
							trackInfoTask = shoutcastTask;
							shoutcastTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else {
						// Read the file's metadata in the background
						this.pendingTrackInfoItem = item;

						final TrackInfoCallback callback = new Audio562247TrackInfoCallback(this, item);

						if (item.isAsset()) {
							final AssetInfoTask assetTask = new AssetInfoTask(callback);
							trackInfoTask = assetTask;
							try {
								// Asset paths are relative to the playlist folder when one is set:
								// folder f and uri t.mp3 open "f/t.mp3"; a null or empty folder
								// leaves the uri as it is.
								String fileName = item.uri;

								// A screen brought back before its list is loaded again has no
								// folder to look in yet
								if (playlist == null) {
									throw new FileNotFoundException(fileName);
								}
								final String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									fileName = folder + "/" + fileName;
								}

								final AssetFileDescriptor fd =
									getAssets().openFd(fileName);

								assetTask.execute(new AssetFileDescriptor[]{fd});
							}
							catch (final IOException e) {
								// When the asset cannot be opened the dialog still shows, with the
								// item's own title and description and no metadata.
								e.printStackTrace();

								if (uiHandler != null) {
									uiHandler.post(new Audio562247ShowInfoRunnable(this, item));
								}
							}
						}
						else {
							final FileInfoTask fileTask = new FileInfoTask(callback);
							trackInfoTask = fileTask;
							fileTask.execute(new String[]{item.uri});
						}
					}
				}
				else {
					// With no pending item the progress dialog is removed again with a failure toast,
					// posted so it runs after the show that led here.
					if (uiHandler != null) {
						uiHandler.post(new Audio562247ErrorRunnable(this));
					}
				}
				break;
			}
		}
	}

	/**
	 * A named preferences file holding the shuffle and repeat modes, separate from the
	 * per-activity file that stores the list position.
	 */
	private SharedPreferences getModePreferences() {
		return this.getSharedPreferences("ma.zakdevlo.santanaluan.musicas.AudioActivity", Context.MODE_PRIVATE);
	}

	/** Returns true on old devices, on new devices it will only be true if user grants permission. */
	private boolean canWriteSettings() {
		boolean canWrite = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this); // API 23
		}

		return canWrite;
	}

	/**
	 * Checks the menu items matching the current shuffle and repeat modes
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// Check the current shuffle mode
		MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
		if (menuItem != null) {
			final SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int selectedMenuId = this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selectedItem = subMenu.findItem(selectedMenuId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		// Check the current repeat mode
		menuItem = menu.findItem(R.id.repeat_mode);
		if (menuItem != null) {
			final SubMenu subMenu = menuItem.getSubMenu();
			if (subMenu != null) {
				int selectedMenuId = R.id.repeat_mode_off;
				final Playlist.RepeatMode mode = this.getRepeatMode();
				switch (mode) {
					case ONE_TRACK:
						selectedMenuId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						selectedMenuId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem selectedItem = subMenu.findItem(selectedMenuId);
				if (selectedItem != null) {
					selectedItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Any other manager status, such as a load or expansion in progress, triggers nothing.
		if (this.playlistExpandable) {
			AdManager.refresh();

			// Expand again, or reload the saved playlist if it is older than one day
			final PlaylistStatus managerStatus = Audio562247_PlaylistManager.getStatus(this);
			if (managerStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (managerStatus == PlaylistStatus.SAVED) {
				this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}


	@Override
	protected void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		// Binding is requested once until onStop clears both flags.
		if (!this.serviceBound && !this.serviceBindRequested) {
			this.serviceBindRequested = true;
			Intent intent = new Intent("ma.zakdevlo.santanaluan.musicas.audio.action.START", null,
				this, AudioService.class);
			intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);
			this.bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// Create audio service notification receiver if not already registered
		if (this.audioServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.broadcast.STATE_CHANGED");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.POSITION_CHANGED");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.TRACK_CHANGED");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				// Registered on the LocalBroadcastManager, so only broadcasts sent through it
				// inside this process arrive.
				this.localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		// Create ringtone service notification receiver if not already registered
		if (this.ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.RINGTONE_SET");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				this.localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		// Create playlist download/expander receiver if not already registered
		if (this.playlistManagerReceiver == null) {
			final IntentFilter filter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.Audio562247.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.Audio562247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.Audio562247.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.Audio562247.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.Audio562247.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				this.localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		// Bind the download cache; its connection syncs the rows with it
		this.bindService(new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.START", null, this,
			AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Sync again when the cache changes a file. Its STATUS_CHANGE broadcasts are left out,
		// since the sync's own status writes send them.
		if (this.cacheServiceReceiver == null) {
			final IntentFilter filter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.LOADED");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.DELETED");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.CANCELLED");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			this.cacheServiceReceiver = new AudioCacheServiceReceiver();
			this.localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
		}

		// Restore current audio player status
		this.refreshPlaybackState();
	}

	@Override
	protected void onStop() {
		// The playlist is saved first, then the sync task is cancelled and the service unbound; a
		// started service keeps running. Receivers and cached views are nulled so onStart
		// registers and looks them up again.
		super.onStop();

		// If expandable, the playlist needs to be saved to file before shutdown
		// If it's still saving or expanding, leave as-is.
		if (this.playlistExpandable && !Audio562247_PlaylistManager.isSavingOrExpanding(this)) {
			this.savePlaylist();
		}

		// Check if the sync cache task is running
		if (this.syncTask != null) {
			this.syncTask.cancel(true);
			this.syncTask = null;
		}

		// Leave the service running in the background
		if (this.serviceBound || this.serviceBindRequested) {
			this.unbindService(audioServiceConnection);
			this.serviceBound = false;
			this.serviceBindRequested = false;
		}

		this.unbindService(cacheServiceConnection);
		this.cacheBound = false;
		if (this.cacheServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.cacheServiceReceiver);
			this.cacheServiceReceiver = null;
		}

		if (this.audioServiceReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
			this.audioServiceReceiver = null;
		}

		// Unregister the ringtone service notifications receiver
		if (this.ringtoneReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
			this.ringtoneReceiver = null;
		}

		// Unregister the playlist manager notifications receiver
		if (this.playlistManagerReceiver != null) {
			this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
			this.playlistManagerReceiver = null;
		}

		// Detach views so they can be refreshed later (from service updates)
		this.trackTitleView = null;

		this.seekBar = null;

		// Clear the refresh progress state
		this.hideRefreshProgress();
	}

	@Override
	protected void onDestroy() {
		// Stop the background track info task
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}

		this.pendingTrackInfoItem = null;
		this.audioService = null;
		this.blinker.stop();

		super.onDestroy();
	}
}
