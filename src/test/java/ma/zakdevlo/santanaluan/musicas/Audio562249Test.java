/*
 * Robolectric tests of the Audio562249 screen, whose three rows are present as soon as it is
 * created, so setup waits for nothing. launch is shared by setup and by the test that stands for a
 * new process: that test closes the rig and builds a fresh one before launching again. play clicks
 * a row and waits until the player reports playing.
 */
package ma.zakdevlo.santanaluan.musicas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * What the Acoustic screen does otherwise than Audio562247: its list is fixed, built from its
 * resources when the screen is created rather than loaded by its playlist manager.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio562249Test {

	private ScreenRig rig;
	private ActivityController<Audio562249> controller;
	private Audio562249 screen;

	@Before
	public void open() throws Exception {
		rig = new ScreenRig();
		launch();
	}

	@After
	public void close() {
		rig.close();
	}

	private void launch() {
		controller = rig.launch(Audio562249.class);
		screen = controller.get();
	}

	private View row(final int position) {
		return rig.row(screen, position);
	}

	private String text(final int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	private AudioService player() {
		return rig.service(AudioService.class);
	}

	private void play(final int position) throws InterruptedException {
		row(position).performClick();
		assertTrue(rig.runUntil(() -> player().isPlaying(), 5000));
	}

	@Test
	public void opensWithItsOwnTitleAndTracksAtOnceAndNoRefresh() {
		// No wait is needed, since the rows exist right after launch; the toolbar also has no
		// refresh item.
		assertEquals(3, ScreenRig.rows(screen));
		assertEquals("Acoustic", ((AppCompatActivity) screen).getSupportActionBar().getTitle());
		final String[] titles = {"Acoustic Chime", "Evening", "Radio Luan Live"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		}
		assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
	}

	@Test
	public void theModesSetStickToTheListBuiltAtTheNextStart() throws Exception {
		screen.findViewById(R.id.indicator_shuffle).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();

		// A new process: the player holds no list, and the screen builds its own again
		rig.close();
		rig = new ScreenRig();
		launch();
		// The modes are checked on the player after row 1 plays from the list built at the new
		// start, so they must have been kept across the rig being closed.
		play(1);
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
	}

	@Test
	public void rotatingRebuildsTheListAndTakesThePlayersCurrentTrack() throws Exception {
		play(1);
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()).visible();
		screen = controller.get();
		// The rebuilt list is ready at once; one pass of queued work lets the screen pick up the
		// player's current track, showing Evening with pause and activating row 1.
		rig.advance(0);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
		assertEquals("Evening", text(R.id.track_title));
		assertTrue(row(1).isActivated());
	}
}
