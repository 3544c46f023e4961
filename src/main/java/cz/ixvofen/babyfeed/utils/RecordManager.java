package cz.ixvofen.babyfeed.utils;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import data.BabyFeedDatabase;
import model.Record;
import types.ActivityFilter;
import types.ActivityType;

/**
 * The records the service keeps: a queued record is stored at once as running
 * (event_flag BabyFeedDatabase.FLAG_RUNNING), a pause toggles it to FLAG_PAUSED and back, and a
 * stop (remove, archive) stores it as done (FLAG_DONE). While paused, the record's end holds the
 * moment it was paused and pause the paused time before that; resuming adds the time since to pause.
 * Each change of an active record updates the ongoing notifications and sends the action-state event.
 */
public class RecordManager {
    private static RecordManager instance;

    private final Context appContext;
    private final BabyFeedDatabase database;
    private SyncManager syncManager;

    private RecordManager(Context appContext) {
        this.appContext = appContext;
        this.database = BabyFeedDatabase.getInstance(appContext);
    }

    public static synchronized RecordManager getInstance(Context context) {
        if (instance == null) instance = new RecordManager(context.getApplicationContext());
        return instance;
    }

    public void setSyncManager(SyncManager syncManager) {
        this.syncManager = syncManager;
    }

    /** Stores a finished record (an add). */
    public void save(Record record) {
        record.eventFlag = BabyFeedDatabase.FLAG_DONE;
        record.recordId = database.insertRecord(values(record));
        EventDispatcher.getInstance(appContext).dispatch(EventDispatcher.getInstance(appContext).createActionChangeEvent());
    }

    /** Starts the record: stored as running from its start (now when it has none); its id is set on it. */
    public void queue(Record record) {
        if (record.start <= 0) record.start = System.currentTimeMillis();
        record.eventFlag = BabyFeedDatabase.FLAG_RUNNING;
        ContentValues v = values(record);
        v.put("end", record.start);
        record.recordId = database.insertRecord(v);
        stateChanged();
    }

    /**
     * Stops the record with the values the stop dialog gave it and its end (now when it has none).
     * The start stays the stored one; a paused record's pause counts up to the end.
     */
    public void remove(Record record) {
        ContentValues active = findActive(record);
        if (active == null) return;
        long end = record.end > 0 ? record.end : System.currentTimeMillis();
        ContentValues v = values(record);
        v.put("start", active.getAsLong("start"));
        v.put("end", end);
        v.put("pause", pauseUntil(active, end));
        v.put("event_flag", BabyFeedDatabase.FLAG_DONE);
        database.updateRecord(active.getAsLong("_id"), v);
        stopped(active);
    }

    /** The stop was taken back: the record keeps the dialog's values and runs on (resumed when paused). */
    public void restore(Record record) {
        ContentValues active = findActive(record);
        if (active == null) return;
        long now = System.currentTimeMillis();
        ContentValues v = values(record);
        v.put("start", active.getAsLong("start"));
        v.put("end", active.getAsLong("end"));
        v.put("pause", pauseUntil(active, now));
        v.put("event_flag", BabyFeedDatabase.FLAG_RUNNING);
        database.updateRecord(active.getAsLong("_id"), v);
        stateChanged();
    }

    /** Stops the record now with its stored values. */
    public void archive(Record record) {
        ContentValues active = findActive(record);
        if (active == null) return;
        long now = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        v.put("end", now);
        v.put("pause", pauseUntil(active, now));
        v.put("event_flag", BabyFeedDatabase.FLAG_DONE);
        database.updateRecord(active.getAsLong("_id"), v);
        stopped(active);
    }

    /** Pauses the person's running record of the type, or resumes it when paused. */
    public void togglePause(long personId, ActivityType type) {
        ContentValues active = database.getActiveRecord(personId, type);
        if (active == null) return;
        long now = System.currentTimeMillis();
        ContentValues v = new ContentValues();
        if (active.getAsInteger("event_flag") == BabyFeedDatabase.FLAG_RUNNING) {
            v.put("end", now);
            v.put("event_flag", BabyFeedDatabase.FLAG_PAUSED);
        } else {
            v.put("pause", pauseUntil(active, now));
            v.put("event_flag", BabyFeedDatabase.FLAG_RUNNING);
        }
        database.updateRecord(active.getAsLong("_id"), v);
        stateChanged();
    }

