/*
 * Wraps one SharedPreferences file, opened with MODE_PRIVATE under the name given at construction.
 * Strings and ints are read by key with a default, and each put or remove goes through its own
 * editor with commit, so the write is finished before the call returns. getJson reads a stored
 * string and parses it with a new Gson into the given class.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

/**
 * One SharedPreferences file, read and written by key. Writes commit at once.
 */
public final class Preferences {

    private final SharedPreferences prefs;

    public Preferences(Context context, String name) {
        this.prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putString(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void putInt(String key, int value) {
        prefs.edit().putInt(key, value).commit();
    }

    public void remove(String key) {
        prefs.edit().remove(key).commit();
    }

    /**
     * Reads the JSON stored under key with Gson; null when nothing is stored.
     */
    public <T> T getJson(String key, Class<T> type) {
        String json = prefs.getString(key, null);
        // An absent key gives null without parsing. A stored string that isn't valid JSON for type
        // makes Gson throw.
        return json == null ? null : new Gson().fromJson(json, type);
    }
}
