package types;

/** What a record dialog does: add a finished record, start or stop a timed one, or log a one-shot. */
public enum ActionEvent {
    ADT_BREAST_FEED_ADD,
    ADT_BOTTLE_FEED_ADD,
    ADT_PUMP_ADD,
    ADT_DIAPER_CHANGE_ADD,
    ADT_POTTY_ADD,
    ADT_SLEEPING_ADD,
    ADT_ACTIVITY_ADD,
    ADT_FOOD_ADD,
    ADT_HEALTH_ADD,
    ADT_MEASURES_ADD,
    ADT_NOTE_ADD,

    ADT_BREAST_FEED_START,
    ADT_BOTTLE_FEED_START,
    ADT_PUMP_START,
    ADT_SLEEPING_START,
    ADT_ACTIVITY_START,

    ADT_BREAST_FEED_STOP,
    ADT_BOTTLE_FEED_STOP,
    ADT_PUMP_STOP,
    ADT_SLEEPING_STOP,
    ADT_ACTIVITY_STOP,

    ADT_DIAPER_CHANGE,
    ADT_POTTY,
    ADT_MEASURES,
    ADT_FOOD,
    ADT_HEALTH,
    ADT_NOTE
}
