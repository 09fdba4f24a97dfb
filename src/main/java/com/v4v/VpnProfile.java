/*
 * Holds one profile's connection fields as public state that Gson can serialize. The two check
 * methods only read those fields and answer with a string resource id.
 */
package com.v4v;

import android.content.Context;
import android.text.TextUtils;

import java.util.UUID;

/**
 * One imported .ovpn configuration: its remote, whether it asks for a user name and password,
 * and those credentials.
 */
public class VpnProfile {
    /**
     * Each new object gets a fresh random id. Gson writes and restores this private field, so a
     * stored profile keeps its id across restarts and ProfileManager can key on it.
     */
    private String mUuid = UUID.randomUUID().toString();
    public String mName;
    public String mServerName;
    /**
     * Kept as text; OpenVPNService parses it with Integer.parseInt when it starts the tunnel.
     */
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public boolean mAuthUserPass;
    public String mUsername;
    public String mPassword;
    public long mLastUsed;

    public String getUUIDString() {
        return mUuid;
    }

    /**
     * Returns R.string.no_error_found when the profile can be used, otherwise the error's string id.
     */
    public int checkProfile(Context context) {
        if (TextUtils.isEmpty(mServerName)) {
            return R.string.no_remote_defined;
        }
        return R.string.no_error_found;
    }

    /**
     * Returns 0 when nothing must be asked, otherwise the string id of what is missing: with
     * auth-user-pass, a user name and a password (stored or given as authPw).
     */
    public int needUserPWInput(String certPw, String authPw) {
        // Example: auth-user-pass set, user "demo", no stored password and authPw "x" gives 0;
        // with authPw null it asks.
        if (mAuthUserPass && (TextUtils.isEmpty(mUsername) || (TextUtils.isEmpty(mPassword) && authPw == null))) {
            return R.string.state_user_vpn_password;
        }
        return 0;
    }
}
