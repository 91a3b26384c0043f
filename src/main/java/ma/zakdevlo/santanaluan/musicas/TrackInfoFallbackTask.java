/*
 * Runnable that closes dialog 3, stops the blinking and clears the pending track info request. It
 * then fills the info fields from the item alone, blanking artist, album, year and shoutcast. Last
 * it resets the scroll, sets showingTrackInfo and opens dialog 2.
 */
package ma.zakdevlo.santanaluan.musicas;

final class TrackInfoFallbackTask implements Runnable {
    final Audio564712 audio564712;

    final AudioItem item;

    TrackInfoFallbackTask(Audio564712 audio564712, AudioItem item) {
        this.audio564712 = audio564712;
        this.item = item;
    }

    @Override
    public final void run() {
        audio564712.removeDialog(3);

        audio564712.stopBlinking();
        audio564712.clearTrackInfoRequest();

        audio564712.infoTitle = item.title;
        audio564712.infoArtist = "";
        audio564712.infoAlbum = "";
        audio564712.infoYear = "";
        audio564712.infoShoutcast = "";
        audio564712.infoDescription = item.description;

        audio564712.resetTrackInfoScroll();

        audio564712.showingTrackInfo = true;
        audio564712.showDialog(2);
    }
}
