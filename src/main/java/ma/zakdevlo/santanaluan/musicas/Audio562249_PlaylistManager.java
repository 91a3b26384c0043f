/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A load reads a saved playlist through a
 * PlaylistLoader and keeps it only if it is recent enough. An expand builds a new playlist from
 * the current one plus tracks from string-array resources, and a save writes a playlist through a
 * PlaylistLoader. The loaded or expanded playlist lives in a static field that other classes read
 * and set, and each step's status goes both into a field and into SharedPreferences so other
 * components can query it. A cancel request is handled in onStartCommand and sets flags that the
 * worker checks after each step.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio562249_PlaylistManager extends IntentService {

	/**
	 * Ends with a dot so action and broadcast names can be appended directly; ACTION_BASE and
	 * getActionPrefix both derive from it.
	 */
	private static final String ACTION = "ma.zakdevlo.santanaluan.musicas.Audio562249.PlaylistManager.";

	// IntentService extras
	public static final String EXTRA = "ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.";
	public static final String EXTRA_FILENAME = EXTRA + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
	/**
	 * Resource ids of the four string arrays that ACTION_EXPAND passes to the expander; a missing
	 * extra reads as 0.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";

	// IntentService intents and broadcasts
	public static final String ACTION_LOAD = ACTION + "action.LOAD";
	public static final String ACTION_EXPAND = ACTION + "action.EXPAND";
	public static final String ACTION_SAVE   = ACTION + "action.SAVE";
	public static final String ACTION_CANCEL = ACTION + "action.CANCEL";
	private static final String BROADCAST = ACTION + "broadcast.";
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_ERROR = BROADCAST + "ERROR";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST + "PLAYLIST_SAVED";

	private LocalBroadcastManager broadcastManager;
	/**
	 * Used for both loading and saving, and each load or save replaces it. Volatile because the
	 * worker thread sets it while onStartCommand and onDestroy read it on the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Static, so it outlives a service instance and is shared with getCurrentPlaylist and
	 * setCurrentPlaylist; this class sets it only after a successful load or expand.
	 */
	private static Playlist currentPlaylist;

	// Keep status in variable and in SharedPreferences reflecting what service is doing
	private static final String ACTION_BASE = ACTION.substring(0, ACTION.length() - 1); 
    public static final String SHARED_PREFERENCES_NAME = ACTION_BASE;
    public static final String KEY_STATUS = "STATUS";
	public static final String VALUE_STATUS = EXTRA + "STATUS";
	public static final String VALUE_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";
	/**
	 * Mirrors the value stored under KEY_STATUS, and stays UNKNOWN until the first setStatus call.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio562249_PlaylistManager() {
		super("Audio562249_PlaylistManager");
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		
	}

	@Override
	public void onDestroy() {
		// Cancel current operations ...
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending()) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// If we are loading then update status
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day, used only when the extra is absent; 0 turns the age check off.
				final long max_age_millisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

				// If no filename is given, then we can't load playlist
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					
				} else {
					
					// Cancellation is checked after the call and overrides any result. The flag
					// from onStartCommand, a cancelled loader, or an expander kept from an earlier
					// expand request all make this CANCELLED_LOADING.
					final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
	
					// Don't broadcast individual failure if runtime was cancelled but instead broadcast cancellation.
					if (cancelled || (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
	
					} else if (playlist == null) {
						// Carries the status loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING)
						// so receivers can tell why, and currentPlaylist keeps its old value.
						final Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(VALUE_STATUS, status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
	
					} else {
	
						if (playlist != null) {
							final Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so a receiver calling getCurrentPlaylist finds
							// the new playlist; the intent itself carries only the id.
							currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(VALUE_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
						}
	
					}
					
				}
				
			} else if (ACTION_EXPAND.equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);

				// A local snapshot, so the whole expansion works on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist currentPlaylist = Audio562249_PlaylistManager.currentPlaylist;
				String playlistId = null;
				Playlist expandedPlaylist = null;
				
				if (currentPlaylist != null) {
					
					playlistId = currentPlaylist.id;
				
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Saving happens only when the extra is true and the filename is not "".
					final boolean saveAfterExpanding = (!"".equals(filename)
							? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false);
		
					// A cancel that arrived before this request reached the worker ends it here,
					// before any resource is read.
					if (cancelled) {
						
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
						
					} else {
						
						if (currentPlaylist != null) {
							
							final Resources res = getResources();
		
							if (res != null) {
								
								// The expander gets the current playlist's id and title and copies
								// its other details, then receives the tracks from the four
								// resource arrays.
								expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
								if (expander != null) {
									
									final String[] files = res.getStringArray(filesResId);
									final String[] titles = res.getStringArray(titlesResId);
									final String[] descriptions = res.getStringArray(descriptionsResId);
									final String[] trackTypes = res.getStringArray(trackTypesResId);
										
									expander.description = currentPlaylist.description;
									expander.ownerClassName = currentPlaylist.ownerClassName;
									expander.imageUrl = currentPlaylist.imageUrl;
									expander.author = currentPlaylist.author;
									expander.genre = currentPlaylist.genre;
									expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}

							}
							
						}

					}

					// A cancel from onStartCommand during addTracks or build shows up here, and is
					// reported with the playlist id instead of as an error.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						
					} else {
						
						if (expandedPlaylist == null) {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						} else {
							
							setStatus(PlaylistStatus.EXPANDED);
							// The service gets the expanded list before the shared field is
							// replaced below.
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if (expandedPlaylist != null) {
								final Intent expandedIntent = new Intent();
								expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The shared field is replaced before the broadcast for the same
								// reason as after a load.
								Audio562249_PlaylistManager.currentPlaylist = expandedPlaylist;
								expandedIntent.putExtra(VALUE_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(expandedIntent);
							}
							
							// Writes the expanded playlist and sets SAVING, then SAVED or
							// ERROR_SAVING, after EXPANDED has already been broadcast.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
							
						}
						
					}
					
				} else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				
			} else if (ACTION_SAVE.equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Writes whatever currentPlaylist holds; a null playlist or a missing filename
				// ends as ERROR_SAVING inside savePlaylist.
				savePlaylist(currentPlaylist, filename);
				
			} else if (ACTION_CANCEL.equals(action)) {
				// Nothing more to do ...
			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel takes
	 * effect while earlier work is still running on the worker. The cancel intent is still passed
	 * to super and later reaches onHandleIntent, which does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stopping the service leads to onDestroy, which cancels the loader or expander
				// again depending on the status.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent.
	 */
	private volatile boolean cancelled;
	
	private void savePlaylist(final Playlist playlist, final String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets a cancel reach this loader; onDestroy spares it while the
			// status is SAVING.
			this.loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				
				try {
					
					// Only an IOException is caught, and it leaves ERROR_SAVING plus an error
					// broadcast carrying the filename.
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(savedIntent);
					
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
				
			}
			
		}
				
	}

	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio562249_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // 0 accepts a saved playlist of any age
		return intent;
	}

	/**
	 * Returns null when the file is missing, unreadable, stale, cancelled or failed. The status
	 * says which, except that a cancel leaves LOADING in place.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMSec) {
		Playlist playlist = null;
		this.loader = new Playlist.PlaylistLoader();
		if (loader != null) {

			try {

				// Taken before the load, so the time spent reading does not count toward the
				// playlist's age.
				final long timeNow = System.currentTimeMillis();
				loader.load(this, filename);
				
				if (!loader.isCancelled() && !loader.hasFailed()) {

					final long elapsedTime = timeNow - loader.timestamp;
					// With maxAgeMSec at one day (86,400,000), a playlist saved two days ago gives
					// 172,800,000 and is STALE. A timestamp in the future gives a negative age and
					// is also STALE, and 0 or a negative maximum turns the check off.
					if (maxAgeMSec > 0
							&& (elapsedTime < 0 || elapsedTime > maxAgeMSec)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService gets the playlist here, before onHandleIntent checks for
						// cancellation and sets currentPlaylist.
						AudioService.onPlaylistLoaded(playlist);
					}
					
				} else if (!loader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}

			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch has to come
				// first to report NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		return playlist;
	}
	
	/**
	 * Reads the status field at send time, so callers set the status first; filename and id are
	 * added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		final Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		errorIntent.putExtra(VALUE_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(VALUE_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(errorIntent);
	}
	
	/**
	 * commit writes synchronously on the calling worker thread, so the stored value already
	 * matches by the time the next broadcast is sent.
	 */
	private void setStatus(PlaylistStatus status) {
		
		this.status = status;

		final SharedPreferences prefs = getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the stored value, so it works from any component even when the service is not running;
	 * it returns UNKNOWN when nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(final ContextWrapper context) {
		
		PlaylistStatus playlistStatus = null;
		
		playlistStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_NAME, MODE_PRIVATE);
		
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			playlistStatus = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		
		return playlistStatus;
	}

	/**
	 * Each of these helpers reads the stored status once and compares it with the statuses it
	 * names.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.LOADING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus playlistStatus = readStatus(context);
		return playlistStatus == PlaylistStatus.SAVING ||
				playlistStatus == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	public static String getActionPrefix() {
		return ACTION;
	}
	
}
