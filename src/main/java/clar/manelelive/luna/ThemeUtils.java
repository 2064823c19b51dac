package clar.manelelive.luna;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/**
 * Reads colors and resources from the current theme.
 */
public class ThemeUtils
{
    /**
     * The color a theme attribute names, whether it holds a color or a color resource (a color
     * state list gives its default color). 0 when the theme does not define the attribute.
     */
    public static int resolveColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT)
            return value.data;
        if (value.resourceId != 0)
            return ContextCompat.getColor(context, value.resourceId);
        return 0;
    }

    /**
     * The resource id a theme attribute refers to, such as a style. 0 when the theme does not
     * define the attribute or it holds no reference.
     */
    public static int resolveResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true))
            return 0;
        if (value.resourceId != 0)
            return value.resourceId;
        return value.type == TypedValue.TYPE_REFERENCE ? value.data : 0;
    }

    /**
     * The primary and secondary text colors of the context's theme with the style themeRes laid
     * over it, as a toolbar theme overlay is. An entry is null when neither defines the color.
     */
    public static ColorStateList[] getThemeColors(Context context, int themeRes)
    {
        Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeRes, true);
        TypedArray a = theme.obtainStyledAttributes(
                new int[] { android.R.attr.textColorPrimary, android.R.attr.textColorSecondary });
        try
        {
            return new ColorStateList[] { a.getColorStateList(0), a.getColorStateList(1) };
        }
        finally
        {
            a.recycle();
        }
    }

    /**
     * The default primary text color from getThemeColors, black when the theme has none.
     */
    public static int getPrimaryTextColor(ColorStateList[] colors)
    {
        if (colors != null && colors.length > 0 && colors[0] != null)
            return colors[0].getDefaultColor();
        return Color.BLACK;
    }

    /**
     * The default secondary text color from getThemeColors, or fallback when the theme has none.
     */
    public static int getSecondaryTextColor(ColorStateList[] colors, int fallback)
    {
        if (colors != null && colors.length > 1 && colors[1] != null)
            return colors[1].getDefaultColor();
        return fallback;
    }
}
