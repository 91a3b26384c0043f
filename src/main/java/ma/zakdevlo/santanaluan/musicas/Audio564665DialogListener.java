package ma.zakdevlo.santanaluan.musicas;

final class Audio564665DialogListener implements DialogCallbacks.DialogResultListener {
	final Audio564665 owner;
	final AudioItem ai;

	Audio564665DialogListener(Audio564665 audio, AudioItem audioitem) {
		owner = audio;
		ai = audioitem;
	}

	@Override
	public final void onError(String s, int i) {
		// Only result codes -3 and -1 record the string in lastBadHtml. Any other code leaves it
		// unchanged.
		switch (i) {
		default:
			break;

		case -3:
		case -1:
			owner.lastBadHtml = s;
			break;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo shoutcastinfo) {
		owner.showTrackInfo(ai, shoutcastinfo);
	}

}
