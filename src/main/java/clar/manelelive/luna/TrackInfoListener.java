package clar.manelelive.luna;

/** Receives the tags of a track; info is null when none could be read. */
interface TrackInfoListener
{
    void onTrackInfo(TrackInfo info);
}
