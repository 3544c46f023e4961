package cz.ixvofen.babyfeed.utils;

import cz.ixvofen.babyfeed.R;

/** The icon of a food record or reminder by its tag (note_flag); every tag has the food icon. */
public class FoodIconHelper {
    public static int getIconRes(int tag) {
        return R.drawable.ic_food;
    }
}
