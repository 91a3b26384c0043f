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
import android.graphics.Color;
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

public class Audio564667 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
    /**
     * File name shared by the load, save and expand requests; all three must use the same name.
     */
    private static final String HTTP_PLAYLIST_NAME = "Audio564667_playlist.json";
    private static final String CACHE_NAME = "Audio564667_cache.dat";
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private boolean retainingInstance = false;
    private boolean playlistExpandable = false;
    private boolean needRefreshAction = false;
    private MenuItem refreshMenuItem = null;
    private boolean startProgressWhenReady = false;
    private boolean startPlaybackPending = false;
    private Playlist playlist = null;
    private String statusText = null;
    private int toolbarColor = Color.TRANSPARENT;
    /**
     * -1 means the accent is not resolved yet; onCreate fills it in.
     */
    int themeAccent = -1;
    /**
     * -1 in both fields means no permission request is waiting.
     */
    private int pendingRequestCode = -1, pendingTrackIndex = -1;
    private PlayerType streamMode = PlayerType.STREAM; // Default to streaming audio
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound = false;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioService audioService;
    private CacheBinding serviceHandle;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton;
    private Toast toast = null;
    private int activeTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    private boolean blinkVisible = false;
    /**
     * Each tick flips the current-time label between visible and invisible; start is called when
     * playback pauses.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
        if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
    }
    }
    });
    private CacheSyncTask cacheTask;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    boolean showingTrackInfo;
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    volatile String lastFailedStreamUri;
    /**
     * -1 means no track was requested by the launching intent.
     */
    private int autoPlayTrack = -1;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Runs each time the player service binds. The order matters: controls are refreshed first,
     * then the service's playlist is reconciled with this one, then any playback deferred until
     * the service existed is started, and finally the shuffle and repeat indicators are redrawn.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
        // Save the binder's reference to the service
        ServiceBinder binder = (ServiceBinder) service;
        audioService = (AudioService) binder.serviceRef.get();
        serviceBound = true;

        // Refresh the player controls
        refreshPlayerState();

        // Set up the initial view according to the playback state
        if (audioService != null && isPlayingThisPlaylist() == true) {
        AudioService.PlaybackState state = audioService
        .getState();
        if (state == AudioService.PlaybackState.Paused) {
        // Blink the current time
        if (blinker != null) {
        blinker.start();
    }
    }
    }

        // Reconciliation needs both a bound service and a loaded playlist. If the playlist is
        // still loading, refreshPlaylistAdapter runs the deferred playback once it arrives.
        if (playlist != null && audioService != null) {
        // Compare the current playlist to the playlist saved in the service
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service playlist is simply replaced with ours. startPosition is reset to 0
        // and auto-resume is turned off, so connecting never starts playback by itself.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
        // Nothing in the service's playlist yet - set it to ours
        audioService.setPlaylist(playlist);
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
    } else if (playlist.isSameAs(servicePlaylist) == true) {
        // It's the same playlist, but it may have new modes
        playlist = servicePlaylist;
        // For the same playlist, the activity adopts the service's instance so it shows the
        // service's current index and modes. The adapter is then rebound to that instance.
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView
        .getAdapter();
        if (adapter != null)
        adapter.setPlaylist(playlist);
    }

        // autoPlayTrack, taken from the launching intent, wins over startPlaybackPending. Both are
        // cleared here so a later reconnect does not replay the track.
        if (autoPlayTrack >= 0) {
        // Playback was deferred to wait for the service to connect to the activity.
        playTrackAt(autoPlayTrack);
        autoPlayTrack = -1;
        startPlaybackPending = false;
    } else if (startPlaybackPending == true) {
        // Playback was deferred to wait for the service to connect to the activity.
        playTrackAt(0);
        startPlaybackPending = false;
    }
    }

        // Redrawn after the playlist swap, so the indicators reflect the modes of whichever
        // playlist instance is now current.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        serviceBound = false;
    }
    };
    /**
     * The cache service connection. It selects the shared cache before merging this activity's
     * cache file into it, and that order must hold.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                IBinder service) {
        // Save the binder's reference to the service
        ServiceBinder binder = (ServiceBinder) service;
        cacheService = (AudioCacheService) binder.serviceRef.get();
        cacheServiceBound = true;
        cacheService.setCurrentCache("audio_cache.dat");
        cacheService.mergeCache(CACHE_NAME);
        syncCache();
    }

        @Override
        public void onServiceDisconnected(ComponentName className) {
        cacheServiceBound = false;
        // serviceHandle is dropped together with the cache binding.
        serviceHandle = null;
    }
    };
    /**
     * Polls the service once a second while it is playing. The loop stops by itself when playback
     * stops, when the service is gone, or when onStop clears seekBar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
        if (audioService != null) {
        if (seekBar != null) {
        int position = audioService.getPosition();
        if (position != -1) {
        seekBar.setProgress(position);
        String newText = TimeFormatter.format(position);
        setCurrentTimeText(newText);
    } else {
        // There is no track - show the max progress value and current time of 0:00
        seekBar.setProgress(position);
        String newText = "0:00";
        setCurrentTimeText(newText);
    }

        // Reposting only while playing prevents a runnable from piling up during pause.
        // refreshPlayerState starts the loop again.
        if (audioService.isPlaying()) {
        // Run this code every second, as long as playback is running
        long delayMillis = 1000;
        seekBar.postDelayed(progressUpdater, delayMillis);
    }
    }
    }
    }
    };
    /**
     * Before Android 6.0 no runtime grant exists for system settings, so writing is always
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        return Settings.System.canWrite(this);
        else
        return true; // Not applicable to this version of Android
    }
    private boolean hasPhoneService() {
        TelephonyManager tel = (TelephonyManager)getSystemService(
                TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone, so the ringtone option stays
        // available.
        return tel == null || tel.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    /**
     * If the options menu is not built yet, the request is remembered and onCreateOptionsMenu
     * starts the spinner later. The flag also survives rotation through saved state.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }
    /**
     * Sends the user to the system "modify settings" screen. The request is parked in
     * pendingRequestCode and pendingTrackIndex, so onActivityResult (code 50) can resume it. Every
     * path other than the positive button clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // We need to send the user to the settings activity to do this.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        case DialogInterface.BUTTON_NEGATIVE:
        // Clear the pending request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        break;
        case DialogInterface.BUTTON_POSITIVE:
        // Open the settings screen that grants the permission
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        // The package in this URI must be this app's own, or the settings screen opens for a
        // different app.
        intent.setData(Uri.parse("package:ma.zakdevlo.santanaluan.musicas"));
        // Request code 50 must match the check in onActivityResult.
        startActivityForResult(intent, 50);
        break;
        default:
        // Clear the pending request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        break;
    }
    }
    }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
        // Clear the pending request
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    }
        );
    }
    /**
     * requestCode 1, 2 or 3 stands for ringtone, notification or alarm. These match the
     * context-menu groups and the cases in onRequestPermissionsResult. The pending pair is stored
     * first because the permission callback reads pendingTrackIndex rather than the arguments.
     */
    private void requestPermissionThenSet(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(
                this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    Audio564667.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // When Android asks for a rationale, the dialog's positive button makes the actual
            // request. Declining or cancelling clears the pending pair.
            if (shouldShowRequestPermissionRationale) {
                // We need to show an explanation to the user
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        switch (which) {
        // Uses pendingRequestCode, which equals requestCode unless another request replaced it
        // while the dialog was open.
        case DialogInterface.BUTTON_POSITIVE:
        // Request the permission from the user.
        ActivityCompat.requestPermissions(
        Audio564667.this,
        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
        pendingRequestCode);
        break;
        case DialogInterface.BUTTON_NEGATIVE:
        default:
        // Clear any pending requests
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
        break;
    }
    }
    }, new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
        // Clear any pending requests
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }
    }
            );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(
                        Audio564667.this,
                        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        } else {
            // The permission was already granted
            switch (requestCode) {
                // Storage access is already granted, so the sound is set at once. Any other
                // requestCode does nothing.
                case 1: setAsSoundType(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: setAsSoundType(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: setAsSoundType(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            // Clear any pending requests
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener);
        builder.setOnCancelListener(cancelListener);
        // Create the AlertDialog object and show it
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    /**
     * Completes a live-stream info request. It may run on the fetch task's callback thread, so the
     * dialog work is posted to the UI handler. Task and item are cleared first, so a state save
     * taken now does not restart the fetch.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (handler != null)
            handler.post(new Runnable() {
                public void run() {
                    // Remove the "Getting Track Info" dialog
                    removeDialog(3);

                    String shoutcastString = "";
                    // With no Shoutcast data, only the item title is shown and the Shoutcast
                    // section stays empty.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        // Just show the track title
                        trackInfoTitle = item.title;
                    } else {
                        // Format the shoutcast information into a string
                        String newLine = System.getProperty("line.separator");
                        // The station name is appended under the title only when it is non-empty.
                        // For example, "Title", a blank line, then "Station".
                        if (info.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        else
                            trackInfoTitle = item.title;
                        // Any non-zero online value counts as online.
                        shoutcastString = getString(info.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
                        shoutcastString += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
                        shoutcastString += getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
                        shoutcastString += getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
                        shoutcastString += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcastString;
                    // Live streams have no artist, album or year, so these are blanked and
                    // onPrepareDialog hides those rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewStreamUri(item.uri);
                }
            });
    }
    /** The track info lookup is over: no task runs and no item is pending. */
    void clearTrackInfoRequest() {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
    }
    /** The dialog's fields were set: it opens scrolled to the top. */
    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }
    /** The info dialog is about to show; nothing more to prepare. */
    void resetTrackInfoDialog() {
    }
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (this.trackTitleView == null)
        this.trackTitleView = (TextView)findViewById(R.id.track_title);
        if (this.trackTitleView != null) {
        this.trackTitleView.setText(trackTitle);
    }
    }
    private static String getEventName() {
        String activityName = "Audio";
        return activityName.toLowerCase() + "_event";
    }
    /**
     * Only the three RingtoneManager types are valid here; any other value throws.
     */
    private String getSoundTypeLabel(int type) {
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
    case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
    default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
    }
    /**
     * Asks the playlist manager service to rebuild the playlist from the track resource arrays and
     * save it. The base playlist is handed over statically before the service starts. The result
     * arrives as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        // Expand the playlist asynchronously, in the PlaylistManager service.
        Intent loadIntent = new Intent("ma.zakdevlo.santanaluan.musicas.Audio564667.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio564667_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio564667/playlist_1002913_532887_564667";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // Must happen before startService, since the manager works on the playlist stored here.
        Audio564667_PlaylistManager.setCurrentPlaylist(builder.build());
        loadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio564667_track_files);
        loadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio564667_track_titles);
        loadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio564667_track_descriptions);
        loadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio564667_track_types);
        loadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME", HTTP_PLAYLIST_NAME);
        // The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not save again.
        loadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(loadIntent);
        startRefreshAnimation();
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio564667_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    /**
     * Attaches the adapter once and afterwards only swaps its playlist. It then restores the
     * scroll position from "listIndex" and runs any playback deferred until a playlist existed.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null)
            return;
        // Attach the adapter to the view
        if (recyclerView.getAdapter() == null) {
        // recyclerView is dereferenced without a null check in playTrackAt and elsewhere, so
        // onCreate must have found R.id.recycler.
        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio564667);
        recyclerView.setAdapter(adapter);
    } else {
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        adapter.setPlaylist(playlist);
    }
        // Now that the adapter is set, we can reposition the list to where it was before
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        // "listIndex" is written by savePlaylistPosition into the same activity-private
        // preferences.
        if (settings != null) {
        int firstItem = settings.getInt("listIndex", 0);
        if (layoutManager != null)
        layoutManager.scrollToPosition(firstItem);
    }

        // Now that we have a valid playlist, perform any pending playback
        if (playlist != null && audioService != null) {
        // Deferred playback starts only when the service is stopped, or when it is paused on a
        // different playlist. A pause on this very playlist is left alone.
        if (autoPlayTrack >= 0) {
        // Playback was deferred to wait for the playlist to load
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
                (audioService.isPaused() && samePlaylist == false)) {
        playTrackAt(autoPlayTrack);
    }
        // autoPlayTrack is consumed even when it did not play, so it never fires twice.
        autoPlayTrack = -1;
    } else if (startPlaybackPending == true) {
        // Playback was deferred to wait for the playlist to load
        boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() ||
                (audioService.isPaused() && samePlaylist == false)) {
        playTrackAt(0);
    }
    } else {
        // Nothing extra to do
        return;
    }
        // Reached only from the two pending branches; the else above has already returned.
        startPlaybackPending = false;
    }
    }
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("ma.zakdevlo.santanaluan.musicas.AudioActivity", Context.MODE_PRIVATE);
    }
    /**
     * The stored "PLAYLIST_MODE" preference wins, defaulting to SEQUENTIAL. valueOf throws if the
     * stored name is not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        mode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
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
    private boolean isPlayingThisPlaylist() {
        boolean served = false; // Playlist being played is this one?

        // Is there an AudioService object?
        if (audioService != null) {
        if (playlist != null) {
        // Yes. Compare the current playlist to the one in AudioService
        if (playlist.isSameAs(audioService.getPlaylist()))
        // Yes, we are playing this playlist.
        served = true;
    }
    }
        return served;
    }
    /**
     * Stores the first fully visible row in the activity's own preferences, falling back to 0 when
     * no row is fully visible. The current track and playback state are stored alongside.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
        // Save the current scroll position, so we will reopen to where we left off
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION)
        index = 0;
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
        SharedPreferences.Editor editor = settings.edit();
        if (editor != null) {
        editor.putInt("listIndex", index);
        // Also save the current track index
        if (playlist != null) {
        editor.putString("playerState", playlist.playbackState.name());
        editor.putInt("currentTrack", playlist.getCurrentIndex());
    }
        // commit writes synchronously, so the position is on disk before onPause returns.
        editor.commit();
    }
    }
    }
    }
    /**
     * Same rule for "REPEAT_MODE", defaulting to OFF.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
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
     * Applies the mode to both the activity's and the service's playlist, stores it, and toasts a
     * non-empty message. Menu selections pass null, so they change the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // Update the activity's playlist
        if (playlist != null) {
        playlist.shuffleMode = mode;
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
    }
    }
        // Update the AudioService's playlist
        Playlist servicePlaylist = null;
        if (audioService != null)
        servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
        servicePlaylist.shuffleMode = mode;
        if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // Shuffle the playlist if it doesn't have the same tracks as the activity playlist
        boolean sameList = (playlist != null && servicePlaylist.hasSameOrder(playlist)) ? true : false;
        // The service playlist is shuffled again only when its tracks differ from this playlist,
        // which was already shuffled above.
        if (sameList == false) {
        servicePlaylist.shuffle();
    }
    }
    }
        // Update the shuffle indicator
        updateShuffleIndicator(mode);
        // Save the new mode
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
        editor.putString("PLAYLIST_MODE",
                mode.name());
        editor.commit();
    }
    }
        // Show the toast, if any
        if (message != null && message.length() > 0)
        showToast(message);
    }
    /**
     * Same as setShuffleMode, but the service receives the repeat mode through its own setter.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Update the AudioService's mode, if any
        if (audioService != null)
        audioService.setRepeatMode(mode);
        // Update the playlist mode, if any
        if (playlist != null)
        playlist.repeatMode = mode;
        // Update the repeat indicator
        updateRepeatIndicator(mode);
        // Save the new mode
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
        editor.putString("REPEAT_MODE",
                mode.name());
        editor.commit();
    }
    }
        // Show the toast, if any
        if (message != null && message.length() > 0)
        showToast(message);
    }
    /**
     * True for a non-null value that is not the last one recorded as failing. It is compared
     * against stream uris, not markup.
     */
    private boolean isNewStreamUri(String uri) {
        return uri != null && !uri.equals(lastFailedStreamUri);
    }

    /**
     * Builds the share text. The title is followed by whichever of album, artist and year are
     * non-empty, in parentheses, and then the link. For example, "Song", album "A", year "1999"
     * gives "Song (A, 1999)"; artist "B" alone gives "Song (B)". Without a title, only the uri is
     * used.
     */
    private String describeTrack(final AudioItem item) {
        String trackString = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String albumString, artistString, yearString;
                albumString = item.album;
                artistString = item.artist;
                yearString = item.year;
                boolean missingAlbum = (albumString == null || albumString.length() <= 0);
                boolean missingArtist = (artistString == null || artistString.length() <= 0);
                boolean missingYear = (yearString == null || yearString.length() <= 0);
                trackString = item.title;
                if (missingAlbum != true || missingArtist != true || missingYear != true) {
                    // Append the album, artist and year
                    trackString += " (";
                    if (missingAlbum == false) {
                        trackString += albumString;
                        if (missingArtist == false) {
                            trackString += ", " + artistString;
                        }
                        if (missingYear == false) {
                            trackString += ", " + yearString;
                        }
                    } else if (missingArtist == false) {
                        trackString += artistString;
                        if (missingYear == false) {
                            trackString += ", " + yearString;
                        }
                    } else {
                        // Only the year is available
                        if (missingYear == false) {
                            trackString += yearString;
                        }
                    }
                    // Close the parens
                    trackString += ")";
                }

                if (item.hasShareableUri()) {
                    if (trackString.length() > 0)
                        trackString += " ";
                    trackString += item.uri;
                }
            } else {
                // No item title, so display the uri, if any
                if (item.uri != null && item.uri.length() > 0)
                    trackString = item.uri;
            }
        }
        // Every result, including an empty one for a null item, goes through the listening_to
        // format string.
        return getString(R.string.listening_to, trackString);
    }
    /**
     * Repeat off draws the plain icon in the inactive tint. One-track and all-tracks draw in the
     * active tint. The default branch applies its own filter and returns early.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView indicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = inactiveTint;
            switch (mode) {
                case ALL_TRACKS:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(color);
                    color = activeTint;
                    break;
                case ONE_TRACK:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeTint;
                    break;
                case OFF:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveTint;
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * A single Toast is reused, so rapid toggles replace the text instead of queueing messages.
     */
    private void showToast(String message) {
        // Show the toast, if any
        if (message != null && message.length() > 0) {
        if (this.toast == null)
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (this.toast != null) {
    toast.setText(message);
    toast.show();
    }
    }
    }
    private void setTotalTimeText(String newText) {
        if (this.totalTimeView == null)
        this.totalTimeView = (TextView)findViewById(R.id.time_total);
        if (this.totalTimeView != null) {
        this.totalTimeView.setText(newText);
    }
    }
    private void setCurrentTimeText(String newText) {
        if (this.currentTimeView == null)
        this.currentTimeView = (TextView)findViewById(R.id.time_current);
        if (this.currentTimeView != null) {
        this.currentTimeView.setText(newText);
    }
    }
    /**
     * Makes trackIndex current, hands the playlist to the service, and starts it with a PLAY
     * intent. Nothing happens without a bound service or an item at trackIndex; callers defer
     * through autoPlayTrack.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null)
        playlist.setCurrentIndex(trackIndex);
        AudioItem track = null;
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null) {
        track = adapter.getItem(trackIndex);
    }
        if (track != null) {
        // Send the "PLAY" intent to the service
        if (audioService != null) {
        // Start or restart the service with a play intent
        audioService.setPlaylist(playlist);
        // Start position 0 and auto-resume off: the TRACK_INDEX track plays from its start.
        audioService.startPosition = 0;
        audioService.setAutoResume(false);
        Intent playIntent = new Intent(audioService.getPlayAction(),
                null,
                Audio564667.this,
                audioService.getClass());
        playIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TRACK_INDEX", trackIndex);
        startService(playIntent);
        // Cleared so the next setTrackTitle looks the view up again.
        trackTitleView = null;
        // The first play also binds, so broadcasts and controls reach this activity.
        if (serviceBound == false) {
        serviceBinding = true;
        bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
    } else {
        refreshPlayerState();
    }
    }
    }
    }
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    /**
     * The pause button shows only when the service is playing and the playlist it plays is this
     * one. In every other case the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Show/hide the Play/Pause activity buttons
        boolean isPlaying = (playing && isPlayingThisPlaylist());
        if (playButton == null)
        playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
        if (isPlaying) {
        playButton.setVisibility(View.GONE);
    } else {
        playButton.setVisibility(View.VISIBLE);
    }
    }
        if (pauseButton == null)
        pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
        if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
    } else {
        pauseButton.setVisibility(View.GONE);
    }
    }
    }
    /**
     * Stopping needs the time view to exist; the label is forced visible when blinking stops.
     */
    private void stopTimeBlink() {
        if (blinker != null && currentTimeView != null) {
        blinker.stop();
        currentTimeView.setVisibility(View.VISIBLE);
    }
    }
    /**
     * accentColor -1 means "use the toolbar theme's base colour". The inactive tint is derived
     * from the active one, and equals it when no toolbar theme is set. Shuffle and repeat start
     * inactive until their indicators are redrawn.
     */
    private void applyToolbarColors(int accentColor) {
        if (accentColor == -1) {
            int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (styleId != 0) {
                activeTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, styleId));
            }
        } else {
            activeTint = accentColor;
        }
        // Try to resolve an inactive tint that looks good for the accent color
        inactiveTint = activeTint;
        int styleId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (styleId != 0) {
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, styleId), activeTint);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null)
            playButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(activeTint);
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(activeTint);
        ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setColorFilter(activeTint, PorterDuff.Mode.SRC_IN);
        ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null)
            shuffleButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null)
            repeatButton.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(activeTint);
    }
    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and a phone radio for ringtones. Each failure shows its own toast. The file copy and
     * assignment happen in SetRingtoneService.
     */
    private void setAsSoundType(int trackIndex, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);
                if (item != null) {
                    // A live stream has no file to copy.
                    if (item.streamType.isLive()) {
                        // A live stream can't be used as a sound
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneService() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Let the SetRingtoneService copy the file and assign the sound
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    // The item, the playlist folder and the RingtoneManager type are all that
                    // SetRingtoneService receives.
                    ringtoneIntent.putExtra("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.AUDIO_ITEM", item);
                    ringtoneIntent.putExtra("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(ringtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(soundType)),
                Toast.LENGTH_LONG).show();
    }
    /**
     * Loads the saved playlist file in the manager service. maxAge is in milliseconds. The reply
     * is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which triggers an expansion.
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        // Load the playlist asynchronously, in the PlaylistManager service.
        Intent loadIntent = new Intent("ma.zakdevlo.santanaluan.musicas.Audio564667.PlaylistManager.action.LOAD",
                null,
                this,
                Audio564667_PlaylistManager.class);
        loadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME", HTTP_PLAYLIST_NAME);
        loadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }
    /**
     * Syncs seek bar, times, title and play/pause with the service. seekBar is looked up again
     * each time because onStop clears it. When the service is not on this playlist, the controls
     * are reset and disabled.
     */
    private void refreshPlayerState() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Is service ready?
            if (audioService != null && isPlayingThisPlaylist() == true) {
                // Service is ready. Has it selected a track for playback?
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    // Set the seekbar up to match the current track
                    int maxPosition = audioService.getDuration();
                    seekBar.setMax(maxPosition);
                    // The service's title overwrites the current one only when no title view is
                    // cached yet or when "no track" is showing. This keeps error text from
                    // broadcasts visible.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String title = audioService.getNowPlayingText();
                        setTrackTitle(title);
                    }
                    int newPosition = audioService.getPosition();
                    String newText;
                    if (newPosition != -1) {
                        seekBar.setProgress(newPosition);
                        newText = TimeFormatter.format(newPosition);
                    } else {
                        // There is no track - show the current time of 0:00
                        seekBar.setProgress(0);
                        newText = "0:00";
                    }
                    setCurrentTimeText(newText);
                    // getDuration returns -1 when unknown, shown as "0:00".
                    maxPosition = audioService.getDuration();
                    if (maxPosition != -1)
                        newText = TimeFormatter.format(maxPosition);
                    else
                        newText = "0:00";
                    setTotalTimeText(newText);
                    // Starts the once-per-second progress loop; calls while paused do not start
                    // it.
                    if (audioService.isPlaying()) {
                        // Start a task to update the timer every second
                        long delayMillis = 1000;
                        seekBar.postDelayed(progressUpdater, delayMillis);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Hook up a listener so we can change the file position by dragging the slider
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Only user drags seek, and only on the playlist being played. Otherwise the
                    // time label moves without touching playback.
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser == true && audioService != null) {
                            // Seek to the new position within the current audio item
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            // Update the screen
                            String newText = TimeFormatter.format(progress);
                            setCurrentTimeText(newText);
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Get the playing state
                boolean isPlaying = audioService.isPlaying();
                // Show/hide the Play/Pause activity buttons
                updatePlayPauseButtons(isPlaying);
            } else {
                // Service is not ready yet. Disable the seekbar and show the Play activity button
                seekBar.setEnabled(false);
                // Not this playlist: the controls show an idle player with zeros, a steady time
                // and a "no track" title.
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Show an empty playlist
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Persists the current playlist through the manager service. The playlist is handed over
     * statically first.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("ma.zakdevlo.santanaluan.musicas.Audio564667.PlaylistManager.action.SAVE",
            null,
            this,
            Audio564667_PlaylistManager.class);
        saveIntent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME",
            HTTP_PLAYLIST_NAME);
        // Hand the current playlist to the PlaylistManager, so it can be persisted.
        Audio564667_PlaylistManager.setCurrentPlaylist(playlist);
        // Starting the service after the handoff guarantees it sees this playlist and not an older
        // one.
        startService(saveIntent);
    }
    /**
     * Hands newPlaylist to the service while keeping the service's current position. The service
     * keeps its playlist untouched when that playlist is neither this activity's current playlist
     * nor the same playlist as newPlaylist. Nothing happens when the service or newPlaylist is
     * null.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepareMerge();
                // When the service already holds this activity's current playlist, the index work
                // is skipped and only the playback state is copied across.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;
                    // Set the current track in the new playlist to match the service
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only when it points at the item the
                    // service is actually on. Otherwise the current item is looked up in
                    // newPlaylist, first by item and then by uri. For example, if the service is
                    // on index 4 but its current item sits at index 2 of newPlaylist, newPlaylist
                    // gets index 2.
                    if (index == -1 || !AudioItem.sameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(item.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // A lookup miss leaves index at -1, which fails isValidIndex, so newPlaylist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // Set the UI state
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached even when the service had no playlist at all, so a freshly loaded playlist
            // always replaces an empty one.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }
    /**
     * Return from the write-settings screen. The permission is re-checked directly instead of
     * relying on resultCode. When it was granted, the storage-permission step runs with the parked
     * request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Do we have any pending requests requiring this permission?
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    // May prompt again for storage access. Its callback, or the immediate set,
                    // clears the pending pair.
                    requestPermissionThenSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                // Clear any pending requests
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    public void onClick(View view) {
        if (view != null) {
            // Do something in response to button click
            int id = view.getId();

            // Play sends the playlist's current index, or 0 without a playlist. PLAYER_TYPE 0 is
            // the same value used for the binding intent in onStart.
            if (id == R.id.play) {
                if (audioService != null) {
                    // Send the "PLAY" intent to the service
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null,
                            Audio564667.this,
                            audioService.getClass());
                    intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    // Send the "PAUSE" intent to the service
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            Audio564667.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    // Send the "STOP" intent to the service
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            Audio564667.this,
                            audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist being true implies audioService is non-null. When it is
                // false, prev and next only move the local cursor and redraw the list.
                if (isPlayingThisPlaylist()) {
                    // Send the "PREV" intent to the service
                    Intent intent = new Intent(audioService.getPrevAction(),
                            null,
                            Audio564667.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // Skip to the previous track
                    if (playlist != null) {
                        playlist.previous();
                        // Refresh the list
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    // Send the "NEXT" intent to the service
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            Audio564667.this,
                            audioService.getClass());
                    startService(intent);
                } else {
                    // Skip to the next track
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        // Refresh the list
                        RecyclerView.Adapter adapter = recyclerView
                                .getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle the shuffle mode
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL toggles back to SEQUENTIAL.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            Audio564667.this.getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            Audio564667.this.getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Toggle the repeat mode
                Playlist.RepeatMode mode = getRepeatMode();
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
                switch (mode) {
                    case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            Audio564667.this.getString(R.string.repeat_is_off));
                    break;
                    case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            Audio564667.this.getString(R.string.repeating_all_songs));
                    break;
                    case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            Audio564667.this.getString(R.string.repeating_current_song));
                    break;
                }
            }

        }
    }
    @Override
    public void onTrackSelected(int itemIndex) {
        // Negative indexes come from taps outside any row.
        if (itemIndex < 0)
            return; // Not on an item
        playTrackAt(itemIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Builds the per-track context menu. Each item uses the action as group and the position as
     * id. Groups: 6 track info, 14 play, 15 resume, 16 pause, 17 stop, 18 rewind, 11 download and
     * play, 12 download, 13 cancel download, 19 delete download, 1 ringtone, 2 notification,
     * 3 alarm, 4 share. Each player and download entry shows only where its handler acts. Nothing
     * is added for an invalid position.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Create the context menu
        if (playlist != null) {
            if (playlist.isValidIndex(position)) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    // Track info is offered only when the item exists; otherwise the header falls
                    // back to a generic title.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                // The player entries act on the track the service holds from this playlist
                if (audioService != null) {
                    boolean current = isPlayingThisPlaylist() && playlist.isCurrentTrack(position) && !audioService.isStopped();
                    if (!current)
                        menu.add(14, position, 0, R.string.audio_context_menu_play);
                    else if (audioService.isPaused())
                        menu.add(15, position, 0, R.string.audio_context_menu_resume);
                    if (current && audioService.isPlaying())
                        menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    if (current) {
                        menu.add(17, position, 0, R.string.audio_context_menu_stop);
                        menu.add(18, position, 0, R.string.audio_context_menu_rewind);
                    }
                }

                // The download entries follow the cache's state of a downloadable track
                if (item != null && item.isDownloadable()) {
                    CacheItem cacheItem = cacheService != null ? cacheService.getCacheItem(item.uri) : CacheItem.empty();
                    if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
                        menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                    } else if (cacheItem.cached) {
                        menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                    } else {
                        menu.add(11, position, 0, R.string.audio_context_menu_play_after_download);
                        menu.add(12, position, 0, R.string.audio_context_menu_download);
                    }
                }

                // Add the ringtone/notification/alarm/share items
                if (ringtoneMenuEnabled) {
                    // The ringtone entry is offered only on devices that report a phone radio.
                    if (hasPhoneService())
                        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
                if (notificationMenuEnabled)
                    menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                if (alarmMenuEnabled)
                    menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                if (shareMenuEnabled)
                    menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }
    /**
     * The track position travels in the menu item id and the action in the group id.
     * onCreateTrackContextMenu encodes them the same way.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        // Get the list item position
        int position = menuItem.getItemId(); // The list item position is stored in "itemId"
        // -1 is not a track position, so such items go to the default handling.
        if (position == -1)
            return super.onContextItemSelected(menuItem);
        int group = menuItem.getGroupId();

        // Groups 1–3 first need write-settings access, then storage access. Both requests resume
        // through the pending pair.
        switch (group) {
            case 1: // Set the track as the phone ringtone
                if (ringtoneMenuEnabled) {
                    // Both branches need the same group number as their first argument, since it
                    // becomes the permission request code.
                    if (canWriteSettings())
                        requestPermissionThenSet(1, position);
                    else
                        // We need to send the user to the settings activity to do this,
                        // and we will get called again in onActivityResult();
                        requestWriteSettingsPermission(1, position);
                }
                return true; // We handled this menu press
            case 2: // Set the track as the notification sound
                if (notificationMenuEnabled) {
                    if (canWriteSettings())
                        requestPermissionThenSet(2, position);
                    else
                        // We need to send the user to the settings activity to do this,
                        // and we will get called again in onActivityResult();
                        requestWriteSettingsPermission(2, position);
                }
                return true; // We handled this menu press
            case 3: // Set the track as the alarm sound
                if (alarmMenuEnabled) {
                    if (canWriteSettings())
                        requestPermissionThenSet(3, position);
                    else
                        // We need to send the user to the settings activity to do this,
                        // and we will get called again in onActivityResult();
                        requestWriteSettingsPermission(3, position);
                }
                return true; // We handled this menu press
            case 4: // Share the track

                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    // Share a description of this track
                    String itemTitle;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(position);
                        if (trackItem != null) {
                            itemTitle = describeTrack(trackItem);
                            if (itemTitle.length() == 0)
                                itemTitle = this.getString(R.string.listening_to, ColorResolver.getLabel(this, themeAccent));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, itemTitle);
                        } else {
                            // No item was found. Display a toast message.
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // No playlist was found. Display a toast message.
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                return true; // We handled this menu press
            // Stores the item and shows dialog 3. onPrepareDialog for id 3 then starts the fetch.
            case 6: // View Track Info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.streamType.isLive();
                        trackInfoItem = selectedItem;
                        showDialog(3);
                    }
                }
                return true; // We handled this menu press
            // Downloads the track into the cache and plays it when done. The play request is
            // wrapped in a PendingIntent that the cache service fires after the download.
            case 11: // Download the track, save it in the cache and play it
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.streamType.isLive()) {
                        // Send the start download Intent to the service, with autoplay set to true.
                        int pendingIntentId = IdGenerator.nextId();
                        Playlist playlist_ = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("ma.zakdevlo.santanaluan.musicas.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TRACK_INDEX", position);
                        playIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);
                        if (playlist_ != null)
                            playIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYLIST_ID", playlist_.id);
                        // Set the playlist manager prefix.
                        playIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio564667_PlaylistManager.getActionPrefix());
                        // Set the track title.
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TITLE", title);
                        }
                        // Set the playlist load intent.
                        Intent loadIntent = Audio564667_PlaylistManager.createLoadIntent(
                                this,
                                HTTP_PLAYLIST_NAME);
                        // Each PendingIntent gets its own IdGenerator id. Two requests with the
                        // same id and an equal intent would share one PendingIntent and its
                        // extras.
                        PendingIntent loadPendingIntent = PendingIntent
                                .getService(this, IdGenerator.nextId(), loadIntent, 0);
                        playIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this,
                                pendingIntentId, playIntent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, it is called directly. Otherwise the
                            // same request is sent as a DOWNLOAD intent with AUTOPLAY set.
                            if (cacheService != null)
                                cacheService.download(selectedItem.uri,
                                        false,
                                        true,
                                        pendingIntent);
                            else {
                                Intent cacheIntent = new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.FROM_URI", selectedItem.uri);
                                cacheIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            // Log this event
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true; // We handled this menu press
            case 19: // Delete the locally saved track
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (cacheService != null)
                            cacheService.deleteCache(selectedItem.uri);
                        else {
                            Intent cacheIntent = new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.FROM_URI", selectedItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                return true; // We handled this menu press
            // Play and resume share one path; playTrackAt picks up from the playlist's index.
            case 14: // Play the selected track
            case 15: // Resume the selected track
                playTrackAt(position);
                // Log this event
                getEventName();
                getActivityTitleForAnalytics();
                return true; // We handled this menu press
            // Stops only when the row is the current track of the playlist the service is playing.
            // Otherwise the press is still consumed without effect.
            case 17: // Stop the selected track, if it is the current one
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position) ?
                            true : false;
                    if (isCurrentTrack) {
                        // Send the "STOP" intent to the service
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true; // We handled this menu press
                    }
                }
                return true;
            // On the current track, seeks to 0 and clears the saved progress. On any other track,
            // only the saved progress is cleared, which needs the cache service.
            case 18: // Restart the selected track from the beginning
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position) ?
                            true : false;
                    boolean redrawNeeded = false;
                    if (isCurrentTrack) {
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        // Seek to the beginning
                        audioService.seekTo(0);
                        // Reset the saved position of the selected track
                        if (cacheService != null)
                            cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        redrawNeeded = true;
                    } else if (cacheService != null) {
                        cacheService.setItemProgress(playlist.getItemUri(position), 0);
                        redrawNeeded = true;
                    }
                    if (redrawNeeded == true) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true; // We handled this menu press
                        }
                    }
                }
                return true;
            // Same rule as stop: pauses only the current track of the playlist being played.
            case 16: // Pause the selected track, if it is the current one
                if (audioService != null && playlist != null) {
                    boolean isCurrentTrack = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position) ?
                            true : false;
                    if (isCurrentTrack) {
                        // Send the "PAUSE" intent to the service
                        audioService.startPosition = 0;
                        audioService.setAutoResume(false);
                        Intent stopIntent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());
                        startService(stopIntent);
                        return true; // We handled this menu press
                    }
                }
                return true;
            // Downloads without auto-play. Live streams and non-downloadable items are skipped
            // silently.
            case 12: // Download the track
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.streamType.isLive()) {
                        if (cacheService != null)
                            // Send the download Intent to the service, with autoplay set to false.
                            cacheService.downloadAudio(selectedItem.uri);
                        else {
                            Intent cacheIntent = new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            cacheIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.FROM_URI", selectedItem.uri);
                            cacheIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                return true; // We handled this menu press
            // Cancel works only through a bound cache service; there is no intent fallback here.
            case 13: // Cancel the download
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                return true; // We handled this menu press
            default:
                return super.onContextItemSelected(menuItem);
        }
    }
    /**
     * Setup order matters. The controls stub is inflated before its buttons are looked up, saved
     * state is restored before choosing the playlist max age, and the playlist is loaded before
     * theme colours are applied.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create a manager for local broadcast intents
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio564667_activity_title);

        // Inflate the Audio Control layout into the view stub
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The stub's own id is not reused for the inflated layout. Its buttons are found by their
        // own ids below.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
                stub.setVisibility(View.GONE);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Create the list view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // findViewById result is used unchecked; audio_main must contain R.id.recycler.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Assign the accent color
        if (themeAccent == -1)
            themeAccent = ColorResolver.resolve(this);

        // If this activity is being restored, restore the saved state
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Check to see if an intent was passed to us and if so, read the track to play
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means "no track requested". A value of 0 or more is played once the service and
            // the playlist are both ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // True if the track info was being fetched when the state was saved
        boolean fetchingTrackInfo = trackInfoItem != null;

        // A fresh create never inherits a pending start.
        startPlaybackPending = false;

        // Attempt to load a saved playlist, then restore its items and other details.
        // We attempt an asynchronous load in PlaylistManager, in case the playlist is
        // large and would take some time to read and decode.
        if (!Audio564667_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check to see if the playlist can be loaded or expanded.
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio564667_track_types,
                    R.array.Audio564667_track_files);
            // Queue a background service to load the playlist.
            if (playlistExpandable == true) {
                // Expandable playlists load in the background and get the refresh action.
                needRefreshAction = true;
                boolean showingInfo = showingTrackInfo || fetchingTrackInfo;
                // A max age of 0 is passed when track info was on screen or being fetched;
                // otherwise one day.
                long maxAgeMillis = (showingInfo || showingTrackInfo) ?
                        0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylistWithMaxAge(maxAgeMillis);
            } else {
                // Load the playlist on the UI thread, as it's not expandable so we know the load is fast.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                // This storage key must stay identical to the one in expandPlaylist, so both paths
                // build the same playlist.
                builder.path = "Audio564667/playlist_1002913_532887_564667";
                builder = builder.fromResources(this, R.array.Audio564667_track_files, R.array.Audio564667_track_titles,
                        R.array.Audio564667_track_descriptions, R.array.Audio564667_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // Built synchronously here, since a non-expandable list is read straight from the
                // resource arrays.
                playlist = builder.build();
                // Refresh the list
                refreshPlaylistAdapter();
            }
        } else {
            // The playlist is being loaded or expanded
            // Set the expandable flag, if this is a fresh startup
            if (savedInstanceState == null) {
                // While the manager is busy, the expandable flag is computed only on a fresh
                // start. After a restart it was already restored from saved state.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio564667_track_types,
                        R.array.Audio564667_track_files);
            }
            // Shows the spinner for an expansion begun by an earlier instance; PLAYLIST_EXPANDED
            // stops it.
            if (Audio564667_PlaylistManager.isExpanding(this)) {
                // The playlist is being expanded
                startRefreshAnimation();
            }
        }

        // We are controlling the volume of the audio stream, not the ringer
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show the banner ad
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Get the display rotation
        WindowManager windowMgr =
                (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();

        // Apply theme coloring to the controls and indicators
        applyToolbarColors(-1);
    }
    /**
     * Dialog 2 is the track info view and dialog 3 the progress dialog shown while it is fetched.
     * Both are created once by the managed-dialog system and refreshed in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = null;
        AlertDialog alertDialog;
        ProgressDialog progressDialog;

        switch(id) {
            case 2:
                // Inflate the custom dialog
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Build the track info dialog
                builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                alertDialog = builder.create();
                dialog = alertDialog;
                break;
            case 3:
                // Show progress while the track info is fetched
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and clears trackInfoItem.
                        // A later state save then does not record a pending fetch.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareOptionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // See if we need to display a refresh action
        if (needRefreshAction) {
            // Replays a spinner request that came in before the menu existed.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady == true)
                startRefreshAnimation();
        } else {
            // Without a refresh action there is no item to animate, so refreshMenuItem must stay
            // null.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Build and display the ads.
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
    /**
     * The fetch task is cancelled, so its callback no longer runs against this instance, and the
     * service reference is dropped.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        audioService = null;
        blinker.stop();

        super.onDestroy();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        switch (item.getItemId()) {
        case R.id.shuffle_mode_on:
        // Turn shuffle mode on
        {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
        setShuffleMode(mode, null);
    }
        break;
    case R.id.shuffle_mode_off:
        // Turn shuffle mode off
        {
        Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
        setShuffleMode(mode, null);
    }
        break;
    case R.id.repeat_mode_off:
        // Turn repeat mode off
        if (playlist != null) {
        Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
        setRepeatMode(mode, null);
        handled = true;
    }
        break;
    case R.id.repeat_mode_single:
        // Turn repeat one track mode on
        if (playlist != null) {
        Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
        setRepeatMode(mode, null);
        handled = true;
    }
        break;
    case R.id.repeat_mode_all:
        // Turn repeat all tracks mode on
        if (playlist != null) {
        Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
        setRepeatMode(mode, null);
        handled = true;
    }
        break;
    // The scroll position is saved first, so the list reopens at the same row after the expanded
    // playlist replaces it.
    case R.id.refresh:
        // Save the current scroll position, so we will reopen to where we left off
        savePlaylistPosition();
    // Expand the playlist again using the original source.
    expandPlaylist();
    // Log this event
    getEventName();
    getActivityTitleForAnalytics();

    // Signal that the information was handled
    handled = true;
    break;
    case R.id.stop:
    // Stop playback
    if (audioService != null) {
        // Send the "STOP" intent to the service
        Intent stopIntent = new Intent(audioService.getStopAction(),
                null,
                this,
                audioService.getClass());
        startService(stopIntent);
    }
        // Signal that the information was handled
        handled = true;
        break;
    case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        // Signal that the information was handled
        handled = true;
        break;
    // The shared text prefers the service's current track, then this playlist's current item, then
    // a fallback built from the theme accent colour name.
    case R.id.share:
        // Share a description of the current track.
        String itemDescription = "";
        if (audioService != null &&
                audioService.hasTrack()) {
        // Compose the item's name
        String playingText = audioService.getNowPlayingText();
        // The "no track" placeholder is never shared as a title.
        if (playingText != null && playingText.length() > 0 && !playingText.equals(getString(R.string.no_track)))
        itemDescription = getString(R.string.listening_to, playingText);
        StringBuilder sb = new StringBuilder(itemDescription);
        // Append the link, if there is one
        AudioItem selectedItem = audioService.getCurrentItem();
        if (selectedItem != null && selectedItem.hasShareableUri()) {
        if (itemDescription.length() > 0)
        sb.append(" ");
        sb.append(selectedItem.uri);
        itemDescription = sb.toString();
    }
    } else {
        // See if there is a current track to share
        if (playlist != null) {
        int currentIndex = playlist.getCurrentIndex();
        if (currentIndex != -1) {
        itemDescription = describeTrack(playlist.getCurrentItem());
    }
    }
    }
        if (itemDescription.length() == 0) {
        // There is no track to share.
        itemDescription = this.getString(R.string.listening_to, ColorResolver.getLabel(this, themeAccent));
    }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, itemDescription);
        startActivity(shareIntent);
        // Signal that the information was handled
        handled = true;
        break;
    }
        // Unhandled items return whatever super reports; handled ones return true.
        if (handled == false)
        if (super.onOptionsItemSelected(item))
    return true;
    else
    return false;
    return true;
    }
    /**
     * Saves the list position on every pause, so a new instance reopens at the same row.
     */
    @Override
    protected void onPause() {
        super.onPause();

        // Save the current position in the list for the next
        // time the activity is displayed.
        savePlaylistPosition();
        retainingInstance = false;
    }
    /**
     * Refills dialog 2 from the trackInfo fields on every show. Empty fields hide their heading,
     * divider line and text together.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Show the track info
            if (showingTrackInfo && trackInfoView != null) {
                // Assign the "title" field
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    String titleText = "";
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        titleText = trackInfoTitle;
                    else
                        titleText = getString(R.string.track_has_no_title);
                    titleView.setText(titleText);
                }

                // Show/hide the "artist" field
                View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
                View artistLineView = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.VISIBLE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the layout
                    if (artistHeadingView != null)
                        artistHeadingView.setVisibility(View.GONE);
                    if (artistLineView != null)
                        artistLineView.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                // Show/hide the "album" field
                View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
                View albumLineView = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.VISIBLE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the layout
                    if (albumHeadingView != null)
                        albumHeadingView.setVisibility(View.GONE);
                    if (albumLineView != null)
                        albumLineView.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }

                // Show/hide the "year" field
                View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
                View yearLineView = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.VISIBLE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the layout
                    if (yearHeadingView != null)
                        yearHeadingView.setVisibility(View.GONE);
                    if (yearLineView != null)
                        yearLineView.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }

                // Show/hide the Shoutcast field
                View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Hide the layout
                    if (shoutcastHeadingView != null)
                        shoutcastHeadingView.setVisibility(View.GONE);
                    if (shoutcastLineView != null)
                        shoutcastLineView.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }

                // Show/hide the "description" field
                View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);

                        // Scroll the view to the place where we left off
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the text is not laid out yet at this
                            // point, and scrolling now would clamp to 0.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    // Hide the layout
                    if (descriptionHeadingView != null)
                        descriptionHeadingView.setVisibility(View.GONE);
                    if (descriptionLineView != null)
                        descriptionLineView.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Create and start an async task to fetch the track info
            if (trackInfoItem != null) {
                // Starts the track info fetch for dialog 3. Live streams use Shoutcast metadata,
                // assets use an asset descriptor, and anything else uses a file path. Each path
                // ends by removing dialog 3.
                final AudioItem item = trackInfoItem;
                if (item.streamType.isLive()) {
                    // A uri equal to lastFailedStreamUri is not fetched again; the track is shown
                    // without Shoutcast data.
                    if (isNewStreamUri(item.uri)) {
                        // Get the track info using the Shoutcast metadata
                        trackInfoItem = item;
                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new TrackDialogListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(item.uri);
                    } else {
                        // The stream failed before, so show the track without Shoutcast data
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    // Get the track info by reading the metadata directly from the file
                    TrackInfoCallback callbackObject = new TrackInfoLoadedCallback(this, item);
                    trackInfoItem = item;
                    // Launch a task to get the track info from the device storage
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callbackObject);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // A screen brought back before its list is loaded again has no
                            // folder to look in yet
                            if (playlist == null)
                                throw new FileNotFoundException(uri);
                            // Asset paths are relative to the playlist folder when one is set. For
                            // example, folder "audio" and uri "a.mp3" give "audio/a.mp3".
                            String folder = playlist.folder;
                            if (folder != null && ! "".equals(folder))
                                uri = folder + "/" + uri;
                            AssetFileDescriptor afd = getAssets().openFd(uri);
                            assetTask.execute(afd);
                        } catch (IOException e) {
                            // On an open failure the info shows with the track's own title and
                            // description, posted so it runs after this prepare call returns.
                            e.printStackTrace();
                            if (handler != null) {
                                handler.post(new EmptyTrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        FileInfoTask fileTask = new FileInfoTask(callbackObject);
                        trackInfoTask = fileTask;
                        String path = item.uri;
                        fileTask.execute(path);
                    }
                }
            } else {
                // item is null
                if (handler != null) {
                    // No item to describe, for example after the process was restored without one.
                    // The progress dialog is closed and an error toast shown.
                    handler.post(new Audio564667TrackInfoErrorRunnable(this));
                }
            }
        }
    }
    /**
     * Checks the submenu item that matches the stored shuffle and repeat modes each time the menu
     * opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Activate the appropriate shuffle mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
        SubMenu subMenu = item.getSubMenu();
        if (subMenu != null) {
        Playlist.ShuffleMode mode = getShuffleMode();
        // See which item is checked
        boolean shuffleOn = mode == Playlist.ShuffleMode.SEQUENTIAL ? false : true;
        // Now check the correct item
        int itemId = shuffleOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
        item = subMenu.findItem(itemId);
        if (item != null)
        item.setChecked(true);
    }
    }

        // Activate the appropriate repeat mode
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
        SubMenu subMenu = item.getSubMenu();
        if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        // Figure out which item to check
        int itemId = R.id.repeat_mode_off;
        switch (mode) {
        case OFF:
        itemId = R.id.repeat_mode_off;
        break;
    case ONE_TRACK:
        itemId = R.id.repeat_mode_single;
        break;
    case ALL_TRACKS:
        itemId = R.id.repeat_mode_all;
        break;
    default:
        itemId = R.id.repeat_mode_off;
        break;
    }
        // Now check the correct item
        item = subMenu.findItem(itemId);
        if (item != null)
        item.setChecked(true);
    }
    }

        return super.onPrepareOptionsMenu(menu);
    }
    /**
     * Result of the storage permission request. Codes 1–3 set the parked track as ringtone,
     * notification or alarm. An empty grantResults means the request was cancelled.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSoundType(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        // Clear any pending requests
        pendingRequestCode = -1;
        // Cleared for every request code, including those passed to super, so one stale track
        // index can never be applied twice.
        pendingTrackIndex = -1;
    }
    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status re-expands, and a
     * SAVED status reloads with a one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
        AdManager.refresh();
        PlaylistStatus status = Audio564667_PlaylistManager.readStatus(this);
        if (status == PlaylistStatus.EXPANDED) {
        // Expand this playlist
        expandPlaylist();
    } else if (status == PlaylistStatus.SAVED) {
        // Load the playlist on a background thread.
        loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
    }
    }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Let the system restore the state of the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
    /**
     * Marks that the activity is being recreated for a configuration change; onPause clears it
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance () {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Every key written here is read back in onCreate. Renaming one on either side silently loses
     * that value after rotation or process death.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the current state of the player
        super.onSaveInstanceState(savedInstanceState);

        // Save anything related to the dialogs
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);

        // The key "LastBad7Html" must match the one read in onCreate.
        savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            // Save the scroll position (if any) of the trackInfo dialog
            if (trackInfoView != null) {
                // The scroll offset is read live from the dialog, so the restored dialog reopens
                // at the same spot.
                View view = trackInfoView.findViewById(R.id.scrollview);
                if (view != null) {
                    // Save the current scroll position
                    trackInfoScrollY = view.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }
    /**
     * Binds to the player and registers the three local receivers. Each receiver is registered
     * only if onStop has cleared it, so repeated starts never register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is re-read on every start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Set up to bind to the service
        if (serviceBound == false && serviceBinding == false) {
            // serviceBinding guards against a second bind while the first is still connecting.
            serviceBinding = true;
            Intent playIntent = new Intent("ma.zakdevlo.santanaluan.musicas.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            playIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);
            bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // Register an event listener for AudioService broadcasts
        if (audioServiceReceiver == null) {
            // These action strings must match what the player service broadcasts through
            // LocalBroadcastManager.
            IntentFilter filter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.broadcast.STATE_CHANGED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.POSITION_CHANGED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.TRACK_CHANGED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Register an event listener for SetRingtoneService broadcasts
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.RINGTONE_SET");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Receive the playlist manager events
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.Audio564667.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.Audio564667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.Audio564667.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.Audio564667.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("ma.zakdevlo.santanaluan.musicas.Audio564667.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Bind the download cache; its connection syncs the rows with it
        bindService(new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.START", null, this,
                AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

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
            localBroadcastManager.registerReceiver(cacheReceiver, filter);
        }

        refreshPlayerState();
    }
    /**
     * Mirrors onStart. It saves the playlist when the manager is idle, cancels the cache sync,
     * unbinds, and unregisters every receiver.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is saving or expanding, so two writes never target the same
        // playlist file.
        if (playlistExpandable && Audio564667_PlaylistManager
                .isSavingOrExpanding(this) == false) {
        // Save the playlist, but only if the PlaylistManager service is not
        // occupied.
        savePlaylist();
    }

        // Cancel any active sync thread
        if (cacheTask != null) {
        cacheTask.cancel(true);
        cacheTask = null;
    }
        // Unbind from the audio service
        if (serviceBound || serviceBinding) {
        // A bind still in progress is released too.
        unbindService(playerConnection);
        serviceBound = false;
        serviceBinding = false;
    }
        // Unregister the audio service receiver
        if (audioServiceReceiver != null) {
        localBroadcastManager.unregisterReceiver(audioServiceReceiver);
        audioServiceReceiver = null;
    }
        // Unregister the SetRingtoneService receiver
        if (ringtoneReceiver != null) {
        localBroadcastManager.unregisterReceiver(ringtoneReceiver);
        ringtoneReceiver = null;
    }
        // Unregister the PlaylistManager receiver
        if (playlistReceiver != null) {
        localBroadcastManager.unregisterReceiver(playlistReceiver);
        playlistReceiver = null;
    }
        // Unbind from the download cache and stop hearing it
        unbindService(cacheConnection);
        cacheServiceBound = false;
        if (cacheReceiver != null) {
        localBroadcastManager.unregisterReceiver(cacheReceiver);
        cacheReceiver = null;
    }

        trackTitleView = null;

        // Clean up this activity's state
        seekBar = null;
        // seekBar is nulled above, which also ends the progressUpdater loop. Any pending spinner
        // request is dropped here.
        stopRefreshAnimation();
    }
    @Override
    protected void onToolbarSwatchReady(int swatch, int accentColor) {
        // A swatch of -1 keeps the current background, but the tints are still reapplied.
        if (swatch != -1) {
            // Set the controls background to the new color
            toolbarColor = swatch;
            LinearLayout toolbar = (LinearLayout)findViewById(R.id.music_controls);
            if (toolbar != null)
                toolbar.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(accentColor);
    }
    @Override
    protected void onUserLeaveHint() {
        // Intentionally empty
    }
    @Override
    protected void setContentView() {
        // Set the content view
        setContentView(R.layout.audio_main);
    }
    /**
     * Background pass over the playlist. It reconciles the cache service's pinned flags and
     * statuses with the files on disk and with the player's state. It returns TRUE when anything
     * changed, so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute(); doInBackground dereferences it without a null check.
         */
        Audio564667 activity;
        final protected Object doInBackground(Object[] args) {
            boolean itemChanged = false;
            // Nothing to sync without both a playlist and a bound cache service.
            if (activity.playlist == null || activity.cacheService == null) {
                // Nothing to sync
            } else {
                boolean cachingAllowed = NetworkChecker.isCachingAllowed();
                boolean downloadAllowed = NetworkChecker.isDownloadAllowed();
                // With a player service, each item's status is also compared against what the
                // service is playing. Without one, only the pinned and downloaded checks run.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService
                            .getPlaylist()) ? true : false;
                    // Off this playlist, AudioItem.empty() stands in for the service item, so
                    // isCurrentTrack is false for every row.
                    AudioItem serviceItem = (isCurrentPlaylist == true) ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    // isCancelled is checked per item, so onStop's cancel(true) ends the loop at
                    // the next row.
                    for (int ii = 0; ii < itemCount; ++ ii) {
                        // Make sure we didn't get canceled by the user
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        // See if this item and service item are the same
                        boolean isCurrentTrack = item.isSameAs(serviceItem);
                        // See if this item is in the cache
                        if (activity.cacheService.isTracked(uri)) {
                            // Yes, check the pinned flag and downloaded status
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            // Pinned items are only ever unpinned here. Unpinned items with
                            // DOWNLOADED status are either pinned, when the file is found, or
                            // reset to NONE.
                            if (cacheItem.cached == true) {
                                boolean fileExists = (cachingAllowed && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachePath(cacheItem.fileName))
                                                .exists() == true) ? true : false;
                                // Check to see if the file still exists
                                if (fileExists == false) {
                                    // The file doesn't exist, so unpin this item
                                    activity.cacheService.setItemFlag(uri, false);
                                    // We changed something
                                    itemChanged = true;
                                }
                            } else {
                                // Only check the status if it's not pinned
                                if (cacheItem.status ==
                                        CacheItem.Status.DOWNLOADED) {
                                    // Update the cache status to match the current
                                    // file state
                                    boolean fileExists = (cachingAllowed && activity.cacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.cacheService.getCachePath(cacheItem.fileName))
                                                    .exists() == true) ? true : false;
                                    if (fileExists == true) {
                                        // The file exists. Pin it.
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        // Either not on WiFi or the file is gone
                                        activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                    }
                                    // We updated so we need to notify
                                    itemChanged = true;
                                }
                            }
                            // status is the value read before any setItemStatus above. A QUEUED
                            // item starts downloading only while online and only if it is still
                            // downloadable and not live.
                            CacheItem.Status status = cacheItem.status;
                            if (downloadAllowed == true && status ==
                                    CacheItem.Status.QUEUED) {
                                // The item is queued for download. Start the download
                                // if it's still downloadable.
                                if (item.isDownloadable() && !item.streamType.isLive())
                                    activity.cacheService.downloadAudio(item.uri);
                            } else if ((status == CacheItem.Status.PLAYING ||
                                    status == CacheItem.Status.STREAMING) &&
                                    (isCurrentPlaylist == false || isCurrentTrack == false)) {
                                // Stale cache item. Set the status to STOPPED.
                                activity.cacheService.setItemStatus(uri, CacheItem.Status.STOPPED);
                                // We updated so we need to notify
                                itemChanged = true;
                            }
                        }
                        // The current track's status is forced to STREAMING, PLAYING or PAUSED. In
                        // any other player state the row is left as is, and the loop moves on.
                        if (isCurrentPlaylist == true && isCurrentTrack == true) {
                            // Update the item status to indicate whether it is being
                            // streamed or played locally.
                            CacheItem.Status newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming())
                                    newState = CacheItem.Status.STREAMING;
                                else
                                    newState = CacheItem.Status.PLAYING;
                            } else if (activity.audioService.isPaused()) {
                                newState = CacheItem.Status.PAUSED;
                            } else {
                                // Neither playing nor paused; leave the status unchanged.
                                continue;
                            }
                            activity.cacheService.setItemStatus(uri, newState);
                            // We updated so we need to notify
                            itemChanged = true;
                        }
                    }
                } else {
                    // There is no service running. Check the cached items, if any
                    int itemCount = activity.playlist.size();
                    // Service-less pass: same pinned and downloaded rules, but no QUEUED, PLAYING
                    // or STREAMING handling.
                    for (int ii = 0; ii < itemCount; ++ ii) {
                        // Make sure we didn't get canceled by the user
                        if (isCancelled())
                            break;
                        AudioItem item = activity.playlist.getItem(ii);
                        if (item == null)
                            continue;
                        String uri = item.uri;
                        // See if this item is in the cache
                        if (activity.cacheService.isTracked(uri)) {
                            // Yes, check the pinned flag and downloaded status
                            CacheItem cacheItem = activity.cacheService.getCacheItem(uri);
                            if (cacheItem.cached == true) {
                                boolean fileExists = (cachingAllowed && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachePath(cacheItem.fileName))
                                                .exists() == true) ? true : false;
                                // Check to see if the file still exists
                                if (fileExists == true)
                                    // Continue without changing the pinned flag
                                    continue;
                                // The file doesn't exist, so unpin this item
                                activity.cacheService.setItemFlag(uri, false);
                                // We changed something
                                itemChanged = true;
                            } else {
                                // Only check the status if it's not pinned
                                if (cacheItem.status != CacheItem.Status.DOWNLOADED) {
                                    // No downloaded copy. Continue without changing it.
                                    continue;
                                }
                                // Update the cache status to match the current file state
                                boolean fileExists = (cachingAllowed && activity.cacheService != null &&
                                        cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                        new File(activity.cacheService.getCachePath(cacheItem.fileName))
                                                .exists() == true) ? true : false;
                                if (fileExists)
                                    // The file exists. Pin it.
                                    activity.cacheService.setItemFlag(uri, true);
                                else
                                    // Either not on WiFi or the file is gone
                                    activity.cacheService.setItemStatus(uri, CacheItem.Status.NONE);
                                // We updated so we need to notify
                                itemChanged = true;
                            }
                        }
                    }
                }
            }
            return itemChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws only for an uncancelled task that reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemChanged = (Boolean)result;
            if (isCancelled() != true && itemChanged == true) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView
                            .getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            syncCache();
        }
    }
    /**
     * Reconciles the cache entries of the playlist with their files and the player, replacing a
     * sync that still runs.
     */
    private void syncCache() {
        if (cacheTask != null)
            cacheTask.cancel(true);
        cacheTask = new CacheSyncTask();
        cacheTask.activity = this;
        cacheTask.execute();
    }
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action that triggered this intent
            String action = intent.getAction();
            if ("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // The ringtone has been set
            } else if ("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.ERROR".equals(action)) {
                // Setting the ringtone failed
            }
        }
    }
    /**
     * Applies playlist manager results. Shuffle and repeat always come from the saved preferences
     * rather than from the loaded file.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action that triggered this intent filter
            String action = intent.getAction();
            boolean serviceWasPlaying = false;
            // serviceWasPlaying is computed against the old playlist before it is replaced. It is
            // true when the service has no playlist or is playing this one.
            if ("ma.zakdevlo.santanaluan.musicas.Audio564667.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)){
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist) == true)
                        serviceWasPlaying = true;
                }
                // Keep the current shuffle mode and repeat mode
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                // Read before the swap, because getShuffleMode and getRepeatMode consult the
                // playlist field.
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                // Get the loaded playlist from the playlist manager
                Playlist loadedPlaylist = Audio564667_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    // Restore the position and playback state from the service
                    syncServicePlaylist(playlist);

                    // Update the display
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Hand the playlist to the Playlist Manager so it can persist it
                    savePlaylist();

                    // Only a service that was idle or on this playlist is switched to the new
                    // instance; a different playlist it plays is left alone.
                    if (serviceWasPlaying == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Update the player state
                    refreshPlayerState();
                    if (audioService != null && isPlayingThisPlaylist() == true) {
                        AudioService.PlaybackState state = audioService
                                .getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            // Blink the current time
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("ma.zakdevlo.santanaluan.musicas.Audio564667.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)){
                // Try to download the playlist.
                expandPlaylist();
            } else if ("ma.zakdevlo.santanaluan.musicas.Audio564667.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that nothing is saved here, since the
                // manager saves after expanding.
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist) == true)
                        serviceWasPlaying = true;
                }
                // Keep the current shuffle mode and repeat mode
                Playlist.RepeatMode oldRepeat = getRepeatMode();
                Playlist.ShuffleMode oldShuffle = getShuffleMode();
                // Update the playlist in memory, in case the playlist manager can't save it.
                Playlist loadedPlaylist = Audio564667_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = oldRepeat;
                    playlist.shuffleMode = oldShuffle;
                    // Restore the position and playback state from the service
                    syncServicePlaylist(playlist);
                    // Update the display
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (serviceWasPlaying == true) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Hide the refresh icon
                stopRefreshAnimation();
            } else if ("ma.zakdevlo.santanaluan.musicas.Audio564667.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("ma.zakdevlo.santanaluan.musicas.Audio564667.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus status = null;
                String stringStatus = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant. Only
                    // a failed expansion needs UI work: the spinner is stopped.
                    status = PlaylistStatus.valueOf(stringStatus);
                    if (status == PlaylistStatus.ERROR_SAVING) {
                        // Nothing to do
                    } else if (status == PlaylistStatus.ERROR_LOADING) {
                        // Nothing to do
                    } else if (status == PlaylistStatus.ERROR_EXPANDING) {
                        // Hide the refresh icon
                        stopRefreshAnimation();
                    }
                }
            }
        }
    }
    /**
     * Applies player service broadcasts, but only while the service is playing this activity's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Get the action that triggered this intent filter
            String action = intent.getAction();
            // Only handle broadcasts for the playlist shown here
            if (isPlayingThisPlaylist() != true)
                return;
            if ("ma.zakdevlo.santanaluan.musicas.broadcast.STATE_CHANGED".equals(action)) {
                // The state of the service changed, so get the new state.
                String strState = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.STATE");
                intent.getIntExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE",
                        0);
                // The STATE extra must be present and name a PlaybackState constant; otherwise
                // valueOf throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(strState);

                // Update the controls to match the current state.
                switch (state) {
                    case Playing:
                        // Update the player state
                        refreshPlayerState();
                        // Show the pause button
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        // Show the Play activity button
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Preparing:
                        // Show the track title
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        // Reset the timer
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // Reset the Seekbar
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        // Show the Play activity button
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop, a real track title is blanked, while the "no track" text is
                        // left in place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }
                // Refresh the playlist display so that the markers show the current state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("ma.zakdevlo.santanaluan.musicas.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the current time marker and the seek bar's current position
                if (seekBar != null) {
                    // Position is in the same units as the seek bar and the service's getPosition.
                    int position = intent.getIntExtra("ma.zakdevlo.santanaluan.musicas.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String newText = TimeFormatter.format(position);
                    setCurrentTimeText(newText);
                }
            } else if ("ma.zakdevlo.santanaluan.musicas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Display the NOW_PLAYING text from the incoming broadcast
                String playingText = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.NOW_PLAYING_TEXT");
                // Empty text becomes "no track". While stopped with a title already showing,
                // incoming text is blanked instead.
                if (playingText != null && playingText.length() != 0) {
                    if (audioService != null &&
                            (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))))
                        playingText = "";
                } else
                    playingText = getString(R.string.no_track);
                setTrackTitle(playingText);
            } else if ("ma.zakdevlo.santanaluan.musicas.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("ma.zakdevlo.santanaluan.musicas.broadcast.ERROR".equals(action)) {
                // Display the error message text from the incoming broadcast
                String errorMessage = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
