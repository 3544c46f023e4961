/*
 * Robolectric tests of the app's database through its public methods, each against the instance
 * obtained after a singleton reset. setUp takes now once, and every record time is an offset from
 * it, so the today, last-7 and last-30 filters see stable ages. child and record insert rows by
 * column name. The tests cover disabling and deleting persons with their records and reminders,
 * today's counts and sums with pauses and US units, period filters, the active-record lookup
 * across running, paused and done flags, reminder order, and saving filter types.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import cz.ixvofen.babyfeed.AppHost;
import cz.ixvofen.babyfeed.utils.DisplayUtils;
import model.Gender;
import types.ActivityFilter;
import types.ActivityType;
import types.DiaperPottyTag;

/** The rules of the app's store that the screens and the service rest on. */
@RunWith(RobolectricTestRunner.class)
public class BabyFeedDatabaseTest {
    /**
     * One day in milliseconds: 86,400,000.
     */
    private static final long DAY = 24L * 3600 * 1000;
    private BabyFeedDatabase db;
    private long now;

    @Before
    public void setUp() {
        AppHost.resetSingletons();
        db = BabyFeedDatabase.getInstance(RuntimeEnvironment.getApplication());
        now = System.currentTimeMillis();
    }

    private long child(String name) {
        // Each child is born 30 days before now, with colour 2, which the first test reads back.
        return db.insertChild(name, now - 30 * DAY, 0, Gender.GIRL, 3500, 52, 2, DisplayUtils.DEFAULT_FILTER_TYPES);
    }

    private long record(long person, ActivityType type, long start, long end, long pause, int flag) {
        ContentValues v = new ContentValues();
        v.put("person_id", person);
        v.put("type", type.ordinal());
        v.put("start", start);
        v.put("end", end);
        v.put("pause", pause);
        v.put("event_flag", flag);
        return db.insertRecord(v);
    }

    @Test
    public void aPersonWithRecordsAndItsDeletion() {
        long anna = child("Anna");
        long ben = child("Ben");
        // After this update Ben is disabled, as the getChildValues check below shows.
        db.updateChild(false, ben, "Ben", now, 0, Gender.BOY, 0, 0, 1, "");
        assertEquals("Anna", db.getPersonRow(anna).getAsString("name"));
        assertEquals(2, (int) db.getPersonRow(anna).getAsInteger("color"));
        // A disabled person stays in the children list but leaves the main screen's persons.
        assertEquals(1, db.getPersonCount());
        assertEquals(anna, db.getFirstPersonId());
        assertFalse(db.getChildValues(ben).getAsBoolean("enabled"));

        // The first feed started two hours ago and the second ten minutes ago; the cursor puts the
        // newer one first.
        record(anna, ActivityType.BREAST_FEED, now - 2 * 3600_000, now - 3000_000, 0, BabyFeedDatabase.FLAG_DONE);
        long latest = record(anna, ActivityType.BREAST_FEED, now - 600_000, now, 0, BabyFeedDatabase.FLAG_DONE);
        Cursor c = db.getRecordCursorByType(anna, ActivityType.BREAST_FEED);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(latest, c.getLong(c.getColumnIndexOrThrow("_id")));
        c.close();

        // Deleting the person also removes its records, so the record lookup returns null.
        db.deletePerson(anna);
        assertFalse(db.personExists(anna));
        assertNull(db.getRecordValues(latest));
    }

