/*
 * Tests AudioService directly under Robolectric. The service is created, its instance taken from
 * its binder, and start intents are fed to onStartCommand by hand, with the main looper idled
 * after each one. Three tracks, one bundled asset and two remote uris, are registered with
 * ShadowMediaPlayer at 1000 ms each, so playback, track ends, repeat and shuffle all run in
 * virtual time. The broadcasts the service sends are recorded in order and checked by action
 * suffix and extras, and the last tests load a playlist the service does not hold through
 * Audio562249_PlaylistManager.
 */
package ma.zakdevlo.santanaluan.musicas;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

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

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	/**
	 * The package prefix of every action and extra name the service uses.
	 */
	private static final String P = "ma.zakdevlo.santanaluan.musicas.";
	private static final String FOLDER = "Audio562249/playlist_1002913_532887_562249";
	/**
	 * Index 0 is an asset name relative to FOLDER; the other two are remote, and the player
	 * reports them as streaming.
	 */
	private static final String[] URIS = {"chime.wav", "http://127.0.0.1:8421/audio/a.mp3", "http://127.0.0.1:8421/audio/b.mp3"};

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> broadcasts = new ArrayList<>();
	private ServiceController<AudioService> controller;
	private AudioService service;

	@Before
	public void setUp() throws Exception {
		// Every source gets a 1000 ms duration, which finishTrack's 1100 ms idle is sized to run
		// past.
		try (AssetFileDescriptor chime = context.getAssets().openFd(FOLDER + "/chime.wav")) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chime), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		for (int i = 1; i < URIS.length; i++) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[i]), new ShadowMediaPlayer.MediaInfo(1000, 0));
		}
		final IntentFilter filter = new IntentFilter();
		for (final String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(P + "broadcast." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context c, final Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
		controller = Robolectric.buildService(AudioService.class).create();
		// Binding with the START action returns a ServiceBinder, and its serviceRef holds the
		// service that the tests drive.
		service = (AudioService) ((ServiceBinder) controller.get().onBind(new Intent(P + "audio.action.START"))).serviceRef.get();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private static Playlist list(final Playlist.RepeatMode repeatMode) {
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(FOLDER, "Acoustic")
			.addTracks(URIS, new String[] {"Chime", "A", "B"}, URIS, new String[] {"asset", "file", "file"});
		// The owner class decides which activity the notification's tap opens, as the first test
		// checks.
		expander.ownerClassName = P + "Audio562249";
		expander.repeatMode = repeatMode;
		return expander.build();
	}

	private void send(final String action, final int trackIndex) {
		// An explicit intent aimed at AudioService; onStartCommand is called on the instance
		// directly, so nothing goes through the system's start queue.
		final Intent intent = new Intent(P + "audio.action." + action, null, context, AudioService.class);
		// A negative index adds no TRACK_INDEX extra, which is how PAUSE, NEXT, PREVIOUS and STOP
		// are sent.
		if (trackIndex >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		}
		service.onStartCommand(intent, 0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Plays on to the end of the current track. */
	private void finishTrack() {
		// 1100 ms is 100 ms past the 1000 ms duration of every registered source, enough for the
		// track's end to be handled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	private List<String> broadcastActions() {
		final List<String> actions = new ArrayList<>();
		for (final Intent intent : broadcasts) {
			// Strips the prefix and "broadcast.", so for example the full STATE_CHANGED action
			// becomes just STATE_CHANGED.
			actions.add(intent.getAction().substring((P + "broadcast.").length()));
		}
		return actions;
	}

	@Test
	public void playIntentPlaysTheTrackOfTheHandedList() throws Exception {
		service.setPlaylist(list(Playlist.RepeatMode.OFF));
		send("PLAY", 1);

		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("A", service.getNowPlayingText());
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		// Track 1 is remote, so it streams, and its duration is the 1000 ms registered in setUp.
		assertTrue(service.isStreaming());
		assertEquals(1000, service.getDuration());
		final List<String> actions = broadcastActions();
		assertTrue(actions.toString(), actions.containsAll(asList(
			"NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "STATE_CHANGED", "POSITION_CHANGED")));
		// Several STATE_CHANGED broadcasts may be sent; the last one must report Playing.
		assertEquals("Playing", broadcasts.get(actions.lastIndexOf("STATE_CHANGED")).getStringExtra(P + "extra.STATE"));

		final Notification notification = shadowOf(service).getLastForegroundNotification();
		assertNotNull(notification);
		// The tap must open the owner activity with fromNotification set.
		final Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(P + "Audio562249", tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("fromNotification", false));
	}

	@Test
	public void pauseNextPreviousAndStopDoWhatTheySay() {
		service.setPlaylist(list(Playlist.RepeatMode.OFF));
		send("PLAY", 0);
		assertEquals("Chime", service.getNowPlayingText());
		// Track 0 is the bundled asset, so it is not streaming.
		assertFalse(service.isStreaming());

		send("PAUSE", -1);
		assertTrue(service.isPaused());
		send("PLAY", 0);
		assertTrue(service.isPlaying());
		assertEquals("Chime", service.getNowPlayingText());

		send("NEXT", -1);
		assertEquals("A", service.getNowPlayingText());
		assertTrue(service.isPlaying());
		send("PREVIOUS", -1);
		assertEquals("Chime", service.getNowPlayingText());

		send("STOP", -1);
		assertTrue(service.isStopped());
		// Once stopped, the position reads -1 and the service has left the foreground.
		assertEquals(-1, service.getPosition());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void theEndOfATrackGoesOnByRepeatAndShuffle() {
		final Playlist all = list(Playlist.RepeatMode.ALL_TRACKS);
		service.setPlaylist(all);
		send("PLAY", 2);
		// With repeat ALL_TRACKS, the end of the last track, index 2, wraps round to index 0,
		// Chime.
		finishTrack();
		assertEquals("Chime", service.getNowPlayingText());
		assertTrue(service.isPlaying());

		// The service holds this same Playlist object, so changing its repeat mode takes effect at
		// the next end: ONE_TRACK replays Chime.
		all.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		finishTrack();
		assertEquals("Chime", service.getNowPlayingText());

		all.repeatMode = Playlist.RepeatMode.OFF;
		// The expected title is read from position 1 of the shuffled list, the one that follows
		// the current track when repeat is off.
		all.shuffle();
		final String next = all.getItem(1).title;
		finishTrack();
		assertEquals(next, service.getNowPlayingText());
		// With repeat OFF, the end of the last position stops playback and keeps index 2 as the
		// current one.
		send("PLAY", 2);
		finishTrack();
		assertTrue(service.isStopped());
		assertEquals(2, all.getCurrentIndex());
	}

	@Test
	public void aDownloadsPlayLoadsTheListItDoesNotHoldThroughItsManager() throws Exception {
		// Saves the list under the file name that the load intent names, so the manager has
		// something to load.
		new Playlist.PlaylistLoader(list(Playlist.RepeatMode.OFF)).save(context, "Audio562249_playlist.json");
		service.onStartCommand(downloadPlayIntent(2), 0, 1);

		// The service does not hold this list, so it asked Audio562249_PlaylistManager to load it;
		// that start is run by hand through onHandleIntent.
		final Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(Audio562249_PlaylistManager.class.getName(), load.getComponent().getClassName());
		Robolectric.buildService(Audio562249_PlaylistManager.class, load).create().get().onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(service.isPlaying());
		assertEquals(FOLDER, service.getPlaylist().id);
		// Playback begins at track index 2 of the loaded list.
		assertEquals(URIS[2], service.getCurrentItem().uri);
	}

	@Test
	public void aListThatFailsToLoadIsNotPlayedLater() {
		// No list file was saved in this test, so the load fails and the service broadcasts ERROR.
		service.onStartCommand(downloadPlayIntent(2), 0, 1);
		final Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		Robolectric.buildService(Audio562249_PlaylistManager.class, load).create().get().onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(broadcastActions().contains("ERROR"));

		// A list delivered after the failure must not revive the failed request: the service stays
		// stopped and holds no playlist.
		AudioService.onPlaylistLoaded(list(Playlist.RepeatMode.OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isStopped());
		assertNull(service.getPlaylist());
	}

	@Test
	public void aTrackThatCannotPlayStopsWithAnError() {
		// Makes setting track 1 as the data source throw.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[1]), new IOException("gone"));
		service.setPlaylist(list(Playlist.RepeatMode.OFF));
		send("PLAY", 1);

		assertTrue(service.isStopped());
		final List<String> actions = broadcastActions();
		assertEquals("ERROR", actions.get(actions.size() - 1));
		// ERROR must be the last broadcast, and its message must name the track's title.
		assertEquals("Unable to play A", broadcasts.get(actions.size() - 1).getStringExtra(P + "extra.ERROR_MESSAGE"));
	}

	/** The PLAY PendingIntent that the activities hand the cache for a track of Audio562249's list. */
	private Intent downloadPlayIntent(final int trackIndex) {
		final Intent intent = new Intent(P + "audio.action.PLAY", null, context, AudioService.class);
		intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
		// Player type 0, the list id and the manager's action prefix name the list to play, and
		// the PendingIntent starts its loading when the service does not hold it.
		intent.putExtra(P + "extra.PLAYER_TYPE", 0);
		intent.putExtra(P + "extra.PLAYLIST_ID", FOLDER);
		intent.putExtra(P + "extra.PLAYLIST_MANAGER_PREFIX", Audio562249_PlaylistManager.getActionPrefix());
		intent.putExtra(P + "extra.TITLE", "B");
		intent.putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, 1,
			Audio562249_PlaylistManager.createLoadIntent(context, "Audio562249_playlist.json"), 0));
		return intent;
	}
}
