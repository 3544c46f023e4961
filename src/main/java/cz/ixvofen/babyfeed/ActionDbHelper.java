/*
 * Keeps a log of timed care actions in one SQLite table and answers counts, totals and lookups
 * over it. A single helper, created through getInstance, opens a writable database once and keeps
 * it in a static field that every insert, update, delete and query uses. Read queries pick a time
 * window through getStartTimeByPeriodFilter and getEndTimeByPeriodFilter, which compare against
 * each row's start only. Weight and volume pass through USUnits conversions on the way in and out
 * whenever the static US-unit flag is set, so callers always work in the unit chosen by that flag.
 */
package cz.ixvofen.babyfeed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import cz.ixvofen.babyfeed.globalenums.ActionFilter;
import cz.ixvofen.babyfeed.globalenums.ActionType;
import cz.ixvofen.babyfeed.globalenums.DiaperChangeType;
import cz.ixvofen.babyfeed.globalenums.FeedBreast;
import cz.ixvofen.babyfeed.utils.USUnits;

import java.util.Calendar;
import java.util.TimeZone;

public class ActionDbHelper extends SQLiteOpenHelper implements BaseColumns {
	public static final String TABLE_ACTIONS = "Actions";
	public static final String ACTION_CHILD_NAME = "child_name";
	public static final String ACTION_TYPE = "type";
	public static final String ACTION_START = "start";
	public static final String ACTION_END = "end";
	public static final String ACTION_BREAST = "breast";
	public static final String ACTION_WEIGHT = "weight";
	public static final String ACTION_VOLUME = "volume";
	public static final String ACTION_DIAPER = "diaper";
	public static final String ACTION_NOTE = "note";
	private static final String INT_TYPE = " INTEGER";
	private static final String REAL_TYPE = " REAL";
	private static final String TXT_TYPE = " TEXT";
	/**
	 * Enum columns (type, breast, diaper) hold Java ordinals, so reordering those enum constants
	 * would change the meaning of rows already stored.
	 */
	private static final String SQL_CREATE_TABLE_ACTIONS = "CREATE TABLE " + TABLE_ACTIONS + " ("
			+ _ID + INT_TYPE + " PRIMARY KEY," 
			+ ACTION_CHILD_NAME + TXT_TYPE + ","
			+ ACTION_TYPE + INT_TYPE  + ","
			+ ACTION_START + INT_TYPE  + ","
			+ ACTION_END + INT_TYPE  + ","
			+ ACTION_BREAST + INT_TYPE  + ","
			+ ACTION_WEIGHT + REAL_TYPE  + ","
			+ ACTION_VOLUME + REAL_TYPE  + ","
			+ ACTION_DIAPER + INT_TYPE  + ","
			+ ACTION_NOTE + TXT_TYPE         
			+ " )";
	private static final String SQL_DELETE_TABLE =
			"DROP TABLE IF EXISTS " + TABLE_ACTIONS;
	private static final String SQL_DELETE_ALL_ENTRIES = "DELETE FROM " + TABLE_ACTIONS;
    private static final String DATABASE_NAME = "Actions.db";
    private static final int DATABASE_VERSION = 1;
    /**
     * 86,400,000 ms; the product fits in int before widening to long, and it is used both to step
     * back whole days and to extend a custom end date by one day.
     */
    private static final long millisInDay = 1000*60*60*24;
    /**
     * Static, so the connection opened by the first instance is what every method of every
     * instance reads and writes.
     */
    private static SQLiteDatabase db = null;
    private static ActionDbHelper instance = null;
    /**
     * Static as well: setUsUnit changes conversion for all later inserts, updates and reads, not
     * just for one instance.
     */
    private static Boolean m_usUnit = false;
    /**
     * Both custom bounds stay 0 until set and are read only when the period filter is
     * ACT_FILTER_CUSTOM.
     */
    private static long customStartTime = 0;
    private static long customEndTime = 0;
    
	@Override
	protected void finalize() throws Throwable {
		Close();
		super.finalize();
	}

	/**
	 * The Context of the first call builds the single instance; contexts passed on later calls are
	 * ignored.
	 */
	public static ActionDbHelper getInstance(Context context) {
		if (instance == null)
			instance = new ActionDbHelper(context);
		return instance;
	}
    
