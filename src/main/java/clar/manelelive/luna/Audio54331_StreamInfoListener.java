package clar.manelelive.luna;

/**
 * Receives the stream-info lookup result for one item and hands it to the outer activity. Error
 * HTML is kept only for ERROR_NOT_STATUS_PAGE and ERROR_HTTP_STATUS.
 */
final class Audio54331_StreamInfoListener implements StreamInfoTask.Listener {
    final Audio54331 outer;
    final AudioItem item;

    Audio54331_StreamInfoListener(final Audio54331 outer, final AudioItem item) {
        super();
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.outer.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(final String lastErrorHtml, final int errorCode) {
        // Only these error codes carry an HTML error page worth keeping
        if (errorCode != StreamInfoTask.ERROR_NOT_STATUS_PAGE && errorCode != StreamInfoTask.ERROR_HTTP_STATUS) {
            return;
        }
        // Other error codes leave the previously stored page untouched.
        this.outer.lastErrorHtml = lastErrorHtml;
    }
}
