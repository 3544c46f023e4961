/*
 * Posts and cancels the app's notifications through the system NotificationManager: ongoing timers
 * for running activities, timed reminders, a per-person sticky launcher with quick-start buttons,
 * and one-off messages for rating, feedback and backup results. A single instance from getInstance
 * holds the application context and, on Android 8 and later, registers the three channels these
 * notifications use. Most notifications are keyed by a string tag (a person or reminder ID) plus a
 * numeric ID, so a cancel call must rebuild the same pair to remove one. The launcher RemoteViews
 * are cached per person in two static maps and reused until they age out or the theme changes.
 */
package cz.ixvofen.babyfeed.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import cz.ixvofen.babyfeed.BackupRestoreActivity;
import cz.ixvofen.babyfeed.MainActivity2;
import cz.ixvofen.babyfeed.MainServiceStartReceiver;
import cz.ixvofen.babyfeed.R;
import cz.ixvofen.babyfeed.RemindersActivity;
import types.ActivityType;
import helpers.NightModeChecker;
import data.BabyFeedDatabase;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;

//*****************************************************************************************************************************
public class NotificationsManager
{
    /**
     * Each reminder is tagged with its reminder ID, so each one gets its own notification under
     * this shared ID. Reposting the same reminder ID replaces that reminder's notification.
     */
    private static final int NOTIF_ID_REMINDER               = 16;
    /**
     * Tagged with the person ID, which gives one sticky launcher per person.
     */
    private static final int NOTIF_ID_STICKY                 = 17;

    // Rate notification
    public static final int NOTIF_ID_RATE                    = 1;

    // Feedback notification
    public static final int NOTIF_ID_FEEDBACK                = 2;

    /**
     * Every backup message and error uses this ID without a tag. A new one replaces the previous
     * one, and cancelBackupNotification removes whichever is showing.
     */
    public static final int NOTIF_ID_BACKUP                  = 3;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built manager.
     */
    private static volatile NotificationsManager instance = null;
    private Context appContext;
    /**
     * Keyed by person ID. Only getCompactLauncher writes this map, and only getExpandedLauncher
     * writes the expanded one below.
     */
    private static final TreeMap<Long, RemoteViewNotificationLauncher> compactLaunchers  = new TreeMap<Long, RemoteViewNotificationLauncher>();
    private static final TreeMap<Long, RemoteViewNotificationLauncher> expandedLaunchers = new TreeMap<Long, RemoteViewNotificationLauncher>();


    //*****************************************************************************************************************************
    private NotificationsManager()
    {
    }

    //*****************************************************************************************************************************
    public void cancelNotificationsForPersons(ArrayList<Long> personIDs)
    {
        // An empty list cancels nothing. Cancelling a tag and ID pair that is not showing has no
        // effect.
        for (long personID : personIDs)
        {
            // Every ongoing type is cancelled, pumping (which runs under person 100) too. Each uses
            // the person ID as tag, matching showActivityNotification.
            cancelNotification(ActivityType.PUMPING, personID);
            cancelNotification(ActivityType.BREAST_FEED, personID);
            cancelNotification(ActivityType.BOTTLE_FEED, personID);
            cancelNotification(ActivityType.SLEEPING, personID);
            cancelNotification(ActivityType.ACTIVITIES, personID);
        }
    }

