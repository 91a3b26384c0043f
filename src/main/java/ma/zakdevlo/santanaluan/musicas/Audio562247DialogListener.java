package ma.zakdevlo.santanaluan.musicas;

/**
 * Keeps the dialog result on the owner and forwards shoutcast info for the captured item.
 */
final class Audio562247DialogListener implements DialogCallbacks.DialogResultListener {
	
	final Audio562247 owner;
	final AudioItem item;
	
	Audio562247DialogListener(final Audio562247 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError(final String streamUri, final int responseCode) {
		// Only codes -3 and -1 store the result. Other codes leave lastBadHtml unchanged.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastBadHtml = streamUri;
		}
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}
	
}
