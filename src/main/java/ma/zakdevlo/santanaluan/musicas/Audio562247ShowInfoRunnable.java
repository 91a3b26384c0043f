/*
 * Shows track info for the captured item with only its title and description. It removes dialog 3,
 * clears the owner's pending request, blanks the artist, album, year and shoutcast fields, resets
 * scrolling, then shows dialog 2.
 */
package ma.zakdevlo.santanaluan.musicas;

final class Audio562247ShowInfoRunnable implements Runnable {
	
	final Audio562247 owner;
	final AudioItem item;
	
	Audio562247ShowInfoRunnable(final Audio562247 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		
		owner.enterShowTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();

		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
