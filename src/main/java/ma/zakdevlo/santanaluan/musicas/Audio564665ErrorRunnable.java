package ma.zakdevlo.santanaluan.musicas;

import android.widget.Toast;

final class Audio564665ErrorRunnable implements Runnable {
	final Audio564665 owner;

	Audio564665ErrorRunnable(Audio564665 audio) {
		owner = audio;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		// Dialog 3 is removed first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
