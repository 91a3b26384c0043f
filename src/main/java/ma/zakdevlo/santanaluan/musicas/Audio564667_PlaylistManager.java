/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, one LOAD, EXPAND
 * or SAVE intent at a time, and reports each result as a local broadcast. Every step writes its
 * status to shared preferences through setStatus, so other components can poll it with readStatus
 * and the isXxx helpers. The playlist in use lives in a static field: LOAD and EXPAND replace it,
 * and SAVE writes it out, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist. CANCEL is
 * handled in onStartCommand on the main thread, before the intent is queued, by raising flags that
 * the worker checks after a load and around an expansion.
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

public class Audio564667_PlaylistManager extends IntentService {
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread replaces it while onStartCommand and onDestroy read it on
     * the main thread to cancel it.
     */
    private volatile Playlist.PlaylistLoader storage;

    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a CANCEL intent in onStartCommand. The LOAD branch checks it after the load, and
     * the EXPAND branch checks it before building.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the value setStatus last persisted; broadcastError and the not-loaded
     * broadcast send its name.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio564667_PlaylistManager() {
        super("Audio564667_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent loadIntent = new Intent(
                ACTIONS.LOAD,
                null, context, Audio564667_PlaylistManager.class );

        loadIntent.putExtra( EXTRAS.FILENAME, filename);
        loadIntent.putExtra( EXTRAS.MAX_AGE_MILLISECS, 0L);

        return loadIntent;
    }

    public static String getActionPrefix() {
        return ACTIONS.PREFIX;
    }

    /**
     * Returns null when the load is cancelled, failed, stale, missing or unreadable. After a
     * cancel the status stays LOADING; the other cases set their own status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        storage = new Playlist.PlaylistLoader();

        if (storage != null) {
            try {
                // Taken before the load, so the age is measured from the start of the request, not
                // from when the read finished.
                long now = System.currentTimeMillis();

                storage.load( this, filename);

                // A cancelled load leaves the status alone; onHandleIntent then sees
                // storage.isCancelled() and sets CANCELLED_LOADING.
                if (storage.isCancelled())
                    ;
                else if (storage.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                else {
                    long age = now - storage.timestamp;

                    // Example: with maxAgeMillis 86,400,000 (one day) and a timestamp two hours
                    // old, age is 7,200,000, so the playlist is read as FRESH. A timestamp later
                    // than now gives a negative age, which counts as stale unless maxAgeMillis is
                    // 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        result = storage.readPlaylist( this );
                        setStatus(PlaylistStatus.FRESH);

                        // AudioService gets the playlist before onHandleIntent stores it in
                        // currentPlaylist and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(result);
                    } else
                        setStatus(PlaylistStatus.STALE);
                }

            } catch ( FileNotFoundException e ) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to get NOT_FOUND instead of ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch ( IOException e ) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);

            }
        }

        return result;
    }

    /**
     * Lets code outside the service query the last persisted status. It returns UNKNOWN when the
     * key is absent. Enum.valueOf throws IllegalArgumentException if the stored string is not a
     * constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences statusSharedPreferences = context.getSharedPreferences(PreferencesNames.FILE_NAME, Context.MODE_PRIVATE);

        if (statusSharedPreferences != null && statusSharedPreferences.contains( PreferencesNames.STATUS )) {
            status = PlaylistStatus.valueOf( statusSharedPreferences.getString( PreferencesNames.STATUS, PlaylistStatus.UNKNOWN.name() ) );
        }

        return status;
    }

    /**
     * Carries the current status name, so receivers of the single ERROR broadcast can tell which
     * operation failed and how; filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCASTS.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra( EXTRAS.STATUS, status.name());
        if (filename != null)
            intent.putExtra( EXTRAS.FILENAME, filename );
        if (playlistId != null)
            intent.putExtra( EXTRAS.PLAYLIST_ID, playlistId );

        broadcastManager.sendBroadcast(intent);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null filename or an empty filename fails at once with ERROR_SAVING.
     * Otherwise the playlist is wrapped in a new loader, which replaces storage; onDestroy skips
     * cancelling the loader while the status is SAVING.
     */
    private void savePlaylist(Playlist p, String filename) {
        if ( p == null || filename == null || "".equals( filename ) ) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);

            storage = new Playlist.PlaylistLoader( p );

