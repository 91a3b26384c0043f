/*
 * Robolectric tests of the Audio562247 screen, driven through ScreenRig. Each test launches the
 * screen, waits for its five rows to load, and then clicks rows, buttons, menus and dialogs. It
 * checks the views and the state of AudioService or AudioCacheService that follow. The private
 * helpers wrap the rig and the screen's views so that each test reads as a series of steps, and
 * close releases the rig after every test. Most tests start by playing the second row, Sunrise.
 */
package ma.zakdevlo.santanaluan.musicas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.List;

/**
 * The fixed width and height qualifiers give every test the same layout; rotatingKeepsTheState
 * adds landscape on top of them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio562247Test {

	/**
	 * The URI of row 1; the share text and the cache lookups are keyed on it.
	 */
	private static final String SUNRISE = "http://127.0.0.1:8421/audio/sunrise.mp3";

	private ScreenRig rig;
	/**
	 * Replaced when a test relaunches the screen, and screen must then be read from it again.
	 */
	private ActivityController<Audio562247> controller;
	private Audio562247 screen;

	/**
	 * The list loads after launch, so tests wait up to 20 s for all five rows before any row or
	 * its menu is used.
	 */
	@Before
	public void open() throws Exception {
		rig = new ScreenRig();
		controller = rig.launch(Audio562247.class);
		screen = controller.get();
		assertTrue(rig.runUntil(() -> ScreenRig.rows(screen) == 5, 20000));
	}

	@After
	public void close() {
		rig.close();
	}

	private View row(final int position) {
		return rig.row(screen, position);
	}

	private View view(final int id) {
		return screen.findViewById(id);
	}

	private String text(final int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private AudioService player() {
		return rig.service(AudioService.class);
	}

	/**
	 * Returns the texts of the row's context menu entries, which tests check for presence or
	 * absence.
	 */
	private List<String> longPress(final int position) {
		return rig.longPress(screen, position);
	}

	/**
	 * entry is the string resource of the context menu entry to pick on that row.
	 */
	private void choose(final int position, final int entry) {
		rig.choose(screen, position, entry);
	}

	/**
	 * Reads a field of the most recently shown dialog, which is the track info dialog in the tests
	 * that use this helper.
	 */
	private TextView infoField(final int id) {
		return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
	}

	/**
	 * Waiting for isPlaying makes the checks that follow see a started player rather than a start
	 * still pending.
	 */
	private void playSunrise() throws InterruptedException {
		row(1).performClick();
		assertTrue(rig.runUntil(() -> player().isPlaying(), 5000));
	}

	/**
	 * Before anything plays, only play is visible and the title reads No track.
	 */
	@Test
	public void opensWithItsTitleTracksAndControls() {
		assertEquals("Santana Luan", ((AppCompatActivity) screen).getSupportActionBar().getTitle());
		final String[] titles = {"Chime", "Sunrise", "Radio Luan Live", "Episode 1", "Episode 2"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		assertEquals("No track", text(R.id.track_title));
	}

	@Test
	public void tappingATrackPlaysIt() throws Exception {
		playSunrise();
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals("Sunrise", text(R.id.track_title));
		assertTrue(row(1).isActivated());
		// Three seconds into playback the current time reads 0:03, and the total time shows a
		// three-minute track.
		rig.advance(3000);
		assertEquals("0:03", text(R.id.time_current));
		assertEquals("3:00", text(R.id.time_total));
	}

	@Test
	public void pauseNextPreviousAndSeekDriveThePlayer() throws Exception {
		playSunrise();
		view(R.id.pause).performClick();
		// rig.advance(0) comes before each state check so that the work queued by the click has
		// run.
		rig.advance(0);
		assertTrue(player().isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		// The time of a paused track blinks
		rig.advance(500);
		assertEquals(View.INVISIBLE, view(R.id.time_current).getVisibility());
		rig.advance(500);
		assertEquals(View.VISIBLE, view(R.id.time_current).getVisibility());

		// Next from Sunrise moves to row 2, the live track; previous then returns, and the wait
		// needs both playing and the Sunrise title at once.
		view(R.id.next).performClick();
		assertTrue(rig.runUntil(() -> player().isPlaying(), 5000));
		assertEquals("Radio Luan Live", text(R.id.track_title));
		view(R.id.prev).performClick();
		assertTrue(rig.runUntil(() -> player().isPlaying() && "Sunrise".equals(text(R.id.track_title)), 5000));

		final SeekBar bar = (SeekBar) view(R.id.seekbar);
		// Calls the listener directly as a drag by the user would (fromUser true), seeking to
		// 60000 ms; two more seconds of play give 62000, and the time text is only checked as
		// starting with 1:0.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 60000, true);
		rig.advance(2000);
		assertEquals(62000, player().getPosition());
		assertTrue(text(R.id.time_current).startsWith("1:0"));
	}

	@Test
	public void shuffleAndRepeatFromButtonsAndMenuStick() throws Exception {
		playSunrise();
		// One click on each indicator turns shuffle on and sets repeat to one track, each with a
		// toast naming the new mode; the menu item then switches repeat to all tracks.
		view(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		view(R.id.indicator_repeat).performClick();
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
		shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

		// The next start of the screen shows them
		controller.pause().stop().destroy();
		// After a full teardown the checked items can't come from the destroyed activity, so they
		// show the modes that were kept.
		controller = rig.launch(Audio562247.class);
		screen = controller.get();
		assertTrue(rig.runUntil(() -> ScreenRig.rows(screen) == 5, 20000));
		final Menu menu = ((Toolbar) view(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void shareSendsTheListeningToText() throws Exception {
		playSunrise();
		shadowOf(screen).clickMenuItem(R.id.share);
		// The share item starts a SEND intent whose text is the prefix, then the playing title,
		// then its URI.
		final Intent share = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to Sunrise " + SUNRISE, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoShowsTheTags() throws Exception {
		// The tags that the device reads from the file
		final DataSource file = DataSource.toDataSource(SUNRISE, new HashMap<String, String>());
		// The tags are registered under the same URI that row 1 plays, so a retriever opened on
		// that URI returns them.
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-in Players");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning Tunes");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");

		choose(1, R.string.audio_context_menu_track_info);
		// The dialog appears only after the tags are read, hence the wait on showingTrackInfo.
		assertTrue(rig.runUntil(() -> screen.showingTrackInfo, 5000));
		assertEquals("Sunrise", infoField(R.id.title_text).getText().toString());
		assertEquals("The Stand-in Players", infoField(R.id.artist_text).getText().toString());
		assertEquals("Morning Tunes", infoField(R.id.album_text).getText().toString());
		assertEquals("2024", infoField(R.id.year_text).getText().toString());
		// A file track has no stream status, so that field is hidden.
		assertEquals(View.GONE, infoField(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoOfALiveTrackShowsTheStreamStatus() throws Exception {
		// Row 2 is the live stream, whose info includes the status read from its server, so the
		// wait is longer.
		choose(2, R.string.audio_context_menu_track_info);
		assertTrue(rig.runUntil(() -> screen.showingTrackInfo, 10000));
		// The title field holds the track title and then, after a blank line, the station text, of
		// which only the start is fixed.
		assertTrue(infoField(R.id.title_text).getText().toString().startsWith("Radio Luan Live\n\nStand-in Radio - "));
		final String status = infoField(R.id.shoutcast_text).getText().toString();
		// The listener count varies, so only the fixed start and end of the status are compared.
		assertTrue(status, status.startsWith("Online\nListeners: "));
		assertTrue(status, status.endsWith("\nMax listeners: 32\nBitrate: 128 kbps"));
	}

	@Test
	public void ringtoneGoesThroughItsPermissionStepsAndSetsTheSound() throws Exception {
		// Mounted storage and a refused write-settings app op make the ringtone flow first ask for
		// the settings grant.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		choose(0, R.string.audio_context_menu_ringtone);

		// Changing system sounds: the system screen that grants it
		((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		rig.advance(0);
		// Allowing the op and returning RESULT_OK stands for the user coming back from that system
		// screen, which moves the flow on to the storage request.
		final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

		// Saving the track: the storage permission
		final String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		assertArrayEquals(storage, shadowOf(screen).getLastRequestedPermission().requestedPermissions);
		shadowOf(screen.getApplication()).grantPermissions(storage);
		// The test delivers the grant itself by calling onRequestPermissionsResult with the
		// request code the screen used.
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
			new int[]{PackageManager.PERMISSION_GRANTED});

		// Success shows as the default ringtone URI becoming set.
		assertTrue(rig.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_RINGTONE) != null, 5000));
	}

	@Test
	public void aRemoteTrackDownloadsPlaysAfterDownloadAndIsDeleted() throws Exception {
		// A download marks the cache item cached and writes a file at the cache path; deleting
		// removes both; play after download then fetches the file again before playing it.
		final AudioCacheService cache = rig.service(AudioCacheService.class);
		choose(1, R.string.audio_context_menu_download);
		assertTrue(rig.runUntil(() -> cache.getCacheItem(SUNRISE).cached, 10000));
		final File file = new File(cache.getCachePath(SUNRISE));
		assertTrue(file.exists());

		choose(1, R.string.audio_context_menu_delete_download);
		assertTrue(rig.runUntil(() -> !file.exists(), 5000));
		assertFalse(cache.getCacheItem(SUNRISE).cached);

		choose(1, R.string.audio_context_menu_play_after_download);
		assertTrue(rig.runUntil(() -> player().isPlaying(), 10000));
		assertTrue(file.exists());
		assertEquals("Sunrise", text(R.id.track_title));
	}

	@Test
	public void aDownloadIsCancelled() throws Exception {
		// A download that lasts until it is cancelled: the station's endless stream
		final AudioItem track = ScreenRig.adapter(screen).getItem(1);
		// The item's uri is changed in place, so the cache keys the download by the new uri and
		// the lookups below use track.uri rather than SUNRISE.
		track.uri = "http://127.0.0.1:8421/live";
		final AudioCacheService cache = rig.service(AudioCacheService.class);
		choose(1, R.string.audio_context_menu_download);
		assertTrue(rig.runUntil(() -> cache.getCacheItem(track.uri).status == CacheItem.Status.DOWNLOADING, 10000));
		choose(1, R.string.audio_context_menu_cancel_download);
		assertTrue(rig.runUntil(() -> cache.getCacheItem(track.uri).status == CacheItem.Status.CANCELLED, 10000));
		assertFalse(cache.getCacheItem(track.uri).cached);
		// After the cancel the item is not cached, so the row offers download again.
		assertTrue(longPress(1).contains(screen.getString(R.string.audio_context_menu_download)));
	}

	@Test
	public void rotatingKeepsTheState() throws Exception {
		playSunrise();
		view(R.id.indicator_repeat).performClick();
		// The land qualifier is added to the fixed ones, and configurationChange rebuilds the
		// activity, so screen is read from the controller again.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()).visible();
		screen = controller.get();
		assertTrue(rig.runUntil(() -> ScreenRig.rows(screen) == 5, 20000));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals("Sunrise", text(R.id.track_title));
		assertTrue(row(1).isActivated());
		// Playback, the activated row and the repeat mode set before the turn all survive the
		// rebuild.
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
	}

	@Test
	public void theInfoOfAnAssetAskedForBeforeTurningShowsWhileTheListLoadsAgain() throws Exception {
		// The rig returns the screen as it is after the turn; the info dialog for row 0, an asset,
		// must still show on it.
		screen = rig.turnWhileAnAssetsInfoIsRead(controller, 0);
		assertTrue(rig.runUntil(() -> screen.showingTrackInfo, 5000));
		assertEquals("Chime", infoField(R.id.title_text).getText().toString());
	}

	@Test
	public void theTrackMenuPausesResumesRewindsAndStopsThePlayingTrack() throws Exception {
		// The live row offers no download, even before anything plays.
		assertFalse(longPress(2).contains(screen.getString(R.string.audio_context_menu_download)));
		playSunrise();
		// Only the playing row's menu has Pause, and that row has no Play entry.
		assertFalse(longPress(0).contains(screen.getString(R.string.audio_context_menu_pause)));
		List<String> menu = longPress(1);
		assertFalse(menu.contains(screen.getString(R.string.audio_context_menu_play)));
		assertTrue(menu.contains(screen.getString(R.string.audio_context_menu_download)));

		choose(1, R.string.audio_context_menu_pause);
		rig.advance(0);
		assertTrue(player().isPaused());
		choose(1, R.string.audio_context_menu_resume);
		// Five seconds of play after the resume, so that the rewind has a position to take back to
		// under one second.
		rig.advance(5000);
		assertTrue(player().isPlaying());
		choose(1, R.string.audio_context_menu_rewind);
		rig.advance(0);
		assertTrue(player().getPosition() < 1000);
		choose(1, R.string.audio_context_menu_stop);
		rig.advance(0);
		assertTrue(player().isStopped());
		// Once stopped, the row offers Play again and no longer offers Stop.
		menu = longPress(1);
		assertTrue(menu.contains(screen.getString(R.string.audio_context_menu_play)));
		assertFalse(menu.contains(screen.getString(R.string.audio_context_menu_stop)));
	}

	@Test
	public void aLiveStatusThatCannotBeReadShowsTheInfoWithoutItAndIsNotAskedAgain() throws Exception {
		// Two failing servers: this one accepts connections but has no contexts, so its status
		// page answers 404; the other port is bound and then released, so connecting to it fails.
		final HttpServer noStatusPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		noStatusPage.start();
		final int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		final AudioItem live = ScreenRig.adapter(screen).getItem(2);
		try {
			// Both the no-page case and the unreachable case must behave the same way.
			for (final int port : new int[]{noStatusPage.getAddress().getPort(), closedPort}) {
				live.uri = "http://127.0.0.1:" + port + "/live";
				choose(2, R.string.audio_context_menu_track_info);
				assertTrue(rig.runUntil(() -> screen.showingTrackInfo, 10000));
				// Without a status, the title holds only the track title and the status field is
				// hidden.
				assertEquals("Radio Luan Live", infoField(R.id.title_text).getText().toString());
				assertEquals(View.GONE, infoField(R.id.shoutcast_text).getVisibility());
				((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				rig.advance(0);
				assertFalse(screen.showingTrackInfo);

				// Asked again, the info shows at once
				choose(2, R.string.audio_context_menu_track_info);
				// No task exists right after the menu choice: the failed lookup is not started
				// again, and the dialog shows after one pass of queued work.
				assertNull(screen.trackInfoTask);
				rig.advance(0);
				assertTrue(screen.showingTrackInfo);
				((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				rig.advance(0);
			}
		}
		finally {
			// stop(0) shuts the server down without waiting for open exchanges.
			noStatusPage.stop(0);
		}
	}

	@Test
	public void aDownloadWhoseFileIsGoneIsOfferedAgainWhenTheScreenReturns() throws Exception {
		final AudioCacheService cache = rig.service(AudioCacheService.class);
		choose(1, R.string.audio_context_menu_download);
		assertTrue(rig.runUntil(() -> cache.getCacheItem(SUNRISE).cached, 10000));
		// The file is removed behind the cache's back.
		assertTrue(new File(cache.getCachePath(SUNRISE)).delete());

		// restart() runs the same path as coming back to the screen, and it must notice the
		// missing file and clear the cached mark.
		controller.pause().stop().restart().start().resume();
		assertTrue(rig.runUntil(() -> !cache.getCacheItem(SUNRISE).cached, 5000));
		assertTrue(longPress(1).contains(screen.getString(R.string.audio_context_menu_download)));
	}

	@Test
	public void coverArtMeasuresAgainstATargetThatIsNoAncestor() {
		// fit width|height with heightRatio 0.5, measured against the recycler, a view in the
		// screen that is not an ancestor of the cover added to the content root.
		final AttributeSet attributes = Robolectric.buildAttributeSet()
			.addAttribute(R.attr.fit, "width|height")
			.addAttribute(R.attr.heightRatio, "0.5")
			.addAttribute(R.attr.ratioTarget, "@id/recycler")
			.build();
		final AspectRatioImageView cover = new AspectRatioImageView(screen, attributes);
		cover.setImageResource(R.drawable.cover_art);
		((ViewGroup) screen.findViewById(android.R.id.content)).addView(cover);
		rig.advance(ScreenRig.FRAME_MS);
		assertTrue(cover.getWidth() > 0);
		// After one frame the cover is laid out and comes out square.
		assertEquals(cover.getWidth(), cover.getHeight());
	}
}
