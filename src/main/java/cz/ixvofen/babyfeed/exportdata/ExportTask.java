/*
 * Runs a records export off the main thread. doInBackground takes the first cursor, names the file
 * with a timestamp and the subclass's extension, and zips it into the cache folder exports. The
 * subclass writes header, one row per record and footer through the abstract hooks, while cells
 * turns each row into text using the date, time, unit and duration choices fixed in the
 * constructor. Progress counts rows written; on a write failure or a cancel the zip is deleted and
 * null is returned. onPostExecute reports any error before handing over the Uri.
 */
package cz.ixvofen.babyfeed.exportdata;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.text.format.DateUtils;

import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import cz.ixvofen.babyfeed.ActionDialogFragment;
import cz.ixvofen.babyfeed.R;
import cz.ixvofen.babyfeed.utils.BottleFeedHelper;
import cz.ixvofen.babyfeed.utils.MeasureConverter;
import cz.ixvofen.babyfeed.utils.TemperatureConverter;
import cz.ixvofen.babyfeed.utils.USUnits;
import export.ExportError;
import types.ActionTag;
import types.ActivityType;
import types.DiaperPottyTag;

/**
 * Writes the rows of a records cursor (BabyFeedDatabase.getFilteredActivities) into one file of
 * the subclass's format, zipped in the cache folder "exports", and hands back its content Uri
 * (the app's FileProvider). Each row shows the child, date, start and end time, duration, type,
 * the type's values in the units of the settings, and the note. The task closes the cursor.
 */
public abstract class ExportTask extends AsyncTask<Cursor, Integer, Uri> {

    /**
     * Callbacks arrive on the main thread through onProgressUpdate and onPostExecute.
     */
    public interface ExportListener {
        /**
         * progress is the number of rows written so far, starting at 1.
         */
        void onProgress(Integer progress);

        /** The file's Uri, or null when the export failed (after onExportError) or made none. */
        void onExportFinished(Uri uri);

        /**
         * Comes just before onExportFinished(null), in the same onPostExecute.
         */
        void onExportError(ExportError error);
    }

    protected final Context context;
    private final HashMap<Long, Person> persons;
    private final DateFormat dateFormat;
    private final DateFormat timeFormat;
    private final boolean usVolume;
    private final boolean usWeight;
    private final boolean usLength;
    private final boolean fahrenheit;
    private final boolean durationInMinutes;
    private final ExportListener listener;
    /**
     * Changed only by a write failure in doInBackground and read in onPostExecute.
     */
    private ExportError error = ExportError.NO_ERROR;

