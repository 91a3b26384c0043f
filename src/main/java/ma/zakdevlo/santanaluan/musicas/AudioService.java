/*
 * Plays one playlist at a time through a single MediaPlayer, driven by started-service commands
 * and by methods that bound activities call. onStartCommand routes each action. play picks a
 * track, or first asks a playlist manager to load a named list. playTrack builds a fresh player
 * and prepares it asynchronously; onPrepared then starts it and onCompletion advances. Every
 * change goes out through setState, setNowPlayingText or sendError, which broadcast locally and
 * move the notification into or out of the foreground. All state is touched on the main thread:
 * the static hooks called from worker threads post onto it before reading any field.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * The app's player. The activities bind to it, hand it their playlist and start it with PLAY,
 * PAUSE, STOP, PREVIOUS and NEXT intents; it tells them what it does through local broadcasts and
 * keeps a notification in the foreground while it plays.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * The STATE extra carries name(), which the activities read back with valueOf, so the names
	 * stay as they are.
	 */
	public enum PlaybackState { Preparing, Playing, Paused, Stopped }

	/**
	 * The shared start of every action, extra and broadcast name below.
	 */
	private static final String PREFIX = "ma.zakdevlo.santanaluan.musicas.";
	private static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	private static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	private static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_STATE = PREFIX + "extra.STATE";
	private static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	/**
	 * These five broadcasts are the service's only output to the activities, and each goes through
	 * broadcast, which adds the default category.
	 */
	private static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	/** The download cache that every screen makes current. */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	/**
	 * The channel the notification is posted on from Android O up; onCreate creates it.
	 */
	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * The running service, for the static hooks that the playlist managers call on their worker
	 * threads.
	 */
	private static volatile AudioService instance;

	/**
	 * Where the next track starts, in ms. Used once.
	 */
	public int startPosition;

	/**
	 * Bound to the main looper, so the posted hooks and the position updater run on the thread
	 * that owns all the fields below.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcastManager;
	private Playlist playlist;
	private MediaPlayer player;
	/**
	 * The track the player was last built for: play compares against it to resume instead of
	 * restarting, and playlistExpanded finds the track's new index by its URI.
	 */
	private AudioItem currentItem;
	private PlaybackState state = PlaybackState.Stopped;
	private String nowPlayingText = "";
	/**
	 * Set by playTrack: false for an asset or a downloaded file, true only when the remote source
	 * is the item's own URI.
	 */
	private boolean streaming;
	/**
	 * playTrack's copy of startPosition, which onPrepared seeks to; zero means the track starts at
	 * the beginning.
	 */
	private int preparedStartPosition;

	/**
	 * A list that a download's PLAY asked for while the service held another: its manager is
	 * loading it, and onPlaylistLoaded hands it over.
	 */
	private String pendingPlaylistId;
	/**
	 * The track to play once the pending list arrives; -1, or any index the list lacks, falls back
	 * to track 0.
	 */
	private int pendingTrackIndex;
	/**
	 * Listens for the loading manager's failure broadcasts; it is non-null only while a load waits
	 * and a manager prefix was given.
	 */
	private BroadcastReceiver loadFailureReceiver;

	/** Sends the position every second while playing. */
	private final Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Once state leaves Playing the runnable does not repost itself, so the chain ends
			// without being removed.
			if (state == PlaybackState.Playing) {
				broadcastPosition();
				handler.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * The path of an asset track inside the APK assets: under the playlist's folder, if it has one.
	 */
	static String getAssetPath(final String folder, final String uri) {
		// For example, folder "songs" and uri "a.mp3" give "songs/a.mp3"; a null or empty folder
		// gives "a.mp3".
		return (folder != null && folder.length() > 0 ? folder + "/" + uri : uri);
	}

	/**
	 * What a remote track is read from: its downloaded file when the current download cache
	 * holds one, else its URL.
	 */
	static String getRemoteSource(final AudioItem item) {
		// With no cache map the path is empty, and the URL is used.
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
		final String path = (cacheMap != null ? cacheMap.getPath(item.uri) : "");
		// A path the cache still lists whose file is gone also falls back to the URL, so the track
		// streams instead of failing.
		return (path.length() > 0 && new File(path).isFile() ? path : item.uri);
	}

	/**
	 * A playlist manager loaded a list (on its worker thread). If a download's PLAY waits for it,
	 * the service takes it and plays the asked track.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Read once into a local, since onDestroy can clear the volatile field between the check
		// and the post.
		final AudioService service = instance;
		if (service != null && loaded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					// Skips the work if the service was destroyed, or replaced by a new one,
					// before the main thread got to it.
					if (instance == service) {
						service.playlistLoaded(loaded);
					}
				}
			});
		}
	}

	/**
	 * A playlist manager expanded a list (on its worker thread). A service that holds the same
	 * list takes the expanded one, with its current track and modes, so the new tracks play even
	 * while no activity hands it over.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		final AudioService service = instance;
		if (service != null && expanded != null) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (instance == service) {
						service.playlistExpanded(expanded);
					}
				}
			});
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Notification channels exist only from Android O; IMPORTANCE_LOW shows the notification
		// without a sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			final NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
				getString(R.string.playback_channel), NotificationManager.IMPORTANCE_LOW));
		}
		// Set last, so the static hooks never reach a service whose broadcastManager is still
		// null.
		instance = this;
	}

	@Override
	public void onDestroy() {
		// Cleared before the queue is emptied, so a hook that posts during teardown is dropped by
		// its instance check.
		instance = null;
		handler.removeCallbacksAndMessages(null);
		dropPendingLoad();
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// A null intent or an unknown action does nothing but return.
		final String action = (intent != null ? intent.getAction() : null);
		if (ACTION_PLAY.equals(action)) {
			play(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			// Pause is honoured only while playing; during Preparing it is ignored, and the track
			// still starts when ready.
			if (state == PlaybackState.Playing) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			// A stop also abandons a list still being loaded, so the list's arrival won't start
			// playback.
			dropPendingLoad();
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			// When previous or next returns false, the current track keeps going.
			if (playlist != null && playlist.previous()) {
				playTrack(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				playTrack(playlist.getCurrentIndex());
			}
		}
		// The system does not recreate the service after killing it; a new command has to start it
		// again.
		return START_NOT_STICKY;
	}

	/**
	 * Plays TRACK_INDEX (else the current track, else the first) of the list, resuming it if it
	 * is the paused track. A download's PLAY names its list: one the service does not hold is
	 * loaded first through the PLAYLIST_LOAD_INTENT.
	 */
	private void play(final Intent intent) {
		// -1 when the intent names no track.
		final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		// Loading is needed only when both the list id and its load intent came, and the service
		// holds no list or a different one.
		if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id))) {
			loadPlaylist(playlistId, index, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
				intent.getStringExtra(EXTRA_TITLE), loadIntent);
			return;
		}
		// Any direct PLAY cancels a list still being loaded for an earlier request.
		dropPendingLoad();
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		final int current = playlist.getCurrentIndex();
		// Example: index 5 on a three-track list with current 1 plays track 1; with no valid
		// current index it plays track 0.
		final int track = (playlist.isValidIndex(index) ? index : playlist.isValidIndex(current) ? current : 0);
		// The same track is not rebuilt while Preparing, Playing or Paused: Paused resumes, and
		// the other two carry on.
		if (state != PlaybackState.Stopped && AudioItem.sameTrack(currentItem, playlist.getItem(track))) {
			playlist.setCurrentIndex(track);
			if (state == PlaybackState.Paused) {
				player.start();
				setState(PlaybackState.Playing);
			}
		} else {
			playTrack(track);
		}
	}

	private void loadPlaylist(final String playlistId, final int index, final String managerPrefix,
			final String title, final PendingIntent loadIntent) {
		// An earlier wait and its receiver go first, so only the latest request can start
		// playback.
		dropPendingLoad();
		pendingPlaylistId = playlistId;
		pendingTrackIndex = index;
		if (title != null) {
			// Shows the list's title while it loads, before any track is known.
			setNowPlayingText(title);
		}
		// Without a manager prefix no failure receiver is registered, so only the list arriving,
		// another PLAY or a STOP ends the wait.
		if (managerPrefix != null) {
			loadFailureReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(final Context context, final Intent intent) {
					dropPendingLoad();
					sendError(getString(R.string.unable_to_load_playlist));
				}
			};
			final IntentFilter filter = new IntentFilter();
			filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(managerPrefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcastManager.registerReceiver(loadFailureReceiver, filter);
		}
		try {
			loadIntent.send();
		} catch (final PendingIntent.CanceledException e) {
			dropPendingLoad();
			sendError(getString(R.string.unable_to_load_playlist));
		}
	}

	/**
	 * Forgets a list being loaded for a download's PLAY: it failed to load, came, or a later
	 * request replaced it.
	 */
	private void dropPendingLoad() {
		pendingPlaylistId = null;
		if (loadFailureReceiver != null) {
			broadcastManager.unregisterReceiver(loadFailureReceiver);
			loadFailureReceiver = null;
		}
	}

	private void playlistLoaded(final Playlist loaded) {
		// A list that is not the awaited one is ignored, such as a list loaded for a request that
		// a later PLAY or a STOP replaced.
		if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
			dropPendingLoad();
			playlist = loaded;
			// An empty list is still taken, but nothing plays.
			if (loaded.size() > 0) {
				playTrack(loaded.isValidIndex(pendingTrackIndex) ? pendingTrackIndex : 0);
			}
		}
	}

	private void playlistExpanded(final Playlist expanded) {
		// playlist != expanded skips the list the service already holds; isSameAs decides whether
		// the expanded one replaces it.
		if (playlist != null && playlist != expanded && playlist.isSameAs(expanded)) {
			// Shuffle and repeat modes move over from the held list, so the switch does not reset
			// them.
			expanded.shuffleMode = playlist.shuffleMode;
			expanded.repeatMode = playlist.repeatMode;
			if (currentItem != null) {
				// Keeps the playing track current in the new list, found by URI because its index
				// may differ.
				expanded.setCurrentIndex(expanded.indexOfUri(currentItem.uri));
			}
			playlist = expanded;
		}
	}

	/**
	 * Makes the track current and starts preparing it: an asset from the APK, else its remote
	 * source (a file or a live stream).
	 */
	private void playTrack(final int index) {
		final AudioItem item = playlist.getItem(index);
		// startPosition is moved out and cleared first, so it applies to this track only, even if
		// preparing fails.
		preparedStartPosition = startPosition;
		startPosition = 0;
		// The old player is released before the new one is made, so at most one exists.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		// Sent before preparing, so the activities learn of the new track while it still loads.
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				final AssetFileDescriptor descriptor = getAssets().openFd(getAssetPath(playlist.folder, item.uri));
				try {
					// The AssetFileDescriptor overload exists only from Android N; before that,
					// the descriptor's file, offset and length point at the same bytes inside the
					// APK.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						player.setDataSource(descriptor);
					} else {
						player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
					}
				} finally {
					// MediaPlayer lets the caller close the descriptor once setDataSource returns.
					descriptor.close();
				}
				streaming = false;
			} else {
				final String source = getRemoteSource(item);
				player.setDataSource(source);
				// A downloaded file's path differs from the URI, so only a network source counts
				// as streaming.
				streaming = source.equals(item.uri);
			}
			// State goes to Preparing before prepareAsync. Its callbacks then take it to Playing,
			// or through fail to Stopped.
			setState(PlaybackState.Preparing);
			player.prepareAsync();
		} catch (final IOException | RuntimeException e) {
			e.printStackTrace();
			fail();
		}
	}

	@Override
	public void onPrepared(final MediaPlayer mediaPlayer) {
		if (preparedStartPosition > 0) {
			// The seek comes before start, so playback begins at the saved position.
			mediaPlayer.seekTo(preparedStartPosition);
		}
		mediaPlayer.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * Goes on by the list's shuffle and repeat modes, or stops at the end.
	 */
	@Override
	public void onCompletion(final MediaPlayer mediaPlayer) {
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
			playTrack(playlist.getCurrentIndex());
		} else {
			// stop also releases the player and ends the started service.
			stop();
		}
	}

	@Override
	public boolean onError(final MediaPlayer mediaPlayer, final int what, final int extra) {
		fail();
		// Returning true marks the error as handled, so MediaPlayer does not go on to call
		// onCompletion.
		return true;
	}

	/**
	 * Stops and reports the current track as unplayable. Stopped goes out first, since the
	 * activities clear the title on it and then show the error there.
	 */
	private void fail() {
		stop();
		// The message names nowPlayingText: the track's title or, without one, its URI.
		sendError(getString(R.string.unable_to_play, nowPlayingText));
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
		// Ends the started service; a bound activity still keeps it alive.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(final PlaybackState newState) {
		state = newState;
		final Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		// Sent before the foreground changes, so listeners hear of every state, Preparing
		// included.
		intent.putExtra(EXTRA_STATE, newState.name());
		// The player type extra always carries STREAM's ordinal.
		intent.putExtra(EXTRA_PLAYER_TYPE, PlayerType.STREAM.ordinal());
		broadcast(intent);

		// Removing first keeps a single position chain, however often Playing is set.
		handler.removeCallbacks(positionUpdater);
		if (newState == PlaybackState.Playing) {
			// Each Playing rebuilds the notification, so it shows the latest title and list.
			startForeground(NOTIFICATION_ID, buildNotification());
			// Runs at once: the activities get the position now, and the runnable schedules the
			// next update. Preparing falls through every branch and leaves the foreground as it
			// was.
			positionUpdater.run();
		} else if (newState == PlaybackState.Paused) {
			// While paused the notification stays, but the service leaves the foreground.
			stopForeground(false);
		} else if (newState == PlaybackState.Stopped) {
			// Stopped takes the notification away as well.
			stopForeground(true);
		}
	}

	/**
	 * Shows the track; a tap opens the activity that owns the list.
	 */
	private Notification buildNotification() {
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
			.setSmallIcon(android.R.drawable.ic_media_play)
			.setContentTitle(nowPlayingText)
			.setContentText(playlist != null ? playlist.title : null)
			.setOngoing(true);
		if (playlist != null && playlist.ownerClassName != null) {
			// The activity is named by class name, so the list decides which screen a tap returns
			// to.
			final Intent intent = new Intent().setClassName(this, playlist.ownerClassName);
			intent.putExtra("fromNotification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras; FLAG_IMMUTABLE stops whoever sends it from changing them.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		return builder.build();
	}

	private void setNowPlayingText(final String text) {
		nowPlayingText = text;
		final Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, text);
		broadcast(intent);
	}

	private void broadcastPosition() {
		final Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		intent.putExtra(EXTRA_SEEK_POSITION, getPosition());
		broadcast(intent);
	}

	private void sendError(final String message) {
		final Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	/**
	 * Every broadcast is local, in the default category the activities' filters name.
	 */
	private void broadcast(final Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}

	public PlaybackState getState() {
		return state;
	}

	public boolean hasTrack() {
		return state == PlaybackState.Playing || state == PlaybackState.Paused;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/**
	 * True while a track plays from the network, not from the APK or a downloaded file.
	 */
	public boolean isStreaming() {
		return state != PlaybackState.Stopped && streaming;
	}

	/** The position in ms, or -1 without a track. */
	public int getPosition() {
		// hasTrack guards the player, which exists while Playing or Paused; during Preparing this
		// returns -1.
		return (hasTrack() ? player.getCurrentPosition() : -1);
	}

	/** The length in ms, or -1 without a track or when unknown (a live stream). */
	public int getDuration() {
		return (hasTrack() ? player.getDuration() : -1);
	}

	public void seekTo(final int msec) {
		if (hasTrack()) {
			player.seekTo(msec);
			// Broadcast at once, so a seek shows without waiting for the next one-second update.
			broadcastPosition();
		}
	}

	public String getNowPlayingText() {
		return nowPlayingText;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(final Playlist playlist) {
		// Swaps the list without touching the player or the state; the next PLAY or advance uses
		// it.
		this.playlist = playlist;
	}

	/**
	 * Every caller passes false: a track starts at startPosition. The service keeps no stored
	 * position to resume from, so there is nothing to switch.
	 */
	public void setAutoResume(final boolean autoResume) {
	}

	public Playlist.RepeatMode getRepeatMode() {
		// Without a list the modes read as OFF and SEQUENTIAL, and setRepeatMode is ignored.
		return (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
	}

	public void setRepeatMode(final Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL);
	}

	/**
	 * The activities build their command intents from these getters, so the action strings stay
	 * private to the service.
	 */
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
}
