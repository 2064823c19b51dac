package clar.manelelive.luna;

/**
 * Receives the stream-info lookup result for one item and hands it to the outer activity. Error
 * HTML is kept only for codes -3 and -1.
 */
final class Audio54331$16 implements StreamInfoTask.Listener {
    final Audio54331 outer;
    final AudioItem item;

    Audio54331$16(final Audio54331 this$0, final AudioItem item) {
        super();
        this.outer = this$0;
        this.item = item;
    }

    @Override
    public final void onStreamInfo(final StreamInfo streamInfo) {
        this.outer.showTrackInfo(this.item, streamInfo);
    }

    @Override
    public final void onError(final String lastErrorHtml, final int errorCode) {
        // Only these error codes carry an HTML error page worth keeping
        if (errorCode != -3 && errorCode != -1) {
            return;
        }
        // Other error codes leave the previously stored page untouched.
        this.outer.lastErrorHtml = lastErrorHtml;
    }
}
