/*
 * Rebuilds every ongoing and launcher notification from the database in refresh. ReminderManager
 * calls refresh directly after each reminder change, and a self-reposting Runnable calls it once a
 * minute on a main-thread Handler while enabled. setEnabled is the only switch: it drops any
 * pending run and, when turning on, runs the task at once, which refreshes and queues the next
 * run. refresh first walks the person rows for launcher notifications, gathering their ids, then
 * walks those ids plus the pumping pseudo-person for running or paused timed records. The
 * singleton holds the application context, so it outlives screens.
 */
package cz.ixvofen.babyfeed.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import java.util.ArrayList;

import data.AppDependencies;
import data.BabyFeedDatabase;
import types.ActivityType;

/**
 * Keeps the notifications current: the ongoing notification of each running or paused record
 * (persons and the pumping person), and each person's launcher notification where the person's
 * notifications are on (ReminderScheduler.hasChildNotifications), with its next reminder. While
 * enabled it refreshes them every minute on the main thread; the service and the periodic job
 * enable it, screens disable it when they leave.
 */
public class SyncManager {
    /** Pumping records belong to this pseudo-person, not to a child. */
    public static final long PUMPING_PERSON_ID = 100L;
    private static final long INTERVAL = DateUtils.MINUTE_IN_MILLIS;
    /**
     * Only these types get an ongoing notification; refresh asks for one active record per person
     * and type.
     */
    private static final ActivityType[] TIMED_TYPES = {ActivityType.BREAST_FEED, ActivityType.BOTTLE_FEED,
            ActivityType.PUMPING, ActivityType.SLEEPING, ActivityType.ACTIVITIES};

    private static SyncManager instance;

    private final Context appContext;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean enabled;
    /**
     * Reposts itself unconditionally, because the enabled flag is not checked here; only
     * removeCallbacks in setEnabled ends the chain.
     */
    private final Runnable syncTask = new Runnable() {
        @Override
        public void run() {
            refresh();
            handler.postDelayed(this, INTERVAL);
        }
    };

    private SyncManager(Context appContext) {
        this.appContext = appContext;
    }

    public static synchronized SyncManager getInstance(Context context) {
        if (instance == null) instance = new SyncManager(context.getApplicationContext());
        return instance;
    }

    /** On: refreshes now and then every minute. Off: stops refreshing. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        handler.removeCallbacks(syncTask);
        // Removing first keeps at most one chain, since calling setEnabled(true) twice would
        // otherwise queue two runs a minute. The first run happens synchronously on the caller's
        // thread, and later ones come through the main looper.
        if (enabled) syncTask.run();
    }

    public boolean isEnabled() {
        return enabled;
    }

    /** Posts the ongoing and launcher notifications anew from the stored records and reminders. */
    public void refresh() {
        BabyFeedDatabase database = BabyFeedDatabase.getInstance(appContext);
        NotificationsManager notifications = NotificationsManager.getInstance(appContext);
        AppDependencies settings = new AppDependencies(appContext);
        long now = System.currentTimeMillis();

        ArrayList<Long> ids = new ArrayList<>();
        Cursor c = database.getChildrenCursor();
        while (c.moveToNext()) {
            long personId = c.getLong(c.getColumnIndexOrThrow("_id"));
            ids.add(personId);
            // A launcher notification needs both the person row's enabled column and the
            // per-person preference; otherwise any existing one for the id is cancelled.
            if (c.getInt(c.getColumnIndexOrThrow("enabled")) != 0 && ReminderScheduler.hasChildNotifications(appContext, personId))
                showLauncher(database, notifications, personId, c.getString(c.getColumnIndexOrThrow("name")),
                        c.getInt(c.getColumnIndexOrThrow("color")), settings);
            else
                notifications.cancelStickyNotification(personId);
        }
        c.close();
        // The pumping pseudo-person is added once even without a person row, so its records still
        // get ongoing notifications.
        if (!ids.contains(PUMPING_PERSON_ID)) ids.add(PUMPING_PERSON_ID);

        for (long personId : ids) {
            ContentValues person = database.getPersonRow(personId);
            // Without a row, the notification gets an empty name and marker 0.
            String name = person == null || person.getAsString("name") == null ? "" : person.getAsString("name");
            int marker = person == null ? 0 : ChildIconResolver.resolveIcon(person.getAsInteger("color"));
            for (ActivityType type : TIMED_TYPES) {
                ContentValues r = database.getActiveRecord(personId, type);
                if (r == null) continue;
                int flag = r.getAsInteger("event_flag");
                long start = r.getAsLong("start");
                // Elapsed time excludes the accumulated pause. A running record started at 10:00
                // with 5 min paused shows 35 min at 10:40. A paused one with end 10:30 stays at 25
                // min on every refresh.
                long upTo = flag == BabyFeedDatabase.FLAG_PAUSED ? r.getAsLong("end") : now;
                notifications.showActivityNotification(type, r.getAsInteger("note_flag"), personId, marker, name, flag,
                        null, upTo - start - r.getAsLong("pause"),
                        DisplayUtils.formatClockTime(start, settings.isUse24h(), settings.getDateFormat()));
            }
        }
    }

    /** The person's launcher notification with the person's shown types and next reminder. */
    private void showLauncher(BabyFeedDatabase database, NotificationsManager notifications, long personId,
                              String name, int color, AppDependencies settings) {
        ActivityType reminderType = ActivityType.NONE;
        int reminderTag = 0;
        String reminderText = null;
        Cursor r = database.getRemindersForPerson(personId);
        while (r.moveToNext()) {
            long at = r.getLong(r.getColumnIndexOrThrow("datetime"));
            if (r.getInt(r.getColumnIndexOrThrow("enabled")) == 0 || at <= 0 || at >= ReminderScheduler.INACTIVE_TIME)
                continue;
            // act_type holds the enum ordinal written by ReminderManager, so reordering
            // ActivityType would change the meaning of stored reminders.
            reminderType = ActivityType.values()[r.getInt(r.getColumnIndexOrThrow("act_type"))];
            reminderTag = r.getInt(r.getColumnIndexOrThrow("act_tag"));
            String note = r.getString(r.getColumnIndexOrThrow("note"));
            reminderText = DisplayUtils.formatClockTime(at, settings.isUse24h(), settings.getDateFormat())
                    + (note == null || note.isEmpty() ? "" : " " + note);
            // The first qualifying row the cursor yields wins, so which reminder is shown depends
            // on the cursor's order. With none, type NONE, tag 0 and null text are passed.
            break;
        }
        r.close();
        notifications.showStickyNotification(personId, name == null ? "" : name, ChildIconResolver.resolveIcon(color),
                DisplayUtils.parseFilterTypes(database.getFilterTypesCursor(personId), false),
                reminderType, reminderTag, reminderText);
    }
}
