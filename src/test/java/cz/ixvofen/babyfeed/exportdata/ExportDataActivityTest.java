/*
 * Robolectric tests that start the export screen with an intent for one child, let the main looper
 * run the export, and then check what comes out: the chooser with its zipped file, the error
 * dialog, or the no-data text with its buttons. setUp runs the export task's background work
 * inline and fixes the date and time format so the expected strings hold. It also seeds two
 * children, whose records exercise the person filter, CSV quoting and empty end times. start
 * builds and resumes the activity and then idles the looper twice. sharedIntent and sharedFile
 * unwrap the chooser, map the FileProvider Uri back to a cache file and read that zip's single
 * entry as UTF-8 text.
 */
package cz.ixvofen.babyfeed.exportdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Calendar;
import java.util.zip.ZipInputStream;

import cz.ixvofen.babyfeed.AppHost;
import cz.ixvofen.babyfeed.R;
import cz.ixvofen.babyfeed.utils.DisplayUtils;
import data.AppDependencies;
import data.BabyFeedDatabase;
import export.ExportType;
import model.Gender;
import types.ActivityFilter;
import types.ActivityType;

/**
 * The export screen as started by intent: CSV and HTML of a child's records, a file that cannot be
 * written, and a filter that matches nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportDataActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BabyFeedDatabase db;
    /**
     * Row id of the child that start always filters on; Ben's record must never show up in any
     * output.
     */
    private long anna;

    @Before
    public void setUp() throws Exception {
        // Runs before getInstance below, so the database seeded here is not one left over from
        // another test.
        AppHost.resetSingletons();
        // The export task runs its background work at once; its results still come through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Called here and again in tearDown, so FileProvider roots registered by one test do not
        // carry into the next.
        AppHost.clearFileProviderRoots();
        // commit() writes synchronously, so the activity sees "yyyy-MM-dd" and 24-hour time, and
        // the expected text reads 2024-01-15 and 08:30 whatever the locale.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(AppDependencies.KEY_DATE_FORMAT, "yyyy-MM-dd")
                .putBoolean(AppDependencies.KEY_24H, true).commit();
        db = BabyFeedDatabase.getInstance(app);
        anna = db.insertChild("Anna", 0, 0, Gender.GIRL, 3500, 52, 2, DisplayUtils.DEFAULT_FILTER_TYPES);
        long ben = db.insertChild("Ben", 0, 0, Gender.BOY, 3500, 52, 1, DisplayUtils.DEFAULT_FILTER_TYPES);
        // Anna's rows: 15 Jan 08:30 to 08:45 gives 0:15, and 16 Jan 07:00 to 08:10 gives 1:10.
        // Breast tags 1 and 2 show as Left and Right breast. The bottle feed has equal start and
        // end, and its note contains a comma.
        record(anna, ActivityType.BREAST_FEED, at(15, 8, 30), at(15, 8, 45), "breast", 1, "");
        record(anna, ActivityType.BOTTLE_FEED, at(15, 12, 0), at(15, 12, 0), "note_flag", 1, "after bath, sleepy");
        record(anna, ActivityType.BREAST_FEED, at(16, 7, 0), at(16, 8, 10), "breast", 2, "");
        // Ben's only record; the person filter has to leave it out of every export.
        record(ben, ActivityType.SLEEPING, at(15, 9, 0), at(15, 10, 0), "breast", 0, "");
    }

    @After
    public void tearDown() {
        AppHost.clearFileProviderRoots();
    }

    /**
     * clear() zeroes seconds and milliseconds, so at(15, 8, 30) is exactly 2024-01-15 08:30:00.000
     * in the default time zone.
     */
    private static long at(int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.JANUARY, day, hour, minute);
        return c.getTimeInMillis();
    }

    /**
     * tagColumn names the column that receives tag, so one helper can fill either the breast side
     * or note_flag. Only bottle feeds get a volume of 120, which shows as 120 ml in the expected
     * output.
     */
    private void record(long person, ActivityType type, long start, long end, String tagColumn, int tag, String note) {
        ContentValues v = new ContentValues();
        v.put("person_id", person);
        v.put("type", type.ordinal());
        v.put("start", start);
        v.put("end", end);
        v.put(tagColumn, tag);
        if (type == ActivityType.BOTTLE_FEED) v.put("volume", 120.0);
        v.put("note", note);
        db.insertRecord(v);
    }

    /**
     * Enum extras travel as ordinals. Tag 0, an empty note and the whole time period leave the
     * person and activity filters as the only narrowing.
     */
    private ExportDataActivity start(ExportType type, ActivityFilter activity) {
        Intent intent = new Intent(app, ExportDataActivity.class)
                .putExtra(ExportDataActivity.ACTION_EXPORT_TYPE, type.ordinal())
                .putExtra(ExportDataActivity.ACTION_FILTER_PERSON_ID, anna)
                .putExtra(ExportDataActivity.ACTION_FILTER_ACTIVITY, activity.ordinal())
                .putExtra(ExportDataActivity.ACTION_FILTER_TIME_PERIOD, ActivityFilter.ACT_FILTER_WHOLE_TIME.ordinal())
                .putExtra(ExportDataActivity.ACTION_FILTER_TAG_ID, 0)
                .putExtra(ExportDataActivity.ACTION_FILTER_NOTE, "");
        ExportDataActivity activityUnderTest = Robolectric.buildActivity(ExportDataActivity.class, intent).setup().get();
        // The ad load answers "no ad", which starts the export; then the task's result arrives.
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper();
        return activityUnderTest;
    }

    /** The shared intent inside the chooser the screen opened. */
    private static Intent sharedIntent(ExportDataActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each test reads the chooser
        // only once.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/zip", share.getType());
        return share;
    }

    /** The one file in the shared zip; the Uri's "cache" root is the app's cache folder (file_paths.xml). */
    private String sharedFile(Intent share, String extension) throws Exception {
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("cz.ixvofen.babyfeed.fileprovider", uri.getAuthority());
        assertEquals("cache", uri.getPathSegments().get(0));
        assertTrue(share.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("." + extension + ".zip"));
        // Strips the "/cache/" prefix from the Uri path to rebuild the file path; for example
        // "/cache/exports/x.csv.zip" becomes <cacheDir>/exports/x.csv.zip.
        File file = new File(app.getCacheDir(), uri.getPath().substring("/cache/".length()));
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            assertTrue(zip.getNextEntry().getName().endsWith("." + extension));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies until read returns -1 at the end of the entry.
            for (int n; (n = zip.read(buffer)) > 0; ) out.write(buffer, 0, n);
            // A second entry would fail here, so the zip must hold exactly one file.
            assertNull(zip.getNextEntry());
            return out.toString("UTF-8");
        }
    }

    @Test
    public void csvOfAChildsRecordsIsShared() throws Exception {
        ExportDataActivity activity = start(ExportType.CSV, ActivityFilter.ACT_FILTER_ALL);

        Intent share = sharedIntent(activity);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("CSV export attached."));
        // CRLF line ends, and fields containing commas are quoted. The bottle row leaves End and
        // Duration empty because its start equals its end.
        assertEquals("Child,Date,Time,End,Duration (h:mm),Type,Details,Note\r\n"
                        + "Anna,2024-01-15,08:30,08:45,0:15,Breast feed,Left breast,\r\n"
                        + "Anna,2024-01-15,12:00,,,Bottle feed,\"Formula, 120 ml\",\"after bath, sleepy\"\r\n"
                        + "Anna,2024-01-16,07:00,08:10,1:10,Breast feed,Right breast,\r\n",
                sharedFile(share, "csv"));
        // Finished: only the close button is left, and it closes the screen.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnClose).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnCancel).getVisibility());
        activity.findViewById(R.id.btnClose).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void htmlHoldsTheSameRecords() throws Exception {
        String html = sharedFile(sharedIntent(start(ExportType.HTML, ActivityFilter.ACT_FILTER_ALL)), "html");

        // The whole document is passed as the assertion message, so a failure prints the HTML.
        assertTrue(html, html.contains("<th>Child</th><th>Date</th><th>Time</th>"));
        assertTrue(html, html.contains("<td>2024-01-15</td><td>08:30</td><td>08:45</td><td>0:15</td>"
                + "<td>Breast feed</td><td>Left breast</td>"));
        assertTrue(html, html.contains("<td>12:00</td><td></td><td></td><td>Bottle feed</td><td>Formula, 120 ml</td>"
                + "<td>after bath, sleepy</td>"));
        assertTrue(html, html.contains("<td>2024-01-16</td><td>07:00</td><td>08:10</td><td>1:10</td>"
                + "<td>Breast feed</td><td>Right breast</td>"));
        // Three rows, all Anna's, marked with her colour.
        assertEquals(3, html.split("<td style=\"border-left:8px solid #66BB6A\">Anna</td>", -1).length - 1);
        assertFalse(html.contains("Ben"));
    }

    @Test
    public void aFileThatCannotBeWrittenShowsTheErrorInsteadOfTheChooser() throws Exception {
        // createNewFile is true only if nothing named "exports" existed, so this check also
        // confirms the cache started empty.
        assertTrue(new File(app.getCacheDir(), "exports").createNewFile()); // a file where the folder goes
        ExportDataActivity activity = start(ExportType.CSV, ActivityFilter.ACT_FILTER_ALL);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(R.string.export_error_write),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // A failed write must leave the chooser unopened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aFilterMatchingNothingShowsNoDataAndOnlyClose() {
        // Anna has no diaper records, so this filter matches nothing.
        ExportDataActivity activity = start(ExportType.CSV, ActivityFilter.ACT_FILTER_DIAPERS);

        assertEquals(app.getString(R.string.no_data), ((TextView) activity.findViewById(R.id.leftText)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.btnClose).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.btnCancel).getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
