/*
 * Shows one playlist of audio tracks in a scrolling list and drives playback, downloads, sharing
 * and ringtone setting for its tracks. onStart binds AudioService and AudioCacheService and
 * registers local broadcast receivers, and onStop undoes each of these. The receivers turn service
 * and playlist-manager broadcasts into seek bar, title, button and row updates. The playlist field
 * is handed to the playback service through setPlaylist, and is filled either straight from
 * resource arrays or through Audio564712_PlaylistManager, which loads, expands and saves it as a
 * JSON file and answers by broadcast. Long-press menus dispatch by group id to player, cache,
 * share, info and ringtone actions, the last passing through permission prompts before
 * SetRingtoneService is started, while track info is fetched by background tasks behind a progress
 * dialog and then shown in a second dialog.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * The activity is its own click listener for the player buttons and its own track-click and
 * context-menu listener for the playlist adapter, so taps and long presses on rows come back to
 * onTrackSelected and onCreateTrackContextMenu.
 */
public class Audio564712 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackContextMenuListener {

    /**
     * One checker shared by every instance of the activity; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * The list of tracks; its adapter is created once by refreshPlaylistView and redrawn with
     * notifyDataSetChanged after player, cache or cursor changes. onCreate looks it up without a
     * null check, so the layout must contain R.id.recycler.
     */
    protected RecyclerView recycler;
    /**
     * savePlaybackState stores its first fully visible row and refreshPlaylistView scrolls back to
     * that row.
     */
    protected LinearLayoutManager layoutManager;

    private CacheBinding cacheHolder;
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Background color of the music controls, taken from the toolbar swatch when one arrives.
     */
    private int toolbarColor;
    /**
     * Color of the active controls (play, pause, prev, next, title and times); it starts with this
     * literal and applyToolbarColors replaces it.
     */
    private int toolbarHighlight = 0xdfffffff;
    /**
     * Color of the shuffle and repeat icons while their mode is off; derived from toolbarHighlight
     * in applyToolbarColors.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * The refresh options item, or null while the menu is not built or the item was removed;
     * startRefreshAnimation and stopRefreshAnimation act on it only when it exists.
     */
    private MenuItem refreshItem;
    /**
     * Context-menu group (1 ringtone, 2 notification, 3 alarm) waiting for a permission, or -1
     * when no request is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Track index that goes with pendingPermissionRequest, or -1; both are set and cleared
     * together.
     */
    private int pendingPermissionTrack = -1;
    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1; it is played once, by
     * whichever of audioConnection or refreshPlaylistView finds both playlist and service first,
     * and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is played once the service and playlist are both present, then the flag
     * is cleared; autoPlayTrack takes precedence over it.
     */
    private boolean playFirstPending;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Set while the activity is kept for a configuration change
    private boolean retainingInstance;

