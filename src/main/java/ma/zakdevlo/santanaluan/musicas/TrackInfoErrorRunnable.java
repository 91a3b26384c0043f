/*
 * Ends a failed track info request by removing the progress dialog and showing a long toast,
 * leaving the track info fields untouched.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{

   final Audio564663 activity;

    TrackInfoErrorRunnable(final Audio564663 hostActivity)
    {
        activity = hostActivity;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio564663.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
