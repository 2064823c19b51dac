// Stand-in for the ad service: no ad service exists in this build, so no ad is ever loaded or shown.
package clar.manelelive.luna;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager
{
    /**
     * Shows nothing: with no ad configured the ad container stays empty.
     */
    public static void loadAd(Activity activity, LinearLayout adLayout)
    {
        if (AdHelper.getAdConfig(activity) == null && adLayout != null)
            adLayout.removeAllViews();
    }

    /**
     * Nothing to refresh: no ad is showing.
     */
    public static void refresh()
    {
    }
}
