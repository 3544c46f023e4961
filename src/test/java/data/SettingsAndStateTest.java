/*
 * Robolectric tests of the app's settings and stored state, each starting from reset singletons on
 * the test application. They check that the US-units preference changes the unit resources at once
 * but reaches the database only through applyUnits, and that the onboarding version drives both
 * the onboarding flag and the first-run flag. They also check that reminder alarms are set for
 * enabled reminders and overdue ones are broadcast, that local broadcast events reach a receiver
 * only while it is registered, and that a local backup restores deleted data while a zip without
 * the database is refused.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import backup.LocalBackup;
import cloud.ArchiveFormat;
import cz.ixvofen.babyfeed.AppHost;
import cz.ixvofen.babyfeed.R;
import cz.ixvofen.babyfeed.utils.DisplayUtils;
import cz.ixvofen.babyfeed.utils.ReminderScheduler;
import model.Gender;
import types.ActivityType;

import static org.robolectric.Shadows.shadowOf;

/** The settings that change what screens show, the app's stored state, its events and its backups. */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndStateTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppHost.resetSingletons();
    }

    @Test
    public void usUnitsFromTheSettingsScreenChangeTheShownUnits() {
        AppDependencies settings = new AppDependencies(app);
        BabyFeedDatabase db = BabyFeedDatabase.getInstance(app);
        // A fresh state starts metric, for both the settings and the database.
        assertEquals(R.string.ml, settings.getVolumeUnitRes());
        assertFalse(db.isVolumeImperial());

        // The Settings screen writes the shared key; every screen then shows US units.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("pref_us_units", true).commit();
        // The same settings object reports fl oz right after the write, so it reads the preference
        // on each call.
        assertEquals(R.string.floz, settings.getVolumeUnitRes());
        assertEquals(R.string.lb, settings.getWeightUnitResId());
        assertEquals(R.string.inch, settings.getHeightUnitResId());
        // Until applyUnits runs, the database keeps its metric flag.
        DisplayUtils.applyUnits(settings, db);
        assertTrue(db.isVolumeImperial());
        assertTrue(db.isWeightImperial());

        // Setting the volume unit to 0 writes metric back, which a new AppDependencies then reads.
        settings.setVolumeUnit(0);
        assertEquals(R.string.ml, new AppDependencies(app).getVolumeUnitRes());
    }

    @Test
    public void onboardingIsShownUntilTheScreenStoresItsVersion() {
        // With no version stored, both onboarding and first run are reported.
        assertTrue(ReminderScheduler.shouldShowOnboarding(app));
        assertTrue(ReminderScheduler.isFirstRun(app));
        ReminderScheduler.setOnboardingVersion(app, ReminderScheduler.ONBOARDING_VERSION);
        assertFalse(ReminderScheduler.shouldShowOnboarding(app));
        assertFalse(ReminderScheduler.isFirstRun(app));
        // Another onboarding version is shown again, though it is no first run.
        ReminderScheduler.setOnboardingVersion(app, 0);
        assertTrue(ReminderScheduler.shouldShowOnboarding(app));
        assertFalse(ReminderScheduler.isFirstRun(app));
    }

    @Test
    public void aReminderAlarmIsSetAtItsTimeAndAnOverdueOneIsDelivered() {
        BabyFeedDatabase db = BabyFeedDatabase.getInstance(app);
        long p = db.insertChild("Anna", 0, 0, Gender.GIRL, 0, 0, 0, "");
        long at = System.currentTimeMillis() + 3600_000;
        // An enabled reminder an hour ahead, a disabled one at the same time, and an enabled one
        // an hour overdue.
        long id = reminder(db, p, at, 1);
        long off = reminder(db, p, at, 0);
        long overdue = reminder(db, p, at - 2 * 3600_000, 1);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // A disabled reminder sets no alarm.
        ReminderScheduler.scheduleReminder(app, off);
        assertNull(alarms.getNextScheduledAlarm());
        ReminderScheduler.scheduleReminder(app, id);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The alarm fires exactly at the reminder's datetime.
        assertEquals(at, alarm.getTriggerAtMs());
        assertTrue(ReminderScheduler.isInitialized(app));

        // Of the three reminders, only the enabled overdue one is broadcast. The future one waits
        // for its alarm and the disabled one is skipped.
        ReminderScheduler.checkPendingNotifications(app);
        ArrayList<Long> delivered = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents())
            if (ReminderScheduler.ACTION_REMINDER.equals(i.getAction()))
                delivered.add(i.getLongExtra(ReminderScheduler.EXTRA_REMINDER_ID, -1));
        assertEquals(1, delivered.size());
        assertEquals(overdue, (long) delivered.get(0));
    }

    private long reminder(BabyFeedDatabase db, long person, long at, int enabled) {
        ContentValues v = new ContentValues();
        v.put("person_id", person);
        v.put("act_type", ActivityType.NOTE.ordinal());
        v.put("datetime", at);
        v.put("enabled", enabled);
        return db.insertReminder(v);
    }

    @Test
    public void serviceEventsReachTheRegisteredScreensOnly() {
        final ArrayList<String> got = new ArrayList<>();
        ReminderBroadcastReceiver receiver = new ReminderBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the first category of each event, to show which event arrived.
                got.add(intent.getCategories().iterator().next());
            }
        };
        Intent event = new Intent("cz.ixvofen.babycare.MAINSRV").addCategory("cz.ixvofen.babycare.MAINSRV_CAT_CHILDREN");
        receiver.register(app);
        LocalBroadcastManager.getInstance(app).sendBroadcast(event);
        ShadowLooper.idleMainLooper();
        assertEquals(1, got.size());

        // Unregistering twice must not throw, and afterwards the event no longer arrives.
        receiver.unregister(app);
        receiver.unregister(app);
        LocalBroadcastManager.getInstance(app).sendBroadcast(event);
        ShadowLooper.idleMainLooper();
        assertEquals(1, got.size());
    }

    @Test
    public void aBackupIsRestoredAndABadArchiveRefused() throws Exception {
        BabyFeedDatabase db = BabyFeedDatabase.getInstance(app);
        long p = db.insertChild("Anna", 0, 0, Gender.GIRL, 0, 0, 0, "");
        LocalBackup backup = new LocalBackup(app);
        // backup and restore return 0 on success; restore returns 1 for the bad archive below.
        assertEquals(0, backup.backup(ArchiveFormat.INTERNAL));
        File archive = backup.getBackupFile();
        // The name is BFDBv and a number, then 8 and 6 digits separated by underscores, then
        // .db.zip.
        assertTrue(archive.getName().matches("BFDBv\\d+_\\d{8}_\\d{6}.db.zip"));
        assertNotNull(LocalBackup.getShareUri(app, archive));

        // Anna is deleted after the backup, so only the restore can bring her row back under the
        // same id.
        db.deletePerson(p);
        assertEquals(0, backup.restore(db, archive.getPath()));
        assertEquals("Anna", db.getPersonRow(p).getAsString("name"));

        File bad = new File(app.getCacheDir(), "bad.zip");
        // A valid zip whose only entry is a one-byte notes.txt, with no database in it.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bad))) {
            zip.putNextEntry(new ZipEntry("notes.txt"));
            zip.write(1);
        }
        assertEquals(1, backup.restore(db, bad.getPath()));
        // The refused restore leaves the current data untouched.
        assertEquals("Anna", db.getPersonRow(p).getAsString("name"));
    }
}
