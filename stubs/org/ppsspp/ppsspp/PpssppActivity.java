package org.ppsspp.ppsspp;

import android.app.Activity;

/**
 * Stand-in for the emulator's activity, which is not rebuilt here: the app starts it with the
 * game image's file Uri, and it does nothing with it.
 */
public class PpssppActivity extends Activity {
}
