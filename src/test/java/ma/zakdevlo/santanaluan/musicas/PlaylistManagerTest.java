/*
 * Drives each activity's playlist manager, an IntentService, through its intents and checks the
 * local broadcasts it answers with. handle() starts one intent, runs the service's worker looper
 * and then the main looper, and returns the short names of the broadcasts caught by the receiver
 * that answersItsActivity registers. answersItsActivity covers one manager from start to end on
 * one service instance and one file: a load with nothing saved, an expand that saves, a load back,
 * a save, a stale load and a damaged load. The received list is shared by the receiver, handle()
 * and the status checks, and handle() clears it before each intent.
 */
package ma.zakdevlo.santanaluan.musicas;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

	/**
	 * Package prefix of the app's action and extra names; EXTRA prefixes every extra the managers
	 * read or write.
	 */
	private static final String P = "ma.zakdevlo.santanaluan.musicas.";
	private static final String EXTRA = P + "PlaylistManager.extra.";

	/**
	 * Intents put into received arrive on the main looper, so they are read only after handle()
	 * has idled that looper.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<>();
	private int startId;

	/**
	 * Runs the intent through the manager as startService does, and returns the broadcasts it
	 * sent (their last name part).
	 */
	private List<String> handle(final ServiceController<? extends IntentService> manager, final Intent intent) {
		received.clear();
		// Each command gets a fresh start id, as successive startService calls would give.
		manager.withIntent(intent).startCommand(0, ++startId);
		// The IntentService does its work on its own looper, read here through its mServiceLooper
		// field; idling that looper runs the handler for the intent.
		shadowOf((Looper) ReflectionHelpers.getField(manager.get(), "mServiceLooper")).idle();
		// LocalBroadcastManager delivers on the main looper, so the broadcasts reach received only
		// after this idle.
		shadowOf(Looper.getMainLooper()).idle();
		final List<String> names = new ArrayList<>();
		for (final Intent broadcast : received) {
			// Keeps what follows the last dot, e.g. "...broadcast.PLAYLIST_SAVED" gives
			// "PLAYLIST_SAVED".
			names.add(broadcast.getAction().substring(broadcast.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}

	/**
	 * Each activity's flow: LOAD finds no saved list, so EXPAND builds it from the activity's
	 * arrays and saves it; the next LOAD reads it back, SAVE writes it again, and a saved list
	 * older than the asked age is not loaded.
	 */
	private void answersItsActivity(final Class<? extends IntentService> type, final Consumer<Playlist> handOver,
			final Supplier<Playlist> result) throws IOException {
		// E.g. Audio562247_PlaylistManager gives "Audio562247", which names the actions, the saved
		// file and the resource arrays.
		final String name = type.getSimpleName().replace("_PlaylistManager", "");
		final String prefix = P + name + ".PlaylistManager.";
		final String file = name + "_playlist.json";
		final IntentFilter filter = new IntentFilter();
		// Every broadcast this manager may send is caught, so an unexpected one makes the list
		// comparisons fail.
		for (final String broadcast : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction(prefix + "broadcast." + broadcast);
		}
		// The category is added to the filter too, so intents that carry the default category
		// still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context c, final Intent intent) {
				received.add(intent);
			}
		}, filter);
		final ServiceController<? extends IntentService> manager = Robolectric.buildService(type).create();

		final Intent load = new Intent(prefix + "action.LOAD", null, context, type);
		load.putExtra(EXTRA + "FILENAME", file);
		load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
		// No file exists yet, so the first load reports NOT_FOUND as its status.
		assertEquals(asList("PLAYLIST_NOT_LOADED"), handle(manager, load));
		assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));

		final Playlist.PlaylistExpander seed = new Playlist.PlaylistExpander(context);
		// name.substring(5) drops "Audio", e.g. "Audio562247" gives "562247", so the path ends
		// with the activity's number.
		seed.path = name + "/playlist_1002913_532887_" + name.substring(5);
		seed.ownerClassName = P + name;
		final Playlist unexpanded = seed.build();
		// The unexpanded list is handed to the manager, which the expand step then works on.
		handOver.accept(unexpanded);
		// The player holds the list as it was, and gets the expanded one
		final ServiceController<AudioService> player = Robolectric.buildService(AudioService.class).create();
		player.get().setPlaylist(unexpanded);
		final Intent expand = new Intent(prefix + "action.EXPAND", null, context, type);
		for (final String array : new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}) {
			// E.g. "TRACK_TYPES" becomes "types", giving the array "Audio562247_track_types";
			// "FILES" gives "..._track_files".
			final String arrayName = name + "_track_" + array.toLowerCase().replace("track_", "");
			expand.putExtra(EXTRA + array + "_RES_ID", context.getResources().getIdentifier(arrayName, "array", context.getPackageName()));
		}
		expand.putExtra(EXTRA + "FILENAME", file);
		expand.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
		// Expand comes before save, because SAVE_AFTER_EXPANDING chains the save to the expansion.
		assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), handle(manager, expand));
		final Playlist expanded = result.get();
		assertTrue(expanded.size() >= 2);
		assertEquals(seed.path, expanded.id);
		assertEquals(P + name, expanded.ownerClassName);
		// The expanded list must be the very object the player now holds, not a copy.
		assertSame(expanded, player.get().getPlaylist());
		player.destroy();

		assertEquals(asList("PLAYLIST_LOADED"), handle(manager, load));
		assertEquals(seed.path, received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertTrue(result.get().isEqualTo(expanded));
		// A load builds a new object that matches the expanded list in content.
		assertTrue(result.get() != expanded);

		final Intent save = new Intent(prefix + "action.SAVE", null, context, type);
		save.putExtra(EXTRA + "FILENAME", file);
		assertEquals(asList("PLAYLIST_SAVED"), handle(manager, save));

		// The last-modified time is set to two days ago, past the one-day MAX_AGE_MILLISECS that
		// the load asks for.
		context.getFileStreamPath(file).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		assertEquals(asList("PLAYLIST_NOT_LOADED"), handle(manager, load));
		assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));

		// A file that holds no saved list ends the load with an error
		Files.write(context.getFileStreamPath(file).toPath(), "not a playlist".getBytes());
		assertEquals(asList("PLAYLIST_NOT_LOADED"), handle(manager, load));
		assertEquals("ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
	}

	/**
	 * Each manager is tested through its own pair of static accessors for the list it holds.
	 */
	@Test
	public void audio562247ManagerAnswersItsActivity() throws IOException {
		answersItsActivity(Audio562247_PlaylistManager.class, Audio562247_PlaylistManager::setLoadedPlaylist,
			Audio562247_PlaylistManager::getLoadedPlaylist);
	}

	@Test
	public void audio562249ManagerAnswersItsActivity() throws IOException {
		answersItsActivity(Audio562249_PlaylistManager.class, Audio562249_PlaylistManager::setCurrentPlaylist,
			Audio562249_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void audio564663ManagerAnswersItsActivity() throws IOException {
		answersItsActivity(Audio564663_PlaylistManager.class, Audio564663_PlaylistManager::setLoadedPlaylist,
			Audio564663_PlaylistManager::getLoadedPlaylist);
	}

	@Test
	public void audio564665ManagerAnswersItsActivity() throws IOException {
		answersItsActivity(Audio564665_PlaylistManager.class, Audio564665_PlaylistManager::setCurrentPlaylist,
			Audio564665_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void audio564667ManagerAnswersItsActivity() throws IOException {
		answersItsActivity(Audio564667_PlaylistManager.class, Audio564667_PlaylistManager::setCurrentPlaylist,
			Audio564667_PlaylistManager::getCurrentPlaylist);
	}

	@Test
	public void audio564712ManagerAnswersItsActivity() throws IOException {
		answersItsActivity(Audio564712_PlaylistManager.class, Audio564712_PlaylistManager::setCurrentPlaylist,
			Audio564712_PlaylistManager::getCurrentPlaylist);
	}
}
