/*
 * Drives AudioCacheService end to end under Robolectric against a local HttpServer on a free port,
 * covering downloads, failures, cancels, deletes, merges, cache switches and the saver service
 * that writes the map. Services that the code under test starts are taken from Robolectric's
 * started-service queue by runUntil and run through ServiceControllers kept in services, so
 * tearDown can destroy every one of them. Results are observed through local broadcasts captured
 * by cacheReceiver, through CacheItem state, and through the files left on disk. tearDown also
 * stops the server and clears the static cache-map registry, so no state carries into the next
 * test.
 */
package ma.zakdevlo.santanaluan.musicas;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

/**
 * The download cache end to end: AudioCacheService with the services it starts, run as the system
 * would run them, against a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	/**
	 * Cache file name that most tests make current; tearDown unregisters its map.
	 */
	private static final String CACHE = "audio_cache.dat";

	/**
	 * A second cache file name, used as the source of a merge and as the cache left behind by a
	 * switch.
	 */
	private static final String OTHER_CACHE = "Audio562247_cache.dat";

	/**
	 * Filled with bytes from a fixed seed, so every run serves the same 200000 bytes and a
	 * download can be compared with them byte for byte.
	 */
	private static final byte[] SONG = new byte[200000];

	static {
		new Random(1).nextBytes(SONG);
	}

	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Controllers keyed by service class name; runUntil reuses an existing entry so a service
	 * keeps one instance across commands, and tearDown destroys them all.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();

	private final List<Intent> cacheBroadcasts = new ArrayList<>();

	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			cacheBroadcasts.add(intent);
		}
	};

	/**
	 * Incremented on server threads, hence atomic; lets a test prove whether a download actually
	 * went to the network.
	 */
	private final AtomicInteger songRequests = new AtomicInteger();

	/**
	 * Written by tearDown on the test thread and read by the slow handler on a server thread;
	 * volatile makes the handler see the change and leave its loop.
	 */
	private volatile boolean serverStopped;

	private HttpServer server;

	private String base;

	/**
	 * Ever-increasing start id for each startCommand, shared by runUntil and the saver test.
	 */
	private int startId;

	@Before
	public void setUp() throws IOException {
		// Port 0 asks for any free port; base is then built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool lets the slow handler hold one thread while other requests are still
		// answered.
		server.setExecutor(Executors.newCachedThreadPool());
		// The song is served only to a client that asks for audio.
		server.createContext("/audio/song.mp3", exchange -> {
			songRequests.incrementAndGet();
			final boolean audio = "audio/*".equals(exchange.getRequestHeaders().getFirst("Accept"));
			answer(exchange, audio ? 200 : 406, "audio/mpeg", audio ? SONG : new byte[0]);
		});
		server.createContext("/page.html", exchange -> answer(exchange, 200, "text/html; charset=utf-8", "<html></html>".getBytes()));
		server.createContext("/missing.mp3", exchange -> answer(exchange, 404, "text/plain", "gone".getBytes()));
		// Sends a little at a time until the client goes or the test ends.
		server.createContext("/slow.mp3", exchange -> {
			exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
			// Declares 10000000 bytes but sends 1000 every 20 ms, which keeps the download in
			// DOWNLOADING long enough to be cancelled.
			exchange.sendResponseHeaders(200, 10000000);
			try (OutputStream out = exchange.getResponseBody()) {
				while (!serverStopped) {
					out.write(new byte[1000]);
					out.flush();
					Thread.sleep(20);
				}
			} catch (IOException | InterruptedException e) {
				/* The client went away */
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		final IntentFilter filter = new IntentFilter();
		for (String action : new String[] {AudioCacheService.BROADCAST_ERROR, AudioCacheService.BROADCAST_DOWNLOADED, AudioCacheService.BROADCAST_SAVED}) {
			filter.addAction(action);
		}
		// Local broadcasts are also matched on category, so an intent carrying DEFAULT reaches the
		// receiver only if the filter lists it.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(cacheReceiver, filter);
	}

	@After
	public void tearDown() {
		// Ends the slow handler's loop before the server is stopped.
		serverStopped = true;
		LocalBroadcastManager.getInstance(app).unregisterReceiver(cacheReceiver);
		// Covers services started indirectly by the code under test as well as those a test built
		// itself.
		for (ServiceController<? extends Service> controller : services.values()) {
			controller.destroy();
		}
		server.stop(0);
		// The registry is static, so it would outlive the test.
		AudioCacheService.registerCacheMap(CACHE, null);
		AudioCacheService.registerCacheMap(OTHER_CACHE, null);
	}

	@Test
	public void downloadAudioStoresTheFileAndTheSavedCacheLoadsBack() throws Exception {
		final AudioCacheService service = startCacheService();
		service.setCurrentCache(CACHE);
		final String uri = base + "/audio/song.mp3";
		assertTrue(service.downloadAudio(uri));
		// Waits for the broadcast whose file-name extra is CACHE; the restart below relies on the
		// map having been written by then.
		runUntil(() -> findBroadcast(AudioCacheService.EXTRA_FILENAME, CACHE) != null);

		final String path = service.getCachePath(uri);
		assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
		assertTrue(service.isTracked(uri));
		final CacheItem item = service.getCacheItem(uri);
		assertTrue(item.cached);
		assertEquals(CacheItem.Status.DOWNLOADED, item.status);
		// The activities' sync tasks ask with the item's file name.
		assertEquals(path, service.getCachePath(item.fileName));

		// As after a restart of the app: a new service and no registered map.
		services.remove(AudioCacheService.class.getName()).destroy();
		// Clearing the static registry makes the new service read the map back from its file
		// instead of reusing the old instance.
		AudioCacheService.registerCacheMap(CACHE, null);
		final AudioCacheService restarted = startCacheService();
		restarted.setCurrentCache(CACHE);
		// The map comes back asynchronously, so tracking is polled rather than asserted at once.
		runUntil(() -> restarted.isTracked(uri));
		assertTrue(restarted.getCacheItem(uri).cached);
		assertEquals(path, restarted.getCachePath(uri));
	}

	@Test
	public void aDownloadedTrackPlaysFromItsFile() throws Exception {
		final AudioCacheService service = startCacheService();
		service.setCurrentCache(CACHE);
		final String uri = base + "/audio/song.mp3";
		service.downloadAudio(uri);
		runUntil(() -> findBroadcast(AudioCacheService.EXTRA_FILENAME, CACHE) != null);
		final String path = service.getCachePath(uri);
		// Only the cached file's path is registered with the media shadow, with a 1000 ms
		// duration, so playing while isStreaming is false shows the service chose the file over
		// the uri.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));

		final AudioService player = Robolectric.buildService(AudioService.class).create().get();
		player.setPlaylist(new Playlist.PlaylistExpander("Audio1/playlist_1", "List")
			.addTracks(new String[] {uri}, new String[] {"Song"}, new String[] {""}, new String[] {"file"}).build());
		player.onStartCommand(new Intent(player.getPlayAction()), 0, 1);
		// Runs what onStartCommand posted to the main looper before the state is read.
		shadowOf(getMainLooper()).idle();

		assertTrue(player.isPlaying());
		assertFalse(player.isStreaming());
		player.onDestroy();
	}

	@Test
	public void downloadWithAutoplayFiresThePendingIntentWhenDone() throws Exception {
		final AudioCacheService service = startCacheService();
		service.setCurrentCache(CACHE);
		final String uri = base + "/audio/song.mp3";
		// Robolectric records the firing of this broadcast PendingIntent among the application's
		// broadcast intents, which is what the assertion searches.
		final PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		// The second argument is overwrite, as aCachedFileIsFetchedAgainOnlyWithOverwrite shows;
		// the third turns on autoplay, and the last is the intent to fire once the status reaches
		// DOWNLOADED.
		service.download(uri, false, true, play);
		runUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADED);
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "test.PLAY".equals(i.getAction())));
	}

	@Test
	public void aPageOrAnHttpErrorEndsInErrorWithItsMessage() throws Exception {
		final AudioCacheService service = startCacheService();
		service.setCurrentCache(CACHE);
		// Two kinds of failure: a 200 reply of type text/html, and a 404. Each must end in ERROR
		// with a message naming the type or the code, and must leave no file behind.
		for (String uri : new String[] {base + "/page.html", base + "/missing.mp3"}) {
			service.downloadAudio(uri);
			// Failure broadcasts are found by the uri under EXTRA_FILE, not by the cache file name
			// the success tests wait on.
			runUntil(() -> findBroadcast(AudioCacheService.EXTRA_FILE, uri) != null);
			assertEquals(CacheItem.Status.ERROR, service.getCacheItem(uri).status);
			final String message = findBroadcast(AudioCacheService.EXTRA_FILE, uri).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
			assertTrue(message, message.contains(uri.endsWith(".html") ? "text/html" : "404"));
			assertFalse(new File(service.getCachePath(uri)).exists());
		}
	}

	@Test
	public void cancelDownloadStopsARunningDownload() throws Exception {
		final AudioCacheService service = startCacheService();
		service.setCurrentCache(CACHE);
		final String uri = base + "/slow.mp3";
		service.downloadAudio(uri);
		// Cancels only once the slow reply is streaming, so the cancel hits a running download.
		runUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADING);
		service.cancelDownload(uri);
		runUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.CANCELLED);
		final File file = new File(service.getCachePath(uri));
		assertFalse(file.exists());
		// Checks both the target path and its .part sibling.
		assertFalse(new File(file.getPath() + ".part").exists());
		// A null last foreground notification shows the service left the foreground when its only
		// download ended.
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void deleteCacheRemovesTheFileAndClearsTheEntry() throws Exception {
		final AudioCacheService service = startCacheService();
		service.setCurrentCache(CACHE);
		final String uri = base + "/audio/song.mp3";
		service.downloadAudio(uri);
		// Polls cached, because the delete below needs the entry already marked cached.
		runUntil(() -> service.getCacheItem(uri).cached);
		final File file = new File(service.getCachePath(uri));

		assertTrue(service.deleteCache(uri));
		runUntil(() -> !service.getCacheItem(uri).cached);
		assertFalse(file.exists());
		// After the delete the entry stays tracked, but returns to READY with cached false.
		assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
	}

	@Test
	public void mergeCacheBringsAnOldCacheFileInAndDeletesIt() throws Exception {
		final String uri = base + "/audio/old.mp3";
		// The path never exists on disk, yet the merged entry keeps cached true and this exact
		// path.
		final AudioCacheMap old = new AudioCacheMap(null);
		old.setPath(uri, "/somewhere/old.mp3");
		old.setCached(uri, true);
		old.save(app, OTHER_CACHE);

		final AudioCacheService service = startCacheService();
		service.setCurrentCache(CACHE);
		service.mergeCache(OTHER_CACHE);
		// The merge finishes asynchronously; the entry appearing and the old cache file being
		// deleted are awaited together.
		runUntil(() -> service.isTracked(uri) && !app.getFileStreamPath(OTHER_CACHE).exists());
		assertTrue(service.getCacheItem(uri).cached);
		assertEquals("/somewhere/old.mp3", service.getCachePath(uri));
	}

	@Test
	public void aDownloadThatDoesNotStartLeavesNoNotification() throws Exception {
		final AudioCacheService service = startCacheService();
		service.setCurrentCache(CACHE);
		final String uri = base + "/audio/song.mp3";
		final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept to restore the network after the refused download.
		final NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, downloadAudio refuses at once and returns false, before any
		// foreground notification is posted.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(service.downloadAudio(uri));
		assertNull(shadowOf(service).getLastForegroundNotification());

		// Had the refused download been counted, this one would not end the foreground.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		service.downloadAudio(uri);
		runUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADED);
		assertNull(shadowOf(service).getLastForegroundNotification());

		// A request for a file already cached returns true without fetching, sets READY, and again
		// leaves no notification.
		assertTrue(service.downloadAudio(uri));
		assertEquals(CacheItem.Status.READY, service.getCacheItem(uri).status);
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void aCachedFileIsFetchedAgainOnlyWithOverwrite() throws Exception {
		final AudioCacheService service = startCacheService();
		service.setCurrentCache(CACHE);
		final String uri = base + "/audio/song.mp3";
		service.downloadAudio(uri);
		runUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADED);
		final File file = new File(service.getCachePath(uri));
		// Replaces the cached bytes so that a real refetch can be told apart from a skipped one.
		Files.write(file.toPath(), "stale".getBytes());

		// Without overwrite the cached file is kept, so the server still counts one request.
		service.download(uri, false, false, null);
		assertEquals(1, songRequests.get());

		// With overwrite the song is fetched again, making two requests, and the file holds the
		// song's bytes once more.
		service.download(uri, true, false, null);
		runUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADED);
		assertEquals(2, songRequests.get());
		assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void aDownloadEndingAfterACacheSwitchIsSavedInItsOwnCacheFile() throws Exception {
		final AudioCacheService service = startCacheService();
		// The download starts while OTHER_CACHE is current, and the switch to CACHE follows before
		// it can finish.
		service.setCurrentCache(OTHER_CACHE);
		final String uri = base + "/audio/song.mp3";
		service.downloadAudio(uri);
		service.setCurrentCache(CACHE);
		// The finished download is recorded in OTHER_CACHE's saved file, not in the now current
		// map, which never tracks the uri.
		runUntil(() -> findBroadcast(AudioCacheService.EXTRA_FROM_URI, uri) != null);

		assertFalse(service.isTracked(uri));
		final AudioCacheMap saved = AudioCacheMap.load(app, OTHER_CACHE);
		assertTrue(saved.isCached(uri));
		assertEquals(CacheItem.Status.DOWNLOADED, saved.getStatus(uri));
		assertTrue(new File(saved.getPath(uri)).exists());
		assertNull(shadowOf(service).getLastForegroundNotification());
	}

	@Test
	public void aChangeMadeWhileTheCacheIsSavedIsSavedLater() throws Exception {
		final AudioCacheService service = startCacheService();
		service.setCurrentCache(CACHE);
		final String uri = base + "/audio/song.mp3";
		service.downloadAudio(uri);
		// The end of the download starts a save, which writes the map before its result comes
		runUntil(() -> service.getCacheItem(uri).status == CacheItem.Status.DOWNLOADED);
		// Built by hand rather than through runUntil, so its worker looper can be driven one step
		// at a time.
		final ServiceController<AudioCacheSaver> saver = Robolectric.buildService(AudioCacheSaver.class).create();
		services.put(AudioCacheSaver.class.getName(), saver);
		// The saver's mServiceLooper, read by reflection, runs its work only when idled here.
		final Looper saving = ReflectionHelpers.getField(saver.get(), "mServiceLooper");
		// Idling only the saver's looper performs the write while the main looper, still unrun,
		// holds back whatever it posts.
		saver.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
		shadowOf(saving).idle();
		// Moves the clock one second past the save before the change is made.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		// This change lands while the save is still in flight; it must not be lost when that save
		// completes.
		service.setItemStatus(uri, CacheItem.Status.READY);
		// Now the main looper runs what the saver and the change posted.
		shadowOf(getMainLooper()).idle();

		// The service's last save writes the change
		services.remove(AudioCacheService.class.getName()).destroy();
		saver.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, ++startId);
		shadowOf(saving).idle();
		assertEquals(CacheItem.Status.READY, AudioCacheMap.load(app, CACHE).getStatus(uri));
	}

	/**
	 * The first ERROR, DOWNLOADED or SAVED broadcast of the cache service that has value under key.
	 */
	private Intent findBroadcast(String key, String value) {
		// Returns null when nothing matches, so callers poll for a non-null result;
		// LocalBroadcastManager fills the list on the main looper, which runUntil idles.
		return cacheBroadcasts.stream().filter(i -> value.equals(i.getStringExtra(key))).findFirst().orElse(null);
	}

	/**
	 * The exact body length is declared, so an empty body goes out with length 0, which HttpServer
	 * sends chunked, and the reply still ends with no bytes.
	 */
	private static void answer(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private AudioCacheService startCacheService() {
		// create() runs only onCreate; start commands are left to runUntil or to the test.
		final ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.put(AudioCacheService.class.getName(), controller);
		return controller.get();
	}

	/**
	 * Starts the services that the code under test started, as the system would, and runs the
	 * main looper, until done holds. The services' worker threads run on their own meanwhile.
	 */
	private void runUntil(BooleanSupplier done) throws Exception {
		// A wall-clock limit of 30 seconds, because the worker threads and the server run in real
		// time, not in Robolectric's clock.
		final long deadline = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			// Drains every start request queued since the last pass, including ones a service made
			// while handling a command.
			for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
				final String name = intent.getComponent().getClassName();
				ServiceController<? extends Service> controller = services.get(name);
				if (controller == null) {
					// The first start of a service builds and creates it; later starts reuse that
					// controller, so its state lives on as it would in one process.
					controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
					services.put(name, controller);
				}
				controller.withIntent(intent).startCommand(0, ++startId);
			}
			shadowOf(getMainLooper()).idle();
			// Sleeping lets the worker threads and the server make progress between passes.
			Thread.sleep(10);
		}
	}
}
