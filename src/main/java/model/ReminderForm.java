package model;

import types.ReminderAction;
import types.ReminderUnit;
import types.RepeatUnit;
import types.TimeReference;
import types.ActivityType;

/** The values of the reminder form, as stored in the reminders table. Times are epoch ms. */
public class ReminderForm {
    public ReminderAction action;
    public boolean enabled;
    public long id;
    public ActivityType activityType;
    public int activityTag;
    public boolean repeat;
    public TimeReference timeReference;
    public RepeatUnit repeatUnit;
    public int repeatInterval;
    public ReminderUnit reminderUnit;
    public int reminderInterval;
    public long reminderTime;
    public long datetime;
    public String note;
    public long personId;
}
