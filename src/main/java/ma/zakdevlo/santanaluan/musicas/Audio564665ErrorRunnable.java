/*
 * Runnable that closes the getting-track-info dialog on its Audio564665 and shows the
 * unable_to_get_track_info text as a long toast, using the owner as Context.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.widget.Toast;

final class Audio564665ErrorRunnable implements Runnable {
	final Audio564665 owner;

	Audio564665ErrorRunnable(Audio564665 hostActivity) {
		owner = hostActivity;
	}

	@Override
	public final void run() {
		owner.removeDialog(Audio564665.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
