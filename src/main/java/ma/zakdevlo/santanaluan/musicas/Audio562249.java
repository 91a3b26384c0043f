package ma.zakdevlo.santanaluan.musicas;

import android.Manifest;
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

public class Audio562249 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener {
  static private boolean initialEnabled = true;
  static private AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker(); // Object used for checking parent

  // Player
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  private LocalBroadcastManager localBroadcasts;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private AudioCacheServiceReceiver cacheReceiver;
  private CacheSyncTask cacheTask;
  private boolean cacheBound;
  private View trackInfoView; int trackInfoScrollY;
  String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
  AudioItem pendingInfoItem;
  /**
   * lastFailedStreamUri is compared with Shoutcast links in isNewStreamUri and kept across
   * rotation.
   */
  TrackInfoTask infoTask; volatile String lastFailedStreamUri;
  private boolean playlistExpandable;
  private boolean autoPlayPending;
  /**
   * True only between onRetainCustomNonConfigurationInstance and the next onPause.
   */
  private boolean retainingConfig;

  // Menu
  private boolean needRefresh;
  private boolean refreshAnimating;
  private MenuItem refreshMenuItem;

  // The list view
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  // Other
  private Playlist playlist;
  private CacheBinding pendingCacheRequest;
  boolean showingTrackInfo;
  private SeekBar seekBar; // Keep references around to avoid calling findViewById() repeatedly
  private TextView currentTimeView, totalTimeView, titleView;
  private ImageButton playButton, pauseButton;
  /**
   * -1 marks the accent color as not yet resolved.
   */
  int accentColor = -1;
  /**
   * -1 in either means no set-sound request is pending. The two are set and cleared together.
   */
  private int pendingRequestCode = -1, pendingRequestArg = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * These starting colors apply until applyToolbarTheme resolves the theme colors.
   */
  private int toolbarColor, activeColor = 0xdfffffff, inactiveColor = 0xdfffffff;
  private String statusText; // Save so we can update string when activity is in background
  private boolean serviceBound = false, serviceBindRequested = false;
  private boolean ringtoneEnabled = true, notificationEnabled = true, alarmEnabled = true, shareEnabled = true, shareMenuEnabled = true;
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  /**
   * -1 means the rotation is unknown or no auto-play track was requested.
   */
  private int displayRotation = -1, autoPlayTrack = -1;

  /** Context menu groups (also used as permission request codes) and dialog ids */
  static final int
    SET_RINGTONE = 1, SET_NOTIFICATION = 2, SET_ALARM = 3,
    TRACK_INFO_DIALOG = 2, GETTING_TRACK_INFO_DIALOG = 3, REQUEST_WRITE_SETTINGS_PERMISSION = 50;

