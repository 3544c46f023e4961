/*
 * A long-running service that fronts the app's record, reminder, notification and sync singletons.
 * Bound clients get the instance through ServiceBinder and call methods that mostly pass straight
 * through to those managers. onCreate must run before any call, because it fetches every
 * collaborator and links the sync manager into the record manager. Start commands carry an int
 * under "Command" that either enables sync or pauses or resumes one person's record.
 */
package cz.ixvofen.babyfeed;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import cz.ixvofen.babyfeed.utils.EventDispatcher;
import cz.ixvofen.babyfeed.utils.NotificationsManager;
import cz.ixvofen.babyfeed.utils.RecordManager;
import cz.ixvofen.babyfeed.utils.ReminderManager;
import cz.ixvofen.babyfeed.utils.SyncManager;

import types.ActivityFilter;
import types.ActivityType;

import model.Record;
import model.ReminderForm;

import data.BabyFeedDatabase;

import java.util.ArrayList;

public class MainService extends Service {

	// Binder given to clients
	private final IBinder binder = new ServiceBinder();

	private BabyFeedDatabase database;
	private NotificationsManager notifications;
	private RecordManager recordManager;
	private EventDispatcher eventDispatcher;
	private ReminderManager reminderManager;
	private SyncManager syncManager;

	// Binder handed to bound clients, gives direct access to this service.
	public class ServiceBinder extends Binder {
		/**
		 * Package-private, so only classes in this package can reach the service through the
		 * binder.
		 */
		MainService getService() {
			return MainService.this;
		}
	}

	private void startSync() {
		syncManager.setEnabled(true);
	}

	public void clearNotifications() {
		notifications.cancelAll();
	}

	public void saveRecord(Record record) {
		recordManager.save(record);
	}

	public void scheduleReminder(ReminderForm form) {
		reminderManager.addReminder(form);
	}

	public void setSyncEnabled(boolean enabled) {
		syncManager.setEnabled(enabled);
	}

	public void deleteRecord(long recordId) {
		recordManager.delete(recordId);
	}

	public void updateRecord(long recordId, ActivityFilter activityFilter, ActivityFilter activitySubFilter, int activityValue, String comment) {
		recordManager.update(recordId, activityFilter, activitySubFilter, activityValue, comment);
	}

	/**
	 * Reminders are cancelled before the person is deleted, then that person's notifications and
	 * sticky notification are cleared, and listeners are told last.
	 */
	public void deletePerson(long personId) {
		reminderManager.cancelReminders(personId);
		database.deletePerson(personId);
		ArrayList<Long> personIds = new ArrayList<Long>();
		personIds.add(personId);
		notifications.cancelNotificationsForPersons(personIds);
		notifications.cancelStickyNotification(personId);
		// broadcast that the person was removed
		Intent intent = eventDispatcher.createChildrenChangeEvent();
		// Listeners read the removed person's id from bc_extra_child_id.
		intent.putExtra("bc_extra_child_id", personId);
		eventDispatcher.dispatch(intent);
	}

	public void cancelReminder(long reminderId) {
		reminderManager.cancelReminder(reminderId);
	}

	public ContentValues getActiveRecord(long personId, ActivityType type) {
		return recordManager.getValues(personId, type);
	}

	public boolean hasRecords(long personId) {
		return recordManager.hasRecords(personId);
	}

	public boolean hasRecord(long personId, ActivityType type) {
		return recordManager.hasRecord(personId, type);
	}

	public void queueRecord(Record record) {
		recordManager.queue(record);
	}

	public void removeRecord(Record record) {
		recordManager.remove(record);
	}

	public void pauseRecord(long personId, ActivityType type) {
		recordManager.togglePause(personId, type);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		// The database uses the application context; the other managers are obtained from this
		// service.
		database = BabyFeedDatabase.getInstance(BabyFeedApp.getContext());
		eventDispatcher = EventDispatcher.getInstance(this);
		reminderManager = ReminderManager.getInstance(this);
		notifications = NotificationsManager.getInstance(this);
		recordManager = RecordManager.getInstance(this);
		syncManager = SyncManager.getInstance(this);
		// The record manager gets the sync manager before sync is switched on.
		recordManager.setSyncManager(syncManager);
		startSync();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Both commands share the key "Command", so onStartCommand reads either through SYNC_CMD_KEY;
	 * 1 means sync, 2 means pause or resume, and a missing value reads as 0 and does nothing.
	 */
	static final String PAUSE_RESUME_CMD_KEY = "Command";
	static final int PAUSE_RESUME_CMD_VALUE = 2;

    static final String SYNC_CMD_KEY = "Command";
    static final int SYNC_CMD_VALUE = 1;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent != null) {
            int command = intent.getIntExtra(SYNC_CMD_KEY, 0);
            switch (command) {
                case SYNC_CMD_VALUE: {
                    syncManager.setEnabled(true);
                    break;
                }
                case PAUSE_RESUME_CMD_VALUE: {
                    long personId = intent.getLongExtra("PERSON_ID",-1L);
                    int actionType = intent.getIntExtra("ACTION_TYPE", -1);
                    // Both extras must be present and non-negative; actionType is an ordinal into
                    // ActivityType, so 0 selects its first constant.
                    if(personId >= 0 && actionType >= 0) {
                        ActivityType type = ActivityType.values()[actionType];
                        pauseRecord(personId, type);
                    }
                    break;
                }
            }
        }

        // START_STICKY lets the system recreate the service after it is killed, with a null intent
        // that the check above skips.
        return START_STICKY;
    }

    public void restoreRecord(Record record) {
		recordManager.restore(record);
	}

	public void archiveRecord(Record record) {
		recordManager.archive(record);
	}

	public void updateReminder(ReminderForm form) {
		reminderManager.updateReminder(form);
	}
}
