/*
 * Handles each request on the IntentService worker thread. onHandleIntent reads the track, folder
 * and sound-type extras, and addSound copies the audio into a new MediaStore entry. The content
 * Uri it returns becomes the system default for that type. Whatever happens, one local broadcast
 * and one toast report success or failure. The toast is posted to a Handler on the main looper,
 * because the worker thread has no looper of its own.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies it into the public
 * Ringtones, Notifications or Alarms folder, adds it to the MediaStore with the matching flag and
 * sets it as the default of that type. It answers with a local broadcast and with a toast of its
 * own, since the activities' receivers show nothing.
 */
public class SetRingtoneService extends IntentService {

	private static final String PREFIX = "ma.zakdevlo.santanaluan.musicas.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	private final Handler handler = new Handler(Looper.getMainLooper());

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	/**
	 * A live stream has no file to copy, and a remote track must have been downloaded; both, and
	 * missing storage, end in ERROR.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		// A null intent or a missing item leaves item null, which leads straight to the error
		// broadcast.
		final AudioItem item = (intent != null ? (AudioItem) intent.getParcelableExtra(EXTRA_AUDIO_ITEM) : null);
		boolean set = false;
		if (item != null && !item.streamType.isLive()
				&& Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			// Without the extra, the sound is set as the ringtone.
			final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			try {
				final Uri uri = addSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
				if (uri != null) {
					// A SecurityException from this call is a RuntimeException, so it is caught
					// below and reported as an error.
					RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
					set = true;
				}
			} catch (final IOException | RuntimeException e) {
				e.printStackTrace();
			}
		}

		// Sent on every path, including the early ones, so a waiting screen always gets an answer.
		final Intent broadcast = new Intent(set ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
		// title(item) is reached only when set is true, so item is non-null at that point.
		final String text = (set ? getString(R.string.sound_set, title(item)) : getString(R.string.unable_to_set_sound));
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(SetRingtoneService.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Adds the track to the MediaStore as a sound of the type, in the public Ringtones,
	 * Notifications or Alarms folder, and copies the asset, or the remote track's downloaded
	 * file, into it. Before Android 10 the entry names the file's path; from 10 on the MediaStore
	 * places the file itself.
	 */
	private Uri addSound(final AudioItem item, final String folder, final int type) throws IOException {
		// Any type other than notification or alarm goes to the Ringtones folder.
		final String directory = (type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
			: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES);
		// The name is the uri's last path segment, so "a/b/song.mp3" gives "song.mp3". It names
		// the copy and supplies the extension for the MIME lookup.
		final String name = Uri.parse(item.uri).getLastPathSegment();
		final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
		final ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, title(item));
		values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
		// For each of the three known types exactly one flag is true; for any other type all three
		// are false.
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
			values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
		} else {
			final File dir = Environment.getExternalStoragePublicDirectory(directory);
			// The result of mkdirs is ignored, since it is also false when the folder already
			// exists.
			dir.mkdirs();
			values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
		}

		// The source is opened before the insert, so a missing asset or download fails without
		// creating a MediaStore entry.
		final InputStream in = (item.isAsset() ? getAssets().open(AudioService.getAssetPath(folder, item.uri))
			: new FileInputStream(AudioService.getRemoteSource(item)));
		try {
			// A null Uri means the insert failed; it is returned as is, and onHandleIntent then
			// reports an error.
			final Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri != null) {
				// The stream writes into the file that the new MediaStore entry points to.
				final OutputStream out = getContentResolver().openOutputStream(uri);
				try {
					final byte[] buffer = new byte[8192];
					for (int n; (n = in.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
				}
			}
			return uri;
		} finally {
			in.close();
		}
	}

	private static String title(final AudioItem item) {
		// A null or empty title falls back to the track's uri.
		return (item.title != null && item.title.length() > 0 ? item.title : item.uri);
	}
}
