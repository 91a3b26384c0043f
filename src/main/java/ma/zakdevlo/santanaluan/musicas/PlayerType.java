/*
 * Names the only way tracks are played: streaming.
 */
package ma.zakdevlo.santanaluan.musicas;

/**
 * How the audio service plays a track. The activities send its ordinal as the PLAYER_TYPE extra,
 * so STREAM stays the first constant.
 */
public enum PlayerType {
	STREAM
}
