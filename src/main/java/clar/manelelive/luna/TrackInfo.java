package clar.manelelive.luna;

/** Tags of a track; a value is null when the track has no such tag. */
public class TrackInfo
{
    public String artist;
    public String album;
    public String year;
}
