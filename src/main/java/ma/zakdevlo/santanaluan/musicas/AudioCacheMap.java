/*
 * Keeps per-URI download state (cached flag, file path, status, progress) in an insertion-ordered
 * map guarded by the object's own lock, and reads and writes it as a binary file. Setters lock
 * only long enough to change the entry, creating it when the URI is new. They then tell the status
 * listener, outside the lock, the status read afresh. load builds a map with no entry listener,
 * and merge copies another map's entries in.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache: track URI to entry. Any thread may call it, as the activities' sync tasks
 * and the saver do. load and save keep a map in a file in the app's files folder.
 */
public class AudioCacheMap {

	/**
	 * Told whether the file of an entry could be deleted.
	 */
	public interface CacheEntryListener {
		void onEntryDeleted(String uri, String path, boolean deleted);
	}

	/**
	 * EMPTY is one shared instance, so anything written to it is seen by every user of EMPTY.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	/**
	 * Starts a cache file: "ACM" and the format version, 1. Then comes the entry count, and per
	 * entry its URI, cached flag, path, status name and progress.
	 */
	private static final int FILE_MAGIC = 0x41434d01;

	/**
	 * Set by init, as no Context reaches a map and the service makes its map before onCreate.
	 */
	private static volatile String directory = "";

	volatile CacheEntryListener entryListener;

	/**
	 * volatile, so a listener set on one thread is seen by setters running on others.
	 */
	volatile CacheBinding.StatusListener statusListener;

	/**
	 * Insertion order is kept, so save writes entries, and merge copies them, in the order each
	 * URI was first added; every read and write holds this map's lock.
	 */
	private final Map<String, Entry> entries = new LinkedHashMap<>();

	/**
	 * Mutable state behind one URI; a new Entry is not cached, has an empty path, status NONE and
	 * progress 0.
	 */
	private static final class Entry {
		boolean cached;
		String path = "";
		CacheItem.Status status = CacheItem.Status.NONE;
		int progress;

		/**
		 * Field-by-field copy, so after merge the two maps share no Entry that one could change
		 * under the other's lock.
		 */
		Entry copy() {
			final Entry entry = new Entry();
			entry.cached = cached;
			entry.path = path;
			entry.status = status;
			entry.progress = progress;
			return entry;
		}
	}

	public AudioCacheMap(CacheEntryListener entryListener) {
		this.entryListener = entryListener;
	}

	/**
	 * Downloads go to the folder "audio" in the app's files folder.
	 */
	static void init(Context context) {
		// Until this runs, getPath and generatePath build paths from the initial directory value.
		directory = new File(context.getFilesDir(), "audio").getAbsolutePath();
	}

	synchronized boolean contains(String uri) {
		return entries.containsKey(uri);
	}

	synchronized boolean isCached(String uri) {
		final Entry entry = entries.get(uri);
		return entry != null && entry.cached;
	}

	synchronized CacheItem.Status getStatus(String uri) {
		final Entry entry = entries.get(uri);
		return (entry != null) ? entry.status : CacheItem.Status.NONE;
	}

	/**
	 * The path of a tracked URI's file. Any other key without a '/' is a CacheItem's fileName: it
	 * names a file in the download folder. Anything else gives "".
	 */
	synchronized String getPath(String key) {
		final Entry entry = entries.get(key);
		if (entry != null) {
			return entry.path;
		}
		// For example, key "song.mp3" gives the download folder plus "/song.mp3"; an untracked
		// "a/b.mp3", null or "" gives "".
		return (key != null && key.length() > 0 && key.indexOf('/') < 0) ? new File(directory, key).getAbsolutePath() : "";
	}

	synchronized CacheItem getItem(String uri) {
		// An unknown URI gets CacheItem.empty() untouched; for a known one fileName is the last
		// part of the stored path, so "" when no path was ever set.
		final CacheItem item = CacheItem.empty();
		final Entry entry = entries.get(uri);
		if (entry != null) {
			item.cached = entry.cached;
			item.fileName = new File(entry.path).getName();
			item.status = entry.status;
		}
		return item;
	}

	void setCached(String uri, boolean cached) {
		synchronized (this) {
			// Every setter creates the entry for a new URI, so even setting a default value adds
			// the URI to the map and to the saved file.
			entry(uri).cached = cached;
		}
		// changed runs after the lock is released, so the listener is called without this map's
		// lock held; getStatus then locks again briefly.
		changed(uri);
	}

