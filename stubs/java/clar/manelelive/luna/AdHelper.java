// Stand-in for the ad configuration: no ad service exists in this build, so no ad is configured.
package clar.manelelive.luna;

import android.app.Activity;

public class AdHelper
{
    /**
     * The ad configuration for the activity; null, since no ad is configured.
     */
    public static Object getAdConfig(Activity activity)
    {
        return null;
    }
}
