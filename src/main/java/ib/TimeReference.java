package ib;

/** What a reminder's time counts from; the ordinal is stored in reminders.timeref. */
public enum TimeReference {
    SINCE_LAST_START
}
