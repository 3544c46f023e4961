package data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.format.DateUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

import cz.ixvofen.babyfeed.utils.USUnits;
import model.Gender;
import types.ActivityFilter;
import types.ActivityType;
import types.DiaperPottyTag;

/**
 * The app's SQLite store: persons (children), their records of every activity type, reminders,
 * and each person's list of shown activity types (persons.events).
 *
 * Records: type is an ActivityType ordinal, breast an ActionTag ordinal, excretion a
 * DiaperPottyTag ordinal; start, end and pause are ms (pause is the paused time); event_flag is
 * FLAG_RUNNING or FLAG_PAUSED while the record is active. Weights are g for measures and for
 * food, volumes ml, lengths cm, temperatures (varReal) in Celsius; varInt holds food kcal.
 * Values are always stored in metric units; the unit flags below only tell screens how to show them.
 *
 * Filters: a person id of 0 means every person, a type filter of ACT_FILTER_ALL every type, an
 * empty note filter every note, and a tag of 0 or less every tag.
 */
public class BabyFeedDatabase extends SQLiteOpenHelper {
    public static final String DATABASE_NAME = "babyfeed.db";
    public static final int DATABASE_VERSION = 1;

    public static final int FLAG_DONE = 0;
    public static final int FLAG_RUNNING = 2;
    public static final int FLAG_PAUSED = 3;

    private static final String ACTIVE = " AND event_flag IN (" + FLAG_RUNNING + "," + FLAG_PAUSED + ")";
    private static final String NOT_ACTIVE = " AND event_flag NOT IN (" + FLAG_RUNNING + "," + FLAG_PAUSED + ")";

    private static BabyFeedDatabase instance;

    private final Context appContext;
    private int newVersionCount = 0;
    private boolean usVolume, usWeight, usLength, fahrenheit;

    private BabyFeedDatabase(Context appContext) {
        super(appContext, DATABASE_NAME, null, DATABASE_VERSION);
        this.appContext = appContext;
        applySettings(new AppDependencies(appContext));
    }

