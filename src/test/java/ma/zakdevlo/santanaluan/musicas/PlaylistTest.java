/*
 * Checks Playlist and its PlaylistExpander and PlaylistLoader without a running service. The cases
 * cover building lists from an activity's resource arrays, saving and loading through the loader,
 * and expanding a podcast feed served by a local HTTP server. They also cover moving through
 * tracks under each repeat mode, shuffling, and refusing bad indexes and null lists. The list()
 * helper builds small in-memory lists whose uris double as titles and descriptions.
 */
package ma.zakdevlo.santanaluan.musicas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Every track is typed "file", and its uri is also its title and description.
	 */
	private static Playlist list(final String... uris) {
		final String[] types = new String[uris.length];
		java.util.Arrays.fill(types, "file");
		return new Playlist.PlaylistExpander("test/list", "Test").addTracks(uris, uris, uris, types).build();
	}

	@Test
	public void buildsEachActivityListFromItsArrays() {
		final int[][] arrays = {
			{R.array.Audio562249_track_files, R.array.Audio562249_track_titles, R.array.Audio562249_track_descriptions, R.array.Audio562249_track_types},
			{R.array.Audio564667_track_files, R.array.Audio564667_track_titles, R.array.Audio564667_track_descriptions, R.array.Audio564667_track_types},
			{R.array.Audio564712_track_files, R.array.Audio564712_track_titles, R.array.Audio564712_track_descriptions, R.array.Audio564712_track_types},
		};
		// These three activities have arrays that need no expansion, so fromResources builds the
		// whole list from them.
		for (final int[] a : arrays) {
			final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
			expander.path = "AudioTest/playlist";
			final Playlist playlist = expander.fromResources(context, a[0], a[1], a[2], a[3]).build();
			final String[] titles = context.getResources().getStringArray(a[1]);
			assertEquals(titles.length, playlist.size());
			assertFalse(Playlist.isExpandable(context, a[3], a[0]));
			final Set<AudioItem.StreamType> kinds = new HashSet<>();
			for (int i = 0; i < playlist.size(); i++) {
				assertEquals(titles[i], playlist.getItem(i).title);
				assertEquals(context.getResources().getStringArray(a[2])[i], playlist.getItem(i).description);
				kinds.add(playlist.getItem(i).streamType);
			}
			// Each of these lists mixes exactly three stream types.
			assertEquals(3, kinds.size());
			assertEquals("AudioTest/playlist", playlist.id);
			// A newly built list has no current track, shown by index -1.
			assertEquals(-1, playlist.getCurrentIndex());
		}
		// The other three activities' arrays do need expansion.
		assertTrue(Playlist.isExpandable(context, R.array.Audio562247_track_types, R.array.Audio562247_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio564663_track_types, R.array.Audio564663_track_files));
		assertTrue(Playlist.isExpandable(context, R.array.Audio564665_track_types, R.array.Audio564665_track_files));
	}

	@Test
	public void savedListLoadsBackTheSame() throws Exception {
		final Playlist saved = list("http://h/a.mp3", "http://h/b.mp3");
		saved.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		saved.getItem(1).artist = "Luan";
		// Saving writes to a file through the context; the loader then reads that same file back.
		new Playlist.PlaylistLoader(saved).save(context, "t_playlist.json");

		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "t_playlist.json");
		final Playlist loaded = loader.readPlaylist(context);
		assertFalse(loader.hasFailed());
		assertTrue(loaded.isEqualTo(saved));
		assertEquals("Luan", loaded.getItem(1).artist);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
		// The loader's timestamp is the saved file's last-modified time.
		assertEquals(context.getFileStreamPath("t_playlist.json").lastModified(), loader.timestamp);
	}

	@Test
	public void loaderReportsMissingAndDamagedFiles() throws Exception {
		// A missing file throws FileNotFoundException from load; a file that exists but can't be
		// parsed does not throw.
		try {
			new Playlist.PlaylistLoader().load(context, "none.json");
			throw new AssertionError("no FileNotFoundException");
		} catch (final FileNotFoundException expected) {
		}
		try (FileOutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("{not json".getBytes(StandardCharsets.UTF_8));
		}
		final Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.load(context, "bad.json");
		// A parse failure is kept in the loader: hasFailed turns true and readPlaylist returns
		// null.
		assertTrue(loader.hasFailed());
		assertNull(loader.readPlaylist(context));
	}

	@Test
	public void expandsAFeedIntoItsEpisodes() throws Exception {
		// Port 0 lets the system pick a free port, which is read back from getAddress().
		final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/feed.xml", exchange -> {
			final byte[] body = ("<rss xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><channel>"
				+ "<title>Show</title><link>http://h/show</link><itunes:author>Luan</itunes:author>"
				+ "<itunes:image href=\"http://h/cover.png\"/><itunes:category text=\"Music\"/>"
				+ "<lastBuildDate>Tue, 01 Dec 2026 10:00:00 +0000</lastBuildDate>"
				+ "<item><title>Ep 1</title><description>First</description><enclosure url=\"http://h/1.mp3\" type=\"audio/mpeg\"/></item>"
				+ "<item><title>Ep 2</title><enclosure url=\"http://h/2.mp3\" type=\"audio/mpeg\"/></item>"
				+ "</channel></rss>").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		try {
			final String base = "http://127.0.0.1:" + server.getAddress().getPort();
			final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio1/playlist_1", "List");
			// Only "/feed.xml" has a handler, so the "/missing.xml" entry gets an error response
			// from the server.
			final Playlist playlist = expander.addTracks(
				new String[] {"a.wav", base + "/feed.xml", base + "/missing.xml"},
				new String[] {"Chime", "Feed", "Gone"}, new String[] {"", "", ""},
				new String[] {"asset", "podcast", "podcast"}).build();

			// 3 = the asset plus the feed's two episodes; the feed entry itself and the
			// unreachable feed add no rows.
			assertEquals(3, playlist.size());
			assertEquals("a.wav", playlist.getItemUri(0));
			assertEquals("http://h/1.mp3", playlist.getItemUri(1));
			assertEquals("Ep 1", playlist.getItem(1).title);
			assertEquals("First", playlist.getItem(1).description);
			assertEquals("Ep 2", playlist.getItem(2).title);
			assertTrue(playlist.getItem(2).isDownloadable());
			// The channel's author, image, link, category and lastBuildDate become the list's own
			// fields.
			assertEquals("Luan", playlist.author);
			assertEquals("http://h/cover.png", playlist.imageUrl);
			assertEquals("http://h/show", playlist.link);
			assertEquals("Music", playlist.genre);
			assertEquals(1796119200000L, playlist.updateTime);
			assertEquals("Audio1/playlist_1", playlist.folder);
			// The expansion has finished by the time build() returns.
			assertFalse(expander.isRunning());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		final Playlist playlist = list("a", "b");
		playlist.setCurrentIndex(1);
		// At the last track with no repeat mode, a manual next fails and the index stays at 1.
		assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(1, playlist.getCurrentIndex());

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// Under ONE_TRACK, a finished track starts again at the same index.
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(1, playlist.getCurrentIndex());
		// previous() moves from 1 to 0, then fails at 0, as ONE_TRACK doesn't wrap backwards.
		assertTrue(playlist.previous());
		assertFalse(playlist.previous());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// Under ALL_TRACKS, previous() from index 0 wraps to the last index, 1, and next() from 1
		// wraps back to 0.
		assertTrue(playlist.previous());
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsTheCurrentTrackAndPlaysTheRestOnce() {
		final Playlist playlist = list("a", "b", "c", "d", "e");
		playlist.setCurrentIndex(3);
		playlist.shuffle();
		// The track that was current stays current after shuffling.
		assertEquals("d", playlist.getCurrentItem().uri);
		final Set<String> played = new HashSet<>();
		// next() returns false once the shuffled order runs out, so the loop ends without a repeat
		// mode.
		while (playlist.next(Playlist.AdvanceReason.TRACK_COMPLETED)) {
			played.add(playlist.getCurrentItem().uri);
		}
		assertEquals(new HashSet<>(java.util.Arrays.asList("a", "b", "c", "e")), played);
	}

	@Test
	public void badIndexesAndUnknownListsAreRejected() {
		final Playlist playlist = list("a");
		assertNull(playlist.getItem(-1));
		assertNull(playlist.getItem(1));
		assertNull(playlist.getCurrentItem());
		assertFalse(playlist.isCurrentTrack(-1));
		assertFalse(playlist.isSameAs(null));
		assertFalse(playlist.isEqualTo(null));
		assertFalse(AudioItem.sameTrack(null, playlist.getItem(0)));
		// Two empty items never count as the same track.
		assertFalse(AudioItem.empty().isSameAs(AudioItem.empty()));
		assertEquals(-1, playlist.indexOfUri("b"));
	}
}
