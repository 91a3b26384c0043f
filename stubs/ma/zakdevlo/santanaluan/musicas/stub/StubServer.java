/*
 * Serves files from a root folder, streams endless silent MP3 to at most MAX_LISTENERS
 * connections, and reports listener counts and the current song on a comma-separated status page.
 * All three handlers share the listener counters under the server's own lock, and ensureRunning
 * starts at most one instance per process.
 */
package ma.zakdevlo.santanaluan.musicas.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the servers that the playlists point at, on http://127.0.0.1:8421/. It serves the
 * static files of www/ beside this class (/audio/NAME.mp3 downloadable tracks, /podcast/feed.xml
 * the podcast feed) and runs a Shoutcast-style live station: /live streams silent MP3 frames at
 * the station's bitrate, and /7.html gives the station's status computed from its own state
 * (listeners connected now, peak, max, unique addresses, bitrate, the song on air).
 * Start it alone with: java -cp target/classes ma.zakdevlo.santanaluan.musicas.stub.StubServer
 * from the project root (or pass the www folder as the argument).
 */
public final class StubServer {

	public static final int PORT = 8421;
	static final String DEFAULT_ROOT = "stubs/ma/zakdevlo/santanaluan/musicas/stub/www";
	static final int BITRATE_KBPS = 128;
	static final int MAX_LISTENERS = 32;
	/** How long each song of the station stays on air. */
	static final long SONG_MS = 60000;
	static final String[] SONGS = {"Stand-in Radio - Morning Hour", "Stand-in Radio - Quiet Tune", "Stand-in Radio - News at Noon"};

	/** One MPEG-1 layer III frame of silence at 128 kbps, 44.1 kHz; 38 of them last a second. */
	private static final byte[] SILENT_FRAME = new byte[417];
	private static final int FRAMES_PER_SECOND = 38;

	static {
		SILENT_FRAME[0] = (byte) 0xFF;
		SILENT_FRAME[1] = (byte) 0xFB;
		SILENT_FRAME[2] = (byte) 0x90;
		SILENT_FRAME[3] = (byte) 0x64;
	}

	private static StubServer running;

	private final HttpServer server;
	private final File root;
	private final long onAirSince = System.currentTimeMillis();
	private int listeners;
	private int peakListeners;
	private final Set<String> listenerAddresses = new HashSet<>();

	public StubServer(final File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			final Thread thread = new Thread(r, "stub-server");
			thread.setDaemon(true);
			return thread;
		}));
		server.createContext("/", this::serveFile);
		server.createContext("/live", this::streamLive);
		server.createContext("/7.html", this::serveStatus);
		server.start();
	}

	/**
	 * Starts the server from the default folder once in this process, unless one already answers
	 * on the port (e.g. started alone).
	 */
	public static synchronized void ensureRunning() throws IOException {
		if (running == null) {
			try {
				running = new StubServer(new File(DEFAULT_ROOT));
			}
			catch (final java.net.BindException e) {
				// Another stand-in server has the port
			}
		}
	}

	public void stop() {
		server.stop(0);
	}

	/** The song on air now: each stays SONG_MS, then the next follows. */
	String songOnAir() {
		// The song index steps every SONG_MS and wraps around: 150000 ms after start gives 150000
		// / 60000 = 2, so the third song is on air.
		return SONGS[(int) ((System.currentTimeMillis() - onAirSince) / SONG_MS % SONGS.length)];
	}

	private void serveFile(final HttpExchange exchange) throws IOException {
		final String path = exchange.getRequestURI().getPath();
		final File file = new File(root, path);
		if (path.contains("..") || !file.isFile()) {
			send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// Any file not ending in .mp3 is sent as an RSS feed, whatever its real type.
		send(exchange, 200, path.endsWith(".mp3") ? "audio/mpeg" : "application/rss+xml", Files.readAllBytes(file.toPath()));
	}

	private void serveStatus(final HttpExchange exchange) throws IOException {
		final String status;
		synchronized (this) {
			status = String.format(Locale.US, "<html><body>%d,1,%d,%d,%d,%d,%s</body></html>", listeners, peakListeners,
				MAX_LISTENERS, listenerAddresses.size(), BITRATE_KBPS, songOnAir());
		}
		send(exchange, 200, "text/html", status.getBytes(StandardCharsets.UTF_8));
	}

	/** Streams until the listener leaves; a full station answers 503. */
	private void streamLive(final HttpExchange exchange) throws IOException {
		synchronized (this) {
			if (listeners >= MAX_LISTENERS) {
				send(exchange, 503, "text/plain", "Station full".getBytes(StandardCharsets.UTF_8));
				return;
			}
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
		exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
		exchange.getResponseHeaders().set("icy-br", Integer.toString(BITRATE_KBPS));
		try (OutputStream out = exchange.getResponseBody()) {
			exchange.sendResponseHeaders(200, 0);
			while (true) {
				for (int i = 0; i < FRAMES_PER_SECOND; i++) {
					out.write(SILENT_FRAME);
				}
				out.flush();
				Thread.sleep(1000);
			}
		}
		catch (final IOException | InterruptedException e) {
			// The listener left
		}
		finally {
			synchronized (this) {
				listeners--;
			}
			exchange.close();
		}
	}

	private static void send(final HttpExchange exchange, final int code, final String type, final byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(final String[] args) throws IOException {
		new StubServer(new File(args.length > 0 ? args[0] : DEFAULT_ROOT));
		System.out.println("Stand-in server on http://127.0.0.1:" + PORT + "/ (Ctrl-C stops it)");
	}
}