  // Binds to AudioService when it's created
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName name, IBinder boundService) {
      audioService = (AudioService)((ServiceBinder)boundService).serviceRef.get();
      serviceBound = true;

      // Show playback controls
      refreshPlayerUi();
      if (audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking(); // We're paused, start blinking
      }
      // Set up new playlist if applicable
      if (playlist != null && audioService != null) {
        // See if the service already has a playlist
        Playlist servicePlaylist = audioService.getPlaylist();
        // An empty service list is treated like none. Ours is installed without starting playback,
        // with start position 0 and auto-resume off.
        if (servicePlaylist == null || servicePlaylist.size() == 0) { // No, put ours in
          audioService.setPlaylist(playlist);
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
        } else { // We're returning to the service's playlist
          // When the service already holds an equivalent list, the activity adopts the service's
          // instance so both share the current index and state, and the adapter is pointed at it
          // as well. A different list in the service is left in place.
          if (playlist.isSameAs(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // autoPlayTrack comes from the launching intent and takes precedence over autoPlayPending.
        // It is cleared after use so a later reconnect does not start it again.
        if (autoPlayTrack >= 0) { // Activity called with a track to play
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

      // Set playlist order and repeat indicators
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override public final void onServiceDisconnected(ComponentName name) {
      serviceBound = false;
    }
  };

  // Binds to AudioCacheService when it's created
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public final void onServiceConnected(ComponentName name, IBinder boundService) {
      audioCacheService = (AudioCacheService)((ServiceBinder)boundService).serviceRef.get();
      cacheBound = true;
      // The file names are applied on every connection, before this activity calls the cache
      // service directly.
      audioCacheService.setCurrentCache("audio_cache.dat");
      audioCacheService.mergeCache("Audio562249_cache.dat");
      syncCache();
    }

    @Override public final void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // A request that was waiting for the connection is dropped and not replayed.
      pendingCacheRequest = null;
    }
  };

  /** Toggles the current time text on and off while paused */
  private BlinkController blinkTimer = new BlinkController(new Runnable() { @Override public final void run() {
    // Each tick flips visibility, and blinkVisible holds the state for the next tick, so two ticks
    // make one on/off cycle. Nothing happens until the time view has been looked up.
    if (currentTimeView != null) {
      if (blinkVisible) {
        currentTimeView.setVisibility(View.VISIBLE);
      } else {
        currentTimeView.setVisibility(View.INVISIBLE);
      }
      blinkVisible = !blinkVisible;
    }
  }});

  /**
   * The playlist's current index moves even when the row cannot be played, so the selection still
   * follows the click.
   */
  private void playTrackAt(int trackIndex) {
    if (playlist != null) { playlist.setCurrentIndex(trackIndex); }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = (adapter != null ? adapter.getItem(trackIndex) : null);
    // Returns when there is no adapter or the index has no item.
    if (item == null) { return; } // Bail on errors
    // Without a service the track is only selected.
    if (audioService != null) {
      // Send list to service then start playback
      audioService.setPlaylist(playlist);
      audioService.startPosition = 0;
      audioService.setAutoResume(false);
      // The play action comes from the service so the intent matches what that service handles.
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TRACK_INDEX", trackIndex);
      startService(playIntent);
      // Clearing the cached title view makes the next lookup fetch it again, and refreshPlayerUi
      // then takes the title from the service.
      titleView = null;
      // Bind the service in case it isn't already
      if (!serviceBound) {
        // Marked before binding so onStart does not issue a second bind while this one is pending.
        serviceBindRequested = true;
        // The play intent doubles as the bind intent. onServiceConnected refreshes the UI once the
        // bind completes.
        bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
      } else {
        // Already bound, need to refresh the UI
        refreshPlayerUi();
      }
    }
  }

  /** Implementation of the PlaylistAdapter.TrackClickListener interface */
  @Override public final void onTrackSelected(final int position) {
    // Negative positions, meaning no row, are ignored.
    if (position < 0) { return; }
    playTrackAt(position); // Plays the item with supplied index
    // Analytics: playback event
    buildEventName();
    getActivityTitleForAnalytics();
  }

  private static String buildEventName() {
    // Always yields "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  @Override protected String getActivityTitleForAnalytics() { return getString(R.string.Audio562249_activity_title); }

  @Override protected String getActivityTypeForAnalytics() { return "Audio"; }

  @Override protected boolean getHandleCustomWindowColor() { return false; }

  @Override public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

  @Override protected boolean isDetailActivity() { return false; }

  @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }

  @Override protected boolean isToolbarEnabled() { return true; }

  /** Handles the result of the write settings permission screen */
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    // The write-settings screen returns no grant result, so the permission is checked again with
    // canWriteSettings(). The result code is not used.
    if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSION) {
      if (canWriteSettings()) {
        // Permission was granted
        if (pendingRequestCode != -1 && pendingRequestArg != -1) {
          // Continues the chain started in requestWriteSettingsAndSet with the stored action and
          // position. A value of -1 in either means the request was dropped.
          requestStoragePermissionAndSet(pendingRequestCode, pendingRequestArg);
        }
      } else {
        // Permission denied
        pendingRequestCode = -1;
        pendingRequestArg = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  @Override public void onClick(View v) {
    if (v != null) {
      switch (v.getId()) {
        case R.id.play: {
          if (audioService != null) {
            // Send list to service then start playback
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            // Resumes from the playlist's current index, or from index 0 when there is no list.
            // Unlike playTrackAt, the auto-resume setting is left as it is.
            playIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
            playIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);
            startService(playIntent);
            // Analytics: Play event
            buildEventName();
            getActivityTitleForAnalytics();
          }
        } break;
        case R.id.pause: {
          if (audioService != null) {
            // Pause playback
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
        } break;
        case R.id.stop: {
          if (audioService != null) {
            // Stop playback
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
        } break;
        case R.id.prev: {
          if (isPlayingCurrentPlaylist()) {
            // Play previous track
            Intent previousIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
            startService(previousIntent);
          } else if (playlist != null) {
            // Not playing this playlist; just move the selection
            playlist.previous();
            // Rows are redrawn so the new selection shows.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) { adapter.notifyDataSetChanged(); }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } break;
        case R.id.next: {
          if (isPlayingCurrentPlaylist()) {
            // Play next track
            Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
            startService(nextIntent);
          } else if (playlist != null) {
            // Not playing this playlist; just move the selection
            playlist.next(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) { adapter.notifyDataSetChanged(); }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } break;
        // Toggles between the two shuffle modes, reading the current one from the stored
        // preferences.
        case R.id.indicator_shuffle: {
          // Enable or disable shuffle based on current state
          if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
          } else {
            setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
          }
        } break;
        case R.id.indicator_repeat: {
          // Cycle forwards through repeat modes
          switch (getRepeatMode()) {
            // The order is OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
            case OFF:
              setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            break;
            case ONE_TRACK:
              setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            break;
            case ALL_TRACKS:
              setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            break;
          }
        } break;
      }
    }
  }

  @Override public boolean onContextItemSelected(MenuItem item) {
    // Handle item selection
    final int position = item.getItemId();
    // The item id is the playlist position and the group id is the action, as set up in
    // populateContextMenu. An id of -1 is not one of this list's entries and goes to the
    // superclass.
    if (position == -1) { return(super.onContextItemSelected(item)); }
    // Groups 1 to 3 are the SET_* constants, which double as permission request codes. The dialog
    // ids share those numbers but only ever reach showDialog and onCreateDialog, which keeps them
    // in a separate space.
    int itemType = item.getGroupId();
    AudioItem audioItem = null;
    switch (itemType) {
      // The lookup itself starts in onPrepareDialog when the progress dialog is about to show.
      // pendingInfoItem is what hands the item over.
      case 6: { // Track Info
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioItem.streamType.isLive();
            pendingInfoItem = audioItem;
            showDialog(GETTING_TRACK_INFO_DIALOG); // Show a "Getting info..." dialog
          }
        }
        return(true);
      }
      // Writing system sound settings needs WRITE_SETTINGS first. Once that is granted, the flow
      // moves on to the storage permission, and only then is the sound set. The two cases below
      // use the same chain.
      case SET_RINGTONE:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(SET_RINGTONE, position);
          } else {
            requestWriteSettingsAndSet(SET_RINGTONE, position);
          }
        }
        return(true);
      case SET_NOTIFICATION:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(SET_NOTIFICATION, position);
          } else {
            requestWriteSettingsAndSet(SET_NOTIFICATION, position);
          }
        }
        return(true);
      case SET_ALARM:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(SET_ALARM, position);
          } else {
            requestWriteSettingsAndSet(SET_ALARM, position);
          }
        }
        return(true);
      case 4: // Share
        if (shareEnabled) {
          int errorMessage = 0;
          Intent sendIntent = null;
          if (playlist != null) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
              String text = getTrackText(audioItem);
              if (text.length() == 0) { // No text; use a default message
                text = getString(R.string.listening_to, ColorResolver.getLabel(this, accentColor));
              }
              sendIntent = new Intent(Intent.ACTION_SEND);
              sendIntent.setType("text/plain");
              sendIntent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              errorMessage = R.string.error_could_not_get_selected_item;
            }
          } else {
            errorMessage = R.string.error_no_playlist;
          }
          if (sendIntent != null) {
            // Send the intent to system so it can share
            startActivity(sendIntent);
          } else {
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
          }
        }
        return(true);
      // Only cacheable, non-Shoutcast items can be downloaded. For any other item this action does
      // nothing.
      case 11: { // Download to the cache, then play
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
            // A fresh request code per download keeps each PendingIntent distinct. With flags 0,
            // getService returns any existing PendingIntent for an equal intent and request code,
            // and that one would fire with its old extras (track index, title).
            int requestCode = IdGenerator.nextId();
            Playlist itemPlaylist = playlist;
            String title = audioItem.title;
            Intent serviceIntent = new Intent("ma.zakdevlo.santanaluan.musicas.audio.action.PLAY", null, this, AudioService.class);
            serviceIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TRACK_INDEX", position);
            serviceIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);
            if (itemPlaylist != null) {
              serviceIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYLIST_ID", itemPlaylist.id);
            }
            serviceIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYLIST_MANAGER_PREFIX", Audio562249_PlaylistManager.getActionPrefix());
            if ((title != null) && !title.isEmpty()) { serviceIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.TITLE", title); }
            // Lets the service have the playlist loaded when it's ready to start
            Intent loadIntent = Audio562249_PlaylistManager.createLoadIntent(this, "Audio562249_playlist.json");
            // This intent gets its own request code so it cannot be matched with the outer
            // PendingIntent. Its file name must stay the one that loadPlaylist and savePlaylist
            // use.
            PendingIntent playlistLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
            serviceIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
            // Create a wrapper intent for starting the service
            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, serviceIntent, 0);
            if (pendingIntent != null) {
              if (audioCacheService != null) { // Service is up and running, can call directly
                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
              } else { // Service isn't ready yet, use an intent
                Intent downloadIntent = new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.AUTOPLAY", true);
                downloadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.AUTOPLAY_INTENT", pendingIntent);
                startService(downloadIntent);
              }
            } else { // The pending intent was null
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return(true);
            }
            // Leaves the switch so the analytics step at the end runs. Every other path in this
            // case returns directly.
            break;
          }
        }
        return(true);
      }
      case 12: { // Download to the cache
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.streamType.isLive()) {
            if (audioCacheService != null) {
              audioCacheService.downloadAudio(audioItem.uri);
            } else { // Service isn't ready yet, use an intent
              Intent downloadIntent = new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
          }
        }
        return(true);
      }
      case 13: { // Cancel a download
        if (playlist != null && audioCacheService != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            audioCacheService.cancelDownload(audioItem.uri);
          }
        }
        return(true);
      }
      // Both groups play the selected track and then reach the analytics step after the switch.
      case 14:
      case 15: {
        playTrackAt(position);
      }
      break;
      case 16: { // Pause
        // Pause and stop act only when this list is the one in the service and the row is its
        // current track. A long-press on any other row changes nothing.
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
          startService(pauseIntent);
        }
        return(true);
      }
      case 17: { // Stop
        if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
          audioService.startPosition = 0;
          audioService.setAutoResume(false);
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        return(true);
      }
      // If the row is the service's current track, playback seeks to 0 and the cache position is
      // reset too. Otherwise only the cache's stored position is reset, so the next play of that
      // URL starts at the beginning. With no cache service and a row that is not current, nothing
      // changes.
      case 18: { // Start from the beginning
        if (audioService != null && playlist != null) {
          boolean progressReset = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentTrack(position)) {
            audioService.startPosition = 0;
            audioService.setAutoResume(false);
            audioService.seekTo(0); // Start from the beginning
            if (audioCacheService != null) {
              audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
            }
            progressReset = true;
          } else if (audioCacheService != null) {
            audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
            progressReset = true;
          }
          // Rows are redrawn so the reset position shows.
          if (progressReset) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) { adapter.notifyDataSetChanged(); }
          }
        }
        return(true);
      }
      case 19: { // Delete the cached file
        if (playlist != null) {
          audioItem = playlist.getItem(position);
          if (audioItem != null) {
            if (audioCacheService != null) {
              audioCacheService.deleteCache(audioItem.uri);
            } else { // Service isn't ready yet, use an intent
              Intent deleteIntent = new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            }
          }
        }
        return(true);
      }
      default: {
        return(super.onContextItemSelected(item));
      }
    }
    // Analytics: context menu selection
    buildEventName();
    getActivityTitleForAnalytics();
    return(true);
  }

  /** Builds a description of the specified track for sharing */
  private String getTrackText(AudioItem item) {
    // Example: title "Song", artist "A", no album and genre "Rock" give "Song (A, Rock)". With a
    // shareable link, the URL follows after a space. Without a title the URL alone is used. The
    // result is always wrapped in the listening_to string.
    String metadata = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) { // We have a title
        String artist = item.artist, album = item.album, genre = item.genre;
        boolean hasArtist = (artist != null && artist.length() > 0);
        boolean hasAlbum = (album != null && album.length() > 0);
        boolean hasGenre = (genre != null && genre.length() > 0);
        metadata = title;
        if (hasArtist || hasAlbum || hasGenre) { // We have at least 1 piece of metadata
          metadata = metadata + " (";
          // Fields that are present are joined with ", " in the order artist, album, genre.
          if (hasArtist) { metadata = metadata + artist; if (hasAlbum) { metadata = metadata + ", " + album; } if (hasGenre) { metadata = metadata + ", " + genre; } } else if (hasAlbum) { metadata = metadata + album; if (hasGenre) { metadata = metadata + ", " + genre; } } else if (hasGenre) { metadata = metadata + genre; }
          metadata = metadata + ")";
        }
        if (item.hasShareableUri()) { if (metadata.length() > 0) { metadata = metadata + " "; } metadata = metadata + item.uri; }
      } else { // No title; use the link
        String link = item.uri;
        if (link != null && link.length() > 0) { metadata = item.uri; }
      }
    }
    return(getString(R.string.listening_to, metadata));
  }

  /** Displays a Yes/No confirmation dialog */
  private void showConfirmDialog(String question, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
    (new AlertDialog.Builder(this))
    .setMessage(question)
    .setPositiveButton(android.R.string.ok, clickListener)
    .setNegativeButton(android.R.string.cancel, clickListener)
    .setOnCancelListener(cancelListener)
    .create()
    .show();
  }

  /** Fills in the track info fields and shows the track info dialog */
  void showTrackInfo(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
    // Cleared before posting, so a rotation in the meantime does not restart the lookup from saved
    // state.
    pendingInfoItem = null;
    infoTask = null;
    if (handler != null) {
      // The Handler was created on the UI thread when the activity was constructed. Posting to it
      // keeps the dialog changes on that thread whichever thread calls this method.
      handler.post(new Runnable() { @Override public final void run() {
        // Dismiss the Getting Track Info dialog
        removeDialog(GETTING_TRACK_INFO_DIALOG);
        String trackInfo;
        // ShoutcastInfo.empty() is compared by identity, as the no-data marker.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) { // We have Shoutcast info
          String CRLF = System.getProperty("line.separator");
          // Example: item title "Station" with song "Song" gives "Station", a blank line, then
          // "Song". With an empty song title only the item title remains.
          trackInfoTitle = (shoutcastInfo.getSongTitle().length() > 0 ? item.title + CRLF + CRLF + shoutcastInfo.getSongTitle() : item.title); // Include a blank line only if we have additional information
          // A status of 0 counts as offline, and any other value as online.
          trackInfo = // Shoutcast status
            (shoutcastInfo.online != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + CRLF +
            getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners) + CRLF +
            getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + CRLF +
            getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + CRLF +
            getString(R.string.metadata_bitrate, shoutcastInfo.bitrate)
          ;
        } else { // No Shoutcast info
          trackInfoTitle = item.title;
          trackInfo = "";
        }
        trackInfoShoutcast = trackInfo;
        // These three always stay blank on this path, so onPrepareDialog hides their rows.
        trackInfoAlbum = trackInfoArtist = trackInfoYear = "";
        trackInfoDescription = item.description;
        trackInfoScrollY = 0; // Scroll back to the top of description text
        // Must be set before showDialog, because onPrepareDialog fills in the fields only while
        // this flag is true.
        showingTrackInfo = true;
        showDialog(TRACK_INFO_DIALOG);
      }});
    }
  }

  /** The track info lookup is over: no task runs and no item is pending. */
  void clearTrackInfoRequest() {
    pendingInfoItem = null;
    infoTask = null;
  }

  /** The dialog's fields were set: it opens scrolled to the top. */
  void resetTrackInfoScroll() {
    trackInfoScrollY = 0;
  }

  /** The info dialog is about to show; nothing more to prepare. */
  void enterShowTrackInfo() {}

  /** Indicates whether the link differs from the last stream whose Shoutcast info failed */
  private boolean isNewStreamUri(String uri) {
    // A null link is never new. A Shoutcast item without a URL therefore shows empty info without
    // a fetch.
    return(uri != null && !uri.equals(lastFailedStreamUri));
  }

  /** Returns a label for the specified ringtone type */
  private String getRingtoneTypeLabel(int ringtoneType) {
    // Only the three RingtoneManager types are valid. Any other value throws, so callers must pass
    // one of them.
    int messageCode;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: { messageCode = R.string.ringtone; } break;
      case RingtoneManager.TYPE_NOTIFICATION: { messageCode = R.string.notification_sound; } break;
      case RingtoneManager.TYPE_ALARM: { messageCode = R.string.alarm_sound; } break;
      default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }
    return(getString(messageCode));
  }

  /** Display the specified string in a non-blocking toast message if possible. If null or length zero we just ignore it. */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // One Toast is reused, so quick repeated toggles replace its text instead of queueing
      // messages.
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    localBroadcasts = LocalBroadcastManager.getInstance(this);

    // Set toolbar title
    setToolbarTitle(R.string.Audio562249_activity_title);

    // Inflate the playback controls header
    ViewStub musicControlsStub = ((ViewStub)findViewById(R.id.music_controls));
    // The controls are inflated before the buttons are looked up, because those views live in the
    // music_controls layout.
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      // View.NO_ID leaves the inflated root with the id from its own layout.
      musicControlsStub.setInflatedId(View.NO_ID);
      View inflatedView = musicControlsStub.inflate();
      if (inflatedView == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    // Set up button callbacks
    if (playButton == null) { playButton = (ImageButton)findViewById(R.id.play); }
    if (playButton != null) { playButton.setOnClickListener(this); }
    if (pauseButton == null) { pauseButton = (ImageButton)findViewById(R.id.pause); }
    if (pauseButton != null) { pauseButton.setOnClickListener(this); }
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) { button.setOnClickListener(this); }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) { button.setOnClickListener(this); }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) { button.setOnClickListener(this); }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) { button.setOnClickListener(this); }
    // Use this setting to improve performance if you know that changes
    // in content do not change the layout size of the RecyclerView
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);

    // Use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // Restore state if saved (from rotating etc)
    boolean showTrackInfo = false;
    // Resolved once per instance. -1 marks it as not yet resolved.
    if (accentColor == -1) { accentColor = ColorResolver.resolve(this); }
    if (savedInstanceState != null) {
      // Keys here must match those written in onSaveInstanceState exactly, including
      // "LastBad7Html".
      showTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo"); showingTrackInfo = showTrackInfo; lastFailedStreamUri = savedInstanceState.getString("LastBad7Html");
      // A lookup that was in progress forces showTrackInfo, so the playlist below is loaded with a
      // maximum age of 0.
      pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"); if (pendingInfoItem != null) { showTrackInfo = true; }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle"); trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum"); trackInfoArtist = savedInstanceState.getString("TrackInfoArtist"); trackInfoYear = savedInstanceState.getString("TrackInfoYear"); trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast"); trackInfoDescription = savedInstanceState.getString("TrackInfoDescription"); trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      // The saved caption is shown again right away, before the service reconnects.
      statusText = savedInstanceState.getString("StatusText"); if (statusText != null) { setTrackTitle(statusText); }
      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    // Play, restore, or create a playlist
    Intent intent = getIntent();
    if (intent != null) {
      // -1 means no track was requested. onServiceConnected or refreshList plays the track once
      // both the list and the service are ready.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Auto-play of track 0 is off for this screen. Only an explicit AutoPlayTrack starts playback.
    autoPlayPending = false;
    // While the manager is already loading or expanding, no new request is sent. The result
    // arrives through PlaylistManagerReceiver.
    if (!Audio562249_PlaylistManager.isLoadingOrExpanding(this)) {
      // A list that is not expandable is built here synchronously from the resource arrays.
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio562249_track_types, R.array.Audio562249_track_files);
      if (!playlistExpandable) { // Build the playlist directly from the resources
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio562249/playlist_1002913_532887_562249";
        Playlist.PlaylistExpander filledExpander = expander.fromResources(this, R.array.Audio562249_track_files, R.array.Audio562249_track_titles, R.array.Audio562249_track_descriptions, R.array.Audio562249_track_types);
        filledExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        filledExpander.shuffleMode = getShuffleMode();
        filledExpander.repeatMode = getRepeatMode();
        filledExpander.ownerClassName = getClass().getName();
        playlist = filledExpander.build();
        refreshList();
      } else { // Load the playlist in the background
        needRefresh = true;
        // One day, or 0 while track info is showing or being fetched.
        long maxAgeMillis = ((showingTrackInfo || showTrackInfo) ? 0 : DateUtils.DAY_IN_MILLIS); // Use cached lists if possible for track info display
        loadPlaylist(maxAgeMillis);
      }
    } else {
      // A fresh start recomputes the flags. After a rotation they come from the saved state read
      // above.
      if (savedInstanceState == null) {
        boolean havePlaylistTypes = Playlist.isExpandable(this, R.array.Audio562249_track_types, R.array.Audio562249_track_files);
        playlistExpandable = havePlaylistTypes; needRefresh = havePlaylistTypes;
      }
      // Restarts the refresh animation if an expansion is still running.
      if (Audio562249_PlaylistManager.isExpanding(this)) { startRefreshAnimation(); }
    }

    // Use volume controls to change media volume
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Load our ad
    LinearLayout frame = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, frame);

    // Remember starting screen rotation
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) { displayRotation = display.getRotation(); }
    // -1 resolves the colors from the toolbar theme. onToolbarSwatchReady may later apply a swatch
    // color.
    applyToolbarTheme(-1); // Resolve colors from the toolbar theme
  }

  /**
   * Dialogs are created once and reused by showDialog, and their content is filled in
   * onPrepareDialog. Fields set before showDialog therefore apply on every showing. removeDialog
   * discards the instance, so the next request builds a new one.
   */
  @Override protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {
      case TRACK_INFO_DIALOG: {
        // Inflate and show a popup with information about the track
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(trackInfoView);
        // Both ways of closing clear the flag, so the dialog is not restored after the next
        // rotation.
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dlg, int which) {
          Audio562249.this.showingTrackInfo = false;
        }});
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface dlg) {
          Audio562249.this.showingTrackInfo = false;
        }});
        dialog = builder.create();
      }
      break;
      case GETTING_TRACK_INFO_DIALOG: {
        // Create dialog for monitoring track info lookup
        dialog = new ProgressDialog(this);
        ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
        ((ProgressDialog)dialog).setIndeterminate(true);
        // Cancelling the progress dialog cancels the lookup as well. With no task running, the
        // dialog simply closes.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) {
          if (infoTask != null) {
            // Detach and cancel the async task
            infoTask.cancel(true);
            infoTask = null;
            // Clear other fields
            pendingInfoItem = null;
            removeDialog(GETTING_TRACK_INFO_DIALOG);
          }
        }});
      }
      break;
      default: { dialog = super.onCreateDialog(id); }
      break;
    }
    return(dialog);
  }

  /**
   * The refresh item exists only for lists that can be reloaded. refreshMenuItem is kept so the
   * animation can be started or stopped later.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    if (shareMenuEnabled) {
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
    if (needRefresh) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      // An animation requested before the menu existed starts now.
      if (refreshAnimating) { startRefreshAnimation(); }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return(super.onCreateOptionsMenu(inflater, menu, false));
  }

  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    LinearLayout frame = (LinearLayout)findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, frame);
  }

  @Override protected void onDestroy() {
    // Cancelling with true also interrupts a running lookup thread.
    if (infoTask != null) { infoTask.cancel(true); infoTask = null; }
    pendingInfoItem = null;
    audioService = null;
    blinkTimer.stop();
    super.onDestroy();
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    // consumed false passes the item on to the superclass as well. The shuffle items always do so,
    // and the repeat items only when there is no playlist.
    boolean consumed = true;
    // Handle item selection
    int itemId = item.getItemId();
    switch (itemId) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      } break;
      case R.id.shuffle_mode_on: {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        consumed = false;
      } break;
      case R.id.shuffle_mode_off: {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        consumed = false;
      } break;
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        } else {
          consumed = false;
        }
      } break;
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        } else {
          consumed = false;
        }
      } break;
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        } else {
          consumed = false;
        }
      } break;
      case R.id.refresh: {
        // Save position in list and playback for use when refreshing the playlist
        savePlaybackState();
        expandPlaylist();
        // Analytics: manual playlist refresh event
        buildEventName();
        getActivityTitleForAnalytics();
      } break;
      case R.id.stop: {
        if (audioService != null) {
          // Stop playback
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
      } break;
      // Order of preference: the service's now-playing text unless it is the no_track placeholder,
      // plus the link when sharing it is allowed; then the selected track of this list; then a
      // default message.
      case R.id.share: {
        String shareText = "";
        if (audioService != null && audioService.hasTrack()) {
          // Indicate what song is playing
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          // Add the link if applicable
          AudioItem playingItem = audioService.getCurrentItem();
          if (playingItem != null && playingItem.hasShareableUri()) {
            if (shareText.length() > 0) { shareText = shareText + " "; }
            shareText = shareText + playingItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = getTrackText(playlist.getCurrentItem());
        }
        // Build the share intent
        if (shareText.length() == 0) { // No text; use a default message
          shareText = getString(R.string.listening_to, ColorResolver.getLabel(this, accentColor));
        }
        Intent sharingIntent = new Intent(Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        // Send the intent
        startActivity(sharingIntent);
      } break;
      default: { consumed = false; }
      break;
    }
    if (!consumed) { return(super.onOptionsItemSelected(item)); }
    return(consumed);
  }

  @Override protected void onPause() {
    super.onPause();
    // The list position is saved on every pause so refreshList can restore it.
    savePlaybackState();
    // Reset here. It is set again only during a configuration change, which comes after onPause.
    retainingConfig = false;
  }

  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG: {
        // Prepare the track info dialog based on current settings
        if (showingTrackInfo && trackInfoView != null) {
          // Get the title field
          TextView titleField = ((TextView)trackInfoView.findViewById(R.id.title_text));
          if (titleField != null) {
            String title = (trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            titleField.setText(title);
          }
          // Display the artist if it was supplied
          View heading = trackInfoView.findViewById(R.id.artist_heading); View line = trackInfoView.findViewById(R.id.artist_line);
          // The heading, divider line and text of each section are shown or hidden together, and a
          // null or empty value hides all three. The same pattern repeats for album, year,
          // Shoutcast info and description.
          TextView field = ((TextView)trackInfoView.findViewById(R.id.artist_text));
          boolean noArtist = (trackInfoArtist == null || trackInfoArtist.length() == 0);
          if (!noArtist) {
            if (heading != null) { heading.setVisibility(View.VISIBLE); } if (line != null) { line.setVisibility(View.VISIBLE); }
            if (field != null) { field.setText(trackInfoArtist); field.setVisibility(View.VISIBLE); }
          } else {
            if (heading != null) { heading.setVisibility(View.GONE); } if (line != null) { line.setVisibility(View.GONE); } if (field != null) { field.setVisibility(View.GONE); }
          }
          // Display the album if it was supplied
          heading = trackInfoView.findViewById(R.id.album_heading); line = trackInfoView.findViewById(R.id.album_line);
          field = ((TextView)trackInfoView.findViewById(R.id.album_text));
          boolean noAlbum = (trackInfoAlbum == null || trackInfoAlbum.length() == 0);
          if (!noAlbum) {
            if (heading != null) { heading.setVisibility(View.VISIBLE); } if (line != null) { line.setVisibility(View.VISIBLE); }
            if (field != null) { field.setText(trackInfoAlbum); field.setVisibility(View.VISIBLE); }
          } else {
            if (heading != null) { heading.setVisibility(View.GONE); } if (line != null) { line.setVisibility(View.GONE); } if (field != null) { field.setVisibility(View.GONE); }
          }
          // Display the year if it was supplied
          heading = trackInfoView.findViewById(R.id.year_heading); line = trackInfoView.findViewById(R.id.year_line);
          field = ((TextView)trackInfoView.findViewById(R.id.year_text));
          boolean noYear = (trackInfoYear == null || trackInfoYear.length() == 0);
          if (!noYear) {
            if (heading != null) { heading.setVisibility(View.VISIBLE); } if (line != null) { line.setVisibility(View.VISIBLE); }
            if (field != null) { field.setText(trackInfoYear); field.setVisibility(View.VISIBLE); }
          } else {
            if (heading != null) { heading.setVisibility(View.GONE); } if (line != null) { line.setVisibility(View.GONE); } if (field != null) { field.setVisibility(View.GONE); }
          }
          // Display Shoutcast info if it was supplied
          heading = trackInfoView.findViewById(R.id.shoutcast_heading); line = trackInfoView.findViewById(R.id.shoutcast_line);
          field = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
          boolean noShoutcastInfo = (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0);
          if (!noShoutcastInfo) {
            if (heading != null) { heading.setVisibility(View.VISIBLE); } if (line != null) { line.setVisibility(View.VISIBLE); }
            if (field != null) { field.setText(trackInfoShoutcast); field.setVisibility(View.VISIBLE); }
          } else {
            if (heading != null) { heading.setVisibility(View.GONE); } if (line != null) { line.setVisibility(View.GONE); } if (field != null) { field.setVisibility(View.GONE); }
          }
          // Display description if and only if it was supplied
          heading = trackInfoView.findViewById(R.id.description_heading); line = trackInfoView.findViewById(R.id.description_line);
          field = ((TextView)trackInfoView.findViewById(R.id.description_text));
          boolean noDescription = (trackInfoDescription == null || trackInfoDescription.length() == 0);
          if (!noDescription) {
            if (heading != null) { heading.setVisibility(View.VISIBLE); } if (line != null) { line.setVisibility(View.VISIBLE); }
            if (field != null) {
              field.setText(trackInfoDescription);
              field.setVisibility(View.VISIBLE);
              // Restore the scroll position since we have a description
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posted so the scroll is applied after the new text has been laid out.
                scrollView.post(new Runnable() { @Override public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }});
              }
            }
          } else {
            if (heading != null) { heading.setVisibility(View.GONE); } if (line != null) { line.setVisibility(View.GONE); } if (field != null) { field.setVisibility(View.GONE); }
          }
        }
      } break;
      // This runs every time the progress dialog is prepared. That includes when it is restored
      // after rotation with pendingInfoItem from saved state, so the lookup restarts then.
      case GETTING_TRACK_INFO_DIALOG: {
        // Launch an AsyncTask to get the track info
        final AudioItem item = pendingInfoItem;
        if (item != null) {
          if (item.streamType.isLive()) { // Shoutcast source
            // A Shoutcast URL that matches the last bad result is not fetched again. Empty info is
            // shown instead.
            if (isNewStreamUri(item.uri)) {
              pendingInfoItem = item;
              // The listener records a status page that cannot be read in lastFailedStreamUri.
              ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new Audio562249DialogListener(this, item));
              infoTask = shoutcastTask;
              shoutcastTask.execute(new String[] { item.uri });
            } else { // Already known to have bad info; don't fetch it again
              showTrackInfo(item, ShoutcastInfo.empty());
            }
          } else {
            pendingInfoItem = item;
            // The callback shows the artist, album and year tags the task reads.
            TrackInfoCallback callback = new Audio562249TrackInfoCallback(this, item);
            if (item.isAsset()) { // Asset
              AssetInfoTask assetTask = new AssetInfoTask(callback);
              infoTask = assetTask;
              try {
                // Asset path example: folder "music" and url "a.mp3" give "music/a.mp3". A null or
                // empty folder leaves the url as it is.
                // A screen brought back before its list is loaded again has no folder to look in
                // yet
                if (playlist == null) { throw new FileNotFoundException(item.uri); }
                String assetName = item.uri; String basePath = playlist.folder;
                if (basePath != null && !"".equals(basePath)) { assetName = basePath + "/" + assetName; }
                final AssetFileDescriptor descriptor = getAssets().openFd(assetName);
                assetTask.execute(new AssetFileDescriptor[] { descriptor });
              } catch (IOException e) {
                // On failure the dialog still shows, with the item's own title and description and
                // no tags.
                e.printStackTrace();
                if (handler != null) {
                  handler.post(new Audio562249ShowInfoRunnable(this, item));
                }
              }
            } else { // Remote file
              FileInfoTask fileTask = new FileInfoTask(callback);
              infoTask = fileTask;
              fileTask.execute(new String[] { item.uri });
            }
          }
        } else { // pendingInfoItem is null
          // There is no item to look up, so the progress dialog is closed with a failure toast.
          if (handler != null) {
            handler.post(new Audio562249ErrorRunnable(this));
          }
        }
      } break;
    }
  }

  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    // Checks the playlist mode
    MenuItem parentMenuItem = menu.findItem(R.id.shuffle_mode);
    if (parentMenuItem != null) {
      SubMenu subMenu = parentMenuItem.getSubMenu();
      if (subMenu != null) {
        // The radio items are checked from the stored modes each time the menu is shown.
        MenuItem selectedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (selectedItem != null) { selectedItem.setChecked(true); }
      }
    }
    // Checks the repeat mode
    parentMenuItem = menu.findItem(R.id.repeat_mode);
    if (parentMenuItem != null) {
      SubMenu subMenu = parentMenuItem.getSubMenu();
      if (subMenu != null) {
        MenuItem selectedItem;
        switch (getRepeatMode()) {
          case ONE_TRACK: { selectedItem = subMenu.findItem(R.id.repeat_mode_single); } break;
          case ALL_TRACKS: { selectedItem = subMenu.findItem(R.id.repeat_mode_all); } break;
          default: { selectedItem = subMenu.findItem(R.id.repeat_mode_off); } break;
        }
        if (selectedItem != null) { selectedItem.setChecked(true); }
      }
    }
    return(super.onPrepareOptionsMenu(menu));
  }

  @Override public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
    // The request codes are the SET_* group ids passed to requestPermissions, and the position
    // comes from pendingRequestArg. Only the first result is checked, because a single permission
    // is requested.
    switch (requestCode) {
      case SET_RINGTONE: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted, set a ringtone
          setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_RINGTONE);
        }
      } break;
      case SET_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted, set a notification sound
          setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_NOTIFICATION);
        }
      } break;
      case SET_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted, set an alarm sound
          setAsRingtoneOrSound(pendingRequestArg, RingtoneManager.TYPE_ALARM);
        }
      } break;
      default: { super.onRequestPermissionsResult(requestCode, permissions, grantResults); }
      break;
    }
    // Cleared for every result, whether granted or not.
    pendingRequestCode = -1;
    pendingRequestArg = -1;
  }

  @Override protected void onRestart() {
    super.onRestart();
    // Only reloadable lists are checked here. Fixed lists were built in onCreate.
    if (playlistExpandable) {
      AdManager.refresh();
      // Make sure the playlist is loaded if applicable
      PlaylistStatus status = Audio562249_PlaylistManager.readStatus(this);
      // EXPANDED triggers another expansion and skips the load. SAVED loads with a one-day maximum
      // age (86,400,000 ms). Any other status does nothing.
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override protected void onResume() {
    super.onResume();
  }

  /** Notes that the activity is being recreated for a configuration change */
  @Override public Object onRetainCustomNonConfigurationInstance() {
    // The framework calls this between onStop and onDestroy when the activity is recreated for a
    // configuration change. onPause clears the flag again.
    retainingConfig = true;
    return(super.onRetainCustomNonConfigurationInstance());
  }

  @Override public void onSaveInstanceState(Bundle savedInstanceState) {
    // Keys written here are read back in onCreate and must match exactly. A lookup in progress is
    // saved as a parcelable so it restarts after recreation.
    super.onSaveInstanceState(savedInstanceState);
    // Save track info lookup
    if (pendingInfoItem != null) { savedInstanceState.putParcelable("GettingTrackInfo", pendingInfoItem); }
    savedInstanceState.putString("LastBad7Html", lastFailedStreamUri);
    // Save track info dialog if showing
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll position is read from the live view only while the dialog shows. Otherwise the
    // key is not written, and onCreate falls back to 0.
    if (showingTrackInfo && trackInfoView != null) {
      // Save scroll position
      View scrollViewObject = trackInfoView.findViewById(R.id.scrollview);
      if (scrollViewObject != null) {
        trackInfoScrollY = scrollViewObject.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle); savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum); savedInstanceState.putString("TrackInfoArtist", trackInfoArtist); savedInstanceState.putString("TrackInfoYear", trackInfoYear); savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast); savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    // Save menu item state
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    // Save playback state
    savedInstanceState.putString("StatusText", statusText);
  }

  @Override protected void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    // Binds at most once per start. Both flags are reset in onStop after unbinding.
    if (!serviceBound && !serviceBindRequested) {
      // Start service if it isn't already running
      serviceBindRequested = true;
      Intent bindServiceIntent = new Intent("ma.zakdevlo.santanaluan.musicas.audio.action.START", null, this, AudioService.class);
      bindServiceIntent.putExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);
      bindService(bindServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }
    // Listen for music updates if we haven't already
    if (audioServiceReceiver == null) {
      // Each receiver is registered only when it is not already, and onStop unregisters and clears
      // it. Registrations therefore stay balanced across start and stop.
      IntentFilter audioServiceFilter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.broadcast.STATE_CHANGED");
      audioServiceFilter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioServiceFilter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.POSITION_CHANGED");
      audioServiceFilter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.TRACK_CHANGED");
      audioServiceFilter.addAction("ma.zakdevlo.santanaluan.musicas.broadcast.ERROR");
      audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcasts.registerReceiver(audioServiceReceiver, audioServiceFilter);
      }
    }
    // Listen for ringtone set updates if we haven't already
    if (ringtoneReceiver == null) {
      IntentFilter ringtoneFilter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcasts.registerReceiver(ringtoneReceiver, ringtoneFilter);
      }
    }
    // Listen for playlist manager updates if we haven't already
    if (playlistReceiver == null) {
      IntentFilter playlistFilter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.Audio562249.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("ma.zakdevlo.santanaluan.musicas.Audio562249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("ma.zakdevlo.santanaluan.musicas.Audio562249.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("ma.zakdevlo.santanaluan.musicas.Audio562249.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("ma.zakdevlo.santanaluan.musicas.Audio562249.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcasts.registerReceiver(playlistReceiver, playlistFilter);
      }
    }
    // Bind the download cache; its connection syncs the rows with it
    bindService(new Intent("ma.zakdevlo.santanaluan.musicas.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    // Sync again when the cache changes a file. Its STATUS_CHANGE broadcasts are left out, since
    // the sync's own status writes send them.
    if (cacheReceiver == null) {
      IntentFilter cacheFilter = new IntentFilter("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.DOWNLOADING");
      cacheFilter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("ma.zakdevlo.santanaluan.musicas.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      cacheReceiver = new AudioCacheServiceReceiver();
      localBroadcasts.registerReceiver(cacheReceiver, cacheFilter);
    }
    // Make sure the player UI is up to date
    refreshPlayerUi();
  }

  @Override protected void onStop() {
    super.onStop();
    // Save the playlist if applicable
    if (playlistExpandable && !Audio562249_PlaylistManager.isSavingOrExpanding(this)) {
      // Skipped while the manager is already saving or expanding.
      savePlaylist();
    }
    if (cacheTask != null) { // Stop cache task
      // Cancelling with true interrupts the sync thread, and a cancelled AsyncTask does not get
      // onPostExecute.
      cacheTask.cancel(true); cacheTask = null;
    }
    if (serviceBound || serviceBindRequested) { // Unbind audio service
      unbindService(playerConnection);
      serviceBound = false;
      serviceBindRequested = false;
    }
    unbindService(cacheConnection);
    cacheBound = false;
    // Unregister the broadcast receivers
    if (cacheReceiver != null) {
      localBroadcasts.unregisterReceiver(cacheReceiver);
      cacheReceiver = null;
    }
    if (audioServiceReceiver != null) {
      localBroadcasts.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcasts.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcasts.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // Clear view fields
    titleView = null; seekBar = null;
    // This also clears refreshAnimating, so no pending animation start survives the stop.
    stopRefreshAnimation();
  }

  @Override protected void onToolbarSwatchReady(int lightColor, int darkColor) {
    // Color the play controls bar with the light color
    if (lightColor != -1) {
      // -1 means no light swatch color, so the bar keeps its background.
      toolbarColor = lightColor;
      LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControls != null) { musicControls.setBackgroundColor(toolbarColor); }
    }
    // Use the dark color for the text and icons
    applyToolbarTheme(darkColor);
  }

  /** Don't pause our playback when the home button is pressed */
  @Override protected void onUserLeaveHint() {}

  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * Each item added here carries the playlist position as its item id and the action as its group
   * id, and onContextItemSelected reads them back that way. Nothing is added for a position that
   * isValidIndex rejects.
   */
  @Override public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) { // Make sure the position isn't bogus
      // Get the playlist item
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        // Group 6 is the track info action. Share is group 4, and the set-sound actions use the
        // SET_* constants as groups.
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title); // Default
      }
      // The player entries act on the track the service holds from this playlist
      if (audioService != null) {
        boolean current = isPlayingCurrentPlaylist() && playlist.isCurrentTrack(position) && !audioService.isStopped();
        if (!current) {
          menu.add(14, position, 0, R.string.audio_context_menu_play);
        } else if (audioService.isPaused()) {
          menu.add(15, position, 0, R.string.audio_context_menu_resume);
        }
        if (current && audioService.isPlaying()) { menu.add(16, position, 0, R.string.audio_context_menu_pause); }
        if (current) {
          menu.add(17, position, 0, R.string.audio_context_menu_stop);
          menu.add(18, position, 0, R.string.audio_context_menu_rewind);
        }
      }
      // The download entries follow the cache's state of a downloadable track
      if (item != null && item.isDownloadable()) {
        CacheItem cacheItem = (audioCacheService != null ? audioCacheService.getCacheItem(item.uri) : CacheItem.empty());
        if (cacheItem.status == CacheItem.Status.QUEUED || cacheItem.status == CacheItem.Status.DOWNLOADING) {
          menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
        } else if (cacheItem.cached) {
          menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
        } else {
          menu.add(11, position, 0, R.string.audio_context_menu_play_after_download);
          menu.add(12, position, 0, R.string.audio_context_menu_download);
        }
      }
      // Add "Set As" menu items
      if (ringtoneEnabled && hasPhone()) { menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone); }
      // The ringtone entry above also needs telephony hardware. Notification and alarm sounds are
      // offered on any device.
      if (notificationEnabled) { menu.add(SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound); }
      if (alarmEnabled) { menu.add(SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound); }
      // Add share menu
      if (shareEnabled) { menu.add(4, position, 0, R.string.audio_context_menu_share); }
    }
  }

  /** Refreshes the list of audio items and starts a pending auto-play */
  private void refreshList() {
    PlaylistAdapter adapter;
    if (recyclerView == null) { return; }
    // The adapter is created once. Later loads only swap its playlist, so the RecyclerView keeps
    // the same adapter.
    if (recyclerView.getAdapter() == null) {
      // Create a new adapter from the playlist
      adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio562249);
      recyclerView.setAdapter(adapter);
    } else { // Update the adapter data
      adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) { adapter.setPlaylist(playlist); }
    }
    // Restore position in list
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      // listIndex is written by savePlaybackState. A missing value scrolls to the top.
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) { layoutManager.scrollToPosition(listIndex); }
    }
    // Auto-play needs both a list and a bound service. Without the service, onServiceConnected
    // handles the request later.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Playback starts only when the service is stopped, or paused on another list. A paused
        // track of this list, or anything currently playing, is not interrupted.
        if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        // The request is used up even when the service was busy and nothing played.
        autoPlayTrack = -1;
      } else if (autoPlayPending) {
        boolean isOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isOurPlaylist)) {
          playTrackAt(0);
        }
      } else {
        return;
      }
      autoPlayPending = false;
    }
  }

  /** Asks the manager to start loading the playlist */
  private void loadPlaylist(long maxAgeMillis) {
    Intent intent = new Intent("ma.zakdevlo.santanaluan.musicas.Audio562249.PlaylistManager.action.LOAD", null, this, Audio562249_PlaylistManager.class);
    // The file name must match savePlaylist, expandPlaylist and the load intent built for
    // download-and-play.
    intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME", "Audio562249_playlist.json");
    // Maximum age in milliseconds. onCreate passes 0 when track info is involved.
    intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /** Asks the manager to start saving the playlist to a file */
  private void savePlaylist() {
    Intent intent = new Intent("ma.zakdevlo.santanaluan.musicas.Audio562249.PlaylistManager.action.SAVE", null, this, Audio562249_PlaylistManager.class);
    intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME", "Audio562249_playlist.json");
    // The list is handed over before the service starts, so the manager saves this instance.
    Audio562249_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /** Asks the manager to expand the playlist from the resources and save it */
  private void expandPlaylist() {
    Intent intent = new Intent("ma.zakdevlo.santanaluan.musicas.Audio562249.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio562249_PlaylistManager.class);
    // Only the name, source, modes and owner are set on the built list here. The track resource
    // ids travel in the intent.
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = "Audio562249/playlist_1002913_532887_562249";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio562249_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILES_RES_ID", R.array.Audio562249_track_files);
    intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio562249_track_titles);
    intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio562249_track_descriptions);
    intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio562249_track_types);
    intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME", "Audio562249_playlist.json");
    intent.putExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    // Start a refresh animation so the user knows we did something
    startRefreshAnimation();
  }

  /** Displays the caption text */
  private void setTrackTitle(String title) {
    // Stored even when the view is missing, so the caption survives in saved state and can be
    // shown again.
    statusText = title;
    if (titleView == null) { titleView = (TextView)findViewById(R.id.track_title); }
    if (titleView != null) { titleView.setText(title); }
  }

  /** Sets the colors of the player controls; a color of -1 resolves it from the toolbar theme */
  private void applyToolbarTheme(int color) {
    // Get the active color first
    if (color == -1) {
      // If the toolbar theme attribute is missing, the previous activeColor stays, which is
      // initially 0xdfffffff.
      int popupTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (popupTheme != 0) {
        color = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, popupTheme));
        activeColor = color;
      }
    } else {
      activeColor = color;
    }
    // Set the inactive color
    inactiveColor = activeColor;
    // The inactive color is derived from the active one. Without a theme, the two are equal.
    int popupTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (popupTheme != 0) {
      inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, popupTheme), activeColor);
    }
    // Update control icons immediately
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) { imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) { imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) { textView.setTextColor(activeColor); }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) { textView.setTextColor(activeColor); }
    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) { imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) { imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    // Shuffle and repeat start out inactive. Their indicators recolor them to match the mode.
    if (imageView != null) { imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) { imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) { textView.setTextColor(activeColor); }
  }

  private SharedPreferences getPrefs() {
    // This shared file holds the shuffle and repeat modes. The list
    // position and playback state live separately, in getPreferences().
    return(getSharedPreferences("ma.zakdevlo.santanaluan.musicas.AudioActivity", MODE_PRIVATE));
  }

  /** Returns the stored repeat mode, falling back to the playlist's or the service's */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = null;
    SharedPreferences player = getPrefs();
    if (player != null) {
      // Enum.valueOf never returns null and throws for a name that is not a RepeatMode constant.
      // The fallbacks below therefore run only when getPrefs() returns null.
      mode = Playlist.RepeatMode.valueOf(player.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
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
    return(mode);
  }

  /** Returns the stored shuffle mode, falling back to the playlist's or the service's */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = null;
    SharedPreferences player = getPrefs();
    if (player != null) {
      // Same rule as for the repeat mode: the fallbacks run only when there are no preferences.
      mode = Playlist.ShuffleMode.valueOf(player.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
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
    return(mode);
  }

  /** Set and display the new mode */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String notification) {
    if (playlist != null) {
      // Update the mode
      playlist.shuffleMode = mode;
      // Shuffling happens only when shuffle is turned on. Turning it off changes the mode but
      // keeps the current order.
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist serviceList = null;
    if (audioService != null) {
      serviceList = audioService.getPlaylist();
    }
    if (serviceList != null) {
      // Update the mode
      serviceList.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        if (playlist != null) {
          // The service list is reshuffled only when hasSameOrder reports that its order differs
          // from the activity's list. This keeps an order produced just above from being shuffled
          // twice.
          if (!serviceList.hasSameOrder(playlist)) {
            serviceList.shuffle();
          }
        } else {
          serviceList.shuffle();
        }
      }
    }
    // Update the indicator in the audio track view
    updateShuffleIndicator(mode);
    // Store the mode
    SharedPreferences player = getPrefs();
    if (player != null) {
      SharedPreferences.Editor playerEditor = player.edit();
      if (playerEditor != null) {
        playerEditor.putString("PLAYLIST_MODE", mode.name());
        // commit() writes before returning, so the stored mode is in place for the next read.
        playerEditor.commit();
      }
    }
    // Display notification if supplied
    if (notification != null && notification.length() > 0) {
      showToast(notification);
    }
  }

  /** Displays the specified order mode on the shuffle button */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      int iconID, iconColor;
      switch (mode) {
        // Icon id 0 keeps the current drawable, so only the tint changes.
        case SHUFFLE: iconID = 0; iconColor = activeColor; break; // Keeps the current icon
        default: case SEQUENTIAL: iconID = R.drawable.ic_shuffle_black_24dp; iconColor = inactiveColor; break;
      }
      if (iconID != 0) { shuffleIndicator.setImageDrawable(getResources().getDrawable(iconID)); }
      shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /** Store the specified mode then display it */
  private void setRepeatMode(Playlist.RepeatMode mode, String notification) {
    // Update the state
    if (audioService != null) {
      // The repeat mode is set on the service itself, while the shuffle mode is set on the
      // service's list.
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    // Update the indicator
    updateRepeatIndicator(mode);
    // Store the mode
    SharedPreferences player = getPrefs();
    if (player != null) {
      SharedPreferences.Editor playerEditor = player.edit();
      if (playerEditor != null) {
        playerEditor.putString("REPEAT_MODE", mode.name());
        playerEditor.commit();
      }
    }
    // Display notification if supplied
    if (notification != null && notification.length() > 0) {
      showToast(notification);
    }
  }

  /** Displays the specified repeat mode on the repeat button */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      int iconID, iconColor;
      switch (mode) {
        case ONE_TRACK: iconID = R.drawable.ic_repeat_one_black_24dp; iconColor = activeColor; break;
        case ALL_TRACKS: iconID = R.drawable.ic_repeat_black_24dp; repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary)); iconColor = activeColor; break;
        default: case OFF: iconID = R.drawable.ic_repeat_black_24dp; iconColor = inactiveColor; break;
      }
      if (iconID != 0) { repeatIndicator.setImageDrawable(getResources().getDrawable(iconID)); }
      repeatIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /** Sets the track at the specified position as a phone ringtone, notification sound, or alarm sound based on the type */
  private void setAsRingtoneOrSound(int position, int ringtoneType) {
    // Setting a sound needs mounted external storage. Otherwise a message naming the sound type is
    // shown.
    if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) { // We can read/write the media
      AudioItem audioItem = null;
      int errorMessage = 0;
      // An invalid position or a missing playlist leaves audioItem null and selects the matching
      // message.
      if (playlist != null) { audioItem = (playlist.isValidIndex(position) ? playlist.getItem(position) : null); if (audioItem == null) { errorMessage = R.string.error_could_not_get_selected_item; } } else { errorMessage = R.string.error_no_playlist; }
      if (audioItem != null) {
        if (!audioItem.streamType.isLive()) { // Not a live stream
          if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) { // No phone to ring
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.AUDIO_ITEM", audioItem);
          // playlist is non-null here, because audioItem was found in it.
          intent.putExtra("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        } else { // Show unable to set live stream
          String notification = getString(R.string.unable_to_set_live_stream, getRingtoneTypeLabel(ringtoneType));
          Toast.makeText(this, notification, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show(); // Let user know that we can't find the selected item
      }
    } else {
      // Let user know that we can't read/write the media
      String notification = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeLabel(ringtoneType));
      Toast.makeText(this, notification, Toast.LENGTH_LONG).show();
    }
  }

  /** Indicates whether or not we can write settings (always true before Android 6) */
  private boolean canWriteSettings() {
    boolean canWrite = true;
    // Before Android 6 (API 23) this permission is granted at install time.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWrite = Settings.System.canWrite(this);
    }
    return(canWrite);
  }

  /** Remembers the request and asks for the write settings permission */
  private void requestWriteSettingsAndSet(int type, int position) {
    pendingRequestCode = type;
    pendingRequestArg = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
    new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int clickID) {
      switch (clickID) {
        case DialogInterface.BUTTON_POSITIVE: { // User selected "Allow"
          Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          // The package URI opens the write-settings page for this app.
          intent.setData(Uri.parse("package:ma.zakdevlo.santanaluan.musicas"));
          startActivityForResult(intent, REQUEST_WRITE_SETTINGS_PERMISSION);
        } break;
        case DialogInterface.BUTTON_NEGATIVE: // User selected "Reject"
        default: {
          pendingRequestCode = -1;
          pendingRequestArg = -1;
        } break;
      }
    }},
    new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) { // User pressed the back button
      pendingRequestCode = -1;
      pendingRequestArg = -1;
    }});
  }

  /** Remembers the request and asks for the storage permission as needed, then sets the sound */
  private void requestStoragePermissionAndSet(int type, int position) {
    // The action and position are stored first because the answer arrives later, in
    // onRequestPermissionsResult or through the rationale dialog.
    pendingRequestCode = type;
    pendingRequestArg = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) { // The app hasn't been granted permission
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) { // Explain why we need the permission first
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int clickID) {
          switch (clickID) {
            case DialogInterface.BUTTON_POSITIVE: { // User selected "Allow"
              // pendingRequestCode holds the same value as type here, so the answer maps to the
              // right SET_* case.
              ActivityCompat.requestPermissions(Audio562249.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
            } break;
            case DialogInterface.BUTTON_NEGATIVE: // User selected "Reject"
            default: {
              pendingRequestCode = -1;
              pendingRequestArg = -1;
            } break;
          }
        }},
        new DialogInterface.OnCancelListener() { @Override public void onCancel(DialogInterface dialog) { // User pressed the back button
          pendingRequestCode = -1;
          pendingRequestArg = -1;
        }});
      } else { // Request the permission; the answer arrives in onRequestPermissionsResult
        // The SET_* type is used as the request code.
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, type);
      }
    } else { // We have permission to write to external storage
      switch (type) {
        case SET_RINGTONE:
          setAsRingtoneOrSound(position, RingtoneManager.TYPE_RINGTONE);
        break;
        case SET_NOTIFICATION:
          setAsRingtoneOrSound(position, RingtoneManager.TYPE_NOTIFICATION);
        break;
        case SET_ALARM:
          setAsRingtoneOrSound(position, RingtoneManager.TYPE_ALARM);
        break;
      }
      // Cleared after setting so a later permission result does not repeat the action.
      pendingRequestCode = -1;
      pendingRequestArg = -1;
    }
  }

  /** Indicates whether this device has phone communication hardware */
  private boolean hasPhone() {
    TelephonyManager phoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a phone. Only PHONE_TYPE_NONE means there is no
    // phone.
    return(phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /** Starts the refresh animation if possible and sets a flag to start it later if not */
  private void startRefreshAnimation() {
    // refreshAnimating true means a start is waiting for the menu item. It turns false once the
    // animation starts, so saved state only restores a pending start.
    boolean pending = false;
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
    } else { // No menu item yet; have it start up when created
      pending = true;
    }
    refreshAnimating = pending;
  }

  /** Stops the refresh animation if possible and resets the start flag */
  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) { MenuItemCompat.setActionView(refreshMenuItem, null); }
    refreshAnimating = false;
  }

  /** Enables and updates the seek bar and time fields based on our connection and playback state */
  private void refreshPlayerUi() {
    // The seek bar is looked up on every call, because onStop clears it.
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      // The controls are live only when the service plays this activity's list. Otherwise
      // everything resets to 0:00 and no track.
      if (audioService != null && isPlayingCurrentPlaylist()) { // We are connected to the service
        seekBar.setEnabled(true);
        // Set track information if we have a track
        boolean hasTrack = audioService.hasTrack();
        if (hasTrack) {
          seekBar.setMax(audioService.getDuration());
          // Set track title
          if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) { setTrackTitle(audioService.getNowPlayingText()); }
          int playPosition = audioService.getPosition();
          // -1 means playback has not started yet.
          if (playPosition != -1) { // Already playing
            seekBar.setProgress(playPosition);
            String currentTime = TimeFormatter.format(playPosition);
            setCurrentTimeText(currentTime);
          } else { // Haven't started playing so no position
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }
          int duration = audioService.getDuration();
          String totalTime = (duration != -1 ? TimeFormatter.format(duration) : "0:00");
          setTotalTimeText(totalTime);
          if (audioService.isPlaying()) { // Playing - start updater
            // Starts the once-a-second updater, which reschedules itself while playing.
            seekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          seekBar.setProgress(0);
        }
        // Listen for seeks
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() { @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // Only user drags seek. setProgress calls from code report fromUser as false and are
          // ignored here.
          if (fromUser && audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              audioService.seekTo(progress);
            }
            // The time label follows the drag even when the service plays another list.
            setCurrentTimeText(TimeFormatter.format(progress));
          }
        }
        @Override public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override public void onStopTrackingTouch(SeekBar seekBar) {}});
        // Look at current state to see which buttons should be displayed
        boolean servicePlaying = audioService.isPlaying();
        updatePlayPauseButtons(servicePlaying);
      } else { // We are not connected to the service
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
      }
    }
  }

  /** Starts blinking the current time while paused */
  private void startBlinking() {
    if (blinkTimer != null) {
      blinkTimer.start();
    }
  }

  /** Stops blinking and leaves the current time visible */
  private void stopBlinking() {
    if (blinkTimer != null && currentTimeView != null) {
      blinkTimer.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /** Updates the seek bar and current time once a second while playing */
  private Runnable progressUpdater = new Runnable() { @Override public final void run() {
    // The loop ends once the service is gone or onStop clears seekBar. Otherwise it reposts itself
    // every 1000 ms while playing.
    if (audioService != null) {
      if (seekBar != null) {
        int seekPosition = audioService.getPosition();
        String currentTime;
        if (seekPosition != -1) {
          seekBar.setProgress(seekPosition);
          currentTime = TimeFormatter.format(seekPosition);
          setCurrentTimeText(currentTime);
        } else {
          seekBar.setProgress(seekPosition);
          currentTime = "0:00";
          setCurrentTimeText(currentTime);
        }
        if (audioService.isPlaying()) { // As long as we're playing, keep updating
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  }};

  /** Sets the total time text */
  private void setTotalTimeText(String time) {
    if (totalTimeView == null) { totalTimeView = (TextView)findViewById(R.id.time_total); }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /** Sets the current time text */
  private void setCurrentTimeText(String time) {
    if (currentTimeView == null) { currentTimeView = (TextView)findViewById(R.id.time_current); }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void updatePlayPauseButtons(boolean servicePlaying) {
    // Pause shows only when the service is playing this activity's list.
    boolean buttonsPlaying = servicePlaying && isPlayingCurrentPlaylist();
    if (playButton == null) { playButton = (ImageButton)Audio562249.this.findViewById(R.id.play); }
    if (playButton != null) {
      if (buttonsPlaying) { // We are playing
        playButton.setVisibility(View.GONE);
      } else { // We are paused or stopped
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) { pauseButton = (ImageButton)Audio562249.this.findViewById(R.id.pause); }
    if (pauseButton != null) {
      if (buttonsPlaying) { // We are playing
        pauseButton.setVisibility(View.VISIBLE);
      } else { // We are paused or stopped
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /** Saves the list position and the playlist state to the activity preferences */
  private void savePlaybackState() {
    if (layoutManager != null) {
      // The first completely visible row is saved. NO_POSITION, when no row is fully visible,
      // becomes 0.
      int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (firstVisiblePosition == RecyclerView.NO_POSITION) { firstVisiblePosition = 0; }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", firstVisiblePosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /** Indicates whether or not the service is playing this activity's playlist */
  private boolean isPlayingCurrentPlaylist() {
    return(audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
  }

  /** Hands a newly loaded playlist to the service, keeping the current track where possible */
  private void syncServicePlaylist(Playlist newPlaylist) {
    // Nothing happens unless the service is bound and a new list was supplied. If the service has
    // no list yet, the new one is handed over without mapping a current track.
    if (audioService != null && newPlaylist != null) {
      Playlist currentPlaylist = audioService.getPlaylist();
      if (currentPlaylist != null) {
        Playlist.prepareMerge();
        // The track mapping runs only when isSameList reports that the service's list differs from
        // the activity's current list. Otherwise the new list just takes over the player state.
        if (!currentPlaylist.isEqualTo(playlist)) {
          if (!currentPlaylist.isSameAs(newPlaylist)) { return; } // Service is playing another playlist
          // Map the current track to the new playlist if possible
          int currentIndex = currentPlaylist.getCurrentIndex();
          // The service's stored index is kept only if it points at the item the service reports
          // as current. Otherwise the track is looked up in the new list, first by item and then
          // by URL. Example: a track at index 3 that moved to position 5 in the refreshed list
          // gives 5 from indexOfItem.
          if (currentIndex == -1 || !AudioItem.sameTrack(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              currentIndex = newPlaylist.indexOf(currentTrack);
              if (currentIndex == -1) { currentIndex = newPlaylist.indexOfUri(currentTrack.uri); }
            } else {
              currentIndex = -1;
            }
          }
          // An index of -1 or one out of range leaves the new list's own current index untouched.
          if (newPlaylist.isValidIndex(currentIndex)) { newPlaylist.setCurrentIndex(currentIndex); }
        }
        // Copied so the new list reports the same playback state as the service.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.startPosition = 0;
    }
  }

  /** Receives asynchronous updates from our audio service */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // Every action, including errors, is ignored while the service plays another list.
      if (!isPlayingCurrentPlaylist()) { return; } // This broadcast is for another playlist
      if ("ma.zakdevlo.santanaluan.musicas.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.STATE");
        intent.getIntExtra("ma.zakdevlo.santanaluan.musicas.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or not a PlaybackState name.
        switch (AudioService.PlaybackState.valueOf(state)) {
          case Preparing: { // Service is buffering file
            if (audioService != null) { setTrackTitle(audioService.getNowPlayingText()); }
            // Pause is shown while preparing, because playback is about to start.
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) { seekBar.setProgress(0); } // Reset the progress bar to the beginning
            setCurrentTimeText("0:00");
          } break;
          case Stopped: {
            if (seekBar == null) { seekBar = (SeekBar)findViewById(R.id.seekbar); }
            if (seekBar != null) { seekBar.setProgress(0); }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // Blank out the track name if one was being displayed
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) { setTrackTitle(""); }
          } break;
          case Playing: {
            refreshPlayerUi(); // Restarts the seek bar updater
            updatePlayPauseButtons(true);
            stopBlinking();
          } break;
          case Paused: {
            updatePlayPauseButtons(false);
            startBlinking();
          } break;
          default: break;
        }
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
      } else if ("ma.zakdevlo.santanaluan.musicas.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int seekPosition = intent.getIntExtra("ma.zakdevlo.santanaluan.musicas.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          String currentTime = TimeFormatter.format(seekPosition);
          setCurrentTimeText(currentTime);
        }
      } else if ("ma.zakdevlo.santanaluan.musicas.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no_track placeholder. When the service is stopped, a real
        // caption is blanked instead of updated.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) { text = ""; }
        }
        setTrackTitle(text);
      } else if ("ma.zakdevlo.santanaluan.musicas.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do
      } else if ("ma.zakdevlo.santanaluan.musicas.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /** Handles notifications from the cache service */
  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      syncCache();
    }
  }

  /** Reconciles the cache entries of the playlist with their files and the player, replacing a sync that still runs */
  private void syncCache() {
    if (cacheTask != null) { cacheTask.cancel(true); }
    cacheTask = new CacheSyncTask();
    cacheTask.activity = this;
    cacheTask.execute();
  }

  /** Handles results from the ringtone service */
  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      if ("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("ma.zakdevlo.santanaluan.musicas.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /** Handles playlist manager callbacks */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      final String action = intent.getAction();
      // For a loaded list, replacing is worked out before this.playlist is swapped below. It is
      // true when the service is bound and either has no playlist or is already playing the list
      // this activity showed until now. A service busy with another list is left alone. With no
      // bound service it is false, so the later use of audioService inside the if is never
      // reached.
      if ("ma.zakdevlo.santanaluan.musicas.Audio562249.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Replace the service's playlist only if it has none or already plays ours
        boolean replacing = !(Audio562249.this.audioService == null || (Audio562249.this.audioService.getPlaylist() != null && !Audio562249.this.audioService.getPlaylist().isSameAs(Audio562249.this.playlist)));
        Playlist.RepeatMode repeatMode = Audio562249.this.getRepeatMode(); Playlist.ShuffleMode shuffleMode = Audio562249.this.getShuffleMode(); Playlist playlistItems = Audio562249_PlaylistManager.getCurrentPlaylist();
        if (playlistItems != null) {
          // The stored modes override the ones saved in the loaded list.
          Audio562249.this.playlist = playlistItems; Audio562249.this.playlist.repeatMode = repeatMode; Audio562249.this.playlist.shuffleMode = shuffleMode;
          // Runs before refreshList so the service's copy keeps its current track while the list
          // is swapped.
          syncServicePlaylist(Audio562249.this.playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          // Written back so the file matches the modes just applied.
          savePlaylist();
          if (replacing) {
            Audio562249.this.audioService.setPlaylist(Audio562249.this.playlist);
            Audio562249.this.audioService.startPosition = 0;
          }
          refreshPlayerUi();
          if (Audio562249.this.audioService != null && isPlayingCurrentPlaylist() && Audio562249.this.audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      } else if ("ma.zakdevlo.santanaluan.musicas.Audio562249.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // A list that could not be loaded is rebuilt from the resources.
        expandPlaylist();
      } else if ("ma.zakdevlo.santanaluan.musicas.Audio562249.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Replace the service's playlist only if it has none or already plays ours
        boolean replacing = !(Audio562249.this.audioService == null || (Audio562249.this.audioService.getPlaylist() != null && !Audio562249.this.audioService.getPlaylist().isSameAs(Audio562249.this.playlist)));
        // As for PLAYLIST_LOADED, replacing reflects the previous playlist. Unlike there, the list
        // is not saved again here, and the animation stops even when no list arrived.
        Playlist.RepeatMode repeatMode = Audio562249.this.getRepeatMode(); Playlist.ShuffleMode shuffleMode = Audio562249.this.getShuffleMode(); Playlist playlistItems = Audio562249_PlaylistManager.getCurrentPlaylist();
        if (playlistItems != null) {
          Audio562249.this.playlist = playlistItems; Audio562249.this.playlist.repeatMode = repeatMode; Audio562249.this.playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(Audio562249.this.playlist);
          refreshList();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());
          if (replacing) {
            Audio562249.this.audioService.setPlaylist(Audio562249.this.playlist);
            Audio562249.this.audioService.startPosition = 0;
          }
        }
        // Stop the loading/expanding animation
        stopRefreshAnimation();
      } else if ("ma.zakdevlo.santanaluan.musicas.Audio562249.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // No action required
      } else if ("ma.zakdevlo.santanaluan.musicas.Audio562249.PlaylistManager.broadcast.ERROR".equals(action)) {
        String state = intent.getStringExtra("ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.STATUS");
        if (state != null) {
          // valueOf throws for a name that is not a PlaylistStatus. Load and save errors change
          // nothing; an expansion that failed or was cancelled stops the animation.
          switch (PlaylistStatus.valueOf(state)) {
            case ERROR_SAVING:
            case ERROR_LOADING: {
            } break;
            case CANCELLED_EXPANDING:
            case ERROR_EXPANDING: {
              stopRefreshAnimation();
            } break;
          }
        }
      }
    }
  }

  /** Checks the cache in the background to keep item flags and statuses in sync with the files and the player */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Must be set before execute(), because doInBackground reads the activity's fields from the
     * background thread.
     */
    Audio562249 activity;

    @Override protected final Object doInBackground(Object[] params) {
      boolean changed = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // With caching disallowed, no file counts as present. Every cached flag is then cleared,
        // and DOWNLOADED entries drop to NONE.
        boolean cacheAllowed = NetworkChecker.isCachingAllowed();
        boolean queueAllowed = NetworkChecker.isDownloadAllowed();
        if (activity.audioService != null) {
          boolean ourList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service plays another list, a placeholder stands in for the current item, and
          // the ourList checks below keep every row from being marked as playing.
          AudioItem nowPlaying = (ourList ? activity.audioService.getCurrentItem() : AudioItem.empty());
          for (int itemCount = activity.playlist.size(), i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              boolean playing = audioItem.isSameAs(nowPlaying);
              // Check download/streaming status
              if (activity.audioCacheService.isTracked(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                // A cached flag whose file is gone is cleared.
                if (cacheItem.cached) {
                  // Clear cache flag if the file is gone
                  boolean looksCached = (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                  if (!looksCached) { activity.audioCacheService.setItemFlag(url, false); changed = true; }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  // A DOWNLOADED entry becomes cached when its file exists. Otherwise it is reset
                  // to NONE.
                  boolean looksCached = (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                  if (looksCached) { activity.audioCacheService.setItemFlag(url, true); } else { activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE); }
                  changed = true;
                }
                CacheItem.Status status = cacheItem.status;
                if (queueAllowed && status == CacheItem.Status.QUEUED) { // Start queued downloads
                  if (audioItem.isDownloadable() && !audioItem.streamType.isLive()) { activity.audioCacheService.downloadAudio(audioItem.uri); }
                } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING) && (!ourList || !playing)) { // Item isn't actually playing
                  // Rows still marked as playing or streaming that are not current in the service
                  // are set to STOPPED.
                  activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                  changed = true;
                }
              }
              // Set the status of the item that's playing
              if (ourList && playing) {
                if (activity.audioService.isPlaying()) {
                  // The current row gets STREAMING or PLAYING depending on how the service is
                  // reading it, or PAUSED. A stopped service leaves the status unchanged.
                  activity.audioCacheService.setItemStatus(url, (activity.audioService.isStreaming() ? CacheItem.Status.STREAMING : CacheItem.Status.PLAYING));
                  changed = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemStatus(url, CacheItem.Status.PAUSED);
                  changed = true;
                }
              }
            }
          }
        } else { // No player; only check the cached files
          // Without a bound player only the file checks run. Queued downloads and play statuses
          // stay untouched.
          for (int itemCount = activity.playlist.size(), i = 0; i < itemCount && !isCancelled(); i++) {
            AudioItem audioItem = activity.playlist.getItem(i);
            if (audioItem != null) {
              String url = audioItem.uri;
              if (activity.audioCacheService.isTracked(url)) {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                if (cacheItem.cached) {
                  boolean looksCached = (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                  if (!looksCached) { activity.audioCacheService.setItemFlag(url, false); changed = true; }
                } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                  boolean looksCached = (cacheAllowed && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists());
                  if (looksCached) { activity.audioCacheService.setItemFlag(url, true); } else { activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE); }
                  changed = true;
                }
              }
            }
          }
        }
      }
      // The Boolean tells onPostExecute whether the rows need redrawing.
      return(changed);
    }

    /** Refreshes the list if anything changed. Runs on the UI thread. */
    @Override protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // A cancelled task or an unchanged cache causes no redraw.
      if (!isCancelled() && changed && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) { adapter.notifyDataSetChanged(); }
      }
    }

    @Override protected final void onCancelled() {
    }
  }
}
