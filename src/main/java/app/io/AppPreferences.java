package app.io;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/** Wrapper around the app's default SharedPreferences (read as prefs or preferences). */
public class AppPreferences {
    public final SharedPreferences prefs;
    public final SharedPreferences preferences;

    public AppPreferences(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.preferences = this.prefs;
    }
}