    public void delete(long recordId) {
        ContentValues row = database.getRecordValues(recordId);
        database.deleteRecord(recordId);
        if (row != null) stopped(row);
    }

    /**
     * Sets the record's type to the activity filter's type, the value into the tag column of the
     * sub-filter's type (breast, excretion or note_flag) and the comment as its note.
     */
    public void update(long recordId, ActivityFilter activityFilter, ActivityFilter activitySubFilter, int activityValue, String comment) {
        ContentValues v = new ContentValues();
        if (activityFilter.ordinal() > ActivityFilter.ACT_FILTER_ALL.ordinal() && activityFilter.ordinal() <= ActivityFilter.ACT_FILTER_NOTE.ordinal())
            v.put("type", activityFilter.ordinal());
        switch (activitySubFilter) {
            case ACT_FILTER_BREAST:
            case ACT_FILTER_PUMPING:
                v.put("breast", activityValue);
                break;
            case ACT_FILTER_DIAPERS:
            case ACT_FILTER_POTTY:
                v.put("excretion", activityValue);
                break;
            default:
                v.put("note_flag", activityValue);
        }
        v.put("note", comment);
        database.updateRecord(recordId, v);
        stateChanged();
    }

    /** The person's active record of the type (_id, type, event_flag, start, end, pause, ...), or null. */
    public ContentValues getValues(long personId, ActivityType type) {
        return database.getActiveRecord(personId, type);
    }

    public boolean hasRecord(long personId, ActivityType type) {
        return database.hasActiveRecord(personId, type);
    }

    /** True when the person has an active record of any type. */
    public boolean hasRecords(long personId) {
        for (ActivityType type : ActivityType.values()) {
            if (database.hasActiveRecord(personId, type)) return true;
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------

    /** The stored active record the given one stands for: by its id, else the person's of its type. */
    private ContentValues findActive(Record record) {
        ContentValues v = record.recordId > 0 ? database.getRecordValues(record.recordId) : null;
        if (v != null && isActive(v)) return v;
        return database.getActiveRecord(record.personId, record.getType());
    }

    private static boolean isActive(ContentValues v) {
        int flag = v.getAsInteger("event_flag");
        return flag == BabyFeedDatabase.FLAG_RUNNING || flag == BabyFeedDatabase.FLAG_PAUSED;
    }

    /** The paused time up to the moment: a paused record adds the time since it was paused. */
    private static long pauseUntil(ContentValues active, long moment) {
        long pause = active.getAsLong("pause");
        if (active.getAsInteger("event_flag") == BabyFeedDatabase.FLAG_PAUSED && moment > active.getAsLong("end"))
            pause += moment - active.getAsLong("end");
        return pause;
    }

    private static ContentValues values(Record r) {
        ContentValues v = new ContentValues();
        v.put("person_id", r.personId);
        v.put("type", r.getType().ordinal());
        v.put("start", r.start);
        v.put("end", r.end);
        v.put("pause", r.pause);
        v.put("event_flag", r.eventFlag);
        v.put("breast", r.breast.ordinal());
        v.put("excretion", r.excretion.ordinal());
        v.put("note_flag", r.noteFlag);
        v.put("volume", r.volume);
        v.put("weight", r.weight);
        v.put("varReal", r.temperature);
        v.put("height", r.height);
        v.put("head", r.head);
        v.put("varInt", r.kcal);
        v.put("note", r.note == null ? "" : r.note);
        return v;
    }

    /** The record is no longer active: its person's ongoing notifications are posted anew. */
    private void stopped(ContentValues row) {
        ArrayList<Long> persons = new ArrayList<>();
        persons.add(row.getAsLong("person_id"));
        NotificationsManager.getInstance(appContext).cancelNotificationsForPersons(persons);
        stateChanged();
    }

    private void stateChanged() {
        if (syncManager != null) syncManager.refresh();
        EventDispatcher.getInstance(appContext).dispatch(EventDispatcher.getInstance(appContext).createActionStateEvent());
    }
}
