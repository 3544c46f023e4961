package cz.ixvofen.babyfeed.utils;

import cz.ixvofen.babyfeed.R;

/** The icon of a health record or reminder by its tag (note_flag); every tag has the health icon. */
public class HealthIconHelper {
    public static int getIconRes(int tag) {
        return R.drawable.ic_health;
    }
}
