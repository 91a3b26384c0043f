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

    ShowEmptyTrackInfoRunnable(final Audio564663 hostActivity, final AudioItem queriedItem)
    {
        activity = hostActivity;
        item = queriedItem;
    }

    @Override
    public final void run()
    {
        activity.removeDialog(Audio564663.DIALOG_GETTING_TRACK_INFO);
        activity.clearTrackInfoRequest();
        activity.enterShowTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.resetTrackInfoScroll();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio564663.DIALOG_TRACK_INFO);
    }
}
