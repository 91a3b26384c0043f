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
		Audio564663.access$5400(activity);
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
		Audio564663.access$5100(activity);
		activity.showingTrackInfo = true;
		Audio564663.access$5600(activity);
		activity.showDialog(2);
	}

}
