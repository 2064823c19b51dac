package clar.manelelive.luna;

import android.os.AsyncTask;

/**
 * Common type of the track-info lookups (stream status, file tags, asset tags). Each task looks up
 * one source on a worker thread and hands the result to its listener on the main thread. A
 * cancelled task delivers nothing: AsyncTask then calls onCancelled instead of onPostExecute.
 *
 * @param <P> the source: a URI or path, or an asset's file descriptor
 */
abstract class TrackInfoTask<P> extends AsyncTask<P, Void, Void>
{
    @SafeVarargs
    @Override
    protected final Void doInBackground(P... sources)
    {
        retrieve(sources[0]);
        return null;
    }

    @Override
    protected final void onPostExecute(Void unused)
    {
        deliver();
    }

    /** Worker thread: looks up the source and keeps the result in the task. */
    abstract void retrieve(P source);

    /** Main thread, only when the task was not cancelled: hands the result to the listener. */
    abstract void deliver();
}
