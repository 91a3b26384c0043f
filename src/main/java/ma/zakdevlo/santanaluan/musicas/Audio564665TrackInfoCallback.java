/*
 * Receives the tags fetched for one AudioItem and shows them on an Audio564665. It removes the
 * getting-track-info dialog, clears the owner's pending request, and fills the owner's trackInfo
 * fields from the item and the tags. It then enters the info screen and opens the track info
 * dialog. Title and description always come from the item, never from the tags.
 */
package ma.zakdevlo.santanaluan.musicas;

final class Audio564665TrackInfoCallback implements TrackInfoCallback {
	final Audio564665 owner;
	final AudioItem item;

	Audio564665TrackInfoCallback(Audio564665 hostActivity, AudioItem queriedItem) {
		owner = hostActivity;
		item = queriedItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackTags) {
		owner.removeDialog(Audio564665.DIALOG_GETTING_TRACK_INFO);
		owner.clearTrackInfoRequest();
		owner.trackInfoTitle = item.title;
		// A null result clears the tag fields so the dialog does not show values left from a
		// previous item.
		if (trackTags != null) {
			owner.trackInfoArtist = trackTags.artist;
			owner.trackInfoAlbum = trackTags.album;
			owner.trackInfoYear = trackTags.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// The Shoutcast field is always emptied on this path, so no text from an earlier stream is
		// carried over.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.enterShowTrackInfo();
		// The track info dialog is shown only after every field is set, because it is built from
		// them.
		owner.showDialog(Audio564665.DIALOG_TRACK_INFO);
	}
}
