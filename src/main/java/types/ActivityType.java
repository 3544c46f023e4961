package types;

import cz.ixvofen.babyfeed.R;

/**
 * The kinds of activity a record can be. Ordinals are stored in the database (records.type,
 * reminders.act_type) and travel in intents (ACTION_TYPE), so the order must not change: NONE is 0
 * and the eleven real types follow in the main screen's quick-action order.
 */
public enum ActivityType {
    NONE(0),
    BREAST_FEED(R.string.breast_feed),
    BOTTLE_FEED(R.string.bottle_feed),
    PUMPING(R.string.pumping),
    DIAPER_CHANGE(R.string.diaper_change),
    POTTY(R.string.potty),
    SLEEPING(R.string.sleeping),
    FOOD(R.string.food),
    HEALTH(R.string.health),
    MEASURES(R.string.measures),
    ACTIVITIES(R.string.activity),
    NOTE(R.string.note);

    private final int nameRes;

    ActivityType(int nameRes) {
        this.nameRes = nameRes;
    }

    /** The type's name as a string resource; 0 for NONE. */
    public int getNameRes() {
        return nameRes;
    }
}
