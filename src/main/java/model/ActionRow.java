package model;

import types.ActivityType;

/**
 * One row of the main screen's actions list or grid: the latest record of a type and today's
 * counters. A null label means the record is running and the row shows the live timer.
 */
public class ActionRow {
    public final ActivityType type;
    public final String label;
    public final String startTime;
    public final String endTime;
    public final String timeAgo;
    public final String note;
    public final long eventFlag;
    public final String todayCount;
    public final String todayDuration;
    public final String todayVolume;
    public final String todayAmount;

    public ActionRow(ActivityType type, String label, String startTime, String endTime, String timeAgo,
                     String note, long eventFlag, String todayCount, String todayDuration,
                     String todayVolume, String todayAmount) {
        this.type = type;
        this.label = label;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeAgo = timeAgo;
        this.note = note;
        this.eventFlag = eventFlag;
        this.todayCount = todayCount;
        this.todayDuration = todayDuration;
        this.todayVolume = todayVolume;
        this.todayAmount = todayAmount;
    }
}
