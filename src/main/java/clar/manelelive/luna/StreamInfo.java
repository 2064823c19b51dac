package clar.manelelive.luna;

/**
 * The status of a stream server as its status page lists it: listeners, status, bitrate and the
 * song now playing.
 */
public class StreamInfo
{
    private static final StreamInfo EMPTY = new StreamInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    public final int bitrate;
    private final String songTitle;

    StreamInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle != null ? songTitle : "";
    }

    /** The shared instance meaning "no stream data"; callers compare with ==. */
    static StreamInfo empty()
    {
        return EMPTY;
    }

    /** The song now playing; "" when the server names none. */
    public String getSongTitle()
    {
        return songTitle;
    }
}
