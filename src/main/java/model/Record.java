package model;

import java.io.Serializable;

import types.ActionEvent;
import types.ActionTag;
import types.ActivityType;
import types.DiaperPottyTag;

/**
 * One record as the service stores it: the event that made it, its person and times, and the
 * values of its type. Times are epoch ms; pause is the paused time in ms.
 */
public class Record implements Serializable {
    public ActionEvent event;
    public long recordId;
    public long personId;
    public int eventFlag;
    public long start;
    public long end;
    public long pause;
    public ActionTag breast = ActionTag.NONE;
    public DiaperPottyTag excretion = DiaperPottyTag.NONE;
    public double volume;
    public double weight;
    public double temperature;
    /** Measures, in cm. */
    public double height;
    public double head;
    /** Food. */
    public int kcal;
    public String note = "";
    public int noteFlag;

    /** The activity type of the event; NONE without one. */
    public ActivityType getType() {
        if (event == null) return ActivityType.NONE;
        switch (event) {
            case ADT_BREAST_FEED_ADD: case ADT_BREAST_FEED_START: case ADT_BREAST_FEED_STOP:
                return ActivityType.BREAST_FEED;
            case ADT_BOTTLE_FEED_ADD: case ADT_BOTTLE_FEED_START: case ADT_BOTTLE_FEED_STOP:
                return ActivityType.BOTTLE_FEED;
            case ADT_PUMP_ADD: case ADT_PUMP_START: case ADT_PUMP_STOP:
                return ActivityType.PUMPING;
            case ADT_SLEEPING_ADD: case ADT_SLEEPING_START: case ADT_SLEEPING_STOP:
                return ActivityType.SLEEPING;
            case ADT_ACTIVITY_ADD: case ADT_ACTIVITY_START: case ADT_ACTIVITY_STOP:
                return ActivityType.ACTIVITIES;
            case ADT_DIAPER_CHANGE_ADD: case ADT_DIAPER_CHANGE:
                return ActivityType.DIAPER_CHANGE;
            case ADT_POTTY_ADD: case ADT_POTTY:
                return ActivityType.POTTY;
            case ADT_FOOD_ADD: case ADT_FOOD:
                return ActivityType.FOOD;
            case ADT_HEALTH_ADD: case ADT_HEALTH:
                return ActivityType.HEALTH;
            case ADT_MEASURES_ADD: case ADT_MEASURES:
                return ActivityType.MEASURES;
            default:
                return ActivityType.NOTE;
        }
    }
}
