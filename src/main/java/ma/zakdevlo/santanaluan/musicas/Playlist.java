/*
 * Holds an ordered list of AudioItem tracks, the index of the current one, and the shuffle and
 * repeat modes, and moves that index with next and previous under those modes. PlaylistExpander
 * collects tracks from resource string arrays and, on a worker thread, from podcast RSS feeds. Its
 * build method then copies the tracks and its metadata into a new Playlist. PlaylistLoader writes
 * a Playlist's fields and tracks as JSON to a private app file and reads them back into a new
 * Playlist. Both helpers expose pending, running and cancelled flags, so another thread can follow
 * their work or stop it.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * A list of tracks with its current track and its shuffle and repeat modes. Lists are made only by
 * a PlaylistExpander (from the track resources or a podcast feed) or read back by a
 * PlaylistLoader.
 */
public class Playlist {

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum PlaylistSource { AUTOMATIC }

	/**
	 * Why the current track moves on: the user asked for the next one, or a track came to its
	 * end (which repeats it under ONE_TRACK).
	 */
	public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

	/** The track type that names a podcast feed in the `*_track_types` arrays. */
	private static final String FEED_TYPE = "podcast";

	/** Identity: the expander's storage path, which is also the asset folder. */
	public String id;
	public String title;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	public String version;
	public String details;
	public String genre;
	public PlaylistSource source;
	public long updateTime;
	public String folder;
	/** The activity that shows this list (the player's notification opens it). */
	public String ownerClassName;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

	private final List<AudioItem> items;
	/**
	 * -1 means there is no current track. Both build and fromJson leave the index here, so
	 * getCurrentItem returns null until an index is set.
	 */
	private int currentIndex = -1;

	private Playlist(final List<AudioItem> items) {
		// The list is kept as given, not copied. build and fromJson each pass in a fresh ArrayList
		// of their own.
		this.items = items;
	}

