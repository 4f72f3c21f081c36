// Stand-in for the Appodeal ad SDK, which no reachable registry serves: only the members the app
// calls. It loads and shows no ad, so no interstitial is ever loaded.
package com.appodeal.ads;

import android.app.Activity;

public final class Appodeal {
    public static final int INTERSTITIAL = 1;
    public static final int BANNER_BOTTOM = 2;

    private Appodeal() {
    }

    public static void initialize(Activity activity, String appKey, int adTypes, boolean consent) {
    }

    public static boolean isLoaded(int adTypes) {
        return false;
    }

    public static boolean show(Activity activity, int adTypes) {
        return false;
    }
}
