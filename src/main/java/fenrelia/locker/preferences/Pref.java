/*
 * Names the settings keys and wraps the app's default SharedPreferences, so every caller reads and
 * writes the same store that the settings screen edits.
 */
package fenrelia.locker.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The lockscreen's settings, kept in the default shared preferences; the keys match
 * res/xml/preferences.xml.
 */
public class Pref {
    public static final String KEY_AVERAGECOLOR = "averageColor";
    public static final String KEY_NEXT_ALARM = "nextAlarm";
    public static final String KEY_SHOW_EVENTS = "showEvents";
    public static final String KEY_PIN = "pin";

    /**
     * The framework caches this instance per process, so a listener registered on it sees edits
     * made through any other call.
     */
    public static SharedPreferences get(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }
}
