package ib;

/** The unit of a reminder's repeat interval; the ordinal is stored in reminders.repeats. */
public enum RepeatUnit {
    HOURS
}
