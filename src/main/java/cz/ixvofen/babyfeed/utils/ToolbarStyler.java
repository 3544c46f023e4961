package cz.ixvofen.babyfeed.utils;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

/** The typeface of a toolbar's title and subtitle. */
public class ToolbarStyler {

    /**
     * The toolbar makes its title and subtitle views only for a non-empty text, so both are set
     * for a moment to have the views; they keep the typeface when the texts change later.
     */
    public static void apply(Toolbar toolbar, Typeface typeface) {
        CharSequence title = toolbar.getTitle();
        CharSequence subtitle = toolbar.getSubtitle();
        toolbar.setTitle(" ");
        toolbar.setSubtitle(" ");
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof TextView) ((TextView) child).setTypeface(typeface);
        }
        toolbar.setTitle(title);
        toolbar.setSubtitle(subtitle);
    }
}
