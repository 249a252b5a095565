// Stand-in for com.google.android.gms.ads.AdSize (Google Mobile Ads SDK, not served by Maven Central).
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {

    /**
     * Ignores both arguments, while the SDK sizes the banner from the width.
     */
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
