/*
 * Holds the Audio564667 it acts on; run uses that one object both as the owner of dialog 3 and as
 * the Context of the toast.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast in place of the track info.
 */
final class Audio564667TrackInfoErrorRunnable implements Runnable
{
    final Audio564667 owner;

    Audio564667TrackInfoErrorRunnable(Audio564667 owner)
    {
        this.owner = owner;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
