/*
 * Holds the default SharedPreferences for the given context, fetched once in the constructor;
 * callers read and write through prefs.
 */
package app.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Wrapper around the app's default SharedPreferences. */
public class AppPreferences {
    public final SharedPreferences prefs;

    public AppPreferences(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }
}