    private ActionDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // getWritableDatabase creates the file on first use, which runs onCreate and builds the
        // table before any query.
        Open();
    }

    private void Close() {
    	db.close();
    }
    
    private void Open() {
    	db = this.getWritableDatabase();
    }
    
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_TABLE_ACTIONS);
    }
    
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    
    public void setUsUnit(Boolean usUnit) {
    	m_usUnit = usUnit;
    }
    
    public Boolean isUsUnit() {
    	return m_usUnit;
    }
    
    /**
     * Inserts 1200 sample rows: 100 passes of 12 inserts, each pass shifted 5000 ms further back,
     * e.g. pass i=2 uses t = now - 10000; the small offsets are milliseconds, so all rows fall
     * within a few minutes.
     */
    public void devInitDB() {
        long time = System.currentTimeMillis();
        for (int i = 0; i < 100; i++) {
        	long t = time-i*5000;
        	insert("Baby A", ActionType.BREAST_FEED, 0+t, 48+t, FeedBreast.RIGHT, 2880, 50, DiaperChangeType.NONE);
        	insert("Baby A", ActionType.BREAST_FEED, 100+t, 150+t, FeedBreast.BOTH, 2835, 20, DiaperChangeType.NONE);
        	insert("Baby B", ActionType.BOTTLE_FEED, 200+t, 240+t, FeedBreast.NONE, 0, 220, DiaperChangeType.NONE);
        	insert("Baby B", ActionType.PUMPING, 300+t, 330+t, FeedBreast.LEFT, 0, 100, DiaperChangeType.NONE);
        	insert("Baby B", ActionType.DIAPER_CHANGE, 400+t, 400+t, FeedBreast.NONE, 0, 0, DiaperChangeType.WET);
        	insert("Baby B", ActionType.DIAPER_CHANGE, 500+t, 400+t, FeedBreast.NONE, 0, 0, DiaperChangeType.POOPED);
        	
        	insert("Baby A", ActionType.BREAST_FEED, 1000+t, 1060+t, FeedBreast.RIGHT, 2880, 50, DiaperChangeType.NONE);
        	insert("Baby A", ActionType.BREAST_FEED, 1100+t, 1150+t, FeedBreast.BOTH, 2835, 20, DiaperChangeType.NONE);
        	insert("Baby B", ActionType.BOTTLE_FEED, 1200+t, 1240+t, FeedBreast.NONE, 0, 220, DiaperChangeType.NONE);
        	insert("Baby B", ActionType.PUMPING, 1300+t, 1330+t, FeedBreast.LEFT, 0, 100, DiaperChangeType.NONE);
        	insert("Baby B", ActionType.DIAPER_CHANGE, 1400+t, 400+t, FeedBreast.NONE, 0, 0, DiaperChangeType.WET);
        	insert("Baby B", ActionType.DIAPER_CHANGE, 1500+t, 400+t, FeedBreast.NONE, 0, 0, DiaperChangeType.POOPED);
        }      
    }
    
    /**
     * Adds 12 sample rows, each one minute after the start of some day; diaper rows get end 0,
     * which getSumTime skips.
     */
    public void addEntriesToDB() {
    	insert("Baby B", ActionType.BREAST_FEED, getUnixTimeOfTodayStart()+60000, getUnixTimeOfTodayStart()+60000+50000, FeedBreast.RIGHT, 2880, 50, DiaperChangeType.NONE);
    	insert("Baby B", ActionType.BREAST_FEED, getUnixTimeOfDayStartXDaysAgo(2)+60000, getUnixTimeOfDayStartXDaysAgo(2)+60000+40000, FeedBreast.BOTH, 2835, 20, DiaperChangeType.NONE);
    	insert("Baby B", ActionType.BOTTLE_FEED, getUnixTimeOfDayStartXDaysAgo(3)+60000, getUnixTimeOfDayStartXDaysAgo(3)+60000+30000, FeedBreast.NONE, 0, 220, DiaperChangeType.NONE);
    	insert("Baby B", ActionType.PUMPING, getUnixTimeOfDayStartXDaysAgo(4)+60000, getUnixTimeOfDayStartXDaysAgo(4)+60000+20000, FeedBreast.LEFT, 0, 100, DiaperChangeType.NONE);
    	insert("Baby B", ActionType.DIAPER_CHANGE, getUnixTimeOfDayStartXDaysAgo(5)+60000, 0, FeedBreast.NONE, 0, 0, DiaperChangeType.WET);
    	insert("Baby B", ActionType.DIAPER_CHANGE, getUnixTimeOfDayStartXDaysAgo(6)+60000, 0, FeedBreast.NONE, 0, 0, DiaperChangeType.POOPED);
     	insert("Baby A", ActionType.BREAST_FEED, getUnixTimeOfDayStartXDaysAgo(7)+60000, getUnixTimeOfDayStartXDaysAgo(7)+60000+10000, FeedBreast.RIGHT, 2880, 50, DiaperChangeType.NONE);
    	insert("Baby A", ActionType.BREAST_FEED, getUnixTimeOfDayStartXDaysAgo(8)+60000, getUnixTimeOfDayStartXDaysAgo(8)+60000+9000, FeedBreast.BOTH, 2835, 20, DiaperChangeType.NONE);
    	insert("Baby B", ActionType.BOTTLE_FEED, getUnixTimeOfDayStartXDaysAgo(9)+60000, getUnixTimeOfDayStartXDaysAgo(9)+60000+8000, FeedBreast.NONE, 0, 220, DiaperChangeType.NONE);
    	insert("Baby B", ActionType.PUMPING, getUnixTimeOfDayStartXDaysAgo(29)+60000, getUnixTimeOfDayStartXDaysAgo(29)+60000+7000, FeedBreast.LEFT, 0, 100, DiaperChangeType.NONE);
    	insert("Baby B", ActionType.DIAPER_CHANGE, getUnixTimeOfDayStartXDaysAgo(30)+60000, 0, FeedBreast.NONE, 0, 0, DiaperChangeType.WET);
    	insert("Baby B", ActionType.DIAPER_CHANGE, getUnixTimeOfDayStartXDaysAgo(31)+60000, 0, FeedBreast.NONE, 0, 0, DiaperChangeType.POOPED);
    }
    
    /**
     * Removes every row but keeps the table, so later inserts work without re-creating it.
     */
    public void clearDB() {
    	db.execSQL(SQL_DELETE_ALL_ENTRIES);
    }
    
    /**
     * Returns the row id from SQLiteDatabase.insert, which is -1 when the insert fails; weight and
     * volume are converted before storing only when the US flag is set.
     */
    public long insert(String childName, ActionType type, long start, long end, FeedBreast breast, double weight, double volume, DiaperChangeType diaper) {
        ContentValues values = new ContentValues();
        values.put(ACTION_CHILD_NAME, childName);
        values.put(ACTION_TYPE, type.ordinal());
        values.put(ACTION_START, start);
        values.put(ACTION_END, end);
        values.put(ACTION_BREAST, breast.ordinal());
        values.put(ACTION_DIAPER, diaper.ordinal());
        if (isUsUnit()) {
        	weight = USUnits.oz2g(weight); 
        	volume = USUnits.oz2ml(volume);
        }
        values.put(ACTION_WEIGHT, weight);
        values.put(ACTION_VOLUME, volume);
        return db.insert(TABLE_ACTIONS, null, values);
    }
    
    /**
     * Runs seven separate UPDATE statements, one per column, each converting its own value; the
     * action type is never changed here, and a missing id makes every statement match nothing.
     */
    public void update(long id, String childName, long start, long end, FeedBreast breast, double weight, double volume, DiaperChangeType diaper) {
    	updateChildName(id, childName);
    	updateStartDate(id, start);
    	updateEndDate(id, end);
    	updateBreast(id, breast);
    	updateWeight(id, weight);
    	updateVolume(id, volume);
    	updateDiaper(id, diaper);
    }
    
    public void delete(long id) {
        String[] strId = {Long.toString(id)};
        db.delete(TABLE_ACTIONS, _ID + "=?", strId);
    }
    
    /**
     * Returns null when no row has this id; otherwise copies every column except _id, converting
     * weight and volume back with g2oz/ml2oz when the US flag is set, so values match what insert
     * was given.
     */
    public ContentValues getActionById(long id) {
    	ContentValues values = null; 
    	// The id is a long turned into text, so concatenating it into the SQL cannot add other
    	// clauses.
    	String sql = "SELECT * FROM " + TABLE_ACTIONS + " WHERE " + _ID + " = " + Long.toString(id);
    	Cursor cursor = db.rawQuery(sql, null);
    	if (cursor.getCount() != 0) {
    		cursor.moveToFirst();
            values = new ContentValues();
            values.put(ACTION_CHILD_NAME, cursor.getString(cursor.getColumnIndex(ACTION_CHILD_NAME))  );
            values.put(ACTION_TYPE, cursor.getInt( cursor.getColumnIndex(ACTION_TYPE)));
            values.put(ACTION_START, cursor.getLong(cursor.getColumnIndex(ACTION_START)));
            values.put(ACTION_END, cursor.getLong(cursor.getColumnIndex(ACTION_END)));
            values.put(ACTION_BREAST, cursor.getInt(cursor.getColumnIndex(ACTION_BREAST)));
            values.put(ACTION_DIAPER, cursor.getInt(cursor.getColumnIndex(ACTION_DIAPER)));
    		double w = cursor.getDouble(cursor.getColumnIndex(ACTION_WEIGHT));
    		double v = cursor.getDouble(cursor.getColumnIndex(ACTION_VOLUME));
            if (isUsUnit()) {
            	w = USUnits.g2oz(w);
            	v = USUnits.ml2oz(v);
            }
            values.put(ACTION_WEIGHT, w);
            values.put(ACTION_VOLUME, v);
    	}
    	cursor.close();
    	return values;
    }
    
    public void updateChildName(long id, String childName) {
        ContentValues values = new ContentValues();
        values.put(ACTION_CHILD_NAME, childName);
        String[] strId = {Long.toString(id)};
        db.update(TABLE_ACTIONS, values, _ID + "=?", strId);
    }

    public void updateStartDate(long id, long start) {
        ContentValues values = new ContentValues();
        values.put(ACTION_START, start);
        String[] strId = {Long.toString(id)};
        db.update(TABLE_ACTIONS, values, _ID + "=?", strId);
    }

    public void updateEndDate(long id, long end) {
        ContentValues values = new ContentValues();
        values.put(ACTION_END, end);
        String[] strId = {Long.toString(id)};
        db.update(TABLE_ACTIONS, values, _ID + "=?", strId);
    }

    public void updateBreast(long id, FeedBreast breast) {
        ContentValues values = new ContentValues();
        values.put(ACTION_BREAST, breast.ordinal());
        String[] strId = {Long.toString(id)};
        db.update(TABLE_ACTIONS, values, _ID + "=?", strId);
    }

    public void updateWeight(long id, double weight) {
        ContentValues values = new ContentValues();
        // Converts only when the US flag is set, mirroring insert so stored values share one unit.
        values.put(ACTION_WEIGHT, (isUsUnit() ? USUnits.oz2g(weight) : weight)); 
        String[] strId = {Long.toString(id)};
        db.update(TABLE_ACTIONS, values, _ID + "=?", strId);
    }

    public void updateVolume(long id, double volume) {
        ContentValues values = new ContentValues();
        values.put(ACTION_VOLUME, (isUsUnit() ? USUnits.oz2ml(volume) : volume));
        String[] strId = {Long.toString(id)};
        db.update(TABLE_ACTIONS, values, _ID + "=?", strId);
    }

    public void updateDiaper(long id, DiaperChangeType diaper) {
        ContentValues values = new ContentValues();
        values.put(ACTION_DIAPER, diaper.ordinal());
        String[] strId = {Long.toString(id)};
        db.update(TABLE_ACTIONS, values, _ID + "=?", strId);
    }
    
    /**
     * The caller owns the returned cursor and must close it; rows come newest start first, and
     * only start is tested against the window, so an action that began before the window but ended
     * inside it is left out.
     */
    public Cursor getActionsByFilter(ActionFilter actFilter, ActionFilter periodFilter) {
    	long start = getStartTimeByPeriodFilter(periodFilter);
    	long end = getEndTimeByPeriodFilter(periodFilter);
        String sql = "SELECT * FROM " + TABLE_ACTIONS + " WHERE " + ACTION_START + " >= " + start + " AND " + ACTION_START + " <= " + end;
        // Any filter other than ACT_FILTER_ALL adds a type match; a filter getActionType does not
        // map yields ActionType.NONE, so only rows of that type match.
        if (actFilter != ActionFilter.ACT_FILTER_ALL)
        	sql += " AND " + ACTION_TYPE + " = " + (getActionType(actFilter).ordinal());
        sql += " ORDER BY " + ACTION_START + " DESC";
        return db.rawQuery(sql, null);
    }

    /**
     * Scans all breast-feed rows from start 0 upward, newest first, and returns the breast of the
     * most recent one, or FeedBreast.NONE when there are none.
     */
    public FeedBreast getLastBreastFeedingType() {
    	long start = 0;
    	long end = getEndTimeByPeriodFilter(ActionFilter.ACT_FILTER_WHOLE_TIME);
        String sql = "SELECT * FROM " + TABLE_ACTIONS + " WHERE " + ACTION_START + " >= " + start + " AND " + ACTION_START + " <= " + end;
        sql += " AND " + ACTION_TYPE + " = " + ActionType.BREAST_FEED.ordinal();
        sql += " ORDER BY " + ACTION_START + " DESC";
    	Cursor cursor = db.rawQuery(sql, null);
    	FeedBreast breast;
    	if (cursor.getCount() == 0) {
    		breast = FeedBreast.NONE; 
    	} else {
    		cursor.moveToFirst();
    		// The stored ordinal is turned back into the enum by indexing values(), relying on the
    		// same ordering used when inserting.
    		breast = FeedBreast.values()[cursor.getInt(cursor.getColumnIndex(ACTION_BREAST))];
    	}
    	cursor.close();
    	return breast;
    }
    
    /**
     * Maps the four type filters to action types; every other filter value falls through to
     * ActionType.NONE.
     */
    private ActionType getActionType(ActionFilter af) {
    	ActionType at = ActionType.NONE;
    	switch (af) {
    	case ACT_FILTER_BREAST:
    		at = ActionType.BREAST_FEED;
    		break;
    	case ACT_FILTER_BOTTLE:
    		at = ActionType.BOTTLE_FEED;
    		break;
    	case ACT_FILTER_PUMPING:
    		at = ActionType.PUMPING;
    		break;
    	case ACT_FILTER_DIAPERS:
    		at = ActionType.DIAPER_CHANGE;
    		break;
    	}
    	return at;
    }
    
    /**
     * Filters not listed (such as whole time) leave the start at 0, so the window is open from the
     * beginning.
     */
    private long getStartTimeByPeriodFilter(ActionFilter periodFilter) {
    	long startTime = 0;
    	switch (periodFilter) {
    	case ACT_FILTER_TODAY:
    		startTime = getUnixTimeOfTodayStart();
    		break;
    	case ACT_FILTER_LAST7:
    		// With num-1 in getUnixTimeOfDayStartXDaysAgo, 7 gives the start of the day six days
    		// before today, so with today's end as the upper bound the window spans seven calendar
    		// days.
    		startTime = getUnixTimeOfDayStartXDaysAgo(7);
    		break;
    	case ACT_FILTER_LAST30:
    		startTime = getUnixTimeOfDayStartXDaysAgo(30);
    		break;
		case ACT_FILTER_CUSTOM:
			startTime = customStartTime;
			break;
    	}
    	return startTime;
    }

    private long getEndTimeByPeriodFilter(ActionFilter periodFilter) {
    	long endTime;
    	switch (periodFilter) {
    	case ACT_FILTER_CUSTOM:
    		// Adding a full day makes the custom end date inclusive: if customEndTime is a
    		// midnight, the bound becomes the next midnight, and because the query uses <=, an
    		// action starting exactly at that next midnight also counts.
    		endTime = customEndTime + millisInDay;
    		break;
    	case ACT_FILTER_WHOLE_TIME:
    		endTime = Long.MAX_VALUE;
    		break;
    	// Today, last 7, last 30 and any other filter end at 23:59:59.999 of today in the default
    	// time zone.
    	default:
    		endTime = getUnixTimeOfTodayEnd();
    	}
    	return endTime;
    }
    
    /**
     * Takes the current moment and overwrites the time-of-day fields, keeping today's date in the
     * device's default zone.
     */
    private static long getUnixTimeOfTodayEnd() {
    	Calendar c = Calendar.getInstance(TimeZone.getDefault());
    	c.setTimeInMillis(System.currentTimeMillis());
    	c.set(Calendar.HOUR_OF_DAY, 23);
    	c.set(Calendar.MINUTE, 59);
    	c.set(Calendar.SECOND, 59);
    	c.set(Calendar.MILLISECOND, 999);
		return c.getTimeInMillis();
	}

	private static long getUnixTimeOfTodayStart() {
    	Calendar c = Calendar.getInstance(TimeZone.getDefault());
    	c.setTimeInMillis(System.currentTimeMillis());
    	c.set(Calendar.HOUR_OF_DAY, 0);
    	c.set(Calendar.MINUTE, 0);
    	c.set(Calendar.SECOND, 0);
    	c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}
	
	/**
	 * num=1 returns today's start and num=2 yesterday's; the multiplication is done in long
	 * because millisInDay is long.
	 */
	private static Long getUnixTimeOfDayStartXDaysAgo(int num) {
		return ((getUnixTimeOfTodayStart() - (num-1)*millisInDay));
	}

	// r = rok, m = mesiac, d = den (m je od 1 - 12)
	public static long rmdToUnixTime(int r, int m, int d) {
		return rmdToUnixTime(r, m, d, 0, 0);
	}
	
	/**
	 * clear() wipes the current time first so unset fields do not carry over; m is turned into
	 * Calendar's zero-based month, e.g. m=1 becomes 0, and the result uses the default time zone.
	 */
	public static long rmdToUnixTime(int r, int m, int d, int hh, int mm) {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(Calendar.YEAR, r);
		c.set(Calendar.MONTH, m-1);
		c.set(Calendar.DATE, d);
		c.set(Calendar.HOUR_OF_DAY, hh);
		c.set(Calendar.MINUTE, mm);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	public void SetCustomStartTime(long time) {
		customStartTime = time;
	}

	public void SetCustomEndTime(long time) {
		customEndTime = time;
	}
	
	/**
	 * Counts matching rows by running the same query as getActionsByFilter, so it has the same
	 * window and type rules.
	 */
	public int getSum(ActionFilter actFilter, ActionFilter periodFilter) {
    	int sum;
    	Cursor c = getActionsByFilter(actFilter, periodFilter);
    	sum = c.getCount();
    	c.close();
		return sum;
	}

	/**
	 * Applies the same window and type rules in SQL and sums the stored volume; an aggregate query
	 * returns one row even when nothing matches, and the total is converted to the US unit when
	 * the flag is set.
	 */
	public double getSumVolume(ActionFilter actFilter, ActionFilter periodFilter) {
    	double sum = 0;
		long start = getStartTimeByPeriodFilter(periodFilter);
		long end = getEndTimeByPeriodFilter(periodFilter);
        String sql = "SELECT SUM(" + ACTION_VOLUME + ") FROM " + TABLE_ACTIONS + " WHERE " + ACTION_START + " >= " + start + " AND " + ACTION_START + " <= " + end;
        if (actFilter != ActionFilter.ACT_FILTER_ALL)
        	sql += " AND " + ACTION_TYPE + " = " + (getActionType(actFilter).ordinal());
    	Cursor cursor = db.rawQuery(sql, null);
	    if (cursor.moveToFirst())
	    	sum = cursor.getDouble(0);
		cursor.close();
	    return (isUsUnit() ? USUnits.ml2oz(sum) : sum);
	}

	/**
	 * Sums end minus start in milliseconds over matching rows and returns whole seconds, e.g. rows
	 * lasting 50000 ms and 40000 ms give 90; the cast to int is applied after dividing by 1000.
	 */
	public int getSumTime(ActionFilter actFilter, ActionFilter periodFilter) {
		long duration = 0;
    	Cursor c = getActionsByFilter(actFilter, periodFilter);
    	c.moveToFirst();
    	while(!c.isAfterLast()) {
    		long start = c.getLong(c.getColumnIndex(ActionDbHelper.ACTION_START));
    		long end = c.getLong(c.getColumnIndex(ActionDbHelper.ACTION_END));
    		// only entries with both start and end set count toward the total
    		if (start != 0 && end != 0)
    			duration += c.getLong(c.getColumnIndex(ActionDbHelper.ACTION_END)) - c.getLong(c.getColumnIndex(ActionDbHelper.ACTION_START));
        	c.moveToNext();
    	}
    	c.close();
		return (int) (duration/1000);
	}

	/**
	 * Only POOPED and WET are counted; any other diaper value returns 0 without querying.
	 */
	public int getSumOfDiapers(DiaperChangeType d, ActionFilter periodFilter) {
		int i = 0;
		if (d == DiaperChangeType.POOPED || d == DiaperChangeType.WET) {
			long start = getStartTimeByPeriodFilter(periodFilter);
			long end = getEndTimeByPeriodFilter(periodFilter);
	        String sql = "SELECT * FROM " + TABLE_ACTIONS + " WHERE " + ACTION_START + " >= " + start + " AND " + ACTION_START + " <= " + end;
	        // Matches both the diaper-change type and the diaper ordinal, so rows of other types
	        // with the same diaper value are not counted.
	        sql += " AND " + ACTION_TYPE + " = " + ActionType.DIAPER_CHANGE.ordinal() + " AND " + ACTION_DIAPER + " = " + d.ordinal();
		    Cursor c = db.rawQuery(sql, null);
	    	i = c.getCount();
			c.close();
		}
		return i;
	}
}
