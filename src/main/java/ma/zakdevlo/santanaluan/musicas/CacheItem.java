/*
 * Holds the cached flag, file name and status of one downloaded entry.
 */
package ma.zakdevlo.santanaluan.musicas;

/**
 * A copy of one cache entry as it stood when it was asked for. fileName is the name of the
 * downloaded file; AudioCacheService.getCachePath turns it into the file's path.
 */
public class CacheItem {

	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public boolean cached;

	public String fileName = "";

	public Status status = Status.NONE;

	/**
	 * A fresh item: not cached, an empty fileName and status NONE.
	 */
	public static CacheItem empty() {
		return new CacheItem();
	}
}
