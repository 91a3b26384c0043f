/*
 * Deletes the given paths on a background thread, then reports one combined success flag to an
 * optional callback.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread, then tells the callback on the main thread whether every
 * file was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface Callback {
		void onResult(boolean ok);
	}

	private final Callback callback;

	public FileDeleteTask(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean ok = true;
		for (String path : paths) {
			// &= lets the loop try every path after a failure; with no paths the result stays
			// true.
			ok &= new File(path).delete();
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		// A null callback just drops the result.
		if (callback != null) {
			callback.onResult(ok);
		}
	}
}
