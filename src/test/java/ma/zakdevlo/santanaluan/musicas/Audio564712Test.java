/*
 * Launches Audio564712 under Robolectric and checks its title and its list of three rows, which is
 * ready as soon as launch returns, then its track-info dialog: which fields it fills from a
 * track's tags, and that opening it leaves the list's scroll position alone. Each test gets a
 * fresh screen from ScreenRig and closes the rig afterwards, and dialog fields are always read
 * from the most recently shown dialog.
 */
package ma.zakdevlo.santanaluan.musicas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.util.HashMap;

/**
 * The jobs that Audio564712 does otherwise than Audio562247: its list, which is not expandable,
 * is built at once from its arrays; its track info goes through its own helpers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio564712Test {

	private ScreenRig rig;
	private Audio564712 screen;

	@Before
	public void open() throws Exception {
		rig = new ScreenRig();
		screen = rig.launch(Audio564712.class).get();
	}

	@After
	public void close() {
		rig.close();
	}

	/**
	 * Reads from the latest dialog Robolectric recorded, so call it only once showingTrackInfo is
	 * true; before that it could find an older dialog or none at all.
	 */
	private TextView infoField(final int id) {
		return (TextView) ShadowDialog.getLatestDialog().findViewById(id);
	}

	@Test
	public void opensWithItsOwnTitleAndTracksAtOnce() {
		assertEquals("Favourites", ((AppCompatActivity) screen).getSupportActionBar().getTitle());
		final String[] titles = {"Sunrise", "Chime", "Radio Luan Live"};
		// Unlike Audio564667Test, the rows are counted without any wait, because this screen
		// builds them directly from its arrays.
		assertEquals(titles.length, ScreenRig.rows(screen));
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) rig.row(screen, i).findViewById(R.id.row_title)).getText().toString());
		}
		// Nothing to expand, so nothing to refresh
		assertNull(((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh));
	}

	@Test
	public void trackInfoOfATaggedFileShowsArtistAndAlbumEachInItsOwnRow() throws Exception {
		// The metadata shadow matches on the exact data source that the screen hands
		// MediaMetadataRetriever, with empty headers, so this must be row 0's track address or no
		// tags come back.
		final DataSource file = DataSource.toDataSource("http://127.0.0.1:8421/audio/sunrise.mp3", new HashMap<String, String>());
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-in Players");
		ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Morning Tunes");

		// Row 0 is Sunrise; choosing Track info from its context menu reads the two tags
		// registered above.
		rig.choose(screen, 0, R.string.audio_context_menu_track_info);
		assertTrue(rig.runUntil(() -> screen.showingTrackInfo, 5000));
		assertEquals("Sunrise", infoField(R.id.title_text).getText().toString());
		assertEquals("The Stand-in Players", infoField(R.id.artist_text).getText().toString());
		assertEquals("Morning Tunes", infoField(R.id.album_text).getText().toString());
		// No year tag was registered, so the year row is GONE rather than shown empty.
		assertEquals(View.GONE, infoField(R.id.year_text).getVisibility());
	}

	@Test
	@Config(qualifiers = "w640dp-h360dp")
	public void trackInfoLeavesTheListWhereItWasScrolled() throws Exception {
		// The short landscape height is what lets the list scroll far enough for row 1 to become
		// the first visible row.
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		final LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
		layout.scrollToPositionWithOffset(1, 0);
		// One frame lets the layout manager apply the pending scroll before the position is read.
		rig.advance(ScreenRig.FRAME_MS);
		assertEquals(1, layout.findFirstVisibleItemPosition());

		rig.choose(screen, 1, R.string.audio_context_menu_track_info);
		assertTrue(rig.runUntil(() -> screen.showingTrackInfo, 5000));
		assertEquals("Chime", infoField(R.id.title_text).getText().toString());
		// Another frame after the dialog opens lets any relayout it caused run first; the first
		// visible row must still be 1.
		rig.advance(ScreenRig.FRAME_MS);
		assertEquals(1, layout.findFirstVisibleItemPosition());
	}
}
