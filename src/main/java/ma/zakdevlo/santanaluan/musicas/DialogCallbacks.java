/*
 * Groups the listener that the track info dialogs use to receive stream status results or errors.
 */
package ma.zakdevlo.santanaluan.musicas;

/**
 * Callbacks of the track info dialogs.
 */
final class DialogCallbacks {

	private DialogCallbacks() {
	}

	/**
	 * Receives the outcome of a ShoutcastInfoTask, on the main thread.
	 */
	interface DialogResultListener {
		/**
		 * The status page of streamUri failed: code -1 when it can't be reached, -3 when the answer
		 * is no status page. onShoutcastInfo(ShoutcastInfo.empty()) follows.
		 */
		void onError(String streamUri, int code);

		/**
		 * Receives the parsed status page, or the empty one after an error.
		 */
		void onShoutcastInfo(ShoutcastInfo info);
	}
}
