package core;

import cz.ixvofen.babyfeed.R;

/** The label of a live timer by its record's event_flag: 2 running, 3 paused, others done. */
public class EventFlagLabels {

    public static int getLabelRes(int eventFlag) {
        switch (eventFlag) {
            case 2: return R.string.timer_running;
            case 3: return R.string.timer_paused;
            default: return R.string.timer_done;
        }
    }
}
