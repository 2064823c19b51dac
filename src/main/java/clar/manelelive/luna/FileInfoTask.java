package clar.manelelive.luna;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

/**
 * Reads the tags (title, artist, album, year) of an audio file from its path, or from its URL
 * when it is http(s). Executed with the path or URL.
 */
class FileInfoTask extends TrackInfoTask<String>
{
    /** Receives the tags on the main thread; info is null when they could not be read. */
    interface Listener
    {
        void onFileInfoRetrieved(FileInfo info);
    }

    /** Gives a retriever the data to read. */
    interface DataSource
    {
        void applyTo(MediaMetadataRetriever retriever);
    }

    private final Listener listener;
    private FileInfo info;

    FileInfoTask(Listener listener)
    {
        this.listener = listener;
    }

    @Override
    void retrieve(String pathOrUrl)
    {
        String lower = pathOrUrl.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://"))
            info = readInfo(retriever -> retriever.setDataSource(pathOrUrl, new HashMap<String, String>()));
        else
            info = readInfo(retriever -> retriever.setDataSource(pathOrUrl));
    }

    @Override
    void deliver()
    {
        listener.onFileInfoRetrieved(info);
    }

    /** Reads the tags from the source, shared by the file and asset lookups; null on failure. */
    static FileInfo readInfo(DataSource source)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            source.applyTo(retriever);
            FileInfo info = new FileInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        }
        catch (RuntimeException e)
        {
            // setDataSource throws IllegalArgumentException (or another runtime exception) for a
            // missing or unreadable source.
            return null;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (IOException e)
            {
                // Nothing more to free.
            }
        }
    }
}
