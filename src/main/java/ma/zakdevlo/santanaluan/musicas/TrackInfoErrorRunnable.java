package ma.zakdevlo.santanaluan.musicas;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

   final Audio564663 activity;

    TrackInfoErrorRunnable(final Audio564663 paramAudio564663)
    {
        activity = paramAudio564663;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // Removes dialog 3 first; the 1 is Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
