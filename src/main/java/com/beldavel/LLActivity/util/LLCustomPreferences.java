/*
 * Reads and writes single values in one private preferences file named after the app's package.
 * Each method opens the file anew through get, and every write is handed to apply.
 */
package com.beldavel.LLActivity.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

/**
 * The app's own preferences, shared by every manager.
 */
public class LLCustomPreferences {
    /**
     * Within a process, getSharedPreferences returns the same instance for the same name, so a
     * lookup on each call costs no file read after the first.
     */
    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    /**
     * apply changes the in-memory values at once and writes to disk in the background, so a
     * following get already sees the new value.
     */
    public static void putBoolean(Context context, String key, boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    /** A copy, so that the caller may change it and put it back. */
    public static Set<String> getStringSet(Context context, String key, Set<String> defValue) {
        Set<String> set = get(context).getStringSet(key, defValue);
        // A null default with no stored set gives null, not an empty copy.
        return set == null ? null : new HashSet<>(set);
    }

    public static void putStringSet(Context context, String key, Set<String> value) {
        get(context).edit().putStringSet(key, value).apply();
    }

    public static void remove(Context context, String key) {
        get(context).edit().remove(key).apply();
    }
}
