package export;

import android.content.Context;

import cz.ixvofen.babyfeed.R;

/** The export's file format; passed by ordinal in the EXPORT_TYPE extra. */
public enum ExportType {
    UNKNOWN("", R.string.export_title),
    CSV("CSV", R.string.export_title_csv),
    HTML("HTML", R.string.export_title_html);

    private final String name;
    private final int titleRes;

    ExportType(String name, int titleRes) {
        this.name = name;
        this.titleRes = titleRes;
    }

    /** The format's short name, as in "CSV export attached.". */
    public String getName() {
        return name;
    }

    /** The screen's and the chooser's title. */
    public String getTitle(Context context) {
        return context.getString(titleRes);
    }
}
