package com.tallavia.lawfirm.dragonball.insurance.games;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.concurrent.Callable;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the signing certificate that Android gives every installed app, waiting
 * for the app's background work, and archives to unpack.
 */
public class TestSupport {
    /**
     * Any bytes do; only their SHA-1 digest reaches the app, through the hash key.
     */
    public static final byte[] CERTIFICATE = "test certificate".getBytes();

    /**
     * Installs the package's signing certificate, which Robolectric's package lacks.
     */
    public static void installCertificate(Context context, byte[] certificate) {
        // Must run before the app reads its hash key, since the package has no signatures until
        // then.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature(certificate)};
    }

    /**
     * The folder where the store puts the package's .obb files, made if missing.
     */
    public static File obbFolder(Context context) {
        // External storage's Android/obb/<package name>.
        File folder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
        folder.mkdirs();
        return folder;
    }

    /**
     * Runs the main looper until the condition holds or the time is up, and tells which.
     */
    public static boolean waitFor(Callable<Boolean> condition, long millis) throws Exception {
        // Real time rather than Robolectric's clock, because the app's background work runs on
        // real threads.
        long end = System.nanoTime() + millis * 1000000L;
        while (true) {
            // Delivers what background tasks posted to the main thread, such as their results,
            // before the condition is checked.
            shadowOf(getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            // The condition is checked once more after the last sleep, so work finishing right at
            // the limit still counts.
            if (System.nanoTime() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /**
     * Writes a zip whose entries each hold their own name, encrypted when a password is given.
     */
    public static File zip(File file, String password, String... names) throws Exception {
        ZipFile zipFile = new ZipFile(file);
        for (String name : names) {
            ZipParameters parameters = new ZipParameters();
            parameters.setFileNameInZip(name);
            // Each entry's content is its own name, so a test can read back which entry it got.
            parameters.setSourceExternalStream(true);
            if (password != null) {
                parameters.setEncryptFiles(true);
                // Standard zip encryption, not AES.
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
                parameters.setPassword(password);
            }
            zipFile.addStream(new ByteArrayInputStream(name.getBytes()), parameters);
        }
        return file;
    }
}
