package ma.zakdevlo.santanaluan.musicas;

final class Audio564665ShowInfoRunnable implements Runnable {
	final Audio564665 owner;
	final AudioItem ai;

	Audio564665ShowInfoRunnable(Audio564665 audio, AudioItem audioitem) {
		owner = audio;
		ai = audioitem;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.exitShowTrackInfo();
		owner.enterShowTrackInfo();
		// This runs when no track info is available: the tags are cleared, and the title and
		// description come from the item itself.
		owner.trackInfoTitle = ai.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = ai.description;
		owner.updateShoutcast();
		owner.showingTrackInfo = true;
		// Dialog 2 opens last, after all fields are filled.
		owner.showDialog(2);
	}
}
