package ma.zakdevlo.santanaluan.musicas;

/**
 * Keeps the rejected HTML on the owner only for dialog codes -3 and -1; other codes are ignored.
 */
final class TrackDialogListener implements DialogCallbacks.DialogResultListener
{
    final Audio564667 owner;
    final AudioItem track;

    TrackDialogListener(Audio564667 owner, AudioItem track)
    {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onError(final String html, final int dialog)
    {
        if (dialog == -3 || dialog == -1)
        {
            owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo si)
    {
        // Shows the shoutcast details for the same track this listener was created for.
        owner.showTrackInfo(track, si);
    }
}
