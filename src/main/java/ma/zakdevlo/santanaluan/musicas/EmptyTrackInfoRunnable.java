/*
 * Shows track info built from the track alone. Title and description come from the track; artist,
 * album, year and shoutcast text are set to empty strings. It clears any pending info request,
 * marks info as showing, and swaps one dialog for another.
 */
package ma.zakdevlo.santanaluan.musicas;

final class EmptyTrackInfoRunnable implements Runnable
{
    final Audio564667 owner;
    final AudioItem track;

    EmptyTrackInfoRunnable(Audio564667 owner, AudioItem track)
    {
        this.owner = owner;
        this.track = track;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.resetTrackInfoDialog();
        owner.trackInfoTitle = track.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
