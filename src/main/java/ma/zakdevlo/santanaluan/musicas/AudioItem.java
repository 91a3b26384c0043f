/*
 * Describes one track by uri, texts and tags, and a StreamType. What can be done with it, sharing,
 * downloading or asset playback, follows from that type alone. Identity is by uri: two items are
 * the same track only when neither is the shared EMPTY placeholder and their uris are equal
 * non-null strings. writeToParcel and CREATOR must stay in the same field order.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is a remote URL, or an asset name relative to the playlist's
 * folder. Parcelable, so it travels in intents and in the saved instance state.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, named after the `*_track_types` resource strings (upper-cased).
	 */
	public enum StreamType {
		/** A file inside the APK assets. */
		ASSET,
		/** A remote file, which may be downloaded into the cache. */
		FILE,
		/** A live Shoutcast stream. */
		SHOUTCAST,
		/** A podcast feed; expanding the playlist turns it into the feed's episodes. */
		PODCAST;

		public boolean isLive() {
			return this == SHOUTCAST;
		}
	}

	/**
	 * EMPTY has a null uri, so it would fail isSameAs anyway; the explicit EMPTY checks keep it
	 * matching nothing even if its public fields are changed.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, StreamType.FILE);

	public String title;
	public String album;
	public String artist;
	public String year;
	public String description;
	public String genre;
	public String uri;
	public StreamType streamType;

	public AudioItem(final String uri, final String title, final String description, final StreamType streamType) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.streamType = streamType;
	}

	/**
	 * A placeholder that matches no real track.
	 */
	public static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * True when both are real items for the same track; false if either is null.
	 */
	public static boolean sameTrack(final AudioItem a, final AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	public boolean isSameAs(final AudioItem other) {
		// For example, two items with uri "a.mp3" match even when their titles differ; an item
		// with a null uri never matches, not even itself.
		return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
	}

	/**
	 * Remote tracks can be shared as a link; an asset has no address outside the app.
	 */
	public boolean hasShareableUri() {
		return streamType == StreamType.FILE || streamType == StreamType.SHOUTCAST;
	}

	public boolean isDownloadable() {
		return streamType == StreamType.FILE;
	}

	public boolean isAsset() {
		return streamType == StreamType.ASSET;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeString(uri);
		dest.writeString(title);
		dest.writeString(description);
		// streamType is written by name and must not be null, or name() throws
		// NullPointerException; createFromParcel turns the name back with valueOf.
		dest.writeString(streamType.name());
		// The tags follow the constructor's fields in the order createFromParcel reads them; a new
		// field must be added to both at the same position.
		dest.writeString(album);
		dest.writeString(artist);
		dest.writeString(year);
		dest.writeString(genre);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			// Java evaluates arguments left to right, so the three readString calls take uri,
			// title and description in the order they were written.
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
				StreamType.valueOf(in.readString()));
			item.album = in.readString();
			item.artist = in.readString();
			item.year = in.readString();
			item.genre = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
