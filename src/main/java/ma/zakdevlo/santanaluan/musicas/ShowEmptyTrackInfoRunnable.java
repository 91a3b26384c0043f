package ma.zakdevlo.santanaluan.musicas;

/**
 * Sets the same fields as TrackInfoCallbackImpl does for a null TrackInfo, but
 * enterShowTrackInfo runs before the fields are set rather than after.
 */
final class ShowEmptyTrackInfoRunnable
    implements Runnable
{

    final Audio564663 activity;
    final AudioItem item;

    ShowEmptyTrackInfoRunnable(final Audio564663 paramAudio564663, final AudioItem paramItem)
    {
        activity = paramAudio564663;
        item = paramItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        activity.exitShowTrackInfo();
        activity.enterShowTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateShoutcast();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
