/*
 * Resolves single theme attributes into colours, resource ids and themed contexts for the player's
 * controls. Each lookup obtains a one-entry TypedArray, reads index 0 with a default of 0, and
 * recycles it before returning, so no caller holds the array.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.StyleRes;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and styles from a theme.
 */
final class ThemeUtils {

	private ThemeUtils() {
	}

	static int getAttrColor(final Context context, @AttrRes final int attr) {
		final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		final int color = a.getColor(0, 0);
		a.recycle();
		return color;
	}

	/** The resource a theme attribute points at, e.g. the toolbar's style; 0 when unset. */
	static int getAttrResourceId(final Context context, @AttrRes final int attr) {
		final TypedArray a = context.obtainStyledAttributes(new int[]{attr});
		final int id = a.getResourceId(0, 0);
		a.recycle();
		return id;
	}

	/**
	 * The wrapper lays style over the base theme; passing the result to getPrimaryTextColor or
	 * getInactiveColor makes their lookups see that style.
	 */
	static Context getThemedContext(final Context context, @StyleRes final int style) {
		return new ContextThemeWrapper(context, style);
	}

	/** The theme's main text colour, which the controls on that theme's background take. */
	static int getPrimaryTextColor(final Context themed) {
		return getAttrColor(themed, android.R.attr.textColorPrimary);
	}

	/** The active colour at the theme's disabled alpha, for a control that is switched off. */
	static int getInactiveColor(final Context themed, final int activeColor) {
		final TypedArray a = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
		final float alpha = a.getFloat(0, 0.5f);
		a.recycle();
		// Keeps the RGB bits and replaces the alpha byte: with the 0.5 default, round(127.5) = 128
		// gives alpha 0x80, so white 0xFFFFFFFF becomes 0x80FFFFFF.
		return (activeColor & 0x00FFFFFF) | (Math.round(alpha * 255) << 24);
	}
}
