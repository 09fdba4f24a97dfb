// Plain stand-in for the ad SDK (an ad service is not rebuilt): does nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Ignores both arguments, where the ads SDK's initialize starts the SDK for this application.
     */
    public static void initialize(Context context, String applicationCode) {
    }
}
