/*
 * Repeats a caller's tick on the main thread at a fixed period. The loop reposts itself after each
 * tick, and the running flag keeps start from queuing a second loop.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop, e.g. to blink the
 * time of a paused track.
 */
final class BlinkController {

	private static final long PERIOD_MS = 500;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable tick;
	private boolean running;

	private final Runnable loop = new Runnable() {
		@Override
		public void run() {
			tick.run();
			handler.postDelayed(this, PERIOD_MS);
		}
	};

	BlinkController(final Runnable tick) {
		this.tick = tick;
	}

	/** Starting a running controller changes nothing, so the ticks never double up. */
	void start() {
		if (!running) {
			running = true;
			// The first tick comes one period after start, not at once.
			handler.postDelayed(loop, PERIOD_MS);
		}
	}

	void stop() {
		running = false;
		// Also works on a stopped controller; it removes any queued loop, so no tick follows.
		handler.removeCallbacks(loop);
	}
}
