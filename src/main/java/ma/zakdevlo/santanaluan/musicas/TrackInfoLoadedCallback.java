/*
 * Called with the result of a track-info lookup. It fills the owner's fields from the track and
 * the result, clears the pending request, marks info as showing, and swaps one dialog for another.
 */
package ma.zakdevlo.santanaluan.musicas;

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
    public final void onTrackInfo(final TrackInfo info)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoRequest();
        owner.trackInfoTitle = track.title;

        // A null result leaves artist, album and year as empty strings rather than null, so the
        // dialog has text to show either way.
        if (info != null)
        {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = track.description;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoDialog();
        owner.showDialog(2);
    }
}
