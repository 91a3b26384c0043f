package ma.zakdevlo.santanaluan.musicas;

/**
 * Keeps the failed stream uri on the owner only for codes -3 and -1; other codes are ignored.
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
    public final void onError(final String streamUri, final int code)
    {
        if (code == -3 || code == -1)
        {
            owner.lastFailedStreamUri = streamUri;
        }
    }

    @Override
    public final void onShoutcastInfo(final ShoutcastInfo info)
    {
        // Shows the shoutcast details for the same track this listener was created for.
        owner.showTrackInfo(track, info);
    }
}
