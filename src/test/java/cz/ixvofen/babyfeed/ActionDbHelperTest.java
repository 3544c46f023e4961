/*
 * Exercises the older store's helper directly against SQLite: it adds, updates and deletes rows,
 * and checks the period and type filters, the count, time and volume sums, and the conversion of
 * US units. Each test works on the shared helper instance, emptied and set to metric first.
 * todayNoon anchors every timestamp, so the period filters can be checked against records placed
 * whole days apart.
 */
package cz.ixvofen.babyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import cz.ixvofen.babyfeed.globalenums.ActionFilter;
import cz.ixvofen.babyfeed.globalenums.ActionType;
import cz.ixvofen.babyfeed.globalenums.DiaperChangeType;
import cz.ixvofen.babyfeed.globalenums.FeedBreast;
import cz.ixvofen.babyfeed.utils.USUnits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

/** The rules the history screen rests on, against a real SQLite file. */
@RunWith(RobolectricTestRunner.class)
public class ActionDbHelperTest {
    private ActionDbHelper db;
    private long todayNoon;

    @Before
    public void setUp() {
        // getInstance hands out one shared helper, so its rows and its unit setting outlive a test
        // unless they are reset here and in tearDown.
        db = ActionDbHelper.getInstance(RuntimeEnvironment.getApplication());
        db.clearDB();
        db.setUsUnit(false);
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 12);
        c.set(Calendar.MINUTE, 0);
        // Only the hour and the minute are set, so todayNoon keeps the current seconds and
        // milliseconds; the tests only need it to fall inside today.
        todayNoon = c.getTimeInMillis();
    }

    @After
    public void tearDown() {
        db.setUsUnit(false);
    }

    @Test
    public void insertUpdateDeleteRoundTrip() {
        long id = db.insert("", ActionType.BREAST_FEED, todayNoon, todayNoon + 600_000, FeedBreast.LEFT, 3000, 0, DiaperChangeType.NONE);
        ContentValues v = db.getActionById(id);
        assertEquals(ActionType.BREAST_FEED.ordinal(), (int) v.getAsInteger(ActionDbHelper.ACTION_TYPE));
        assertEquals(FeedBreast.LEFT.ordinal(), (int) v.getAsInteger(ActionDbHelper.ACTION_BREAST));

        db.update(id, "Baby B", todayNoon, todayNoon + 900_000, FeedBreast.BOTH, 3100, 40, DiaperChangeType.NONE);
        v = db.getActionById(id);
        assertEquals("Baby B", v.getAsString(ActionDbHelper.ACTION_CHILD_NAME));
        assertEquals(todayNoon + 900_000, (long) v.getAsLong(ActionDbHelper.ACTION_END));
        assertEquals(FeedBreast.BOTH.ordinal(), (int) v.getAsInteger(ActionDbHelper.ACTION_BREAST));
        assertEquals(3100, v.getAsDouble(ActionDbHelper.ACTION_WEIGHT), 1e-9);
        // The latest breast feed now has both sides. After the delete no breast feed is left, and
        // the method falls back to NONE.
        assertEquals(FeedBreast.BOTH, db.getLastBreastFeedingType());

        db.delete(id);
        assertNull(db.getActionById(id));
        assertEquals(FeedBreast.NONE, db.getLastBreastFeedingType());
    }

    @Test
    public void periodAndTypeFiltersAndSums() {
        long day = 24L * 3600 * 1000;
        // Six rows: two bottles (today and 3 days ago), a breast feed 20 days ago, and diapers
        // today, 1 day ago and 40 days ago. Today counts 2, the last 7 days 4, the last 30 days 5,
        // and the whole time 6.
        db.insert("", ActionType.BOTTLE_FEED, todayNoon, todayNoon + 300_000, FeedBreast.NONE, 0, 120, DiaperChangeType.NONE);
        db.insert("", ActionType.BOTTLE_FEED, todayNoon - 3 * day, todayNoon - 3 * day + 60_000, FeedBreast.NONE, 0, 80, DiaperChangeType.NONE);
        db.insert("", ActionType.BREAST_FEED, todayNoon - 20 * day, todayNoon - 20 * day + 90_000, FeedBreast.RIGHT, 0, 0, DiaperChangeType.NONE);
        db.insert("", ActionType.DIAPER_CHANGE, todayNoon, 0, FeedBreast.NONE, 0, 0, DiaperChangeType.WET);
        db.insert("", ActionType.DIAPER_CHANGE, todayNoon - day, 0, FeedBreast.NONE, 0, 0, DiaperChangeType.POOPED);
        db.insert("", ActionType.DIAPER_CHANGE, todayNoon - 40 * day, 0, FeedBreast.NONE, 0, 0, DiaperChangeType.POOPED);

        assertEquals(2, db.getSum(ActionFilter.ACT_FILTER_ALL, ActionFilter.ACT_FILTER_TODAY));
        assertEquals(4, db.getSum(ActionFilter.ACT_FILTER_ALL, ActionFilter.ACT_FILTER_LAST7));
        assertEquals(5, db.getSum(ActionFilter.ACT_FILTER_ALL, ActionFilter.ACT_FILTER_LAST30));
        assertEquals(6, db.getSum(ActionFilter.ACT_FILTER_ALL, ActionFilter.ACT_FILTER_WHOLE_TIME));
        assertEquals(2, db.getSum(ActionFilter.ACT_FILTER_BOTTLE, ActionFilter.ACT_FILTER_WHOLE_TIME));

        assertEquals(120, db.getSumVolume(ActionFilter.ACT_FILTER_BOTTLE, ActionFilter.ACT_FILTER_TODAY), 1e-9);
        // The bottle volumes are 120 ml today, and 120 + 80 = 200 ml over the last seven days.
        assertEquals(200, db.getSumVolume(ActionFilter.ACT_FILTER_BOTTLE, ActionFilter.ACT_FILTER_LAST7), 1e-9);
        // Rows with no end (diapers) add no time.
        assertEquals(300 + 60 + 90, db.getSumTime(ActionFilter.ACT_FILTER_ALL, ActionFilter.ACT_FILTER_WHOLE_TIME));

        assertEquals(1, db.getSumOfDiapers(DiaperChangeType.WET, ActionFilter.ACT_FILTER_LAST7));
        assertEquals(2, db.getSumOfDiapers(DiaperChangeType.POOPED, ActionFilter.ACT_FILTER_WHOLE_TIME));
        // No row has NONE as its diaper kind, so that count is zero.
        assertEquals(0, db.getSumOfDiapers(DiaperChangeType.NONE, ActionFilter.ACT_FILTER_WHOLE_TIME));

        // The custom period takes whole days, its end day included.
        db.SetCustomStartTime(ActionDbHelper.rmdToUnixTime(2000, 1, 1));
        db.SetCustomEndTime(startOfDay(todayNoon - 3 * day));
        // The end is midnight at the start of the day 3 days ago. The bottle at noon that day
        // still counts, together with the rows 20 and 40 days back: 3 rows.
        assertEquals(3, db.getSum(ActionFilter.ACT_FILTER_ALL, ActionFilter.ACT_FILTER_CUSTOM));
        Cursor c = db.getActionsByFilter(ActionFilter.ACT_FILTER_ALL, ActionFilter.ACT_FILTER_CUSTOM);
        c.moveToFirst();
        // The cursor's first row is the newest in the period, the bottle from 3 days ago.
        assertEquals(todayNoon - 3 * day, c.getLong(c.getColumnIndexOrThrow(ActionDbHelper.ACTION_START)));
        c.close();
    }

    @Test
    public void usUnitsAreStoredMetricAndReadBackInOunces() {
        db.setUsUnit(true);
        // With US units on, the weight 2 and the volume 4 are taken as ounces, and getters return
        // ounces, so 4 reads back unchanged.
        long id = db.insert("", ActionType.BOTTLE_FEED, todayNoon, todayNoon, FeedBreast.NONE, 2, 4, DiaperChangeType.NONE);
        assertEquals(4, db.getActionById(id).getAsDouble(ActionDbHelper.ACTION_VOLUME), 1e-9);
        assertEquals(4, db.getSumVolume(ActionFilter.ACT_FILTER_BOTTLE, ActionFilter.ACT_FILTER_TODAY), 1e-9);
        db.updateVolume(id, 5);
        db.setUsUnit(false);
        ContentValues v = db.getActionById(id);
        // After switching to metric, the same row reads in millilitres and grams, which shows that
        // the ounce values were converted when stored.
        assertEquals(USUnits.oz2ml(5), v.getAsDouble(ActionDbHelper.ACTION_VOLUME), 1e-9);
        assertEquals(USUnits.oz2g(2), v.getAsDouble(ActionDbHelper.ACTION_WEIGHT), 1e-9);
    }

    /**
     * Midnight that starts the local day that contains t.
     */
    private static long startOfDay(long t) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(t);
        return ActionDbHelper.rmdToUnixTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE));
    }
}
