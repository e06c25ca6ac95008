/*
 * Sets up three interstitial ad providers and a remote on/off config at startup, then picks an ad
 * to show on request. init loads the AdMob, Unity and Facebook interstitials. Unless the game is
 * already enabled and a URL is stored, it also fetches a JSON config in the background and saves
 * "data", "zipped" and "enable" through ShareUtils. showAds tries AdMob, then Unity, then
 * Facebook, and shows the first one that is ready and whose minimum gap since the last ad has
 * passed. All three gates share oldShow, and initAds must run before showAds because the Facebook
 * ad is used without a null check.
 */
package com.tallavia.lawfirm.dragonball.insurance.games.utils;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;

import com.facebook.ads.InterstitialAd;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.unity3d.ads.UnityAds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONObject;

public class SmartUtils {
    private static final String URL_ALLOW = "http://config.example/app/config.html";

    /**
     * Compared with System.currentTimeMillis(); once the clock is past it, checkGameEnable is true
     * whatever the stored flag says.
     */
    private static final long GAME_ENABLE = 1483393728512L;
    private static InterstitialAd facebookInterstitialAd;
    private static com.google.android.gms.ads.InterstitialAd interstitialAd;
    private static final String ADMOB_INTERSTITIAL_ADS = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
    private static final String FACEBOOK_INTERSTITIAL_ADS = "";
    private static final String UNITY_INTERSTITIAL_ADS = "UNITY_GAME_ID";

    /**
     * Minimum gaps between ads in milliseconds: 12 s for AdMob, 8 s for Unity and 6 s for
     * Facebook, all measured from the same oldShow.
     */
    private static final long BETWEEN_DURATION_ADMOB = 12000L;
    private static final long BETWEEN_DURATION_FACEBOOK = 6000L;
    private static final long BETWEEN_DURATION_UNITY = 8000L;

    /**
     * -1 means no ad yet. Any gate that passes stamps this shared time, so showing one provider
     * delays all three.
     */
    private static long oldShow = -1;

    /**
     * Init onCreate
     *
     * @param activity Context
     */
    public static void init(Context activity) {
        initAds(activity);
        // The config is fetched when the game is not yet enabled or no non-empty URL is stored;
        // otherwise startup makes no network call.
        if (!checkGameEnable(activity) || !StringUtils.valid(new ShareUtils(activity).getUrl())) {
            getConfig(activity);
        }
    }

    public static void getConfig(final Context activity) {
        AsyncTaskExecutor.executeConcurrently(new AsyncTask<Object, Object, Boolean>() {
            @Override
            protected Boolean doInBackground(Object... params) {
                try {
                    // 15000 ms applies to connecting and to reading separately; a null result
                    // means a network error or a status other than 200 or 201.
                    String content = getContent(URL_ALLOW, 15000);
                    if (content != null) {
                        JSONObject object = new JSONObject(content);
                        if (activity != null) {
                            // optString gives "" when "data" is missing, so an empty URL is stored
                            // and the next init fetches again.
                            new ShareUtils(activity).setUrl(object.optString("data"));
                            // optInt returns 0 for a missing or non-numeric field, so zipped is
                            // stored as false in that case.
                            new ShareUtils(activity).setZipped(object.optInt("zipped") == 1);
                        }
                        // Only a value of exactly 1 enables the game; every failure path returns
                        // false.
                        return object.optInt("enable") == 1;
                    }
                    return false;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean allowed) {
                super.onPostExecute(allowed);
                // Runs on the UI thread. A failed fetch stores false here, replacing an earlier
                // true.
                if (activity != null) {
                    new ShareUtils(activity).setAllowed(allowed);
                }
            }
        });
    }

    /**
     * Game enable
     */
    public static boolean checkGameEnable(Context context) {
        // True when either the clock is past GAME_ENABLE or a fetched config enabled the game.
        return System.currentTimeMillis() > GAME_ENABLE || new ShareUtils(context).isAllowed();
    }

    /**
     * Get json from server
     */
    private static String getContent(final String URL, int timeout) {
        HttpURLConnection c = null;
        try {
            URL u = new URL(URL);
            c = (HttpURLConnection) u.openConnection();
            c.setRequestMethod("GET");
            c.setRequestProperty("Content-length", "0");
            c.setUseCaches(false);
            c.setAllowUserInteraction(false);
            c.setConnectTimeout(timeout);
            c.setReadTimeout(timeout);
            c.connect();
            int status = c.getResponseCode();
            // Only 200 and 201 bodies are read; any other status falls through to the final return
            // of null.
            switch (status) {
                case 200:
                case 201:
                    BufferedReader br = new BufferedReader(new InputStreamReader(c.getInputStream()));
                    StringBuilder sb = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) {
                        // Each line gets a newline appended, including the last, so the returned
                        // text always ends with one when non-empty.
                        sb.append(line + "\n");
                    }
                    br.close();
                    return sb.toString();
            }
        } catch (MalformedURLException ignored) {
            return null;
        } catch (IOException ignored) {
            return null;
        } finally {
            // The finally block disconnects on every path, including the early returns from the
            // catch blocks.
            if (c != null) {
                try {
                    c.disconnect();
                } catch (Exception ignored) {
                }
            }
        }
        return null;
    }

