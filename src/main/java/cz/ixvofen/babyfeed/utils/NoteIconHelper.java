package cz.ixvofen.babyfeed.utils;

import cz.ixvofen.babyfeed.R;

/** The icon of a note record or reminder by its tag (note_flag); every tag has the note icon. */
public class NoteIconHelper {
    public static int getIconRes(int tag) {
        return R.drawable.ic_note;
    }
}
