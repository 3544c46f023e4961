/*
 * Drives the backup screen with Robolectric the way a user would. Each test opens
 * BackupRestoreActivity and taps a page's button, then plays the system's part: it resolves and
 * starts the activity the screen asked for a result, and hands that activity's result back to the
 * screen. setUp seeds one child with a single note. A restore is proven when the notes go back to
 * that one note after a later note was added. Backups are checked on disk: LocalBackup's directory
 * must hold exactly one well-formed archive.
 */
package cz.ixvofen.babyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PersistableBundle;
import android.text.format.DateUtils;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipInputStream;

import backup.LocalBackup;
import cz.ixvofen.backuprestore.BackupManager;
import cz.ixvofen.backuprestore.BackupPreferences;
import cz.ixvofen.backuprestore.BackupRestoreJobService;
import cz.ixvofen.backuprestore.BackupRestoreService;
import data.BabyFeedDatabase;
import googlestandin.LocalDrive;
import model.Gender;
import types.ActivityType;

/**
 * The backup screen as a user works it: local and Drive backups and restores (through the file
 * picker, the sign-in and the Drive picker, each run as the system would start it), the daily
 * backup job, and the deprecated backup service.
 */
@RunWith(RobolectricTestRunner.class)
public class BackupRestoreActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BabyFeedDatabase db;
    /**
     * Row id of the seeded child; record files every note under it as person_id.
     */
    private long anna;

    @Before
    public void setUp() {
        // Runs before getInstance, so the database fetched next is the one made after the reset
        // and tied to this test's application.
        AppHost.resetSingletons();
        db = BabyFeedDatabase.getInstance(app);
        anna = db.insertChild("Anna", 0, 0, Gender.GIRL, 3500, 52, 2, "");
        // The state that every restore in these tests must bring back.
        record("before the backup");
    }

    /** WorkManager keeps its first context; each test has a new application. */
    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
    }

    /**
     * Adds a NOTE record for the seeded child, stamped with the current time; notes() reads these
     * back.
     */
    private void record(String note) {
        ContentValues v = new ContentValues();
        v.put("person_id", anna);
        v.put("type", ActivityType.NOTE.ordinal());
        v.put("start", System.currentTimeMillis());
        v.put("note", note);
        db.insertRecord(v);
    }

    /**
     * Gathers the note column of every record in cursor order; the try block closes the cursor
     * however the loop ends.
     */
    private List<String> notes() {
        List<String> notes = new ArrayList<>();
        try (Cursor c = db.getAllRecordsCursor()) {
            while (c.moveToNext()) notes.add(c.getString(c.getColumnIndexOrThrow("note")));
        }
        return notes;
    }

    private static BackupRestoreActivity open() {
        // setup() takes the activity through create, start and resume; idling then runs whatever
        // the screen posted while starting.
        BackupRestoreActivity screen = Robolectric.buildActivity(BackupRestoreActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /** Taps a button of one of the screen's pages; its event comes back through the main looper. */
    private static void tap(Activity screen, int page, int button) {
        // The button is looked up inside its page because pages share button ids; for example,
        // backup_button sits under both backup_local and backup_google.
        screen.findViewById(page).findViewById(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The activity the screen started for a result, as the system resolves and starts it. */
    private Activity started(Activity screen, ShadowActivity.IntentForResult[] request) throws Exception {
        // The request goes back through a one-element array, so the caller holds both the request
        // (needed to answer) and the started activity.
        request[0] = shadowOf(screen).getNextStartedActivityForResult();
        // Resolves the intent against the manifest as the system would; if nothing matches,
        // resolveActivity gives null and this line throws.
        String name = app.getPackageManager().resolveActivity(request[0].intent, 0).activityInfo.name;
        Activity activity = Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class), new Intent(request[0].intent)).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void answer(Activity screen, ShadowActivity.IntentForResult request, Activity started) {
        // The started activity must already have finished; receiveResult then gives the screen
        // that activity's result code and data, as onActivityResult would get them.
        assertTrue(started.isFinishing());
        shadowOf(screen).receiveResult(request.intent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    /** Runs the activity the screen started as it answers by itself (the sign-in stand-in). */
    private void signIn(Activity screen) throws Exception {
        // No choice is made here: the started activity sets its result and finishes as soon as it
        // is created.
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Activity signIn = started(screen, request);
        answer(screen, request[0], signIn);
    }

    /** Taps the entry of that name in a list of the started activity, which answers the screen. */
    private void pick(Activity screen, ListView list, ShadowActivity.IntentForResult request, Activity started, String name) {
        // Linear search by item equality; the clicked row is a fresh adapter view, and position is
        // also passed as the id. Throws if no entry matches.
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                answer(screen, request, started);
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static String dialogMessage() {
        // Reads the newest platform AlertDialog, which is where the screen shows its outcome
        // messages.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** OK in the "restored" message: the screen returns what the main screen reads. */
    private static void confirmRestored(Activity screen) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The default 3 makes a missing extra fail the check against 0.
        assertEquals(0, shadowOf(screen).getResultIntent().getIntExtra("database_extraction_result", 3));
    }

    private File onlyBackup() throws Exception {
        // listFiles returns null if the directory was never created, so this also fails when no
        // backup was written at all.
        File[] files = LocalBackup.getBackupDir(app).listFiles();
        assertEquals(1, files.length);
        // Name shape, e.g. BFDBv1_20240101_120000.db.zip: prefix, 8 digits, underscore, 6 digits,
        // then .db.zip.
        assertTrue(files[0].getName().matches("BFDBv1_\\d{8}_\\d{6}\\.db\\.zip"));
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(files[0]))) {
            // The archive's first entry must be the database file itself.
            assertEquals("babyfeed.db", zip.getNextEntry().getName());
        }
        return files[0];
    }

    @Test
    public void localBackupIsRestoredFromTheArchivePickedInTheFilePicker() throws Exception {
        BackupRestoreActivity screen = open();
        tap(screen, R.id.backup_local, R.id.backup_button);
        File archive = onlyBackup();
        assertEquals(app.getString(R.string.successfully_saved_to) + "\n" + archive.getName(), dialogMessage());
        // Written after the backup, so a correct restore must drop it.
        record("after the backup");

        tap(screen, R.id.restore_local, R.id.restore_button);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Activity picker = started(screen, request);
        // The file picker opens in the backup directory itself.
        assertEquals(archive.getParent(), ((TextView) picker.findViewById(R.id.current_path)).getText().toString());
        pick(screen, picker.findViewById(R.id.file_entries), request[0], picker, archive.getName());

        assertEquals(app.getString(R.string.successfully_restored), dialogMessage());
        confirmRestored(screen);
        assertEquals(List.of("before the backup"), notes());
    }

    @Test
    public void driveBackupIsListedInTheDrivePickerAndRestored() throws Exception {
        LocalDrive.settings(app).edit().putString(LocalDrive.KEY_ACCOUNTS, "anna@example.org").commit();
        BackupRestoreActivity screen = open();
        tap(screen, R.id.backup_google, R.id.backup_button);
        signIn(screen);
        // A Drive backup also leaves exactly one archive in the local backup directory.
        String archive = onlyBackup().getName();
        assertEquals(app.getString(R.string.successfully_saved_to) + "\n\nGoogle Drive: anna@example.org\n/babycaretracker/" + archive,
                dialogMessage());
        record("after the backup");

        tap(screen, R.id.restore_google, R.id.restore_button);
        signIn(screen);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Activity drivePicker = started(screen, request);
        // The Drive picker is reached through the document-open action.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request[0].intent.getAction());
        // The picker's list is the first child of its content view.
        ListView driveList = (ListView) ((ViewGroup) drivePicker.findViewById(android.R.id.content)).getChildAt(0);
        // Drive entries are listed as folder/name.
        pick(screen, driveList, request[0], drivePicker, "babycaretracker/" + archive);

        assertEquals(app.getString(R.string.successfully_restored), dialogMessage());
        confirmRestored(screen);
        assertEquals(List.of("before the backup"), notes());
    }

    @Test
    public void dailyBackupIsScheduledAndItsRunMakesABackup() throws Exception {
        BackupRestoreActivity screen = open();
        long now = System.currentTimeMillis();
        // Nothing is idled here; the pending job is read straight after the click.
        screen.findViewById(R.id.daily_backup).performClick();

        // The job runs from 10 minutes before the time (10 s from now, so at once) to 4 hours after it.
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        JobInfo job = jobs.getPendingJob(1);
        assertEquals(BackupRestoreJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPersisted());
        assertEquals(JobInfo.NETWORK_TYPE_ANY, job.getNetworkType());
        long time = job.getExtras().getLong("SCHEDULED_TIME");
        // The lower bound uses the time before the click and the upper bound the time after it,
        // each plus 10,000 ms.
        assertTrue(time >= now + 10_000 && time <= System.currentTimeMillis() + 10_000);
        assertEquals(0, job.getMinLatencyMillis());
        // Deadline = scheduled time + 4 h, counted from the click; since the scheduled time is
        // about 10 s ahead, the delay lands just over 4 h and at most 4 h + 10 s.
        assertTrue(job.getMaxExecutionDelayMillis() > 4 * 3_600_000L && job.getMaxExecutionDelayMillis() <= 4 * 3_600_000L + 10_000);
        assertEquals(1, job.getExtras().getInt("JOB_ACTION"));
        assertEquals(2, BackupPreferences.getAction(app));

        BackupRestoreJobService service = Robolectric.buildService(BackupRestoreJobService.class).create().get();
        // JobParameters has no public constructor, so it is built by reflection with job id 1 and
        // the pending job's extras. This 13-argument signature must match the platform level
        // Robolectric runs.
        JobParameters parameters = ReflectionHelpers.callConstructor(JobParameters.class,
                ClassParameter.from(IBinder.class, null), ClassParameter.from(String.class, null),
                ClassParameter.from(int.class, 1), ClassParameter.from(PersistableBundle.class, job.getExtras()),
                ClassParameter.from(Bundle.class, null), ClassParameter.from(ClipData.class, null),
                ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false),
                ClassParameter.from(Uri[].class, null), ClassParameter.from(String[].class, null),
                ClassParameter.from(Network.class, null));
        // False tells the scheduler the job has nothing still running.
        assertFalse(service.onStartJob(parameters));
        // The next run: a day later, from 10 minutes before.
        JobInfo next = jobs.getPendingJob(1);
        // The next time is counted from the previous scheduled time, not from now.
        assertEquals(time + DateUtils.DAY_IN_MILLIS, next.getExtras().getLong("SCHEDULED_TIME"));
        // The window spans 10 minutes (600,000 ms) before the time to 4 hours after it, so max
        // delay = min latency + 4 h + 10 min.
        assertEquals(next.getMinLatencyMillis() + 4 * 3_600_000L + 600_000L, next.getMaxExecutionDelayMillis());
        // The backup itself only happens once the main looper runs what the job posted.
        ShadowLooper.idleMainLooper();
        onlyBackup();
    }

    @Test
    public void deprecatedServiceStartedWithAnIntentMakesABackup() throws Exception {
        // Delivers one start command with flags 0 and start id 1.
        Robolectric.buildService(BackupRestoreService.class, new Intent(app, BackupRestoreService.class)).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
        onlyBackup();
    }

    @Test
    public void automaticDriveBackupGoesToTheAccountSignedInOnTheScreen() throws Exception {
        LocalDrive.settings(app).edit().putString(LocalDrive.KEY_ACCOUNTS, "anna@example.org").commit();
        BackupRestoreActivity screen = open();
        // The account button signs in without making a backup.
        tap(screen, R.id.backup_google, R.id.account_button);
        signIn(screen);
        assertEquals("anna@example.org", BackupPreferences.getDriveAccount(app));

        // What the daily job starts: the receiver backs up locally and hands the Drive backup to
        // WorkManager, whose worker runs on its own thread.
        BackupManager.getInstance().runBackup(app, true);
        ShadowLooper.idleMainLooper();
        WorkManager work = WorkManager.getInstance(app);
        // Polls at most 200 times at 50 ms, about 10 s, until the single unique work entry
        // finishes.
        for (int i = 0; i < 200 && !work.getWorkInfosForUniqueWork("google_drive_backup").get().get(0).getState().isFinished(); i++) {
            Thread.sleep(50);
            // the work's completion comes back through the main thread
            ShadowLooper.idleMainLooper();
        }
        // Finishing is not enough; the work must have succeeded.
        assertEquals(WorkInfo.State.SUCCEEDED, work.getWorkInfosForUniqueWork("google_drive_backup").get().get(0).getState());
        // The archive reached the account chosen on the screen.
        assertEquals(1, new LocalDrive(app, "anna@example.org").listFiles().size());
    }

    @Test
    public void failedSignInMissingAccountAndBadArchiveAreReported() throws Exception {
        BackupRestoreActivity screen = open();
        // A Drive restore before any Drive setup is refused with a message.
        tap(screen, R.id.restore_google, R.id.restore_button);
        assertEquals(app.getString(R.string.setup_google_drive_backup_first), dialogMessage());

        // No Google account to sign in with.
        tap(screen, R.id.backup_google, R.id.backup_button);
        signIn(screen);
        assertEquals("SignIn to Google Drive account failed!", dialogMessage());

        // Right name shape but content that is not a zip.
        File bad = new File(LocalBackup.getBackupDir(app), "BFDBv1_20240101_120000.db.zip");
        // mkdirs returning true also shows that no backup directory existed yet in this test.
        assertTrue(bad.getParentFile().mkdirs());
        try (FileOutputStream out = new FileOutputStream(bad)) {
            out.write("not a zip".getBytes());
        }
        tap(screen, R.id.restore_local, R.id.restore_button);
        ShadowActivity.IntentForResult[] request = new ShadowActivity.IntentForResult[1];
        Activity picker = started(screen, request);
        pick(screen, picker.findViewById(R.id.file_entries), request[0], picker, bad.getName());
        assertEquals(app.getString(R.string.restoration_failed) + "\n" + app.getString(R.string.invalid_db_archive), dialogMessage());
        // After a failed restore the screen stays open and the database keeps its single note.
        assertFalse(screen.isFinishing());
        assertEquals(List.of("before the backup"), notes());
    }
}
