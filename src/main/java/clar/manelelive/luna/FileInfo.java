package clar.manelelive.luna;

/** Tags read from an audio file or asset, the title included. */
public class FileInfo extends TrackInfo
{
    public String title;
}
