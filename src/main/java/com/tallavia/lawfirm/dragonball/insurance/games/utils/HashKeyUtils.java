/*
 * Builds the key that MainActivity uses as the archive password. It takes the SHA-1 digest (the
 * Java name "SHA") of the app's signing certificate and Base64-encodes it. An APK signed with a
 * different certificate therefore yields a different key. The result is null when the package
 * lookup or the digest algorithm fails, because those exceptions are ignored.
 */
package com.tallavia.lawfirm.dragonball.insurance.games.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashKeyUtils {
    public static String getHashKey(Context context) {
        String key = null;
        PackageInfo packageInfo;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first signing certificate is used
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT wraps its output and ends it with a newline, and that newline is
                // part of the key; changing the flags changes the password.
                key = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                break;
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }
        return key;
    }
}
