/*
 * Tests the helper classes against Robolectric's application context. The unzip tests check
 * password-protected extraction and the refusal of entries outside the destination. Other tests
 * cover RandomUtils' tap countdown, kept in shared preferences under number_tap, and the hash key
 * derived from the signing certificate. The last checks which logger writes and which stays quiet.
 */
package com.tallavia.lawfirm.dragonball.insurance.games.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.tallavia.lawfirm.dragonball.insurance.games.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    /**
     * A fresh folder per test holds the archives and extraction targets and is deleted afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void unzipWithPasswordWritesEveryEntry() throws Exception {
        File zip = TestSupport.zip(new File(folder.getRoot(), "game.zip"), "secret", "game.iso", "bios/readme.txt");
        File destination = new File(folder.getRoot(), "out");
        assertTrue(ExtractAllFilesWithInputStreams.unzip(zip.getPath(), destination.getPath(), "secret"));
        // Each entry holds its own name, so reading back game.iso proves it was decrypted with the
        // right password.
        assertEquals("game.iso", new String(Files.readAllBytes(new File(destination, "game.iso").toPath())));
        assertTrue(new File(destination, "bios/readme.txt").exists());
    }

    @Test
    public void unzipRefusesEntryEscapingDestination() throws Exception {
        // A sibling that shares the destination's name as a prefix, which zip4j's own check lets by.
        File zip = TestSupport.zip(new File(folder.getRoot(), "game.zip"), null, "../out2/x.iso");
        File destination = new File(folder.getRoot(), "out");
        // The refusal shows as a false result, and nothing is written into the sibling folder.
        assertFalse(ExtractAllFilesWithInputStreams.unzip(zip.getPath(), destination.getPath(), null));
        assertFalse(new File(folder.getRoot(), "out2/x.iso").exists());
    }

    @Test
    public void tapCountdownResetsWithinBounds() {
        RandomUtils randomUtils = new RandomUtils(context);
        // On empty preferences the first 299 taps return false and the 300th returns true, after
        // which a new countdown in [10, 20) is stored.
        for (int i = 0; i < 299; i++) {
            assertFalse(randomUtils.nextInt(10, 20));
        }
        assertTrue(randomUtils.nextInt(10, 20));
        assertInRange(tapsRemaining(), 10, 20);
    }

    @Test
    public void tapBoundsGivenWrongWayRound() {
        // A stored count of 1 makes this tap the last one, so it returns true; the reversed bounds
        // still yield a new count within [10, 20).
        preferences().edit().putInt("number_tap", 1).commit();
        assertTrue(new RandomUtils(context).nextInt(20, 10));
        assertInRange(tapsRemaining(), 10, 20);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
    }

    private int tapsRemaining() {
        // -1 marks a missing count, which assertInRange then rejects.
        return preferences().getInt("number_tap", -1);
    }

    /**
     * Half-open range: min is allowed, max is not.
     */
    private static void assertInRange(int value, int min, int max) {
        assertTrue(value + " in [" + min + ", " + max + ")", value >= min && value < max);
    }

    @Test
    public void hashKeyIsBase64OfCertificateSha1() throws Exception {
        TestSupport.installCertificate(context, TestSupport.CERTIFICATE);
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(TestSupport.CERTIFICATE);
        // The expected key is standard Base64 of the certificate's SHA-1 with a trailing newline.
        assertEquals(Base64.getEncoder().encodeToString(sha1) + "\n", HashKeyUtils.getHashKey(context));
    }

    @Test
    public void logUtilsWritesUnderItsTagWhileLogStaysQuiet() {
        // log(null) writes the text null rather than throwing.
        LogUtils.log(null);
        LogUtils.handlerPause();
        assertEquals("null", ShadowLog.getLogsForTag("tag--------").get(0).msg);
        assertEquals("handler pause", ShadowLog.getLogsForTag("tag--------").get(1).msg);
        // This Log is the package's own class, not android.util.Log; its i and e write nothing
        // under its TAG.
        Log.i("quiet");
        Log.e("quiet");
        assertTrue(ShadowLog.getLogsForTag(Log.TAG).isEmpty());
    }
}
