package clar.manelelive.luna;

import android.content.res.AssetFileDescriptor;

import java.io.IOException;

/**
 * Reads the tags of an audio asset through its file descriptor (the asset's range within the
 * package). Executed with the opened descriptor, which the task closes when done.
 */
class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor>
{
    private final FileInfoTask.Listener listener;
    private FileInfo info;

    AssetInfoTask(FileInfoTask.Listener listener)
    {
        this.listener = listener;
    }

    @Override
    void retrieve(AssetFileDescriptor fd)
    {
        try
        {
            info = FileInfoTask.readInfo(retriever ->
                    retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()));
        }
        finally
        {
            try
            {
                fd.close();
            }
            catch (IOException e)
            {
                // The tags are read; a failed close changes nothing.
            }
        }
    }

    @Override
    void deliver()
    {
        listener.onFileInfoRetrieved(info);
    }
}
