/*
 * Reads the theme's accent colour and formats a colour as a hex label for display.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.content.Context;

import java.util.Locale;

/**
 * The accent colour of the screens and its label.
 */
final class ColorResolver {

	private ColorResolver() {
	}

	/** The theme's accent colour, the colour the controls start with. */
	static int resolve(final Context context) {
		return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
	}

	/** The colour as #RRGGBB, never empty. */
	static String getLabel(final Context context, final int color) {
		// The alpha byte is dropped: 0xFF3366CC gives "#3366CC", and 0 gives "#000000".
		return String.format(Locale.US, "#%06X", color & 0xFFFFFF);
	}
}
