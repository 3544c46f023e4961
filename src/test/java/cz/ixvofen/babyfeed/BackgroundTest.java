/*
 * Runs MainService, its notifications, the reminder alarms and the periodic job inside
 * Robolectric. The service is created once per test and reached through its binder. Records go in
 * through queueRecord, and notification clicks come back as service commands that the test passes
 * on by hand. Time moves forward by idling the main looper, which also fires alarms and delivers
 * broadcasts. Each test starts from reset singletons, so the database and the managers are bound
 * to that test's application.
 */
package cz.ixvofen.babyfeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import cz.ixvofen.babyfeed.utils.ReminderScheduler;
import cz.ixvofen.babyfeed.utils.SyncManager;
import data.BabyFeedDatabase;
import data.ReminderBroadcastReceiver;
import types.ReminderAction;
import types.ReminderUnit;
import types.RepeatUnit;
import types.TimeReference;
import model.ActionRecord;
import model.Gender;
import model.ReminderForm;
import types.ActionEvent;
import types.ActionTag;
import types.ActivityType;

/**
 * The bound service's records and their notifications, the reminder alarm, the periodic job. The
 * app's classes are instrumented so that they read Robolectric's clock, which the tests move on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"cz.ixvofen.babyfeed"})
public class BackgroundTest {
    // One minute in milliseconds, the clock's unit.
    private static final long MINUTE = 60_000L;

    private final Application app = RuntimeEnvironment.getApplication();
    private NotificationManager notificationManager;
    private BabyFeedDatabase database;
    private ServiceController<MainService> controller;
    private MainService service;

    @Before
    public void setUp() {
        // Aligns Robolectric's clock with the wall clock, so times read from either one agree.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        AppHost.resetSingletons();
        notificationManager = app.getSystemService(NotificationManager.class);
        database = BabyFeedDatabase.getInstance(app);
        controller = Robolectric.buildService(MainService.class).create();
        // The test keeps both the controller, to deliver start commands and destroy the service,
        // and the service object itself, for direct calls.
        service = ((MainService.ServiceBinder) controller.get().onBind(new Intent(app, MainService.class))).getService();
    }

    /** The service's events, as a screen's receiver gets them. */
    private List<Intent> listen() {
        // The receiver adds to this list, and broadcasts reach it only after the main looper is
        // idled.
        List<Intent> events = new ArrayList<>();
        new ReminderBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }.register(app);
        return events;
    }

    private View shown(Notification notification) {
        // Inflates the notification's remote layout into real views, so its texts, icons and click
        // handlers can be checked.
        return notification.contentView.apply(app, new FrameLayout(app));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void breastFeedRunsIsPausedFromItsNotificationAndIsSavedWithItsDuration() {
        long anna = database.insertChild("Anna", 0, 0, Gender.values()[0], 0, 0, 1, "");
        ActionRecord start = new ActionRecord();
        start.event = ActionEvent.ADT_BREAST_FEED_START;
        start.personId = anna;
        start.breast = ActionTag.LEFT;
        start.start = ShadowSystem.currentTimeMillis() - 10 * MINUTE;
        service.queueRecord(start);

        assertTrue(service.hasRecord(anna, ActivityType.BREAST_FEED));
        // Records being timed are looked up by person and type; the returned values carry the
        // state flag in event_flag.
        assertEquals(BabyFeedDatabase.FLAG_RUNNING, (int) service.getActiveRecord(anna, ActivityType.BREAST_FEED).getAsInteger("event_flag"));
        // Ongoing notifications are keyed by the person's id as the tag, with a number per type:
        // 33 for this breast feed, 36 for sleeping and 37 for activities in the tests below.
        Notification ongoing = shadowOf(notificationManager).getNotification(Long.toString(anna), 33);
        assertEquals("babyfeed_channel_sticky", ongoing.getChannelId());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        View view = shown(ongoing);
        assertEquals("Anna - Breast feed", text(view, R.id.title));
        assertEquals(R.drawable.ic_pause, shadowOf(((ImageView) view.findViewById(R.id.pause_icon)).getDrawable()).getCreatedFromResId());

        // A tap on the pause area broadcasts TOGGLE_PAUSE; the receiver hands it to the service,
        // which tells the main screen.
        List<Intent> events = listen();
        view.findViewById(R.id.pause_area).performClick();
        ShadowLooper.idleMainLooper();
        Intent command = shadowOf(app).getNextStartedService();
        assertEquals(MainService.class.getName(), command.getComponent().getClassName());
        // Robolectric only records the started service intent, so the test delivers it to the
        // running service by hand.
        controller.withIntent(command).startCommand(0, 1);

        ContentValues paused = service.getActiveRecord(anna, ActivityType.BREAST_FEED);
        assertEquals(BabyFeedDatabase.FLAG_PAUSED, (int) paused.getAsInteger("event_flag"));
        ShadowLooper.idleMainLooper();
        assertTrue(events.get(0).hasCategory("cz.ixvofen.babycare.MAINSRV_CAT_ACTIVITIES_STATE"));
        view = shown(shadowOf(notificationManager).getNotification(Long.toString(anna), 33));
        assertEquals(R.drawable.ic_cont, shadowOf(((ImageView) view.findViewById(R.id.pause_icon)).getDrawable()).getCreatedFromResId());

        // Five paused minutes later the feed is stopped: it is stored as done, 10 minutes long.
        ShadowLooper.idleMainLooper(5, TimeUnit.MINUTES);
        ActionRecord stop = new ActionRecord();
        stop.event = ActionEvent.ADT_BREAST_FEED_STOP;
        stop.personId = anna;
        // The stop names the paused record by its row id.
        stop.recordId = paused.getAsLong("_id");
        stop.breast = ActionTag.BOTH;
        stop.end = ShadowSystem.currentTimeMillis();
        service.removeRecord(stop);

        assertFalse(service.hasRecords(anna));
        assertNull(shadowOf(notificationManager).getNotification(Long.toString(anna), 33));
        ContentValues saved = database.getRecordValues(stop.recordId);
        assertEquals(BabyFeedDatabase.FLAG_DONE, (int) saved.getAsInteger("event_flag"));
        assertEquals(ActionTag.BOTH.ordinal(), (int) saved.getAsInteger("breast"));
        assertEquals(5 * MINUTE, (long) saved.getAsLong("pause"));
        // The feed started 10 minutes back, was paused at once and was stopped 5 paused minutes
        // later. End minus start is 15 minutes; minus the 5-minute pause this leaves 10.
        assertEquals(10 * MINUTE, saved.getAsLong("end") - saved.getAsLong("start") - saved.getAsLong("pause"));
    }

    @Test
    public void dueReminderFiresItsAlarmPostsItsNotificationAndMovesOn() {
        long ben = database.insertChild("Ben", 0, 0, Gender.values()[0], 0, 0, 2, "");
        ReminderScheduler.scheduleChildNotifications(app, ben);
        // With auto-schedule on, an alarm fires when the looper is idled past its trigger time.
        ShadowAlarmManager.setAutoSchedule(true);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ReminderForm form = new ReminderForm();
        form.action = ReminderAction.RCFT_ADD;
        form.enabled = true;
        form.personId = ben;
        form.activityType = ActivityType.BOTTLE_FEED;
        // With activity tag 1 the bottle is reminded as formula, as the notification title below
        // shows.
        form.activityTag = 1;
        form.repeat = true;
        form.timeReference = TimeReference.SINCE_LAST_START;
        form.repeatUnit = RepeatUnit.HOURS;
        form.repeatInterval = 2;
        form.reminderUnit = ReminderUnit.MINUTES;
        long at = ShadowSystem.currentTimeMillis() + MINUTE;
        // The reminder is due one minute from now; idling two minutes passes its trigger time.
        form.datetime = form.reminderTime = at;
        form.note = "Next bottle";
        service.scheduleReminder(form);

        assertEquals(at, alarms.peekNextScheduledAlarm().triggerAtTime);
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);

        // Reminder notifications are keyed by the reminder's id, which the form holds after
        // scheduling, with the number 16.
        Notification reminder = shadowOf(notificationManager).getNotification(Long.toString(form.id), 16);
        assertNotNull(reminder);
        View view = shown(reminder);
        assertEquals("Ben - Formula", text(view, R.id.notification_reminder_title));
        assertEquals("Next bottle", text(view, R.id.notification_reminder_text));
        // Its tap opens the main screen with the reminded bottle for Ben.
        Intent tap = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(MainActivity2.class.getName(), tap.getComponent().getClassName());
        assertEquals(1, tap.getIntExtra("SOURCE", 0));
        assertEquals(ben, tap.getLongExtra("PERSON_ID", -1));
        // The tap carries SOURCE 1, the child and the reminded type's ordinal, so the main screen
        // can open that action.
        assertEquals(ActivityType.BOTTLE_FEED.ordinal(), tap.getIntExtra("ACTION_TYPE", -1));

        // The repeat moves it on by two hours, with its alarm; Ben's launcher notification shows it
        // and its reminder area opens Ben's reminders.
        long next = at + 120 * MINUTE;
        assertEquals(next, (long) database.getReminder(form.id).getAsLong("datetime"));
        assertEquals(next, alarms.peekNextScheduledAlarm().triggerAtTime);
        // The child's launcher notification uses the number 17 and shows the next reminder's note
        // at the end of its reminder line.
        View launcher = shown(shadowOf(notificationManager).getNotification(Long.toString(ben), 17));
        assertEquals("Ben", text(launcher, R.id.personName));
        assertTrue(text(launcher, R.id.reminder_text).endsWith("Next bottle"));
        launcher.findViewById(R.id.reminder_info).performClick();
        Intent reminders = shadowOf(app).getNextStartedActivity();
        assertEquals(RemindersActivity.class.getName(), reminders.getComponent().getClassName());
        assertEquals(ben, reminders.getLongExtra("PERSON_ID", -1));
    }

    @Test
    public void eachChildsNotificationsReachThatChild() {
        long pavla = database.insertChild("Pavla", 0, 0, Gender.values()[0], 0, 0, 1, "");
        long ruben = database.insertChild("Ruben", 0, 0, Gender.values()[0], 0, 0, 2, "");
        long[] persons = {pavla, ruben};
        ActionEvent[] starts = {ActionEvent.ADT_SLEEPING_START, ActionEvent.ADT_ACTIVITY_START};
        ActivityType[] types = {ActivityType.SLEEPING, ActivityType.ACTIVITIES};
        for (int i = 0; i < 2; i++) {
            ReminderScheduler.scheduleChildNotifications(app, persons[i]);
            ActionRecord start = new ActionRecord();
            start.event = starts[i];
            start.personId = persons[i];
            service.queueRecord(start);
        }
        // Both children's notifications are posted in one pass, within one millisecond.
        SyncManager.getInstance(app).refresh();
        Notification[] ongoing = {shadowOf(notificationManager).getNotification(Long.toString(pavla), 36),
                shadowOf(notificationManager).getNotification(Long.toString(ruben), 37)};
        Notification[] launchers = {shadowOf(notificationManager).getNotification(Long.toString(pavla), 17),
                shadowOf(notificationManager).getNotification(Long.toString(ruben), 17)};

        for (int i = 0; i < 2; i++) {
            Intent tap = shadowOf(ongoing[i].contentIntent).getSavedIntent();
            assertEquals(persons[i], tap.getLongExtra("PERSON_ID", -1));
            assertEquals(types[i].ordinal(), tap.getIntExtra("ACTION_TYPE", -1));

            shown(ongoing[i]).findViewById(R.id.pause_area).performClick();
            ShadowLooper.idleMainLooper();
            // Each pause click starts the service with its own intent, and only that child's
            // record changes: the second child stays running until its own turn.
            controller.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 1);
            assertEquals(BabyFeedDatabase.FLAG_PAUSED, (int) service.getActiveRecord(persons[i], types[i]).getAsInteger("event_flag"));
            assertEquals(i == 0 ? BabyFeedDatabase.FLAG_RUNNING : BabyFeedDatabase.FLAG_PAUSED,
                    (int) service.getActiveRecord(ruben, ActivityType.ACTIVITIES).getAsInteger("event_flag"));

            // The launcher's reminder area, its compact first icon and its expanded icons.
            shown(launchers[i]).findViewById(R.id.reminder_info).performClick();
            // getNextStartedActivity takes the intent off the queue, so each check reads the
            // intent of the click just made.
            assertEquals(persons[i], shadowOf(app).getNextStartedActivity().getLongExtra("PERSON_ID", -1));
            shown(launchers[i]).findViewById(R.id.act1).performClick();
            assertEquals(persons[i], shadowOf(app).getNextStartedActivity().getLongExtra("PERSON_ID", -1));
            // The expanded layout's first icon also carries a type, the breast feed; the compact
            // one is only checked for the child.
            launchers[i].bigContentView.apply(app, new FrameLayout(app)).findViewById(R.id.act1).performClick();
            Intent expanded = shadowOf(app).getNextStartedActivity();
            assertEquals(persons[i], expanded.getLongExtra("PERSON_ID", -1));
            assertEquals(ActivityType.BREAST_FEED.ordinal(), expanded.getIntExtra("ACTION_TYPE", -1));
        }
    }

    @Test
    public void stopTakenBackResumesThePausedRecordAndOneShotsAreStoredDone() {
        long dan = database.insertChild("Dan", 0, 0, Gender.values()[0], 0, 0, 4, "");
        ActionRecord start = new ActionRecord();
        start.event = ActionEvent.ADT_SLEEPING_START;
        start.personId = dan;
        service.queueRecord(start);
        // The sleep is paused at once; the three minutes idled next count as pause time.
        service.pauseRecord(dan, ActivityType.SLEEPING);
        ShadowLooper.idleMainLooper(3, TimeUnit.MINUTES);

        ActionRecord stop = new ActionRecord();
        stop.event = ActionEvent.ADT_SLEEPING_STOP;
        stop.personId = dan;
        stop.restorable = true;
        stop.note = "woke up briefly";
        // A restorable stop taken back resumes the paused record: it runs again, keeps the 3
        // minutes of pause and takes the stop's note.
        service.restoreRecord(stop);
        ContentValues running = service.getActiveRecord(dan, ActivityType.SLEEPING);
        assertEquals(BabyFeedDatabase.FLAG_RUNNING, (int) running.getAsInteger("event_flag"));
        assertEquals(3 * MINUTE, (long) running.getAsLong("pause"));
        assertEquals("woke up briefly", running.getAsString("note"));
        assertEquals(R.drawable.ic_pause, shadowOf(((ImageView) shown(shadowOf(notificationManager)
                .getNotification(Long.toString(dan), 36)).findViewById(R.id.pause_icon)).getDrawable()).getCreatedFromResId());

        // The main screen queues and removes a diaper change in one step.
        ActionRecord diaper = new ActionRecord();
        diaper.event = ActionEvent.ADT_DIAPER_CHANGE;
        diaper.personId = dan;
        diaper.excretion = types.DiaperPottyTag.WET;
        diaper.start = diaper.end = ShadowSystem.currentTimeMillis();
        service.queueRecord(diaper);
        // queueRecord followed directly by removeRecord stores a one-shot as done; afterwards it
        // is no longer an active record, and the store counts one wet change.
        service.removeRecord(diaper);
        assertFalse(service.hasRecord(dan, ActivityType.DIAPER_CHANGE));
        assertEquals(1, database.getDiaperCount(dan, types.DiaperPottyTag.WET, types.ActivityFilter.ACT_FILTER_WHOLE_TIME, ""));
        // Only one notification is left, so the one-shot diaper posted none of its own next to the
        // running sleep's.
        assertEquals(1, shadowOf(notificationManager).size());
    }

    @Test
    public void deletedPersonTakesItsNotificationsAndRemindersAlong() {
        long eva = database.insertChild("Eva", 0, 0, Gender.values()[0], 0, 0, 5, "");
        // Eva is the hundredth child: her id is also the one that pumping runs under.
        database.getWritableDatabase().execSQL("UPDATE persons SET _id = 100 WHERE _id = ?", new Object[] {eva});
        eva = 100;
        ReminderScheduler.scheduleChildNotifications(app, eva);
        ActionRecord sleep = new ActionRecord();
        sleep.event = ActionEvent.ADT_SLEEPING_START;
        sleep.personId = eva;
        service.queueRecord(sleep);
        ReminderForm form = new ReminderForm();
        form.enabled = true;
        form.personId = eva;
        form.activityType = ActivityType.NOTE;
        form.timeReference = TimeReference.SINCE_LAST_START;
        form.repeatUnit = RepeatUnit.HOURS;
        form.reminderUnit = ReminderUnit.MINUTES;
        form.datetime = ShadowSystem.currentTimeMillis() + 30 * MINUTE;
        service.scheduleReminder(form);
        // Two notifications, the launcher and the running sleep, plus the reminder's single alarm.
        assertEquals(2, shadowOf(notificationManager).size());
        assertEquals(1, shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().size());

        List<Intent> events = listen();
        // Deleting the person clears its notifications, its alarm and its reminder row, and the
        // last broadcast tells the screens that the list of children changed.
        service.deletePerson(eva);
        ShadowLooper.idleMainLooper();
        assertEquals(0, shadowOf(notificationManager).size());
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().isEmpty());
        assertNull(database.getReminder(form.id));
        assertTrue(events.get(events.size() - 1).hasCategory("cz.ixvofen.babycare.MAINSRV_CAT_CHILDREN"));
    }

    @Test
    public void periodicJobRunsAndReschedulesItself() {
        MainServiceStartReceiver.scheduleMainService(app);
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        // The main service's job is scheduled with id 0 and a window of 55 to 65 seconds.
        JobInfo job = jobs.getPendingJob(0);
        assertEquals(PeriodicJobService.class.getName(), job.getService().getClassName());
        assertEquals(55_000, job.getMinLatencyMillis());
        assertEquals(65_000, job.getMaxExecutionDelayMillis());

        // A sleep runs while no service is about; the job brings its notification up again.
        long cleo = database.insertChild("Cleo", 0, 0, Gender.values()[0], 0, 0, 3, "");
        ActionRecord sleep = new ActionRecord();
        sleep.event = ActionEvent.ADT_SLEEPING_START;
        sleep.personId = cleo;
        service.queueRecord(sleep);
        // The service is destroyed and every notification and job is cleared; only the database
        // still knows about the running sleep.
        controller.destroy();
        notificationManager.cancelAll();
        jobs.cancelAll();

        PeriodicJobService jobService = Robolectric.buildService(PeriodicJobService.class).create().get();
        // onStartJob returns false, which means no work is left running, and the job has already
        // scheduled itself again under id 0.
        assertFalse(jobService.onStartJob(null));
        assertNotNull(jobs.getPendingJob(0));
        // The sleep's ongoing notification is posted again from the stored record.
        assertEquals("Cleo - Sleeping", text(shown(shadowOf(notificationManager).getNotification(Long.toString(cleo), 36)), R.id.title));
    }
}
