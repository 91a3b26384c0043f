/*
 * Fetches the status page of the server a stream comes from and hands the result to a dialog
 * listener. doInBackground resolves the page against the stream URI, reads the whole body and
 * parses it with ShoutcastInfo.parse. It returns either the info or an Integer error code, and
 * onPostExecute branches on which of the two it got. streamUri is set in the background call and
 * read again in onPostExecute to name the stream that failed.
 */
package ma.zakdevlo.santanaluan.musicas;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the status page /7.html of the Shoutcast server that a live stream comes from.
 */
class ShoutcastInfoTask extends TrackInfoTask<String> {

	private static final int TIMEOUT_MS = 10000;

	private final DialogCallbacks.DialogResultListener listener;
	private String streamUri;

	ShoutcastInfoTask(final DialogCallbacks.DialogResultListener listener) {
		this.listener = listener;
	}

	/** Returns the ShoutcastInfo, or the error code -1 (unreachable) or -3 (no status page). */
	@Override
	protected Object doInBackground(final String... uris) {
		streamUri = uris[0];
		final String html;
		try {
			// The leading slash replaces the whole path, so a stream at /live on a host resolves
			// to /7.html at that host's root.
			final HttpURLConnection connection =
				(HttpURLConnection) new URL(new URL(streamUri), "/7.html").openConnection();
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// A Shoutcast server answers the status page to a browser, and streams to others
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				// Any other status, such as a 404 from a server without that page, counts as no
				// status page.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return -3;
				}
				final InputStream in = connection.getInputStream();
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
				html = out.toString("UTF-8");
			}
			finally {
				connection.disconnect();
			}
		}
		catch (final IOException | RuntimeException e) {
			// A malformed stream URI throws MalformedURLException, which is an IOException, so it
			// also yields -1.
			return -1;
		}
		final ShoutcastInfo info = ShoutcastInfo.parse(html);
		// A body that parse can't read is reported the same way as a non-200 answer.
		return (info != null ? info : -3);
	}

	@Override
	protected void onPostExecute(final Object result) {
		if (result instanceof ShoutcastInfo) {
			listener.onShoutcastInfo((ShoutcastInfo) result);
		}
		else {
			listener.onError(streamUri, (Integer) result);
			// Even after an error the listener gets an empty info, so it can still show its dialog
			// without the status.
			listener.onShoutcastInfo(ShoutcastInfo.empty());
		}
	}
}
