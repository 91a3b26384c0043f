/*
 * Callback for a track info request. It closes dialog 3, stops the blinking and fills the info
 * fields from the item, plus artist, album and year from the result. Last it resets the scroll,
 * sets showingTrackInfo, clears the pending request and opens dialog 2.
 */
package ma.zakdevlo.santanaluan.musicas;

final class TrackInfoLoadCallback implements TrackInfoCallback {
    final Audio564712 audio564712;

    final AudioItem item;

    TrackInfoLoadCallback(Audio564712 audio564712, AudioItem item) {
        this.audio564712 = audio564712;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio564712.removeDialog(3);

        audio564712.stopBlinking();
        audio564712.infoTitle = item.title;

        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown again.
        if (trackInfo != null) {
            audio564712.infoArtist = trackInfo.artist;
            audio564712.infoAlbum = trackInfo.album;
            audio564712.infoYear = trackInfo.year;
        } else {
            audio564712.infoArtist = "";
            audio564712.infoAlbum = "";
            audio564712.infoYear = "";
        }

        audio564712.infoShoutcast = "";
        audio564712.infoDescription = item.description;

        audio564712.resetTrackInfoScroll();

        audio564712.showingTrackInfo = true;
        audio564712.clearTrackInfoRequest();
        audio564712.showDialog(2);
    }
}
