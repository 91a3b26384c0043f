/*
 * Holds the artist, album and year that one tag read fills in.
 */
package ma.zakdevlo.santanaluan.musicas;

/**
 * The tags read from a track's file; a missing tag is null.
 */
class TrackInfo {
	String artist;
	String album;
	String year;
}
