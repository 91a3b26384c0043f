/*
 * Takes a file name from its intent, loads that cache file, and reports by local broadcast:
 * LOADED, FILE_NOT_FOUND when the file is absent, or ERROR on any other read failure. The result
 * always carries the file name and echoes the merge-and-delete flag, false when the request had
 * none.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file from the app's files folder on the worker thread, one file at a time. The
 * map read is registered under the file's name before LOADED is sent, as AudioCacheService looks
 * it up there.
 */
public class AudioCacheLoader extends IntentService {

	private static final String EXTRA_MERGE_AND_DELETE = "ma.zakdevlo.santanaluan.musicas.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
		String action;
		try {
			// If load throws, registerCacheMap is never reached, so any map already registered
			// under the name stays as it was.
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
			action = "ma.zakdevlo.santanaluan.musicas.AudioCacheLoader.broadcast.LOADED";
		} catch (FileNotFoundException e) {
			action = "ma.zakdevlo.santanaluan.musicas.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} catch (IOException e) {
			action = "ma.zakdevlo.santanaluan.musicas.AudioCacheLoader.broadcast.ERROR";
		}
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
		result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
