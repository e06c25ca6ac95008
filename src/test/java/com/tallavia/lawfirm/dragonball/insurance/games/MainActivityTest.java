/*
 * Checks what MainActivity's start button does under Robolectric: it plays a game that is already
 * extracted, and asks for storage access through a dialog. It also covers acting on the permission
 * answer and extracting the .obb with the certificate-derived password. The remaining cases refuse
 * archives whose entries leave the data folder and do nothing when no .obb exists. Each test
 * installs the shared certificate first, and tests that extract grant storage before building the
 * activity.
 */
package com.tallavia.lawfirm.dragonball.insurance.games;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.tallavia.lawfirm.dragonball.insurance.games.utils.HashKeyUtils;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Used both to grant storage up front and as the permissions passed back to
     * onRequestPermissionsResult.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void installCertificate() {
        // Needed before every test because the hash key, and with it the archive password, is read
        // from the package's signature, which Robolectric's package lacks.
        TestSupport.installCertificate(RuntimeEnvironment.getApplication(), TestSupport.CERTIFICATE);
    }

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void tapStart(MainActivity activity) {
        activity.findViewById(R.id.start).performClick();
    }

    /**
     * The app's extraction target; a game.iso found here is what gets played.
     */
    private File dataFolder(MainActivity activity) {
        return new File(activity.getFilesDir(), "data");
    }

    /**
     * The flag is on while the activity shows and must be off once it hands over to the emulator,
     * as assertPlays checks.
     */
    private boolean keepsScreenOn(MainActivity activity) {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    /**
     * Checks the hand-over: the next started intent names the emulator's activity and carries the
     * game file's Uri, and the activity is finishing with the screen-on flag cleared.
     */
    private void assertPlays(MainActivity activity, File game) {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("org.ppsspp.ppsspp.PpssppActivity", started.getComponent().getClassName());
        assertEquals(Uri.fromFile(game), started.getData());
        assertTrue(activity.isFinishing());
        assertFalse(keepsScreenOn(activity));
    }

    @Test
    public void launchShowsStartAndHidesDownloadPanel() {
        MainActivity activity = launch();
        ImageView start = activity.findViewById(R.id.start);
        assertEquals(View.VISIBLE, start.getVisibility());
        assertNotNull(start.getDrawable());
        // INVISIBLE rather than GONE, so the hidden panel still takes its place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.layout_download).getVisibility());
        assertTrue(keepsScreenOn(activity));
    }

    @Test
    public void startPlaysExtractedGame() throws Exception {
        MainActivity activity = launch();
        // An existing game.iso alone is enough: the tap plays it without asking for storage access
        // or reading any .obb.
        File game = new File(dataFolder(activity), "game.iso");
        game.getParentFile().mkdirs();
        game.createNewFile();
        tapStart(activity);
        assertPlays(activity, game);
    }

    @Test
    public void missingPermissionAsksThroughDialog() {
        MainActivity activity = launch();
        tapStart(activity);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.request_permission_storage_message),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The request code the app uses for storage, which the other tests pass back to
        // onRequestPermissionsResult.
        assertEquals(0x65, shadowOf(activity).getLastRequestedPermission().requestCode);

        // A second tap shows the dialog again, and declining it closes the activity.
        tapStart(activity);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void permissionAnswerDeniesOrExtracts() {
        MainActivity activity = launch();
        String denied = activity.getString(R.string.permission_storage_denied);
        activity.onRequestPermissionsResult(0x65, STORAGE, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(denied, ShadowToast.getTextOfLatestToast());
        // Reset so the next assertion can only pass on a new toast.
        ShadowToast.reset();
        // An empty results array is treated like an explicit denial.
        activity.onRequestPermissionsResult(0x65, STORAGE, new int[0]);
        assertEquals(denied, ShadowToast.getTextOfLatestToast());

        // A grant starts extraction, seen as the download panel becoming visible.
        activity.onRequestPermissionsResult(0x65, STORAGE, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_download).getVisibility());
    }

    @Test
    public void extractsEncryptedObbThenPlays() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity activity = launch();
        File obb = new File(TestSupport.obbFolder(activity), "main.obb");
        // Encrypted with a password other than the hash key, so extraction fails: start becomes
        // clickable again, a failure toast shows and the activity stays open.
        TestSupport.zip(obb, "wrong password", "game.iso");
        tapStart(activity);
        assertTrue(TestSupport.waitFor(() -> activity.findViewById(R.id.start).isClickable(), 10000));
        assertEquals(activity.getString(R.string.extract_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Deleted first because the zip helper adds entries to an existing file instead of
        // replacing it.
        obb.delete();
        String password = HashKeyUtils.getHashKey(activity);
        TestSupport.zip(obb, password, "game.iso", "bios/readme.txt");
        tapStart(activity);
        assertTrue(TestSupport.waitFor(() -> activity.isFinishing(), 10000));
        // Nested entries get their folders made under data.
        assertTrue(new File(dataFolder(activity), "bios/readme.txt").exists());
        assertPlays(activity, new File(dataFolder(activity), "game.iso"));
    }

    @Test
    public void obbEntryEscapingDataIsRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity activity = launch();
        // Unencrypted archive in which one entry climbs out of the data folder through ../.
        TestSupport.zip(new File(TestSupport.obbFolder(activity), "main.obb"), null, "game.iso", "../x.iso");
        tapStart(activity);
        File escaped = new File(activity.getFilesDir(), "x.iso");
        // Neither the escaped file nor a finish within the full second, and no game.iso either,
        // shows the whole archive was refused, not just the bad entry.
        assertFalse(TestSupport.waitFor(() -> escaped.exists() || activity.isFinishing(), 1000));
        assertFalse(new File(dataFolder(activity), "game.iso").exists());
    }

    @Test
    public void noObbLeavesPanelShownAndStartDisabled() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        MainActivity activity = launch();
        // With storage granted but no .obb present, the tap only shows the panel and disables
        // start.
        tapStart(activity);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_download).getVisibility());
        assertFalse(activity.findViewById(R.id.start).isClickable());
    }
}
