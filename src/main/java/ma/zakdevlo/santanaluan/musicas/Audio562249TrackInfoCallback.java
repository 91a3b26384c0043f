package ma.zakdevlo.santanaluan.musicas;

/**
 * Fills the owner's track info fields for the captured item and shows the track info dialog once
 * the lookup returns.
 */
final class Audio562249TrackInfoCallback implements TrackInfoCallback {
	
	final Audio562249 owner;
	final AudioItem item;
	
	Audio562249TrackInfoCallback(final Audio562249 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo result) {
		// The getting-track-info dialog is dismissed and the previous track-info state is exited
		// before the fields are overwritten.
		owner.removeDialog(Audio562249.GETTING_TRACK_INFO_DIALOG);
		owner.clearTrackInfoRequest();
		
		owner.trackInfoTitle = item.title;
		// A null result clears artist, album and year, so values from an earlier track are not
		// shown.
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
		owner.showDialog(Audio562249.TRACK_INFO_DIALOG);
	}
	
}