    //*****************************************************************************************************************************
    public void cancelAll()
    {
        // Removes everything this app has posted, including sticky launchers, reminders and
        // ongoing timers.
        NotificationManager mgr = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null)
        {
            mgr.cancelAll();
        }
    }

    //*****************************************************************************************************************************
    public void cancelStickyNotifications(ArrayList<Long> personIDs)
    {
        // Removes only the launchers. The same persons' ongoing-activity notifications stay until
        // cancelNotificationsForPersons.
        for (long personID : personIDs)
        {
            cancelStickyNotification(personID);
        }
    }

    //*****************************************************************************************************************************
    public static NotificationsManager getInstance(Context context)
    {
        if (instance == null)
        {
            synchronized (NotificationsManager.class)
            {
                if (instance == null)
                {
                    instance = new NotificationsManager(context);
                }
            }
        }
        return instance;
    }

    //*****************************************************************************************************************************
    public void showActivityNotification(ActivityType actionType, int actionTag, long currentPerson, int markerImg, String personName, int actionStatus, String chronometerFormat, long elapsedMillis, String timeText)
    {
        // On Android 13 and later, when the user has notifications turned off, nothing is built or
        // posted.
        if (!canPostNotifications())
        {
            return;
        }

        // The ID comes from the type (33 to 37 for the ongoing types) and the tag from the person.
        // So one person's feeding and sleeping timers show side by side, and a repeat call for the
        // same pair updates the existing notification.
        int notificationID = getNotificationId(actionType);
        int actTypeNameId = actionType.getNameRes();

        NotificationManager mgr = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null)
        {
            // Intent to open the main activity for this action
            Intent notifActivityIntent = new Intent(appContext, MainActivity2.class);
            // SOURCE 2 marks a tap on an ongoing-activity notification. Reminders send 1 and the
            // sticky launcher sends 3.
            notifActivityIntent.putExtra("SOURCE", 2);
            notifActivityIntent.putExtra("PERSON_ID", currentPerson);
            notifActivityIntent.putExtra("ACTION_TYPE", actionType.ordinal());

            // The request code is the person's and the type's, so each notification keeps its own
            // PendingIntent, which FLAG_UPDATE_CURRENT updates in place.
            PendingIntent notifPendingIntent_Begin = PendingIntent.getActivity(appContext, requestCode(currentPerson, actionType, false), notifActivityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            RemoteViews notificationView = new RemoteViews(
                    appContext.getPackageName(),
                    NightModeChecker.isNightMode(appContext) ? R.layout.notification_ongoing_event_dark : R.layout.notification_ongoing_event);

            // The pause area sends a broadcast to the receiver instead of opening the app. It
            // reuses the request code of the activity intent above without a clash, because
            // activity and broadcast PendingIntents are matched separately.
            Intent pauseIntent = new Intent(appContext, MainServiceStartReceiver.class);
            pauseIntent.setAction("cz.ixvofen.babycare.TOGGLE_PAUSE");
            pauseIntent.putExtra("PERSON_ID", currentPerson);
            pauseIntent.putExtra("ACTION_TYPE", actionType.ordinal());
            notificationView.setOnClickPendingIntent(R.id.pause_area, PendingIntent.getBroadcast(appContext, requestCode(currentPerson, actionType, false), pauseIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

            // Uses the sticky channel, which has no sound or vibration. Ongoing, so the user
            // cannot swipe it away while the activity runs.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, "babyfeed_channel_sticky")
                .setCustomContentView(notificationView)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setOngoing(true)
                .setShowWhen(false)
                .setWhen(0)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setColor(ContextCompat.getColor(appContext, R.color.green_button_color))
                .setContentIntent(notifPendingIntent_Begin);

            // The status-bar icon comes from the notify drawables. The layout's own icon below
            // comes from getActionIconRes.
            notificationBuilder.setSmallIcon(getNotificationIconRes(actionType, actionTag));

            notificationView.setImageViewResource(R.id.actIconImg, getActionIconRes(actionType, actionTag));
            notificationView.setImageViewResource(R.id.personMarker, markerImg);
            // A paused record shows the continue icon; any other status shows the pause icon.
            notificationView.setImageViewResource(R.id.pause_icon, (actionStatus == BabyFeedDatabase.FLAG_PAUSED ? R.drawable.ic_cont : R.drawable.ic_pause));
            // With an empty person name the title is just the activity type's name, with no
            // leading separator.
            notificationView.setTextViewText(R.id.title, (personName.length() > 0 ? (personName + " - ") : "") + appContext.getString(actTypeNameId));
            notificationView.setTextViewText(R.id.time, timeText);
            // The base is elapsedRealtime minus elapsedMillis. Example: elapsedMillis 90000 makes the
            // chronometer open at 1:30 and count on from there; a paused record's stands still.
            notificationView.setChronometer(R.id.chrono, -elapsedMillis + SystemClock.elapsedRealtime(), chronometerFormat, actionStatus != BabyFeedDatabase.FLAG_PAUSED);

            // The tag is the decimal person ID. cancelNotification rebuilds this exact tag and ID
            // pair to remove the notification.
            mgr.notify(Long.toString(currentPerson), notificationID, notificationBuilder.build());
        }
    }

    //*****************************************************************************************************************************
    public RemoteViewNotificationLauncher getCompactLauncher(Context context, boolean nightMode, long personId)
    {
        // Reuses the cached launcher unless none exists, the theme changed, or it has aged out.
        // The checks short-circuit, so livesTooLong, which counts one use each time it runs, is
        // reached only for a launcher of the right theme. A launcher therefore serves the call
        // that creates it plus six reuses, and the eighth call replaces it with a fresh one.
        if(compactLaunchers.get(personId) == null || compactLaunchers.get(personId).isNightMode() != nightMode || compactLaunchers.get(personId).livesTooLong())
            compactLaunchers.put(personId, new RemoteViewNotificationLauncher(context, nightMode, personId, false));

        return compactLaunchers.get(personId);
    }

    //*****************************************************************************************************************************
    public void showFeedbackNotification()
    {
        // Shares the generic path, so it gets the reminders channel, the auto-cancel behaviour and
        // the fixed ID 2.
        showNotification(NOTIF_ID_FEEDBACK,
                appContext.getString(R.string.feedback_notif_title),
                appContext.getString(R.string.feedback_notif_text),
                DisplayUtils.getFeedbackIntent(appContext));
    }

    //*****************************************************************************************************************************
    public void showNotification(int id, String title, String text, Intent intent)
    {
        // On Android 13 and later this returns silently when notifications are disabled, as the
        // other show methods do.
        if (!canPostNotifications())
        {
            return;
        }

        NotificationManager mgr = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null)
        {
            // The request code is the current time's low 28 bits, which always fits a non-negative
            // int; for example 0x1234ABCDEF & 0xFFFFFFF gives 0x4ABCDEF. Calls in different
            // milliseconds get different codes, so FLAG_UPDATE_CURRENT does not rewrite an earlier
            // message's PendingIntent.
            PendingIntent notifPendingIntent = PendingIntent.getActivity(appContext, (int)(System.currentTimeMillis() & 0xFFFFFFFL), intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            // The vibration pattern means wait 0 ms, buzz 100 ms, pause 100 ms, buzz 100 ms. On
            // Android 8 and later the channel's settings decide sound and vibration instead of
            // these builder calls.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, "babyfeed_channel_reminders")
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setOngoing(false)
                .setShowWhen(false)
                .setWhen(0)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory("reminder")
                .setVibrate(new long[]{0, 100, 100, 100})
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setColor(ContextCompat.getColor(appContext, R.color.green_button_color))
                .setContentIntent(notifPendingIntent);

            DisplayUtils.prepare(appContext);
            {
                notificationBuilder.setSmallIcon(R.drawable.ic_notify_bottle_24dp);
                // The large icon is added only below Android 9. From Android 9 on, only the small
                // icon is set.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                    Drawable logoDrawable = ContextCompat.getDrawable(appContext, R.drawable.ic_bottle);
                    if (logoDrawable != null) {
                        Bitmap logoBm = ((BitmapDrawable) logoDrawable).getBitmap();
                        notificationBuilder.setLargeIcon(logoBm);
                    }
                }
            }

            // Posted without a tag, so a later message with the same ID replaces this one. For
            // example, each backup message replaces the previous backup message.
            mgr.notify(id, notificationBuilder.build());
        }
    }

    //*****************************************************************************************************************************
    public void showRateNotification()
    {
        // The market URI scheme opens the app's store listing in whichever app handles that
        // scheme.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=cz.ixvofen.babyfeed"));

        showNotification(NOTIF_ID_RATE,
                appContext.getString(R.string.rate_notif_title),
                appContext.getString(R.string.rate_notif_text),
                intent);
    }

    //*****************************************************************************************************************************
    public void showReminderNotification(long reminderId, ActivityType actionType, int actionTag, long currentPerson, int markerImg, String personName, String text, String timeText)
    {
        if (!canPostNotifications())
        {
            return;
        }

        int actTypeNameId = actionType.getNameRes();
        // Bottle feeds take their title resource from BottleFeedHelper using the tag, not from the
        // type's generic name.
        if (actionType == ActivityType.BOTTLE_FEED)
        {
            actTypeNameId = BottleFeedHelper.getNameRes(actionTag);
        }

        String notifMsgTitle = appContext.getString(actTypeNameId);
        // Unlike the ongoing notification, this accepts a null name and leaves it out of the
        // title.
        if (personName != null && personName.length() > 0)
            notifMsgTitle = personName + " - " + notifMsgTitle;

        NotificationManager mgr = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null)
        {
            // Intent to open the main activity for this action
            Intent notifActivityIntent = new Intent(appContext, MainActivity2.class);
            // SOURCE 1 marks a reminder tap. The tag and the reminder text travel as extras so the
            // main activity receives the same details the notification shows.
            notifActivityIntent.putExtra("SOURCE", 1);
            notifActivityIntent.putExtra("PERSON_ID", currentPerson);
            notifActivityIntent.putExtra("ACTION_TYPE", actionType.ordinal());
            notifActivityIntent.putExtra("ACTION_TAG", actionTag);
            notifActivityIntent.putExtra("ACTION_NOTE", text);

            // Uses the same time-based request code as showNotification, so each reminder post
            // gets its own PendingIntent.
            PendingIntent notifPendingIntent_Begin = PendingIntent.getActivity(appContext, (int)(System.currentTimeMillis() & 0xFFFFFFFL), notifActivityIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

            final long[] VIBRATION_PATTERN = {0, 100, 100, 100};

            RemoteViews view = new RemoteViews(appContext.getPackageName(),
                NightModeChecker.isNightMode(appContext) ? R.layout.notification_reminder_dark :
                        R.layout.notification_reminder);
            // Unlike the ongoing timer, this shows its post time and cancels itself when tapped.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, "babyfeed_channel_reminders")
                .setCustomContentView(view)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setOngoing(false)
                .setShowWhen(true)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory("reminder")
                .setVibrate(VIBRATION_PATTERN)
                .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
                .setColor(ContextCompat.getColor(appContext, R.color.green_button_color))
                .setContentIntent(notifPendingIntent_Begin);

            DisplayUtils.prepare(appContext);
            {
                // Small icon selection follows the type and tag, as for the ongoing notification,
                // so bottle feeds use BottleFeedHelper's notify icon.
                notificationBuilder.setSmallIcon(getNotificationIconRes(actionType, actionTag));
            }

            view.setImageViewResource(R.id.actIconImg, getActionIconRes(actionType, actionTag));
            view.setImageViewResource(R.id.personMarker, markerImg);
            view.setTextViewText(R.id.notification_reminder_title, notifMsgTitle);
            view.setTextViewText(R.id.notification_reminder_text, text);
            view.setTextViewText(R.id.notification_reminder_time, timeText);

            // Tagged with the reminder ID under the shared reminder ID, so two different reminders
            // can both stay visible.
            mgr.notify(Long.toString(reminderId), NOTIF_ID_REMINDER, notificationBuilder.build());
        }
    }

    //*****************************************************************************************************************************
    boolean canPostNotifications()
    {
        // Below Android 13 this always returns true. From Android 13 it reports whether
        // notifications are enabled for the app.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
        {
            return true;
        }

        return NotificationManagerCompat.from(appContext).areNotificationsEnabled();
    }

    //*****************************************************************************************************************************
    public Notification createForegroundServiceNotification()
    {
        // Only builds the notification and never posts it. It uses the low-importance maintenance
        // channel and the Drive backup title as its text.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, "babyfeed_channel_foreground_service")
                .setOngoing(true)
                .setContentText(appContext.getString(R.string.backup_title_google_drive))
                .setShowWhen(false)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory("service");

        notificationBuilder
            .setSmallIcon(R.drawable.ic_notify_bottle_24dp);

        return notificationBuilder.build();
    }

    //*****************************************************************************************************************************
    public RemoteViewNotificationLauncher getExpandedLauncher(Context context, boolean nightMode, long personId)
    {
        // Same caching rules as getCompactLauncher, applied to the expanded map with the expanded
        // layout.
        if(expandedLaunchers.get(personId) == null || expandedLaunchers.get(personId).isNightMode() != nightMode || expandedLaunchers.get(personId).livesTooLong())
            expandedLaunchers.put(personId, new RemoteViewNotificationLauncher(context, nightMode, personId, true));

        return expandedLaunchers.get(personId);
    }

    //*****************************************************************************************************************************
    private class RemoteViewNotificationLauncher extends RemoteViews
    {
        Context m_context;
        /**
         * Counts livesTooLong calls since this launcher was built.
         */
        int m_age = 0;
        long m_personId;
        boolean m_expanded;
        boolean m_nightMode;
        String m_personName;

        /**
         * The eleven icon slots in layout order. The compact layout fills them front to back,
         * while the expanded layout gives each type a fixed slot.
         */
        private final int[] m_actImgViewIds = new int[] {
                R.id.act1,
                R.id.act2,
                R.id.act3,
                R.id.act4,
                R.id.act5,
                R.id.act6,
                R.id.act7,
                R.id.act8,
                R.id.act9,
                R.id.act10,
                R.id.act11
        };

        //*****************************************************************************************************************************
        public RemoteViewNotificationLauncher(Context context, boolean nightMode, long personId, boolean expanded)
        {
            // Picks one of four layouts from the two flags. For example, night mode with expanded
            // false gives notification_launcher_dark.
            super(context.getPackageName(), nightMode
                    ? (expanded ? R.layout.notification_launcher_dark_expanded : R.layout.notification_launcher_dark)
                    : (expanded ? R.layout.notification_launcher_expanded : R.layout.notification_launcher));

            m_expanded = expanded;
            m_context = context;
            m_personId = personId;
            m_nightMode = nightMode;

            init();
        }

        //*****************************************************************************************************************************
        private void init()
        {
            Intent launchIntent = new Intent(m_context, MainActivity2.class);
            launchIntent.putExtra("SOURCE", 3);
            launchIntent.putExtra("PERSON_ID", m_personId);
            // requestCode packs the person ID from bit 8 up, the type's ordinal into bits 1 to 7
            // and the expanded flag into bit 0. For example, person 3 with ordinal 2, expanded,
            // gives 768 | 4 | 1 = 773, so the compact and expanded person images get separate
            // PendingIntents.
            setOnClickPendingIntent(R.id.person_img, PendingIntent.getActivity(m_context, requestCode(m_personId, ActivityType.NONE, m_expanded), launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        }

        //*****************************************************************************************************************************
        public boolean isNightMode()
        {
            return m_nightMode;
        }

        //*****************************************************************************************************************************
        public boolean livesTooLong()
        {
            // Post-increment means the check sees the old age. Ages 0 to 5 answer false, the
            // seventh call (at age 6) answers true, and every later call also answers true.
            if(m_age++ > 5)
                return true;

            return false;
        }

        //*****************************************************************************************************************************
        public void setActions(ArrayList<ActivityType> activities)
        {
            if (m_expanded)
            {
                for (int actImgViewId : m_actImgViewIds) {
                    // Every slot is first dimmed to alpha 0x40 (64 of 255), then the listed
                    // activities are raised to full 0xFF. A type missing from the list stays
                    // visible but faded.
                    setInt(actImgViewId, "setImageAlpha", 0x40);
                }

                for (ActivityType activity : activities)
                {
                    int activityViewId = 0;

                    // Slots follow a fixed layout order that does not match the enum order. For
                    // example, breast feeding sits in act1 and bottle feeding in act2.
                    switch(activity)
                    {
                        case BOTTLE_FEED:
                            activityViewId = R.id.act2;
                            break;
                        case BREAST_FEED:
                            activityViewId = R.id.act1;
                            break;
                        case PUMPING:
                            activityViewId = R.id.act3;
                            break;
                        case DIAPER_CHANGE:
                            activityViewId = R.id.act4;
                            break;
                        case POTTY:
                            activityViewId = R.id.act5;
                            break;
                        case HEALTH:
                            activityViewId = R.id.act8;
                            break;
                        case SLEEPING:
                            activityViewId = R.id.act6;
                            break;
                        case FOOD:
                            activityViewId = R.id.act7;
                            break;
                        case MEASURES:
                            activityViewId = R.id.act9;
                            break;
                        case ACTIVITIES:
                            activityViewId = R.id.act10;
                            break;
                        case NOTE:
                            activityViewId = R.id.act11;
                            break;
                        default:
                            break;
                    }

                    setInt(activityViewId, "setImageAlpha", 0xFF);

                    Intent gotoActivityIntent = new Intent(m_context, MainActivity2.class);
                    // The action is the activity name and the request code is the person's, the
                    // type's and the view's, so FLAG_CANCEL_CURRENT cancels only this slot's
                    // earlier PendingIntent.
                    gotoActivityIntent.setAction(activity.toString());
                    gotoActivityIntent.putExtra("SOURCE", 3);
                    gotoActivityIntent.putExtra("PERSON_ID", m_personId);
                    gotoActivityIntent.putExtra("ACTION_TYPE", activity.ordinal());

                    setOnClickPendingIntent(activityViewId, PendingIntent.getActivity(m_context, requestCode(m_personId, activity, m_expanded), gotoActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
            }
            else
            {
                // Slots are filled in list order. With three activities, act1 to act3 show icons
                // and act4 to act11 are hidden; activities beyond the eleventh get no slot.
                Iterator<ActivityType> it = activities.iterator();
                for (int actImgViewId : m_actImgViewIds)
                {
                    if (it.hasNext())
                    {
                        setInt(actImgViewId, "setVisibility", View.VISIBLE);

                        ActivityType type = it.next();
                        setImageViewResource(actImgViewId, ActionIconProvider.getIconRes(type.ordinal()));

                        Intent gotoActivityIntent = new Intent(m_context, MainActivity2.class);
                        gotoActivityIntent.setAction(type.toString());
                        gotoActivityIntent.putExtra("SOURCE", 3);
                        gotoActivityIntent.putExtra("PERSON_ID", m_personId);
                        gotoActivityIntent.putExtra("ACTION_TYPE", type.ordinal());

                        // The request code includes this launcher's expanded flag, so the compact
                        // slot for a type does not cancel the expanded slot's PendingIntent for
                        // the same type.
                        setOnClickPendingIntent(actImgViewId, PendingIntent.getActivity(m_context, requestCode(m_personId, type, m_expanded), gotoActivityIntent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                    }
                    else
                    {
                        setInt(actImgViewId, "setVisibility", View.GONE);
                    }
                }
            }
        }

        //*****************************************************************************************************************************
        public void setPersonImg(int resId)
        {
            setImageViewResource(R.id.person_img, resId);
        }

        //*****************************************************************************************************************************
        public void setPersonName(String name)
        {
            m_personName = name;
            setTextViewText(R.id.personName, name);
        }

        //*****************************************************************************************************************************
        public void setReminder(ActivityType type, int tag, String comment)
        {
            // Shows "---" when there is no reminder type or when the comment is null or empty.
            setTextViewText(R.id.reminder_text, type == ActivityType.NONE || comment == null || comment.length() == 0 ? "---" : comment);

            if(type == ActivityType.NONE)
            {
                setInt(R.id.reminder_act_type, "setVisibility", View.GONE);
                setInt(R.id.reminder_act_tag, "setVisibility", View.GONE);
            }
            else
            {
                setInt(R.id.reminder_act_type, "setVisibility", View.VISIBLE);
                // The tag icon is shown only for a non-zero tag. Its image is still set below in
                // both cases.
                if(tag != 0)
                    setInt(R.id.reminder_act_tag, "setVisibility", View.VISIBLE);
                else
                    setInt(R.id.reminder_act_tag, "setVisibility", View.GONE);
                setImageViewResource(R.id.reminder_act_type, ActionIconProvider.getIconRes(type.ordinal()));
                setImageViewResource(R.id.reminder_act_tag, getActionIconRes(type, tag));
            }

            // Shares the NONE request code with the person image's intent. The two target
            // different activities, so they remain separate PendingIntents.
            Intent gotoActivityIntent = new Intent(m_context, RemindersActivity.class);
            gotoActivityIntent.putExtra("PERSON_ID", m_personId);
            setOnClickPendingIntent(R.id.reminder_info, PendingIntent.getActivity(m_context, requestCode(m_personId, ActivityType.NONE, m_expanded), gotoActivityIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
    }

    //*****************************************************************************************************************************
    private int getNotificationIconRes(ActivityType type, int tag)
    {
        // Types not listed below, such as NONE, keep the bottle notify icon.
        int out = R.drawable.ic_notify_bottle_24dp;
        switch (type)
        {
            case BREAST_FEED:
                out = R.drawable.ic_notify_breast_24dp;
                break;
            case BOTTLE_FEED:
                out = BottleFeedHelper.getNotificationIconRes(tag);
                break;
            case PUMPING:
                out = R.drawable.ic_notify_pumping_24dp;
                break;
            case DIAPER_CHANGE:
                out = R.drawable.ic_notify_diaper_24dp;
                break;
            case POTTY:
                out = R.drawable.ic_notify_potty_24dp;
                break;
            case HEALTH:
                out = R.drawable.ic_notify_health_24dp;
                break;
            case SLEEPING:
                out = R.drawable.ic_notify_sleeping_24dp;
                break;
            case FOOD:
                out = R.drawable.ic_notify_food_24dp;
                break;
            case MEASURES:
                out = R.drawable.ic_notify_measures_24dp;
                break;
            case ACTIVITIES:
                out = R.drawable.ic_notify_activities_24dp;
                break;
            case NOTE:
                out = R.drawable.ic_notify_note_24dp;
                break;
            default:
                break;

        }

        return out;
    }

    //*****************************************************************************************************************************
    private static int requestCode(long personId, ActivityType type, boolean expanded)
    {
        // One request code per person, activity type and launcher view (compact or expanded):
        // intents that differ only in their extras would otherwise share one PendingIntent.
        return (int) (personId << 8 | type.ordinal() << 1 | (expanded ? 1 : 0));
    }

    //*****************************************************************************************************************************
    private int getNotificationId(ActivityType type)
    {
        // Types without an ongoing notification get 32. The five ongoing types get 33 to 37, which
        // stay apart from the fixed IDs 1 to 3, 16 and 17.
        int out = 32;

        switch (type)
        {
            case BREAST_FEED:
                out = 33;
                break;
            case BOTTLE_FEED:
                out = 34;
                break;
            case PUMPING:
                out = 35;
                break;
            case SLEEPING:
                out = 36;
                break;
            case ACTIVITIES:
                out = 37;
                break;
            default:
                break;
        }

        return out;
    }

    //*****************************************************************************************************************************
    private int getActionIconRes(ActivityType type, int tag)
    {
        // Types not listed keep the bottle icon. Bottle, health, food, activity and note icons
        // also depend on the tag.
        int out = R.drawable.ic_bottle;
        switch (type)
        {
            case BREAST_FEED:
                out = R.drawable.ic_breast;
                break;
            case BOTTLE_FEED:
                out = BottleFeedHelper.getIconRes(tag);
                break;
            case PUMPING:
                out = R.drawable.ic_pump;
                break;
            case DIAPER_CHANGE:
                out = R.drawable.ic_diaper;
                break;
            case POTTY:
                out = R.drawable.ic_potty;
                break;
            case HEALTH:
                out = HealthIconHelper.getIconRes(tag);
                break;
            case SLEEPING:
                out = R.drawable.ic_sleeping;
                break;
            case FOOD:
                out = FoodIconHelper.getIconRes(tag);
                break;
            case MEASURES:
                out = R.drawable.ic_measure;
                break;
            case ACTIVITIES:
                out = ActivityIconHelper.getIconRes(tag);
                break;
            case NOTE:
                out = NoteIconHelper.getIconRes(tag);
                break;
            default:
                break;
        }

        return out;
    }

    //*****************************************************************************************************************************
    private void cancelNotification(ActivityType type, long personId)
    {
        // Both the ID and the decimal person ID used as tag must match what
        // showActivityNotification posted, or nothing is removed.
        int notifId = getNotificationId(type);

        NotificationManager mgr = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null)
        {
            mgr.cancel(Long.toString(personId), notifId);
        }
    }

    //*****************************************************************************************************************************
    public void cancelBackupNotification()
    {
        NotificationManager mgr = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null)
        {
            // Cancelled without a tag, matching how showNotification posts the backup messages.
            mgr.cancel(NOTIF_ID_BACKUP);
        }
    }

    //*****************************************************************************************************************************
    public void cancelStickyNotification(long personId)
    {
        NotificationManager mgr = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null)
        {
            // Removes only the given person's launcher. The cached RemoteViews for that person
            // remain in the maps.
            mgr.cancel(Long.toString(personId), NOTIF_ID_STICKY);
        }
    }

    //*****************************************************************************************************************************
    public void showBackupError(int errCode)
    {
        // The error code is formatted with the default locale into the message text.
        showNotification(NOTIF_ID_BACKUP, appContext.getString(R.string.backup_failed), String.format(Locale.getDefault(), "Error code: %d", errCode), new Intent(appContext, BackupRestoreActivity.class));
    }

    //*****************************************************************************************************************************
    public void showBackupMessage(int msgId)
    {
        showNotification(NOTIF_ID_BACKUP, appContext.getString(msgId), "", new Intent(appContext, BackupRestoreActivity.class));
    }

    //*****************************************************************************************************************************
    public void showGoogleDriveError(int errCode, String errDetail)
    {
        // Adds the error detail and, after a blank line, the advice to back up manually.
        showNotification(NOTIF_ID_BACKUP, "Google Drive" + ": " + appContext.getString(R.string.backup_failed), String.format(Locale.getDefault(), "Error code: %d - %s\n\n%s", errCode, errDetail, appContext.getString(R.string.backup_do_manual_backup)),
                new Intent(appContext, BackupRestoreActivity.class));
    }

    //*****************************************************************************************************************************
    public void showStickyNotification(long currentPersonId, String currentPersonName, int currentPersonIconId, ArrayList<ActivityType> primaryActions, ActivityType reminderType, int reminderTag, String reminderText)
    {
        if (!canPostNotifications())
        {
            return;
        }

        NotificationManager mgr = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null)
        {
            // Read on every call, so a change of system theme swaps in launchers built with the
            // matching layout.
            boolean useDarkTheme = NightModeChecker.isNightMode(appContext);

            RemoteViewNotificationLauncher compactLauncher = getCompactLauncher(appContext, useDarkTheme, currentPersonId);
            RemoteViewNotificationLauncher expandedLauncher = getExpandedLauncher(appContext, useDarkTheme, currentPersonId);

            // Both views get the same data. The system shows the compact one collapsed and the
            // expanded one when the user expands the notification.
            compactLauncher.setPersonName(currentPersonName);
            compactLauncher.setPersonImg(currentPersonIconId);
            compactLauncher.setActions(primaryActions);
            compactLauncher.setReminder(reminderType, reminderTag, reminderText);

            expandedLauncher.setPersonName(currentPersonName);
            expandedLauncher.setPersonImg(currentPersonIconId);
            expandedLauncher.setActions(primaryActions);
            expandedLauncher.setReminder(reminderType, reminderTag, reminderText);

            // Ongoing on the silent sticky channel. Neither launcher sets a content intent; only
            // the views' own click targets respond to taps.
            Notification stickyNotification = new NotificationCompat.Builder(appContext, "babyfeed_channel_sticky")
                .setCustomContentView(compactLauncher)
                .setCustomBigContentView(expandedLauncher)
                .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                .setOngoing(true)
                .setShowWhen(false)
                .setWhen(0)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setSmallIcon(R.drawable.ic_notify_child_24dp)
                .build();

            // Reposting the same person's tag and ID updates the existing launcher in place rather
            // than adding a second one.
            mgr.notify(Long.toString(currentPersonId), NOTIF_ID_STICKY, stickyNotification);
        }
    }

    //*****************************************************************************************************************************
    private NotificationsManager(Context context)
    {
        // Keeps the application context rather than the caller's, so the long-lived singleton
        // holds no activity or service reference.
        appContext = context.getApplicationContext();

        // Channels exist only from Android 8. On older versions the channel IDs passed to the
        // builders are ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = null;

            CharSequence name = appContext.getString(R.string.notif_channel_sticky);
            // The sticky channel has default importance with vibration and sound off, so ongoing
            // timers and launcher updates make no noise.
            channel = new NotificationChannel("babyfeed_channel_sticky", name, NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(false);
            channel.setSound(null, null);

            NotificationManager mgr = (NotificationManager)appContext.getSystemService(Context.NOTIFICATION_SERVICE);

            mgr.createNotificationChannel(channel);

            name = appContext.getString(R.string.notif_channel_reminders);
            // High importance, so reminders and messages can appear as heads-up notifications with
            // sound.
            channel = new NotificationChannel("babyfeed_channel_reminders", name, NotificationManager.IMPORTANCE_HIGH);

            mgr.createNotificationChannel(channel);

            name = appContext.getString(R.string.notif_channel_maintenance);
            // Low importance, and on the lock screen only a redacted version of the backup service
            // notification is shown.
            channel = new NotificationChannel("babyfeed_channel_foreground_service", name, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            mgr.createNotificationChannel(channel);
        }
    }
}
