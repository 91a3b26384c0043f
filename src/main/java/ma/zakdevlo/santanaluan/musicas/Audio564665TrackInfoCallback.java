package ma.zakdevlo.santanaluan.musicas;

final class Audio564665TrackInfoCallback implements TrackInfoCallback {
	final Audio564665 owner;
	final AudioItem ai;

	Audio564665TrackInfoCallback(Audio564665 audio, AudioItem audioitem) {
		owner = audio;
		ai = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.exitShowTrackInfo();
		owner.trackInfoTitle = ai.title;
		// A null result clears the tag fields so the dialog does not show values left from a
		// previous item.
		if (trackinfo != null) {
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = ai.description;
		owner.updateShoutcast();
		owner.showingTrackInfo = true;
		owner.enterShowTrackInfo();
		// Dialog 2 is shown only after every field is set, because it is built from them.
		owner.showDialog(2);
	}
}
