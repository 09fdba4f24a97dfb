/*
 * Puts only the profile's UUID in the intent. OpenVPNService then looks the profile up in
 * ProfileManager, so the profile must be added there first.
 */
package com.v4v.core;

import android.content.Context;
import android.content.Intent;

import com.v4v.VpnProfile;

public class VPNLaunchHelper {
    /**
     * Starts OpenVPNService, which runs the tunnel for the profile.
     */
    public static void startOpenVpn(VpnProfile profile, Context context) {
        Intent intent = new Intent(context, OpenVPNService.class);
        intent.putExtra(OpenVPNService.EXTRA_PROFILE_UUID, profile.getUUIDString());
        context.startService(intent);
    }
}
