/*
 * Robolectric tests of the Audio564663 screen, launched through ScreenRig and waited on until its
 * four rows load. The tests cover what this screen does differently from Audio562247: playback
 * started by a launch extra, an info dialog for an asset across a turn, and the notification-sound
 * permission flow. They also check that modes set here carry over to Audio562247. One test
 * destroys and rebuilds the screen itself, which is why close checks before tearing it down.
 */
package ma.zakdevlo.santanaluan.musicas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The jobs this screen does otherwise than Audio562247, whose test covers the ones they share.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio564663Test {

	private ScreenRig rig;
	private ActivityController<Audio564663> controller;
	private Audio564663 screen;

	@Before
	public void open() throws Exception {
		rig = new ScreenRig();
		controller = rig.launch(Audio564663.class);
		screen = controller.get();
		assertTrue(rig.runUntil(() -> ScreenRig.rows(screen) == 4, 20000));
	}

	@After
	public void close() {
		// A test may already have destroyed its screen; tearing down only a live one keeps destroy
		// from running twice before the rig is released.
		if (!screen.isDestroyed()) {
			controller.pause().stop().destroy();
		}
		rig.close();
	}

	private AudioService player() {
		return rig.service(AudioService.class);
	}

	@Test
	public void opensWithItsTitleAndItsPodcastExpanded() {
		assertEquals("Podcast", ((AppCompatActivity) screen).getSupportActionBar().getTitle());
		final String[] titles = {"Opening", "Evening", "Episode 1", "Episode 2"};
		for (int i = 0; i < titles.length; i++) {
			assertEquals(titles[i], ((TextView) rig.row(screen, i).findViewById(R.id.row_title)).getText().toString());
		}
	}

	@Test
	public void aTrackAskedForAtLaunchPlaysWhenThePlayerIsIdle() throws Exception {
		// The first screen is destroyed so that a fresh one starts from a launcher intent carrying
		// AutoPlayTrack 1.
		controller.pause().stop().destroy();
		final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
			.setClass(rig.app, Audio564663.class).putExtra("AutoPlayTrack", 1);
		// setup() runs the whole start; with the player idle, the extra plays row 1, Evening,
		// without any click.
		controller = Robolectric.buildActivity(Audio564663.class, launch).setup();
		screen = controller.get();
		assertTrue(rig.runUntil(() -> player().isPlaying(), 20000));
		assertEquals("Evening", player().getCurrentItem().title);
	}

	@Test
	public void theInfoOfAnAssetAskedForBeforeTurningShowsWhileTheListLoadsAgain() throws Exception {
		screen = rig.turnWhileAnAssetsInfoIsRead(controller, 0);
		assertTrue(rig.runUntil(() -> screen.showingTrackInfo, 5000));
		assertEquals("Opening", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title_text)).getText().toString());
	}

	@Test
	public void aNotificationSoundAsksThisAppsSettingsScreenAndIsSet() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		final AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
		// Refusing the op makes the screen first ask for the settings grant.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
		rig.choose(screen, 0, R.string.audio_context_menu_notification_sound);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		rig.advance(0);
		final Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
		// Unlike the ringtone flow on Audio562247, this settings intent carries the app's own
		// package as its data.
		assertEquals("package:ma.zakdevlo.santanaluan.musicas", settings.getDataString());

		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// Allowing the op and returning OK leads on to the storage request, which the test grants
		// by calling onRequestPermissionsResult directly.
		shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
		final String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		shadowOf(screen.getApplication()).grantPermissions(storage);
		screen.onRequestPermissionsResult(shadowOf(screen).getLastRequestedPermission().requestCode, storage,
			new int[]{PackageManager.PERMISSION_GRANTED});
		// Success shows as a default notification sound being set.
		assertTrue(rig.runUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(screen, RingtoneManager.TYPE_NOTIFICATION) != null, 5000));
	}

	@Test
	public void shuffleAndRepeatSetHereHoldOnTheOtherScreens() throws Exception {
		// Shuffle on and one-track repeat set here must show as checked in the toolbar menu of
		// Audio562247 once its list has loaded.
		screen.findViewById(R.id.indicator_shuffle).performClick();
		screen.findViewById(R.id.indicator_repeat).performClick();
		final Activity other = rig.launch(Audio562247.class).get();
		assertTrue(rig.runUntil(() -> ScreenRig.rows(other) == 5, 20000));
		final Menu menu = ((Toolbar) other.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
	}
}
