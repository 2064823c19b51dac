package clar.manelelive.luna;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action again and again on the main thread, every interval milliseconds. The owner starts
 * it by posting task on handler and setting running, and stops it by removing task and clearing
 * running.
 */
public class ProgressBlinker
{
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int interval = 500;
    public boolean running;
    /**
     * Runs the action, then posts itself again after interval milliseconds while running is set.
     */
    public final Runnable task;

    public ProgressBlinker(final Runnable action)
    {
        task = new Runnable()
        {
            @Override
            public void run()
            {
                action.run();
                if (running)
                    handler.postDelayed(this, interval);
            }
        };
    }
}