    public static synchronized BabyFeedDatabase getInstance(Context context) {
        if (instance == null) instance = new BabyFeedDatabase(context.getApplicationContext());
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE persons (_id INTEGER PRIMARY KEY AUTOINCREMENT, enabled INTEGER NOT NULL DEFAULT 1,"
                + " name TEXT, birthdate INTEGER DEFAULT 0, expected_birthdate INTEGER DEFAULT 0,"
                + " gender INTEGER DEFAULT 0, weight REAL DEFAULT 0, height REAL DEFAULT 0, color INTEGER DEFAULT 0,"
                + " events TEXT)");
        db.execSQL("CREATE TABLE records (_id INTEGER PRIMARY KEY AUTOINCREMENT, person_id INTEGER NOT NULL,"
                + " type INTEGER NOT NULL, start INTEGER DEFAULT 0, \"end\" INTEGER DEFAULT 0, pause INTEGER DEFAULT 0,"
                + " event_flag INTEGER DEFAULT 0, breast INTEGER DEFAULT 0, excretion INTEGER DEFAULT 0,"
                + " note_flag INTEGER DEFAULT 0, volume REAL DEFAULT 0, weight REAL DEFAULT 0, height REAL DEFAULT 0,"
                + " head REAL DEFAULT 0, varReal REAL DEFAULT 0, varInt INTEGER DEFAULT 0, note TEXT DEFAULT '')");
        db.execSQL("CREATE INDEX records_person_type ON records (person_id, type, start)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, person_id INTEGER NOT NULL,"
                + " enabled INTEGER DEFAULT 1, act_type INTEGER DEFAULT 0, act_tag INTEGER DEFAULT 0,"
                + " repeat INTEGER DEFAULT 0, datetime INTEGER DEFAULT 0, timeref INTEGER DEFAULT 0,"
                + " repeats INTEGER DEFAULT 0, repeat_interval INTEGER DEFAULT 0, reminder_unit INTEGER DEFAULT 0,"
                + " reminder_interval INTEGER DEFAULT 0, reminder INTEGER DEFAULT 0, note TEXT DEFAULT '')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        newVersionCount = newVersion - oldVersion;
    }

    /** How many schema versions the database moved up when it was opened (0 on a fresh install). */
    public int getNewVersionCount() {
        getWritableDatabase();
        return newVersionCount;
    }

    public File getDatabaseFile() {
        return appContext.getDatabasePath(DATABASE_NAME);
    }

    // ---------------------------------------------------------------- units

    /** Takes the unit settings, which decide how screens show the stored metric values. */
    public void applySettings(AppDependencies settings) {
        usVolume = usWeight = usLength = settings.isImperial();
        fahrenheit = settings.isFahrenheit();
    }

    /** True when volumes are shown in US units. */
    public boolean isVolumeImperial() {
        return usVolume;
    }

    /** True when weights are shown in US units. */
    public boolean isWeightImperial() {
        return usWeight;
    }

    /** True when lengths are shown in US units. */
    public boolean isHeightImperial() {
        return usLength;
    }

    public boolean isTemperatureFahrenheit() {
        return fahrenheit;
    }

    /** Temperatures are stored in Celsius, so none needs converting to Celsius first. */
    public boolean needsTemperatureConversion() {
        return false;
    }

    // ---------------------------------------------------------------- persons

    public long insertChild(String name, long birthdate, long expectedBirthdate, Gender gender, double weight,
                            double height, int color, String events) {
        ContentValues v = childValues(name, birthdate, expectedBirthdate, gender, weight, height, color, events);
        v.put("enabled", 1);
        return getWritableDatabase().insert("persons", null, v);
    }

    public void updateChild(boolean enabled, long id, String name, long birthdate, long expectedBirthdate,
                            Gender gender, double weight, double height, int color, String events) {
        ContentValues v = childValues(name, birthdate, expectedBirthdate, gender, weight, height, color, events);
        v.put("enabled", enabled ? 1 : 0);
        getWritableDatabase().update("persons", v, "_id=?", args(id));
    }

    private static ContentValues childValues(String name, long birthdate, long expectedBirthdate, Gender gender,
                                             double weight, double height, int color, String events) {
        ContentValues v = new ContentValues();
        v.put("name", name);
        v.put("birthdate", birthdate);
        v.put("expected_birthdate", expectedBirthdate);
        v.put("gender", gender.ordinal());
        v.put("weight", weight);
        v.put("height", height);
        v.put("color", color);
        v.put("events", events);
        return v;
    }

    /** The person, its records and its reminders. */
    public void deletePerson(long id) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete("records", "person_id=?", args(id));
            db.delete("reminders", "person_id=?", args(id));
            db.delete("persons", "_id=?", args(id));
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Every person, enabled or not. */
    public Cursor getChildrenCursor() {
        return getReadableDatabase().rawQuery("SELECT * FROM persons ORDER BY _id", null);
    }

    /** The enabled persons, in the order the main screen cycles through them. */
    public Cursor getPersonsCursor() {
        return getReadableDatabase().rawQuery("SELECT * FROM persons WHERE enabled=1 ORDER BY _id", null);
    }

    public int getPersonCount() {
        Cursor c = getPersonsCursor();
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The first enabled person's id, or 0 without one. */
    public long getFirstPersonId() {
        return longValue("SELECT _id FROM persons WHERE enabled=1 ORDER BY _id LIMIT 1");
    }

    public boolean personExists(long id) {
        return getPersonRow(id) != null;
    }

    /** The person's row, or null. */
    public ContentValues getPersonRow(long id) {
        return row("SELECT * FROM persons WHERE _id=?", args(id));
    }

    /** The person's row, enabled as a Boolean, or null. */
    public ContentValues getChildValues(long id) {
        ContentValues v = getPersonRow(id);
        if (v != null) v.put("enabled", v.getAsInteger("enabled") != 0);
        return v;
    }

    /** The person's shown activity types (column "events", a list of ActivityType ordinals). */
    public Cursor getFilterTypesCursor(long personId) {
        return getReadableDatabase().rawQuery("SELECT events FROM persons WHERE _id=?", args(personId));
    }

    public void saveFilterTypes(long personId, String types) {
        ContentValues v = new ContentValues();
        v.put("events", types);
        getWritableDatabase().update("persons", v, "_id=?", args(personId));
    }

    // ---------------------------------------------------------------- records

    public long insertRecord(ContentValues values) {
        return getWritableDatabase().insert("records", null, values);
    }

    public void updateRecord(long recordId, ContentValues values) {
        getWritableDatabase().update("records", values, "_id=?", args(recordId));
    }

    public void deleteRecord(long recordId) {
        getWritableDatabase().delete("records", "_id=?", args(recordId));
    }

    public Cursor getAllRecordsCursor() {
        return getReadableDatabase().rawQuery("SELECT * FROM records ORDER BY start DESC", null);
    }

    public Cursor getRecordCursorById(long recordId) {
        return getReadableDatabase().rawQuery("SELECT * FROM records WHERE _id=?", args(recordId));
    }

    /** The person's records of the type, latest first. */
    public Cursor getRecordCursorByType(long personId, ActivityType type) {
        return getReadableDatabase().rawQuery(
                "SELECT * FROM records WHERE person_id=? AND type=? ORDER BY start DESC, _id DESC",
                args(personId, type.ordinal()));
    }

    /** The record's row, or null. */
    public ContentValues getRecordValues(long recordId) {
        return row("SELECT * FROM records WHERE _id=?", args(recordId));
    }

    /** The person's running or paused record of the type (the latest one), or null. */
    public ContentValues getActiveRecord(long personId, ActivityType type) {
        return row("SELECT * FROM records WHERE person_id=? AND type=?" + ACTIVE + " ORDER BY start DESC LIMIT 1",
                args(personId, type.ordinal()));
    }

    public boolean hasActiveRecord(long personId, ActivityType type) {
        return getActiveRecord(personId, type) != null;
    }

    /** Today's bottle volume of one bottle type for the person. */
    public Double getBottleCounter(long personId, int bottleType) {
        Filter f = new Filter(personId, ActivityFilter.ACT_FILTER_BOTTLE, ActivityFilter.ACT_FILTER_TODAY, "");
        f.and("note_flag=?", bottleType);
        return doubleQuery("SUM(volume)", f);
    }

    /** The records that match, oldest first, for the export. */
    public Cursor getFilteredActivities(long personId, ActivityFilter activity, ActivityFilter period, int tag, String note) {
        Filter f = new Filter(personId, activity, period, note).tag(activity, tag);
        return getReadableDatabase().rawQuery("SELECT * FROM records WHERE " + f.where + " ORDER BY start",
                f.args.toArray(new String[0]));
    }

    // ---------------------------------------------------------------- totals (main screen)

    public long countRecords(long personId, ActivityFilter type, ActivityFilter period, String note) {
        return longQuery("COUNT(*)", new Filter(personId, type, period, note));
    }

    /** In fl oz with US units, else in ml. */
    public double sumVolumes(long personId, ActivityFilter type, ActivityFilter period, String note) {
        double ml = doubleQuery("SUM(volume)", new Filter(personId, type, period, note));
        return usVolume ? USUnits.ml2oz(ml) : ml;
    }

    /** Seconds of the finished records, less their pauses. */
    public long sumDurations(long personId, ActivityFilter type, ActivityFilter period, String note) {
        return durationMs(new Filter(personId, type, period, note)) / DateUtils.SECOND_IN_MILLIS;
    }

    public long countByExcretion(long personId, ActivityFilter type, ActivityFilter period, String note, int excretion) {
        Filter f = new Filter(personId, type, period, note);
        f.and("excretion=?", excretion);
        return longQuery("COUNT(*)", f);
    }

    /** The food amount (weight column), in oz with US units, else in g. */
    public double sumAmount(long personId, ActivityFilter type, ActivityFilter period, String note) {
        double g = doubleQuery("SUM(weight)", new Filter(personId, type, period, note));
        return usWeight ? USUnits.g2oz(g) : g;
    }

    public int sumCalories(long personId, ActivityFilter type, ActivityFilter period, String note) {
        return (int) longQuery("SUM(varInt)", new Filter(personId, type, period, note));
    }

    // ---------------------------------------------------------------- statistics

    public int getTotalCount(long personId, ActivityFilter type, ActivityFilter period, String note) {
        return getTotalCountForTag(personId, type, period, note, -1);
    }

    public int getTotalCountForTag(long personId, ActivityFilter type, ActivityFilter period, String note, int tag) {
        return (int) longQuery("COUNT(*)", new Filter(personId, type, period, note).tag(type, tag));
    }

    /** Minutes of the finished records, less their pauses. */
    public int getTotalTime(long personId, ActivityFilter type, ActivityFilter period, String note) {
        return getTotalTimeForTag(personId, type, period, note, -1);
    }

    public int getTotalTimeForTag(long personId, ActivityFilter type, ActivityFilter period, String note, int tag) {
        return (int) (durationMs(new Filter(personId, type, period, note).tag(type, tag)) / DateUtils.MINUTE_IN_MILLIS);
    }

    public double getTotalVolume(long personId, ActivityFilter type, ActivityFilter period, String note) {
        return getTotalVolumeForTag(personId, type, period, note, -1);
    }

    public double getTotalVolumeForTag(long personId, ActivityFilter type, ActivityFilter period, String note, int tag) {
        return doubleQuery("SUM(volume)", new Filter(personId, type, period, note).tag(type, tag));
    }

    public double getTotalWeight(long personId, ActivityFilter type, ActivityFilter period, String note) {
        return getTotalWeightForTag(personId, type, period, note, -1);
    }

    public double getTotalWeightForTag(long personId, ActivityFilter type, ActivityFilter period, String note, int tag) {
        return doubleQuery("SUM(weight)", new Filter(personId, type, period, note).tag(type, tag));
    }

    public int getTotalVarint(long personId, ActivityFilter type, ActivityFilter period, String note) {
        return getTotalVarintForTag(personId, type, period, note, -1);
    }

    public int getTotalVarintForTag(long personId, ActivityFilter type, ActivityFilter period, String note, int tag) {
        return (int) longQuery("SUM(varInt)", new Filter(personId, type, period, note).tag(type, tag));
    }

    public double getMinTemperature(long personId, ActivityFilter type, ActivityFilter period, String note, int tag) {
        return doubleQuery("MIN(varReal)", new Filter(personId, type, period, note).tag(type, tag));
    }

    public double getMaxTemperature(long personId, ActivityFilter type, ActivityFilter period, String note, int tag) {
        return doubleQuery("MAX(varReal)", new Filter(personId, type, period, note).tag(type, tag));
    }

    /** Diaper changes with that content; NONE counts them all. */
    public int getDiaperCount(long personId, DiaperPottyTag tag, ActivityFilter period, String note) {
        return getTotalCountForTag(personId, ActivityFilter.ACT_FILTER_DIAPERS, period, note, tag.ordinal());
    }

    public int getPottyCount(long personId, DiaperPottyTag tag, ActivityFilter period, String note) {
        return getTotalCountForTag(personId, ActivityFilter.ACT_FILTER_POTTY, period, note, tag.ordinal());
    }

    // ---------------------------------------------------------------- reminders

    public long insertReminder(ContentValues values) {
        return getWritableDatabase().insert("reminders", null, values);
    }

    public void updateReminder(long id, ContentValues values) {
        getWritableDatabase().update("reminders", values, "_id=?", args(id));
    }

    public void deleteReminder(long id) {
        getWritableDatabase().delete("reminders", "_id=?", args(id));
    }

    public Cursor getReminderCursor() {
        return getReadableDatabase().rawQuery("SELECT * FROM reminders ORDER BY _id", null);
    }

    /** The person's reminders, the next one first. */
    public Cursor getRemindersForPerson(long personId) {
        return getReadableDatabase().rawQuery(
                "SELECT * FROM reminders WHERE person_id=? ORDER BY datetime, _id", args(personId));
    }

    /** The reminder's row, enabled and repeat as Booleans, or null. */
    public ContentValues getReminder(long id) {
        ContentValues v = row("SELECT * FROM reminders WHERE _id=?", args(id));
        if (v != null) {
            v.put("enabled", v.getAsInteger("enabled") != 0);
            v.put("repeat", v.getAsInteger("repeat") != 0);
        }
        return v;
    }

    // ---------------------------------------------------------------- helpers

    /** A WHERE clause over records with its arguments. */
    private static class Filter {
        String where = "1";
        final ArrayList<String> args = new ArrayList<>();

        Filter(long personId, ActivityFilter type, ActivityFilter period, String note) {
            if (personId > 0) and("person_id=?", personId);
            int t = type.ordinal();
            if (t > ActivityFilter.ACT_FILTER_ALL.ordinal() && t <= ActivityFilter.ACT_FILTER_NOTE.ordinal())
                and("type=?", t);
            long[] range = periodRange(period);
            if (range != null) {
                and("start>=?", range[0]);
                and("start<?", range[1]);
            }
            if (note != null && !note.isEmpty()) and("note LIKE ?", "%" + note + "%");
        }

        Filter and(String condition, Object arg) {
            where += " AND " + condition;
            args.add(String.valueOf(arg));
            return this;
        }

        /** The tag lives in breast (breast, pumping), excretion (diapers, potty) or note_flag. */
        Filter tag(ActivityFilter type, int tag) {
            if (tag <= 0 || type == ActivityFilter.ACT_FILTER_ALL) return this;
            switch (type) {
                case ACT_FILTER_BREAST:
                case ACT_FILTER_PUMPING:
                    return and("breast=?", tag);
                case ACT_FILTER_DIAPERS:
                case ACT_FILTER_POTTY:
                    return and("excretion=?", tag);
                default:
                    return and("note_flag=?", tag);
            }
        }
    }

    /** [from, to) in ms for TODAY, LAST7 and LAST30 (whole days up to today); null for no limit. */
    static long[] periodRange(ActivityFilter period) {
        int days;
        switch (period) {
            case ACT_FILTER_TODAY: days = 1; break;
            case ACT_FILTER_LAST7: days = 7; break;
            case ACT_FILTER_LAST30: days = 30; break;
            default: return null;
        }
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        c.add(Calendar.DATE, 1);
        long to = c.getTimeInMillis();
        c.add(Calendar.DATE, -days);
        return new long[]{c.getTimeInMillis(), to};
    }

    private long durationMs(Filter f) {
        f.where += NOT_ACTIVE + " AND \"end\">start";
        return longQuery("SUM(\"end\" - start - pause)", f);
    }

    private long longQuery(String expression, Filter f) {
        return longValue("SELECT " + expression + " FROM records WHERE " + f.where, f.args.toArray(new String[0]));
    }

    private double doubleQuery(String expression, Filter f) {
        Cursor c = getReadableDatabase().rawQuery("SELECT " + expression + " FROM records WHERE " + f.where,
                f.args.toArray(new String[0]));
        double d = c.moveToFirst() ? c.getDouble(0) : 0;
        c.close();
        return d;
    }

    private long longValue(String sql, String... args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        long n = c.moveToFirst() ? c.getLong(0) : 0;
        c.close();
        return n;
    }

    /** The first row as typed values (Long, Double, String), or null without one. */
    private ContentValues row(String sql, String[] args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        ContentValues v = null;
        if (c.moveToFirst()) {
            v = new ContentValues();
            for (int i = 0; i < c.getColumnCount(); i++) {
                String name = c.getColumnName(i);
                switch (c.getType(i)) {
                    case Cursor.FIELD_TYPE_INTEGER: v.put(name, c.getLong(i)); break;
                    case Cursor.FIELD_TYPE_FLOAT: v.put(name, c.getDouble(i)); break;
                    case Cursor.FIELD_TYPE_NULL: v.putNull(name); break;
                    default: v.put(name, c.getString(i));
                }
            }
        }
        c.close();
        return v;
    }

    private static String[] args(Object... values) {
        String[] a = new String[values.length];
        for (int i = 0; i < values.length; i++) a[i] = String.valueOf(values[i]);
        return a;
    }
}
