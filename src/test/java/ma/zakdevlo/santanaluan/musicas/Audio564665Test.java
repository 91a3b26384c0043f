/*
 * Robolectric tests of the Audio564665 screen, launched through ScreenRig and waited on until its
 * four rows load. They check its title and rows, the info dialog for an asset across a turn, and
 * the stream status of its live row. infoField reads one text field from the latest dialog.
 */
package ma.zakdevlo.santanaluan.musicas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The jobs this screen does otherwise than its twin Audio564663: its own list through its own
 * playlist manager, and track info through its own helper classes, here for its live track.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio564665Test {

	private ScreenRig rig;
	private ActivityController<Audio564665> controller;
	private Audio564665 screen;

	@Before
	public void open() throws Exception {
		rig = new ScreenRig();
		controller = rig.launch(Audio564665.class);
		screen = controller.get();
		assertTrue(rig.runUntil(() -> ScreenRig.rows(screen) == 4, 20000));
	}

	@After
	public void close() {
		rig.close();
	}

	private String infoField(final int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	@Test
	public void opensWithItsTitleAndItsPodcastExpanded() {
		assertEquals("Radio and Podcast", ((AppCompatActivity) screen).getSupportActionBar().getTitle());
		final String[] titles = {"Jingle", "Radio Luan Live", "Episode 1", "Episode 2"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) rig.row(screen, i).findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void theInfoOfAnAssetAskedForBeforeTurningShowsWhileTheListLoadsAgain() throws Exception {
		// Row 0 is an asset whose info is being read during the turn; its dialog must still show
		// on the rebuilt screen.
		screen = rig.turnWhileAnAssetsInfoIsRead(controller, 0);
		assertTrue(rig.runUntil(() -> screen.showingTrackInfo, 5000));
		assertEquals("Jingle", infoField(R.id.title_text));
	}

	@Test
	public void trackInfoOfItsLiveTrackShowsTheStreamStatus() throws Exception {
		// Here the live track is row 1, not row 2 as on Audio562247.
		rig.choose(screen, 1, R.string.audio_context_menu_track_info);
		assertTrue(rig.runUntil(() -> screen.showingTrackInfo, 10000));
		// The station text follows a blank line, and only the status's fixed listener limit and
		// bitrate are compared, since the listener count varies.
		assertTrue(infoField(R.id.title_text).startsWith("Radio Luan Live\n\nStand-in Radio - "));
		assertTrue(infoField(R.id.shoutcast_text), infoField(R.id.shoutcast_text).endsWith("\nMax listeners: 32\nBitrate: 128 kbps"));
	}
}
