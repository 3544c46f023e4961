/*
 * Handles the reminder alarm broadcast. It loads the reminder named by the intent's id and posts
 * its notification only when the reminder is enabled and its stored time has passed without being
 * the inactive marker. It then advances the stored datetime by whole repeat steps past now, or,
 * for a one-shot, sets it to ReminderScheduler.INACTIVE_TIME. It writes that value back before
 * asking ReminderScheduler to schedule the reminder again, and finally dispatches a reminder event
 * and asks SyncManager to refresh.
 */
package cz.ixvofen.babyfeed;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import cz.ixvofen.babyfeed.utils.ChildIconResolver;
import cz.ixvofen.babyfeed.utils.DisplayUtils;
import cz.ixvofen.babyfeed.utils.EventDispatcher;
import cz.ixvofen.babyfeed.utils.NotificationsManager;
import cz.ixvofen.babyfeed.utils.ReminderScheduler;
import cz.ixvofen.babyfeed.utils.SyncManager;

import data.AppDependencies;
import data.BabyFeedDatabase;
import types.RepeatUnit;
import types.ActivityType;

/**
 * The reminder alarm (ReminderScheduler.ACTION_REMINDER with the reminder id): when the reminder's
 * time has come it posts the reminder notification and moves the reminder on, to its next repeat
 * after now or, without a repeat, to done (ReminderScheduler.INACTIVE_TIME), and sets the next alarm.
 */
public class ReminderAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing extra gives -1, and getReminder then decides whether any row matches; a null
        // row ends the method just below.
        long id = intent.getLongExtra(ReminderScheduler.EXTRA_REMINDER_ID, -1L);
        BabyFeedDatabase database = BabyFeedDatabase.getInstance(context);
        ContentValues r = database.getReminder(id);
        long now = System.currentTimeMillis();
        // A disabled or missing reminder is dropped silently: nothing is notified, updated or
        // rescheduled.
        if (r == null || !r.getAsBoolean("enabled")) return;
        long at = r.getAsLong("datetime");
        // A time that is unset (0 or less), still in the future, or at or past the inactive marker
        // means nothing is due, so the alarm changes nothing.
        if (at <= 0 || at > now || at >= ReminderScheduler.INACTIVE_TIME) return;

        long personId = r.getAsLong("person_id");
        ContentValues person = database.getPersonRow(personId);
        AppDependencies settings = new AppDependencies(context);
        // A missing person row still notifies, with icon 0 and an empty name; the time shown is
        // the due time at, not now.
        NotificationsManager.getInstance(context).showReminderNotification(id,
                ActivityType.values()[r.getAsInteger("act_type")], r.getAsInteger("act_tag"), personId,
                person == null ? 0 : ChildIconResolver.resolveIcon(person.getAsInteger("color")),
                person == null || person.getAsString("name") == null ? "" : person.getAsString("name"),
                r.getAsString("note"), DisplayUtils.formatClockTime(at, settings.isUse24h(), settings.getDateFormat()));

        // The step is the interval times one unit's length, e.g. 3 and HOURS give 3 × 3,600,000 =
        // 10,800,000 ms; a non-repeating reminder gets 0.
        long step = r.getAsBoolean("repeat") ? r.getAsLong("repeat_interval")
                * ReminderFormDialog.unitMillis(RepeatUnit.values()[r.getAsInteger("repeats")].name()) : 0;
        long next = ReminderScheduler.INACTIVE_TIME;
        // This counts on from the due time rather than now, so the series keeps its phase: due
        // 08:00, step 3 h, now 14:30 gives 11:00, 14:00, then 17:00. A step of 0 or less leaves
        // next at the inactive marker.
        if (step > 0) {
            next = at;
            while (next <= now) next += step;
        }
        ContentValues v = new ContentValues();
        v.put("datetime", next);
        // scheduleReminder is given only the id, so the new datetime is stored before that call.
        database.updateReminder(id, v);
        ReminderScheduler.scheduleReminder(context, id);

        // These run after the row has changed, so receivers and the sync see the moved-on
        // reminder.
        EventDispatcher.getInstance(context).dispatch(EventDispatcher.getInstance(context).createReminderEvent());
        SyncManager.getInstance(context).refresh();
    }
}
