/*
 * Reads an .ovpn file line by line and keeps only the remote, the protocol and whether
 * auth-user-pass appears. The result is stored through ProfileManager, named after the file's last
 * path segment.
 */
package com.v4v.activities;

import android.os.Bundle;

import com.v4v.VpnProfile;
import com.v4v.core.ProfileManager;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Imports the .ovpn file named by the intent's file: URI as a VpnProfile, with no screen of its
 * own. Answers RESULT_OK once the profile is stored, RESULT_CANCELED when the file can't be read.
 */
public class ConfigConverter extends BaseActivity {
    public static final String IMPORT_PROFILE = "com.v4v.IMPORT_PROFILE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (IMPORT_PROFILE.equals(getIntent().getAction())) {
            try {
                VpnProfile profile = readProfile(getIntent().getData().getPath());
                profile.mName = getIntent().getData().getLastPathSegment();
                ProfileManager.getInstance(this).addProfile(this, profile);
                setResult(RESULT_OK);
            } catch (IOException e) {
                setResult(RESULT_CANCELED);
            }
        }
        // Runs on every path. When the action differs, no result was set, so the caller gets
        // Activity's default RESULT_CANCELED.
        finish();
    }

    static VpnProfile readProfile(String path) throws IOException {
        VpnProfile profile = new VpnProfile();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Trimming first stops a leading space from producing an empty first word. A blank
                // line splits into one empty word, which matches no keyword.
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("remote") && words.length > 1) {
                    profile.mServerName = words[1];
                    if (words.length > 2) profile.mServerPort = words[2];
                    if (words.length > 3) profile.mUseUdp = words[3].startsWith("udp");
                } else if (words[0].equals("proto") && words.length > 1) {
                    profile.mUseUdp = words[1].startsWith("udp");
                } else if (words[0].equals("auth-user-pass")) {
                    profile.mAuthUserPass = true;
                }
            }
        }
        return profile;
    }
}
