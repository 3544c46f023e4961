package core;

import cz.ixvofen.babyfeed.R;
import data.BabyFeedDatabase;

/** The label of a live timer by its record's event_flag: running, paused, or done. */
public class EventFlagLabels {

    public static int getLabelRes(int eventFlag) {
        switch (eventFlag) {
            case BabyFeedDatabase.FLAG_RUNNING: return R.string.timer_running;
            case BabyFeedDatabase.FLAG_PAUSED: return R.string.timer_paused;
            default: return R.string.timer_done;
        }
    }
}
