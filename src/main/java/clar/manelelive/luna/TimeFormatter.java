package clar.manelelive.luna;

import java.util.Locale;

/**
 * Formats track times for the controls bar.
 */
public class TimeFormatter
{
    /**
     * Formats a time in milliseconds as minutes and two-digit seconds, for example 65000 gives
     * "1:05" and 3725000 gives "62:05". Negative times, such as an unknown position, give "0:00".
     */
    public static String format(int millis)
    {
        if (millis < 0)
            millis = 0;
        int seconds = millis / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