	/**
	 * True when a track of the list is a podcast feed, so the list must be expanded (or loaded)
	 * in the background by the playlist manager.
	 */
	public static boolean isExpandable(final Context context, final int typesArrayRes, final int filesArrayRes) {
		final Resources resources = context.getResources();
		final String[] types = resources.getStringArray(typesArrayRes);
		final String[] files = resources.getStringArray(filesArrayRes);
		// Only positions that exist in both arrays are checked; extra entries in the longer array
		// are ignored.
		for (int i = 0; i < types.length && i < files.length; i++) {
			// A feed entry with an empty file does not count. For example, types
			// {"file","Podcast"} with files {"a.mp3",""} gives false.
			if (FEED_TYPE.equalsIgnoreCase(types[i]) && files[i].length() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Called before the service's list is reconciled with a new one. The lists keep no shared
	 * state, so there is nothing to prepare.
	 */
	public static void prepareMerge() {
	}

	public int size() {
		return items.size();
	}

	/**
	 * The same logical list (the same id), whatever its content.
	 */
	public boolean isSameAs(final Playlist other) {
		// A null id never matches, not even another list whose id is also null.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * The same instance, or the same list with the same tracks in the same order and the same
	 * current track.
	 */
	public boolean isEqualTo(final Object other) {
		// Both the content and the current index count: two copies of the same list, one at index
		// 2 and one at index 3, are not equal.
		return other == this || (other instanceof Playlist && isSameAs((Playlist) other) && hasSameOrder((Playlist) other)
			&& currentIndex == ((Playlist) other).currentIndex);
	}

	public boolean hasSameOrder(final Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			// Tracks are compared position by position, so the same tracks in a different order
			// fail.
			if (!AudioItem.sameTrack(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Reorders the tracks at random. The current track stays current and moves to the front, so
	 * walking on from it plays every other track once.
	 */
	public void shuffle() {
		final AudioItem current = getCurrentItem();
		// The list is shuffled in place, so any index taken before this call no longer points to
		// the same track.
		Collections.shuffle(items);
		if (current != null) {
			// List.remove(Object) finds the track through equals. For example, current C in
			// [A,B,C] shuffled to [B,C,A] becomes [C,B,A] with index 0. With no current track the
			// index stays -1.
			items.remove(current);
			items.add(0, current);
			currentIndex = 0;
		}
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(final int index) {
		// There is no range check. An invalid index makes getCurrentItem return null, and next and
		// previous count from it.
		currentIndex = index;
	}

	public boolean isCurrentTrack(final int index) {
		// The -1 check means "no track" is never reported as current, even when currentIndex is
		// itself -1.
		return index != -1 && index == currentIndex;
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < items.size();
	}

	/**
	 * Null for an invalid index.
	 */
	public AudioItem getItem(final int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public String getItemUri(final int index) {
		final AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int indexOf(final AudioItem item) {
		return items.indexOf(item);
	}

	public int indexOfUri(final String uri) {
		for (int i = 0; i < items.size(); i++) {
			// A null uri matches no track, so the result is -1.
			if (uri != null && uri.equals(items.get(i).uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Moves back one track; at the start it wraps only when repeating all tracks. Returns false,
	 * keeping the index, when there is no previous track.
	 */
	public boolean previous() {
		int index = currentIndex - 1;
		// With 3 tracks at index 0, the new index -1 becomes 2 under ALL_TRACKS; in the other
		// modes it fails the check below. Starting from -1 (no current track), ALL_TRACKS also
		// jumps to the last track. An empty list gives -1, which is invalid.
		if (index < 0 && repeatMode == RepeatMode.ALL_TRACKS) {
			index = items.size() - 1;
		}
		if (!isValidIndex(index)) {
			return false;
		}
		currentIndex = index;
		return true;
	}

	/**
	 * Moves on one track in the list's (possibly shuffled) order. A completed track is played
	 * again under ONE_TRACK; at the end the list wraps only when repeating all tracks. Returns
	 * false, keeping the index, when there is no next track.
	 */
	public boolean next(final AdvanceReason reason) {
		// The isValidIndex test means a list with no current track still moves on to track 0 under
		// ONE_TRACK.
		if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		int index = currentIndex + 1;
		// With 3 tracks at index 2, index 3 wraps to 0 under ALL_TRACKS; in the other modes it is
		// invalid and false is returned. From -1 the next track is 0.
		if (index >= items.size() && repeatMode == RepeatMode.ALL_TRACKS) {
			index = 0;
		}
		if (!isValidIndex(index)) {
			return false;
		}
		currentIndex = index;
		return true;
	}

	/**
	 * Builds a playlist from the track resource arrays, and from podcast feeds on a worker thread.
	 */
	public static class PlaylistExpander {

		/** Storage key "AudioNNN/playlist_…"; it becomes the playlist's id and asset folder. */
		public String path;
		public String ownerClassName;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		public String version;
		public String details;
		public String genre;
		public long updateTime;
		public PlaylistSource source;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		private final String id;
		private final String title;
		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * pending stays true until addTracks starts, and running is true only while addTracks
		 * runs. The fields are volatile so that a polling thread sees the worker's writes.
		 */
		private volatile boolean pending = true;
		private volatile boolean running;
		private volatile boolean cancelled;

		public PlaylistExpander(final Context context) {
			this(null, null);
		}

		public PlaylistExpander(final String id, final String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds the tracks of the four resource arrays at once. Feed entries need the network, so
		 * they are left to addTracks on a worker thread.
		 */
		public PlaylistExpander fromResources(final Context context, final int filesRes, final int titlesRes,
				final int descriptionsRes, final int typesRes) {
			final Resources resources = context.getResources();
			final String[] files = resources.getStringArray(filesRes);
			final String[] titles = resources.getStringArray(titlesRes);
			final String[] descriptions = resources.getStringArray(descriptionsRes);
			final String[] types = resources.getStringArray(typesRes);
			// Each file needs a type entry naming an AudioItem.StreamType constant, or streamType
			// throws IllegalArgumentException. A missing title or description becomes "".
			for (int i = 0; i < files.length; i++) {
				final AudioItem.StreamType type = streamType(types, i);
				if (type != AudioItem.StreamType.PODCAST) {
					items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
				}
			}
			return this;
		}

		/**
		 * Adds the tracks of the arrays, replacing each podcast feed by its episodes. It fetches
		 * the feeds, so it runs on a worker thread; a feed that can't be read is left out. It stops
		 * early once cancelled.
		 */
		public PlaylistExpander addTracks(final String[] files, final String[] titles, final String[] descriptions,
				final String[] types) {
			// Both flags change before any work starts. The finally clears running even when a
			// type entry throws, so a watcher never sees the expander stuck as running.
			pending = false;
			running = true;
			try {
				// cancelled is checked before each entry. A fetch already under way is not
				// interrupted, but readFeed also checks the flag on every XML event.
				for (int i = 0; i < files.length && !cancelled; i++) {
					final AudioItem.StreamType type = streamType(types, i);
					if (type == AudioItem.StreamType.PODCAST) {
						try {
							// readFeed appends the episodes to items and may overwrite the
							// expander's author, imageUrl, link, genre and updateTime with the
							// feed's channel values.
							readFeed(fetch(files[i]));
						} catch (final IOException | XmlPullParserException e) {
							// Only this feed is dropped; the loop goes on with the next entry.
							e.printStackTrace();
						}
					} else {
						items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
					}
				}
			} finally {
				running = false;
			}
			return this;
		}

		/**
		 * The list with the id from the path (or the constructor's id), the fields, the modes and
		 * no current track. Under SHUFFLE the tracks come in a shuffled order.
		 */
		public Playlist build() {
			// Copying the list means tracks added to the expander later do not reach the built
			// playlist.
			final Playlist playlist = new Playlist(new ArrayList<>(items));
			// path wins over the constructor's id, and folder always equals the chosen id.
			playlist.id = (path != null ? path : id);
			playlist.folder = playlist.id;
			playlist.title = title;
			playlist.ownerClassName = ownerClassName;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.version = version;
			playlist.details = details;
			playlist.genre = genre;
			playlist.updateTime = updateTime;
			playlist.source = source;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				// shuffle finds no current track here (the index is -1), so it only reorders the
				// tracks and the index stays -1.
				playlist.shuffle();
			}
			return playlist;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return pending;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void cancel() {
			cancelled = true;
		}

		private static AudioItem.StreamType streamType(final String[] types, final int i) {
			// Upper-casing with Locale.US matches types case-insensitively, so "podcast" gives
			// PODCAST. A fixed locale keeps the letter i from turning into a different capital on
			// devices with some other default locales.
			return AudioItem.StreamType.valueOf(entry(types, i).toUpperCase(Locale.US));
		}

		private static String entry(final String[] values, final int i) {
			// A null array, or an index past its end, gives "" instead of an exception.
			return (values != null && i < values.length ? values[i] : "");
		}

		private static InputStream fetch(final String url) throws IOException {
			final HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			// getResponseCode sends the request. Any status other than 200 makes the feed fail
			// with IOException.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				connection.disconnect();
				throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
			}
			// The caller owns the stream; readFeed closes it in its finally.
			return connection.getInputStream();
		}

		/**
		 * Reads a podcast RSS feed: the channel describes the list (author, image, link, genre,
		 * update time) and each item's audio enclosure becomes a track.
		 */
		private void readFeed(final InputStream in) throws IOException, XmlPullParserException {
			try {
				final XmlPullParser parser = Xml.newPullParser();
				// With namespaces off, prefixed names such as itunes:image arrive as one literal
				// name, which the string comparisons below depend on.
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(in, null);
				String channelTitle = null;
				AudioItem item = null;
				String text = "";
				// A cancel stops parsing at the next event; episodes already added stay in items.
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					final String name = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						// text is cleared at every start tag, so an empty element ends with ""
						// instead of the previous element's text.
						text = "";
						if ("item".equals(name)) {
							// item is non-null only inside an <item>. That routes title,
							// description and itunes:author to the episode rather than to the
							// channel.
							item = new AudioItem(null, null, null, AudioItem.StreamType.FILE);
						} else if ("enclosure".equals(name) && item != null) {
							item.uri = parser.getAttributeValue(null, "url");
						} else if ("itunes:image".equals(name) && item == null) {
							// The image and category are taken only outside items; only the first
							// itunes:category is used.
							imageUrl = parser.getAttributeValue(null, "href");
						} else if ("itunes:category".equals(name) && item == null && genre == null) {
							genre = parser.getAttributeValue(null, "text");
						}
					} else if (event == XmlPullParser.TEXT) {
						text = parser.getText().trim();
					} else if (event == XmlPullParser.END_TAG && item != null) {
						if ("item".equals(name)) {
							// An episode without an enclosure url is dropped.
							if (item.uri != null && item.uri.length() > 0) {
								// album takes the channel title read so far. The fallback artist
								// is the channel author only if that author tag came before this
								// item in the feed.
								item.album = channelTitle;
								if (item.artist == null) {
									item.artist = author;
								}
								items.add(item);
							}
							item = null;
						} else if ("title".equals(name)) {
							item.title = text;
						} else if ("description".equals(name)) {
							item.description = text;
						} else if ("itunes:author".equals(name)) {
							item.artist = text;
						}
					} else if (event == XmlPullParser.END_TAG) {
						// The first title outside items is the channel's; later titles, such as an
						// image's title, are ignored.
						if ("title".equals(name) && channelTitle == null) {
							channelTitle = text;
						} else if ("itunes:author".equals(name)) {
							author = text;
						} else if ("link".equals(name)) {
							link = text;
						} else if ("category".equals(name) && genre == null) {
							genre = text;
						} else if ("lastBuildDate".equals(name) || ("pubDate".equals(name) && updateTime == 0L)) {
							updateTime = parseDate(text);
						} else if ("url".equals(name) && imageUrl == null) {
							imageUrl = text;
						}
					}
				}
			} finally {
				in.close();
			}
		}

		private static long parseDate(final String text) {
			try {
				// The pattern expects an English day name, day, month name, year, time and numeric
				// zone. Locale.US makes the names parse whatever the device language.
				return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).parse(text).getTime();
			} catch (final ParseException e) {
				return 0L;
			}
		}
	}

	/**
	 * Saves a playlist to, and reads one from, a JSON file in the app's files folder.
	 */
	public static class PlaylistLoader {

		public enum CancelMode { CANCELLED }

		/** Set from the main thread to stop a load; isCancelled() is then true. */
		public volatile CancelMode cancelMode;
		/** When the loaded file was last saved, in ms since the epoch. */
		public long timestamp;

		private final Playlist playlist;
		/**
		 * Set by load and returned by readPlaylist. It is null before any load, and after a
		 * cancelled or failed one.
		 */
		private Playlist loaded;
		private volatile boolean pending = true;
		private volatile boolean running;
		/**
		 * Set only by load, when the content is not valid JSON, lacks a required member, or names
		 * an unknown enum constant.
		 */
		private boolean failed;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads the file. A missing file throws FileNotFoundException and an unreadable one
		 * IOException; content that is not a saved playlist sets hasFailed().
		 */
		public void load(final Context context, final String filename) throws IOException {
			pending = false;
			running = true;
			try {
				// File.lastModified gives 0 for a missing file; openFileInput then throws
				// FileNotFoundException.
				timestamp = context.getFileStreamPath(filename).lastModified();
				final String json = read(context.openFileInput(filename));
				// A cancel that arrives during the read drops the content, leaving loaded null
				// without setting failed.
				if (!isCancelled()) {
					loaded = fromJson(new JSONObject(json));
				}
			} catch (final JSONException | IllegalArgumentException e) {
				failed = true;
			} finally {
				running = false;
			}
		}

		public void save(final Context context, final String filename) throws IOException {
			pending = false;
			running = true;
			// MODE_PRIVATE replaces any earlier file of that name. Try-with-resources closes the
			// stream even when writing fails.
			try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
				// The bytes are encoded as UTF-8, the same charset read decodes.
				out.write(toJson(playlist).toString().getBytes("UTF-8"));
			} catch (final JSONException e) {
				// JSONException is wrapped, so save fails only with IOException.
				throw new IOException(e);
			} finally {
				running = false;
			}
		}

		public Playlist readPlaylist(final Context context) throws IOException {
			// The context is not used; this returns whatever the last load produced.
			return loaded;
		}

		public boolean hasFailed() {
			return failed;
		}

		public boolean isCancelled() {
			// Any non-null cancelMode counts as cancelled.
			return cancelMode != null;
		}

		public boolean isRunning() {
			return running;
		}

		public boolean isPending() {
			return pending;
		}

		private static String read(final FileInputStream in) throws IOException {
			try {
				final ByteArrayOutputStream out = new ByteArrayOutputStream();
				final byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
				}
				// Decoding happens only after all bytes are read, so a multi-byte character split
				// across two buffers still comes out whole.
				return out.toString("UTF-8");
			} finally {
				in.close();
			}
		}

		private static JSONObject toJson(final Playlist playlist) throws JSONException {
			final JSONArray tracks = new JSONArray();
			for (final AudioItem item : playlist.items) {
				// type is stored as the constant's name and read back with valueOf, so renaming a
				// StreamType constant makes older saved files fail to load.
				tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
					.put("description", item.description).put("type", item.streamType.name())
					.put("album", item.album).put("artist", item.artist).put("year", item.year)
					.put("genre", item.genre));
			}
			return new JSONObject().put("id", playlist.id).put("title", playlist.title)
				.put("description", playlist.description).put("author", playlist.author)
				.put("imageUrl", playlist.imageUrl).put("link", playlist.link)
				.put("version", playlist.version).put("details", playlist.details)
				.put("genre", playlist.genre).put("updateTime", playlist.updateTime)
				.put("source", playlist.source != null ? playlist.source.name() : null)
				.put("folder", playlist.folder).put("ownerClassName", playlist.ownerClassName)
				.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
				.put("tracks", tracks);
		}

		private static Playlist fromJson(final JSONObject json) throws JSONException {
			// tracks, each track's uri and type, shuffleMode and repeatMode are required:
			// getJSONArray and getString throw JSONException when they are absent. Every other
			// member is optional.
			final JSONArray tracks = json.getJSONArray("tracks");
			final List<AudioItem> items = new ArrayList<>();
			for (int i = 0; i < tracks.length(); i++) {
				final JSONObject track = tracks.getJSONObject(i);
				final AudioItem item = new AudioItem(track.getString("uri"), string(track, "title"),
					string(track, "description"), AudioItem.StreamType.valueOf(track.getString("type")));
				item.album = string(track, "album");
				item.artist = string(track, "artist");
				item.year = string(track, "year");
				item.genre = string(track, "genre");
				items.add(item);
			}
			final Playlist playlist = new Playlist(items);
			playlist.id = string(json, "id");
			playlist.title = string(json, "title");
			playlist.description = string(json, "description");
			playlist.author = string(json, "author");
			playlist.imageUrl = string(json, "imageUrl");
			playlist.link = string(json, "link");
			playlist.version = string(json, "version");
			playlist.details = string(json, "details");
			playlist.genre = string(json, "genre");
			// optLong gives 0 when updateTime is absent.
			playlist.updateTime = json.optLong("updateTime");
			final String source = string(json, "source");
			playlist.source = (source != null ? PlaylistSource.valueOf(source) : null);
			playlist.folder = string(json, "folder");
			playlist.ownerClassName = string(json, "ownerClassName");
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			return playlist;
		}

		/** A JSON string member, or null when absent (JSONObject.put drops null values). */
		private static String string(final JSONObject json, final String name) {
			return json.isNull(name) ? null : json.optString(name);
		}
	}
}
