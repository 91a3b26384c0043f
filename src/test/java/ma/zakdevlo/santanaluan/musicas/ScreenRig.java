/*
 * Runs an app screen under Robolectric with StubServer, one instance of each service, and shadow
 * media that plays the screen's tracks. Services live in a map keyed by class name: service()
 * creates them on first use, bindable() wires binds to them, and deliverStarted() sends every
 * started intent to the matching instance. launch() sets the shadow player's media and opens a
 * screen. runUntil() and advance() repeatedly idle the main looper and deliver started intents
 * until the app settles. close() must run at the end, so that screens, services and cache maps
 * don't leak into the next run.
 */
package ma.zakdevlo.santanaluan.musicas;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import ma.zakdevlo.santanaluan.musicas.stub.StubServer;

/**
 * Runs a playlist screen in Robolectric as a device would: with the stand-in server, each of
 * the app's services as one instance (a bind gets its binder, every started intent, including a
 * sent PendingIntent, reaches its onStartCommand), and the screen's tracks playable by the shadow
 * media player. Shared by the screen tests and the start command.
 */
final class ScreenRig {

	/**
	 * Resource arrays and service actions are looked up under this package.
	 */
	static final String PACKAGE = "ma.zakdevlo.santanaluan.musicas";
	/** A frame of the display: what a layout pass takes on the app's clock. */
	static final long FRAME_MS = 17;
	/** What a track lasts in the shadow player, a live stream excepted. */
	static final int TRACK_MS = 180000;

	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Keyed by class name, so a started intent's component class name finds its instance.
	 */
	private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
	private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
	private int startId;

	ScreenRig() throws IOException {
		StubServer.ensureRunning();
		// Binding happens in the constructor, so both services are created before any screen
		// starts.
		bindable(AudioService.class, PACKAGE + ".audio.action.START", PACKAGE + ".audio.action.PLAY");
		bindable(AudioCacheService.class, PACKAGE + ".AudioCache.action.START");
	}

