/*
 * Lists the stages of loading, expanding and saving a playlist, each with its success, error or
 * cancelled outcome.
 */
package ma.zakdevlo.santanaluan.musicas;

/**
 * The state of a playlist manager. Its name is kept in preferences and sent in broadcasts, and read
 * back with valueOf, so a constant is never renamed.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING
}
