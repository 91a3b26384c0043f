/*
 * Reads the player type stored under PLAYER_TYPE in a private preferences file.
 */
package ma.zakdevlo.santanaluan.musicas;

import android.content.Context;

/**
 * The podcast player settings.
 */
final class PodcastPreferences {

	private PodcastPreferences() {
	}

	/**
	 * The stored player type, by its name; STREAM when none is stored.
	 */
	static PlayerType getPlayerType(final Context context) {
		final String name = context.getSharedPreferences("ma.zakdevlo.santanaluan.musicas.PodcastPreferences",
			Context.MODE_PRIVATE).getString("PLAYER_TYPE", PlayerType.STREAM.name());
		// valueOf throws IllegalArgumentException when the stored name matches no constant.
		return PlayerType.valueOf(name);
	}
}