	/** Binds with these actions reach the service. */
	ScreenRig bindable(final Class<? extends Service> type, final String... actions) {
		final ComponentName component = new ComponentName(app, type);
		for (final String action : actions) {
			final Intent intent = new Intent(action, null, app, type);
			// The binder comes from calling onBind on the single instance, so a bind and a started
			// intent reach the same service.
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, component, service(type).onBind(intent));
		}
		return this;
	}

	/** The one instance of a service, created on first use. */
	@SuppressWarnings("unchecked")
	<T extends Service> T service(final Class<T> type) {
		ServiceController<? extends Service> controller = services.get(type.getName());
		if (controller == null) {
			controller = Robolectric.buildService(type).create();
			services.put(type.getName(), controller);
		}
		return (T) controller.get();
	}

	/**
	 * Starts the screen from the launcher, as the user does. The shadow player plays whatever a
	 * track gives it (an asset, a URL, a downloaded file) as a track of TRACK_MS, and the
	 * screen's live streams without an end.
	 */
	<T extends Activity> ActivityController<T> launch(final Class<T> screen) {
		final String name = screen.getSimpleName();
		// The arrays are found by name, e.g. "Audio562247_track_files" for the Audio562247 screen.
		final String[] files = app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_files", "array", PACKAGE));
		final String[] types = app.getResources().getStringArray(app.getResources().getIdentifier(name + "_track_types", "array", PACKAGE));
		final Set<DataSource> live = new HashSet<>();
		for (int i = 0; i < files.length; i++) {
			if ("shoutcast".equals(types[i])) {
				live.add(DataSource.toDataSource(files[i]));
			}
		}
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// Live sources get duration -1; every other source lasts TRACK_MS.
			final ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(live.contains(source) ? -1 : TRACK_MS, 0);
			if (live.contains(source)) {
				// A do-nothing event is scheduled at the largest possible offset for a live
				// source.
				info.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
			}
			return info;
		});
		final Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
		// setup() takes the screen through create, start, resume and visible, as a launcher start
		// does.
		final ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
		screens.add(controller);
		return controller;
	}

	/**
	 * Closes the screens that are still open, then the services, so that nothing of this run
	 * acts in the next one (the app's broadcasts go through a process-wide manager).
	 */
	void close() {
		for (final ActivityController<? extends Activity> screen : screens) {
			// A screen that was already destroyed is skipped; running the lifecycle calls again
			// would fail.
			if (!screen.get().isDestroyed()) {
				screen.pause().stop().destroy();
			}
		}
		// Services are destroyed after the screens, so screens release them while they still
		// exist.
		for (final ServiceController<? extends Service> service : services.values()) {
			service.destroy();
		}
		// The process keeps the cache maps; the next run starts as a new process does
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		for (final ActivityController<? extends Activity> screen : screens) {
			AudioCacheService.registerCacheMap(screen.get().getClass().getSimpleName() + "_cache.dat", null);
		}
		// Runs whatever the destroys posted to the main looper before the next run starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static PlaylistAdapter adapter(final Activity screen) {
		return (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
	}

	/** The row of the track list, scrolled into view, as drawn in the next frame. */
	View row(final Activity screen, final int position) {
		final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
		// The view holder doesn't exist until a layout pass has run, which one frame of the clock
		// allows.
		list.scrollToPosition(position);
		advance(FRAME_MS);
		return list.findViewHolderForAdapterPosition(position).itemView;
	}

	/** Long-presses the row and lists the entries of the context menu that opens. */
	List<String> longPress(final Activity screen, final int position) {
		row(screen, position).performLongClick();
		final ListAdapter entries = ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter();
		final List<String> titles = new ArrayList<>();
		for (int i = 0; i < entries.getCount(); i++) {
			// The context menu's list entries are MenuItems, and their titles are returned.
			titles.add(((MenuItem) entries.getItem(i)).getTitle().toString());
		}
		return titles;
	}

	/** Long-presses the row and picks the entry of the context menu, which must offer it. */
	void choose(final Activity screen, final int position, @StringRes final int entry) {
		final int index = longPress(screen, position).indexOf(screen.getString(entry));
		if (index < 0) {
			throw new AssertionError(screen.getString(entry) + " is not in the menu");
		}
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
	}

	/**
	 * Asks for the info of the asset in the row and turns the screen while its tags are still
	 * read. Android shows the dialog that showed again on the turned screen, before its list is
	 * loaded again; Robolectric keeps no managed dialogs, so the rig shows it. Returns the turned
	 * screen.
	 */
	<T extends Activity> T turnWhileAnAssetsInfoIsRead(final ActivityController<T> controller, final int position) {
		final PausedExecutorService background = new PausedExecutorService();
		// Paused AsyncTask work holds the tag reading, so it is still pending when the screen is
		// recreated.
		ShadowPausedAsyncTask.overrideExecutor(background);
		choose(controller.get(), position, R.string.audio_context_menu_track_info);
		controller.recreate();
		// The default executor is restored, and the held work then runs after the turn.
		ShadowPausedAsyncTask.reset();
		background.runAll();
		controller.get().showDialog(3);
		return controller.get();
	}

	/** The rows the screen shows; 0 before its list is loaded. */
	static int rows(final Activity screen) {
		return (adapter(screen) != null ? adapter(screen).getItemCount() : 0);
	}

	/**
	 * Runs the app until done holds or timeoutMs of real time pass: the main looper idles, the
	 * started intents reach their services and background threads get time to work.
	 */
	boolean runUntil(final BooleanSupplier done, final long timeoutMs) throws InterruptedException {
		final long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			// Each pass idles first, so that posted work can start services.
			shadowOf(Looper.getMainLooper()).idle();
			// If intents were delivered, the loop goes round again before testing done, so the
			// work they caused is idled first.
			if (deliverStarted()) {
				continue;
			}
			if (done.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() > end) {
				return false;
			}
			// The real-time sleep gives background threads time to work. E.g. timeoutMs 20000
			// allows about a thousand 20 ms passes.
			Thread.sleep(20);
		}
	}

	/** Lets ms of the app's clock pass, e.g. for a track to play on. */
	void advance(final long ms) {
		// Advances the main looper's clock by ms, running whatever comes due in that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// Delivering an intent can start others, so delivery repeats until none is left.
		while (deliverStarted()) {
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private boolean deliverStarted() {
		boolean delivered = false;
		// delivered turns true only after a started intent has been handled.
		for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; delivered = true) {
			final ServiceController<? extends Service> controller = controller(intent.getComponent().getClassName());
			controller.withIntent(intent).startCommand(0, ++startId);
		}
		return delivered;
	}

	@SuppressWarnings("unchecked")
	private ServiceController<? extends Service> controller(final String className) {
		try {
			// Called for its effect: it creates the service if it isn't in the map yet.
			service((Class<? extends Service>) Class.forName(className));
		}
		catch (final ClassNotFoundException e) {
			throw new IllegalStateException("No service " + className, e);
		}
		return services.get(className);
	}
}