    @Test
    public void todaysTotalsPerType() {
        long p = child("Anna");
        long other = child("Ben");
        // Ran from 20 to 10 minutes ago with a 2-minute pause. sumDurations reports seconds: a 600
        // s span minus 120 s gives 480.
        long feed = record(p, ActivityType.BREAST_FEED, now - 1200_000, now - 600_000, 120_000, BabyFeedDatabase.FLAG_DONE);
        ContentValues v = new ContentValues();
        v.put("volume", 40.0);
        db.updateRecord(feed, v);
        // A running record with end 0 is counted by countRecords but adds no duration. The feed
        // from two days ago and Ben's feed fall outside the child and day filters.
        record(p, ActivityType.BREAST_FEED, now - 60_000, 0, 0, BabyFeedDatabase.FLAG_RUNNING);
        record(p, ActivityType.BREAST_FEED, now - 2 * DAY, now - 2 * DAY + 600_000, 0, BabyFeedDatabase.FLAG_DONE);
        record(other, ActivityType.BREAST_FEED, now - 600_000, now, 0, BabyFeedDatabase.FLAG_DONE);
        ActivityFilter today = ActivityFilter.ACT_FILTER_TODAY;

        // Two: the finished feed and the running one from today.
        assertEquals(2, db.countRecords(p, ActivityFilter.ACT_FILTER_BREAST, today, ""));
        assertEquals(40.0, db.sumVolumes(p, ActivityFilter.ACT_FILTER_BREAST, today, ""), 1e-9);
        // Only finished records count, less their pauses: 10 min - 2 min.
        assertEquals(480, db.sumDurations(p, ActivityFilter.ACT_FILTER_BREAST, today, ""));
        assertEquals(0, db.countRecords(p, ActivityFilter.ACT_FILTER_BOTTLE, today, ""));
        ContentValues food = new ContentValues();
        food.put("weight", 198.45);
        // A food record whose weight of 198.45 is summed by sumAmount.
        db.updateRecord(record(p, ActivityType.FOOD, now, 0, 0, BabyFeedDatabase.FLAG_DONE), food);
        assertEquals(198.45, db.sumAmount(p, ActivityFilter.ACT_FILTER_FOOD, today, ""), 1e-9);
        // With US units the volume comes in fl oz and the food amount in oz, as the main screen labels them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AppDependencies.KEY_US_UNITS, true).commit();
        // The database follows the new unit only once applySettings passes it the reloaded
        // settings.
        db.applySettings(new AppDependencies(RuntimeEnvironment.getApplication()));
        // 40 ml at 29.57353 ml per fl oz is about 1.3526 fl oz.
        assertEquals(40.0 / 29.57353, db.sumVolumes(p, ActivityFilter.ACT_FILTER_BREAST, today, ""), 1e-9);
        // 198.45 g at 28.35 g per oz is 7 oz.
        assertEquals(7.0, db.sumAmount(p, ActivityFilter.ACT_FILTER_FOOD, today, ""), 1e-3);

        // Three diapers: one WET and two BOTH. Filtering by BOTH counts 2, and getDiaperCount with
        // NONE counts all 3 regardless of tag.
        for (DiaperPottyTag t : new DiaperPottyTag[]{DiaperPottyTag.WET, DiaperPottyTag.BOTH, DiaperPottyTag.BOTH}) {
            ContentValues d = new ContentValues();
            d.put("person_id", p);
            d.put("type", ActivityType.DIAPER_CHANGE.ordinal());
            d.put("start", now);
            d.put("excretion", t.ordinal());
            db.insertRecord(d);
        }
        assertEquals(2, db.countByExcretion(p, ActivityFilter.ACT_FILTER_DIAPERS, today, "", DiaperPottyTag.BOTH.ordinal()));
        assertEquals(3, db.getDiaperCount(p, DiaperPottyTag.NONE, today, ""));
    }

    @Test
    public void periodFilter() {
        long p = child("Anna");
        // One one-hour sleep at 0, 3, 20 and 40 days ago. Today, the last 7 days, the last 30 days
        // and the whole time catch 1, 2, 3 and 4 of them.
        for (long daysAgo : new long[]{0, 3, 20, 40})
            record(p, ActivityType.SLEEPING, now - daysAgo * DAY, now - daysAgo * DAY + 3600_000, 0, BabyFeedDatabase.FLAG_DONE);
        ActivityFilter sleep = ActivityFilter.ACT_FILTER_SLEEPING;
        assertEquals(1, db.getTotalCount(p, sleep, ActivityFilter.ACT_FILTER_TODAY, ""));
        assertEquals(2, db.getTotalCount(p, sleep, ActivityFilter.ACT_FILTER_LAST7, ""));
        assertEquals(3, db.getTotalCount(p, sleep, ActivityFilter.ACT_FILTER_LAST30, ""));
        // With person 0, ALL and whole time, all four records are counted.
        assertEquals(4, db.getTotalCount(0, ActivityFilter.ACT_FILTER_ALL, ActivityFilter.ACT_FILTER_WHOLE_TIME, ""));
        // getTotalTime returns minutes: two one-hour sleeps give 120.
        assertEquals(2 * 60, db.getTotalTime(p, sleep, ActivityFilter.ACT_FILTER_LAST7, ""));
        Cursor c = db.getFilteredActivities(p, sleep, ActivityFilter.ACT_FILTER_LAST30, 0, "");
        assertEquals(3, c.getCount());
        c.close();
    }

