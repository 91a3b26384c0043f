/*
 * Runnable that swaps the getting-track-info dialog for the track info dialog of one AudioItem,
 * filling the owner's trackInfo fields from the item alone.
 */
package ma.zakdevlo.santanaluan.musicas;

final class Audio564665ShowInfoRunnable implements Runnable {
	final Audio564665 owner;
	final AudioItem item;

	Audio564665ShowInfoRunnable(Audio564665 hostActivity, AudioItem queriedItem) {
		owner = hostActivity;
		item = queriedItem;
	}

	@Override
	public final void run() {
		// The waiting dialog is removed and the owner's request cleared before the info screen is
		// entered.
		owner.removeDialog(Audio564665.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfoRequest();
		owner.enterShowTrackInfo();
		// This runs when no track info is available: the tags are cleared, and the title and
		// description come from the item itself.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		// showingTrackInfo is set before showDialog, so anything that builds the dialog already
		// sees it true.
		owner.showingTrackInfo = true;
		// The track info dialog opens last, after all fields are filled.
		owner.showDialog(Audio564665.DIALOG_TRACK_INFO);
	}
}
