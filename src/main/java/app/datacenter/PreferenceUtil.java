/*
 * Writes one boolean preference; apply() saves it asynchronously without blocking the caller.
 */
package app.datacenter;

import android.content.SharedPreferences;

public final class PreferenceUtil
{
    public static void saveBoolean(SharedPreferences prefs, String key, boolean value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }
}
