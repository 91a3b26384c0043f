/*
 * Reads a remote file's tags in the background with MediaMetadataRetriever and hands the resulting
 * TrackInfo, or null, to a callback on the main thread.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a remote track file.
 */
class FileInfoTask extends TrackInfoTask<String> {

	private final TrackInfoCallback callback;

	FileInfoTask(final TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(final String... uris) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Only the first URI is read; the empty map sends no extra request headers.
			retriever.setDataSource(uris[0], new HashMap<String, String>());
			return readTags(retriever);
		}
		catch (final RuntimeException e) {
			// Unreachable or not audio: no tags
			return null;
		}
		finally {
			// Runs on every path, including the failed one.
			release(retriever);
		}
	}

	@Override
	protected void onPostExecute(final Object result) {
		// A failed read passes null to the callback.
		callback.onTrackInfo((TrackInfo) result);
	}
}
