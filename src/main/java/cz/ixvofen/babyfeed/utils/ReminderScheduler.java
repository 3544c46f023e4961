package cz.ixvofen.babyfeed.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

import data.BabyFeedDatabase;

/**
 * The app's own stored state (not user settings): the selected person, the onboarding version,
 * the first-use check time, the last version whose changelog was shown, the count of main-screen
 * starts, and which persons have their notifications on. It also sets the alarm of each stored
 * reminder: at the reminder's datetime it broadcasts ACTION_REMINDER (to this package) with the
 * reminder id in EXTRA_REMINDER_ID; the reminder receiver posts the notification and moves the
 * reminder on.
 */
public class ReminderScheduler {
    public static final String ACTION_REMINDER = "cz.ixvofen.babycare.REMINDER";
    public static final String EXTRA_REMINDER_ID = "REMINDER_ID";
    /** The onboarding version whose completion stops onboarding from showing. */
    public static final int ONBOARDING_VERSION = 1;
    /** A reminder datetime at or above this marks it inactive. */
    public static final long INACTIVE_TIME = 9223372036854775000L;

    private static final String PREFS = "scheduler";
    private static final String KEY_SELECTED_PERSON = "selected_person_id";
    private static final String KEY_ONBOARDING_VERSION = "onboarding_version";
    private static final String KEY_REMINDER_TIME = "reminder_time";
    private static final String KEY_CONSENT_REQUIRED = "consent_required";
    private static final String KEY_SHOWN_VERSION = "shown_version_code";
    private static final String KEY_START_COUNT = "start_count";
    private static final String KEY_CHILD_NOTIFICATIONS = "child_notifications";
    private static final String KEY_EXPECTED_NOTIFICATIONS = "expected_notifications";

    // Process state: the alarms are set once per process, and the time receiver registered once.
    private static boolean initialized = false;
    private static boolean running = false;
    private static BroadcastReceiver timeReceiver;

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // ------------------------------------------------------------ selected person

    public static void setSelectedPersonId(Context context, long personId) {
        prefs(context).edit().putLong(KEY_SELECTED_PERSON, personId).apply();
    }

    public static long getSelectedPersonId(Context context) {
        return prefs(context).getLong(KEY_SELECTED_PERSON, 0);
    }

    // ------------------------------------------------------------ onboarding and first use

    /** True until an onboarding version has been stored. */
    public static boolean isFirstRun(Context context) {
        return !prefs(context).contains(KEY_ONBOARDING_VERSION);
    }

    public static int getOnboardingVersion(Context context) {
        return prefs(context).getInt(KEY_ONBOARDING_VERSION, 0);
    }

    /** Stored when onboarding is finished. */
    public static void setOnboardingVersion(Context context, int version) {
        prefs(context).edit().putInt(KEY_ONBOARDING_VERSION, version).apply();
    }

    /** The same test as the onboarding screen's own: a first run, or another onboarding version. */
    public static boolean shouldShowOnboarding(Context context) {
        return isFirstRun(context) || getOnboardingVersion(context) != ONBOARDING_VERSION;
    }

    /** When to check the first use again (ms). */
    public static void setFirstUseCheckTime(Context context, long time) {
        prefs(context).edit().putLong(KEY_REMINDER_TIME, time).apply();
    }

    public static void setConsentRequired(Context context, Boolean required) {
        prefs(context).edit().putBoolean(KEY_CONSENT_REQUIRED, required).apply();
    }

    // ------------------------------------------------------------ versions and starts

    /** True when this app version's changelog has not been marked shown. */
    public static boolean isVersionChanged(Context context) {
        return prefs(context).getLong(KEY_SHOWN_VERSION, -1) != versionCode(context);
    }

    public static void markVersionShown(Context context) {
        prefs(context).edit().putLong(KEY_SHOWN_VERSION, versionCode(context)).apply();
    }

    private static long versionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    /** Counts one start of the main screen and returns the count (1 on the first start). */
    public static long getPermissionState(Context context) {
        long count = prefs(context).getLong(KEY_START_COUNT, 0) + 1;
        prefs(context).edit().putLong(KEY_START_COUNT, count).apply();
        return count;
    }

    public static void setRunning(Context context, boolean isRunning) {
        running = isRunning;
    }

    // ------------------------------------------------------------ per-person notifications

