/*
 * Handles a finished track info query. A non-null TrackInfo supplies artist, album and year, and a
 * null one leaves them empty, while title and description always come from the queried item.
 */
package ma.zakdevlo.santanaluan.musicas;

/**
 * Fills the activity's track info fields for item, then swaps the progress dialog for the track
 * info dialog.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback {

	final Audio564663 activity;
	final AudioItem item;

	TrackInfoCallbackImpl(final Audio564663 hostActivity, final AudioItem queriedItem) {
		activity = hostActivity;
		item = queriedItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackTags) {

		activity.removeDialog(Audio564663.DIALOG_GETTING_TRACK_INFO);
		activity.clearTrackInfoRequest();
		activity.trackInfoTitle = item.title;
		
		if (trackTags != null) {
			activity.trackInfoArtist = trackTags.artist;
			activity.trackInfoAlbum = trackTags.album;
			activity.trackInfoYear = trackTags.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		// Cleared on every call, so no shoutcast value from an earlier query is kept.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.resetTrackInfoScroll();
		activity.showingTrackInfo = true;
		activity.enterShowTrackInfo();
		activity.showDialog(Audio564663.DIALOG_TRACK_INFO);
	}

}
