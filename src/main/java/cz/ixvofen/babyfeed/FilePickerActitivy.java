/*
 * Hosts a file-picker fragment and returns the chosen path to the caller as an activity result.
 * onCreate reads the picker settings from the intent extras, applies theme and locale, and adds
 * the fragment. The fragment reports a choice through onPathChosen. When the activity was opened
 * by a zip share, that callback first copies the shared stream into the chosen directory and stays
 * open if the copy fails. Storage permissions are requested on start but their outcome is not
 * acted on.
 */
package cz.ixvofen.babyfeed;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.material.snackbar.Snackbar;

import cz.ixvofen.babyfeed.utils.DisplayUtils;

import data.AppDependencies;

import filepicker.FilePickerFragment;
import filepicker.FilePickerMode;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Activity hosting the file picker. When started with a shared zip stream,
 * the stream is copied into the chosen directory.
 */
public class FilePickerActitivy extends AppCompatActivity implements FilePickerFragment.Listener {

    /**
     * Picker settings copied from the starting intent's extras in onCreate and passed on to the
     * fragment.
     */
    private int rootStorages;
    private String initPath;
    private String rootPath;
    private String title;
    private String filter;
    private Integer icon;
    private FilePickerMode mode;
    private AppDependencies settings;
    private ActionBar actionBar;

    /**
     * Stays null unless the activity was started by a zip share carrying root_path; a non-null
     * value puts onPathChosen into copy mode.
     */
    private Uri streamUri;

    /**
     * If either storage permission is missing, both are requested under code 100, which
     * onRequestPermissionsResult consumes.
     */
    private void checkStoragePermissions() {
        int readStoragePermission = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
        int writeStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if(readStoragePermission != PackageManager.PERMISSION_GRANTED || writeStoragePermission != PackageManager.PERMISSION_GRANTED) {
            requestStoragePermissions();
        }
    }

    /**
     * Compares canonical paths, so relative parts and links are resolved before the prefix test.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            String filePath = file.getCanonicalPath();
            // Adding the separator stops a sibling from matching: for dir /a/b, the file /a/bc/f
            // fails while /a/b/f passes, and /a/b/../x becomes /a/x and fails.
            return filePath.startsWith(dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator);
        } catch (IOException e) {
            // A path that cannot be canonicalized counts as outside, so the copy is refused.
            return false;
        }
    }

    private void showSnackbar(String message) {
        Snackbar.make(findViewById(R.id.file_picker_screen), message, Snackbar.LENGTH_LONG).show();
    }

    /**
     * Callback that receives the chosen path and the directory it was chosen in.
     * @param path - path to the chosen location
     * @param currentDir - directory shown in the picker
     */
    @Override
    public void onPathChosen(String path, String currentDir) {
        // The copy runs only for a shared stream in save mode; in every other case the path is
        // returned directly.
        if(streamUri != null && mode == FilePickerMode.FILE_PICKER_MODE_SAVEFILE) {
            // copy the shared file into the chosen directory
            File targetDir = new File(currentDir);
            // The file name comes from the URI's last path segment, so the containment check below
            // guards against a segment that resolves outside currentDir.
            File targetFile = new File(currentDir + "/" + streamUri.getLastPathSegment());
            if(!targetDir.canWrite()) {
                showSnackbar("Cannot write to " + targetDir.getAbsolutePath());
                return;
            }
            if(!isInsideDir(targetDir, targetFile)) {
                showSnackbar("Unable to create " + targetFile.getPath());
                return;
            }
            // Each failure below closes whatever is already open and returns without setting a
            // result, so the picker stays on screen.
            InputStream is = null;
            try {
                is = getContentResolver().openInputStream(streamUri);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                showSnackbar("Unable to open cached file.");
                return;
            }
            OutputStream os = null;
            try {
                os = new FileOutputStream(targetFile);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                showSnackbar("Unable to create " + targetFile.getPath());
                try { is.close(); } catch (IOException ignored) { }
                return;
            }
            // Copies in 1 KB chunks until read returns -1 at end of stream; a 2500-byte file is
            // written as 1024, 1024 and 452 bytes.
            byte[] buf = new byte[1024];
            int length;
            try {
                while ((length = is.read(buf)) > 0) {
                    os.write(buf, 0, length);
                }
                is.close();
                os.close();
            } catch (IOException e) {
                showSnackbar("Saving the file failed.");
                e.printStackTrace();
                try { is.close(); } catch (IOException ignored) { }
                try { os.close(); } catch (IOException ignored) { }
                return;
            }

        }

        // return the chosen path to the caller
        Intent data = new Intent();
        // The caller reads pickedPath and currentDir from this intent.
        data.setPackage(getPackageName());
        data.putExtra("pickedPath", path);
        data.putExtra("currentDir", currentDir);

        // Reached after a successful copy or when no copy was needed.
        setResult(RESULT_OK, data);
        finish();
    }


    public void requestStoragePermissions() {
        ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE }, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Bundle extras = getIntent().getExtras();

        // A share must be a zip and carry root_path; any other shared type, or a zip without
        // root_path, closes the activity at once.
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            if ("application/zip".equals(type)) {
                if(extras.getString("root_path") != null) {
                    streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                } else {
                    finish();
                    return;
                }
            } else {
                finish();
                return;
            }
        }

        rootStorages = extras.getInt("root_storages");
        rootPath = extras.getString("root_path");
        initPath = extras.getString("init_path");
        title = extras.getString("title");
        icon = extras.getInt("icon");
        // The mode extra is an enum ordinal, so a missing extra gives 0 and selects the first
        // FilePickerMode.
        mode = FilePickerMode.values()[extras.getInt("mode")];
        filter = extras.getString("filter");

        if(settings == null) {
            settings = new AppDependencies(this);
        }
        // Theme, locale and window flags are applied before setContentView, so the inflated layout
        // picks them up.
        DisplayUtils.applyTheme(settings, this);
        DisplayUtils.applyLocale(settings, this);
        DisplayUtils.applyWindowFlags(settings, this);

        setContentView(R.layout.filepicker_activity);

        // add the picker fragment only on first creation
        if(savedInstanceState == null) {
            // After recreation the fragment manager restores the existing fragment, so adding it
            // again would stack a second picker.
            FilePickerFragment filePickerFragment = FilePickerFragment.newInstance(rootStorages, rootPath, initPath, mode, filter);
            getSupportFragmentManager().beginTransaction().add(R.id.fileList, filePickerFragment).commit();
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle(title);
        }

        checkStoragePermissions();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No items are inflated, so the menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like back, which closes the picker without a pickedPath result.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 100 is this activity's own storage request and its result is ignored; other codes
        // go to the superclass.
        if (requestCode == 100) {
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
