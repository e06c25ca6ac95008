/*
 * Starts the game when the start button is tapped. If an .iso is already in the app's private
 * "data" folder, it goes straight to the emulator activity. Otherwise it asks for storage
 * permission and extracts the first .obb from the app's external obb folder into that folder,
 * using the signing-certificate hash as the password when the archive is encrypted. zip4j extracts
 * on its own thread while an AsyncTask polls its ProgressMonitor to drive the progress bar. When
 * the poll ends, the task either plays the game or resets the UI. hashKey must be set in onCreate
 * before any extraction starts.
 */
package com.tallavia.lawfirm.dragonball.insurance.games;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.tallavia.lawfirm.dragonball.insurance.games.utils.AsyncTaskExecutor;
import com.tallavia.lawfirm.dragonball.insurance.games.utils.HashKeyUtils;
import com.tallavia.lawfirm.dragonball.insurance.games.utils.SmartUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.progress.ProgressMonitor;

public class MainActivity extends Activity implements View.OnClickListener {
    private ImageView startBtn;
    private LinearLayout layoutDownload;
    private ProgressBar downloading;
    private TextView downloadingText;
    private String hashKey;
    /**
     * Request code for the storage permission; onRequestPermissionsResult matches it to resume
     * extraction after the user answers.
     */
    private static final int WRITE_EXTERNAL_STORAGE_PERMISSION = 0x65;
    private AlertDialog.Builder warningStoragePermission;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Computed once per activity creation and later used as the archive password; it is null
        // when HashKeyUtils cannot read the signature.
        hashKey = HashKeyUtils.getHashKey(this);
        // Keeps the screen awake through a possibly long extraction; playGame clears the flag
        // before handing over to the emulator.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Loads the ad providers and may start the background config fetch; SmartUtils casts this
        // context to Activity for Unity Ads, so it must be called with an Activity.
        SmartUtils.init(this);
        setContentView(R.layout.activity_main);
        init();
    }

    /**
     * Init UI
     */
    private void init() {
        startBtn = findViewById(R.id.start);
        startBtn.setOnClickListener(this);

        layoutDownload = findViewById(R.id.layout_download);
        // INVISIBLE rather than GONE keeps the progress area's space in the layout, so the button
        // does not move when it appears.
        layoutDownload.setVisibility(View.INVISIBLE);

        downloading = findViewById(R.id.downloading);
        downloading.setProgress(0);
        downloadingText = findViewById(R.id.text_download);
        // The builder gets its cancel button and message once here; checkStoragePermission adds
        // the OK button each time it shows the dialog.
        warningStoragePermission = new AlertDialog.Builder(this);
        warningStoragePermission.setCancelable(false);
        warningStoragePermission.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        warningStoragePermission.setMessage(getString(R.string.request_permission_storage_message));
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.start:
                preparing();
                break;
        }
    }

    /**
     * Preparing before play game.
     */
    private void preparing() {
        // An already extracted image skips both the permission check and extraction.
        if (getFileGame() != null) {
            playGame();
        } else {
            // When permission is missing, a dialog is shown and false is returned, so extraction
            // resumes from onRequestPermissionsResult instead of here.
            if (checkStoragePermission()) {
                extracting();
            }
        }
    }

    /**
     * Get iso file path
     *
     * @return String
     */
    private String getFileGame() {
        // Same folder that unzip extracts into, so a successful extraction is found here on the
        // next call.
        File data = new File(getFilesDir(), "data");
        if (data.exists()) {
            File[] games = data.listFiles();
            // Returns the first entry in listing order whose path ends in "iso"; the match has no
            // leading dot.
            for (File f : games) {
                if (f.getAbsolutePath().endsWith("iso")) {
                    return f.getAbsolutePath();
                }
            }
        }
        // Null when the folder does not exist or holds no matching file, which callers read as
        // "not extracted yet".
        return null;
    }

    /**
     * Extracting file obb to folder data
     */
    private void extracting() {
        layoutDownload.setVisibility(View.VISIBLE);
        startBtn.setImageResource(R.drawable.unzip);
        // Disabled so repeated taps cannot start a second extraction; extractFailed enables it
        // again.
        startBtn.setClickable(false);
        downloading.setIndeterminate(true);
        // Resolves to Android/obb/<package name> on external storage, the folder read with the
        // storage permission.
        File obbFolder = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + getPackageName());
        if (obbFolder.exists() && obbFolder.list().length > 0) {
            for (File f : obbFolder.listFiles()) {
                // Only the first file ending in .obb, in listing order, is extracted.
                if (f.getAbsolutePath().endsWith(".obb")) {
                    unzip(f.getAbsolutePath());
                    break;
                }
            }
        }
    }

    /**
     * Extract the .obb archive into the data folder
     *
     * @param sourcePath String
     */
    private void unzip(final String sourcePath) {
        try {
            ZipFile zipFile = new ZipFile(sourcePath);
            // With this set, extractAll returns immediately and the work runs on zip4j's thread,
            // so completion is only known by polling the progress monitor.
            zipFile.setRunInThread(true);
            if (zipFile.isEncrypted()) {
                zipFile.setPassword(hashKey);
            }
            File dataFolder = new File(getFilesDir(), "data");
            // Runs before extractAll, so an archive with an entry that escapes the data folder
            // throws, reaches the catch below and ends in extractFailed without writing anything.
            checkEntries(zipFile, dataFolder);
            zipFile.extractAll(dataFolder.getAbsolutePath());
            // Polls the monitor on a background thread until the state leaves BUSY, and publishes
            // the percentage while it waits; zip4j goes back to READY after an error too, so its
            // result tells whether the extraction succeeded.
            AsyncTaskExecutor.executeConcurrently(new AsyncTask<ProgressMonitor, Integer, Boolean>() {
                // Loop flag; every path that ends the loop clears it and returns directly.
                private boolean running = true;

                @Override
                protected Boolean doInBackground(ProgressMonitor... params) {
                    ProgressMonitor progressMonitor = params[0];
                    while (running) {
                        try {
                            switch (progressMonitor.getState()) {
                                case ProgressMonitor.STATE_READY:
                                    running = false;
                                    return progressMonitor.getResult() == ProgressMonitor.RESULT_SUCCESS;
                                case ProgressMonitor.STATE_BUSY:
                                    publishProgress(progressMonitor.getPercentDone());
                                    break;
                                // Any state other than READY or BUSY is treated as a failed
                                // extraction.
                                default:
                                    running = false;
                                    return false;
                            }
                        } catch (Exception e) {
                            running = false;
                            return false;
                        }
                    }
                    return true;
                }

                @Override
                protected void onProgressUpdate(Integer... values) {
                    super.onProgressUpdate(values);
                    final int percent = values[0];
                    // At 100 percent the bar goes back to indeterminate, since zip4j may still be
                    // finishing before the state leaves BUSY.
                    if (percent >= 100) {
                        downloading.setIndeterminate(true);
                    } else {
                        downloading.setIndeterminate(false);
                        downloading.setProgress(percent);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // For example, a percentage of 42 is shown as "42%".
                                downloadingText.setText(String.format(Locale.ENGLISH, "%d%%", percent));
                            }
                        });
                    }
                }

                @Override
                protected void onPreExecute() {
                    super.onPreExecute();
                    downloading.setIndeterminate(true);
                    startBtn.setImageResource(R.drawable.unzip);
                }

                @Override
                protected void onPostExecute(Boolean extracted) {
                    super.onPostExecute(extracted);
                    // playGame needs an extracted image; a failed extraction gives the start button back.
                    if (!extracted || getFileGame() == null) {
                        extractFailed();
                    } else if (getApplicationContext() != null) {
                        playGame();
                    }
                }
            }, new ProgressMonitor[]{zipFile.getProgressMonitor()});
        } catch (Exception e) {
            e.printStackTrace();
            extractFailed();
        }
    }

    /**
     * Give the start button back after a failed extraction and tell the user
     */
    private void extractFailed() {
        // zip4j leaves a partly written image behind, which the next tap would otherwise play.
        String game = getFileGame();
        if (game != null) {
            new File(game).delete();
        }
        // Puts the progress area and button back into the state init left them in.
        layoutDownload.setVisibility(View.INVISIBLE);
        startBtn.setImageResource(R.drawable.start);
        startBtn.setClickable(true);
        Toast.makeText(this, getString(R.string.extract_failed), Toast.LENGTH_LONG).show();
    }

    /**
     * Ensure every entry of the archive resolves inside the destination folder
     */
    private static void checkEntries(ZipFile zipFile, File destination) throws ZipException, IOException {
        // Canonical paths resolve "..", so with base /…/files/data an entry "../x" resolves to
        // /…/files/x and fails the prefix test. Appending the separator stops a sibling such as
        // /…/files/data2/x from passing as a prefix match.
        String base = destination.getCanonicalPath();
        for (Object header : zipFile.getFileHeaders()) {
            String name = ((FileHeader) header).getFileName();
            String target = new File(destination, name).getCanonicalPath();
            if (!target.equals(base) && !target.startsWith(base + File.separator)) {
                throw new ZipException("Entry outside destination: " + name);
            }
        }
    }

    /**
     * Play iso file
     */
    private void playGame() {
        // The interstitial is requested before the emulator starts.
        SmartUtils.showAds(this);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        try {
            // Opens the image's file URI with an explicit component that is looked up by class
            // name. If that class is not present, ClassNotFoundException is caught and this
            // activity stays open.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.fromFile(new File(getFileGame())), this, Class.forName("org.ppsspp.ppsspp.PpssppActivity")));
            // Finishing means Back from the emulator does not return to this screen.
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Permission check storage.
     *
     * @return the boolean
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean checkStoragePermission() {
        // Below Android M the permission is granted at install time, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // Both branches build the same dialog, so the user sees the explanation whether or
                // not the system suggests a rationale.
                if (this.shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    warningStoragePermission.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    WRITE_EXTERNAL_STORAGE_PERMISSION);
                        }
                    });
                    warningStoragePermission.show();
                } else {
                    warningStoragePermission.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    WRITE_EXTERNAL_STORAGE_PERMISSION);
                        }
                    });
                    warningStoragePermission.show();
                }
                // False tells preparing not to extract yet.
                return false;
            }
        }
        return true;
    }

    /**
     * Permission result
     *
     * @param requestCode  int
     * @param permissions  String[]
     * @param grantResults int[]
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case WRITE_EXTERNAL_STORAGE_PERMISSION:
                // An interrupted request returns empty result arrays, which this check treats as a
                // denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    extracting();
                } else {
                    // Nothing else changes here, so the start button stays usable for another try.
                    Toast.makeText(this, getString(R.string.permission_storage_denied), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }
}
