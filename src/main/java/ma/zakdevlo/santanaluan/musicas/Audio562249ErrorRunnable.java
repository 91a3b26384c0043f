package ma.zakdevlo.santanaluan.musicas;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and shows a long toast. The owner is used as the toast's Context.
 */
final class Audio562249ErrorRunnable implements Runnable {
	
	final Audio562249 owner;
	
	Audio562249ErrorRunnable(final Audio562249 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(Audio562249.GETTING_TRACK_INFO_DIALOG);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
