// Plain stand-in for the ad SDK (an ad service is not rebuilt).
package com.google.android.gms.ads;

public final class AdSize {
    /**
     * Carries no width or height, unlike the ads SDK's SMART_BANNER, which takes the screen's
     * width.
     */
    public static final AdSize SMART_BANNER = new AdSize();
}
