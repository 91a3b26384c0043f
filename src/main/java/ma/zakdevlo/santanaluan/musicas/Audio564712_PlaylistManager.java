/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. Every step
 * writes a PlaylistStatus to the volatile status field and to a private preferences file, so
 * static helpers such as readStatus and isExpanding can query progress from any context. The
 * static currentPlaylist is shared state: LOAD sets it from a file, EXPAND reads it and replaces
 * it with a copy that also holds tracks from resource arrays, and SAVE writes it to a file. EXPAND
 * and SAVE therefore need an earlier load or setCurrentPlaylist call. CANCEL is intercepted in
 * onStartCommand on the main thread, where it sets flags that the worker checks after loading or
 * expanding.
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

/**
 * Maneja la carga, expansión y almacenamiento de listas
 * usando un servicio en segundo plano.
 */
public class Audio564712_PlaylistManager extends IntentService
{   
    /**
     * Crea una intencion para carga de una lista del archivo llamado filename,
     * sin límite de edad.
     * 
     * @param context The context
     * @param filename The filename
     */
    static Intent createLoadIntent(Context context, String filename) {
        // The intent carries an explicit max age of 0, so loadPlaylist skips the age check and
        // accepts any stored playlist; an intent without this extra falls back to one day in
        // onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, 
                Audio564712_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Proporciona el prefijo de las acciones manejadas por este servicio y de sus difusiones.
     */
    public static String getActionPrefix() 
    { 
        // Broadcast actions are this prefix plus a suffix such as "broadcast.PLAYLIST_LOADED", so
        // receivers must build their filters from it.
        return ACTION_PREFIX; 
    }

    public Audio564712_PlaylistManager()
    {
        // IntentService uses TAG to name its worker thread.
        super(TAG);
    }

    /**
     * Static so the playlist outlives service instances, which stop once their queue is empty;
     * getCurrentPlaylist, EXPAND and SAVE read it, and setCurrentPlaylist, a successful load and a
     * successful expand write it.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the last value passed to setStatus, and broadcasts report it; it starts as UNKNOWN for
     * each new instance, even while the preferences file still holds an earlier instance's value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Cargue el archivo. 
     * Devuelve null si la entrada es más antigua que maxAgeMillisecs, si la carga
     * se cancela o si ocurre un error.
     * 
     * @param filename Nombre del archivo.
     * @param maxAgeMillisecs Max. edad de la entrada en milisegundos (0 o negativo sin límite).
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        final Playlist result;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The age is measured from when the load began; for example, with maxAgeMillisecs
                // 86,400,000 (one day) and a timestamp 90,000,000 ms before now, the age exceeds
                // the limit and the result is STALE.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled load returns null without changing status; onHandleIntent then sees
                // loader.isCancelled() and records CANCELLED_LOADING.
                if (loader.isCancelled())
                    return null;
                if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                final long age = now - loader.timestamp;
                // A negative age means the stored timestamp lies after now, and it counts as stale
                // too; with a limit of 0 or less, neither case is checked.
                if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                // The playlist is read only after the failure and age checks pass, so a stale
                // entry is never built.
                result = loader.readPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService receives the playlist before onHandleIntent stores it in
                // currentPlaylist and sends the loaded broadcast.
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Lee el estado actual del manejador de listas de un archivo de preferencias
     * privado del contexto.
     * 
     * @param contextWrapper Context
     * @return The current status.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        // UNKNOWN is returned when setStatus has never written the key in this preferences file.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (null != sp && sp.contains(PREF_STATUS)) {
            status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, 
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Emite un mensaje de error de transmisión local.
     */
    private void broadcastError(String filename, String playlistId)
    {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status field is read here, so callers must call setStatus before broadcasting an
        // error.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (null != filename)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (null != playlistId)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // The broadcaster is assigned in onCreate; LocalBroadcastManager delivers only to
        // receivers registered in this app's process.
        broadcaster.sendBroadcast(intent);
    }

    // ///////////////////////////////////////////////////////////////////////////
    /**
     * Establece la lista actual (sin cargarla ni expandirla).
     * 
     * @param playlist the {@link Playlist playlist}
     */
    static void setCurrentPlaylist(final Playlist playlist)
    {
        // Only the static reference changes: no status is written, nothing is broadcast and the
        // service does not need to be running.
        currentPlaylist = playlist;
    }

    /**
     * Almacena una lista en un archivo.
     * 
     * @param playlist Lista
     * @param filename Nombre del archivo.
     */
    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, a null filename or an empty filename skips the save and ends in
        // ERROR_SAVING with an error broadcast.
        if (null != playlist && null != filename && !("".equals(filename))) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    // When save throws IOException, control leaves the catch and falls through to
                    // the ERROR_SAVING status and error broadcast below.
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent intent = new Intent();
                    intent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(intent);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Guarda el nuevo estado del manejador de listas en las preferencias del contexto
     * con {@link android.content.SharedPreferences.Editor#commit() commit}.
     * 
     * @param newStatus El nuevo estado
     */
    private void setStatus(PlaylistStatus newStatus)
    {
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (null != sp) {
            SharedPreferences.Editor edit = sp.edit();
            if (null != edit) {
                edit.putString(PREF_STATUS, newStatus.name());
                // commit writes synchronously, so a readStatus call on another thread sees the new
                // status as soon as setStatus returns.
                edit.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    /**
     * @param contextWrapper The context
     * @return si el PlaylistManager está expandiendo una lista
     */
    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        // The status is read from preferences and not from the field, so these helpers work
        // without a reference to a running service.
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper The context
     * @return si el PlaylistManager está cargando, o expandiendo la lista.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * @param contextWrapper The context
     * @return si el PlaylistManager está guardando, o expandiendo la lista.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }


    // ///////////////////////////////////////////////////////////////////////////
    /**
     * Called by the system when the service is first created.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called by the system to notify a Service that it is no longer used and
     * is being removed. The service should clean up any resources it holds
     * (threads, registered receivers, etc) at this point.
     */
    @Override
    public void onDestroy()
    {
        // A save in progress is left to finish when the service is destroyed, while a running or
        // pending load is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }
        }
        if (null != expander && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Se llama en el hilo de trabajo con cada intención recibida por onStartCommand ();
     * el servicio se detiene cuando hemos terminado.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is recorded before the filename is validated, so even an invalid request
                // briefly shows as loading.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the intent has no max-age extra, entries older than one day are rejected as
                // STALE.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked even when a playlist was returned, so a cancel that
                // arrives during loading discards the result.
                if (cancelled || (null != loader && loader.isCancelled()) || null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (null != playlist) {
                    if (null != playlist) {
                        final Intent loadedIntent = new Intent();
                        loadedIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is assigned before the broadcast, so receivers that call
                        // getCurrentPlaylist get the new playlist.
                        currentPlaylist = playlist;
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcaster.sendBroadcast(loadedIntent);
                    }
                } else {
                    final Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
                    // the loader reported a cancel without a status change.
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcaster.sendBroadcast(notLoadedIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps this request working on one playlist even if
                // setCurrentPlaylist is called from another thread meanwhile.
                final Playlist originalPlaylist = currentPlaylist;
                if (null == originalPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                final String originalPlaylistId = originalPlaylist.id;
                // The four resource ids come from the intent and default to 0 when missing; each
                // one is passed to getStringArray.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving happens only when the flag is true and the filename is not empty.
                final boolean saveAfterExpanding = !("".equals(filename)) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylist.id);
                    return;
                } else {
                    Resources res = getResources();
                    if (null != res) {
                        // The expander takes the original playlist's id and title, and the
                        // remaining descriptive fields are copied below, before addTracks and
                        // build are called.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
                        if (null != expander) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            // Copy the current playlist's fields to the expander.
                            final Playlist.PlaylistExpander currentExpander = expander;
                            currentExpander.author = originalPlaylist.author;
                            currentExpander.imageUrl = originalPlaylist.imageUrl;
                            currentExpander.description = originalPlaylist.description;
                            currentExpander.ownerClassName = originalPlaylist.ownerClassName;
                            currentExpander.link = originalPlaylist.link;
                            expandedPlaylist = currentExpander.addTracks(
                                    files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // expander.cancel() from onStartCommand can arrive while addTracks runs on this
                // thread, so the result is thrown away if cancellation was flagged.
                if (null != expander && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }
                if (null != expandedPlaylist) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist; currentPlaylist is replaced only
                    // afterwards.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (null != expandedPlaylist) {
                        final Intent expandedIntent = new Intent();
                        expandedIntent.setAction(ACTION_PREFIX + ACTION_BROADCAST_PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The expanded playlist becomes the current one
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcaster.sendBroadcast(expandedIntent);
                    }
                    // The save runs after the expanded broadcast, so the status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVING is recorded here before savePlaylist validates its inputs; a null
                // currentPlaylist or an empty filename then becomes ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (null != intent) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued, so this flag
                // and the cancel calls reach a load or expand that is already running; the flag
                // stays true for this instance, so any later LOAD or EXPAND it handles ends as
                // cancelled.
                cancelled = true;
                if (null != loader) {
                    loader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
                if (null != expander) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues the intent for onHandleIntent, so a CANCEL intent still reaches
        // the empty branch there.
        return super.onStartCommand(intent, flags, startId);
    }

    // ///////////////////////////////////////////////////////////////////////////
    private final static String TAG = Audio564712_PlaylistManager.class.getSimpleName();

    /**
     * Actions start with this prefix followed by "action."; broadcasts start with it followed by
     * "broadcast.".
     */
    private final static String ACTION_PREFIX = "ma.zakdevlo.santanaluan.musicas.Audio564712.PlaylistManager.";

    /**
     * Name of the private preferences file that setStatus writes and readStatus reads.
     */
    private final static String PREFERENCES_NAME = "ma.zakdevlo.santanaluan.musicas.Audio564712.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
   
    /**
     * These suffixes are relative; they are always sent with ACTION_PREFIX prepended.
     */
    private final static String ACTION_BROADCAST_PLAYLIST_LOADED = "broadcast.PLAYLIST_LOADED";
    private final static String ACTION_BROADCAST_PLAYLIST_EXPANDED = "broadcast.PLAYLIST_EXPANDED";
    private final static String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "broadcast.PLAYLIST_NOT_LOADED";
    private final static String ACTION_BROADCAST_PLAYLIST_SAVED = "broadcast.PLAYLIST_SAVED";
    private final static String ACTION_BROADCAST_ERROR = "broadcast.ERROR";

    /**
     * Extra keys use a prefix that differs from ACTION_PREFIX, so receivers must use these exact
     * keys.
     */
    private final static String EXTRA_PREFIX = "ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.";
  
    private final static String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private final static String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A long extra read with a default of one day; a value of 0 or less disables the age check.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
}
