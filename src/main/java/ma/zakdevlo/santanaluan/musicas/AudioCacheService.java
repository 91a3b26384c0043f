/*
 * Keeps the entry map (AudioCacheMap) of the cache file now selected, starts loader, saver,
 * downloader and updater services by intent, and updates that map and its own state from the local
 * broadcasts those services send back. Callers reach it bound through ServiceBinder or by start
 * commands, which both end in download, deleteCache, loadFile or saveFile. startSaver registers a
 * map in the static registry under its filename before starting the saver, and a load reply looks
 * its map up there by the same name. currentFilename, loadingFilename, savingFilename and
 * nextFilename decide which replies are acted on, while pendingDownloads and activeDownloads keep
 * the service in the foreground until the last counted download ends, when a save runs if anything
 * changed. Results go out again under this service's own BROADCAST_* actions, and onCreate must
 * run first since it sets broadcastManager and registers every receiver.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheBinding {

	/**
	 * Static registry of maps by cache filename, shared by every instance. It is null until the
	 * first registration, so getCacheMap returns null before then. ConcurrentHashMap rejects null
	 * keys and values, which is why both accessors screen the filename and a null map turns into a
	 * removal.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;

	/**
	 * A null cacheMap removes the entry for the filename. A null or empty filename is ignored, so
	 * nothing can be registered under "".
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMaps == null) {
				cacheMaps = new ConcurrentHashMap<>();
			}
			if (cacheMaps != null) {
				if (cacheMap != null) {
					cacheMaps.put(filename, cacheMap);
				} else {
					cacheMaps.remove(filename);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before any registration, or when no map is registered
	 * under the name.
	 */
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap ret = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			ret = cacheMaps.get(filename);
		}
		return ret;
	}
	/**
	 * Name of the cache file whose entries cacheMap holds. It stays "" until setCurrentCache or a
	 * load switches it. download and cancelDownload tag their intents with it, and downloader
	 * replies are matched against it.
	 */
	private String currentFilename = "";

	/**
	 * When non-empty, a save reply loads this file and then clears it. loadFile and a LOADED reply
	 * clear it once that file is loaded.
	 */
	private String nextFilename = "";

	/**
	 * Wall-clock ms of the last status change, plain load or successful merge. hasChangedSinceSave
	 * compares it with lastSaveTime.
	 */
	private long lastChangeTime;

	/**
	 * Set from saveStartTime when a save succeeds, not from the reply's arrival time. For example,
	 * a save starts at 1000, a status changes at 1500 and SAVED arrives at 2000. lastSaveTime
	 * becomes 1000, which is below 1500, so the change still counts as unsaved.
	 */
	private long lastSaveTime;

	/** When the running save started: a change after it is not in the saved file. */
	private long saveStartTime;

	/**
	 * Name of the file with a save in flight, or "" when none. Saver replies for any other name
	 * are ignored, and startSaver skips a second save under the same name.
	 */
	private String savingFilename;

	/**
	 * Name of the file with a plain load in flight, or "" when none. The loader's CANCELLED,
	 * FILE_NOT_FOUND and ERROR replies act only when their filename matches it.
	 */
	private String loadingFilename;

	/**
	 * Uris of downloads this service is waiting on. The set is reset to null whenever its last uri
	 * is removed, so null and empty both mean none, and isPending copes with null.
	 */
	private Set<String> pendingDownloads;

	/**
	 * Raised by download() for each download it starts. It is lowered when a counted download ends
	 * and clamped at 0. Reaching 0 saves if changed and leaves the foreground.
	 */
	private int activeDownloads;

	/**
	 * Built once by getNotificationBuilder and reused, so each progress update changes only the
	 * text and the bar of the same notification.
	 */
	private NotificationCompat.Builder notificationBuilder;

	private NotificationManager notificationManager;

	/**
	 * Called by AudioCacheMap with the outcome of a file deletion. Success is re-sent as DELETED,
	 * and failure as an error message holding the path.
	 */
	private AudioCacheMap.CacheEntryListener mapListener = (file, path, deleted) -> {
		if (deleted) {
			broadcastDeleted(file, path);
		} else {
			broadcastErrorMessage(file, getString(R.string.unable_to_delete_file, path));
		}
	};

	/**
	 * onCreate still replaces this map if it is null or EMPTY and attaches cacheListener, which
	 * this initializer leaves unset.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	/**
	 * Saves under currentFilename. startSaver ignores an empty name, so nothing is saved while no
	 * cache file is current.
	 */
	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Handles the loader's replies for plain loads and for merge loads started by mergeCache.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			switch (action) {
				case "ma.zakdevlo.santanaluan.musicas.AudioCacheLoader.broadcast.LOADED": {
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					if (filename != null && filename.length() > 0) {
						// A merge load folds another file's entries into the current map instead
						// of switching files.
						boolean mergeAndDelete = intent.getBooleanExtra("ma.zakdevlo.santanaluan.musicas.extra.MERGE_AND_DELETE", false);
						if (mergeAndDelete) {
							if (mergeAndDelete(filename)) {
								lastChangeTime = System.currentTimeMillis();
								broadcastLoaded(filename);
							}
						} else {
							// A plain load is applied only if its file is still the current one.
							// Replies for any other file are dropped here.
							if (filename.equals(currentFilename)) {
								// With merge on, if the loader registered a different map object
								// than the one in use, that map absorbs the current entries, such
								// as statuses set while loading, and becomes current. If it is the
								// same object, no merge happens.
								switchCache(filename, true);

								if (filename.equals(nextFilename)) {
									nextFilename = "";
								}

								// Marks the map as changed, so the next save point writes the
								// loaded state.
								lastChangeTime = System.currentTimeMillis();

								broadcastLoaded(filename);

								loadingFilename = "";
							}
						}
					}
				}
				break;
				case "ma.zakdevlo.santanaluan.musicas.AudioCacheLoader.broadcast.CANCELLED": {
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					if (filename != null && filename.equals(loadingFilename)) {
						broadcastCancelled(filename);

						loadingFilename = "";
					}
				}
				break;
				case "ma.zakdevlo.santanaluan.musicas.AudioCacheLoader.broadcast.FILE_NOT_FOUND": {
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean mergeAndDelete = intent.getBooleanExtra("ma.zakdevlo.santanaluan.musicas.extra.MERGE_AND_DELETE", false);
					// A missing merge source is recorded in preferences, so mergeCache never asks
					// for that file again.
					if (mergeAndDelete) {
						markNotFound(AudioCacheService.this, filename);
					} else {
						if (filename != null && filename.equals(loadingFilename)) {
							broadcastError();
							loadingFilename = "";
						}
					}
				}
				break;
				case "ma.zakdevlo.santanaluan.musicas.AudioCacheLoader.broadcast.ERROR": {
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean mergeAndDelete = intent.getBooleanExtra("ma.zakdevlo.santanaluan.musicas.extra.MERGE_AND_DELETE", false);
					// A failed merge load sends no broadcast. Only a failed plain load for the
					// loading file reports an error.
					if (!mergeAndDelete) {
						if (filename != null && filename.equals(loadingFilename)) {
							broadcastError();
							loadingFilename = "";
						}
					}
				}
				break;
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;

	/**
	 * Receives downloader progress and outcomes. Each action is tested in its own if, but an
	 * intent carries one action, so at most one branch runs.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			String downloadingFilename = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.AUDIO_CACHE_FILENAME");
			// True when the download was tagged with the cache file now current. Such replies are
			// handled even for a uri the map does not track yet.
			boolean downloadingForCurrentCache = downloadingFilename != null && downloadingFilename.equals(currentFilename);

			if ("ma.zakdevlo.santanaluan.musicas.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					// Replies tagged for another file are still handled when the current map
					// tracks the uri.
					if (downloadingForCurrentCache || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
						// ArraySet ignores duplicates, so a uri already added by download() stays
						// a single entry.
						addPending(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}

			if ("ma.zakdevlo.santanaluan.musicas.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {

					if (downloadingForCurrentCache || cacheMap.contains(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);

						cacheMap.setCached(fromUri, true);
						cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

						// The autoplay PendingIntent is sent only when the download asked for it.
						// If it was cancelled, the CanceledException is swallowed and the rest of
						// the reply is still processed.
						boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException e) {
									/* Ignored */
								}
							}
						}

						// Read before the removal below, which would make isPending false.
						boolean pending = (downloadingForCurrentCache || isPending(fromUri));

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						// Only a pending or current-cache download lowers the count. At 0 the map
						// is saved if changed, and stopForeground(true) also removes the progress
						// notification.
						if (pending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Downloads for another cache file are recorded there by the updater
					if (!downloadingForCurrentCache) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						if (downloadingFilename != null && downloadingFilename.length() > 0) {
							if (fromUri != null && fromUri.length() > 0) {
								if (toPath != null && toPath.length() > 0) {
									// The extras of the downloader's reply are copied first.
									Intent updateIntent = new Intent("ma.zakdevlo.santanaluan.musicas.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
									if (intent != null) {
										updateIntent.putExtras(intent.getExtras());
									}
									// These three extras are written after the copy, so they
									// override any extras of the same name it brought in.
									updateIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.AUDIO_CACHE_FILENAME", downloadingFilename);
									updateIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.KEY", fromUri);
									updateIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PATH", toPath);
									// Because this is a foreground-service start, from Android O
									// the updater must call startForeground soon after it starts.
									ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
								}
							}
						}
					}
				}
			}

			if ("ma.zakdevlo.santanaluan.musicas.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (downloadingForCurrentCache || cacheMap.contains(fromUri)) {
						// Missing extras read as 0. With total 0 and a determinate bar,
						// NotificationCompat shows no progress bar.
						long progress = intent.getLongExtra("ma.zakdevlo.santanaluan.musicas.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("ma.zakdevlo.santanaluan.musicas.extra.TOTAL_BYTES", 0);

						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The text is the part after the last '/', or else after the last '\'. For
						// example, "/x/cache/a1.mp3" gives "a1.mp3". A null path gives "".
						String fileName = "";
						String text = toPath;
						if (text != null) {
							int slash = text.lastIndexOf('/');
							if (slash < 0) {
								slash = text.lastIndexOf('\\');
							}
							if (slash >= 0) {
								text = text.substring(slash + 1);
							}
							fileName = text;
						}

						Notification notification = getNotificationBuilder()
								.setContentText(fileName)
								.setProgress((int) total, (int) progress, false)
								.build();
						// The same id as startForeground, so this replaces the foreground
						// notification in place instead of adding another.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}

			if ("ma.zakdevlo.santanaluan.musicas.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (downloadingForCurrentCache || cacheMap.contains(fromUri)) {
						// Apart from the status change, this branch sends no broadcast of its own.
						cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);

						boolean pending = (downloadingForCurrentCache || isPending(fromUri));

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						if (pending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}

			if ("ma.zakdevlo.santanaluan.musicas.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if (fromUri != null && fromUri.length() > 0) {
					if (downloadingForCurrentCache || cacheMap.contains(fromUri)) {
						cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);

						String errMsg = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// A non-empty downloader message is forwarded in EXTRA_ERROR_MESSAGE, with
						// the uri in EXTRA_FILE. Otherwise the generic error broadcast is sent,
						// carrying an empty EXTRA_FILE.
						if (errMsg != null && errMsg.length() > 0) {
							broadcastErrorMessage(fromUri, errMsg);
						} else {
							broadcastError();
						}

						boolean pending = (downloadingForCurrentCache || isPending(fromUri));

						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						if (pending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	private FileDownloaderReceiver downloaderReceiver;

	/**
	 * Every outcome clears savingFilename and starts the queued next load. Only SAVED moves
	 * lastSaveTime, so after a cancel or error the map still counts as changed.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			switch (action) {
				case "ma.zakdevlo.santanaluan.musicas.AudioCacheSaver.broadcast.SAVED": {
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					if (filename != null && filename.equals(savingFilename)) {

						//saving done
						lastSaveTime = saveStartTime;

						broadcastSaved(filename);

						savingFilename = "";

						//load next
						if (nextFilename != null && nextFilename.length() > 0) {
							loadFile(nextFilename);
							nextFilename = "";
						}
					}
				}
				break;
				case "ma.zakdevlo.santanaluan.musicas.AudioCacheSaver.broadcast.CANCELLED": {
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					if (filename != null && filename.equals(savingFilename)) {

						broadcastCancelled(filename);

						savingFilename = "";

						//load next
						if (nextFilename != null && nextFilename.length() > 0) {
							loadFile(nextFilename);
							nextFilename = "";
						}
					}
				}
				break;
				case "ma.zakdevlo.santanaluan.musicas.AudioCacheSaver.broadcast.ERROR": {
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					if (filename != null && filename.equals(savingFilename)) {

						broadcastError();

						savingFilename = "";

						//load next
						if (nextFilename != null && nextFilename.length() > 0) {
							loadFile(nextFilename);
							nextFilename = "";
						}
					}
				}
				break;
			}

		}
	}

	private AudioCacheSaverReceiver saverReceiver;

	/**
	 * Handles replies from the updater, which records downloads tagged for a cache file other than
	 * the current one. SAVED always re-sends DOWNLOADED, but only a pending uri adjusts
	 * pendingDownloads and activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("ma.zakdevlo.santanaluan.musicas.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					String toPath = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.PATH");

					boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoplay) {
						PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							} catch (PendingIntent.CanceledException e) {
								/* Ignored */
							}
						}
					}

					// A uri that is not pending was never counted, so it must not lower
					// activeDownloads.
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						broadcastDownloaded(fromUri, toPath);

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(fromUri, toPath);
					}
				}
			} else if ("ma.zakdevlo.santanaluan.musicas.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("ma.zakdevlo.santanaluan.musicas.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.KEY");
				if (fromUri != null && fromUri.length() > 0) {
					if (isPending(fromUri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(fromUri);
							if (pendingDownloads.isEmpty()) {
								pendingDownloads = null;
							}
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Built on first use with NOTIFICATION_CHANNEL. onCreate creates that channel on Android O and
	 * later before any download can post here.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AudioCacheService.NOTIFICATION_CHANNEL)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(Notification.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		}
		return notificationBuilder;
	}

	/**
	 * Channel id. onCreate registers it with low importance and no lights, vibration or badge.
	 */
	public static final String NOTIFICATION_CHANNEL = "audio_cache";

	/**
	 * Optional extra listener. When set, it gets each status change after the broadcast goes out.
	 */
	private CacheBinding.StatusListener statusListener;

	/**
	 * Attached to each map that becomes current. It marks the cache as changed, broadcasts the
	 * status and forwards it to statusListener.
	 */
	private CacheBinding.StatusListener cacheListener = (filename, status) -> {
		lastChangeTime = System.currentTimeMillis();
		broadcastStatusChanged(filename, status);
		if (statusListener != null) {
			statusListener.onStatusChanged(filename, status);
		}
	};

	/**
	 * Asks the loader to load a non-current file with the merge flag. The result arrives in the
	 * loader receiver, which calls mergeAndDelete. Files recorded as not found and the current
	 * file are skipped.
	 */
	public final void mergeCache(String filename) {
		if (filename.length() > 0) {
			boolean notFound = false;
			if (filename.length() > 0) {
				SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
				if (preferences != null) {
					// The preference key is "notfound_" plus the filename, for example
					// "notfound_old.cache".
					notFound = preferences.getBoolean("notfound_" + filename, false);
				}
			}
			if (!notFound) {
				if (! filename.equals(currentFilename)) {
					Intent i = new Intent(this, AudioCacheLoader.class);
					i.putExtra(EXTRA_FILENAME, filename);
					i.putExtra("ma.zakdevlo.santanaluan.musicas.extra.MERGE_AND_DELETE", true);
					startService(i);
				}
			}
		}
	}

	/**
	 * apply() writes the flag asynchronously, but the in-memory preferences already hold it, so a
	 * following read in mergeCache sees true.
	 */
	private static void markNotFound(Context context, String filename) {
		if (filename != null && filename.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + filename, true);
					editor.apply();
				}
			}
		}
	}

	// Merges a loaded cache file into the current cache, then deletes the file
	private boolean mergeAndDelete(String filename) {
		// Returns true only when a registered map exists for a non-empty, non-current file. When
		// it returns false, no state is changed.
		if (filename != null && filename.length() > 0) {
			if (! filename.equals(currentFilename)) {

				AudioCacheMap newCacheMap = getCacheMap(filename);
				if (newCacheMap != null) {

					if (newCacheMap != null) {
						newCacheMap.entryListener = mapListener;
						newCacheMap.statusListener = cacheListener;
						// The loaded map absorbs the current entries, not the reverse, and then
						// becomes current. The identity check keeps a map from merging into
						// itself.
						if (newCacheMap != cacheMap && cacheMap != null) {
							newCacheMap.merge(cacheMap);
						}

						cacheMap = newCacheMap;

						// The registry under currentFilename now points at the merged object. The
						// merged file's own entry is removed below.
						registerCacheMap(currentFilename, cacheMap);
					}

					// getFileStreamPath resolves the name inside the app's private files
					// directory. The deletion runs in a task and its result is ignored.
					File file = getFileStreamPath(filename);

					String path = file.getAbsolutePath();

					if (file.exists()) {

						FileDeleteTask task = new FileDeleteTask((ok) -> {
						});
						task.execute(path);

					}

					// Marked even when the file is deleted, so mergeCache will not try it again.
					markNotFound(this, filename);

					registerCacheMap(filename, null);

					return true;
				}
			}
		}

		return false;
	}

	private void saveFile(String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * The map is registered under the filename before the saver starts, and saveStartTime is taken
	 * at start, so changes made during the save stay unsaved.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap) {
		if (filename != null && filename.length() > 0) {
			if (cacheMap != null) {
				// A save under a different name replaces savingFilename, after which replies for
				// the earlier save are ignored.
				if (!filename.equals(savingFilename)) {
					Intent i = new Intent(this, AudioCacheSaver.class);
					registerCacheMap(filename, cacheMap);
					i.putExtra(EXTRA_FILENAME, filename);
					savingFilename = filename;
					saveStartTime = System.currentTimeMillis();
					ContextCompat.startForegroundService(this, i);
				}
			}
		}
	}

	/**
	 * A repeat request for the file already loading is dropped. Otherwise the file becomes
	 * loadingFilename and stops being queued as next.
	 */
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				Intent i = new Intent(this, AudioCacheLoader.class);
				i.putExtra(EXTRA_FILENAME, filename);
				loadingFilename = filename;
				startService(i);
				if (filename.equals(nextFilename)) {
					nextFilename = "";
				}
			}
		}
	}

	/**
	 * Makes filename current, using its registered map when there is one, or else a fresh map
	 * while its file loads.
	 */
	private void switchCache(String filename, boolean merge) {
		AudioCacheMap newCacheMap = getCacheMap(filename);
		// With no registered map, a fresh empty map is registered under the name and a load
		// starts. Its entries arrive later through LOADED.
		if (newCacheMap == null) {
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = cacheListener;
			registerCacheMap(filename, cacheMap);
			loadFile(filename);
		} else {
			newCacheMap.entryListener = mapListener;
			newCacheMap.statusListener = cacheListener;
			// setCurrentCache passes true only when moving away from no named cache, so a named
			// cache's entries never carry into the next file.
			if (merge) {
				if (cacheMap != null) {
					if (newCacheMap != cacheMap) {
						newCacheMap.merge(cacheMap);
					}
				}
			}
			cacheMap = newCacheMap;
		}
		// Set after loadFile has started the load. The LOADED reply arrives later by broadcast and
		// is matched against this value.
		currentFilename = filename;
	}

	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	private void addPending(String fromUri) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Null-safe for both the set and the uri.
	 */
	final boolean isPending(String fromUri) {
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	final void broadcastDownloading(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastAlreadyInCache(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, file);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The status travels as its enum constant name, paired with the uri in EXTRA_FILE.
	 */
	final void broadcastStatusChanged(String uri, CacheItem.Status status) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_STATUS_CHANGE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILE, uri);
		broadcastManager.sendBroadcast(intent);
	}

	final void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * The read accessors below return false, "" or CacheItem.empty() when the map is null, as it
	 * is after onDestroy.
	 */
	public final boolean isTracked(String uri) {
		if (cacheMap != null) {
			return cacheMap.contains(uri);
		} else {
			return false;
		}
	}

	public final boolean hasCacheEntry(String uri) {
		if (cacheMap != null) {
			return cacheMap.isCached(uri);
		} else {
			return false;
		}
	}

	public final String getCachePath(String uri) {
		if (cacheMap != null) {
			return cacheMap.getPath(uri);
		} else {
			return "";
		}
	}

	public final CacheItem getCacheItem(String uri) {
		if (cacheMap != null) {
			return cacheMap.getItem(uri);
		} else {
			return CacheItem.empty();
		}
	}

	/**
	 * Returns true when a cached entry was handled, including when a deletion task was only
	 * started. It returns false for no map, an empty uri, no network or an uncached uri. With an
	 * empty stored path it returns true and changes nothing.
	 */
	public final boolean deleteCache(final String uri) {
		if (cacheMap != null) {
			if (uri != null && uri.length() > 0) {

				if (NetworkChecker.isAvailable()) {
					if (cacheMap.isCached(uri)) {
						final String path = cacheMap.getPath(uri);
						if (path != null && path.length() > 0) {

							File file = new File(path);
							if (file.exists()) {

								// Runs after the task finishes. The outcome reaches clients as
								// DELETED or as an error message.
								FileDeleteTask task = new FileDeleteTask((ok) -> {
									if (ok) {
										cacheMap.setCached(uri, false);
										cacheMap.setStatus(uri, CacheItem.Status.READY);
										broadcastDeleted(uri, path);
									} else {
										broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
									}
								});
								task.execute(path);

								return true;
							}

							// The file is already gone, so the flags are reset at once with no
							// broadcast.
							cacheMap.setCached(uri, false);
							cacheMap.setStatus(uri, CacheItem.Status.READY);
						}

						return true;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The outcome arrives later as a downloader
	 * CANCELLED or ERROR broadcast.
	 */
	public final void cancelDownload(final String uri) {
		if (cacheMap != null) {
			if (uri != null && uri.length() > 0) {
				CacheItem.Status oldStatus = cacheMap.getStatus(uri);
				if (oldStatus == CacheItem.Status.QUEUED || oldStatus == CacheItem.Status.DOWNLOADING) {

					Intent intent = new Intent("ma.zakdevlo.santanaluan.musicas.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
					intent.putExtra(EXTRA_FROM_URI, uri);
					intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TIMESTAMP", System.currentTimeMillis());
					intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.AUDIO_CACHE_FILENAME", currentFilename);
					startService(intent);
				}
			}
		}
	}

	public final boolean downloadAudio(String uri) {
		return download(uri, false, false, null);
	}

	/**
	 * Returns true if the uri is already pending, is cached with its file present, or a download
	 * was started. It returns false when there is no map, the uri is empty or the network is
	 * unavailable.
	 */
	public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(uri)) {
			return true;
		}

		if (cacheMap != null) {
			if (uri != null && uri.length() > 0) {

				if (!overwrite) {
					if (cacheMap.isCached(uri)) {
						String path = cacheMap.getPath(uri);
						// A cached flag alone is not enough: if the file is missing, the uri is
						// downloaded again.
						if (new File(path).exists()) {

							cacheMap.setStatus(uri, CacheItem.Status.READY);
							broadcastAlreadyInCache(uri, path);

							return true;
						}
					}
				}

				if (NetworkChecker.isAvailable()) {
					cacheMap.setStatus(uri, CacheItem.Status.QUEUED);


					// The result of mkdirs is ignored, and the folder may already exist.
					File downloadDir = new File(cacheMap.getDirectory());
					downloadDir.mkdirs();

					// The path is generated and stored before the intent is built, so the intent's
					// EXTRA_TO_PATH is the stored path.
					String cachePath = cacheMap.generatePath(uri);
					cacheMap.setPath(uri, cachePath);

					Intent i = new Intent(this, FileDownloader.class);
					i.putExtra(EXTRA_FROM_URI, uri);
					i.putExtra(EXTRA_TO_PATH, cacheMap.getPath(uri));
					i.putExtra("ma.zakdevlo.santanaluan.musicas.extra.ACCEPT_HEADER", "audio/*");

					i.putExtra(EXTRA_AUTOPLAY, autoplay);
					i.putExtra("ma.zakdevlo.santanaluan.musicas.extra.AUDIO_CACHE_FILENAME", currentFilename);
					i.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TIMESTAMP", System.currentTimeMillis());

					if (autoplayIntent != null) {
						i.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
					}

					i.putExtra(EXTRA_OVERWRITE, overwrite);
					// The downloader is told to refuse text/html, such as a page served in place
					// of audio.
					ArrayList<String> unacceptable = new ArrayList<>();
					unacceptable.add("text/html");
					i.putStringArrayListExtra("ma.zakdevlo.santanaluan.musicas.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
					Notification notification = getNotificationBuilder()
							.setContentText("")
							.build();
					// Only a started download enters the foreground, with an empty notification text.
					activeDownloads++;
					startForeground(R.id.audio_download_notification, notification);
					startService(i);

					// Local broadcasts are delivered later on the main thread, so the uri is
					// pending before any reply from the downloader is handled.
					addPending(uri);

					return true;
				}
			}
		}

		return false;

	}

	public final void setItemStatus(String uri, CacheItem.Status status) {
		if (cacheMap != null) {
			cacheMap.setStatus(uri, status);
		}
	}

	public final void setItemProgress(String uri, int percent) {
		if (cacheMap != null) {
			cacheMap.setProgress(uri, percent);
		}
	}

	public final void setItemFlag(String uri, boolean flag) {
		if (cacheMap != null) {
			cacheMap.setCached(uri, flag);
		}
	}

	/**
	 * Switches the current cache file. With no current name, the new file is merged over the map
	 * in use. Otherwise the old map is registered and saved under its name before switching
	 * without merge. A null map switches directly. A name equal to the current one does nothing.
	 */
	public final void setCurrentCache(String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (!filename.equals(currentFilename)) {
					if (currentFilename == null || currentFilename.length() <= 0) {
						switchCache(filename, true);
					} else {
						if (currentFilename != null && currentFilename.length() > 0) {
							// Registered first so the map stays reachable under the old name, as
							// startSaver would also do.
							registerCacheMap(currentFilename, cacheMap);
							saveFile(currentFilename);
						}
						switchCache(filename, false);
					}
				}
			} else {
				switchCache(filename, false);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new binder around this service.
		return new ServiceBinder<>(this);
	}

	public AudioCacheService() {
	}

	@Override
	public void onCreate() {
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// The network checks and the download folder are static and take no Context.
		NetworkChecker.init(this);
		AudioCacheMap.init(this);

		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL, getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);

			notificationManager.createNotificationChannel(channel);
		}

		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		cacheMap.statusListener = cacheListener;

		if (downloaderReceiver == null) {

			IntentFilter filter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.FileDownloader.broadcast.PROGRESS");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.FileDownloader.broadcast.CANCELLED");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.FileDownloader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}

		}

		if (saverReceiver == null) {

			IntentFilter filter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.AudioCacheSaver.broadcast.SAVED");

			filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCacheSaver.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename = "";
			}

		}

		if (loaderReceiver == null) {

			IntentFilter filter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.AudioCacheLoader.broadcast.LOADED");

			filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCacheLoader.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename = "";
			}

		}

		if (updaterReceiver == null) {

			IntentFilter filter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.AudioCacheUpdater.broadcast.SAVED");

			filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCacheUpdater.broadcast.ERROR");

			filter.addCategory(Intent.CATEGORY_DEFAULT);

			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}

	}


	@Override
	public void onTaskRemoved(Intent intent) {
		super.onTaskRemoved(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the platform call onRebind on later binds.
		return true;
	}

	@Override
	public void onDestroy() {
		// Receivers are unregistered first, so no reply changes state during teardown.
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing savingFilename before saveIfChanged below keeps startSaver from skipping a
			// save under the same name.
			savingFilename = "";
		}

		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename = "";
		}

		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Starts the final save while cacheMap is still set and registered under its name.
		saveIfChanged();

		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.entryListener = null;
		}
		// From here on, the public accessors return their defaults.
		cacheMap = null;

		super.onDestroy();

	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Strictly greater, so a change at exactly the save start time counts as saved.
	 */
	private boolean hasChangedSinceSave() {
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * START_NOT_STICKY means the platform does not recreate the service after a kill unless a new
	 * start is pending.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		switch (action) {
			case ACTION_START:
				break;
			case ACTION_SAVE_CACHE: {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// An empty filename falls back to the current file. If both are empty, saveFile
				// ignores the request.
				if (filename == null || filename.length() == 0) {
					if (currentFilename != null && currentFilename.length() > 0) {
						filename = currentFilename;
					}
				}
				boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
				// Without EXTRA_ONLY_IF_CHANGED, the save runs even when nothing changed.
				if (!onlyIfChanged || hasChangedSinceSave()) {
					saveFile(filename);
				}
			}
			break;
			case ACTION_LOAD_CACHE: {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename == null || filename.length() == 0) {
					if (currentFilename != null && currentFilename.length() > 0) {
						filename = currentFilename;
					}
				}
				loadFile(filename);
			}
			break;
			case ACTION_DELETE: {
				String uri = intent.getStringExtra(EXTRA_FROM_URI);
				deleteCache(uri);
			}
			break;
			case ACTION_SET_ITEM:
				break;
			case ACTION_DOWNLOAD: {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
				boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
				PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);

				download(fromUri, overwrite, autoplay, pendingIntent);
			}
			break;
		}
		return START_NOT_STICKY;
	}

	// ***************************************
	// Static
	// ***************************************

	public static final String ACTION_SAVE_CACHE = "ma.zakdevlo.santanaluan.musicas.AudioCache.action.SAVE_CACHE";

	public static final String ACTION_LOAD_CACHE = "ma.zakdevlo.santanaluan.musicas.AudioCache.action.LOAD_CACHE";

	public static final String ACTION_START = "ma.zakdevlo.santanaluan.musicas.AudioCache.action.START";

	public static final String ACTION_SET_ITEM = "ma.zakdevlo.santanaluan.musicas.AudioCache.action.SET_ITEM";

	public static final String ACTION_DOWNLOAD = "ma.zakdevlo.santanaluan.musicas.AudioCache.action.DOWNLOAD";

	public static final String ACTION_DELETE = "ma.zakdevlo.santanaluan.musicas.AudioCache.action.DELETE";

	/**
	 * EXTRA_FILENAME names a cache file, while EXTRA_FILE carries an item uri in error and status
	 * broadcasts.
	 */
	public static final String EXTRA_FILENAME = "ma.zakdevlo.santanaluan.musicas.extra.FILENAME";

	public static final String EXTRA_FILE = "ma.zakdevlo.santanaluan.musicas.extra.FILE";

	public static final String EXTRA_ONLY_IF_CHANGED = "ma.zakdevlo.santanaluan.musicas.extra.ONLY_IF_CHANGED";

	public static final String EXTRA_FROM_URI = "ma.zakdevlo.santanaluan.musicas.extra.FROM_URI";

	public static final String EXTRA_TO_PATH = "ma.zakdevlo.santanaluan.musicas.extra.TO_PATH";

	public static final String EXTRA_OVERWRITE = "ma.zakdevlo.santanaluan.musicas.extra.OVERWRITE";

	public static final String EXTRA_AUTOPLAY = "ma.zakdevlo.santanaluan.musicas.extra.AUTOPLAY";

	public static final String EXTRA_AUTOPLAY_INTENT = "ma.zakdevlo.santanaluan.musicas.extra.AUTOPLAY_INTENT";

	public static final String EXTRA_STATUS = "ma.zakdevlo.santanaluan.musicas.extra.STATUS";

	public static final String EXTRA_ERROR_MESSAGE = "ma.zakdevlo.santanaluan.musicas.extra.ERROR_MESSAGE";

	// AudioCacheService: Broadcast constants
	// ****************************************

	public static final String BROADCAST_SAVED = "ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.SAVED";

	/**
	 * Clients listen for these re-sent actions rather than the worker services' own. Each is sent
	 * with CATEGORY_DEFAULT, so a matching filter must list that category, as the service's own
	 * filters do.
	 */
	public static final String BROADCAST_LOADED = "ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.LOADED";

	public static final String BROADCAST_STATUS_CHANGE = "ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.STATUS_CHANGE";

	public static final String BROADCAST_ALREADY_IN_CACHE = "ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.ALREADY_IN_CACHE";

	public static final String BROADCAST_CANCELLED = "ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.CANCELLED";

	public static final String BROADCAST_ERROR = "ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.ERROR";

	public static final String BROADCAST_DOWNLOADING = "ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.DOWNLOADING";

	public static final String BROADCAST_DOWNLOADED = "ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.DOWNLOADED";

	public static final String BROADCAST_DELETED = "ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.DELETED";

	/**
	 * Set in onCreate and null before it, so no broadcast method may run earlier.
	 */
	LocalBroadcastManager broadcastManager;
}
