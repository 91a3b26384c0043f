/*
 * Removes dialog 3 from the owner and shows the unable_to_get_track_info string as a long toast,
 * using the owner as Context.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.widget.Toast;

final class Audio562247ErrorRunnable implements Runnable {
	
	final Audio562247 owner;
	
	Audio562247ErrorRunnable(final Audio562247 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
