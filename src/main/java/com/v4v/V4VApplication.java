/*
 * Application subclass whose onCreate runs before any activity, so Prefs.initPrefs runs once per
 * process before anything reads it.
 */
package com.v4v;

import com.pixplicity.easyprefs.library.Prefs;

/**
 * The app's start: sets up Prefs before any screen reads it.
 */
public class V4VApplication extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Prefs.initPrefs(this);
    }
}
