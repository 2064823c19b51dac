package clar.manelelive.luna;

import android.content.Context;

/**
 * Facts about the installed app.
 */
public class ApkInfo
{
    /**
     * The app's title, as the launcher shows it: the application label from the PackageManager.
     * classIndex is the caller's position in R.array.activity_000_classes (-1 when unknown); all
     * activities share the one application label, so it does not change the result.
     */
    public static String getAppTitle(Context context, int classIndex)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
