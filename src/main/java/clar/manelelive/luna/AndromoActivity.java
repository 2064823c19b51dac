package clar.manelelive.luna;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens. onCreate sets the screen's layout and then reports the colors; this
 * build supplies none, so both are 0xffffffff ("not supplied").
 */
public abstract class AndromoActivity extends AppCompatActivity
{
    /**
     * A value worked out once and kept, such as whether ads are enabled.
     */
    public static class CachedFlag
    {
        public boolean initialized;
        public boolean value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentLayout();
        onColorsLoaded(0xffffffff, 0xffffffff);
    }

    protected abstract void setContentLayout();

    protected abstract void onColorsLoaded(int rootLayoutBackgroundColor, int actionBarTextColor);

    public abstract String[] getActivityClasses();

    protected abstract String getActivityName();

    protected abstract String getActivityTitle();

    protected abstract boolean isAdsEnabled();

    /**
     * Hook for a screen's banner; the screen places it in its own layout.
     */
    public void showBannerAd()
    {
    }

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }
}