    @Test
    public void anActiveRecordIsFoundAndClosed() {
        long p = child("Anna");
        assertFalse(db.hasActiveRecord(p, ActivityType.SLEEPING));
        // Running with end 0, so it is the active sleep; a breast feed is not active.
        long id = record(p, ActivityType.SLEEPING, now - 600_000, 0, 0, BabyFeedDatabase.FLAG_RUNNING);
        assertEquals(id, (long) db.getActiveRecord(p, ActivityType.SLEEPING).getAsLong("_id"));
        assertFalse(db.hasActiveRecord(p, ActivityType.BREAST_FEED));

        // A paused record still counts as active even though it has an end time.
        ContentValues paused = new ContentValues();
        paused.put("event_flag", BabyFeedDatabase.FLAG_PAUSED);
        paused.put("end", now);
        db.updateRecord(id, paused);
        assertTrue(db.hasActiveRecord(p, ActivityType.SLEEPING));

        // Only FLAG_DONE closes the record, after which getActiveRecord returns null.
        ContentValues closed = new ContentValues();
        closed.put("event_flag", BabyFeedDatabase.FLAG_DONE);
        db.updateRecord(id, closed);
        assertFalse(db.hasActiveRecord(p, ActivityType.SLEEPING));
        assertNull(db.getActiveRecord(p, ActivityType.SLEEPING));
    }

    @Test
    public void remindersPerPerson() {
        long anna = child("Anna");
        long ben = child("Ben");
        // Inserted later-first, but the cursor lists the reminder one hour ahead first, so
        // reminders come ordered by time.
        long later = reminder(anna, now + 2 * 3600_000);
        long sooner = reminder(anna, now + 3600_000);
        reminder(ben, now + 60_000);

        Cursor c = db.getRemindersForPerson(anna);
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals(sooner, c.getLong(c.getColumnIndexOrThrow("_id")));
        c.close();
        // reminder() leaves out enabled, yet it reads back true.
        assertTrue(db.getReminder(later).getAsBoolean("enabled"));

        // Deleting Anna removes her reminders, and Ben's single reminder is all that remains.
        db.deletePerson(anna);
        assertNull(db.getReminder(later));
        assertEquals(1, db.getReminderCursor().getCount());
    }

    private long reminder(long person, long at) {
        ContentValues v = new ContentValues();
        v.put("person_id", person);
        v.put("act_type", ActivityType.BOTTLE_FEED.ordinal());
        v.put("datetime", at);
        return db.insertReminder(v);
    }

    @Test
    public void filterTypesAreSavedAndReadBack() {
        long p = child("Anna");
        // The order given, NOTE before BREAST_FEED, must survive the save and the parse.
        ArrayList<ActivityType> shown = new ArrayList<>(Arrays.asList(ActivityType.NOTE, ActivityType.BREAST_FEED));
        db.saveFilterTypes(p, DisplayUtils.joinFilterTypes(shown));
        assertEquals(shown, DisplayUtils.parseFilterTypes(db.getFilterTypesCursor(p), false));

        // An empty list falls back to the default types, in their order.
        db.saveFilterTypes(p, "");
        ArrayList<ActivityType> types = DisplayUtils.parseFilterTypes(db.getFilterTypesCursor(p), false);
        // The fallback list has 11 types, with HEALTH at index 4.
        assertEquals(11, types.size());
        assertEquals(ActivityType.HEALTH, types.get(4));
    }
}
