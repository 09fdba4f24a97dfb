/*
 * Gives callers the app's default SharedPreferences through one place, by delegating to
 * PreferenceManager.
 */
package com.v4v.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Preferences {
    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