	void setStatus(String uri, CacheItem.Status status) {
		synchronized (this) {
			entry(uri).status = status;
		}
		changed(uri);
	}

	void setPath(String uri, String path) {
		synchronized (this) {
			entry(uri).path = path;
		}
		changed(uri);
	}

	void setProgress(String uri, int percent) {
		synchronized (this) {
			entry(uri).progress = percent;
		}
		changed(uri);
	}

	String getDirectory() {
		return directory;
	}

	/**
	 * A URI always gets the same path: a name made from the whole URI, with the extension of its
	 * file.
	 */
	String generatePath(String uri) {
		// For a URI whose path ends in "song.mp3" the extension is ".mp3"; a last segment with no
		// dot, or no path at all, gives no extension.
		final String name = Uri.parse(uri).getLastPathSegment();
		final int dot = (name != null) ? name.lastIndexOf('.') : -1;
		final String extension = (dot >= 0) ? name.substring(dot) : "";
		// nameUUIDFromBytes gives an MD5-based (type 3) UUID, so the same URI bytes always give
		// the same name.
		return new File(directory, UUID.nameUUIDFromBytes(uri.getBytes(Charset.forName("UTF-8"))) + extension).getAbsolutePath();
	}

	/**
	 * The other map's entries are copied in and win over this map's. Each map is locked in turn,
	 * never both at once.
	 */
	void merge(AudioCacheMap other) {
		// Copies are taken under other's lock and added under this one; since one lock is held at
		// a time, two maps merging into each other cannot deadlock.
		final Map<String, Entry> copies = new LinkedHashMap<>();
		synchronized (other) {
			for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
				copies.put(e.getKey(), e.getValue().copy());
			}
		}
		synchronized (this) {
			// putAll does not go through changed, so the status listener hears nothing of merged
			// entries.
			entries.putAll(copies);
		}
	}

	/**
	 * Throws FileNotFoundException when there is no such file.
	 */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		// The new map is not shared until it is returned, so its entries are filled without taking
		// its lock.
		final AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			// A file that does not start with FILE_MAGIC, including one of another format version,
			// is rejected.
			if (in.readInt() != FILE_MAGIC) {
				throw new IOException("Not a cache file: " + filename);
			}
			// A count of zero or less reads no entries; a file cut short makes readInt or readUTF
			// throw EOFException, which is an IOException.
			for (int count = in.readInt(); count > 0; count--) {
				final String uri = in.readUTF();
				final Entry entry = new Entry();
				entry.cached = in.readBoolean();
				entry.path = in.readUTF();
				// valueOf throws IllegalArgumentException for an unknown status name; the catch
				// below turns it into an IOException, so callers handle one exception type.
				entry.status = CacheItem.Status.valueOf(in.readUTF());
				entry.progress = in.readInt();
				// A URI repeated in the file keeps the last entry read for it.
				map.entries.put(uri, entry);
			}
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
		return map;
	}

	/**
	 * Writes a temporary file and renames it, so a failed save leaves the last file whole. The map
	 * stays locked throughout, so two saves of it never share the temporary file.
	 */
	synchronized void save(Context context, String filename) throws IOException {
		// For example, "cache.dat" is written first as "cache.dat.tmp".
		final String temp = filename + ".tmp";
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(temp, Context.MODE_PRIVATE)))) {
			out.writeInt(FILE_MAGIC);
			out.writeInt(entries.size());
			for (Map.Entry<String, Entry> e : entries.entrySet()) {
				final Entry entry = e.getValue();
				out.writeUTF(e.getKey());
				out.writeBoolean(entry.cached);
				out.writeUTF(entry.path);
				out.writeUTF(entry.status.name());
				out.writeInt(entry.progress);
			}
		}
		// getFileStreamPath resolves both names in the files folder that openFileOutput wrote to;
		// if the rename fails, the temporary file is left in place and an IOException is thrown.
		if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(filename))) {
			throw new IOException("Unable to rename " + temp);
		}
	}

	/**
	 * Callers must hold this map's lock; an unknown URI gets a default Entry that is stored at
	 * once.
	 */
	private Entry entry(String uri) {
		Entry entry = entries.get(uri);
		if (entry == null) {
			entry = new Entry();
			entries.put(uri, entry);
		}
		return entry;
	}

	/**
	 * The status listener hears of every change, as the service saves only after one.
	 */
	private void changed(String uri) {
		// The listener is read once into a local, so a listener cleared from another thread
		// between the check and the call is never called through null.
		final CacheBinding.StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(uri, getStatus(uri));
		}
	}
}
