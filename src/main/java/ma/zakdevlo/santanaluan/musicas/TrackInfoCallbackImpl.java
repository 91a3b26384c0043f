package ma.zakdevlo.santanaluan.musicas;

/**
 * Fills the activity's track info fields for item, then swaps dialog 3 for dialog 2.
 */
final class TrackInfoCallbackImpl implements TrackInfoCallback {

	final Audio564663 activity;
	final AudioItem item;

	TrackInfoCallbackImpl(final Audio564663 paramAudio564663, final AudioItem paramItem) {
		activity = paramAudio564663;
		item = paramItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo paramTrackInfo) {

		activity.removeDialog(3);
		activity.exitShowTrackInfo();
		activity.trackInfoTitle = item.title;
		
		// A null TrackInfo leaves artist, album and year empty, so only the title and description
		// show.
		if (paramTrackInfo != null) {
			activity.trackInfoArtist = paramTrackInfo.artist;
			activity.trackInfoAlbum = paramTrackInfo.album;
			activity.trackInfoYear = paramTrackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.updateShoutcast();
		activity.showingTrackInfo = true;
		activity.enterShowTrackInfo();
		activity.showDialog(2);
	}

}
