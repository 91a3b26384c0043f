/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. The current playlist lives in a static field, so
 * it outlives any one service instance; expand and save both read it, which means a load (or
 * setLoadedPlaylist) must come first. Every status change is also written to a private
 * SharedPreferences entry, which readStatus and its helpers read from any component. Cancel
 * intents are handled on the main thread in onStartCommand, which sets flags and cancels the
 * current loader or expander, and onHandleIntent checks these flags.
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
 * 播放列表管理器，负责加载、扩展和保存播放列表。
 */
public class Audio564663_PlaylistManager extends IntentService {

	/**
	 * The action and broadcast names share the prefix returned by getIntentPrefix; the extras
	 * below use a different prefix.
	 */
	private static final String ACTION_LOAD = "ma.zakdevlo.santanaluan.musicas.Audio564663.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = "ma.zakdevlo.santanaluan.musicas.Audio564663.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = "ma.zakdevlo.santanaluan.musicas.Audio564663.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = "ma.zakdevlo.santanaluan.musicas.Audio564663.PlaylistManager.action.CANCEL";
	private static final String ACTION_BROADCAST_PLAYLIST_LOADED = "ma.zakdevlo.santanaluan.musicas.Audio564663.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "ma.zakdevlo.santanaluan.musicas.Audio564663.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "ma.zakdevlo.santanaluan.musicas.Audio564663.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ACTION_BROADCAST_PLAYLIST_SAVED = "ma.zakdevlo.santanaluan.musicas.Audio564663.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String ACTION_BROADCAST_PLAYLIST_ERROR = "ma.zakdevlo.santanaluan.musicas.Audio564663.PlaylistManager.broadcast.ERROR";
	private static final String CATEGORY_DEFAULT = Intent.CATEGORY_DEFAULT;
	private static final String EXTRA_FILENAME = "ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = "ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID = "ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "ma.zakdevlo.santanaluan.musicas.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because onHandleIntent writes these on the worker thread while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set only in onStartCommand and never cleared here, so it stays true for the rest of this
	 * instance's life.
	 */
	private volatile boolean cancelRequested;
	private LocalBroadcastManager broadcaster;

	/**
	 * Static so the playlist survives after the service stops itself at the end of its queue.
	 */
	private static Playlist loadedPlaylist;

