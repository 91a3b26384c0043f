/*
 * Runs the Audio564667 screen under Robolectric on a 360 by 640 dp display and checks its title,
 * its three rows, and how the current-time view blinks across pause, rotation and resume. Each
 * test launches a fresh screen through ScreenRig, waits for the list to fill, and closes the rig
 * afterwards.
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
 * The jobs this screen does otherwise than Audio562247, whose test covers the ones they share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio564667Test {

	private ScreenRig rig;
	/**
	 * Kept so the blink test can replay a rotation on the same activity; screen must be re-read
	 * from it afterwards, since the change may recreate the activity.
	 */
	private ActivityController<Audio564667> controller;
	private Audio564667 screen;

	@Before
	public void open() throws Exception {
		rig = new ScreenRig();
		controller = rig.launch(Audio564667.class);
		screen = controller.get();
		// Waits for all three rows, so every test can index rows 0 to 2 without racing the list's
		// build; a timeout fails the setup itself.
		assertTrue(rig.runUntil(() -> ScreenRig.rows(screen) == 3, 20000));
	}

	@After
	public void close() {
		rig.close();
	}

	/**
	 * The view is looked up on each call because screen is replaced after the rotation.
	 */
	private int timeVisibility() {
		return screen.findViewById(R.id.time_current).getVisibility();
	}

	@Test
	public void opensWithItsOwnTitleAndTracksBuiltAtOnce() {
		assertEquals("Live", ((AppCompatActivity) screen).getSupportActionBar().getTitle());
		final String[] titles = {"Chime", "Sunrise", "Radio Luan Live"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) rig.row(screen, i).findViewById(R.id.row_title)).getText().toString());
		}
		// No podcast: the list comes straight from its arrays, with nothing to refresh
		assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
	}

	@Test
	public void theTimeBlinksWhilePausedOnly() throws Exception {
		// Row 1 is Sunrise in this screen's order; clicking it starts AudioService, which is
		// polled until it reports playing.
		rig.row(screen, 1).performClick();
		assertTrue(rig.runUntil(() -> rig.service(AudioService.class).isPlaying(), 5000));
		// While playing, the time is VISIBLE at both half-second marks, so there is no blink.
		rig.advance(500);
		assertEquals(View.VISIBLE, timeVisibility());
		rig.advance(500);
		assertEquals(View.VISIBLE, timeVisibility());

		screen.findViewById(R.id.pause).performClick();
		rig.advance(0);
		// Half a second into the pause the time has turned INVISIBLE, the first off phase of the
		// blink.
		rig.advance(500);
		assertEquals(View.INVISIBLE, timeVisibility());

		// Still paused when the screen comes back turned
		RuntimeEnvironment.setQualifiers("+land");
		// The landscape qualifier together with configurationChange replays a rotation, and
		// visible() brings the resulting screen up.
		controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration()).visible();
		screen = controller.get();
		// The blink carries on in the rotated screen: INVISIBLE at the next 500 ms step, VISIBLE
		// at the one after, so each phase lasts half a second.
		rig.advance(500);
		assertEquals(View.INVISIBLE, timeVisibility());
		rig.advance(500);
		assertEquals(View.VISIBLE, timeVisibility());

		// Resuming play ends the blink, and the time stays VISIBLE through another full second.
		screen.findViewById(R.id.play).performClick();
		assertTrue(rig.runUntil(() -> rig.service(AudioService.class).isPlaying(), 5000));
		rig.advance(500);
		assertEquals(View.VISIBLE, timeVisibility());
		rig.advance(500);
		assertEquals(View.VISIBLE, timeVisibility());
	}
}
