/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. Each step
 * stores a PlaylistStatus both in the volatile field and by name in a private SharedPreferences
 * file, so static queries such as isLoadingOrExpanding can read progress from any Context without
 * binding. The last loaded or expanded playlist lives in a static field that expand and save read,
 * so they find nothing unless a load succeeded or setLoadedPlaylist was called. A cancel intent is
 * acted on in onStartCommand on the main thread, where it can stop a loader or expander the worker
 * is running.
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

public class Audio562247_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "ma.zakdevlo.santanaluan.musicas.Audio562247.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	/**
	 * The extras use a different prefix from the actions, so senders and receivers must use these
	 * exact keys.
	 */
	private static final String EXTRA_PREFIX = "ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	
	private static final String PREFERENCES_NAME = "ma.zakdevlo.santanaluan.musicas.Audio562247.PlaylistManager";
	private static final String PREF_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * These are written on the worker thread and read in onStartCommand and onDestroy on the main
	 * thread, hence volatile.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	
	/**
	 * Set only by a cancel intent and never cleared within this instance, so any later load or
	 * expand handled by the same instance ends as cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Static so that it outlives the service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio562247_PlaylistManager() {
		super("Audio562247_PlaylistManager");
	}
	
	/**
	 * Passes a max age of 0, so loads started with this intent never end as STALE.
	 */
	static final Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio562247_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	public static final String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	/**
	 * Returns a playlist only if it loaded without error or cancel and is fresh enough. Otherwise
	 * it returns null; after a cancel the status is left unchanged.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgePlaylistInMilliseconds) {
		PlaylistStatus newStatus = null;
		
		playlistLoader = new Playlist.PlaylistLoader();
		if(playlistLoader == null) {
			return null;
		}
		try {
			// Age is measured from before the load against the loader's timestamp; e.g. a file
			// stamped two hours earlier is 7,200,000 ms old and passes a one-day limit. A
			// timestamp after the start gives a negative age and is rejected.
			final long loadStartTime = System.currentTimeMillis();
			playlistLoader.load(Audio562247_PlaylistManager.this, filename);
			
			// A cancelled load sets no status here, because onHandleIntent checks the cancel state
			// afterwards and stores CANCELLED_LOADING.
			if(!playlistLoader.isCancelled()) {
				if(playlistLoader.hasFailed()) {
					newStatus = PlaylistStatus.ERROR_LOADING;
				} else {
					final long fileAgeMillis = loadStartTime - playlistLoader.timestamp;
					// a non-positive maximum age accepts a file of any age
					if(maxAgePlaylistInMilliseconds <= 0L || (fileAgeMillis >= 0L && fileAgeMillis <= maxAgePlaylistInMilliseconds)) {
						// FRESH is stored and AudioService is told here, but the static
						// loadedPlaylist is set by the caller.
						final Playlist playlist = playlistLoader.readPlaylist(Audio562247_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
						return playlist;
					} else {
						newStatus = PlaylistStatus.STALE;
					}
				}
			}
		} catch (final FileNotFoundException e) {
			// FileNotFoundException is a subclass of IOException, so it must be caught first for
			// NOT_FOUND to be told apart from other read errors.
			newStatus = PlaylistStatus.NOT_FOUND;
		} catch (final IOException e) {
			e.printStackTrace();
			newStatus = PlaylistStatus.ERROR_LOADING;
		}
		
		if(newStatus != null) {
			setStatus(newStatus);
		}
		return null;
	}
	
	private void savePlaylist(final Playlist playlist, final String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if(playlistLoader == null) {
				return;
			}
			try {
				playlistLoader.save(Audio562247_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
		        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
		        intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(intent);
				return;
			} catch (final IOException e) {
				e.printStackTrace();
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * The field is set first because broadcastError reads it. commit writes to disk before
	 * returning, unlike apply, so a later getStatus finds the new value on disk.
	 */
	private final void setStatus(final PlaylistStatus status) {
		this.status = status;
		
		final SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if(sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if(editor != null) {
				editor.putString(PREF_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Callers must store the error status before calling, since the status extra copies the
	 * current field. The filename and playlist id are added only when they are non-null.
	 */
	private final void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent();
		intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(filename != null) {
        	intent.putExtra(EXTRA_FILENAME, filename);
        }
        if(playlistId != null) {
        	intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
	}
	
	final static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	final static void setLoadedPlaylist(final Playlist playlist) {
		loadedPlaylist = playlist;
	}
	
	/**
	 * Reads the stored status rather than the field, so it works from any Context, even when no
	 * service instance exists. It returns UNKNOWN when nothing has been stored yet.
	 */
	final static PlaylistStatus getStatus(final ContextWrapper contextWrapper) {
		final PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS) ? PlaylistStatus.valueOf(sharedPreferences.getString(
				PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : defaultStatus);
	}
	
	final static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio562247_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	final static boolean isExpanding(final ContextWrapper contextWrapper) {
		return (Audio562247_PlaylistManager.getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	final static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
		final PlaylistStatus status = Audio562247_PlaylistManager.getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(Audio562247_PlaylistManager.this);
	}
	
	@Override
	public void onDestroy() {
		// A loader is only cancelled when status is not SAVING, so a save begun by savePlaylist is
		// not marked cancelled.
		if(status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
			playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
		}
		if(playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
			playlistExpander.cancel();
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		if(intent != null) {
			final String action = intent.getAction();
			// The cancel is handled here, before super queues the intent, because onHandleIntent
			// processes intents one at a time and would reach this one only after the current load
			// or expand ended.
			if(ACTION_CANCEL.equals(action)) {
	    		cancelled = true;
	    		if(playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if(playlistExpander != null) {
					playlistExpander.cancel();
				}
				// stopSelf leads to onDestroy, which also cancels anything still running or
				// pending.
				stopSelf();
	    	}
	    }
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
		        setStatus(PlaylistStatus.LOADING);
				
		        final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        // Files older than one day are reported as STALE.
		        final long maxAgePlaylistInMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
		        
		        // A missing or empty filename fails at once with ERROR_LOADING, without touching
		        // any file.
		        if(filename == null || "".equals(filename)) {
		        	setStatus(PlaylistStatus.ERROR_LOADING);
		        	broadcastError(filename, null);
		        } else {
		        	final Playlist playlist = loadPlaylist(filename, maxAgePlaylistInMilliseconds);
					// Cancellation is checked before the result, so a playlist that loaded before
					// a cancel arrived is still reported as CANCELLED_LOADING and is not stored as
					// the loaded playlist.
					if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
						return;
			        } else if(playlist != null) {
			        	if(playlist != null) {
			        		final Intent i = new Intent();
			        		i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
					        i.addCategory(Intent.CATEGORY_DEFAULT);
					        // The static playlist is set before the broadcast so receivers can
					        // fetch it through getLoadedPlaylist.
					        Audio562247_PlaylistManager.setLoadedPlaylist(playlist);
							i.putExtra(EXTRA_FILENAME, filename);
							i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					        broadcastManager.sendBroadcast(i);
			        	}
			        } else {
			        	final Intent i = new Intent();
				        i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
				        i.addCategory(Intent.CATEGORY_DEFAULT);
						// This is the status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						i.putExtra(EXTRA_STATUS, status.name());
						i.putExtra(EXTRA_FILENAME, filename);
				        broadcastManager.sendBroadcast(i);
			        }
		        }
			} else if(ACTION_EXPAND.equals(action)) {
				// Expand builds a new playlist from the loaded one's metadata plus tracks taken
				// from four string-array resources whose ids come from the intent.
				setStatus(PlaylistStatus.EXPANDING);
				
				final Playlist playlist = Audio562247_PlaylistManager.loadedPlaylist;
				if(playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String playlistId = playlist.id;
				// Each of the four extras must hold a string-array id, because the default 0 is
				// not a valid resource id.
				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saving needs the flag and a filename that is not empty. A null filename still
				// passes this check, and savePlaylist then reports ERROR_SAVING.
				final boolean save = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				
				Playlist expandedPlaylist = null;
		        
				if(cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					return;
				} else if(playlist != null) {
					final Resources resources = getResources();
		    		if(resources != null) {
		    			playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		    			if(playlistExpander != null) {
		    				playlistExpander.description = playlist.description;
		    				playlistExpander.ownerClassName = playlist.ownerClassName;
		    				playlistExpander.details = playlist.details;
		    				playlistExpander.source = playlist.source;
		    				playlistExpander.version = playlist.version;
							expandedPlaylist = playlistExpander.addTracks(
									resources.getStringArray(filesResId),
									resources.getStringArray(titlesResId),
									resources.getStringArray(descriptionsResId),
									resources.getStringArray(trackTypesResId))
									.build();
						} else {
							expandedPlaylist = null;
						}
		    		} else {
		    			expandedPlaylist = null;
		    		}
				} else {
					expandedPlaylist = null;
				}
				
				// A cancel that reached the expander wins over a built result. Only the expander's
				// own flag is checked here, because the cancelled field was tested before
				// building.
				if(playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				} else if(expandedPlaylist != null) {
					// The expanded playlist replaces the static one, so a later save or expand
					// works on it.
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if(expandedPlaylist != null) {
						final Intent i = new Intent();
				        i.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
				        i.addCategory(Intent.CATEGORY_DEFAULT);
				        Audio562247_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
				        i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				        broadcastManager.sendBroadcast(i);
					}
					// The save runs on this same worker thread, so its status and its
					// PLAYLIST_SAVED or error broadcast follow the PLAYLIST_EXPANDED broadcast.
					if(save) {
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
				}
				return;
			} else if(ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				
				// Save writes whatever playlist is in the static field; with none, savePlaylist
				// reports ERROR_SAVING.
				final Playlist playlist = Audio562247_PlaylistManager.loadedPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
		        
		        savePlaylist(playlist, filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// onStartCommand(Intent, int, int) has already handled calling the relevant PlaylistLoader/PlaylistExpander methods.
			}
		}
	}
	
}