    /** Turns on the person's own notifications (the per-person launcher notification). */
    public static void scheduleChildNotifications(Context context, long personId) {
        setInSet(context, KEY_CHILD_NOTIFICATIONS, personId, true);
    }

    public static void cancelChildNotifications(Context context, long personId) {
        setInSet(context, KEY_CHILD_NOTIFICATIONS, personId, false);
    }

    public static boolean hasChildNotifications(Context context, long personId) {
        return prefs(context).getStringSet(KEY_CHILD_NOTIFICATIONS, new HashSet<String>()).contains(String.valueOf(personId));
    }

    /** Turns on the notifications about the person's expected birth date. */
    public static void scheduleExpectedNotifications(Context context, long personId) {
        setInSet(context, KEY_EXPECTED_NOTIFICATIONS, personId, true);
    }

    public static void cancelExpectedNotifications(Context context, long personId) {
        setInSet(context, KEY_EXPECTED_NOTIFICATIONS, personId, false);
    }

    public static boolean hasExpectedNotifications(Context context, long personId) {
        return prefs(context).getStringSet(KEY_EXPECTED_NOTIFICATIONS, new HashSet<String>()).contains(String.valueOf(personId));
    }

    private static void setInSet(Context context, String key, long personId, boolean on) {
        Set<String> set = new HashSet<>(prefs(context).getStringSet(key, new HashSet<String>()));
        if (on) set.add(String.valueOf(personId));
        else set.remove(String.valueOf(personId));
        prefs(context).edit().putStringSet(key, set).apply();
    }

    // ------------------------------------------------------------ reminder alarms

    /** True once the stored reminders' alarms have been set in this process. */
    public static boolean isInitialized(Context context) {
        return initialized;
    }

    /** With no stored reminders there is nothing to set up. */
    public static void initializeDefaults(Context context) {
        initialized = true;
    }

    /**
     * Sets the alarm of a stored reminder at its datetime, or cancels it when the reminder is
     * gone, disabled, inactive or past.
     */
    public static void scheduleReminder(Context context, long reminderId) {
        initialized = true;
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent pi = PendingIntent.getBroadcast(context, (int) reminderId, reminderIntent(context, reminderId),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        ContentValues r = BabyFeedDatabase.getInstance(context).getReminder(reminderId);
        long at = r == null ? 0 : r.getAsLong("datetime");
        if (r == null || !r.getAsBoolean("enabled") || at >= INACTIVE_TIME || at <= System.currentTimeMillis()) {
            alarms.cancel(pi);
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            alarms.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pi);
        else
            alarms.set(AlarmManager.RTC_WAKEUP, at, pi);
    }

    /** Sets the alarms of every reminder of the person. */
    public static void refreshReminders(Context context, long personId) {
        Cursor c = BabyFeedDatabase.getInstance(context).getRemindersForPerson(personId);
        while (c.moveToNext()) scheduleReminder(context, c.getLong(c.getColumnIndexOrThrow("_id")));
        c.close();
    }

    /**
     * Delivers now, by the alarm's broadcast, every enabled reminder whose time has passed without
     * an alarm (for example while the device was off).
     */
    public static void checkPendingNotifications(Context context) {
        Cursor c = BabyFeedDatabase.getInstance(context).getReminderCursor();
        long now = System.currentTimeMillis();
        while (c.moveToNext()) {
            long at = c.getLong(c.getColumnIndexOrThrow("datetime"));
            if (c.getInt(c.getColumnIndexOrThrow("enabled")) != 0 && at > 0 && at <= now)
                context.sendBroadcast(reminderIntent(context, c.getLong(c.getColumnIndexOrThrow("_id"))));
        }
        c.close();
    }

    /** Once per process: after the clock or the time zone changes, the alarms are set again. */
    public static void registerReceivers(Context context) {
        if (timeReceiver != null) return;
        timeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                Cursor c = BabyFeedDatabase.getInstance(ctx).getReminderCursor();
                while (c.moveToNext()) scheduleReminder(ctx, c.getLong(c.getColumnIndexOrThrow("_id")));
                c.close();
            }
        };
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            context.getApplicationContext().registerReceiver(timeReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            context.getApplicationContext().registerReceiver(timeReceiver, filter);
    }

    private static Intent reminderIntent(Context context, long reminderId) {
        return new Intent(ACTION_REMINDER).setPackage(context.getPackageName()).putExtra(EXTRA_REMINDER_ID, reminderId);
    }
}
