/*
 * Typed accessors over the app's private SharedPreferences file named after the package.
 * SmartUtils.getConfig fills in the URL, the zipped flag and the allowed flag from the remote
 * config. Each setter commits with apply, so the value is visible in memory at once and written to
 * disk later. The getters supply defaults before any config arrives: false, null and true.
 */
package com.tallavia.lawfirm.dragonball.insurance.games.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class ShareUtils {
    private static final String URL = "url";
    private static final String ALLOWED = "allowed";
    private static final String ZIPPED = "zipped";
    private SharedPreferences sharedPreferences;

    public ShareUtils(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * Sets allowed.
     *
     * @param allowed the allowed
     */
    public void setAllowed(boolean allowed) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ALLOWED, allowed);
        editor.apply();
    }

    /**
     * Sets url.
     *
     * @param url the url
     */
    public void setUrl(String url) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(URL, url);
        editor.apply();
    }

    /**
     * Sets zipped.
     *
     * @param zipped the zipped
     */
    public void setZipped(boolean zipped) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putBoolean(ZIPPED, zipped);
        editor.apply();
    }

    public boolean isAllowed() {
        // False until getConfig's result is stored, and rewritten by every later fetch, whether it
        // succeeds or not.
        return sharedPreferences.getBoolean(ALLOWED, false);
    }

    public String getUrl() {
        // Null before any fetch; SmartUtils.init fetches the config again while this is null or
        // empty.
        return sharedPreferences.getString(URL, null);
    }

    public boolean getZipped() {
        // Defaults to true when unset, whereas a fetched config without a "zipped" field stores
        // false.
        return sharedPreferences.getBoolean(ZIPPED, true);
    }
}
