/*
 * Maps an activity type ordinal to a drawable id through one array indexed by that ordinal, so
 * position i must hold the icon of ordinal i.
 */
package cz.ixvofen.babyfeed.utils;

import cz.ixvofen.babyfeed.R;

/** The icon of each activity type, by ActivityType ordinal; 0 (no icon) for NONE. */
public class ActionIconProvider {
    private static final int[] ICONS = {
            0,
            R.drawable.ic_breast,
            R.drawable.ic_bottle,
            R.drawable.ic_pump,
            R.drawable.ic_diaper,
            R.drawable.ic_potty,
            R.drawable.ic_sleeping,
            R.drawable.ic_food,
            R.drawable.ic_health,
            R.drawable.ic_measure,
            R.drawable.ic_activities,
            R.drawable.ic_note};

    public static int getIconRes(int activityTypeOrdinal) {
        // Negative or too large ordinals give 0, the same as NONE, instead of an index exception;
        // with 12 entries, ordinal 12 gives 0.
        if (activityTypeOrdinal < 0 || activityTypeOrdinal >= ICONS.length) return 0;
        return ICONS[activityTypeOrdinal];
    }
}
