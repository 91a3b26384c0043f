/*
 * Base for background lookups of track info, with shared helpers that read tags from a
 * MediaMetadataRetriever and release it. The Object result lets a subclass return either info or
 * an Integer error code, as ShoutcastInfoTask does.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A background lookup of a track's info. Cancelled, it calls nobody back.
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Object> {

	/** The tags of the retriever's source, or null when it has none. */
	static TrackInfo readTags(final MediaMetadataRetriever retriever) {
		final TrackInfo info = new TrackInfo();
		info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
		info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
		info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Null only when all three tags are missing, so a single tag is enough to give a
		// TrackInfo.
		return (info.artist == null && info.album == null && info.year == null ? null : info);
	}

	static void release(final MediaMetadataRetriever retriever) {
		try {
			retriever.release();
		}
		catch (final IOException e) {
			// Nothing is left to free
		}
	}
}
