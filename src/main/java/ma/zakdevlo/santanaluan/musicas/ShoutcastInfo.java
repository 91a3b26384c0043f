/*
 * Parses the comma-separated status line of a Shoutcast status page into listener counts, the
 * on-air flag, the bitrate and the song title. A shared EMPTY instance stands for "no status".
 */
package ma.zakdevlo.santanaluan.musicas;

/**
 * The status of a Shoutcast station, as its status page /7.html gives it: one line of
 * "current listeners,status,peak,max,unique listeners,bitrate,song title".
 */
class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	int currentListeners;
	/** 1 while the station is on air, 0 when it is off. */
	int online;
	int peakListeners;
	int maxListeners;
	int uniqueListeners;
	int bitrate;
	private String songTitle = "";

	/** The no-status marker; callers compare it by reference. */
	static ShoutcastInfo empty() {
		return EMPTY;
	}

	/**
	 * Reads the body of a status page; null when it is no status page. The song title is the rest
	 * of the line, so it may hold commas.
	 */
	static ShoutcastInfo parse(final String html) {
		final int start = html.indexOf("<body>");
		final int end = html.indexOf("</body>");
		// A missing <body> or </body> gives -1, and a </body> placed before <body> also fails the
		// check.
		if (start < 0 || end < start) {
			return null;
		}
		// start + 6 skips the six characters of "<body>". The limit of 7 keeps the title's commas
		// in the last field, so "3,1,5,32,4,128,Artist, Song" gives the title "Artist, Song".
		final String[] fields = html.substring(start + 6, end).split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		final ShoutcastInfo info = new ShoutcastInfo();
		try {
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.online = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		}
		catch (final NumberFormatException e) {
			// A single non-numeric count rejects the whole page.
			return null;
		}
		// The title is kept untrimmed, unlike the numeric fields.
		info.songTitle = fields[6];
		return info;
	}

	String getSongTitle() {
		return songTitle;
	}
}
