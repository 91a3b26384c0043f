package ma.zakdevlo.santanaluan.musicas;

/**
 * Keeps a failed stream uri on the owner and forwards shoutcast info for the captured item.
 */
final class Audio562249DialogListener implements DialogCallbacks.DialogResultListener {
	
	final Audio562249 owner;
	final AudioItem item;
	
	Audio562249DialogListener(final Audio562249 owner,
			final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError(final String streamUri, final int responseCode) {
		// Only codes -3 and -1 store the stream uri. Other codes leave lastFailedStreamUri
		// unchanged.
		if (responseCode == -3 || responseCode == -1) {
			owner.lastFailedStreamUri = streamUri;
		}
	}

	@Override
	public final void onShoutcastInfo(final ShoutcastInfo shoutcastInfo) {
		owner.showTrackInfo(item, shoutcastInfo);
	}
	
}
