/*
 * Runs the shared creation order for these screens: layout first, then the optional toolbar, then
 * a one-second ad callback on a main-thread handler. onPostCreate passes the toolbar colour on to
 * the subclass, and onDestroy cancels the ad callback if it hasn't run yet. Subclasses supply the
 * layout, flags and analytics strings through the abstract methods. ParentChecker answers
 * up-navigation questions from the theme declared in the manifest.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the playlist screens. onCreate sets the screen's layout through the no-arg
 * setContentView() hook and installs its R.id.toolbar as the action bar before the subclass
 * looks up its views; the toolbar's colours reach the subclass through onToolbarSwatchReady once
 * its onCreate is done; the content ad loads a moment after the start.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/** Lets the screen draw first. */
	private static final long AD_DELAY_MS = 1000;

	/**
	 * Bound to the thread that creates the activity, which is the main thread, so delayedAdLoad
	 * runs there.
	 */
	private final Handler handler = new Handler();
	private final Runnable delayedAdLoad = new Runnable() {
		@Override
		public void run() {
			onDelayedAdLoad();
		}
	};

	/**
	 * Tells whether a screen's up navigation applies for a theme: the screen's theme must be
	 * that theme or one derived from it by name.
	 */
	public static class ParentChecker {

		public ParentChecker() {
		}

		public boolean isReachable(final Activity activity, final String themeName) {
			try {
				// getThemeResource is 0 when the manifest sets no theme for the activity. That
				// case and an unknown component both give false.
				final int theme = activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource();
				// Example: themeName "material" matches the entry name "AppMaterialTheme", which
				// is lowercased to "appmaterialtheme". A themeName containing uppercase letters
				// can never match.
				return theme != 0 && activity.getResources().getResourceEntryName(theme).toLowerCase().contains(themeName);
			}
			catch (final PackageManager.NameNotFoundException e) {
				return false;
			}
		}
	}

	protected abstract boolean isDetailActivity();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout. */
	protected abstract void setContentView();

	/**
	 * Colours the screen after the toolbar: swatchColor is the toolbar's colour, accentColor the
	 * colour for the controls; -1 means none.
	 */
	protected abstract void onToolbarSwatchReady(int swatchColor, int accentColor);

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must exist before the toolbar lookup below, otherwise findViewById finds
		// nothing.
		setContentView();
		if (isToolbarEnabled()) {
			setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		}
		// Only onDestroy cancels this, so the callback can still run while the activity is paused
		// or stopped.
		handler.postDelayed(delayedAdLoad, AD_DELAY_MS);
	}

	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The accent passed is always -1, and a screen without a toolbar gets -1 as its swatch
		// too.
		onToolbarSwatchReady(isToolbarEnabled() ? ThemeUtils.getAttrColor(this, R.attr.colorPrimary) : -1, -1);
	}

	@Override
	protected void onDestroy() {
		handler.removeCallbacks(delayedAdLoad);
		super.onDestroy();
	}

	protected void setToolbarTitle(@StringRes final int title) {
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(title);
		}
	}

	/**
	 * Ends a subclass's onCreateOptionsMenu once it has inflated its menu; the base adds no items
	 * of its own, whatever addDefaultItems asks.
	 */
	protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/** Called a moment after onCreate; a subclass loads its content ad here. */
	public void onDelayedAdLoad() {
	}
}
