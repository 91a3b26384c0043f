/*
 * Reads a track's tags from a slice of an asset file. doInBackground points a
 * MediaMetadataRetriever at the descriptor's offset and length, which mark where the track lies
 * inside the packed file, and readTags builds the result. onPostExecute casts that result to
 * TrackInfo and hands it to the callback, which receives null when the data isn't audio.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track in the APK assets; the descriptor is closed when done.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {

	private final TrackInfoCallback callback;

	AssetInfoTask(final TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(final AssetFileDescriptor... fds) {
		final AssetFileDescriptor fd = fds[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return readTags(retriever);
		}
		catch (final RuntimeException e) {
			// Not audio: no tags
			return null;
		}
		finally {
			release(retriever);
			try {
				fd.close();
			}
			catch (final IOException e) {
				// Already closed
			}
		}
	}

	@Override
	protected void onPostExecute(final Object result) {
		callback.onTrackInfo((TrackInfo) result);
	}
}
