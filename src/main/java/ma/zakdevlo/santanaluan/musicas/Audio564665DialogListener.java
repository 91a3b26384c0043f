/*
 * Handles the two DialogResultListener callbacks for one AudioItem on an Audio564665: an error
 * with code -3 or -1 stores the stream uri in the owner's lastFailedStreamUri, and Shoutcast info
 * is handed to the owner's showTrackInfo together with the item given at construction.
 */
package ma.zakdevlo.santanaluan.musicas;

final class Audio564665DialogListener implements DialogCallbacks.DialogResultListener {
	final Audio564665 owner;
	final AudioItem item;

	Audio564665DialogListener(Audio564665 hostActivity, AudioItem queriedItem) {
		owner = hostActivity;
		item = queriedItem;
	}

	@Override
	public final void onError(String streamUri, int errorCode) {
		// Only result codes -3 and -1 record the stream uri in lastFailedStreamUri. Any other code
		// leaves it unchanged.
		switch (errorCode) {
		default:
			break;

		case -3:
		case -1:
			owner.lastFailedStreamUri = streamUri;
			break;
		}
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo streamInfo) {
		owner.showTrackInfo(item, streamInfo);
	}

}
