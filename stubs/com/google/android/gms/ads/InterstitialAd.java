package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Google Mobile Ads' interstitial ad, which can't be had here: loadAd() loads an ad
 * at once, show() writes one log line naming the network, uses the ad up and closes it, as a
 * user would, through the listener's onAdClosed().
 */
public class InterstitialAd {
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads at once and never calls onAdLoaded, unlike the SDK.
     */
    public void loadAd(AdRequest adRequest) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("AdMob", "interstitial shown");
        loaded = false;
        if (adListener != null) {
            adListener.onAdClosed();
        }
    }
}
