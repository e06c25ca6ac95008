/*
 * Drives one run of MainActivity under Robolectric from system properties and prints the outcome.
 * Before the activity is built, it installs a signing certificate and copies the .obb into the
 * package's obb folder. The certificate comes from the -Dcertificate file or is the shared test
 * one. It then taps start and answers the storage dialog if one shows. Last, it runs the main
 * looper until the activity finishes or a toast appears, for at most 30 seconds.
 */
package com.tallavia.lawfirm.dragonball.insurance.games;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on these machines, where Robolectric is its host, as Android is on a phone:
 * mvn -q test -Dtest=Launcher -Dobb=path/to/game.obb [-Dcertificate=file] [-Ddeny=true]
 * It does the host's part (the signing certificate, the .obb where the store puts it, the user's
 * taps and answers) and prints what the app did.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Upper bound for the final wait; the result of waitFor is not checked, so when time runs out
     * the run still prints whatever state the app reached.
     */
    private static final long BOUND_MILLIS = 30000;

    @Test
    public void start() throws Exception {
        // Sends the app's Log output to the console so it appears between the printed results.
        ShadowLog.stream = System.out;
        Application application = RuntimeEnvironment.getApplication();
        String certificate = System.getProperty("certificate");
        // The archive password is derived from this certificate, as the tests' use of HashKeyUtils
        // shows, so a different certificate file changes which .obb files will open.
        TestSupport.installCertificate(application,
                certificate == null ? TestSupport.CERTIFICATE : Files.readAllBytes(Paths.get(certificate)));
        String obb = System.getProperty("obb");
        if (obb != null) {
            File source = new File(obb);
            // The copy keeps the source's name; Files.copy without a replace option fails if a
            // file of that name is already in the folder.
            Files.copy(source.toPath(), new File(TestSupport.obbFolder(application), source.getName()).toPath());
        }

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.start).performClick();
        // Running what the tap posted makes the permission dialog, if the app asks for one, show
        // before it is looked up.
        shadowOf(getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A missing or hidden dialog means the app did not ask for storage access on this tap.
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog: " + shadowOf(dialog).getMessage());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            // Boolean.getBoolean is false when the property is absent, so by default the
            // permission is granted.
            boolean deny = Boolean.getBoolean("deny");
            if (!deny) {
                // Granting in the shadow application as well lets the app's own later permission
                // checks see the grant, not just this callback.
                shadowOf(application).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            // Robolectric does not answer the request itself, so the reply is delivered by hand
            // with the request code and permissions the app asked with.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[]{deny ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED});
        }
        // A finishing activity means the emulator was started; a toast carries the app's message,
        // such as a denied permission or a failed extraction.
        TestSupport.waitFor(() -> activity.isFinishing() || ShadowToast.getLatestToast() != null, BOUND_MILLIS);

        Toast toast = ShadowToast.getLatestToast();
        System.out.println("Toast: " + (toast == null ? "none" : ShadowToast.getTextOfLatestToast()));
        System.out.println("Percent: " + ((TextView) activity.findViewById(R.id.text_download)).getText());
        // list() returns null when the data folder does not exist, printed as none.
        String[] files = new File(activity.getFilesDir(), "data").list();
        System.out.println("Data folder: " + (files == null ? "none" : Arrays.toString(files)));
        // Skips the host's own permission request, which the app starts through requestPermissions.
        Intent started = shadowOf(activity).getNextStartedActivity();
        while (started != null && started.getComponent() == null) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        // Prints the class of the started activity and the Uri of the game image handed to it.
        System.out.println("Started: " + (started == null ? "nothing"
                : started.getComponent().getClassName() + " " + started.getData()));
    }
}