    /**
     * has sim card.
     *
     * @param ctx context
     * @return true if has sim card, false other.
     */
    public static boolean hasSimCard(Context ctx) {
        boolean result = false;
        TelephonyManager telephonyManager = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE));
        // Only SIM_STATE_READY counts; absent, locked and unknown SIM states all give false.
        switch (telephonyManager.getSimState()) {
            case TelephonyManager.SIM_STATE_READY:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Init ads.
     *
     * @param context Context
     */
    public static void initAds(Context context) {
        initUnity(context);
        initAdmob(context);
        initFacebookAds(context);
    }

    private static void initUnity(Context activity) {
        // The cast requires an Activity; an application context here throws ClassCastException.
        UnityAds.initialize((Activity) activity, UNITY_INTERSTITIAL_ADS, null);
    }

    /**
     * Init facebook ads
     *
     * @param context Context
     */
    public static void initFacebookAds(Context context) {
        facebookInterstitialAd = new InterstitialAd(context, FACEBOOK_INTERSTITIAL_ADS);
        facebookInterstitialAd.loadAd();
    }

    /**
     * The first call ever passes and stamps the time. After an ad at time t, a call at t+10000
     * fails (10000 < 12000), and one at t+12000 passes and restamps oldShow.
     */
    private static boolean admobEnable() {
        boolean result = false;
        if (oldShow == -1) {
            oldShow = System.currentTimeMillis();
            result = true;
        } else {
            if (System.currentTimeMillis() - oldShow >= BETWEEN_DURATION_ADMOB) {
                result = true;
            }
            if (result) {
                oldShow = System.currentTimeMillis();
            }
        }
        return result;
    }

    private static boolean unityEnable() {
        boolean result = false;
        if (oldShow == -1) {
            oldShow = System.currentTimeMillis();
            result = true;
        } else {
            if (System.currentTimeMillis() - oldShow >= BETWEEN_DURATION_UNITY) {
                result = true;
            }
            if (result) {
                oldShow = System.currentTimeMillis();
            }
        }
        return result;
    }

    private static boolean facebookEnable() {
        boolean result = false;
        if (oldShow == -1) {
            oldShow = System.currentTimeMillis();
            result = true;
        } else {
            if (System.currentTimeMillis() - oldShow >= BETWEEN_DURATION_FACEBOOK) {
                result = true;
            }
            if (result) {
                oldShow = System.currentTimeMillis();
            }
        }
        return result;
    }

    private static AdListener adListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }


        @Override
        public void onAdOpened() {
            super.onAdOpened();
        }

        @Override
        public void onAdLeftApplication() {
            super.onAdLeftApplication();
        }

        @Override
        public void onAdFailedToLoad(int i) {
            super.onAdFailedToLoad(i);
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            // Loading the next ad as soon as one closes lets a later showAds find AdMob ready
            // again.
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    };

    /**
     * Init admob.
     *
     * @param context Context
     */
    private static void initAdmob(Context context) {
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(context);
        interstitialAd.setAdUnitId(ADMOB_INTERSTITIAL_ADS);
        interstitialAd.setAdListener(adListener);
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * @param context Context
     */
    public static void showAds(Context context) {
        // Each gate runs only when its provider is ready, thanks to short-circuit evaluation. With
        // AdMob loaded and the last ad 9 s ago, admobEnable fails (9 < 12), Unity passes (9 ≥ 8)
        // and is shown.
        if (interstitialAd != null && interstitialAd.isLoaded() && admobEnable()) {
            interstitialAd.show();
        } else if (UnityAds.isReady() && unityEnable()) {
            UnityAds.show((Activity) context);
        } else if (facebookInterstitialAd.isAdLoaded() && facebookEnable()) {
            facebookInterstitialAd.show();
        }
    }

    public static void showUnityAds(Context context) {
        // Shares the oldShow gate, so a Unity ad shown here also delays the next showAds call.
        if (UnityAds.isReady() && unityEnable()) {
            UnityAds.show((Activity) context);
        }
    }
}
