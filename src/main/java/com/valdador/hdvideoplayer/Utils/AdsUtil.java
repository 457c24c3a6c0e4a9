package com.valdador.hdvideoplayer.Utils;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads the banner ads of the lists and shows the interstitial ad between screens.
 */
public class AdsUtil {

    private InterstitialAd interstitialAd;

    public AdsUtil(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    public void loadBannerAd(AdView adView) {
        adView.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the interstitial ad, then loads the next one.
     */
    public void showInterstitialAd() {
        interstitialAd.show();
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }
}
