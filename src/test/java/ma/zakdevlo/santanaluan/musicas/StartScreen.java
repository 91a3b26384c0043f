/*
 * Launches one screen through ScreenRig, lets it load its list and run for a while, and then
 * prints its title, rows and player controls. It also draws the window into a PNG under target.
 * The screen class comes from the "screen" system property, and rig.close() at the end releases
 * what the run started.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The app's start command, not a test of the suite: launches a screen (Audio562247, or the one
 * named by -Dscreen=) with its services and the stand-in server, lets it settle, prints the
 * toolbar title, the track rows and the player controls, and writes a screenshot to
 * target/SCREEN.png. Run: mvn -B -q test -Dtest=StartScreen [-Dscreen=Audio562249]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartScreen {

	@Test
	public void start() throws Exception {
		// Audio562247 is used when no -Dscreen= is given.
		final String name = System.getProperty("screen", "Audio562247");
		final ScreenRig rig = new ScreenRig();
		@SuppressWarnings("unchecked")
		final Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(ScreenRig.PACKAGE + "." + name);
		final Activity screen = rig.launch(type).get();
		// Waits up to 20000 ms of real time for the list to show any rows; if it doesn't, the rest
		// still runs.
		rig.runUntil(() -> ScreenRig.rows(screen) > 0, 20000);
		// Two seconds of the app's clock let playback and the controls settle.
		rig.advance(2000);

		System.out.println("Screen:   " + name);
		System.out.println("Title:    " + ((AppCompatActivity) screen).getSupportActionBar().getTitle());
		final PlaylistAdapter adapter = ScreenRig.adapter(screen);
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		for (int i = 0; i < adapter.getItemCount(); i++) {
			final RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
			// Rows that are off screen have no view holder and are printed as inactive.
			System.out.println((row != null && row.itemView.isActivated() ? "  > " : "    ") + adapter.getItem(i).title);
		}
				final SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		System.out.println("Controls: " + (shown(screen, R.id.pause) ? "[Pause]" : "[Play]") + " \""
			+ text(screen, R.id.track_title) + "\" " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total)
			+ (seekBar.isEnabled() ? ", seek bar on" : ", seek bar off"));
		final Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
		// Repeat shows "current song" if the single-track item is checked, otherwise "all songs"
		// if the all-tracks item is, otherwise "off".
		System.out.println("          shuffle " + (menu.findItem(R.id.shuffle_mode_on).isChecked() ? "on" : "off") + ", repeat "
			+ (menu.findItem(R.id.repeat_mode_single).isChecked() ? "current song" : menu.findItem(R.id.repeat_mode_all).isChecked() ? "all songs" : "off"));

		final View root = screen.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size, set by the configured screen
		// qualifiers.
		final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// The file is named after the screen, e.g. target/Audio562247.png.
		final File png = new File("target", name + ".png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
		rig.close();
	}

	private static boolean shown(final Activity screen, final int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static CharSequence text(final Activity screen, final int id) {
		return ((TextView) screen.findViewById(id)).getText();
	}
}
