/*
 * Handles a lookup result for the captured item. It removes dialog 3 and clears the owner's
 * pending request, then copies artist, album and year from the result, or empty strings when the
 * result is null. The shoutcast field is blanked in either case, and the showing flag,
 * enterShowTrackInfo and dialog 2 come last, after every field is written.
 */
package ma.zakdevlo.santanaluan.musicas;

final class Audio562247TrackInfoCallback implements TrackInfoCallback {
	
	final Audio562247 owner;
	final AudioItem item;
	
	Audio562247TrackInfoCallback(final Audio562247 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo result) {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		
		owner.trackInfoTitle = item.title;
		if(result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		
		owner.showingTrackInfo = true;
		owner.enterShowTrackInfo();
		owner.showDialog(2);
	}
	
}
