/*
 * Returns true only for a non-null string with at least one character; whitespace-only strings
 * count as valid.
 */
package com.tallavia.lawfirm.dragonball.insurance.games.utils;

public class StringUtils {
    public static boolean valid(String str) {
        return str != null && str.length() > 0;
    }
}