            if (storage != null) {
                try {

                    storage.save( this, filename );
                    // PLAYLIST_SAVED is sent only after save returns without an IOException.
                    setStatus((PlaylistStatus.SAVED));

                    Intent intent = new Intent();
                    intent.setAction(BROADCASTS.PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra( EXTRAS.FILENAME, filename );

                    broadcastManager.sendBroadcast(intent);

                } catch ( IOException e ) {
                    e.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * commit writes synchronously, so once this returns, readStatus on any thread of the process
     * sees the new value.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences statusSharedPreferences = getSharedPreferences(PreferencesNames.FILE_NAME, Context.MODE_PRIVATE);

        if (statusSharedPreferences != null) {
            SharedPreferences.Editor statusSharedPrefsEditor = statusSharedPreferences.edit();

            if (statusSharedPrefsEditor != null) {
                statusSharedPrefsEditor.putString( PreferencesNames.STATUS, status.name() );
                statusSharedPrefsEditor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * All three helpers read the persisted status, not the field, so they work from a plain
     * ContextWrapper without a service instance.
     */
    static boolean isExpanding(ContextWrapper applicationContext) {
        return readStatus(applicationContext) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper applicationContext) {
        PlaylistStatus status = readStatus(applicationContext);

        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper applicationContext) {
        PlaylistStatus status = readStatus(applicationContext);

        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast from this service goes through this manager, so only receivers in the
        // same app process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader that is still running or pending is cancelled unless a save is in progress; an
        // active expander is cancelled in every case.
        if (status != PlaylistStatus.SAVING) {
            if (storage != null)
                if (storage.isRunning() || storage.isPending())
                    storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTIONS.LOAD.equals(action)) {
                // LOADING is persisted before the filename is checked, so pollers see the request
                // even when it fails at once.
                setStatus( PlaylistStatus.LOADING );
                final String filename = intent.getStringExtra( EXTRAS.FILENAME );
                // One day. It applies only when the extra is absent;
                // createLoadIntent passes 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRAS.MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename is reported as ERROR_LOADING without touching
                // storage.
                if (filename == null || "".equals(filename)) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError(filename, null);
                } else {
                    final Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillis);

                    // Any cancel signal wins, even when loadPlaylist returned a playlist; in that
                    // case currentPlaylist is not replaced.
                    if (cancelled ||
                            (storage != null && storage.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCASTS.PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra( EXTRAS.STATUS, status.name());
                        notLoadedIntent.putExtra( EXTRAS.FILENAME, filename );

                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent loadedIntent = new Intent();
                            loadedIntent.setAction( BROADCASTS.PLAYLIST_LOADED);
                            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is set before the broadcast, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            currentPlaylist = loadedPlaylist;

                            loadedIntent.putExtra( EXTRAS.FILENAME, filename );
                            loadedIntent.putExtra( EXTRAS.PLAYLIST_ID, loadedPlaylist.id);

                            broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                }
            } else if (ACTIONS.EXPAND.equals(action)) {
                // EXPANDING is persisted first, so isExpanding and the other checks report it for
                // the whole expansion.
                setStatus( PlaylistStatus.EXPANDING );
                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist == null) {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError(null, null);
                } else {
                    String playlistId = oldPlaylist.id;
                    // The extras must name real array resources; an id of 0 names no resource, and
                    // getStringArray throws Resources.NotFoundException, which nothing here
                    // catches.
                    final int filesResId = intent.getIntExtra( EXTRAS.FILES_RES_ID, 0 );
                    final int titlesResId = intent.getIntExtra( EXTRAS.TITLES_RES_ID, 0 );
                    final int descriptionsResId = intent.getIntExtra( EXTRAS.DESCRIPTIONS_RES_ID, 0 );
                    final int trackTypesResId = intent.getIntExtra( EXTRAS.TRACK_TYPES_RES_ID, 0 );
                    final String filename = intent.getStringExtra( EXTRAS.FILENAME );
                    // Only an empty filename turns saving off. A null filename still passes this
                    // test, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra( EXTRAS.SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    // The early return leaves currentPlaylist and the expander as they were.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else if (oldPlaylist == null)
                        ;
                    else {
                        Resources resources = getResources();

                        if (resources != null) {

                            // The expanded playlist keeps the old id, title, owner, source, image,
                            // description and update time. Only the tracks are added.
                            expander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.title);
                            if (expander != null) {

                                // The four arrays are passed to addTracks together, in this order.
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                expander.source = oldPlaylist.source;
                                expander.imageUrl = oldPlaylist.imageUrl;
                                expander.description = oldPlaylist.description;
                                expander.ownerClassName = oldPlaylist.ownerClassName;
                                expander.updateTime = oldPlaylist.updateTime;

                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();

                            }
                        }
                    }

                    // A cancelled expander wins over a built playlist, so a late cancel still
                    // discards the result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist == null) {
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError(null, playlistId);
                    } else {
                        setStatus( PlaylistStatus.EXPANDED );

                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded( expandedPlaylist );

                        if (expandedPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCASTS.PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // currentPlaylist is replaced before the broadcast, so receivers that
                            // call getCurrentPlaylist get the expanded playlist.
                            currentPlaylist = expandedPlaylist;

                            expandedIntent.putExtra( EXTRAS.PLAYLIST_ID, expandedPlaylist.id );

                            broadcastManager.sendBroadcast(expandedIntent);
                        }

                        // The save runs on the same worker thread after the broadcast, so the
                        // status moves from EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    }
                }
            } else if (ACTIONS.SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; if it is null, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                savePlaylist(currentPlaylist, intent.getStringExtra( EXTRAS.FILENAME) );
            } else if (ACTIONS.CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread for every start, even while the worker is busy, so CANCEL can reach
     * a running loader or expander. The intent is still passed to super and queued, and
     * onHandleIntent ignores it there. stopSelf then leads to onDestroy, which applies its own
     * cancellation checks.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();

            if (ACTIONS.CANCEL.equals(action)) {
                cancelled = true;
                if (storage != null)
                    storage.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Intent actions this service handles; callers build intents with these and this class as the
     * component.
     */
    public static class ACTIONS {

        public static final String PREFIX = "ma.zakdevlo.santanaluan.musicas.Audio564667.PlaylistManager.";
        public static final String LOAD = PREFIX + "action.LOAD";
        public static final String SAVE = PREFIX + "action.SAVE";
        public static final String EXPAND = PREFIX + "action.EXPAND";
        public static final String CANCEL = PREFIX + "action.CANCEL";

        private ACTIONS() {
        }
    }

    public static class EXTRAS {

        // Extras use a shorter prefix than the actions and broadcasts
        private static final String PREFIX = "ma.zakdevlo.santanaluan.musicas.PlaylistManager.";

        public static final String FILENAME = PREFIX + "extra.FILENAME";

        public static final String MAX_AGE_MILLISECS = PREFIX + "extra.MAX_AGE_MILLISECS";

        public static final String STATUS = PREFIX + "extra.STATUS";

        public static final String FILES_RES_ID = PREFIX + "extra.FILES_RES_ID";

        public static final String TITLES_RES_ID = PREFIX + "extra.TITLES_RES_ID";

        public static final String DESCRIPTIONS_RES_ID = PREFIX + "extra.DESCRIPTIONS_RES_ID";

        public static final String TRACK_TYPES_RES_ID = PREFIX + "extra.TRACK_TYPES_RES_ID";

        public static final String PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";

        public static final String SAVE_AFTER_EXPANDING = PREFIX + "extra.SAVE_AFTER_EXPANDING";

        private EXTRAS() {
        }
    }

    /**
     * Local broadcast actions; receivers registered with LocalBroadcastManager filter on these.
     */
    public static class BROADCASTS {

        public static final String PREFIX = ACTIONS.PREFIX + "broadcast.";

        public static final String PLAYLIST_LOADED = PREFIX + "PLAYLIST_LOADED";

        public static final String PLAYLIST_NOT_LOADED = PREFIX + "PLAYLIST_NOT_LOADED";

        public static final String PLAYLIST_SAVED = PREFIX + "PLAYLIST_SAVED";

        public static final String PLAYLIST_EXPANDED = PREFIX + "PLAYLIST_EXPANDED";

        public static final String ERROR = PREFIX + "ERROR";

        private BROADCASTS() {
        }
    }

    /**
     * Shared preferences file and key under which setStatus stores the enum constant name.
     */
    public static class PreferencesNames {

        public static final String FILE_NAME = "ma.zakdevlo.santanaluan.musicas.Audio564667.PlaylistManager";

        public static final String STATUS = "STATUS";

        private PreferencesNames() {
        }
    }
}