    /**
     * Called by the adapter for a tapped row; a negative position such as RecyclerView.NO_POSITION
     * is ignored, and everything else goes through playTrackAt.
     */
    @Override
    public void onTrackSelected(int position) {
        if (position < 0) return;
        playTrackAt(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids 1 ringtone, 2 notification, 3 alarm, 4 share, 6 track info, 14 play, 15 resume,
     * 16 pause, 17 stop, 18 rewind, 11 download and play, 12 download, 13 cancel download and
     * 19 delete download must match the cases in onContextItemSelected. Every item id is the track
     * position. Each player and download entry shows only where its case acts. The ringtone entry
     * appears only on devices with telephony. A null item gives a generic header and no track info
     * entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu contextMenu, int position) {
        // An invalid index leaves the menu empty, so no entry can carry a position that
        // onContextItemSelected would look up and fail on.
        if (playlist == null || !playlist.isValidIndex(position)) return;
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The player entries act on the track the service holds from this playlist
        if (audioService != null) {
            // current holds only when the service plays this playlist, this row is its current
            // track and the service is not stopped. A paused current row gets Resume, Stop and
            // Rewind; a playing current row gets Pause, Stop and Rewind; any other row gets only
            // Play.
            boolean current = isPlayingThisPlaylist() && playlist.isCurrentTrack(position) && !audioService.isStopped();
            if (!current) {
                contextMenu.add(14, position, 0, R.string.audio_context_menu_play);
            } else if (audioService.isPaused()) {
                contextMenu.add(15, position, 0, R.string.audio_context_menu_resume);
            }
            if (current && audioService.isPlaying()) {
                contextMenu.add(16, position, 0, R.string.audio_context_menu_pause);
            }
            if (current) {
                contextMenu.add(17, position, 0, R.string.audio_context_menu_stop);
                contextMenu.add(18, position, 0, R.string.audio_context_menu_rewind);
            }
        }
        // The download entries follow the cache's state of a downloadable track
        if (item != null && item.isDownloadable()) {
            // Without a bound cache service the entry comes from CacheItem.empty(), and its status
            // and cached flag then choose among the branches below.
            CacheItem entry = (cacheService != null) ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
            // A queued or downloading track offers only cancel, a cached one only delete, and any
            // other offers both play after download and plain download.
            if (entry.status == CacheItem.Status.QUEUED || entry.status == CacheItem.Status.DOWNLOADING) {
                contextMenu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            } else if (entry.cached) {
                contextMenu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            } else {
                contextMenu.add(11, position, 0, R.string.audio_context_menu_play_after_download);
                contextMenu.add(12, position, 0, R.string.audio_context_menu_download);
            }
        }
        // Both the ringtoneEnabled flag and the device check must pass; setRingtoneOrSound refuses
        // a ringtone without telephony as well.
        if (ringtoneEnabled && hasTelephony()) {
            contextMenu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) contextMenu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        if (alarmEnabled) contextMenu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        if (shareEnabled) contextMenu.add(4, position, 0, R.string.audio_context_menu_share);
    }

    /**
     * This receiver extracts information each time
     * the SetRingtoneService broadcasts its status.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * This method is called by the system when a broadcast Intent
         * is matched by this class' intent filters
         *
         * @param context An Android context
         * @param intent  The received intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"ma.zakdevlo.santanaluan.musicas.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "ma.zakdevlo.santanaluan.musicas.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * This receiver extracts information each time
     * the AudioCacheService broadcasts its status.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        /**
         * This method is called by the system when a broadcast Intent
         * is matched by this class' intent filters
         *
         * @param context An Android context
         * @param intent  The received intent
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each cache broadcast registered in onStart starts a full resync; syncCache cancels a
            // sync still running, so a burst of broadcasts leaves only the newest one to redraw
            // the rows.
            syncCache();
        }
    }

    /**
     * Reconciles the cache entries of the playlist with their files and the player, replacing a
     * sync that still runs.
     */
    private void syncCache() {
        // cancel(true) also interrupts the worker; a cancelled AsyncTask gets onCancelled instead
        // of onPostExecute, so the old result never redraws the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // The task reads the activity's playlist and services through this field from its worker
        // thread, so it must be set before execute.
        cacheSyncTask.activity = this;
        cacheSyncTask.execute();
    }

    /**
     * This receiver extracts information each time
     * the AudioService broadcasts its status.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * This method is called by the system when a broadcast Intent
         * is matched by this class' intent filters
         *
         * @param context An Android context.
         * @param intent  The received intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service holds this screen's playlist, so playback
            // started from another screen does not move these controls.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) return;

            if ("ma.zakdevlo.santanaluan.musicas.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.STATE");
                intent.getIntExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws when the state extra is missing or names no PlaybackState,
                // so the sender must always put a valid state name in the extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped: {
                        // onStop nulls seekBar, so it is looked up again before resetting it to
                        // the start.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Clear the status line unless it shows the "no track" text
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    // The title comes from the service, and the pause button is shown because
                    // playback is starting even though no position has arrived yet.
                    case Preparing: {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                    }
                    break;

                    case Playing: {
                        // updatePlayerUi sets the seek bar range and the times and posts
                        // progressUpdater, which keeps the position moving while playing.
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                    }
                    break;

                    case Paused: {
                        updatePlayPauseButtons(false);
                        // While paused, the blink timer toggles the current-time text between
                        // visible and invisible; stopBlinking ends it in every other state.
                        if (blinkTimer != null) blinkTimer.start();
                    }
                    break;

                    default:
                        break;
                }
                // Every state change redraws the rows, so the row markers for the current and
                // playing track follow the service.
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("ma.zakdevlo.santanaluan.musicas.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0, which resets both the bar and the time
                    // text.
                    int position = intent.getIntExtra("ma.zakdevlo.santanaluan.musicas.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("ma.zakdevlo.santanaluan.musicas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.NOW_PLAYING_TEXT");
                // Non-empty text is shown, except that a stopped service with anything but the
                // no-track text on the status line clears the line instead. Missing or empty text
                // shows the no-track string. Example: text "Song" while the service is stopped and
                // the line reads "Song" sets the line to "".
                if (text != null && text.length() != 0) {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            } else if (!"ma.zakdevlo.santanaluan.musicas.broadcast.TRACK_CHANGED".equals(action)
                    && "ma.zakdevlo.santanaluan.musicas.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.ERROR_MESSAGE");
                // A missing message leaves the status line as it was.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * This receiver extracts information each time
     * the playlist manager broadcasts its status.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * This method is called by the system when a broadcast Intent
         * is matched by this class' intent filters
         *
         * @param context An Android context.
         * @param intent  The received intent.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A saved playlist file was read. The check below runs against the old playlist,
            // before it is replaced by the loaded one.
            if ("ma.zakdevlo.santanaluan.musicas.Audio564712.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Hand the new playlist to the service only if it plays this playlist
                boolean playNew = true;
                // playNew stays true when the service holds no playlist or the same playlist, and
                // turns false when there is no service or it plays a different playlist, which is
                // then left alone.
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playNew = false;
                }

                // First get the variables that only the user can set.
                Playlist.RepeatMode repeat = getRepeatMode();
                // Repeat and shuffle are read from preferences before the replace, so the user's
                // choice overrides whatever modes the loaded file carried.
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // Now get the playlist from the manager
                Playlist loaded = Audio564712_PlaylistManager.getCurrentPlaylist();
                // With nothing loaded, the current playlist, rows and service stay as they were.
                if (loaded != null) {
                    playlist = loaded;
                    // Set user state
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = playlistMode;
                    // Before the service gets the new instance, its current track is carried over
                    // to it when the service was on the same playlist.
                    syncPlaylistWithService(playlist);

                    // Update UI
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Save playlist state
                    savePlaylist();

                    // Provide to service
                    if (playNew) {
                        // playNew is false whenever audioService is null, so the service is known
                        // to be present here.
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updatePlayerUi();

                    // Update player
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        // A paused service keeps the current time blinking after the list is
                        // rebuilt.
                        if (blinkTimer != null) blinkTimer.start();
                    }
                }

            } else if ("ma.zakdevlo.santanaluan.musicas.Audio564712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist was usable, so it is built again from the resource arrays;
                // expandPlaylist also starts the refresh animation.
                expandPlaylist();

            } else if ("ma.zakdevlo.santanaluan.musicas.Audio564712.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED except that nothing is saved here, since
                // expandPlaylist asks the manager to save after expanding, and the refresh
                // animation stops whether or not a playlist came back.
                boolean playNew = true;
                if (audioService == null
                        || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    playNew = false;
                }

                // First get the variables that only the user can set.
                Playlist.RepeatMode repeat = getRepeatMode();
                Playlist.ShuffleMode playlistMode = getShuffleMode();

                // Now get the playlist from the manager
                Playlist loaded = Audio564712_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    // Set user state
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = playlistMode;
                    syncPlaylistWithService(playlist);

                    // Update UI
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // Provide to service
                    if (playNew) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();

            } else if (!"ma.zakdevlo.santanaluan.musicas.Audio564712.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "ma.zakdevlo.santanaluan.musicas.Audio564712.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra uses a key prefix without the activity name, unlike the actions
                // of this receiver.
                String statusString = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that PlaylistStatus does not have.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            return;
                        // Only an expansion error changes the screen, by stopping the refresh
                        // animation; load and save errors are dropped.
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                        }
                        return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache's entries for this playlist with the files on disk and with the player
     * on a worker thread, returning whether any entry changed so onPostExecute can redraw the
     * rows. It is raw-typed: doInBackground returns a Boolean and onPostExecute casts it back.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by syncCache before execute; the task reads the playlist and both services through
         * it.
         */
        Audio564712 activity;

        @Override
        protected final void onPostExecute(Object object) {
            Boolean result = (Boolean) object;
            // A result that arrives after cancellation, or after the list view is gone, is
            // dropped.
            if (!isCancelled() && result && activity.recycler != null) {
                RecyclerView.Adapter adapter = activity.recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean modified = false;
            // Without a playlist or a bound cache service nothing is checked and false is
            // returned, so the rows are not redrawn.
            if (activity.playlist != null && activity.cacheService != null) {
                // See what is in the playlist that is also in the cache.
                boolean cachingAllowed = NetworkChecker.isCachingAllowed();
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();

                if (activity.audioService != null) {
                    // The playing-state updates below apply only when the service holds this same
                    // playlist.
                    boolean intendedPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // With another playlist in the service, nowPlaying is the empty item, so no
                    // track of this list is taken for the playing one.
                    AudioItem nowPlaying = (intendedPlaylist)
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int n = activity.playlist.size();
                    // isCancelled is checked each pass, so a sync replaced by a newer one stops
                    // early.
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        // Null entries in the playlist are skipped.
                        if (track == null) continue;
                        String uri = track.uri;
                        boolean isCurrent = track.isSameAs(nowPlaying);
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem entry = activity.cacheService.getCacheItem(uri);
                            // A cached flag whose file is gone, or whose caching is now off, is
                            // cleared.
                            if (entry.cached) {
                                boolean fileExists = (cachingAllowed && activity.cachedFileExists(entry.fileName));
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    modified = true;
                                }
                            } else if (entry.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = (cachingAllowed && activity.cachedFileExists(entry.fileName));
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                modified = true;
                            }

                            CacheItem.Status stage = entry.status;
                            // Queued downloads are restarted only when downloads are allowed and
                            // only for downloadable tracks that are not live streams.
                            if (downloadAllowed && stage == CacheItem.Status.QUEUED) {
                                if (track.isDownloadable() && !track.streamType.isLive()) {
                                    activity.cacheService.downloadAudio(track.uri);
                                }
                            } else if (stage == CacheItem.Status.PLAYING || stage == CacheItem.Status.STREAMING) {
                                // Items that are no longer the current one of this playlist are stopped
                                if (!intendedPlaylist || !isCurrent) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                    modified = true;
                                }
                            }
                        }

                        // If service is playing, update cache state for playing item.
                        if (intendedPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.PLAYING);
                                }
                                modified = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.Status.PAUSED);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // No audio service is bound.
                    int n = activity.playlist.size();
                    for (int i = 0; i < n && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null) continue;
                        String uri = track.uri;
                        if (activity.cacheService.isTracked(uri)) {
                            CacheItem entry = activity.cacheService.getCacheItem(uri);
                            if (entry.cached) {
                                boolean fileExists = (cachingAllowed && activity.cachedFileExists(entry.fileName));
                                if (!fileExists) {
                                    activity.cacheService.setItemFlag(uri, false);
                                    modified = true;
                                }
                            } else if (entry.status == CacheItem.Status.DOWNLOADED) {
                                boolean fileExists = (cachingAllowed && activity.cachedFileExists(entry.fileName));
                                if (fileExists) {
                                    activity.cacheService.setItemFlag(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                }
                                modified = true;
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean, which onPostExecute casts back.
            return modified;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed before onStart registers the receivers and by onStop to unregister them.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio564712_activity_title);

        // The music controls live in a ViewStub. With the inflated id set to NO_ID, the inflated
        // view keeps the id its own layout gives it.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each control is guarded, since the layout may lack one; prev, next, shuffle and repeat
        // are not kept in fields and are looked up again where needed.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) prevButton.setOnClickListener(this);
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) nextButton.setOnClickListener(this);
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) shuffleIndicator.setOnClickListener(this);
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) repeatIndicator.setOnClickListener(this);

        recycler = (RecyclerView) findViewById(R.id.recycler);
        // The list is given a fixed size, so content changes do not re-measure it.
        recycler.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        // -1 marks a theme color not yet resolved, for example on first creation.
        if (themeColor == -1)
            themeColor = ColorResolver.resolve(this);

        // True when a track info request was running when the activity was torn down, so the saved
        // playlist is not reloaded below.
        boolean needInfoDialog = false;
        // Restores the values onSaveInstanceState wrote; keys that are absent give null, false or
        // 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SIS_KEY_SHOWING_TI);
            lastFailedStreamUri = savedInstanceState.getString(SIS_KEY_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(SIS_KEY_GETTING_INFO);
            needInfoDialog = (pendingItem != null);
            infoTitle = savedInstanceState.getString(SIS_KEY_TI_TITLE);
            infoAlbum = savedInstanceState.getString(SIS_KEY_TI_ALBUM);
            infoArtist = savedInstanceState.getString(SIS_KEY_TI_ARTIST);
            infoYear = savedInstanceState.getString(SIS_KEY_TI_YEAR);
            infoShoutcast = savedInstanceState.getString(SIS_KEY_TI_SHOUTCAST);
            infoDescription = savedInstanceState.getString(SIS_KEY_TI_DESC);
            infoScrollY = savedInstanceState.getInt(SIS_KEY_TI_SCROLLY, 0);
            statusText = savedInstanceState.getString(SIS_KEY_STATUS_TEXT);
            if (statusText != null) setTrackTitle(statusText);
            // A refresh animation wanted before the menu existed is started when
            // onCreateOptionsMenu runs.
            refreshAnimating = savedInstanceState.getBoolean(SIS_KEY_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(SIS_KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(SIS_KEY_IS_EXPANDABLE);
        }

        // Read launch options from the intent
        Intent inIntent = getIntent();
        if (inIntent != null) {
            // -1 means no track is to start on launch.
            autoPlayTrack = inIntent.getIntExtra("AutoPlayTrack", -1);
            inIntent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // When the manager is already loading or expanding, no second request is sent; its
        // broadcast will deliver the playlist.
        boolean loading = Audio564712_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            // An expandable playlist is built by the manager and shows a refresh item; otherwise
            // it is built right here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio564712_track_types, R.array.Audio564712_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                // A saved playlist up to a day old is loaded. While track info is shown or being
                // fetched after recreation, the maximum age passed is 0 instead.
                loadPlaylistWithin(!showingTrackInfo && !needInfoDialog ?
                        DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A playlist that cannot be expanded is built synchronously from the four resource
                // arrays, with the saved shuffle and repeat modes, and shown at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path =
                        "Audio564712/playlist_1002913_532887_564712";
                builder = builder.fromResources(this, R.array.Audio564712_track_files, R.array.Audio564712_track_titles, R.array.Audio564712_track_descriptions, R.array.Audio564712_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation the saved flags are kept; on a fresh start while the manager is
            // busy, they are computed from the resources.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio564712_track_types, R.array.Audio564712_track_files);
            }
            if (Audio564712_PlaylistManager.isExpanding(this)) {
                // refreshItem is still null here, so this only sets refreshAnimating and
                // onCreateOptionsMenu starts the spinner later.
                startRefreshAnimation();
            }
        }
        // Set up volume control
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is kept in displayRotation.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes applyToolbarColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies an accent.
        applyToolbarColors(-1);
    }

    /**
     * Lower-cases "Audio" and appends "_event", always giving "audio_event".
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio564712_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Tears down, in the reverse direction, everything onStart set up, so the next onStart binds
     * and registers once again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved only when isSaving reports false.
        if (playlistExpandable) {
            if (!Audio564712_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
        }

        // A running sync is cancelled before the cache service is unbound below.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested covers a bind that has not connected yet, which must still be unbound;
        // both flags are reset so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // Each receiver is unregistered and nulled so onStart registers a fresh one; the null
        // checks keep an unregistered receiver from being removed twice.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // onStart binds the cache service on every start, so it is unbound on every stop without a
        // flag check.
        unbindService(cacheConnection);
        cacheBound = false;
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // The setters look these views up again when they find null; a null seekBar also ends the
        // progressUpdater loop.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The player type preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            // Set before bindService, so another onStart before the connection arrives does not
            // bind a second time.
            bindRequested = true;
            Intent intent = new Intent("ma.zakdevlo.santanaluan.musicas.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when onStop has cleared it, so a receiver
        // is never registered twice.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.broadcast.STATE_CHANGED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.POSITION_CHANGED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.TRACK_CHANGED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.Audio564712.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.Audio564712.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.Audio564712.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.Audio564712.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.Audio564712.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Bind the download cache; its connection syncs the rows with it
        bindService(new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Sync again when the cache changes a file. Its STATUS_CHANGE broadcasts are left out,
        // since the sync's own status writes send them.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.LOADED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.DELETED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.CANCELLED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            broadcastManager.registerReceiver(cacheReceiver, filter);
        }

        // Before the service connects this shows the idle controls; audioConnection calls it again
        // once bound.
        updatePlayerUi();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the activity, an expandable playlist is re-expanded when the manager
        // reports EXPANDED. When it reports SAVED, the playlist is reloaded if it is no more than
        // a day old.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio564712_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                // The expand replaces a load, so nothing else runs for this restart.
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithin(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Called before the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // A running track info fetch is cancelled and its request dropped, so the task does not
        // report to a destroyed activity.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        // blinkTimer is set when the field is declared, so it is present here.
        blinkTimer.stop();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll and playback state are stored each time the screen leaves the
        // foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Non-null value if we have a pending request for track info
    AudioItem pendingItem;
    // Task that is executing
    TrackInfoTask pendingTask;
    // Bool whether or not we're showing track information
    boolean showingTrackInfo;
    // Stream URL whose metadata is not requested again
    volatile String lastFailedStreamUri;
    // Track info variables
    String infoTitle;
    /**
     * fillTrackInfo sets album, artist and year to empty strings, so onPrepareDialog hides their
     * rows unless values come back from saved state.
     */
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;
    /**
     * Scroll offset of the info dialog's description; saved in onSaveInstanceState and restored by
     * a posted scrollTo, and reset to 0 for each new info.
     */
    int infoScrollY;

    // The view for track info
    private View trackInfoView;

    // Cache sync task
    private CacheSyncTask cacheSyncTask;

    // Save instance state keys
    private static final String SIS_KEY_SHOWING_TI = "ShowingTrackInfo";
    /**
     * Bundle keys written by onSaveInstanceState and read back in onCreate; a key changed on only
     * one side loses that value across recreation.
     */
    private static final String SIS_KEY_GETTING_INFO = "GettingTrackInfo";
    private static final String SIS_KEY_BAD_HTML = "LastBad7Html";
    private static final String SIS_KEY_TI_TITLE = "TrackInfoTitle";
    private static final String SIS_KEY_TI_ALBUM = "TrackInfoAlbum";
    private static final String SIS_KEY_TI_ARTIST = "TrackInfoArtist";
    private static final String SIS_KEY_TI_YEAR = "TrackInfoYear";
    private static final String SIS_KEY_TI_SHOUTCAST = "TrackInfoShoutcast";
    private static final String SIS_KEY_TI_DESC = "TrackInfoDescription";
    private static final String SIS_KEY_TI_SCROLLY = "TrackInfoScrollY";
    private static final String SIS_KEY_STATUS_TEXT = "StatusText";
    private static final String SIS_KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String SIS_KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String SIS_KEY_IS_EXPANDABLE = "PlaylistIsExpandable";

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The item is written only when a request is pending; onCreate treats its presence as an
        // info request still to finish.
        if (pendingItem != null) {
            outState.putParcelable(SIS_KEY_GETTING_INFO, pendingItem);
        }
        outState.putString(SIS_KEY_BAD_HTML, lastFailedStreamUri);
        outState.putBoolean(SIS_KEY_SHOWING_TI, showingTrackInfo);
        // The scroll offset is stored only while the info dialog is shown and inflated; otherwise
        // onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt(SIS_KEY_TI_SCROLLY, infoScrollY);
            }
        }
        outState.putString(SIS_KEY_TI_TITLE, infoTitle);
        outState.putString(SIS_KEY_TI_ALBUM, infoAlbum);
        outState.putString(SIS_KEY_TI_ARTIST, infoArtist);
        outState.putString(SIS_KEY_TI_YEAR, infoYear);
        outState.putString(SIS_KEY_TI_SHOUTCAST, infoShoutcast);
        outState.putString(SIS_KEY_TI_DESC, infoDescription);
        // Saves whether the refresh spinner should run, so onCreateOptionsMenu can restart it
        // after recreation.
        outState.putBoolean(SIS_KEY_START_PROGRESS_WHEN_READY, refreshAnimating);
        outState.putBoolean(SIS_KEY_NEED_REFRESH_ACTION, needRefresh);
        outState.putBoolean(SIS_KEY_IS_EXPANDABLE, playlistExpandable);
        outState.putString(SIS_KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // See onCreate
    }

    /**
     * Marks that the activity is being kept for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    // Set this to audioService when bound
    private AudioService audioService;

    // Bool whether or not audioService is bound
    private boolean serviceBound = false;

    // Bool whether or not this activity has called bindService()
    private boolean bindRequested = false;

    /**
     * Looked up lazily and shown or hidden by updatePlayPauseButtons opposite to pauseButton.
     */
    private ImageButton playButton;

    private ImageButton pauseButton;

    /**
     * Feature switches: the first four gate the ringtone, notification, alarm and share entries in
     * the context menu and their handling in onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * Decides in onCreateOptionsMenu whether the share item stays in the options menu and is
     * pinned to the toolbar.
     */
    private boolean refreshEnabled = true;

    /**
     * Views looked up lazily by their setters; onStop clears the title view and the seek bar so
     * they are looked up again.
     */
    private TextView trackTitleView;
    private TextView timeTotalView;
    private TextView timeCurrentView;
    private SeekBar seekBar;

    /**
     * Flipped on each blink tick, so the current-time text alternates between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread, where the dialogs and
     * views are touched.
     */
    private final Handler handler = new Handler();
    /**
     * Started when playback pauses and stopped by stopBlinking and onDestroy; each tick runs the
     * runnable below.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Without the time view the tick does nothing and the visibility flag does not flip.
            if (timeCurrentView != null) {
                int v = (blinkVisible) ? View.VISIBLE : View.INVISIBLE;
                timeCurrentView.setVisibility(v);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Text shown on the status line
    private String statusText;

    /**
     * -1 until onCreate resolves it through ColorResolver.
     */
    int themeColor = -1;
    /**
     * True when an animation was asked for before the refresh item existed; onCreateOptionsMenu
     * starts it and startRefreshAnimation clears the flag.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * Whether the playlist is built by the manager from resource arrays; it decides loading,
     * saving on stop and re-expanding on restart.
     */
    private boolean playlistExpandable;
    /**
     * Shown in the list and, once handed over with setPlaylist, the playlist the service plays
     * from; it can be null until loaded.
     */
    private Playlist playlist;
    /**
     * Bound cache service, or null before it connects; callers fall back to starting it with
     * intents when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * -1 until onCreate reads the display rotation.
     */
    private int displayRotation = -1;

    /**
     * Connection for AudioService. On connect it shares the playlist with the service and starts
     * any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The service is taken from the binder's reference; the checks below allow it to be
            // null.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updatePlayerUi();
            if (audioService != null
                    && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Reconnecting to a paused service resumes the blinking of the current time.
                if (blinkTimer != null) blinkTimer.start();
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service without tracks is given this playlist; the same playlist held by the
                // service replaces the local instance, so screen and service share one object; a
                // different playlist is left playing untouched.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // autoPlayTrack wins over playFirstPending; both are cleared after one play, so a
                // reconnect does not start the track again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The cast and the calls after it assume the binder is a ServiceBinder holding a live
            // cache service.
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            // The cache file is selected, the activity's own cache file is merged into it, and
            // then the rows are reconciled against the result.
            cacheService.setCurrentCache("audio_cache.dat");
            cacheService.mergeCache("Audio564712_cache.dat");
            syncCache();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its last value; only the flag and cacheHolder are cleared.
            cacheBound = false;
            cacheHolder = null;
        }
    };

    /**
     * Updates the seek bar and the current time once per second
     * while the service is playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // The loop ends when the service is gone or onStop cleared the seek bar.
            if (audioService == null) return;
            if (seekBar == null) return;

            int position = audioService.getPosition();
            // -1 means the service has no position; the time then reads 0:00.
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            // Keep updating only while playing
            if (audioService.isPlaying()) {
                // Reposts itself every 1000 ms while the service plays, so a pause ends the loop
                // and updatePlayerUi starts it again.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * True only for a non-null value that differs from lastFailedStreamUri, so a live stream with a
     * null uri gets empty info.
     */
    private boolean isNewStreamUri(String uri) {
        return uri != null && !uri.equals(lastFailedStreamUri);
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file at the path
     * the cache service builds for it exists.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCachePath(fileName)).exists();
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent screens are listed in a resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        // The screen's layout; onCreate looks up the list, controls and ad container in it.
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        // A null view is ignored; dispatch is by view id.
        if (view == null) return;
        int id = view.getId();
        // Play hands this playlist to the service and plays the playlist's current index, or 0
        // without a playlist. Example: current index 4 sends TRACK_INDEX 4.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);
                // The action goes through startService, not the binder, so the service keeps
                // running after this screen unbinds.
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // While the service plays this playlist it moves to the previous track; otherwise only
            // the local cursor moves, the rows redraw and nothing starts playing.
            if (isPlayingThisPlaylist()) {
                // We're playing, so tell the service to do the work
                Intent intent = new Intent(audioService.getPrevAction(),
                        null, this, audioService.getClass());
                startService(intent);

            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                // The next step is marked MANUAL for the playlist's advance logic.
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL turns shuffle off, so the button toggles between two
            // states.
            Playlist.ShuffleMode playlistMode = getShuffleMode();
            if (playlistMode == Playlist.ShuffleMode.SEQUENTIAL) {
                playlistMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_on));
            } else {
                playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(playlistMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast
            // for each.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its label: TYPE_RINGTONE is 1, TYPE_NOTIFICATION 2 and
     * TYPE_ALARM 4. Any other value throws IllegalArgumentException, so callers must pass one of
     * these three.
     */
    private String getTypeLabel(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default: {
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Item ids are track positions set by onCreateTrackContextMenu; -1 means the item is not a
        // track entry and goes to the superclass.
        int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        int group = item.getGroupId();
        switch (group) {
            // Groups 1 to 3 need the write-settings permission first where the platform requires
            // it, then the storage permission; the group number is passed on as the sound kind.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                        return true;
                    }
                    setRingtoneWithSettingsPermission(1, position);
                }
            }
            return true;

            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                        return true;
                    }
                    setRingtoneWithSettingsPermission(2, position);
                }
            }
            return true;

            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                        return true;
                    }
                    setRingtoneWithSettingsPermission(3, position);
                }
            }
            return true;

            // The share text is built from the chosen track, not from what the service plays, and
            // is sent as plain text with ACTION_SEND.
            case 4: {
                if (shareEnabled) {
                    // Build the text to share for the selected track.
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if (track != null) {
                            String text = getNowPlayingText(track);
                            if (text.length() == 0)
                                text = getString(R.string.listening_to, ColorResolver.getLabel(this, themeColor));
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) startActivity(intent);
                }
            }
            return true;

            // The track is stored as pending and the progress dialog opened; onPrepareDialog for
            // id 3 starts the fetch that fills the info dialog.
            case 6: {
                if (playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if (track != null) {
                        track.streamType.isLive();
                        pendingItem = track;
                        showDialog(3);
                    }
                }
            }
            return true;

            // Download, then play. Each guard silently ends the case: no playlist, no track, a
            // track that cannot be downloaded, or a live stream.
            case 11: {
                if (playlist == null) return true;
                AudioItem track = playlist.getItem(position);
                if (track == null) return true;
                if (!track.isDownloadable()) return true;
                if (track.streamType.isLive()) return true;

                // Each PendingIntent gets its own request code, because PendingIntents that differ
                // only in extras match each other and would otherwise share one set of extras.
                int requestCode = IdGenerator.nextId();
                Playlist copy = playlist;
                String title = track.title;

                // This PLAY intent becomes the autoplay intent passed to the cache download. It
                // carries the track index, playlist id, manager action prefix and title, plus a
                // PendingIntent that loads the saved playlist file.
                Intent intent = new Intent("ma.zakdevlo.santanaluan.musicas.audio.action.PLAY",
                        null, this, AudioService.class);
                intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TRACK_INDEX", position);
                intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);
                if (copy != null) {
                    intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYLIST_ID", copy.id);
                }
                intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYLIST_MANAGER_PREFIX", Audio564712_PlaylistManager.getActionPrefix());
                if (title != null && !title.isEmpty()) {
                    intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TITLE", title);
                }
                Intent loadIntent = Audio564712_PlaylistManager.createLoadIntent(this, "Audio564712_playlist.json");
                intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                // Without a PendingIntent nothing is downloaded and a toast is shown.
                if (autoplayIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }
                // A bound cache service is called directly; otherwise the DOWNLOAD action with the
                // same extras starts it.
                if (cacheService != null) {
                    cacheService.download(track.uri, false, true, autoplayIntent);
                } else {
                    Intent downloadIntent = new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.FROM_URI", track.uri);
                    downloadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.AUTOPLAY_INTENT", autoplayIntent);
                    startService(downloadIntent);
                }

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            return true;

            // Plain download: the same guards as case 11, with AUTOPLAY false when the service
            // must be started.
            case 12: {
                if (playlist == null) return true;
                AudioItem track = playlist.getItem(position);
                if (track == null) return true;
                if (!track.isDownloadable()) return true;
                if (track.streamType.isLive()) return true;

                if (cacheService != null) {
                    cacheService.downloadAudio(track.uri);
                } else {
                    Intent downloadIntent = new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.DOWNLOAD",
                            null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.FROM_URI", track.uri);
                    downloadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.AUTOPLAY", false);
                    startService(downloadIntent);
                }
            }
            return true;

            case 13: {
                if (playlist == null) return true;
                // Cancelling needs the bound cache service; there is no intent fallback.
                if (cacheService == null) return true;
                AudioItem track = playlist.getItem(position);
                if (track == null) return true;
                cacheService.cancelDownload(track.uri);
            }
            return true;

            case 14:
            case 15: {
                // 14: Track is not now playing
                // 15: Track is now playing
                playTrackAt(position);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            return true;

            case 16: {
                boolean pause = false;
                // Pause acts only when this track is the current track of the playlist the service
                // holds. Otherwise the item does nothing.
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentTrack(position)) {
                    pause = true;
                }
                if (pause) {
                    // The start position and auto-resume are reset before the pause action is
                    // sent.
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;

            case 17: {
                // Stop uses the same check as pause, so it acts only on the service's current
                // track of this playlist.
                boolean stop = false;
                if (audioService != null
                        && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentTrack(position)) {
                    stop = true;
                }
                if (stop) {
                    audioService.startPosition = 0;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
            }
            return true;

            // On the service's current track, rewind seeks to 0 and clears the saved progress; on
            // any other track it clears only the saved progress, and only when the cache service
            // is bound.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentTrack(position)) {
                        // Stop playback
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            String purgeKey = playlist.getItemUri(position);
                            cacheService.setItemProgress(purgeKey, 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        String purgeKey = playlist.getItemUri(position);
                        cacheService.setItemProgress(purgeKey, 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            return true;

            // Deletes the cached file through the bound service, or through a DELETE intent when
            // not bound.
            case 19: {
                if (playlist == null) return true;
                AudioItem track = playlist.getItem(position);
                if (track == null) return true;
                if (cacheService != null) {
                    cacheService.deleteCache(track.uri);
                } else {
                    Intent intent = new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.DELETE",
                            null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.FROM_URI", track.uri);
                    startService(intent);
                }
            }
            return true;
        }

        // Groups not handled here go to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // With refreshEnabled the share item is pinned to the toolbar with its icon; otherwise it
        // is removed.
        if (refreshEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists; an animation wanted earlier
        // starts now that the item exists.
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                // Checks the submenu entry that matches the stored mode; every mode other than
                // SEQUENTIAL checks the on entry.
                MenuItem checked = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF and any unlisted repeat mode check the off entry.
                int checkedId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checked = subMenu.findItem(checkedId);
                if (checked != null) {
                    checked.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The content ad is loaded again into the same container as in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = false;

        switch (id) {
            // The repeat entries act only when a playlist exists; otherwise handled stays false
            // and the superclass gets the item.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
            }
            break;
            case R.id.shuffle_mode_off: {
                // The shuffle entries leave handled false, so after the mode changes the
                // superclass still gets the item and its answer is returned.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            }
            break;
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            }
            break;
            case R.id.refresh: {
                // The list position is stored before the manager rebuilds the playlist.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            case R.id.stop: {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;

            case R.id.share: {
                String nowPlaying = "";
                // With a track in the service the text is its now-playing text, unless that is the
                // no-track text, plus the track's uri when it can be shared, joined by one space.
                // Example: text "Song" and uri "u" give the listening_to text for "Song" followed
                // by " u".
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.hasShareableUri()) {
                        if (nowPlaying.length() > 0) nowPlaying += " ";
                        nowPlaying += current.uri;
                    }
                } else if (playlist != null) {
                    // Without a service track, the playlist's current item is used when there is
                    // one.
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        nowPlaying = getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // Empty text falls back to the listening_to string with the theme label.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, ColorResolver.getLabel(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
            }
            break;

            case R.id.goto_current_track: {
                // This entry only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
            }
            break;
        }
        // Unhandled items go to the superclass, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) return true;
            return false;
        }
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 2 shows the track info. Its inflated view is kept in trackInfoView for
            // onPrepareDialog and onSaveInstanceState, and OK or cancel clear showingTrackInfo so
            // it is not reopened after recreation.
            case 2: {
                // Get dialog layout
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info,
                        null);

                // Get a builder
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });

                dialog = builder.create();
            }
            break;

            // Dialog 3 is the progress spinner shown while info is fetched.
            case 3: {
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling aborts the running fetch, drops the request and removes the
                        // dialog so a fresh one is built next time; without a task the dialog only
                        // closes.
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
            }

            break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // The fields are filled only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        // An empty or missing title shows the no-title string.
                        String title = getString(R.string.track_has_no_title);
                        if (infoTitle != null && infoTitle.length() > 0)
                            title = infoTitle;
                        titleView.setText(title);
                    }

                    // Artist
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each field shows its heading, divider and text when it has a non-empty value
                    // and hides all three otherwise; album, year, stream block and description
                    // follow the same pattern.
                    if (infoArtist != null && infoArtist.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (artistView != null) {
                            artistView.setText(infoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (artistView != null) artistView.setVisibility(View.GONE);
                    }

                    // Album
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (infoAlbum != null && infoAlbum.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (albumView != null) {
                            albumView.setText(infoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (albumView != null) albumView.setVisibility(View.GONE);
                    }

                    // Year
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (infoYear != null && infoYear.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (yearView != null) {
                            yearView.setText(infoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (yearView != null) yearView.setVisibility(View.GONE);
                    }

                    // Shoutcast
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (infoShoutcast != null && infoShoutcast.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (shoutcastView != null) {
                            shoutcastView.setText(infoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
                    }

                    // Description
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (infoDescription != null && infoDescription.length() > 0) {
                        if (heading != null) heading.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (descriptionView != null) {
                            descriptionView.setText(infoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied through post, after the dialog
                            // has laid out its content; it is applied only when a description is
                            // shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, infoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) heading.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (descriptionView != null) descriptionView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3: {
                final AudioItem track = pendingItem;
                // With no pending item, there is nothing to fetch. The progress dialog is removed,
                // with a failure toast, by a posted call that runs after showDialog has returned.
                if (track == null) {
                    if (handler != null) {
                        handler.post(new TrackInfoFailureTask(this));
                    }
                    return;
                }
                // Live streams fetch stream metadata unless the uri equals lastFailedStreamUri. In
                // that case the dialog shows the playlist fields only.
                if (track.streamType.isLive()) {
                    if (isNewStreamUri(track.uri)) {
                        // The stream metadata task reports to a listener built around this
                        // activity and track.
                        pendingItem = track;
                        ShoutcastInfoTask task = new ShoutcastInfoTask(new Audio564712TrackInfoDialogListener(this, track));
                        pendingTask = task;
                        task.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }
                pendingItem = track;
                // The tags arrive on the main thread. The title is the playlist's, and the stream
                // block is cleared.
                TrackInfoCallback callback = new TrackInfoLoadCallback(this, track);

                // Bundled tracks are read through an asset descriptor; any other uri is handed to
                // FileInfoTask as it is.
                if (track.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(callback);
                    pendingTask = task;
                    try {
                        String filename = track.uri;
                        // A screen brought back before its list is loaded again has no folder to
                        // look in yet
                        if (playlist == null) {
                            throw new FileNotFoundException(filename);
                        }
                        String subPath = playlist.folder;
                        // A playlist folder becomes a path prefix. Example: folder "music" and uri
                        // "a.mp3" open "music/a.mp3".
                        if (subPath != null && !"".equals(subPath)) {
                            filename = subPath + "/" + filename;
                        }
                        AssetFileDescriptor fd = Audio564712.this.getAssets().openFd(filename);
                        task.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException ioException) {
                        // Any IOException, including the one thrown just above, posts the fallback
                        // task instead of opening the info dialog.
                        ioException.printStackTrace();
                        if (handler != null) {
                            handler.post(new TrackInfoFallbackTask(this, track));
                        }
                    }
                    return;
                }
                FileInfoTask task = new FileInfoTask(callback);
                pendingTask = task;
                task.execute(new String[]{track.uri});
            }
            break;
        }
    }

    /**
     * Ends a fetch with a result: the request fields are cleared at once, and a posted runnable on
     * the main thread removes the spinner, fills the fields, resets the scroll and opens the info
     * dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        pendingTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing rather than dismissing dialog 3 makes the next request build a new
                    // spinner.
                    Audio564712.this.removeDialog(3);
                    fillTrackInfo(item, info);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    Audio564712.this.showDialog(2);
                    isNewStreamUri(item.uri);
                }
            });
        }
    }

    /** The track info lookup is over: no task runs and no item is pending. */
    void clearTrackInfoRequest() {
        pendingTask = null;
        pendingItem = null;
    }

    /** The dialog's fields were set: it opens scrolled to the top. */
    void resetTrackInfoScroll() {
        infoScrollY = 0;
    }

    /**
     * Fills the info fields from the playlist item, adding the stream block when stream info is
     * present.
     */
    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // The comparison is by reference, so only the exact object returned by
        // ShoutcastInfo.empty() counts as no stream info.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newline = System.getProperty("line.separator");
            // The current song is appended after a blank line. Example: title "Radio" and song "X"
            // give "Radio", an empty line, then "X".
            infoTitle = info.getSongTitle().length() > 0
                    ? item.title + newline + newline + info.getSongTitle()
                    : item.title;
            // The stream block has five lines: online or offline status, current and unique
            // listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.online != 0 ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            info.currentListeners, info.uniqueListeners)).append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            info.peakListeners)).append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            info.maxListeners)).append(newline)
                    .append(getString(R.string.metadata_bitrate,
                            info.bitrate)).toString();
        } else {
            infoTitle = item.title;
            shoutcast = "";
        }
        infoShoutcast = shoutcast;
        // Artist, album and year are always blanked, so their rows are hidden.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Request codes 1, 2 and 3 are the context-menu group that asked for the permission.
     * pendingPermissionTrack holds the track index. Group 3 (alarm) maps to sound type 4, because
     * setRingtoneOrSound and getTypeLabel use 1, 2 and 4. Both pending fields are cleared after
     * every result, whether or not it was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // A denied or empty result does nothing beyond clearing the pending fields below.
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            }
            break;

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            }
            break;

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            }
            break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // 50 is the request code used when the system write-settings screen is opened.
        if (requestCode == 50) {
            // The permission is checked again instead of reading resultCode; when granted, the
            // stored group and track resume the request.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    setRingtoneWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }

        // Every result still reaches the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //==================== Toolbar color swatch ====================
    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColor) {
        // -1 means no swatch; then the controls keep their background and only the accent is
        // applied.
        if (swatch != -1) {
            toolbarColor = swatch;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentColor);
    }

    /**
     * Colors the music controls: play, pause, prev, next, title and times get toolbarHighlight,
     * while shuffle and repeat get inactiveColor.
     */
    private void applyToolbarColors(int accentColor) {
        int color = 0;
        // With no accent, the highlight becomes the primary text color of the toolbar theme; when
        // that theme attribute resolves to 0, the previous highlight is kept.
        if (accentColor == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarHighlight = color;
            }
        } else {
            toolbarHighlight = accentColor;
        }
        // inactiveColor starts equal to the highlight and is replaced by the theme's inactive
        // shade when the toolbar theme resolves.
        inactiveColor = toolbarHighlight;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            color = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), toolbarHighlight);
            inactiveColor = color;
        }
        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(toolbarHighlight, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(toolbarHighlight, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(toolbarHighlight);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(toolbarHighlight);
        }
        iv = (ImageView) findViewById(R.id.prev);
        if (iv != null) {
            iv.setColorFilter(toolbarHighlight, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.next);
        if (iv != null) {
            iv.setColorFilter(toolbarHighlight, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat icons start inactive; updateShuffleIcon and updateRepeatIcon
        // recolor them for the active modes.
        iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            iv.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        tv = (TextView) findViewById(R.id.time_total);
        if (tv != null) {
            tv.setTextColor(toolbarHighlight);
        }
    }
    //========== Player and playlist

    private void updatePlayerUi() {

        // Looked up on every call because onStop nulls the field; without a seek bar nothing is
        // updated.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is missing or plays another playlist, the controls show the idle
            // state: bar disabled at 0, times 0:00, the no-track title and the play button.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recycler.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
                return;
            }
            seekBar.setEnabled(true);
            if (audioService.hasTrack()) {
                // The bar's range is the track duration, so the positions from the service map
                // straight onto it.
                seekBar.setMax(audioService.getDuration());
                // Only replace the title when no other status text is shown
                if (trackTitleView == null
                        || statusText == null
                        || statusText.equals(getString(R.string.no_track))) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String timeStr = "0:00";
                if (position != -1) {
                    seekBar.setProgress(position);
                    timeStr = TimeFormatter.format(position);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(timeStr);
                int duration = audioService.getDuration();
                timeStr = "0:00";
                // -1 means the service has no duration; the total then reads 0:00.
                if (duration != -1) {
                    timeStr = TimeFormatter.format(duration);
                }
                setTotalTimeText(timeStr);

                // Keep updating only while playing
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            // A fresh listener on each call; user drags seek only while the service plays this
            // playlist, and the current time follows the drag.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        if (audioService != null) {
                            if (isPlayingThisPlaylist()) audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                }
            });

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Stops the blink and leaves the time visible, so it never stays hidden; it needs both the
     * timer and the view.
     */
    void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Lazily finds the view; when the layout lacks it the text is dropped.
     */
    private void setCurrentTimeText(String msg) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(msg);
        }
    }

    private void setTotalTimeText(String msg) {
        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalView != null) {
            timeTotalView.setText(msg);
        }
    }

    /**
     * statusText changes even when the view is missing, so the text is saved with the instance
     * state and compared by the receivers.
     */
    private void setTrackTitle(String msg) {
        statusText = msg;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(msg);
        }
    }

    private void updatePlayPauseButtons(boolean playerPlaying) {
        // The pause button shows only when the player plays and holds this playlist. Example: true
        // while another screen's playlist plays still shows play.
        boolean isThisPlaylistPlaying = (playerPlaying && isPlayingThisPlaylist());
        if (isThisPlaylistPlaying) {
            // Show pause button, hide play button
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.GONE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            // Show play, hide pause
            if (playButton == null) {
                playButton = (ImageButton) findViewById(R.id.play);
            }
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton == null) {
                pauseButton = (ImageButton) findViewById(R.id.pause);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shuffle uses the highlight color, sequential and other modes the inactive color with the
     * shuffle drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_shuffle);
        if (iv != null) {
            switch (mode) {
                case SEQUENTIAL:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    iv.setColorFilter(toolbarHighlight,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    iv.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one drawable, ALL_TRACKS the repeat drawable, both in the
     * highlight color; OFF and other modes are inactive.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView iv = (ImageView) findViewById(R.id.indicator_repeat);
        if (iv != null) {
            switch (mode) {
                case OFF:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    iv.setColorFilter(toolbarHighlight,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    iv.setColorFilter(toolbarHighlight,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    iv.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    iv.setColorFilter(inactiveColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the repeat mode to the service, the local playlist, the icon and the preferences; a
     * null or empty feedback, as from the options menu, shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedback) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // commit writes synchronously, so the mode is stored before getRepeatMode next
                // reads it.
                ed.putString(PREF_REPEAT_MODE, mode.name());
                ed.commit();
            }
        }
        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    /**
     * Applies the shuffle mode to both playlists, the icon and the preferences. The local playlist
     * is reshuffled on every switch to SHUFFLE; the service's playlist is reshuffled only when
     * there is no local one or their orders differ.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String feedback) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) playlist.shuffle();
        }

        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PREF_PLAYLIST_MODE, mode.name());
                ed.commit();
            }
        }
        if (feedback != null && feedback.length() > 0)
            showToast(feedback);
    }

    /**
     * Empty or null messages show nothing; the reused toast takes the new text.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Preference keys in the file named by getPrefs, holding the enum names of the shuffle and
     * repeat modes.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Reads the stored mode, with OFF as the default. Enum.valueOf throws on a stored name that
     * RepeatMode does not have. The fallbacks to the playlist, the service and OFF are used only
     * when the preferences are unavailable.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;
        if (prefs != null) {
            mode = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, with SEQUENTIAL as the default and as the
     * last fallback.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;
        if (prefs != null) {
            mode = Playlist.ShuffleMode.valueOf(
                    prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * A named preferences file, separate from the activity preferences that savePlaybackState and
     * refreshPlaylistView use.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "ma.zakdevlo.santanaluan.musicas.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Moves the playlist cursor, then asks the service to play that index. The track is read from
     * the adapter, and nothing plays without an adapter track or a service.
     */
    private void playTrackAt(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(index);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TRACK_INDEX", index);
            startService(intent);
            // Nulled so the title view is looked up again by the next setTrackTitle.
            trackTitleView = null;
            // When the service is not bound, the play intent also serves to bind it; otherwise the
            // controls refresh at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Hands newPlaylist to the service. When the service already holds the same playlist, the
     * track it plays stays current in the new instance; when it holds a different one, it is left
     * alone and nothing is handed over.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepareMerge();
                // Both callers assign newPlaylist to the playlist field first, so this compares
                // the service's playlist with the new one.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is on as the current one
                    int index = current.getCurrentIndex();
                    // When the service's cursor does not point at the track it plays, that track
                    // is searched in the new playlist by item and then by uri. Example: a playing
                    // track that moved from index 2 to 5 makes 5 current.
                    if (index == -1 || !AudioItem.sameTrack(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playing = audioService.getCurrentItem();
                        if (playing != null) {
                            index = newPlaylist.indexOf(playing);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(playing.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes the service's playback state, which savePlaybackState
                // later stores.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * True only when both exist and the service's playlist is the same as this one; most player UI
     * and receivers depend on it.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null
                && playlist != null
                && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Builds the listening_to text: the title, then artist, album and year joined by commas in
     * parentheses, then the uri if shareable. Example: title "Song", artist "A", album "B" give
     * "Song (A, B)". Without a title the uri alone is used.
     */
    private String getNowPlayingText(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                nowPlaying = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    nowPlaying += " (";
                    if (hasArtist) {
                        nowPlaying += artist;
                        if (hasAlbum) {
                            nowPlaying += ", " + album;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasAlbum) {
                        nowPlaying += album;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    } else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                if (item.hasShareableUri()) {
                    if (nowPlaying.length() > 0) nowPlaying += " ";
                    nowPlaying += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                nowPlaying = item.uri;
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Seeds the manager with an empty playlist carrying the path, modes and owner class, then asks
     * it to expand the resource arrays and save the result; the answer comes as PLAYLIST_EXPANDED
     * or ERROR, and the spinner starts.
     */
    private void expandPlaylist() {
        // Kick off a playlist update.
        Intent mgrIntent = new Intent("ma.zakdevlo.santanaluan.musicas.Audio564712.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio564712_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio564712/playlist_1002913_532887_564712";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio564712_PlaylistManager.setCurrentPlaylist(builder.build());
        mgrIntent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564712_track_files);
        mgrIntent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564712_track_titles);
        mgrIntent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564712_track_descriptions);
        mgrIntent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564712_track_types);
        mgrIntent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME", "Audio564712_playlist.json");
        mgrIntent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(mgrIntent);
        startRefreshAnimation();
    }

    /**
     * Asks the manager to load the saved playlist file no older than withinMillis; the answer
     * comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expand.
     */
    private void loadPlaylistWithin(long withinMillis) {
        Intent intent = new Intent("ma.zakdevlo.santanaluan.musicas.Audio564712.PlaylistManager.action.LOAD",
                null, this, Audio564712_PlaylistManager.class);
        intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME",
                "Audio564712_playlist.json");
        intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.MAX_AGE_MILLISECS",
                withinMillis);
        startService(intent);
    }

    /**
     * The SAVE intent carries only the file name, so the playlist is handed to the manager through
     * setCurrentPlaylist first.
     */
    private void savePlaylist() {
        // The SAVE request names the playlist file; the playlist itself goes through
        // setCurrentPlaylist.
        Intent intent = new Intent("ma.zakdevlo.santanaluan.musicas.Audio564712.PlaylistManager.action.SAVE",
                null, this, Audio564712_PlaylistManager.class);
        intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME",
                "Audio564712_playlist.json");
        Audio564712_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, and, with a playlist, its playback
     * state name and current index in the activity's preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int first = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == RecyclerView.NO_POSITION) {
                first = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", first);
                    if (playlist != null) {
                        String state = playlist.playbackState.name();
                        int index = playlist.getCurrentIndex();
                        ed.putString("playerState", state);
                        ed.putInt("currentTrack", index);
                    }
                    ed.commit();
                }
            }
        }
    }

    //==================== Animation toggling ====================
    private void startRefreshAnimation() {
        // With the item present, a progress bar replaces its icon; without it the request is
        // remembered in refreshAnimating for onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            refreshAnimating = false;
        } else {
            refreshAnimating = true;
        }
    }

    /**
     * Restores the refresh icon when the item exists, and drops any remembered request either way.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshAnimating = false;
    }

    //==================== Private/protected shared methods ====================
    private void refreshPlaylistView() {
        // Creates the adapter on the first call and swaps its playlist later, then scrolls to the
        // row saved by savePlaybackState.
        if (recycler == null) return;
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_audio564712));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(listIndex);
        }
        if (playlist == null || audioService == null) return;

        // The autoplay track starts only when the service is stopped, or paused on another
        // playlist, so playback already running is not cut off; autoPlayTrack is cleared either
        // way.
        if (autoPlayTrack >= 0) {
            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isCurrent)) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        } else if (playFirstPending) {
            boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped()
                    || (audioService.isPaused() && !isCurrent)) {
                playTrackAt(0);
            }
        } else {
            return;
        }
        // Reached only after one of the pending cases, so the first-track request is consumed
        // once.
        playFirstPending = false;
    }

    /**
     * Before Android M no runtime check exists, so writing settings counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the request, then asks the user to open the system write-settings screen for this
     * package; onActivityResult continues with code 50, and declining or cancelling clears the
     * request.
     */
    private void setRingtoneWithSettingsPermission(final int type, final int position) {
        pendingPermissionRequest = type;
        pendingPermissionTrack = position;
        DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, 50);
                    }
                    break;

                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                l, cl);
    }

    /**
     * type is the context-menu group (1 ringtone, 2 notification, 3 alarm), position the track
     * index. Both are stored so a permission result, or the return from the settings screen, can
     * resume the same request. The group also serves as the permission request code.
     */
    private void setRingtoneWithPermission(final int type, final int position) {
        // Storage permission missing: a rationale dialog asks first when the system says to
        // explain, otherwise the permission is requested at once with the group as request code.
        pendingPermissionRequest = type;
        pendingPermissionTrack = position;

        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before asking again

                DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Audio564712.this,
                                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionRequest);
                            }
                            return;

                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                            return;
                        }
                    }
                };

                DialogInterface.OnCancelListener cl = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request),
                        l, cl);
                return;
            }
            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this,
                    new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    type);
            return;
        }

        // Permission has already been granted
        switch (type) {
            // Group 3 maps to TYPE_ALARM, the value getTypeLabel and setRingtoneOrSound expect.
            case 1:
                setRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The request is done, so nothing is left for a later permission result to resume.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * One click listener serves both buttons and tells them apart by which; the cancel listener
     * covers back-press and outside taps.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener l, DialogInterface.OnCancelListener cl) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, l)
                .setNegativeButton(android.R.string.cancel, l)
                .setOnCancelListener(cl);

        builder.create().show();
    }

    /**
     * position is the track index, type 1, 2 or 4. External storage must be mounted, the index must
     * be valid and the track must not be a live stream. A ringtone (type 1) also needs telephony.
     * Each refusal shows a toast and starts no service.
     */
    private void setRingtoneOrSound(int position, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem track = null;
                if (playlist.isValidIndex(position)) track = playlist.getItem(position);
                if (track != null) {
                    if (track.streamType.isLive()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService receives the track, the playlist folder and the sound
                    // type, and reports back through the broadcasts that SetRingtoneReceiver
                    // listens for.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Counts as telephony unless the TelephonyManager reports PHONE_TYPE_NONE; a missing manager
     * also counts as telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                hasTelephony = false;
        }
        return hasTelephony;
    }
}
