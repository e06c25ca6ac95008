/*
 * Keeps a countdown of calls in the package-named SharedPreferences file (the same file ShareUtils
 * uses). nextInt returns true once the countdown reaches 1, then restarts it at a random value
 * between min and max.
 */
package com.tallavia.lawfirm.dragonball.insurance.games.utils;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class RandomUtils {
    private static final String NUMBER_TAP_REMAIN = "number_tap";
    private SharedPreferences sharedPreferences;

    public RandomUtils(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    public boolean nextInt(int min, int max) {
        // Defaults to 300 on first use: the stored value drops by one on each false call, and the
        // call that finds 1 returns true, so the 300th call returns true.
        int currentTapRemain = sharedPreferences.getInt(NUMBER_TAP_REMAIN, 300);
        boolean result = false;
        if (currentTapRemain <= 1) {
            result = true;
        }
        if (result) {
            // Orders the bounds, so nextInt(20, 10) behaves like nextInt(10, 20).
            int lower = Math.min(min, max);
            max = Math.max(min, max);
            min = lower;
            // Random.nextInt excludes its bound, so (10, 20) restarts the countdown at 10 to 19.
            // Equal bounds pass 0 and throw IllegalArgumentException before anything is saved.
            currentTapRemain = min + new Random().nextInt(max - min);
        } else {
            currentTapRemain -= 1;
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putInt(NUMBER_TAP_REMAIN, currentTapRemain);
        // apply writes asynchronously, so the new count is visible to the next call in this
        // process right away.
        editor.apply();
        return result;
    }
}
