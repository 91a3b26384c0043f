/*
 * Takes a file name, a track key and a path from its intent, on the worker thread, one request at
 * a time. It marks that track in the matching map as cached, with status DOWNLOADED and the given
 * path, then saves the map to the file. It reports SAVED or ERROR by local broadcast.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one, and saves that file.
 * It is started with startForegroundService, so it enters the foreground at once. Its broadcasts
 * carry every extra it was started with, autoplay and its PendingIntent among them.
 */
public class AudioCacheUpdater extends IntentService {

	private static final String EXTRA_AUDIO_CACHE_FILENAME = "ma.zakdevlo.santanaluan.musicas.extra.AUDIO_CACHE_FILENAME";

	private static final String EXTRA_KEY = "ma.zakdevlo.santanaluan.musicas.extra.KEY";

	private static final String EXTRA_PATH = "ma.zakdevlo.santanaluan.musicas.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reuses AudioCacheSaver's saving notification under its own id, so both services can be
		// in the foreground at once with separate notifications.
		startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The file's registered map is updated when there is one, so it does not go stale; else the
	 * file is read, or a new map made when there is no file yet.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
		final String uri = intent.getStringExtra(EXTRA_KEY);
		String action = "ma.zakdevlo.santanaluan.musicas.AudioCacheUpdater.broadcast.ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file is not an error: the track goes into a fresh map, which save
					// then writes as a new file.
					map = new AudioCacheMap(null);
				}
			}
			// Each setter tells the map's status listener, if it has one, so a listener may see
			// the new path before the status becomes DOWNLOADED.
			map.setPath(uri, intent.getStringExtra(EXTRA_PATH));
			map.setCached(uri, true);
			map.setStatus(uri, CacheItem.Status.DOWNLOADED);
			// When the map came from AudioCacheService, this saves the very object the service
			// holds, so the service's map and the file agree.
			map.save(this, filename);
			action = "ma.zakdevlo.santanaluan.musicas.AudioCacheUpdater.broadcast.SAVED";
		} catch (IOException e) {
			/* Reported as ERROR */
		}
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// The file name, key and path come back under this class's own extra names, not under
		// AudioCacheService.EXTRA_FILENAME.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