    /**
     * dateFormat and timeFormat are SimpleDateFormat patterns (an empty date pattern uses the
     * locale's short date); the units are 0 for metric and 1 for US; durationFormat is "h:mm" or
     * "min".
     */
    protected ExportTask(Context context, HashMap<Long, Person> persons, String dateFormat, String timeFormat,
                         int volumeUnit, int weightUnit, int lengthUnit, String temperatureUnitName,
                         String durationFormat, ExportListener listener) {
        this.context = context;
        this.persons = persons;
        this.dateFormat = (dateFormat == null || dateFormat.isEmpty())
                ? DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault())
                : new SimpleDateFormat(dateFormat, Locale.getDefault());
        // timeFormat has no fallback, so the pattern must be non-null; SimpleDateFormat rejects
        // null.
        this.timeFormat = new SimpleDateFormat(timeFormat, Locale.getDefault());
        this.usVolume = volumeUnit != 0;
        this.usWeight = weightUnit != 0;
        this.usLength = lengthUnit != 0;
        // Fahrenheit is chosen by comparing the name with the app's localized fahrenheit string,
        // so any other text means Celsius.
        this.fahrenheit = context.getString(R.string.fahrenheit).equals(temperatureUnitName);
        // Any value other than "min" gives h:mm.
        this.durationInMinutes = "min".equals(durationFormat);
        this.listener = listener;
    }

    /** The file name's extension, such as "csv". */
    protected abstract String getExtension();

    /**
     * Called once before any row, with the translated column names from columns().
     */
    protected abstract void writeHeader(Writer out, String[] columns) throws IOException;

    /** person is null for a record whose person is gone. */
    protected abstract void writeRow(Writer out, Person person, String[] cells) throws IOException;

    /**
     * Called once after the last row, also when a cancel stopped the rows early; the file is then
     * deleted.
     */
    protected abstract void writeFooter(Writer out) throws IOException;

    @Override
    protected Uri doInBackground(Cursor... cursors) {
        // Only the first cursor is exported, and the finally block closes it on every path.
        Cursor cursor = cursors[0];
        File dir = new File(context.getCacheDir(), "exports");
        // Locale.US keeps the timestamp in ASCII digits whatever the device language.
        String name = "babyfeed_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                + "." + getExtension();
        // The entry inside the zip takes the plain name, and the zip file adds .zip, e.g. name.csv
        // inside name.csv.zip.
        File file = new File(dir, name + ".zip");
        try {
            // Checking isDirectory first keeps an existing folder from failing on mkdirs returning
            // false.
            if (!dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
                zip.putNextEntry(new ZipEntry(name));
                // The writer is never closed, so the zip stays open for closeEntry; the flush
                // below pushes its buffer into the entry first, or the last rows would be lost.
                Writer out = new BufferedWriter(new OutputStreamWriter(zip, StandardCharsets.UTF_8));
                writeHeader(out, columns());
                int done = 0;
                // Cancel is checked on each row, so it stops between rows; the footer is still
                // written and the file is then deleted below.
                for (cursor.moveToFirst(); !cursor.isAfterLast() && !isCancelled(); cursor.moveToNext()) {
                    // A person id not in the map gives null, which is passed to writeRow and shown
                    // as an empty child cell.
                    Person person = persons.get(cursor.getLong(cursor.getColumnIndexOrThrow("person_id")));
                    writeRow(out, person, cells(cursor, person));
                    // Sends the running row count, not a percentage.
                    publishProgress(++done);
                }
                writeFooter(out);
                out.flush();
                zip.closeEntry();
            }
        } catch (IOException e) {
            // Any IOException, including one from a subclass hook, deletes the partial zip and
            // returns null; onPostExecute then reports the error.
            error = ExportError.WRITE_FAILED;
            file.delete();
            return null;
        } finally {
            cursor.close();
        }
        // Checked after the zip stream has closed, so the file can be deleted.
        if (isCancelled()) {
            file.delete();
            return null;
        }
        // The authority is the package name plus .fileprovider, which has to match the
        // FileProvider the app declares.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        listener.onProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Uri uri) {
        // The error goes first so the listener knows why the Uri that follows is null.
        if (error != ExportError.NO_ERROR)
            listener.onExportError(error);
        listener.onExportFinished(uri);
    }

    private String[] columns() {
        return new String[]{
                context.getString(R.string.export_col_child),
                context.getString(R.string.export_col_date),
                context.getString(R.string.export_col_time),
                context.getString(R.string.export_col_end),
                context.getString(R.string.export_col_duration) + " ("
                        + (durationInMinutes ? context.getString(R.string.time_unit_minutes) : "h:mm") + ")",
                context.getString(R.string.export_col_type),
                context.getString(R.string.export_col_details),
                context.getString(R.string.note)};
    }

    private String[] cells(Cursor c, Person person) {
        // Times are epoch milliseconds; pause is the paused time taken out of the duration.
        long start = c.getLong(c.getColumnIndexOrThrow("start"));
        long end = c.getLong(c.getColumnIndexOrThrow("end"));
        long pause = c.getLong(c.getColumnIndexOrThrow("pause"));
        int typeOrdinal = c.getInt(c.getColumnIndexOrThrow("type"));
        // Ordinal 0 and any value outside the enum map to NONE, which gives empty type and details
        // cells.
        ActivityType type = typeOrdinal > 0 && typeOrdinal < ActivityType.values().length
                ? ActivityType.values()[typeOrdinal] : ActivityType.NONE;
        // Only a record with an end after its start gets an end time and a duration; other records
        // leave both cells empty.
        boolean timed = end > start;
        String note = c.getString(c.getColumnIndexOrThrow("note"));
        return new String[]{
                person == null ? "" : person.name,
                dateFormat.format(new Date(start)),
                timeFormat.format(new Date(start)),
                timed ? timeFormat.format(new Date(end)) : "",
                timed ? formatDuration(end - start - pause) : "",
                type == ActivityType.NONE ? "" : context.getString(type.getNameRes()),
                details(c, type),
                note == null ? "" : note};
    }

    private String formatDuration(long ms) {
        // A negative duration, such as a pause longer than the span, counts as 0, and minutes
        // round down.
        long minutes = Math.max(ms, 0) / DateUtils.MINUTE_IN_MILLIS;
        if (durationInMinutes)
            return Long.toString(minutes);
        // e.g. 95 minutes gives 1:35, or 95 in min mode.
        return String.format(Locale.US, "%d:%02d", minutes / 60, minutes % 60);
    }

    /** The type's own values, joined by ", ". */
    private String details(Cursor c, ActivityType type) {
        ArrayList<String> parts = new ArrayList<>();
        // volume and weight are read for every type, though each case uses only its own.
        double volume = c.getDouble(c.getColumnIndexOrThrow("volume"));
        double weight = c.getDouble(c.getColumnIndexOrThrow("weight"));
        int noteFlag = c.getInt(c.getColumnIndexOrThrow("note_flag"));
        switch (type) {
            case BREAST_FEED:
                add(parts, side(c));
                break;
            case PUMPING:
                add(parts, side(c));
                add(parts, volume(volume));
                break;
            case BOTTLE_FEED:
                // The bottle kind is listed even when the volume is empty; note_flag holds the
                // kind's index.
                parts.add(context.getString(BottleFeedHelper.getNameRes(noteFlag)));
                add(parts, volume(volume));
                break;
            case DIAPER_CHANGE:
                add(parts, excretion(c, R.string.diaper_wet, R.string.diaper_pooped, R.string.diaper_both));
                break;
            case POTTY:
                add(parts, excretion(c, R.string.potty_pee, R.string.potty_poo, R.string.potty_both));
                break;
            case FOOD:
                if (weight > 0)
                    parts.add(usWeight
                            ? String.format("%.1f", USUnits.g2oz(weight)) + " " + context.getString(R.string.oz)
                            : String.format("%.0f", weight) + " " + context.getString(R.string.g));
                // For food, varInt holds the calories.
                int calories = c.getInt(c.getColumnIndexOrThrow("varInt"));
                if (calories > 0)
                    parts.add(calories + " " + context.getString(R.string.kcal));
                break;
            case HEALTH:
                // Only a health record flagged as a temperature shows a value, read from varReal
                // in Celsius.
                if (noteFlag == ActionDialogFragment.FLAG_TEMPERATURE) {
                    double celsius = c.getDouble(c.getColumnIndexOrThrow("varReal"));
                    parts.add(fahrenheit
                            ? String.format("%.1f", TemperatureConverter.toFahrenheit(celsius)) + " " + context.getString(R.string.deg_f)
                            : String.format("%.1f", celsius) + " " + context.getString(R.string.deg_c));
                }
                break;
            case MEASURES:
                // Stored in grams and centimetres.
                if (weight > 0)
                    parts.add(usWeight
                            ? String.format("%.2f", MeasureConverter.toPounds(weight)) + " " + context.getString(R.string.lb)
                            : String.format("%.2f", weight / 1000) + " " + context.getString(R.string.kg));
                // Height comes before head circumference, and each is dropped when 0 or less.
                add(parts, length(c.getDouble(c.getColumnIndexOrThrow("height"))));
                add(parts, length(c.getDouble(c.getColumnIndexOrThrow("head"))));
                break;
            default:
                break;
        }
        // Empty parts were never added, so no stray separators appear.
        return TextUtils.join(", ", parts);
    }

    private static void add(ArrayList<String> parts, String part) {
        // Drops the empty strings that side, excretion, volume and length return for unset values.
        if (!part.isEmpty()) parts.add(part);
    }

    private String side(Cursor c) {
        int breast = c.getInt(c.getColumnIndexOrThrow("breast"));
        // breast holds an ActionTag ordinal; any other value gives an empty part.
        if (breast == ActionTag.LEFT.ordinal()) return context.getString(R.string.left_breast);
        if (breast == ActionTag.RIGHT.ordinal()) return context.getString(R.string.right_breast);
        if (breast == ActionTag.BOTH.ordinal()) return context.getString(R.string.both_breasts);
        return "";
    }

    private String excretion(Cursor c, int wet, int pooped, int both) {
        int excretion = c.getInt(c.getColumnIndexOrThrow("excretion"));
        // excretion holds a DiaperPottyTag ordinal; the three string ids let diapers and potty
        // share this method.
        if (excretion == DiaperPottyTag.WET.ordinal()) return context.getString(wet);
        if (excretion == DiaperPottyTag.POOPED.ordinal()) return context.getString(pooped);
        if (excretion == DiaperPottyTag.BOTH.ordinal()) return context.getString(both);
        return "";
    }

    private String volume(double ml) {
        // 0 or less means no volume; e.g. 120 shows as 120 ml with no decimals, or as fluid ounces
        // with one decimal in US mode.
        if (ml <= 0) return "";
        return usVolume
                ? String.format("%.1f", USUnits.ml2oz(ml)) + " " + context.getString(R.string.floz)
                : String.format("%.0f", ml) + " " + context.getString(R.string.ml);
    }

    private String length(double cm) {
        // 0 or less means not measured and gives an empty part.
        if (cm <= 0) return "";
        return usLength
                ? String.format("%.2f", MeasureConverter.toInches(cm)) + " " + context.getString(R.string.inch)
                : String.format("%.1f", cm) + " " + context.getString(R.string.cm);
    }
}
