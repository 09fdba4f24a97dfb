/*
 * getInstance loads every stored JSON entry, once per process, into an in-memory map keyed by
 * UUID. addProfile and updateLRU write back through saveProfile, so memory and storage change
 * together. The connected profile's UUID goes both to the default preferences and to VpnStatus.
 */
package com.v4v.core;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.v4v.VpnProfile;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the VPN profiles across restarts, as JSON in the "VPNList" preferences, and marks the
 * connected one in the default preferences.
 */
public class ProfileManager {
    private static final String LAST_CONNECTED_PROFILE = "lastConnectedProfile";
    private static ProfileManager instance;
    private final HashMap<String, VpnProfile> profiles = new HashMap<>();

    private static SharedPreferences list(Context context) {
        return context.getSharedPreferences("VPNList", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; after that the stored
     * list is never read again.
     */
    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) {
            instance = new ProfileManager();
            for (Map.Entry<String, ?> entry : list(context).getAll().entrySet()) {
                instance.profiles.put(entry.getKey(), new Gson().fromJson((String) entry.getValue(), VpnProfile.class));
            }
        }
        return instance;
    }

    public Collection<VpnProfile> getProfiles() {
        // A live view of the map's values, so later additions show through it.
        return profiles.values();
    }

    public void addProfile(Context context, VpnProfile profile) {
        // A profile whose UUID already exists replaces the old entry, both in memory and in
        // storage.
        profiles.put(profile.getUUIDString(), profile);
        saveProfile(context, profile);
    }

    static void saveProfile(Context context, VpnProfile profile) {
        // apply() writes in the background; the in-memory map is already current.
        list(context).edit().putString(profile.getUUIDString(), new Gson().toJson(profile)).apply();
    }

    public void removeAllProfile(Context context) {
        profiles.clear();
        list(context).edit().clear().apply();
    }

    public static VpnProfile get(Context context, String uuid) {
        // Null when no profile has that UUID.
        return getInstance(context).profiles.get(uuid);
    }

    public static void updateLRU(Context context, VpnProfile profile) {
        profile.mLastUsed = System.currentTimeMillis();
        saveProfile(context, profile);
    }

    static void setConnectedVpnProfile(Context context, VpnProfile profile) {
        Preferences.getDefaultSharedPreferences(context).edit().putString(LAST_CONNECTED_PROFILE, profile.getUUIDString()).apply();
        VpnStatus.setConnectedVPNProfile(profile.getUUIDString());
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        // Clears only the stored mark; VpnStatus keeps its last connected UUID.
        Preferences.getDefaultSharedPreferences(context).edit().remove(LAST_CONNECTED_PROFILE).apply();
    }
}