	/**
	 * 加载播放列表
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Returns a playlist only when the loader finishes without being cancelled or failing and
		// the file passes the age check; every other path returns null, with the reason left in
		// status.
		Playlist playlist = null;
		// Kept in the field so onStartCommand and onDestroy can cancel it from the main thread
		// during load.
		this.playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// Taken before load, so the time spent loading does not count toward the
				// playlist's age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// If the loader is cancelled, null is returned and the status stays LOADING; an
				// invalid file gives ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long playlistAge = now - playlistLoader.timestamp;
					// A maxAge of 0 skips the check. With a one-day max (86,400,000 ms), a
					// timestamp two days old gives an age of 172,800,000, so the status is STALE
					// and null is returned; a timestamp in the future gives a negative age and is
					// also STALE.
					if (maxAgeMilliSecs > 0 && (playlistAge < 0 || playlistAge > maxAgeMilliSecs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = playlistLoader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent stores the playlist and
						// broadcasts it.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	public Audio564663_PlaylistManager() {
		super("Audio564663_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component means only this service receives the intent.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio564663_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 最大年龄为 0 表示不检查播放列表是否过期
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getIntentPrefix() {
		return "ma.zakdevlo.santanaluan.musicas.Audio564663.PlaylistManager.";
	}

	/**
	 * Works across instances and threads because it reads only the value that setStatus committed.
	 * Enum.valueOf throws if the stored string is not a constant name; setStatus stores only
	 * name().
	 */
	static PlaylistStatus readStatus(ContextWrapper ctxWrap) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = ctxWrap.getSharedPreferences("ma.zakdevlo.santanaluan.musicas.Audio564663.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null && sp.contains("STATUS")) {
			status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static boolean isExpanding(ContextWrapper ctxWrap) {
		return readStatus(ctxWrap) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper ctxWrap) {
		PlaylistStatus status = readStatus(ctxWrap);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper ctxWrap) {
		PlaylistStatus status = readStatus(ctxWrap);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// 列表加载程序/扩展程序在处理意图时创建，这里只创建本地广播器

		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// 如果不在保存，则取消加载程序
		if (status != PlaylistStatus.SAVING) {
			// savePlaylist reuses playlistLoader, so while SAVING this leaves the saving loader to
			// finish.
			if (playlistLoader != null) {
				if (playlistLoader.isPending() || playlistLoader.isRunning()) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
			}
		}
		// 取消扩充器
		if (playlistExpander != null) {
			if (playlistExpander.isPending() || playlistExpander.isRunning()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * The field is updated first so broadcastError reads the new value. commit() writes
	 * synchronously, so readStatus sees the change before any broadcast that follows.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sp = this.getSharedPreferences(
				"ma.zakdevlo.santanaluan.musicas.Audio564663.PlaylistManager", Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();

		if (ACTION_LOAD.equals(action)) {
			// LOADING is committed before the filename check, so pollers see it even for an
			// invalid request.
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing extra defaults to one day. createLoadIntent always passes 0.
			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

			/*
			 * 文件名为空时无法加载
			 */
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);

			// Cancellation can show up in three places: the flag, the loader's cancel mode, or an
			// expander left over from an earlier request. A hit on any of them discards the
			// result.
			if (!cancelRequested
					&& (playlistLoader == null || !playlistLoader.isCancelled())
					&& (playlistExpander == null || !playlistExpander.isCancelled())) {
				// 加载结果；如果加载/扩展被取消，则忽略结果
				if (playlist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(CATEGORY_DEFAULT);
					// Stored before sending, so receivers that call getLoadedPlaylist get the new
					// playlist.
					Audio564663_PlaylistManager.setLoadedPlaylist(playlist);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(broadcastIntent);
				} else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(CATEGORY_DEFAULT);
					// Here the status is STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
				}
			} else {
				// A cancelled load reports an error broadcast carrying CANCELLED_LOADING, not
				// NOT_LOADED.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			}

		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion adds tracks to the playlist already held in the static field.
			Playlist original = Audio564663_PlaylistManager.getLoadedPlaylist();
			if (original == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			{
				// A missing extra leaves the ID at 0. Resources.getStringArray throws
				// NotFoundException for an ID it cannot find, so the caller must supply all four.
				int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				Playlist expandedPlaylist = null;
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// 是否在扩展后保存播放列表
				boolean save = ((!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				if (cancelRequested) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else if (original != null) {
					Resources r = this.getResources();
					if (r != null) {
						// 创建扩展程序
						playlistExpander = new Playlist.PlaylistExpander(original.id, original.title);
						if (playlistExpander != null) {
							String[] files, titles, desc, trackTypes;
							files = r.getStringArray(filesResID);
							titles = r.getStringArray(titlesResID);
							desc = r.getStringArray(descResID);
							trackTypes = r.getStringArray(trackTypesResID);
							// Copies the original's metadata so the built playlist keeps it. The
							// id and title were given to the constructor.
							playlistExpander.description = original.description;
							playlistExpander.ownerClassName = original.ownerClassName;
							playlistExpander.version = original.version;
							playlistExpander.author = original.author;
							playlistExpander.updateTime = original.updateTime;
							expandedPlaylist = playlistExpander.addTracks(files, titles, desc,
									trackTypes).build();
						}
					}
				}
				// Use playlistExpander.isCancelled() to check for cancellation since it
				// may
				// have finished
				// expanding before it was cancelled
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
				} else if (expandedPlaylist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService hears about the expansion before the static playlist is
					// replaced and the broadcast goes out.
					AudioService.onPlaylistExpanded(expandedPlaylist);
					if (expandedPlaylist != null) {
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						broadcastIntent.addCategory(CATEGORY_DEFAULT);
						Audio564663_PlaylistManager.setLoadedPlaylist(expandedPlaylist);
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(broadcastIntent);
					}
					if (save) {
						// Runs after the EXPANDED broadcast, so listeners see EXPANDED, then
						// SAVING, then SAVED or ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, original.id);
				}
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// If nothing is loaded, the null playlist makes savePlaylist report ERROR_SAVING.
			savePlaylist(Audio564663_PlaylistManager.getLoadedPlaylist(), filename);
			return;
		} else if (ACTION_CANCEL.equals(action)) {
			// 应该首先捕获Intent在 onStartCommand()中，意图在那里有效
			return;
		}

	}

	static void setLoadedPlaylist(Playlist p) {
		loadedPlaylist = p;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	/**
	 * 广播错误，附带当前状态以及文件名和播放列表ID（如有）
	 */
	private void broadcastError(String filename, String playlistId) {
		// Sends whatever status is current, so callers set the status first.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_ERROR);
		broadcastIntent.addCategory(CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(broadcastIntent);
	}

	/**
	 * 将播放列表保存到指定文件
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips straight to the ERROR_SAVING path at
		// the end.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// This replaces the field, so a cancel or onDestroy from now on sees this saving
			// loader.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(broadcastIntent);
					// The return skips the error reporting below, which is reached only after the
					// guard fails or save throws.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect even while the
	 * worker is busy with an earlier intent. super is still called; if the cancel intent reaches
	 * onHandleIntent, its branch there does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// 如果是取消Intent，取消展开/加载并停止此服务；
		// 之后仍调用超类版本
		if (intent != null) {
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelRequested = true;
				if (playlistLoader != null) {
					playlistLoader.cancelMode = Playlist.PlaylistLoader.CancelMode.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
