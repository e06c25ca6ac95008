package com.unity3d.ads;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the Unity Ads SDK, which can't be had here: ready once initialized, and it stays
 * ready, as the SDK loads the next ad by itself; show() writes one log line naming the network.
 */
public class UnityAds {
    private static boolean ready;

    /**
     * Ready at once, unlike the SDK, which loads first.
     */
    public static void initialize(Activity activity, String gameId, Object listener) {
        ready = true;
    }

    public static boolean isReady() {
        return ready;
    }

    public static void show(Activity activity) {
        Log.i("UnityAds", "interstitial shown");
    }
}
