package cz.ixvofen.babyfeed.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;

import data.BabyFeedDatabase;
import model.ReminderForm;

/**
 * Stores the reminders of the reminder form and keeps their alarms: each alarm is the one
 * ReminderScheduler sets (AlarmManager, broadcast ACTION_REMINDER at the reminder's datetime), which
 * ReminderAlarmReceiver handles. Every change sends the reminder event and refreshes the launcher
 * notifications, which show each person's next reminder.
 */
public class ReminderManager {
    private static ReminderManager instance;

    private final Context appContext;
    private final BabyFeedDatabase database;

    private ReminderManager(Context appContext) {
        this.appContext = appContext;
        this.database = BabyFeedDatabase.getInstance(appContext);
    }

    public static synchronized ReminderManager getInstance(Context context) {
        if (instance == null) instance = new ReminderManager(context.getApplicationContext());
        return instance;
    }

    /** Stores a new reminder (its id is set on the form) and sets its alarm. */
    public void addReminder(ReminderForm form) {
        form.id = database.insertReminder(values(form));
        ReminderScheduler.scheduleReminder(appContext, form.id);
        changed();
    }

    /** The edited form replaces the stored reminder of its id; the alarm follows the new values. */
    public void updateReminder(ReminderForm form) {
        database.updateReminder(form.id, values(form));
        ReminderScheduler.scheduleReminder(appContext, form.id);
        changed();
    }

    /** Deletes the reminder and its alarm. */
    public void cancelReminder(long reminderId) {
        database.deleteReminder(reminderId);
        // The reminder is gone, so this cancels its alarm.
        ReminderScheduler.scheduleReminder(appContext, reminderId);
        changed();
    }

    /** Deletes every reminder of the person and their alarms. */
    public void cancelReminders(long personId) {
        ArrayList<Long> ids = new ArrayList<>();
        Cursor c = database.getRemindersForPerson(personId);
        while (c.moveToNext()) ids.add(c.getLong(c.getColumnIndexOrThrow("_id")));
        c.close();
        for (long id : ids) cancelReminder(id);
    }

    private static ContentValues values(ReminderForm form) {
        ContentValues v = new ContentValues();
        v.put("person_id", form.personId);
        v.put("enabled", form.enabled ? 1 : 0);
        v.put("act_type", form.activityType.ordinal());
        v.put("act_tag", form.activityTag);
        v.put("repeat", form.repeat ? 1 : 0);
        v.put("datetime", form.datetime);
        v.put("timeref", form.timeReference.ordinal());
        v.put("repeats", form.repeatUnit.ordinal());
        v.put("repeat_interval", form.repeatInterval);
        v.put("reminder_unit", form.reminderUnit.ordinal());
        v.put("reminder_interval", form.reminderInterval);
        v.put("reminder", form.reminderTime);
        v.put("note", form.note == null ? "" : form.note);
        return v;
    }

    private void changed() {
        EventDispatcher.getInstance(appContext).dispatch(EventDispatcher.getInstance(appContext).createReminderEvent());
        SyncManager.getInstance(appContext).refresh();
    }
}
