/*
 * Routes app broadcasts to background work. An alarm or start action enables sync through
 * MainService on pre-26 devices, and a toggle action is forwarded to MainService as a pause
 * command. A backup event either runs or schedules a backup, or shows a reminder or error
 * notification, depending on its location and action. scheduleMainService sets up the recurring
 * trigger: a JobScheduler chain on SDK 26+, or a repeating alarm that calls back into this
 * receiver below that.
 */
package cz.ixvofen.babyfeed;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;

import cz.ixvofen.babyfeed.backuprestore.GoogleDriveBackupService;
import cz.ixvofen.babyfeed.backuprestore.GoogleDriveBackupWorker;
import cz.ixvofen.babyfeed.utils.NotificationsManager;

import debug.DebugLog;

import java.util.Calendar;

import events.BackupEvent;

import actions.BackupAction;

import backup.LocalBackup;

public class MainServiceStartReceiver extends BroadcastReceiver {
    
    @Override
    public void onReceive(Context context, Intent intent) {
        DebugLog.log(context, "SERVICE", "MainServiceStartReceiver", "onReceive1");
        if(intent != null) {
            DebugLog.log(context, "SERVICE", "MainServiceStartReceiver", "onReceive1.1");

            String action = intent.getAction();
            if(action != null) {
                DebugLog.log(context, "SERVICE", "MainServiceStartReceiver", "onReceive1.1.1");
                if(action.equals(MainServiceStartReceiver.MAIN_SERVICE_ACTION)) {
                    // Below SDK 26 the alarm set by scheduleMainService fires here and starts the
                    // service with the sync command.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        // on SDK 26+ the periodic job takes care of this
                        Intent startServiceIntent = new Intent(context, MainService.class);
                        startServiceIntent.putExtra(MainService.SYNC_CMD_KEY, MainService.SYNC_CMD_VALUE);
                        context.startService(startServiceIntent);
                    }
                }

                if(action.equals(MainServiceStartReceiver.RECORD_TOGGLE_ACTION)) {
                    // pause/resume a record
                    long personId = intent.getLongExtra(RECORD_PERSON_KEY, -1L);
                    int actionType = intent.getIntExtra(RECORD_ACTION_TYPE_KEY, -1);
                    // A missing person or action extra reads as -1 and the broadcast is dropped.
                    if(personId < 0 || actionType < 0) {
                        return;
                    }
                    Intent startServiceIntent = new Intent(context, MainService.class);
                    // The extras are forwarded under the same keys MainService reads for its pause
                    // command.
                    startServiceIntent.putExtra(MainService.PAUSE_RESUME_CMD_KEY, MainService.PAUSE_RESUME_CMD_VALUE);
                    startServiceIntent.putExtra(RECORD_PERSON_KEY, personId);
                    startServiceIntent.putExtra(RECORD_ACTION_TYPE_KEY, actionType);
                    context.startService(startServiceIntent);
                }

                if (action.equals("cz.ixvofen.backuprestore.BACKUPRESTORE_ACTION")) {
                    DebugLog.log(context, "SERVICE", "MainServiceStartReceiver", "onReceive1.1.1.1");

                    BackupEvent event = (BackupEvent)intent.getSerializableExtra("cz.ixvofen.backuprestore.EVENT_CONTENT");
                    // A backup broadcast without an event payload is ignored.
                    if(event == null) return;

                    DebugLog.log(context, "SERVICE", "MainServiceStartReceiver", "onReceive1.1.1.1.1");
                    switch (event.getLocation()) {
                        case GOOGLE_DRIVE: {
                            DebugLog.log(context, "SERVICE", "MainServiceStartReceiver", "Google Drive case");
                            if (event.getAction() == BackupAction.AUTO) {
                                DebugLog.log(context, "SERVICE", "MainServiceStartReceiver", "Google Drive case - auto");
                                Intent serviceIntent = new Intent(BabyFeedApp.getContext(), GoogleDriveBackupService.class);
                                serviceIntent.putExtra("cz.ixvofen.babyfeed.googledrivebackupservice.start_command", 1);
                                serviceIntent.putExtra("cz.ixvofen.babyfeed.googledrivebackupservice.email_account", event.getValue());

                                // From SDK 26 on, the backup is enqueued as a WorkManager job with
                                // no delay; below that, serviceIntent starts
                                // GoogleDriveBackupService directly with the start command and
                                // account, and that is the only place it is sent.
                                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                                    GoogleDriveBackupWorker.enqueueBackup(context.getApplicationContext(), event.getValue(), 0L);
                                } else {
                                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                        GoogleDriveBackupWorker.enqueueBackup(context.getApplicationContext(), event.getValue(), 0L);
                                    } else {
                                        context.getApplicationContext().startService(serviceIntent);
                                    }
                                }
                            }
                            if (event.getAction() == BackupAction.REMINDER_ONLY) {
                                DebugLog.log(context, "SERVICE", "MainServiceStartReceiver", "Google Drive case - reminder only");
                                NotificationsManager.getInstance(context).showBackupMessage(R.string.backup_title_google_drive);
                            }
                            if (event.getAction() == BackupAction.NO_CONTACTS_PERMISSION) {
                                DebugLog.log(context, "SERVICE", "MainServiceStartReceiver", "Google Drive case - no contacts permission");
                                NotificationsManager.getInstance(context).showGoogleDriveError(5, context.getString(R.string.missing_contact_permission));
                            }
                            break;
                        }

                        default: {
                            if (event.getAction() == BackupAction.AUTO) {
                                // Any other location runs a local backup inside onReceive; a
                                // non-zero return is treated as an error code and shown as a
                                // notification.
                                int backupError = new LocalBackup(context).runBackup(event.getLocation());
                                if (backupError != 0)
                                    NotificationsManager.getInstance(context).showBackupError(backupError);
                            }
                            if (event.getAction() == BackupAction.REMINDER_ONLY)
                                NotificationsManager.getInstance(context).showBackupMessage(R.string.backup_title_local);
                            break;
                        }
                    }
                }
            }
        } else {
            // Even without an intent, the receiver still starts the service for sync below SDK 26.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                Intent startServiceIntent = new Intent(context, MainService.class);
                startServiceIntent.putExtra(MainService.SYNC_CMD_KEY, MainService.SYNC_CMD_VALUE);
                context.startService(startServiceIntent);
            }
        }
    }

    /**
     * MAIN_SERVICE_ACTION is the action the repeating alarm sends back to this receiver.
     */
    private static final String MAIN_SERVICE_ACTION = "cz.ixvofen.babycare.MAINSRV";
	private static final String RECORD_TOGGLE_ACTION = "cz.ixvofen.babycare.TOGGLE_PAUSE";

    /**
     * These key strings match the ones MainService reads for the pause command.
     */
    private static final String RECORD_PERSON_KEY = "PERSON_ID";
    private static final String RECORD_ACTION_TYPE_KEY = "ACTION_TYPE";

    /**
     * Sets up the recurring sync trigger, choosing the mechanism by SDK level.
     */
    public static void scheduleMainService(Context context) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { // >= 8.0
            PeriodicJobService.schedulePeriodicJob(context);
        } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // periodically restart the main service through this receiver
            Intent intent = new Intent(context, MainServiceStartReceiver.class);
            intent.setAction(MAIN_SERVICE_ACTION);
            // FLAG_CANCEL_CURRENT replaces an earlier pending intent with the same request code 0,
            // so calling this again reschedules instead of adding a second alarm.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            Calendar date = Calendar.getInstance();
            date.add(Calendar.SECOND, 30);
            // The first trigger comes about 30 seconds from now, then roughly every minute; being
            // inexact, the system may shift the firings, and RTC_WAKEUP wakes the device for them.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, date.getTimeInMillis(), 1 * DateUtils.MINUTE_IN_MILLIS, alarmIntent);
        }
    }

}
