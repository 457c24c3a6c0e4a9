// Stand-in for the ads SDK's full-screen ad (the SDK is not served): no ad ever loads, so a show
// request only logs, as the SDK does for an ad that has not loaded.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    public static final String TAG = "Ads";

    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public void show() {
        Log.w(TAG, "The interstitial has not loaded.");
    }
}
