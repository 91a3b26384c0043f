/*
 * Handles one request at a time on the IntentService worker thread. It looks up the map
 * AudioCacheService holds for the given file name and saves it. It reports SAVED, ERROR or
 * CANCELLED by local broadcast, always with the file name. Its saving notification is shared with
 * AudioCacheUpdater.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService registered under a file's name to that file in the app's
 * files folder. It is started with startForegroundService, so it enters the foreground at once.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startForeground runs on every start, before super.onStartCommand queues the request, so
		// it happens within the time Android allows after startForegroundService; the same id
		// updates one notification rather than adding another.
		startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * CANCELLED when no map is registered under the name, as there is nothing to save.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String action = "ma.zakdevlo.santanaluan.musicas.AudioCacheSaver.broadcast.CANCELLED";
		if (map != null) {
			try {
				// save holds the map's lock, so setters on other threads wait until the file is
				// written and renamed.
				map.save(this, filename);
				action = "ma.zakdevlo.santanaluan.musicas.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				action = "ma.zakdevlo.santanaluan.musicas.AudioCacheSaver.broadcast.ERROR";
			}
		}
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}

	/**
	 * Shown while a cache file is written, on the channel AudioCacheService made.
	 */
	static Notification savingNotification(Context context) {
		// setOnlyAlertOnce keeps repeated startForeground calls with this notification from
		// alerting again.
		return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL)
				.setContentTitle(context.getString(R.string.status_saving_cache))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.build();
	}
}
