/*
 * Declares the callback type through which cache holders hear of status changes to single entries.
 */
package ma.zakdevlo.santanaluan.musicas;

/**
 * What a holder of the download cache sees of it. AudioCacheService implements it.
 */
public interface CacheBinding {

	/**
	 * Told of each change to a cache entry, with the entry's status after the change.
	 */
	interface StatusListener {
		void onStatusChanged(String uri, CacheItem.Status status);
	}
}
