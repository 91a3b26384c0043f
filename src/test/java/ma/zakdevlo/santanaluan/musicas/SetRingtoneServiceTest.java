/*
 * Checks SetRingtoneService's handling of a request to set an item as the notification sound.
 * Before each test, external storage is mounted and a local receiver records RINGTONE_SET and
 * ERROR broadcasts by their short names. setNotificationSound runs the service's handler directly
 * and then idles the main looper, so broadcasts and toasts are in place before the checks run.
 */
package ma.zakdevlo.santanaluan.musicas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

	private static final String P = "ma.zakdevlo.santanaluan.musicas.SetRingtoneService.";

	private final Context context = RuntimeEnvironment.getApplication();
	private final List<String> received = new ArrayList<>();

	@Before
	public void listen() {
		// Each test starts with storage mounted; the error case unmounts it partway through.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
		filter.addAction(P + "ERROR");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(final Context c, final Intent intent) {
				// Removing P leaves "RINGTONE_SET" or "ERROR".
				received.add(intent.getAction().substring(P.length()));
			}
		}, filter);
	}

	/** Sets the item as the notification sound, as the activities ask for it. */
	private void setNotificationSound(final AudioItem item) {
		final Intent intent = new Intent(context, SetRingtoneService.class);
		intent.putExtra(P + "AUDIO_ITEM", item);
		intent.putExtra(P + "AUDIO_FOLDER", "Audio562247/playlist_1002913_532887_562247");
		intent.putExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
		// onHandleIntent is called directly on this thread, so the work is done when the call
		// returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
		// Local broadcasts and toasts are delivered on the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void anAssetBecomesTheDefaultNotificationSound() throws Exception {
		setNotificationSound(new AudioItem("chime.wav", "Chime", null, AudioItem.StreamType.ASSET));

		final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION);
		assertNotNull(sound);
		// The asset's bytes are counted one by one through the content resolver from the new
		// default URI.
		try (InputStream in = context.getContentResolver().openInputStream(sound)) {
			int length = 0;
			while (in.read() != -1) {
				length++;
			}
			assertEquals(4044, length);
		}
		try (Cursor row = context.getContentResolver().query(sound, new String[] {MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
				MediaStore.MediaColumns.RELATIVE_PATH}, null, null, null)) {
			assertTrue(row.moveToFirst());
			// The new row is marked as a notification and stored under the notifications
			// directory.
			assertEquals(1, row.getInt(0));
			assertTrue(row.getString(1).startsWith(Environment.DIRECTORY_NOTIFICATIONS));
		}
		assertEquals("[RINGTONE_SET]", received.toString());
		assertEquals("Chime is now the default sound", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aLiveStreamAnUndownloadedTrackOrNoStorageEndsInAnErrorWithItsOwnToast() {
		// The three requests fail for different reasons: a SHOUTCAST stream, a FILE item given
		// only by its URL, and an asset with storage removed.
		setNotificationSound(new AudioItem("http://127.0.0.1:8421/live", "Live", null, AudioItem.StreamType.SHOUTCAST));
		setNotificationSound(new AudioItem("http://127.0.0.1:8421/audio/a.mp3", "A", null, AudioItem.StreamType.FILE));
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		setNotificationSound(new AudioItem("chime.wav", "Chime", null, AudioItem.StreamType.ASSET));

		// None of them sets a default, and each sends its own ERROR broadcast.
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION));
		assertEquals("[ERROR, ERROR, ERROR]", received.toString());
		assertEquals("Unable to set this track as the sound", ShadowToast.getTextOfLatestToast());
	}
}
