/*
 * Both calls do nothing, so screens get no ads.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not rebuilt here: it shows no ad. The screens call it
 * where the real service would load or refresh their content ad.
 */
final class AdManager {

	private AdManager() {
	}

	/** Shows no ad; the container stays empty. */
	static void loadContentAd(final Activity activity, final LinearLayout container) {
	}

	static void refresh() {
	}
}
