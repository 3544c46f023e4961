package cz.ixvofen.babyfeed.utils;

import cz.ixvofen.babyfeed.R;

/**
 * A person's colour index (persons.color, 0 to 7) to its colour and its picture. Any other value
 * gives transparent and the first picture.
 */
public class ChildIconResolver {
    private static final int[] COLORS = {
            R.color.person_color_0, R.color.person_color_1, R.color.person_color_2, R.color.person_color_3,
            R.color.person_color_4, R.color.person_color_5, R.color.person_color_6, R.color.person_color_7};
    private static final int[] ICONS = {
            R.drawable.ic_child_0, R.drawable.ic_child_1, R.drawable.ic_child_2, R.drawable.ic_child_3,
            R.drawable.ic_child_4, R.drawable.ic_child_5, R.drawable.ic_child_6, R.drawable.ic_child_7};

    /** The colour resource of the index. */
    public static int resolveColor(int colorIndex) {
        if (colorIndex < 0 || colorIndex >= COLORS.length) return android.R.color.transparent;
        return COLORS[colorIndex];
    }

    /** The drawable resource of the index. */
    public static int resolveIcon(int colorIndex) {
        if (colorIndex < 0 || colorIndex >= ICONS.length) return ICONS[0];
        return ICONS[colorIndex];
    }
}
