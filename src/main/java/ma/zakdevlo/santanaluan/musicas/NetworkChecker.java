/*
 * Reports whether the device has a connected network, and whether that network is unmetered, by
 * asking the ConnectivityManager of the stored Context. Until init has stored a Context, every
 * query answers false.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.net.ConnectivityManagerCompat;

/**
 * Answers from the device's connectivity state. Its callers pass no Context, so AudioCacheService
 * hands it the application Context when it is created; until then there is no network.
 */
public final class NetworkChecker {

	/**
	 * Volatile, so a Context set by init on one thread is seen by the checks on any other thread.
	 */
	private static volatile Context context;

	private NetworkChecker() {
	}

	static void init(Context c) {
		// Storing the application Context instead of the caller's keeps this static field from
		// holding on to a short-lived component.
		context = c.getApplicationContext();
	}

	/**
	 * A network is connected.
	 */
	public static boolean isAvailable() {
		final ConnectivityManager manager = getManager();
		final NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return info != null && info.isConnected();
	}

	/**
	 * Cached files count as usable while a network is connected, as the cache is kept in step
	 * with the downloads only then.
	 */
	public static boolean isCachingAllowed() {
		return isAvailable();
	}

	/**
	 * Queued downloads start by themselves only on a network that is not metered.
	 */
	public static boolean isDownloadAllowed() {
		// The && short-circuit means the metered check only runs after isAvailable has found a
		// manager, so it is never handed null.
		return isAvailable() && !ConnectivityManagerCompat.isActiveNetworkMetered(getManager());
	}

	private static ConnectivityManager getManager() {
		// The volatile field is read once, so the null check and the call use the same value even
		// if init runs at the same time.
		final Context c = context;
		return (c != null) ? (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE) : null;
	}
}
