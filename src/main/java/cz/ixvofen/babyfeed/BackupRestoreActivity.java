/*
 * Backs up and restores the app's database to local storage or Google Drive, and shares local
 * backup archives. Requests arrive as BackupEvent objects in onBackupRestoreEvent while the
 * activity is registered with BackupRestoreManager, from onResume until onStop. A local backup
 * runs at once; everything else starts another activity (file picker, Google sign-in, Drive
 * picker, share chooser) and continues in onActivityResult, which branches on the request code.
 * Drive requests chain sign-in, then the app folder lookup, then either an upload or a picker
 * whose file is copied locally and restored. A successful restore returns RESULT_OK and finishes;
 * failures show an error dialog and fade out the progress overlay.
 */
package cz.ixvofen.babyfeed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.ixvofen.babyfeed.utils.AnalyticsTracker;
import cz.ixvofen.babyfeed.utils.DisplayUtils;
import cz.ixvofen.babyfeed.utils.MyUtils;
import cz.ixvofen.backuprestore.BackupFragments;
import cz.ixvofen.backuprestore.BackupPreferences;
import cz.ixvofen.backuprestore.BackupRestoreJobService;
import cz.ixvofen.backuprestore.BackupRestoreManager;

import java.io.File;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import filepicker.FilePickerMode;
import debug.DebugLog;
import analytics.FunnelEvent;
import types.ActivityRequestCode;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import events.BackupEvent;
import permissions.PermissionHelper;
import cloud.ArchiveFormat;
import actions.BackupAction;
import backup.BackupScreen;
import data.AppDependencies;
import data.BabyFeedDatabase;
import backup.BackupLocation;
import backup.DriveFile;
import backup.GoogleDriveManager;
import backup.LocalBackup;

public class BackupRestoreActivity extends AppCompatActivity implements BackupRestoreManager.BackupListener {
    /**
     * Built in onCreate with the stored Drive account; each Drive event sets its account again
     * before sign-in.
     */
    private GoogleDriveManager driveManager;
    /**
     * Overlay faded in while Drive work runs; setProgressVisible tolerates it being null.
     */
    RelativeLayout progressOverlay;
    private AnalyticsTracker analyticsLogger;

    private AppDependencies appDependencies;

    /**
     * Opens the Drive picker, whose result comes back under ACTIVITY_GOOGLE_DRIVE_FILE_OPEN; if
     * the manager gives no intent, nothing is started.
     */
    private void launchDriveFilePicker(String folder) {
        Intent intent = driveManager.createPickerIntent(BackupLocation.GOOGLE_DRIVE);
        if (intent != null) {
            startActivityForResult(intent, ActivityRequestCode.ACTIVITY_GOOGLE_DRIVE_FILE_OPEN.ordinal());
        }
    }

    /**
     * Opens the file picker inside the local backup folder to choose an archive to share; the
     * result comes back under ACTIVITY_FILE_PICKER_SEND, and the filter only lists names matching
     * the backup archive pattern.
     */
    private void launchLocalFilePicker() {
        Intent i = new Intent(this, FilePickerActitivy.class);
        Bundle b = new Bundle();
        b.putInt("root_storages", 1+2+4);
        b.putString("root_path", LocalBackup.getBackupDir(this).getAbsolutePath());
        b.putString("init_path", LocalBackup.getBackupDir(this).getAbsolutePath());
        b.putString("title", " "+getString(R.string.send_backup_archive));
        b.putInt("icon", MyUtils.resolveAttribute(this, R.attr.icon_backup_restore).resourceId);
        b.putInt("mode", FilePickerMode.FILE_PICKER_MODE_PICKFILE.ordinal());
        b.putString("filter",".*BFDBv\\d+_\\d{8}_\\d{6}.db.zip");
        i.putExtras(b);
        startActivityForResult(i, ActivityRequestCode.ACTIVITY_FILE_PICKER_SEND.ordinal());
    }

    private void showError(final String message) {
        showErrorDialog(message, null);
    }

