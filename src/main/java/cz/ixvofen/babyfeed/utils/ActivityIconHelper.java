package cz.ixvofen.babyfeed.utils;

import cz.ixvofen.babyfeed.R;

/** The icon of a activity record or reminder by its tag (note_flag); every tag has the activity icon. */
public class ActivityIconHelper {
    public static int getIconRes(int tag) {
        return R.drawable.ic_activities;
    }
}
