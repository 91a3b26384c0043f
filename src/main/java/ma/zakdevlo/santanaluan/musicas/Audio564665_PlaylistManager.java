/*
 * Loads, expands and saves playlists one intent at a time on the IntentService worker thread, and
 * reports each outcome as a local broadcast. Progress is kept as a PlaylistStatus, both in a field
 * and in private SharedPreferences, so other components can query it through readStatus and the
 * is* helpers. The playlist that was loaded or expanded lives in a static field shared across
 * service instances. EXPAND reads that field and SAVE writes it out, so both rely on an earlier
 * successful LOAD. A CANCEL intent is acted on in onStartCommand on the main thread, which flags
 * the running loader or expander; onHandleIntent checks those flags after the work returns.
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

public class Audio564665_PlaylistManager extends IntentService
{
    /**
     * Static, so it outlives each service instance. It is replaced only after a successful load or
     * expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Volatile because setStatus writes it on the worker thread while onDestroy reads it on the
     * main thread. It mirrors the value persisted under "STATUS".
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only ever set to true, by a CANCEL intent on the main thread. A new instance of the service
     * starts with it false.
     */
    private volatile boolean cancelled;
    /**
     * Holds the most recent loader made by loadPlaylist or savePlaylist, so that the main thread
     * can reach it to cancel.
     */
    private volatile Playlist.PlaylistLoader fileTask;
    /**
     * Holds the most recent expander made for EXPAND. It stays set after the expansion finishes,
     * and the later cancellation checks read it.
     */
    private volatile Playlist.PlaylistExpander expandTask;
    private LocalBroadcastManager broadcastManager;

    public Audio564665_PlaylistManager()
    {
        // IntentService uses this name for its worker thread.
        super("Audio564665_PlaylistManager");
    }

    public static String getActionPrefix()
    {
        return "ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist playlist)
    {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any saved file that reads
     * successfully is accepted whatever its timestamp.
     */
    static Intent createLoadIntent(final Context c, final String filename)
    {
        final Intent intent = new Intent("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.action.LOAD", null, c, Audio564665_PlaylistManager.class);
        intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here, before any intent is handled, because every broadcast below is sent from
        // onHandleIntent or its helpers.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while an earlier
     * intent is still being handled. The CANCEL intent itself is still queued by super and does
     * nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId)
    {
        if (intent != null && "ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            cancelled = true;

            if (fileTask != null)
            {
                // The loader is cancelled by setting its cancelMode field, while the expander has
                // a cancel() method.
                fileTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
            }

            if (expandTask != null)
            {
                expandTask.cancel();
            }

            // Stopping the service makes onDestroy run, and it repeats the cancellation for tasks
            // that are still running or pending.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent)
    {
        if (intent != null)
        {
            final String action = intent.getAction();

            if ("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends 0.
                final long maxAgeInMillis = intent.getLongExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty name fails with ERROR_LOADING before any file is touched.
                if (filename == null || "".equals(filename))
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else
                {
                    final Playlist playlist = loadPlaylist(filename, maxAgeInMillis);

                    // Checked after loadPlaylist returns, because a cancel can arrive mid-load. A
                    // cancelled load reports CANCELLED_LOADING even if a playlist came back, and
                    // currentPlaylist is left unchanged.
                    if (cancelled || fileTask != null && fileTask.isCancelled() || expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null)
                    {
                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            i.addCategory("android.intent.category.DEFAULT");
                            // Set before the broadcast goes out, so receivers that call
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            i.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME", filename);
                            i.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }
                    } else
                    {
                        // STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING, which an invalid file also gives.
                        Intent i = new Intent();
                        i.setAction("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        i.addCategory("android.intent.category.DEFAULT");
                        i.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.STATUS", status.name());
                        i.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME", filename);
                        broadcastManager.sendBroadcast(i);
                    }
                }
            } else if ("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.action.EXPAND".equals(action))
            {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist. Expansion builds a new Playlist from it, so the
                // original is not modified here.
                final Playlist original = currentPlaylist;
                java.lang.String playlistId = null;
                boolean saveAfterExpanding = false;
                Playlist playlist = null;

                if (original == null)
                {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else
                {
                    playlistId = original.id;
                    // Each resource id falls back to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME");
                    // Saving requires the flag and a filename other than "". A null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    // Exits early when a CANCEL arrived before this intent began; currentPlaylist
                    // is not touched.
                    if (cancelled)
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else
                    {
                        Resources resources = (original == null) ? null : getResources();

                        if (resources != null)
                        {
                            // The expander is given only the id and title. The remaining metadata
                            // is copied field by field below, so the expanded playlist keeps the
                            // original's author, image, description, owner class and link.
                            expandTask = new Playlist.PlaylistExpander(original.id, original.title);

                            if (expandTask != null)
                            {
                                // The four arrays are read in one step and passed together to
                                // addTracks.
                                final java.lang.String[] files = resources.getStringArray(filesResId);
                                final java.lang.String[] titles = resources.getStringArray(titlesResId);
                                final java.lang.String[] descriptions = resources.getStringArray(descriptionsResId);
                                final java.lang.String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expandTask.author = original.author;
                                expandTask.imageUrl = original.imageUrl;
                                expandTask.description = original.description;
                                expandTask.ownerClassName = original.ownerClassName;
                                expandTask.link = original.link;
                                playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Checked after build() because cancel() can be called from the main thread
                    // while addTracks is running.
                    if (expandTask != null && expandTask.isCancelled())
                    {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (playlist != null)
                    {
                        setStatus(PlaylistStatus.EXPANDED);
                        // The service gets the expanded list. currentPlaylist is replaced only
                        // below.
                        AudioService.onPlaylistExpanded(playlist);

                        if (playlist != null)
                        {
                            Intent i = new Intent();
                            i.setAction("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            i.addCategory("android.intent.category.DEFAULT");
                            // Uses the same order as the load path: the shared field is updated
                            // before the broadcast is sent.
                            currentPlaylist = playlist;
                            i.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(i);
                        }

                        // The save runs after the EXPANDED broadcast, so listeners learn of the
                        // expansion before the file is written. Status then moves to SAVING and
                        // ends at SAVED or ERROR_SAVING.
                        if (saveAfterExpanding)
                        {
                            savePlaylist(playlist, filename);
                        }
                    } else
                    {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
            } else if ("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.action.SAVE".equals(action))
            {
                // Writes whatever is in currentPlaylist; when nothing has been loaded,
                // savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME");
                savePlaylist(currentPlaylist, filename);
            } else if ("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.action.CANCEL".equals(action))
            {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * A save in progress is not cancelled here, so the file write can finish. A load or expansion
     * that is still running or pending is cancelled.
     */
    @Override
    public void onDestroy()
    {
        if (status != PlaylistStatus.SAVING)
        {
            if (fileTask != null)
            {
                if (fileTask.isRunning() || fileTask.isPending())
                {
                    fileTask.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
                }
            }
        }

        if (expandTask != null)
        {
            if (expandTask.isRunning() || expandTask.isPending())
            {
                expandTask.cancel();
            }
        }

        super.onDestroy();
    }

    /**
     * STATUS is taken from the current field, so callers call setStatus first. FILENAME and
     * PLAYLIST_ID are added only when they are non-null.
     */
    private void broadcastError(final String filename, final String playlistId)
    {
        final Intent i = new Intent();
        i.setAction("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.broadcast.ERROR");
        i.addCategory("android.intent.category.DEFAULT");
        i.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.STATUS", status.name());

        if (filename != null)
        {
            i.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null)
        {
            i.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(i);
    }

    /**
     * commit() writes synchronously, so a component that calls readStatus right afterwards sees
     * the new value. The preferences name must match the one in readStatus.
     */
    private void setStatus(final PlaylistStatus status)
    {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            final SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been recorded yet. It needs only a context, so components
     * outside this service can call it.
     */
    static PlaylistStatus readStatus(final ContextWrapper c)
    {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = c.getSharedPreferences("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager", Context.MODE_PRIVATE);

        if (prefs != null)
        {
            if (prefs.contains("STATUS"))
            {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return result;
    }

    /**
     * Like the two helpers after it, this reads the persisted status rather than the instance
     * field, so it works from any component.
     */
    static boolean isSavingOrExpanding(final ContextWrapper c)
    {
        final PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper c)
    {
        final PlaylistStatus status = readStatus(c);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper c)
    {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns null on any failure and leaves a status that gives the reason: STALE, NOT_FOUND or
     * ERROR_LOADING. A cancelled load sets no status here, and onHandleIntent then reports
     * CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMillis)
    {
        Playlist result = null;
        fileTask = new Playlist.PlaylistLoader();

        if (fileTask != null)
        {
            try
            {
                // The clock is read before load(), so the age is measured from when loading began
                // rather than when it finished.
                final long now = System.currentTimeMillis();
                fileTask.load(this, filename);

                if (!fileTask.isCancelled() && !fileTask.hasFailed())
                {
                    // For example, now=10,000 and timestamp=4,000 give an age of 6,000 ms, which
                    // is fresh under the one-day default of 86,400,000.
                    final long playlistAge = now - fileTask.timestamp;

                    // A negative age means the timestamp is in the future, and that counts as
                    // stale unless maxAgeInMillis <= 0 disables the check.
                    if (maxAgeInMillis <= 0 || playlistAge >= 0 && playlistAge <= maxAgeInMillis)
                    {
                        // The playlist is read only after it has passed the age check.
                        // AudioService is told before onHandleIntent sends PLAYLIST_LOADED.
                        result = fileTask.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    } else
                    {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!fileTask.isCancelled())
                {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException e)
            {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e)
            {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Stores the saving loader in fileTask so that CANCEL and onDestroy can reach it. While the
     * status is SAVING, onDestroy leaves it alone.
     */
    private void savePlaylist(final Playlist playlist, final String filename)
    {
        if (playlist == null || filename == null || "".equals(filename))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else
        {
            setStatus(PlaylistStatus.SAVING);
            fileTask = new Playlist.PlaylistLoader(playlist);

            if (fileTask != null)
            {
                try
                {
                    fileTask.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    final Intent i = new Intent();
                    i.setAction("ma.zakdevlo.santanaluan.musicas.Audio564665.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    i.addCategory("android.intent.category.DEFAULT");
                    i.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(i);
                } catch (final IOException e)
                {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }
}
