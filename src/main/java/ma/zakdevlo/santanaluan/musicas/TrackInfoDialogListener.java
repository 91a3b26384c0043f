/*
 * Receives the outcome of a stream query for one audio item. Shoutcast info goes to the activity's
 * showTrackInfo together with that item, and some error codes record the failing stream uri on the
 * activity.
 */
package ma.zakdevlo.santanaluan.musicas;

final class TrackInfoDialogListener implements DialogCallbacks.DialogResultListener {
    final Audio564663 activity;
    final AudioItem item;
    
    TrackInfoDialogListener(final Audio564663 hostActivity, final AudioItem queriedItem) {
        this.activity = hostActivity;
        this.item = queriedItem;
    }
    
    @Override
    public final void onError(String streamUri, int errorCode) {
        // Only codes -1 and -3 keep the stream uri, in lastFailedStreamUri; any other error code
        // has no effect.
        switch (errorCode) {
            case -3:
            case -1: {
            	activity.lastFailedStreamUri = streamUri;
                return;
            }
        }
    }
    
    @Override
    public final void onShoutcastInfo(ShoutcastInfo streamInfo) {
    	this.activity.showTrackInfo(this.item, streamInfo);
    }
    
}
