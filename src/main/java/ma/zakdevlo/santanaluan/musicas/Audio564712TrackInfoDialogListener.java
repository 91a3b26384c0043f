/*
 * Handles dialog results for one AudioItem on an Audio564712. Error statuses -1 and -3 record the
 * stream uri in lastFailedStreamUri. Shoutcast info goes to showTrackInfo together with the item
 * stored at construction.
 */
package ma.zakdevlo.santanaluan.musicas;

final class Audio564712TrackInfoDialogListener implements DialogCallbacks.DialogResultListener {
    final Audio564712 audio564712;

    final AudioItem item;

    Audio564712TrackInfoDialogListener(Audio564712 audio564712, AudioItem item) {
        this.audio564712 = audio564712;
        this.item = item;
    }

    @Override
    public final void onError(String streamUri, int status) {
        // Only statuses -1 and -3 keep the stream uri in lastFailedStreamUri. Every other status
        // is ignored.
        switch (status) {
            case -1:
            case -3:
                audio564712.lastFailedStreamUri = streamUri;
                break;
        }
    }

    @Override
    public final void onShoutcastInfo(ShoutcastInfo shoutcastInfo) {
        audio564712.showTrackInfo(item, shoutcastInfo);
    }
}
