package ib;

/** The unit of a reminder's advance notice; the ordinal is stored in reminders.reminder_unit. */
public enum ReminderUnit {
    MINUTES
}
