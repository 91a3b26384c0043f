/*
 * Runnable that closes dialog 3 and shows a long toast saying the track information could not be
 * obtained.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.widget.Toast;

final class TrackInfoFailureTask implements Runnable {
    final Audio564712 audio564712;

    TrackInfoFailureTask(Audio564712 audio564712) {
        this.audio564712 = audio564712;
    }

    @Override
    public final void run() {
        audio564712.removeDialog(3);
        Toast.makeText(audio564712, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
