package ma.zakdevlo.santanaluan.musicas;

/**
 * Receives the tags that FileInfoTask or AssetInfoTask read, on the main thread.
 */
interface TrackInfoCallback {
	/** info is null when the track has no tags or can't be read. */
	void onTrackInfo(TrackInfo info);
}
