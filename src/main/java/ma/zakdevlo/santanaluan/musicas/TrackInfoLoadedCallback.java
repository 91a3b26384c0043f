package ma.zakdevlo.santanaluan.musicas;

/**
 * Fills the owner's track info fields from a lookup result and then shows dialog 2.
 */
final class TrackInfoLoadedCallback implements TrackInfoCallback
{
    final Audio564667 owner;
    final AudioItem track;

    TrackInfoLoadedCallback(Audio564667 owner, AudioItem track)
    {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void onTrackInfo(final TrackInfo ti)
    {
        // Dialog 3 is closed before dialog 2 is shown.
        owner.removeDialog(3);
        owner.safeRemoveTrackInfoDialog();
        owner.trackInfoTitle = track.title;

        // A null result leaves artist, album and year blank, never null.
        if (ti != null)
        {
            owner.trackInfoArtist = ti.artist;
            owner.trackInfoAlbum = ti.album;
            owner.trackInfoYear = ti.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        // Always cleared, since this path carries no shoutcast info.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.getSetTrackInfoDialogContents();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}
