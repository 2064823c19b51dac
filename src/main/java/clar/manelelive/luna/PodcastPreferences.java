package clar.manelelive.luna;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads the podcast settings from the app's default preferences.
 */
public class PodcastPreferences
{
    /**
     * Holds a PlayerType name, compared without case.
     */
    private static final String KEY_PLAYER_TYPE = "podcast_player_type";

    /**
     * The stored player type, or STREAM when none is stored or the stored text names no type.
     */
    public static PlayerType getPlayerType(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String value = prefs.getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        for (PlayerType type : PlayerType.values())
        {
            if (type.name().equalsIgnoreCase(value))
                return type;
        }
        return PlayerType.STREAM;
    }
}
