package cz.ixvofen.babyfeed.utils;

import cz.ixvofen.babyfeed.R;

/**
 * Bottle types, stored in a bottle record's note_flag: 0 unspecified, 1 formula, 2 breast milk,
 * 3 water, 4 juice. Milk feeds (0 to 2) can be timed; water and juice are one-shot.
 */
public class BottleFeedHelper {
    private static final int[] NAMES = {
            R.string.bottle_feed, R.string.bottle_formula, R.string.bottle_breast_milk,
            R.string.bottle_water, R.string.bottle_juice};

    public static boolean isTimed(int bottleType) {
        return bottleType >= 0 && bottleType <= 2;
    }

    /** The name of the type; unknown types have the plain bottle name. */
    public static int getNameRes(int bottleType) {
        if (bottleType < 0 || bottleType >= NAMES.length) return R.string.bottle_feed;
        return NAMES[bottleType];
    }

    public static int getIconRes(int bottleType) {
        return R.drawable.ic_bottle;
    }

    public static int getNotificationIconRes(int bottleType) {
        return R.drawable.ic_notify_bottle_24dp;
    }
}
