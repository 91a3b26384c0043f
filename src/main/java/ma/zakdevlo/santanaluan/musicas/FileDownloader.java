/*
 * Runs HTTP downloads in a started service, one pool thread per URI, and reports each stage as a
 * local broadcast. onStartCommand either flags a running download as cancelled or registers a new
 * one and hands it to download, which fetches into a temporary file and renames it into place. The
 * downloads map is the shared state: the main thread adds an entry before the work starts and
 * removes it after the work ends, then stops the service once none are left. Worker threads only
 * read a Download's flag and connection.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads files over HTTP, each on its own worker thread. A file is written under a temporary
 * name and renamed once whole, so a cancelled or failed download leaves nothing at its path. Each
 * broadcast carries all the extras its download was started with, so the sender can tell which
 * cache it belongs to. A start with the CANCEL action stops the download of its URI.
 */
public class FileDownloader extends Service {

	private static final String PREFIX = "ma.zakdevlo.santanaluan.musicas.";

	private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";

	private static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";

	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";

	private static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";

	private static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";

	/**
	 * Applies to connecting and to each read, in ms.
	 */
	private static final int TIMEOUT_MS = 30000;

	/**
	 * Progress is broadcast at most this often, as each one updates a notification.
	 */
	private static final long PROGRESS_INTERVAL_MS = 500;

	/**
	 * Shared between the main thread, which sets cancelled and reads connection, and the worker;
	 * volatile makes each side's writes visible to the other.
	 */
	private static final class Download {
		volatile boolean cancelled;
		volatile HttpURLConnection connection;
	}

	/**
	 * The running downloads by URI. Only the main thread adds and removes them.
	 */
	private final Map<String, Download> downloads = new ConcurrentHashMap<>();

	/**
	 * A cached pool grows a thread for every download that runs at the same time.
	 */
	private final ExecutorService executor = Executors.newCachedThreadPool();

	private Handler handler;

	private LocalBroadcastManager broadcastManager;

	/**
	 * The newest start id; stopSelf with it stops only if no later start has arrived.
	 */
	private int lastStartId;

	@Override
	public void onCreate() {
		super.onCreate();
		handler = new Handler(Looper.getMainLooper());
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A URI that is already downloading is not started twice. Cancelling closes the connection, so
	 * a download that waits for data stops at once.
	 */
	@Override
	public int onStartCommand(final Intent intent, int flags, int startId) {
		lastStartId = startId;
		final String uri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
		if (uri != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				final Download download = downloads.get(uri);
				if (download != null) {
					download.cancelled = true;
					final HttpURLConnection connection = download.connection;
					if (connection != null) {
						// disconnect runs on a pool thread, not on the main thread that handles
						// the command.
						executor.execute(connection::disconnect);
					}
				}
			} else if (!downloads.containsKey(uri)) {
				final Download download = new Download();
				downloads.put(uri, download);
				executor.execute(() -> {
					try {
						download(intent, download);
					} finally {
						// Removal is posted back to the main thread, keeping every map change
						// there, so it never races with the check and put above.
						handler.post(() -> {
							downloads.remove(uri);
							stopIfIdle();
						});
					}
				});
			}
		}
		// Also stops the service after a cancel, or a start without a URI, when nothing is
		// running.
		stopIfIdle();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		for (Download download : downloads.values()) {
			// Running workers see the flag at their next read and stop writing; shutdown lets them
			// finish but takes no new work.
			download.cancelled = true;
		}
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void stopIfIdle() {
		if (downloads.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	/**
	 * Without OVERWRITE a file already at the path is kept and reported as downloaded.
	 */
	private void download(Intent start, Download download) {
		final File target = new File(start.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
		final File temp = new File(target.getPath() + ".part");
		// This early return sends no DOWNLOADING broadcast.
		if (!start.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
			send("DOWNLOADED", start);
			return;
		}
		try {
			final HttpURLConnection connection = (HttpURLConnection) new URL(start.getStringExtra(AudioCacheService.EXTRA_FROM_URI)).openConnection();
			// Published before connecting, so a cancel can disconnect it while it waits.
			download.connection = connection;
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			final String accept = start.getStringExtra(EXTRA_ACCEPT_HEADER);
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			try {
				final int code = connection.getResponseCode();
				// Any 2xx passes: 200 and 206 go on, while 304 or 404 is reported with the code
				// and message.
				if (code / 100 != 2) {
					sendError(start, getString(R.string.download_http_error, code, connection.getResponseMessage()));
					return;
				}
				final String type = getMimeType(connection.getContentType());
				final ArrayList<String> unacceptable = start.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
				// A listed type is refused before anything is written.
				if (unacceptable != null && unacceptable.contains(type)) {
					sendError(start, getString(R.string.download_refused_type, type));
					return;
				}
				send("DOWNLOADING", start);
				target.getParentFile().mkdirs();
				// -1 when the server sends no length, and it is broadcast as -1.
				final long total = connection.getContentLength();
				long done = 0;
				// Starting at 0 makes the first chunk broadcast at once, since the time elapsed
				// since boot is far past 500 ms.
				long lastProgressTime = 0;
				try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(temp)) {
					final byte[] buffer = new byte[16384];
					// The flag is checked before each read; read returns -1 at the end of the
					// stream, which ends the loop.
					for (int n; !download.cancelled && (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
						done += n;
						final long now = SystemClock.elapsedRealtime();
						if (now - lastProgressTime >= PROGRESS_INTERVAL_MS) {
							lastProgressTime = now;
							final Intent progress = new Intent(PREFIX + "FileDownloader.broadcast.PROGRESS");
							progress.putExtras(start);
							progress.putExtra(EXTRA_PROGRESS_BYTES, done);
							progress.putExtra(EXTRA_TOTAL_BYTES, total);
							broadcast(progress);
						}
					}
				}
				// A cancel that ended the loop deletes the partial file; only a whole file is
				// renamed to the target.
				if (download.cancelled) {
					temp.delete();
					send("CANCELLED", start);
				} else if (temp.renameTo(target)) {
					send("DOWNLOADED", start);
				} else {
					temp.delete();
					sendError(start, getString(R.string.download_failed, target.getPath()));
				}
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			// A cancel that disconnected the connection surfaces here as an IOException, so the
			// flag decides between CANCELLED and ERROR.
			temp.delete();
			if (download.cancelled) {
				send("CANCELLED", start);
			} else {
				sendError(start, getString(R.string.download_failed, e.getMessage()));
			}
		}
	}

	/**
	 * "audio/mpeg; charset=x" gives "audio/mpeg"; no type gives "".
	 */
	private static String getMimeType(String contentType) {
		if (contentType == null) {
			return "";
		}
		final int semicolon = contentType.indexOf(';');
		// Upper case is lowered too: "Audio/MPEG" gives "audio/mpeg".
		return ((semicolon >= 0) ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase(Locale.US);
	}

	private void sendError(Intent start, String message) {
		final Intent error = new Intent(PREFIX + "FileDownloader.broadcast.ERROR");
		error.putExtras(start);
		error.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
		broadcast(error);
	}

	private void send(String broadcast, Intent start) {
		// The stage name is appended, giving for example the broadcast.DOWNLOADED action.
		final Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + broadcast);
		intent.putExtras(start);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.sendBroadcast(intent);
	}
}
