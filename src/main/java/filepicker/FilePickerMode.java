package filepicker;

/** What the file picker is for; passed by ordinal in the "mode" extra. */
public enum FilePickerMode {
    FILE_PICKER_MODE_PICKFILE,
    FILE_PICKER_MODE_SAVEFILE
}
