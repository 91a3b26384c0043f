/*
 * Issues increasing integers from 1 for use as unique PendingIntent request codes.
 */
package ma.zakdevlo.santanaluan.musicas;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, so that no two PendingIntents of the app replace each other.
 */
final class IdGenerator {

	private static final AtomicInteger NEXT = new AtomicInteger(1);

	private IdGenerator() {
	}

	static int nextId() {
		// Atomic, so callers on any thread get distinct values.
		return NEXT.getAndIncrement();
	}
}