    /**
     * Posts the dialog to the UI thread so any thread may call this, and skips it while the
     * activity is finishing, because a dialog cannot attach to a window that is going away. A null
     * callback makes OK simply close the dialog.
     */
    private void showErrorDialog(final String message, final DialogInterface.OnClickListener callback) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BackupRestoreActivity.this);
                    builder.setTitle(" ")
                            .setIcon(R.drawable.ic_error_outline_red_24dp)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, callback)
                            .create()
                            .show();
                }
            });
        }
    }

    private void showMessage(final String message) {
        showMessageDialog(message, null);
    }

    /**
     * Same as showErrorDialog but without the title and error icon.
     */
    private void showMessageDialog(final String message, final DialogInterface.OnClickListener callback) {
        if (!isFinishing()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(BackupRestoreActivity.this);
                    builder.setMessage(message)
                            .setPositiveButton(android.R.string.ok, callback)
                            .create()
                            .show();
                }
            });
        }
    }

    /**
     * Fades only the overlay's alpha, over 500 ms, rather than changing its visibility.
     */
    private void setProgressVisible(boolean isVisible) {
        if (progressOverlay != null) {
            progressOverlay.animate()
                    .setDuration(500)
                    .alpha(isVisible ? 1f : 0f);
        }
    }

    @Override
    public void onBackupRestoreEvent(final BackupEvent backupEvent) {
        // Each event is tracked as its location and action names joined by an underscore, for
        // example LOCAL_ADHOC_BACKUP.
        analyticsLogger.trackEvent(backupEvent.getLocation().name() + "_" + backupEvent.getAction().name());

        switch (backupEvent.getLocation()) {
            case LOCAL:
                // A local restore opens the picker for an archive; the choice is handled under
                // ACTIVITY_FILE_PICKER_RESTORE.
                if (backupEvent.getAction() == BackupAction.ADHOC_RESTORE) {
                    analyticsLogger.trackFunnel(FunnelEvent.FUNNEL_ONBOARDING_BACKUP_RESTORATION);
                    Intent i = new Intent(this, FilePickerActitivy.class);
                    Bundle b = new Bundle();
                    b.putInt("root_storages", 1+2+4);
                    // With the INTERNAL archive format the picker is rooted at the backup folder;
                    // any other format roots it at the storage list so archives elsewhere can be
                    // reached, while it still opens in the backup folder.
                    b.putString("root_path",
                            BackupPreferences.getArchiveFormat(this)==ArchiveFormat.INTERNAL ?
                                    LocalBackup.getBackupDir(this).getAbsolutePath() :
                                    "STORAGE_LIST");
                    b.putString("init_path", LocalBackup.getBackupDir(this).getAbsolutePath());
                    b.putString("title", " "+getString(R.string.action_restore));
                    b.putInt("icon", MyUtils.resolveAttribute(this, R.attr.icon_backup_restore).resourceId);
                    b.putInt("mode", FilePickerMode.FILE_PICKER_MODE_PICKFILE.ordinal());
                    b.putString("filter",".*BFDBv\\d+_\\d{8}_\\d{6}.db.zip");
                    i.putExtras(b);
                    startActivityForResult(i, ActivityRequestCode.ACTIVITY_FILE_PICKER_RESTORE.ordinal());
                }
                if (backupEvent.getAction() == BackupAction.ADHOC_BACKUP) {
                    LocalBackup lb = new LocalBackup(this);
                    // Runs on the calling thread; 0 means success, and any other value only gives
                    // the generic failure message.
                    int ret = lb.backup(backupEvent.getFormat());
                    if (ret == 0) {
                        showMessage(getString(R.string.successfully_saved_to)+"\n"+lb.getBackupFile().getName());
                    } else {
                        showError(getString(R.string.backup_failed));
                    }
                }
                break;
            case GOOGLE_DRIVE:
                // Changing account signs in again with the new one; the plain sign-in result then
                // just fades out the overlay.
                if (backupEvent.getAction() == BackupAction.GOOGLE_ACCOUNT_CHANGED) {
                    DebugLog.log(this, "onReceive", "google account changed: "+backupEvent.getValue());
                    driveManager.setAccount(backupEvent.getValue());
                    setProgressVisible(true);
                    startActivityForResult(driveManager.getSignInIntent(), ActivityRequestCode.ACTIVITY_GOOGLE_SIGN_IN.ordinal());
                }
                if (backupEvent.getAction() == BackupAction.ADHOC_RESTORE) {
                    analyticsLogger.trackFunnel(FunnelEvent.FUNNEL_ONBOARDING_BACKUP_RESTORATION);
                    String account = backupEvent.getValue();
                    // An empty value, a single space or the add-account label all mean no real
                    // account was chosen, so the restore is refused before any sign-in.
                    if (!account.isEmpty() && !account.equals(" ") && !account.equals(getString(R.string.add_account))) {
                        driveManager.setAccount(backupEvent.getValue());
                        setProgressVisible(true);
                        startActivityForResult(driveManager.getSignInIntent(), ActivityRequestCode.ACTIVITY_GOOGLE_SIGN_IN_AND_RESTORE.ordinal());
                    } else {
                        showError(getString(R.string.setup_google_drive_backup_first));
                    }
                }
                // Backup passes the event's account on without the checks that restore makes.
                if (backupEvent.getAction() == BackupAction.ADHOC_BACKUP) {
                    driveManager.setAccount(backupEvent.getValue());
                    setProgressVisible(true);
                    startActivityForResult(driveManager.getSignInIntent(), ActivityRequestCode.ACTIVITY_GOOGLE_SIGN_IN_AND_BACKUP.ordinal());
                }
                break;
        }
    }

    /**
     * Makes a local archive first, then uploads that file into folderName; the overlay, shown
     * before sign-in, is faded out by whichever outcome ends the chain.
     */
    public void startDriveBackup(String folderName) {
        final LocalBackup lb = new LocalBackup(this);

        // The backup only runs when storage is ready, since || stops at the first true condition;
        // either failure ends the Drive backup with an error.
        if (!lb.isStorageReady() || lb.backup(BackupPreferences.getArchiveFormat(this)) != 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setProgressVisible(false);
                    showError(getString(R.string.backup_failed));
                }
            });
            return;
        }

        // Uploads the archive of the backup just made.
        driveManager.uploadBackup(lb.getBackupFile(),
                BackupLocation.GOOGLE_DRIVE,
                folderName,
                new OnSuccessListener<DriveFile>() {
                    @Override
                    public void onSuccess(DriveFile file) {
                        setProgressVisible(false);
                        // The success message names the signed-in account and the uploaded file's
                        // path under the app folder.
                        showMessage(getString(R.string.successfully_saved_to)+"\n\nGoogle Drive: "+driveManager.getAccountName()+"\n"+"/babycaretracker/"+file.getPath());
                    }
                },
                new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        setProgressVisible(false);
                        showError(getString(R.string.backup_failed));
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Restore from a locally picked archive; a cancelled pick or a result without a path does
        // nothing.
        if(requestCode == ActivityRequestCode.ACTIVITY_FILE_PICKER_RESTORE.ordinal()) {
            if (resultCode == RESULT_OK && data != null) {
                final String pickedFile = data.getStringExtra("pickedPath");
                if (pickedFile != null) {
                    LocalBackup localBackup = new LocalBackup(getApplicationContext());
                    // Restores into the shared database instance on this thread before any message
                    // is shown.
                    final int ret = localBackup.restore(BabyFeedDatabase.getInstance(BabyFeedApp.getContext()), pickedFile);
                    if (ret == 0) {
                        analyticsLogger.trackFunnel(FunnelEvent.FUNNEL_ONBOARDING_BACKUP_RESTORATION_OK);
                        // Finishing waits until the user dismisses the message; the result intent
                        // carries database_extraction_result 0 to whatever started this activity.
                        showMessageDialog(getString(R.string.successfully_restored), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final Intent intent = new Intent();
                                intent.setPackage(getPackageName());
                                intent.putExtra("database_extraction_result", 0);
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });
                    } else {
                        // A return of 1 or 2 adds a specific reason to the error; any other
                        // nonzero value shows only the generic restoration failure.
                        String errString = "";
                        switch (ret) {
                            case 1: errString += getString(R.string.invalid_db_archive); break;
                            case 2: errString += getString(R.string.unsupported_db_version); break;
                        }
                        showError(getString(R.string.restoration_failed) + "\n" + errString);
                    }
                }
            }
        }

        // Shares a picked archive: the file is exposed through a content URI and the chooser lets
        // the user pick the receiving app.
        if(requestCode == ActivityRequestCode.ACTIVITY_FILE_PICKER_SEND.ordinal()) {
            if (resultCode == RESULT_OK && data != null) {
                String pickedFile = data.getStringExtra("pickedPath");
                Uri fileUri = LocalBackup.getShareUri(this, new File(pickedFile));
                if (fileUri != null && !pickedFile.equals("")) {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    shareIntent.setType("application/zip");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name)+" - "+getString(R.string.action_backup)+": "+ fileUri.getLastPathSegment());
                    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_name)+" - https://play.google.com/store/apps/details?id=com.example.app\n\nBackup attached.\n\nhttp://app.example");

                    PackageManager packageManager = getPackageManager();
                    List<ResolveInfo> resolveInfos = packageManager.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

                    // The receiving app is unknown until the user chooses, so read access is
                    // granted beforehand to every activity that can handle this send intent.
                    for (ResolveInfo resolveInfo : resolveInfos) {
                        String packageName = resolveInfo.activityInfo.packageName;
                        getApplicationContext().grantUriPermission(packageName, fileUri,
                                Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }

                    startActivityForResult(Intent.createChooser(shareIntent, getString(R.string.send_backup_archive)), ActivityRequestCode.ACTIVITY_FILE_PICKER_BACKUP.ordinal());
                }
            }
        }

        // All three sign-in codes are handled together; which one arrived decides what happens
        // once the app folder is found.
        if (requestCode == ActivityRequestCode.ACTIVITY_GOOGLE_SIGN_IN.ordinal()
                || requestCode == ActivityRequestCode.ACTIVITY_GOOGLE_SIGN_IN_AND_BACKUP.ordinal()
                || requestCode == ActivityRequestCode.ACTIVITY_GOOGLE_SIGN_IN_AND_RESTORE.ordinal()) {
            DebugLog.log(this, "OnActivityResult","Sign in - result code:"+Integer.toString(resultCode));
            if (resultCode == RESULT_OK) {
                DebugLog.log(this, "OnActivityResult","Signed in successfully.");
                // Marks the manager as signed in before the folder lookup, which needs the
                // account.
                driveManager.setStatus(GoogleDriveManager.Status.OK);
                // Asynchronous; the listener captures requestCode to choose between opening the
                // Drive picker and uploading a backup, and a plain sign-in does nothing more on
                // success.
                driveManager.ensureAppFolder("babycaretracker",
                        new OnSuccessListener<String>() {
                            @Override
                            public void onSuccess(String folder) {
                                DebugLog.log(BackupRestoreActivity.this, "found dir", folder);
                                if(requestCode == ActivityRequestCode.ACTIVITY_GOOGLE_SIGN_IN_AND_RESTORE.ordinal()) {
                                    launchDriveFilePicker(folder);
                                }
                                if(requestCode == ActivityRequestCode.ACTIVITY_GOOGLE_SIGN_IN_AND_BACKUP.ordinal()) {
                                    startDriveBackup(folder);
                                }
                            }
                        },
                        new OnFailureListener() {
                            @Override
                            public void onFailure(Exception e) {
                                setProgressVisible(false);
                                showError("Unable to access app folder!");
                            }
                        });
                // A plain sign-in fades out the overlay at once without waiting for the folder
                // lookup; the chained cases leave it up until their own callbacks fade it out.
                if(requestCode == ActivityRequestCode.ACTIVITY_GOOGLE_SIGN_IN.ordinal()) {
                    setProgressVisible(false);
                }
            }
            else
            {
                // A cancelled or failed sign-in ends every chain here, whichever of the three
                // codes was used.
                setProgressVisible(false);
                showError("SignIn to Google Drive account failed!");
            }
        }

        if (requestCode == ActivityRequestCode.ACTIVITY_GOOGLE_DRIVE_FILE_OPEN.ordinal()) {
            DebugLog.log(this, "OnActivityResult","Opened successfully.");
            if (resultCode == RESULT_OK && data != null) {
                Uri fileUri = data.getData();
                if (fileUri != null) {
                    // Copies the chosen Drive file to a local temporary file, then restores from
                    // it in the same way as a local restore, with the same result codes and
                    // messages.
                    driveManager.copyFromDrive(fileUri,
                            new OnSuccessListener<File>() {
                                @Override
                                public void onSuccess(java.io.File tempFile) {
                                    DebugLog.log(this, "OnActivityResult","Copied successfully"+tempFile.getAbsolutePath());
                                    LocalBackup localBackup = new LocalBackup(BackupRestoreActivity.this);
                                    final int ret = localBackup.restore(BabyFeedDatabase.getInstance(BabyFeedApp.getContext()),
                                            tempFile.getAbsolutePath());
                                    // The overlay is faded out before either dialog, whatever the
                                    // restore result.
                                    setProgressVisible(false);
                                    if (ret == 0) {
                                        analyticsLogger.trackFunnel(FunnelEvent.FUNNEL_ONBOARDING_BACKUP_RESTORATION_OK);
                                        showMessageDialog(getString(R.string.successfully_restored), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                final Intent intent = new Intent();
                                                intent.setPackage(getPackageName());
                                                intent.putExtra("database_extraction_result", 0);
                                                setResult(RESULT_OK, intent);
                                                finish();
                                            }
                                        });
                                    } else {
                                        String errString = "";
                                        switch (ret) {
                                            case 1:
                                                errString += getString(R.string.invalid_db_archive);
                                                break;
                                            case 2:
                                                errString += getString(R.string.unsupported_db_version);
                                                break;
                                        }
                                        showError(getString(R.string.restoration_failed) +"\n"+ errString);
                                    }
                                }
                            },
                            new OnFailureListener() {
                                @Override
                                public void onFailure(Exception e) {
                                    setProgressVisible(false);
                                    // A failed copy adds the exception's message to the error.
                                    showError(getString(R.string.restoration_failed) + "\n\n" + e.getMessage());
                                }
                            });
                } else {
                    // A result with no file URI counts as a failed restore.
                    setProgressVisible(false);
                    showError(getString(R.string.restoration_failed));
                }
            } else {
                // A cancelled Drive picker only fades out the overlay, with no error shown.
                setProgressVisible(false);
            }
        }
    }

    public void onBtnJobSchedule(View view) {
        Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
        calendar.setTimeInMillis(System.currentTimeMillis());
        // Truncates the calendar to local midnight of the current day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        long ms = System.currentTimeMillis() + 1 * 10000;

        // Leaves milliseconds since today's local midnight plus 10 seconds: at 08:00:00 this gives
        // 28,800,000 + 10,000 = 28,810,000, which is handed to the job service.
        ms -= calendar.getTimeInMillis();
        BackupRestoreJobService.configure(this, 1, ms, 2);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The dependencies are only created if the field is still empty; they are needed first by
        // the display settings below.
        if (appDependencies == null) {
            appDependencies = new AppDependencies(this);
        }

        // Theme, font scale and locale are applied before setContentView so the inflated layout
        // uses them.
        DisplayUtils.applyTheme(appDependencies, this);
        DisplayUtils.applyFontScale(appDependencies, this);
        DisplayUtils.applyLocale(appDependencies, this);

        setContentView(R.layout.activity_backup_restore);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.action_backup_restore);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
        }

        progressOverlay = findViewById(R.id.progressBar);

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction backupFragmentTransaction = fragmentManager.beginTransaction();
        backupFragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
        // After recreation the fragment manager restores fragments itself, so each one is looked
        // up by tag and added only if missing; adding it again would duplicate it.
        Fragment backupFragment = fragmentManager.findFragmentByTag("backupFragment");
        if (backupFragment == null) {
            backupFragment = BackupFragments.newBackupFragment(BackupScreen.BACKUP_LOCAL,
                    R.layout.fragment_backup_local);
            backupFragmentTransaction.add(R.id.backup_local, backupFragment, "backupFragment");
        }
        Fragment restoreFragment= fragmentManager.findFragmentByTag("restoreFragment");
        if (restoreFragment == null) {
            restoreFragment = BackupFragments.newRestoreFragment(BackupScreen.RESTORE_LOCAL,
                    R.layout.fragment_restore_local);
            backupFragmentTransaction.add(R.id.restore_local, restoreFragment, "restoreFragment");
        }
        Fragment backupGoogleFragment= fragmentManager.findFragmentByTag("backupGoogleFragment");
        if (backupGoogleFragment == null) {
            backupGoogleFragment = BackupFragments.newBackupFragment(BackupScreen.BACKUP_GOOGLE_DRIVE,
                    R.layout.fragment_backup_google);
            backupFragmentTransaction.add(R.id.backup_google, backupGoogleFragment, "backupGoogleFragment");
        }
        Fragment restoreGoogleFragment= fragmentManager.findFragmentByTag("restoreGoogleFragment");
        if (restoreGoogleFragment == null) {
            restoreGoogleFragment = BackupFragments.newRestoreFragment(BackupScreen.RESTORE_GOOGLE_DRIVE,
                    R.layout.fragment_restore_google);
            backupFragmentTransaction.add(R.id.restore_google, restoreGoogleFragment, "restoreGoogleFragment");
        }
        // All missing fragments are added in a single commit with one fade animation.
        backupFragmentTransaction.commit();

        // Created after the layout and fragments, so it is ready before any event arrives through
        // onResume.
        driveManager = new GoogleDriveManager(this, BackupPreferences.getDriveAccount(this));

        // Storage permission is asked for whenever the screen is created, before any local backup
        // is attempted.
        PermissionHelper.requestStoragePermission(this, ActivityRequestCode.ACTIVITY_QUERY_PERMISSION_WRITE_EXTERNAL_STORAGE.ordinal());

        analyticsLogger = new AnalyticsTracker(this);
    }

    @Override
    protected void onDestroy() {
        // Also unregisters on destroy, in addition to onStop.
        BackupRestoreManager.unregister(getApplicationContext(), this);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Registered on each resume and unregistered in onStop, so events are only received while
        // the screen is started.
        BackupRestoreManager.register(getApplicationContext(), this);

        // The overflow control opens the local picker for sharing an archive; the listener is set
        // again on each resume.
        findViewById(R.id.restore_overflow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchLocalFilePicker();
            }
        });

    }

    @Override
    protected void onStop() {
        super.onStop();
        BackupRestoreManager.unregister(getApplicationContext(), this);
    }
}
