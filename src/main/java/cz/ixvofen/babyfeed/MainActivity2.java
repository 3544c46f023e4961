/*
 * Runs the main screen of a baby-care log. It binds to MainService for records that are running
 * and reads finished records and today's totals from BabyFeedDatabase. It turns them into one
 * summary row per activity type and hands the rows to a list or grid fragment. Taps, launch
 * intents and menu picks end in an ActionDialogFragment, whose result is written back through the
 * service before the screen is redrawn. While any timed record is running, a one-second loop on
 * the main thread updates its timer. Most drawing and writing returns early until the service
 * connection has arrived.
 */
package cz.ixvofen.babyfeed;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import cz.ixvofen.babyfeed.utils.AnalyticsTracker;
import cz.ixvofen.babyfeed.utils.BottleFeedHelper;
import cz.ixvofen.babyfeed.utils.ChildIconResolver;
import cz.ixvofen.babyfeed.utils.DisplayUtils;
import cz.ixvofen.babyfeed.utils.MeasureConverter;
import cz.ixvofen.babyfeed.utils.PersonSelectPopup;
import cz.ixvofen.babyfeed.utils.ReminderScheduler;
import cz.ixvofen.babyfeed.utils.TemperatureConverter;
import cz.ixvofen.babyfeed.utils.ToolbarStyler;
import cz.ixvofen.babyfeed.utils.USUnits;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import core.ActionsFragment;
import core.ActionsGridFragment;
import core.ActionsHost;
import core.ActionsListFragment;
import core.AddBabyFragment;
import data.AppDependencies;
import data.BabyFeedDatabase;
import core.EventFlagLabels;
import core.MetaDataKeys;
import data.ReminderBroadcastReceiver;
import deferral.DeferredActionsFactory;
import deferred.DeferredActions;
import analytics.FunnelEvent;
import helpers.NightModeChecker;
import helpers.RationaleDialogs;
import helpers.VersionChecks;
import model.ActionRecord;
import model.ActionRow;
import permissions.PermissionHelper;
import types.ActionEvent;
import types.ActionTag;
import types.ActivityFilter;
import types.ActivityRequestCode;
import types.ActivityType;
import types.DiaperPottyTag;

/**
 * The activity is also the listener for the action dialog, for the actions fragment (through
 * ActionsHost) and for the person picker, so taps, dialog results and person changes all come back
 * to methods of this class.
 */
public class MainActivity2 extends AppCompatActivity
		implements
		ActionDialogFragment.ActionDialogListener,
		ActionsHost,
		PersonSelectPopup.PersonSelectListener
{
    // Person id under which pumping records are stored.
    private static final long PUMPING_PERSON_ID = 100L;

    /**
     * Set the first time the window gains focus for a given intent, cleared in onNewIntent and
     * kept across recreation through onSaveInstanceState, so the SOURCE extras of one intent open
     * at most one dialog.
     */
    private boolean intentConsumed;
    // The intent's PERSON_ID is taken once; later resumes keep the selection made since.
    private boolean personIdConsumed;
    /**
     * The note_flag of the latest bottle record, stored by bindBottleEntry on every redraw. New
     * bottle records start with this type when bottle counters are enabled.
     */
    private int lastBottleType;
    /**
     * Kept from onCreateOptionsMenu so updateSelectPersonItem can show or hide the person picker;
     * stays null until the menu has been created.
     */
    private Menu optionsMenu;
    private AnalyticsTracker analytics;

    /**
     * The selected person. Pumping records are read and written under PUMPING_PERSON_ID instead,
     * and 0 is used when no person exists.
     */
    private long personId = 0;

    private BabyFeedDatabase database;
    private AppDependencies settings;
    /**
     * Its callback is set in onStart and cleared in onStop and after each flush, so pending
     * actions run only while the activity is started.
     */
    private DeferredActions deferredActions = DeferredActionsFactory.create();

    /**
     * Bound to the main looper, so refreshTask runs on the UI thread and may touch fragments
     * directly.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A self-rescheduling ticker. Each run asks the service for the active record of each of the
     * five timed types, pushes each one found to its timer, and posts itself again one second
     * later if at least one was found.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            ContentValues cv;
            boolean shouldSchedule = false;
            // Read once into a local, so a disconnect that sets the field to null in the middle of
            // a run cannot affect this run.
            MainService svc = mainService;

            if (svc != null) {
                List<ActivityType> l = Arrays.asList
                        (
                                ActivityType.BREAST_FEED,
                                ActivityType.BOTTLE_FEED,
                                ActivityType.PUMPING,
                                ActivityType.SLEEPING,
                                ActivityType.ACTIVITIES
                        );

                for (ActivityType item : l) {
                    // Pumping records are looked up under the shared pumping id and not under the
                    // selected person, which matches how they are stored.
                    long entityId = (item == ActivityType.PUMPING) ? PUMPING_PERSON_ID : personId;
                    cv = svc.getActiveRecord
                            (
                                    entityId,
                                    item
                            );
                    if (cv != null) {
                        updateTimerFromValues(cv);
                        shouldSchedule = true;
                    }
                }
            }
            // When nothing is running the chain ends here; updateView starts it again on the next
            // full refresh that finds a running record.
            if (shouldSchedule) handler.postDelayed(this, 1000);
        }
    };
    private boolean serviceBound = false;
    /**
     * The service reference is obtained only here. Because updateView and the dialog handlers
     * return while mainService is null, the first full draw after each resume happens in
     * onServiceConnected.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected
            (ComponentName className, IBinder binder)
        {
            // Set again here although onResume already stores the result of bindService, so the
            // flag stays true once a connection exists.
            serviceBound = true;
            MainService.ServiceBinder b = (MainService.ServiceBinder) binder;
            mainService = b.getService();
            refreshAll();
        }

        @Override
        public void onServiceDisconnected
            (ComponentName componentName)
        {
            // Only the reference is dropped; serviceBound stays true so onStop still calls
            // unbindService for the binding it requested.
            mainService = null;
        }
    };

    /**
     * Adds one choice per stored person to the dialog. For the four START events, a person who
     * already has a running record of the same type is left out, so the dialog cannot start a
     * second one. The cursor is closed once all rows have been read.
     */
    private void populateActionDialog
            (ActionDialogFragment dlg,
             ActionRecord actionRecord)
    {
        // These types can have only one running action at a time. Do not allow adding another person if so.
        Cursor cs = database.getPersonsCursor();
        if (cs != null) {
            if (cs.getCount() > 0) {
                cs.moveToFirst();

                while (!cs.isAfterLast()) {
                    // getColumnIndex returns -1 for a missing column, so these names must match
                    // the persons table columns.
                    long id = cs.getLong(cs.getColumnIndex("_id"));
                    String name = cs.getString(cs.getColumnIndex("name"));

                    // Disallow other similar records for the same baby if there's an active action.
                	// Allow adding a note or diaper change while some action is active.
                    if
						(
                        	((actionRecord.event == ActionEvent.ADT_BREAST_FEED_START) ||
                         		(actionRecord.event == ActionEvent.ADT_BOTTLE_FEED_START) ||
                         		(actionRecord.event == ActionEvent.ADT_SLEEPING_START) ||
                            	(actionRecord.event
                                    == ActionEvent.ADT_ACTIVITY_START))
                            	&& mainService.hasRecord(id, actionRecord.getType())
						)
                    {
                        // The cursor has to advance before continue, because continue skips the
                        // moveToNext at the end of the loop; without it the loop would stay on the
                        // same row forever.
                        cs.moveToNext();
                        continue;
                    }
                    else
                		dlg.addPersonOption(id, name);

                    cs.moveToNext();
                }
            }

            cs.close();
        }
    }

    /**
     * Reads a string from the app's own manifest meta-data under the key from MetaDataKeys and
     * compares its normalized form with MetaDataKeys.getExpectedValue. If they differ, exitApp is
     * posted to run after a random delay; if the key is absent, nothing happens. Despite the
     * method name, nothing here restarts the activity.
     */
    private void checkMetaDataAndRestart() {
        try {
            PackageManager packageManager = getPackageManager();
            // GET_META_DATA is required, because without that flag ApplicationInfo.metaData is not
            // filled in.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            String str = bundle.getString(MetaDataKeys.getMetaKey());

            if (str != null) {
                String r = VersionChecks.normalize(str);
                if (!r.equals(MetaDataKeys.getExpectedValue())) {
                    // nextInt(40000) returns 0 to 39999, so with the 10000 added the delay falls
                    // between 10,000 and 49,999 ms, for example 27,500 ms for a draw of 17500.
                    Random random = new Random();
                    (new Handler(Looper.getMainLooper())).postDelayed(
                            () -> exitApp(),
                            random.nextInt(40000) + 10000
                    );
                }
            }
        }
        catch (PackageManager.NameNotFoundException e) {
            // Looking up the app's own package is not expected to fail; if it does, the trace is
            // printed and onCreate carries on.
            e.printStackTrace();
        }
    }

    /**
     * A tap on an activity tile opens the start, stop or instant dialog for the selected person,
     * with no tag and an empty note.
     */
    @Override
    public void
    onActionTapped
            (ActivityType type)
    {
        toggleAction(personId, type, null, "");
    }

    /**
     * Toggles without the start/stop dialog: a running record of this type is paused through the
     * service, otherwise the dialog for a new completed record opens. Does nothing until the
     * service is connected.
     */
    @Override
    public void
    onToggleAction
            (ActivityType type)
    {
        if (mainService == null) return;

        long sourceId = personId;
        // Pumping is stored under the shared pumping id, so the running check must use that id and
        // not the selected person.
        if (type == ActivityType.PUMPING) sourceId = PUMPING_PERSON_ID;

        if (mainService.hasRecord(sourceId, type)) mainService.pauseRecord(sourceId, type);
        else addNewAction(type);
    }

    /**
     * The choice is also written through ReminderScheduler, which is where onResume reads the
     * selection back when the intent gives no person.
     */
    @Override
    public void
    onPersonSelected
            (long personId)
    {
        this.personId = personId;
        ReminderScheduler.setSelectedPersonId(this, personId);
        refreshAll();
    }

    /**
     * The list is joined into one stored value per person; updateView reads it back with
     * parseFilterTypes and passes it to the fragment on each redraw.
     */
    @Override
    public void
    onFilterTypesChanged
            (ArrayList<ActivityType> list)
    {
        database.saveFilterTypes(personId, DisplayUtils.joinFilterTypes(list));
    }

    /**
     * Returns the list or grid fragment that onCreate added under actionsMenuTag, or null if the
     * transaction has not run yet.
     */
    private Fragment getActionsFragment()
    {
        return getSupportFragmentManager().findFragmentByTag(actionsMenuTag);
    }

    /**
     * Removes an open action dialog, if any. prepareDismiss is called before removal, and the back
     * stack entry that showActionDialog added is popped as well. If the fragment manager rejects
     * the transaction by throwing IllegalStateException, the dialog is left in place.
     */
    private void dismissFeedActionDialog()
    {
        Fragment prev;
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

        prev = getSupportFragmentManager().findFragmentByTag("FeedActionDialog");

        if (prev != null) {
            try {
                ((ActionDialogFragment) prev).prepareDismiss();
                ft.remove(prev);
                ft.commit();
                // Pops the entry pushed by addToBackStack in showActionDialog; without it a stale
                // entry would stay on the back stack.
                this.getSupportFragmentManager().popBackStackImmediate();
            } catch (IllegalStateException exc) {
                // Ignored
            }
        }
    }

    // Handles the result of the action dialog.
    @Override
    public void
    onActionDialogResult(DialogFragment dialog)
    {
        // Every branch below writes through the service, so the result is dropped when the service
        // is not connected.
        if (mainService == null) return;

        ActionRecord r = ((ActionDialogFragment) dialog).getRecord();

        // ADD events save a finished record; START events queue a running one; STOP events restore
        // a record or remove it from the running set; plain instant events go through queue and
        // then remove.
        switch (r.event)
        {
            case ADT_BREAST_FEED_ADD:
            case ADT_BOTTLE_FEED_ADD:
            case ADT_PUMP_ADD:
            case ADT_DIAPER_CHANGE_ADD:
            case ADT_POTTY_ADD:
            case ADT_SLEEPING_ADD:
            case ADT_ACTIVITY_ADD:
            case ADT_FOOD_ADD:
            case ADT_HEALTH_ADD:
            case ADT_MEASURES_ADD:
            case ADT_NOTE_ADD:
                // A bottle feed is kept as a timed record only when the bottle type is timed and
                // the timed-bottle setting is on; otherwise end is set to start, which gives the
                // record zero duration.
                if (r.event == ActionEvent.ADT_BOTTLE_FEED_ADD) {
                    if (!BottleFeedHelper.isTimed(r.noteFlag)
                    || !settings.isTimedBottle())
                        r.end = r.start;
                }
                mainService.saveRecord(r);
                // The selection follows the person picked in the dialog, but only when
                // getPersonRow finds a row for that id; otherwise the current selection stays.
                if (database.getPersonRow(r.personId) != null)
                    personId = r.personId;
                refreshAll();
                break;
            case ADT_BREAST_FEED_START:
            case ADT_PUMP_START:
            case ADT_SLEEPING_START:
            case ADT_ACTIVITY_START:
                mainService.queueRecord(r);
                if (database.getPersonRow(r.personId) != null)
                    personId = r.personId;
                refreshAll();
                break;
            case ADT_BOTTLE_FEED_START:
                // Same rule as for the bottle add above: only a timed type with the setting on
                // becomes a running record. Otherwise the record is turned into a finished ADD
                // whose start and end are cut down to a whole minute.
                if (BottleFeedHelper.isTimed(r.noteFlag)
                && settings.isTimedBottle())
                    mainService.queueRecord(r);
                else {
                    r.event = ActionEvent.ADT_BOTTLE_FEED_ADD;
                    // start - start % 60000 drops the seconds and milliseconds. For example, a
                    // start of 125,000 ms gives 125,000 - 5,000 = 120,000 ms, and end is set to
                    // the same value.
                    r.end = r.start = r.start - r.start % (60 * 1000);
                    mainService.saveRecord(r);
                }
                if (database.getPersonRow(r.personId) != null)
                    personId = r.personId;
                refreshAll();
                break;
            case ADT_BREAST_FEED_STOP:
            case ADT_BOTTLE_FEED_STOP:
            case ADT_PUMP_STOP:
            case ADT_SLEEPING_STOP:
            case ADT_ACTIVITY_STOP:
                // A restorable record is handed to restoreRecord and the method returns at once,
                // skipping both removeRecord and the refreshAll below.
                if (r.restorable) {
                    mainService.restoreRecord(r);
                    return;
                }

                mainService.removeRecord(r);
                refreshAll();
                break;
            case ADT_DIAPER_CHANGE:
            case ADT_POTTY:
            case ADT_MEASURES:
            case ADT_FOOD:
            case ADT_HEALTH:
            case ADT_NOTE:
                // Instant events are queued and then removed right away, in that order, so they
                // take the same removal path that stopped timed records take.
                mainService.queueRecord(r);
                mainService.removeRecord(r);
                if (database.getPersonRow(r.personId) != null)
                    personId = r.personId;
                refreshAll();
                break;
            // Events not listed above only redraw the screen.
            default:
                refreshAll();
                break;
        }
    }

	@Override
	public void onDialogClosed (DialogFragment dlg) {}

    /**
     * Turns off service sync, then finishes this instance and starts a new one, so the whole
     * layout, theme and toolbar are built again by onCreate.
     */
    private void restartActivity()
    {
        if (mainService != null)
            mainService.setSyncEnabled(false);

        finish();
        startActivity(new Intent(MainActivity2.this, MainActivity2.class));
    }

    /**
     * Terminates the whole process at once, with no activity callbacks.
     */
    private static void
    exitApp()
    {
        System.exit(0);
    }

    /**
     * The result is not used here; onStart checks the permission state again on each start.
     */
    private static void onPermissionResult(Boolean isGranted) {}

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU), so older
     * versions skip this. If the permission is already granted, nothing happens. If the system
     * asks for a rationale, the dialog is shown first and the request is launched from its confirm
     * button; otherwise the request is launched at once.
     */
    private void requestNotificationPermissionIfNeeded() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED)
                return;

            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.POST_NOTIFICATIONS))
            {
                RationaleDialogs.show(
                        this,
                        "",
                        getString(R.string.permission_notifications_rationale),
                        (dialog, which) -> onRationaleConfirmed(dialog, which));
            }
            else
                notificationPermissionLauncher.launch(
                        Manifest.permission.POST_NOTIFICATIONS
                );
        }
    }

    /**
     * Runs any pending deferred actions and then clears the callback that onStart set, so at most
     * one flush happens per start.
     */
    private void
    flushDeferredActions()
    {
        if (deferredActions.hasPending())
            deferredActions.flush(this);
        deferredActions.setCallback(null);
    }

    private void onRationaleConfirmed(DialogInterface dialog, int which) {
        notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Sends the current settings and counts to analytics as user properties. setTheme is given the
     * sort order and setEventCount the number of persons, exactly as the calls read.
     */
    private void reportUserProperties()
    {
        analytics.setLanguage(Locale.getDefault().getLanguage());
        analytics.setNightMode(settings.isNightMode());
        analytics.setListLayout(settings.isListLayout());
        analytics.setUnits(settings.getUnitSystem());
        analytics.setTheme(settings.getSortOrder());
        analytics.setCompact(settings.isCompact());

        int childCount = database.getPersonCount();
        analytics.setEventCount(childCount);
        // The cursor is opened only to count all records and is closed at once; only whether the
        // count is above zero is reported.
        Cursor allRecords = database.getAllRecordsCursor();
        int recordCount = allRecords.getCount();
        allRecords.close();
        boolean hasEntries = (recordCount > 0);
        analytics.setHasEntries(hasEntries);
    }


    /**
     * Redraws only for broadcasts with the activities-state category; others are ignored.
     */
    private void onServiceBroadcast
            (Context context,
             Intent i)
    {
        if (i.hasCategory("cz.ixvofen.babycare.MAINSRV_CAT_ACTIVITIES_STATE")) {
            refreshAll();
        }
    }

    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so service
     * broadcasts trigger redraws only while the activity is in the foreground.
     */
    private ReminderBroadcastReceiver serviceReceiver;

    /**
     * Registered in a field initializer, which is early enough to meet the rule that
     * registerForActivityResult be called before the activity is started.
     */
    private final ActivityResultLauncher<String> notificationPermissionLauncher =
            registerForActivityResult
				(
					new ActivityResultContracts.RequestPermission(),
					granted -> MainActivity2.onPermissionResult(granted)
				);

    /**
     * Ordinals of eleven activity types; the values shift if ActivityType is reordered.
     */
    private static final Integer[] quickActionTypes = {
			ActivityType.BREAST_FEED.ordinal(),
			ActivityType.BOTTLE_FEED.ordinal(),
			ActivityType.PUMPING.ordinal(),
			ActivityType.DIAPER_CHANGE.ordinal(),
			ActivityType.POTTY.ordinal(),
			ActivityType.SLEEPING.ordinal(),
			ActivityType.FOOD.ordinal(),
			ActivityType.HEALTH.ordinal(),
			ActivityType.MEASURES.ordinal(),
			ActivityType.ACTIVITIES.ordinal(),
			ActivityType.NOTE.ordinal()
	};

    /**
     * Request codes are ActivityRequestCode ordinals, and onActivityResult compares against the
     * same ordinals, so both sides change together if that enum is reordered.
     */
    private void openAbout()
    {
        startActivityForResult
			(
				new Intent(MainActivity2.this, AboutActivity.class),
				ActivityRequestCode.ACTIVITY_ABOUT.ordinal()
			);
    }

    private void openActionList()
    {
        startActivityForResult
			(
				new Intent(MainActivity2.this, ActListActivity.class),
				ActivityRequestCode.ACTIVITY_ACTION_LIST.ordinal()
			);
    }

    private void openChildren()
    {
        startActivityForResult
			(
				new Intent(MainActivity2.this, ChildrenActivity.class),
				ActivityRequestCode.ACTIVITY_CHILDREN.ordinal()
			);
    }

    private void openReminders()
    {
        startActivityForResult
			(
				new Intent(MainActivity2.this, RemindersActivity.class),
				ActivityRequestCode.ACTIVITY_REMINDERS.ordinal()
			);
    }

    private void openSettings() {
        startActivityForResult
			(
				new Intent(MainActivity2.this, SettingsActivity.class),
				ActivityRequestCode.ACTIVITY_SETTINGS.ordinal()
			);
    }

    /**
     * Stores the flipped flag and applies it, then recreates the activity, because onCreate picks
     * the toolbar title colour from this flag.
     */
    private void toggleNightMode() {
    	settings.setNightMode(!settings.isNightMode());
		NightModeChecker.apply(settings.isNightMode());
        restartActivity();
    }

    /**
     * Null until onServiceConnected and again after onServiceDisconnected; every user must check
     * it or run only after a check.
     */
    private MainService mainService;

    /**
     * Settings and the history list can report "refresh_needed", which rebuilds the activity. A
     * successful backup restore picks a person again, clears notifications, turns off sync and
     * redraws.
     */
    @Override
    protected void
    onActivityResult(int rc, int res, Intent data)
    {
        super.onActivityResult(rc, res, data);

        if (
				(rc == ActivityRequestCode.ACTIVITY_SETTINGS.ordinal())

				||

				(rc == ActivityRequestCode.ACTIVITY_ACTION_LIST.ordinal())
		)
        {
            if (res == RESULT_OK) {
                String rel = data.getStringExtra("result");
                if (rel.equals("refresh_needed"))
                    restartActivity();
            }
        }
        if (rc == ActivityRequestCode.ACTIVITY_BACKUP_RESTORE.ordinal()
			&& res == RESULT_OK)
        {
            int databaseExtractionResult = data.getIntExtra
				(
					"database_extraction_result",
					3
				);

            Cursor cr;

            // Only an extraction result of 0 picks the person again. Any other value, including
            // the default of 3 used when the extra is missing, keeps the current selection.
            if (databaseExtractionResult == 0) {
                cr = database.getPersonsCursor();
                // With no persons after the restore, the selection becomes 0, both stored and in
                // the field.
                if (cr == null || cr.getCount() == 0) {
                    ReminderScheduler.setSelectedPersonId(this, 0);
                    personId = 0;
                }
                else {
                    // Otherwise the first person row becomes the selection, since the previous id
                    // may no longer exist in the restored database.
                    cr.moveToFirst();
                    ReminderScheduler.setSelectedPersonId
                        (this,
                         cr.getInt(cr.getColumnIndex("_id"))
                        );
                    personId = cr.getInt(cr.getColumnIndex("_id"));
                }
                if (cr != null) cr.close();
            }
            // Notifications and sync belong to the data that existed before the restore, so they
            // are cleared before the redraw.
            if (mainService != null) {
                mainService.clearNotifications();
                mainService.setSyncEnabled(false);
            }
            refreshAll();
        }
    }

    /**
     * Sets up state in this order: the meta-data check, the service schedule, the database,
     * restored flags, preference defaults, settings and analytics, then the fragments, display
     * settings, the content view and the toolbar.
     */
    @Override
    protected void
    onCreate(Bundle saved)
    {
        super.onCreate(saved);
        checkMetaDataAndRestart();

        MainServiceStartReceiver.scheduleMainService(getApplicationContext());

        FragmentTransaction ft;

        database = BabyFeedDatabase.getInstance(BabyFeedApp.getContext());

        // Restoring both flags stops a recreated activity from replaying the intent that launched
        // it.
        if (saved != null) {
            intentConsumed = saved.getBoolean("SAVED_INSTANCE_STATE_CONSUMED_INTENT");
            personIdConsumed = saved.getBoolean("SAVED_INSTANCE_STATE_CONSUMED_PERSON_ID");
        }

        // With readAgain set to false, the defaults from R.xml.preferences are written only the
        // first time, so values the user has changed are kept.
        PreferenceManager.setDefaultValues
				(
						this,
						R.xml.preferences,
						false
				);
        if (settings == null) {
			settings = new AppDependencies(this);
        }

        analytics = new AnalyticsTracker(this);
        // Crash collection is switched on here when the setting allows; nothing in this method
        // switches it off.
        if (settings.isCrashlyticsEnabled()) {
            FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        }

        ft = getSupportFragmentManager().beginTransaction();

        // After recreation the fragment manager has already restored the old fragments, so they
        // are removed first; otherwise tag lookups could find two fragments.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(actionsMenuTag);
        if (fragment != null)
            ft.remove(fragment);

        // The list or grid layout is fixed for the life of this instance. setFilterTypes restarts
        // the activity if the setting no longer matches the fragment.
        if (settings.isListLayout()) {
            ActionsFragment f = ActionsListFragment.newInstance();
            ft.add(R.id.actions_menu_main, f, actionsMenuTag);
            f.setHost(this);
            // The fragment starts with the default filter; updateView replaces it with the
            // person's stored filter on the first redraw.
            f.setFilterTypes(DisplayUtils.parseFilterTypes(DisplayUtils.DEFAULT_FILTER_TYPES));
            f.setSortOrder(settings.getSortOrder());
        }
        else {
            ActionsGridFragment f = ActionsGridFragment.newInstance();
            ft.add(R.id.actions_menu_main, f, actionsMenuTag);
            f.setHost(this);
            f.setFilterTypes(DisplayUtils.parseFilterTypes(DisplayUtils.DEFAULT_FILTER_TYPES));
            f.setSortOrder(settings.getSortOrder());
        }
        fragment = getSupportFragmentManager().findFragmentByTag(addBabyFragmentTag);
        if (fragment != null)
            ft.remove(fragment);

        AddBabyFragment fAdd = new AddBabyFragment();

        // commit only schedules the transaction, so it runs after setContentView below has
        // inflated the containers it targets.
        ft
            .add(R.id.add_baby_fragment, fAdd, addBabyFragmentTag)
            .commit();

        DisplayUtils.applyTheme(settings, this);

        DisplayUtils.applyFontScale(settings, this);

        DisplayUtils.applyUnits(settings, database);

        DisplayUtils.applyAnalytics(settings, this);

        setContentView(R.layout.activity_main2);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The title colour is a half-transparent white in night mode and a half-transparent black
        // otherwise.
        if (settings.isNightMode())
			toolbar
				.setTitleTextColor
					(ContextCompat.getColor
						(this, R.color.color_transparent_white_50));
			else
				toolbar
					.setTitleTextColor
						(ContextCompat.getColor
						(this, R.color.color_transparent_black_50));

			ActionBar ab = getSupportActionBar();
			if (ab != null) {
				// Title and subtitle stay empty until updateView writes the person's name and age
				// after the service connects.
				ab.setTitle("");
				ab.setSubtitle("");
				ToolbarStyler.apply(toolbar, Typeface.create("sans-serif-condensed", Typeface.NORMAL));
			}

			// The receiver only forwards to onServiceBroadcast, which decides from the intent
			// category whether to redraw.
			serviceReceiver = new ReminderBroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent i) {
					MainActivity2.this.onServiceBroadcast(context, i);
				}
			};

			// Reported once per creation, after settings and the database are ready.
			reportUserProperties();
	}

    @Override
    public boolean
    onCreateOptionsMenu
            (Menu menu)
    {
        // Stored so updateSelectPersonItem can reach the picker item later.
        optionsMenu = menu;
        MenuInflater inflater = getMenuInflater();
        inflater.inflate
                (R.menu.main, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void
    onDestroy()
    {
        super.onDestroy();
    }

    /**
     * setIntent makes getIntent return the new intent. Clearing both flags lets onResume read its
     * PERSON_ID and onWindowFocusChanged act on its extras. Any open dialog is closed so the
     * intent can open its own.
     */
    @Override
    public void
    onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        intentConsumed = false;
        personIdConsumed = false;
        dismissFeedActionDialog();
    }

    @Override
    public boolean
    onOptionsItemSelected(MenuItem item)
    {
        // Each branch logs a menu-click label and opens its screen; both history ids open the same
        // list but log different labels.
        int id = item.getItemId();
        if (id == R.id.action_backup_restore) {
            analytics.trackMenuClick("menu_backup_restore");
            startActivityForResult
                    (new Intent(MainActivity2.this, BackupRestoreActivity.class),
                     ActivityRequestCode.ACTIVITY_BACKUP_RESTORE.ordinal());
            return true;
        }
        else if (id == R.id.action_display_history
                || id == R.id.action_history) {
            analytics.trackMenuClick(
                    id == R.id.action_history
                            ? "menu_history_stat" : "menu_history_stat_toolbar");
            openActionList();
            return true;
        }
        else if (id == R.id.action_children) {
            analytics.trackMenuClick("menu_my_children");
            openChildren();
            return true;
        }
        else if (id == R.id.action_reminders) {
            analytics.trackMenuClick("menu_reminders");
            openReminders();
            return true;
        }
        else if (id == R.id.action_settings) {
            analytics.trackMenuClick("menu_settings");
            openSettings();
            return true;
        }
        else if (id == R.id.action_about) {
            analytics.trackMenuClick("menu_about");
            openAbout();
            return true;
        }
        else if (id == R.id.action_feedback) {
            analytics.trackMenuClick("menu_send_feedback");
            DisplayUtils.openFeedback(this);
            return true;
        }
        else if (id == R.id.action_rate) {
            analytics.trackMenuClick("menu_rate");
            DisplayUtils.openRate(this);
            return true;
        }
        else if (id == R.id.action_recommend) {
            analytics.trackMenuClick("menu_recommend");
            DisplayUtils.openRecommend(this);
            return true;
        }
        else if (id == R.id.action_more_apps) {
            analytics.trackMenuClick("menu_more_apps");
            DisplayUtils.openMoreApps(this);
            return true;
        }
        else if (id == R.id.action_toggle_nightmode) {
            analytics.trackMenuClick("menu_night_mode");
            toggleNightMode();
            return true;
        }
        else if (id == R.id.action_select_person) {
            analytics.trackMenuClick("menu_select_person");
			// The picker is anchored to the toolbar item and preselects the current person; its
			// choice comes back through onPersonSelected.
			new PersonSelectPopup(this, database)
                    .setListener(this)
                    .show
                            (personId,
                             findViewById(R.id.action_select_person),
                             3,
                                    false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The person picker is shown only when more than one person exists. Before the menu has been
     * created this does nothing.
     */
    public void
    updateSelectPersonItem()
    {
        Menu mnu;
        MenuItem mi;

        mnu = optionsMenu;
        if (mnu == null) return;

        mi = mnu.findItem(R.id.action_select_person);

        Cursor c = database.getPersonsCursor();
        boolean isVisible = false;
        if (c != null && c.getCount() > 1) {
            isVisible = true;
        }
        // A null cursor counts as no persons and hides the item.
        if (c != null) c.close();

        mi.setVisible(isVisible);
    }

    /**
     * Undoes what onResume set up: the keep-screen-on flag, the receiver registration and the
     * pending timer tick.
     */
    @Override
    public void
    onPause()
    {
        super.onPause();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		serviceReceiver.unregister(this);

		handler.removeCallbacks(refreshTask);
	}

    /**
     * Returning true keeps the menu visible after the picker item has been updated.
     */
    @Override
    public boolean
    onPrepareOptionsMenu(Menu menu)
    {
		updateSelectPersonItem();
		return true;
	}

    @Override
    public void
    onRestart()
    {
        super.onRestart();
    }

    /**
     * Restores the screen flag, decides the selected person, binds the service, registers
     * receivers, shows the changelog once per new version, sets up reminders and starts a redraw.
     */
    @Override
    public void
    onResume()
    {
        super.onResume();

        if (settings.isKeepScreenOn())
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        Intent intent = getIntent();
        if (intent != null) {
            // PERSON_ID is read on the first resume after each intent; later resumes, -1 or the
            // pumping id fall back to the stored selection; any other id becomes it.
            personId = personIdConsumed ? -1L : intent.getLongExtra("PERSON_ID", -1L);
            personIdConsumed = true;
        }

        if (personId == PUMPING_PERSON_ID
            || personId == -1L) {
            personId = ReminderScheduler.getSelectedPersonId(this);
        }
        else {
            ReminderScheduler.setSelectedPersonId(this, personId);
        }

        // If the chosen id has no person row, such as after a deletion, the first person is used
        // and stored instead.
        ContentValues personValues = database.getPersonRow(personId);
        if (personValues == null) {
            personId = database.getFirstPersonId();
            ReminderScheduler.setSelectedPersonId(this, personId);
        }

        // Still no such person, for example when none exist, so selectNextPerson picks the first
        // row or sets 0.
        if (!database.personExists(personId)) {
            selectNextPerson();
        }

        // Bound on every resume and unbound in onStop. serviceBound records the request, so the
        // binding is released even before the connection arrives or after a disconnect.
        serviceBound = bindService
		(
			new Intent
				(this, MainService.class),
				serviceConnection,
				Context.BIND_AUTO_CREATE
		);

        serviceReceiver.register(this);

		// The version is marked as shown before the changelog opens, so it appears at most once
		// per version change.
		if (ReminderScheduler.isVersionChanged(this)) {
			ReminderScheduler.markVersionShown(this);

			if (database.getNewVersionCount() > 0) {
				DisplayUtils.showChangelog(this, settings, getString(R.string.chlog_new_version_title));
			}
		}

		// Resets the running state and registers reminder receivers, then checks for notifications
		// that are due.
		ReminderScheduler.setRunning(this, false);
        ReminderScheduler.registerReceivers(this);
        ReminderScheduler.checkPendingNotifications(this);

        refreshWidgets();

        // Onboarding visibility is set before the redraw; refreshAll does nothing here until the
        // service connection arrives.
        updateOnboardingVisibility();
        refreshAll();
    }

    @Override
    public void
    onSaveInstanceState(Bundle save)
    {
        super.onSaveInstanceState(save);
        save.putBoolean("SAVED_INSTANCE_STATE_CONSUMED_INTENT", intentConsumed);
        save.putBoolean("SAVED_INSTANCE_STATE_CONSUMED_PERSON_ID", personIdConsumed);
    }

    /**
     * Requests permissions based on the stored permission state. A state above 1, or any
     * new-version entries, leads to the notification request; states 3 and 10 also request storage
     * access.
     */
    @Override
    public void
    onStart()
    {
        super.onStart();

        long st = ReminderScheduler.getPermissionState(this);

        if
            (
                (st > 1)
                ||
                (database.getNewVersionCount() > 0)
            )
        {
            requestNotificationPermissionIfNeeded();
        }

        if (st == 3
            || st == 10
        )
            PermissionHelper.requestStoragePermission(
                    this,
                    ActivityRequestCode
                            .ACTIVITY_QUERY_PERMISSION_WRITE_EXTERNAL_STORAGE
                            .ordinal()
            );
        // Deferred actions are flushed through this callback only while the activity is started;
        // onStop clears it again.
        deferredActions.setCallback(() -> flushDeferredActions());
    }

    @Override
    protected void
    onStop()
    {
        // Unbinds a binding that onResume requested, and clears the flag so that a second onStop
        // does not unbind twice.
        if (serviceConnection != null && serviceBound)
        {
            unbindService(serviceConnection);
            serviceBound = false;
        }

        // Cleared so deferred actions are not flushed into a stopped activity.
        deferredActions.setCallback(null);
        super.onStop();
    }

    // Consumes the starting intent only once and not when the app is relaunched from history.
    @Override
    public void
    onWindowFocusChanged(boolean focused)
    {
        super.onWindowFocusChanged(focused);

        Intent starter = null;
        boolean launchedFromHistory = false;

        starter = getIntent();
        // Without an intent there is nothing to act on.
        if (starter == null) return;

        // An activity relaunched from recents gets its old intent again; this flag is how that
        // case is detected.
        launchedFromHistory =
                (starter.getFlags()
                        & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;

        // Only the first focus gain for a fresh intent goes on; later focus changes, and
        // relaunches from history, return here.
        if (launchedFromHistory == false && !intentConsumed) {
            intentConsumed = true;
        }
        else {
            return;
        }

        // SOURCE selects the path: 1 opens the dialog with the tag and note from the intent, while
        // 2 and 3 open a plain toggle. Any other value does nothing.
        int source = starter.getIntExtra
            ("SOURCE",
             0);

        if (source == 1) {
            // ACTION_TYPE is an ActivityType ordinal; a missing extra gives ordinal 0.
            ActivityType recordType = ActivityType.values
				(
				)[getIntent().getIntExtra
					(
						"ACTION_TYPE",
						0
					)];

        	long existingPersonId = starter.getLongExtra("PERSON_ID", -1L);

            // If the database already holds an active record of this type for the person, the
            // method returns, so this path cannot turn into the stop dialog.
            if (database.hasActiveRecord(existingPersonId, recordType))
                return;

            // An unknown person id is rejected, except the shared pumping id.
            if (!database.personExists(existingPersonId)
				&&	existingPersonId != PUMPING_PERSON_ID)
                return;

        	int actionTag = starter.getIntExtra("ACTION_TAG", 0);
            String actionNote = starter.getStringExtra("ACTION_NOTE");
            // A missing note becomes an empty string, which is what toggleAction stores on the
            // record.
            if (actionNote == null) actionNote = "";
            toggleAction
				(existingPersonId,
				 recordType,
				 actionTag,
				 actionNote);
        }
        if (
            (source == 3)
                || (source == 2)
        )
        {
            ActivityType recordType;

            // Here a missing ACTION_TYPE gives NONE, which is rejected two lines below.
            recordType =
                ActivityType.values()[getIntent().getIntExtra(
                        "ACTION_TYPE",
                        ActivityType.NONE.ordinal()
                )];

            // Simple record toggle implies that there is a person. Check nevertheless.
            long existingPersonId = starter.getLongExtra("PERSON_ID", -1L);
            if (!database.personExists(existingPersonId) && existingPersonId != PUMPING_PERSON_ID) return;
            if (recordType == ActivityType.NONE) return;
            toggleAction(existingPersonId, recordType, null, "");
        }
	}

      /**
       * Builds a finished record with start and end set to now, no pause and empty fields, picks
       * the ADD event for the type, and opens the dialog so the user can edit it before saving.
       * Pumping records are moved to the shared pumping id.
       */
      public void
      addNewAction
        (ActivityType type)
      {
        ActionRecord r = new ActionRecord();
        r.breast = ActionTag.NONE;
        r.excretion = DiaperPottyTag.NONE;
        r.volume = 0.0;
        r.weight = 0.0;
        r.start = System.currentTimeMillis();
        r.end = r.start;
        r.pause = 0;
        r.note = "";
        r.noteFlag = 0;

        r.personId = personId;
        switch (type) {
            case BREAST_FEED:
                r.event = ActionEvent.ADT_BREAST_FEED_ADD;
                break;
            case BOTTLE_FEED:
                r.event = ActionEvent.ADT_BOTTLE_FEED_ADD;
                r.noteFlag = 0;
                // With bottle counters on, the dialog gets the stored counter for keys 1 to 4 of
                // the selected person, and the bottle type starts as the one last shown.
                if (settings.isBottleCounters()) {
                    SparseArray<Double> vol = new SparseArray<>();
                    // SparseArray keeps its keys sorted, so the 1, 3, 2, 4 insertion order has no
                    // effect on iteration.
                    vol.put(1,
                            database.getBottleCounter(personId, 1));
                    vol.put(3,
                            database.getBottleCounter(personId, 3));
                    vol.put(2,
                            database.getBottleCounter(personId, 2));
                    vol.put(4,
                            database.getBottleCounter(personId, 4));
                    r.bottleVolumes = vol;
                    r.noteFlag = lastBottleType;
                }
                break;
            case PUMPING:
                r.personId = PUMPING_PERSON_ID;
                r.event = ActionEvent.ADT_PUMP_ADD;
                break;
            case DIAPER_CHANGE:
                r.event = ActionEvent.ADT_DIAPER_CHANGE_ADD;
                break;
            case POTTY:
                r.event = ActionEvent.ADT_POTTY_ADD;
                break;
            case SLEEPING:
                r.event = ActionEvent.ADT_SLEEPING_ADD;
                break;
            case ACTIVITIES:
                r.event = ActionEvent.ADT_ACTIVITY_ADD;
                break;
            case FOOD:
                r.event = ActionEvent.ADT_FOOD_ADD;
                break;
            case HEALTH:
                r.event = ActionEvent.ADT_HEALTH_ADD;
                break;
            case MEASURES:
                r.event = ActionEvent.ADT_MEASURES_ADD;
                break;
            case NOTE:
                r.event = ActionEvent.ADT_NOTE_ADD;
                r.noteFlag = 0;
                break;
        }
        showActionDialog(r);
    }

	/**
	 * Moves the selection to the next person in cursor order, wrapping at the end. For ids [4, 7,
	 * 9], a current 7 gives index (1 + 1) % 3 = 2, so 9, and a current 9 gives 4. An id not in the
	 * list leaves i at -1, which gives index 0, the first person. With no rows the selection
	 * becomes 0; with a null cursor nothing changes.
	 */
	public void
	selectNextPerson()
	{
		Cursor	c = database.getPersonsCursor();

		ArrayList	l = new ArrayList<>();

		if (c != null) {
		    if (c.getCount() >= 1) {
                int i = -1;
		        int ci = 0;
		        long lid;
                c.moveToFirst();
		        while(!c.isAfterLast()) {
                    lid = c.getLong(c.getColumnIndex("_id"));
                    l.add(lid);
		            if (lid == personId) i = ci;
                    c.moveToNext();
                    ci++;
                }

                // The list is a raw ArrayList of boxed longs, so the element is cast back to Long.
                personId = (Long)l.get((i + 1) % l.size());
                ReminderScheduler.setSelectedPersonId(this, personId);
		        refreshAll();
            }
            else {
		        personId = 0;
                ReminderScheduler.setSelectedPersonId(this, personId);
            }

            c.close();
        }
	}

	/**
	 * The tags under which onCreate adds the two fragments and under which later lookups find
	 * them.
	 */
	private final String actionsMenuTag = "actionsMenuTag";
	private final String addBabyFragmentTag = "addBabyFragmentTag";

	/**
	 * Gives the label for LEFT, RIGHT or BOTH, and an empty string for any other tag.
	 */
	private String
	breastLabel
	(ActionTag type)
	{
		String label = "";
		switch (type) {
			case LEFT:
				label = getString(R.string.left_breast);
				break;
			case RIGHT:
				label = getString(R.string.right_breast);
				break;
			case BOTH:
				label = getString(R.string.both_breasts);
		}
		return label;
	}

	private String
	formatTimestamp
	(long ts)
	{
		return formatElapsedSince(ts);
	}

	/**
	 * Equal timestamps mark an instant record, which gets a single "time ago" text; otherwise both
	 * ends are shown.
	 */
	private String
	formatTimeRange
	(long ts1, long ts2)
	{
		if (ts1 == ts2)
			return formatElapsedSince(ts1);
		else
			return formatElapsedRange(ts1, ts2);
	}

	/**
	 * The difference in milliseconds is divided down to whole seconds, dropping the remainder; for
	 * example 0 to 90,500 ms gives 90 seconds.
	 */
	private String
	formatDuration
	(long ts1, long ts2)
	{
		long dur = (ts2 - ts1)/1000;
		return DisplayUtils.formatSeconds(this, dur);
	}

	/**
	 * Builds a "time ago" text from the current clock. From 3 days on only days are shown; below
	 * that, hours (not reduced by 24) and the minutes remainder. For example, 7,500,000 ms gives
	 * 125 minutes, so 2 hours and 5 minutes; 71 hours shows as 71 hours, and 72 hours as 3 days.
	 */
	private String
	formatElapsedSince
	(long ts)
	{
		long ets = System.currentTimeMillis();
		long elapsed = ets - ts;

		String r = "";

		long minutes = elapsed/1000/60;
		long hours = minutes/60;
		long days = hours/24;

		if (days >= 3) r = days + " " + getString(R.string.time_unit_days);
		else {
			if (hours > 0) {
				r += (hours) + " " + getString(R.string.time_unit_hours) + ", ";
			}
			r += (minutes%60) + " " + getString(R.string.time_unit_minutes);
		}

		// For cs, sk, de, fr, es and pt the "before" word goes in front; for every other language
		// it is appended.
		String lang = Locale.getDefault().getLanguage();

		if (lang.equals("cs")
		|| lang.equals("sk")
				|| lang.equals("de")
				|| lang.equals("fr")
				|| lang.equals("es")
				|| lang.equals("pt"))
			r = getString(R.string.time_before) + " " + r;
		else if (lang.equals("ru")
				|| lang.equals("uk")
				|| lang.equals("be")
				|| lang.equals("nl")
				|| lang.equals("it")
				|| lang.equals("pl")
				|| lang.equals("tr")
				|| lang.equals("ja")
				|| lang.equals("ko"))
      			r += " " + getString(R.string.time_before);
		else
			r += " " + getString(R.string.time_before);

		return r;
	}

	/**
	 * Like formatElapsedSince, but adds how long ago the record ended. For example, a start 3 h 10
	 * min ago and an end 2 h 40 min ago give "3 h, 10 min – 2 h, 40 min" with the "before" word
	 * placed by language. When the start is 3 or more days ago, only the days are shown.
	 */
	private String
	formatElapsedRange
	(long sts, long ets)
	{
		long ts = System.currentTimeMillis();
		long elapsedStart = ts - sts;
		long elapsedEnd = ts - ets;

		String r = "";

		long startSeconds = elapsedStart/1000;
		long startMinutes = startSeconds/60;
		long startHours = startMinutes/60;
		long startDays = startHours/24;

		long endSeconds = elapsedEnd/1000;
		long endMinutes = endSeconds/60;
		long endHours = endMinutes/60;

		// Length of the record in whole seconds; records shorter than 60 seconds show only the
		// start part.
		long lengthSeconds = (ets - sts)/1000;

		if (startDays >= 3)
			r = startDays + " " + getString(R.string.time_unit_days);
		else {
			if (startHours > 0) {
				r += (startHours)
						+ " " + getString(R.string.time_unit_hours)
						+ ", ";
			}
			r += (startMinutes%60)
					+ " " + getString(R.string.time_unit_minutes)
					+ " ";

			// Integer division rounds toward zero, so an end less than a minute in the future
			// still gives 0 minutes and passes; an end a minute or more ahead gives negative
			// values and the end part is left out.
			if (endHours >= 0
					&& endMinutes >= 0
					&& lengthSeconds >= 60) {
				r += "\u2013 ";
				if (endHours > 0)
					r += (endHours)
						+ " " + getString(R.string.time_unit_hours)
						+ ", ";
				r += (endMinutes%60)
						+ " " + getString(R.string.time_unit_minutes);
			}
		}

		String lang = Locale.getDefault().getLanguage();

		// The same language rule as in formatElapsedSince: the listed six put the word first and
		// all others append it.
		if (lang.equals("cs")
				|| lang.equals("sk")
				|| lang.equals("de")
				|| lang.equals("fr")
				|| lang.equals("es")
				|| lang.equals("pt"))
			r = getString(R.string.time_before) + " " + r;
		else if (lang.equals("ru")
				|| lang.equals("uk")
				|| lang.equals("be")
				|| lang.equals("nl")
				|| lang.equals("it")
				|| lang.equals("pl"))
      			r += " " + getString(R.string.time_before);
		else
			r += " " + getString(R.string.time_before);

		return r;
	}

	/**
	 * Every full redraw passes true, so the timer ticker is cancelled and started again only if
	 * something is running.
	 */
	private void
	refreshAll()
	{
	    updateView(true);
	}

	/**
	 * Turns a stored or active record into a timer update for its type. The type comes from the
	 * stored ordinal and the label resource from event_flag, and the result goes to whichever
	 * fragment is shown.
	 */
	private void
	updateTimerFromValues
	(ContentValues v)
	{
		int status = v.getAsInteger("event_flag");
		long start = v.getAsLong("start");
		long pause = v.getAsLong("pause");
		long end = v.getAsLong("end");
		long ets = System.currentTimeMillis();
		long interval;
		long sinceEnd;
		ActivityType type;
		type = ActivityType.values()[v.getAsInteger("type")];
		String intervalLabel = getString(EventFlagLabels.getLabelRes(status));
		// While the record runs, the interval runs up to now and sinceEnd is 0. Example: start
		// 10:00, pause 5 min, now 10:30 gives an interval of 25 min. Otherwise, with end 10:20,
		// the interval is 15 min and sinceEnd at 10:30 is 10 + 5 = 15 min, because pause is added
		// back.
		if (status == BabyFeedDatabase.FLAG_RUNNING) {
			sinceEnd = 0;
			interval = (ets - start - pause);
		}
		else {
			interval = (end - start - pause);
			sinceEnd = ets - end + pause;
		}
		Fragment frg = getActionsFragment();
		// The fragment is either the list or the grid one, so anything that is not a list fragment
		// is cast to the grid type.
		if (frg != null) {
			if (frg instanceof ActionsListFragment)
				((ActionsListFragment)frg)
					.updateTimer
						(type,
						interval,
						sinceEnd,
						intervalLabel);
			else
				((ActionsGridFragment)frg)
					.updateTimer
						(type,
						interval,
						sinceEnd,
						intervalLabel);
		}
	}

	/**
	 * Shows the newest bottle record from the cursor, or clears the row when the cursor is empty.
	 * An end time is shown only for timed bottle types, and a duration only when the timed setting
	 * is also on. Today's count, duration and volume totals are added when the count is above
	 * zero.
	 */
	private void bindBottleEntry
			(Cursor r,
			 long recordCount,
			 long absDurationSeconds,
			 double absVolume)
	{
		if (!r.moveToFirst()) {
			notifyEmptyType(ActivityType.BOTTLE_FEED);
			return;
		}
		long startTime = r.getLong(r.getColumnIndex("start"));
		long endTime = r.getLong(r.getColumnIndex("end"));
		long pauseDuration = r.getLong(r.getColumnIndex("pause"));
		long status = r.getLong(r.getColumnIndex("event_flag"));
		int	bottleType = r.getInt(r.getColumnIndex("note_flag"));
		double	volume = r.getDouble(r.getColumnIndex("volume"));

		// The type shown here becomes the default for the next bottle record that addNewAction or
		// toggleAction builds.
		lastBottleType = bottleType;
		String timeStart = DisplayUtils.formatClockTime
				(startTime,
						settings.isUse24h(),
						settings.getDateFormat());
		String timeEnd = "";
		if (BottleFeedHelper.isTimed(bottleType))
			timeEnd = DisplayUtils.formatClockTime
					(endTime,
							settings.isUse24h(),
							settings.getDateFormat());
		String note = r.getString(r.getColumnIndex("note"));
		String timeRange = formatTimeRange(startTime, endTime);
		String duration = "";
		if (BottleFeedHelper.isTimed(bottleType)
				&& settings.isTimedBottle())
			duration = formatDuration(startTime,	endTime - pauseDuration);
		String pause = formatDuration(0L, pauseDuration);
		String volumeFormat;
		// When isVolumeImperial is true, the stored volume is converted and shown with one decimal;
		// otherwise it is rounded to a whole number.
		if (database.isVolumeImperial()) {
			volume = USUnits.ml2oz(volume);
			volumeFormat = "%.1f";
		}
		else
			volumeFormat = "%.0f";
		String label = getString(BottleFeedHelper.getNameRes(bottleType));
		// hasVolume and hasDuration decide which parts join the label, each after " - ". For
		// example, a bottle of 120 with a duration string gives "name - 120 unit - duration".
		boolean hasVolume = (volume != 0);
		boolean hasDuration = !duration.equals("");

		if (hasVolume)
			label += " - "
					+ String.format(volumeFormat, volume)
					+ " "
					+ getString(settings.getVolumeUnitRes());

		if (hasDuration)
			label += " - " + duration;

		if (pauseDuration > 0) {
			label += "  ("
					+ getString(R.string.pause)
					+ " "
					+ pause
					+ ")";
		}

		// While a bottle feed is running, the label is set to null and the end and range texts are
		// blanked; the null label also makes the code below fill the timer from the active record.
		if (mainService.hasRecord(personId, ActivityType.BOTTLE_FEED)) {
			label = null;
			timeRange = "";
			timeEnd = "";
		}

		String recordCountText = "";
		String absDurationText = "";
		String absVolumeText = "";
		// Totals stay empty strings when nothing was recorded today; the duration total also stays
		// empty when it is 0.
		if (recordCount > 0) {
			recordCountText = Long.toString(recordCount);
			if (absDurationSeconds > 0)
				absDurationText = DisplayUtils.formatSeconds(this, absDurationSeconds);
			absVolumeText =
					String.format(volumeFormat, absVolume)
							+ " "
							+ getString(settings.getVolumeUnitRes());
		}

		ActionRow a = new ActionRow
				(ActivityType.BOTTLE_FEED,
						label,
						timeStart,
				timeEnd,
				timeRange,
				note,
				status,
				recordCountText,
				absDurationText,
				absVolumeText,
				"");

		showEntry(a);

		if (label == null) {
			ContentValues cv = mainService.getActiveRecord
					(personId,
					 ActivityType.BOTTLE_FEED);
			updateTimerFromValues(cv);
		}
	}

	/**
	 * Shows the newest breast-feed record and today's totals. The label breaks down as side,
	 * volume, duration and pause, joined by " - ". For example, LEFT with 60 and a duration gives
	 * "left - 60 unit - duration". A record with tag NONE shows only the plain breast-feed title.
	 */
	private void bindBreastEntry
			(Cursor r,
			 long recordCount,
			 long absDurationSeconds,
			 double absVolume)
	{
		if (!r.moveToFirst()) {
			notifyEmptyType(ActivityType.BREAST_FEED);
			return;
		}
		long startTime = r.getLong(r.getColumnIndex("start"));
		long endTime = r.getLong(r.getColumnIndex("end"));
		long pauseDuration = r.getLong(r.getColumnIndex("pause"));
		long status = r.getLong(r.getColumnIndex("event_flag"));
		ActionTag type = ActionTag.values()[r.getInt(r.getColumnIndex("breast"))];
		double volume = r.getDouble(r.getColumnIndex("volume"));
		String timeStart = DisplayUtils.formatClockTime
				(startTime,
				 settings.isUse24h(),
				 settings.getDateFormat());
		String timeEnd = DisplayUtils.formatClockTime
				(endTime,
				 settings.isUse24h(),
				 settings.getDateFormat());
		String note = r.getString(r.getColumnIndex("note"));
		String timeRange = formatTimeRange(startTime, endTime);
		// The pause is taken off the end before the length is measured: start 10:00, end 10:30 and
		// a 5-minute pause give 25 minutes.
		String duration = formatDuration(startTime, endTime - pauseDuration);
		String pause = formatDuration(0, pauseDuration);
		String volumeFormat;
		if (database.isVolumeImperial()) {
			volume = USUnits.ml2oz(volume);
			volumeFormat = "%.1f";
		}
		else
			volumeFormat = "%.0f";
		String label = getString(R.string.breast_feed);
		if (type != ActionTag.NONE) {
			label = breastLabel(type);
			boolean hasVolume = (volume != 0);
			boolean hasDuration = !duration.equals("");

			if (hasVolume || hasDuration)
				label += " - ";

			if (hasVolume) {
				label += String.format(volumeFormat, volume) + " " + getString(settings.getVolumeUnitRes());
				if (hasDuration)
					label += " - ";
			}

			if (hasDuration) {
				label += duration;
			}

			if (pauseDuration > 0) {
				label += "  (" + getString(R.string.pause) + " " + pause + ")";
			}
		}

		// A running breast feed replaces the label with null and blank times, and its live timer
		// is filled from the service below.
		if (mainService.hasRecord(personId, ActivityType.BREAST_FEED)) {
			label = null;
			timeRange = "";
			timeEnd = "";
		}

		String recordCountText = "";
		String absDurationText = "";
		String absVolumeText = "";
		if (recordCount > 0) {
			recordCountText = Long.toString(recordCount);
			if (absDurationSeconds > 0)
				absDurationText = DisplayUtils.formatSeconds(this, absDurationSeconds);
			absVolumeText =
					String.format(volumeFormat, absVolume)
							+ " "
							+ getString(settings.getVolumeUnitRes());
		}

		ActionRow a = new ActionRow
				(ActivityType.BREAST_FEED,
						label,
						timeStart,
				timeEnd,
				timeRange,
				note,
				status,
				recordCountText,
				absDurationText,
				absVolumeText,
				"");

		showEntry(a);

		if (label == null) {
			ContentValues cv = mainService.getActiveRecord
					(personId,
					 ActivityType.BREAST_FEED);
			updateTimerFromValues(cv);
        }
    }

	/**
	 * Shows the newest diaper change. The label comes from its excretion tag, and today's count is
	 * written as "N (wet W, pooped P)". The two part counts come from updateView, where records
	 * tagged BOTH count toward both.
	 */
	private void bindDiaperEntry
			(Cursor r,
			 long recordCount,
			 long wetCount,
			 long exCount)
	{
		if (!r.moveToFirst()) {
			notifyEmptyType(ActivityType.DIAPER_CHANGE);
			return;
		}
		long startTime = r.getLong(r.getColumnIndex("start"));
		long status = r.getLong(r.getColumnIndex("event_flag"));
		// The excretion column holds a DiaperPottyTag ordinal; values() maps it back.
		DiaperPottyTag excretion = DiaperPottyTag.values()[r.getInt(r.getColumnIndex("excretion"))];
		String label;

		label = getString(R.string.diaper_change);

		if (excretion == DiaperPottyTag.WET)
			label = getString(R.string.diaper_wet);

		if (excretion == DiaperPottyTag.POOPED)
			label = getString(R.string.diaper_pooped);

		if (excretion == DiaperPottyTag.BOTH)
			label = getString(R.string.diaper_both);

		String timeStart = DisplayUtils.formatClockTime
				(startTime,
				 settings.isUse24h(),
				 settings.getDateFormat());
		String elapsedTime = formatTimestamp(startTime);
		String note = r.getString(r.getColumnIndex("note"));

		String recordCountText = "";
		String absDurationText = "";
		String absVolumeText = "";
		if (recordCount > 0) {
			recordCountText = Long.toString(recordCount);
			recordCountText += " (";

			recordCountText += getString(R.string.diaper_wet).toLowerCase();
			recordCountText += " " + Long.toString(wetCount);
			recordCountText += ", ";

			recordCountText += getString(R.string.diaper_pooped).toLowerCase();
			recordCountText += " " + Long.toString(exCount);
			recordCountText += ")";
		}

		ActionRow a = new ActionRow
				(ActivityType.DIAPER_CHANGE,
						label,
						timeStart,
						"",
						elapsedTime,
				note,
				status,
				recordCountText,
				absDurationText,
				absVolumeText,
				"");

		showEntry(a);
	}

	/**
	 * The same scheme as the diaper row, using potty labels and the pee and poo counts from
	 * updateView.
	 */
	private void bindPottyEntry
			(Cursor r,
			 long recordCount,
			 long peeCount,
			 long pooCount)
	{
		if (!r.moveToFirst()) {
			notifyEmptyType(ActivityType.POTTY);
			return;
		}
		long startTime = r.getLong(r.getColumnIndex("start"));
		long status = r.getLong(r.getColumnIndex("event_flag"));
		DiaperPottyTag excretion = DiaperPottyTag.values()[r.getInt(r.getColumnIndex("excretion"))];
		String label;

		label = getString(R.string.potty);

		if (excretion == DiaperPottyTag.WET)
			label = getString(R.string.potty_pee);

		if (excretion == DiaperPottyTag.POOPED)
			label = getString(R.string.potty_poo);

		if (excretion == DiaperPottyTag.BOTH)
			label = getString(R.string.potty_both);

		String timeStart = DisplayUtils.formatClockTime
				(startTime,
				 settings.isUse24h(),
				 settings.getDateFormat());
		String elapsedTime = formatTimestamp(startTime);
		String note = r.getString(r.getColumnIndex("note"));

		String recordCountText = "";
		String absDurationText = "";
		String absVolumeText = "";
		if (recordCount > 0) {
			recordCountText = Long.toString(recordCount);
			recordCountText += " (";

			recordCountText += getString(R.string.potty_pee).toLowerCase();
			recordCountText += " " + Long.toString(peeCount);
			recordCountText += ", ";

			recordCountText += getString(R.string.potty_poo).toLowerCase();
			recordCountText += " " + Long.toString(pooCount);
			recordCountText += ")";
		}

		ActionRow a = new ActionRow
				(ActivityType.POTTY,
						label,
						timeStart,
						"",
						elapsedTime,
				note,
				status,
				recordCountText,
				absDurationText,
				absVolumeText,
				"");

		showEntry(a);
	}

	/**
	 * Shows the newest sleep record, labelled with its duration minus pauses, plus today's count
	 * and total duration. A running sleep blanks the label and times and fills the live timer
	 * instead.
	 */
	private void bindSleepingEntry
			(Cursor r,
			 long recordCount,
			 long absDurationSeconds)
	{
		if (!r.moveToFirst()) {
			notifyEmptyType(ActivityType.SLEEPING);
			return;
		}
		long startTime = r.getLong(r.getColumnIndex("start"));
		long endTime = r.getLong(r.getColumnIndex("end"));
		long pauseDuration = r.getLong(r.getColumnIndex("pause"));
		long status = r.getLong(r.getColumnIndex("event_flag"));
		String timeStart = DisplayUtils.formatClockTime
				(startTime,
				 settings.isUse24h(),
				 settings.getDateFormat());
		String timeEnd = DisplayUtils.formatClockTime
				(endTime,
				 settings.isUse24h(),
				 settings.getDateFormat());
		String note = r.getString(r.getColumnIndex("note"));
		// Both arguments are the end time, so formatTimeRange takes its single-time branch and the
		// row shows the time since the sleep ended.
		String timeRange = formatTimeRange(endTime, endTime);
		String duration = formatDuration(startTime, endTime - pauseDuration);
		String pause = formatDuration(0, pauseDuration);
		String label = getString(R.string.sleeping);
		if (!duration.equals(""))
			label += " - " + duration;
		if (pauseDuration > 0)
			label += "  (" + getString(R.string.pause) + " " + pause + ")";
		if (mainService.hasRecord(personId, ActivityType.SLEEPING)) {
			label = null;
			timeEnd = "";
			timeRange = "";
		}
		String recordCountText = "";
		String absDurationText = "";
		String absVolumeText = "";
		if (recordCount > 0) {
			recordCountText = Long.toString(recordCount);
			if (absDurationSeconds > 0)
				absDurationText = DisplayUtils.formatSeconds(this, absDurationSeconds);
		}
		ActionRow a = new ActionRow
				(ActivityType.SLEEPING,
						label,
						timeStart,
				timeEnd,
				timeRange,
				note,
				status,
				recordCountText,
				absDurationText,
				absVolumeText,
				"");
		showEntry(a);
		if (label == null) {
			ContentValues cv = mainService.getActiveRecord
					(personId,
					 ActivityType.SLEEPING);
			updateTimerFromValues(cv);
        }
    }

	/**
	 * Shows the newest health record with today's count. Only records whose note_flag equals the
	 * temperature flag add a temperature to the label.
	 */
	private void bindHealthEntry
			(Cursor r,
			 long recordCount)
	{
		if (!r.moveToFirst()) {
			notifyEmptyType(ActivityType.HEALTH);
			return;
		}
		long startTime = r.getLong(r.getColumnIndex("start"));
		long status = r.getLong(r.getColumnIndex("event_flag"));
		long healthTag = r.getLong(r.getColumnIndex("note_flag"));
		double temperature = r.getDouble(r.getColumnIndex("varReal"));
		String label;

		label = getString(R.string.health);

		String timeStart = DisplayUtils.formatClockTime(startTime, settings.isUse24h(), settings.getDateFormat());
		String elapsedTime = formatTimestamp(startTime);
		String note = r.getString(r.getColumnIndex("note"));

		// The temperature is appended only for the temperature tag. Otherwise the label is just
		// the health title.
		if (healthTag == ActionDialogFragment.FLAG_TEMPERATURE) {
			// The value is first brought to Celsius when the database says stored values need it,
			// and then turned to Fahrenheit when that is the display unit; this order keeps both
			// conversions working from Celsius.
			if (database.needsTemperatureConversion())
				temperature = TemperatureConverter.toCelsius(temperature);
			if (database.isTemperatureFahrenheit())
				temperature = TemperatureConverter.toFahrenheit(temperature);
			label += " - " + (String.format("%.1f", temperature)) + " " + getString(settings.getTemperatureUnitRes());
		}

		String recordCountText = "";
		String absDurationText = "";
		String absVolumeText = "";
		if (recordCount > 0) {
			recordCountText = Long.toString(recordCount);
		}

		ActionRow a = new ActionRow
				(ActivityType.HEALTH,
						label,
						timeStart,
						"",
						elapsedTime,
				note,
				status,
				recordCountText,
				absDurationText,
				absVolumeText,
				"");
		showEntry(a);
	}

	/**
	 * Shows the newest pumping record, read under the shared pumping id. A NONE side keeps the
	 * pumping title, but volume, duration and pause are still appended, unlike the breast-feed
	 * row.
	 */
	private void bindPumpingEntry
		(Cursor r,
		 long recordCount,
		 long absDurationSeconds,
		 double absVolume)
	{
		if (!r.moveToFirst()) {
			notifyEmptyType(ActivityType.PUMPING);
			return;
		}
		long startTime = r.getLong(r.getColumnIndex("start"));
		long endTime = r.getLong(r.getColumnIndex("end"));
		long pauseDuration = r.getLong(r.getColumnIndex("pause"));
		long status = r.getLong(r.getColumnIndex("event_flag"));
		ActionTag type = ActionTag.values()[r.getInt(r.getColumnIndex("breast"))];
		double volume = r.getDouble(r.getColumnIndex("volume"));
		String timeStart = DisplayUtils.formatClockTime
				(startTime,
				settings.isUse24h(),
				settings.getDateFormat());
		String timeEnd = DisplayUtils.formatClockTime
				(endTime,
				settings.isUse24h(),
				settings.getDateFormat());
		String note = r.getString(r.getColumnIndex("note"));
		String timeRange = formatTimeRange(startTime, endTime);
		String duration = formatDuration(startTime, endTime - pauseDuration);
		String pause = formatDuration(0, pauseDuration);

		String volumeFormat;
		if (database.isVolumeImperial()) {
			volume = USUnits.ml2oz(volume);
			volumeFormat = "%.1f";
		}
		else
			volumeFormat = "%.0f";

		String label = getString(R.string.pumping);
		if (type != ActionTag.NONE)
			label = breastLabel(type);

		boolean hasVolume = (volume != 0);
		boolean hasDuration = !duration.equals("");

		if (hasVolume || hasDuration)
			label += " - ";

		if (hasVolume) {
			label += String.format(volumeFormat, volume) + " " + getString(settings.getVolumeUnitRes());
			if (hasDuration)
				label += " - ";
		}

		if (hasDuration) {
			label += duration;
		}

		if (pauseDuration > 0) {
			label += "  (" + getString(R.string.pause) + " " + pause + ")";
		}
		// The running check and the active-record lookup below use the pumping id, matching where
		// pumping records are stored.
		if (mainService.hasRecord
				(PUMPING_PERSON_ID, ActivityType.PUMPING)) {
			timeEnd = "";
			timeRange = "";
			label = null;
		}
		String recordCountText = "";
		String absDurationText = "";
		String absVolumeText = "";
		if (recordCount > 0) {
			recordCountText = Long.toString(recordCount);
			if (absDurationSeconds > 0)
				absDurationText = DisplayUtils.formatSeconds(this, absDurationSeconds);
			absVolumeText =
					String.format(volumeFormat, absVolume)
							+ " "
							+ getString(settings.getVolumeUnitRes());
		}
		ActionRow a = new ActionRow
				(ActivityType.PUMPING,
						label,
						timeStart,
				timeEnd,
				timeRange,
				note,
				status,
				recordCountText,
				absDurationText,
				absVolumeText,
				"");
		showEntry(a);
		if (label == null) {
			ContentValues cv = mainService.getActiveRecord
					(PUMPING_PERSON_ID,
					 ActivityType.PUMPING);
            updateTimerFromValues(cv);
        }
    }

    /**
     * Shows the newest note with its time and today's note count.
     */
    private void bindNoteEntry
			(Cursor r,
			 long recordCount)
	{
		if (!r.moveToFirst()) {
			notifyEmptyType(ActivityType.NOTE);
			return;
		}
		long startTime = r.getLong(r.getColumnIndex("start"));
		long status = r.getLong(r.getColumnIndex("event_flag"));
		String label;

		label = getString(R.string.note);

		String timeStart = DisplayUtils.formatClockTime(startTime, settings.isUse24h(), settings.getDateFormat());
		String elapsedTime = formatTimestamp(startTime);
		String note = r.getString(r.getColumnIndex("note"));

		String recordCountText = "";
		String absDurationText = "";
		String absVolumeText = "";
		if (recordCount > 0) {
			recordCountText = Long.toString(recordCount);
		}

		ActionRow a = new ActionRow
				(ActivityType.NOTE,
						label,
						timeStart,
						"",
						elapsedTime,
				note,
				status,
				recordCountText,
				absDurationText,
				absVolumeText,
				"");
		showEntry(a);
	}

	/**
	 * Shows the newest weight, height and head measurements, with no daily totals.
	 */
	private void bindMeasuresEntry
			(Cursor r)
	{
		if (!r.moveToFirst()) {
			notifyEmptyType(ActivityType.MEASURES);
			return;
		}
		long startTime = r.getLong(r.getColumnIndex("start"));
		long status = r.getLong(r.getColumnIndex("event_flag"));
		double weight = r.getDouble(r.getColumnIndex("weight"));
		int weightUnit;
		int heightUnit;
		String weightFormat = "%.2f";
		String heightFormat;
		double height = r.getDouble(r.getColumnIndex("height"));
		double head = r.getDouble(r.getColumnIndex("head"));
		heightUnit = R.string.cm;
		weightUnit = R.string.kg;
		// The stored weight is divided by 1000 before it is labelled in kg, so a stored 4250 shows
		// as 4.25 kg.
		weight /= 1000;
		// When isWeightImperial is true, the value is converted and labelled in lb.
		if (database.isWeightImperial()) {
			weight = MeasureConverter.convertKilograms(weight);
			weightUnit = R.string.lb;
		}
		// When isHeightImperial is true, height and head are converted and shown in inches with two
		// decimals; otherwise they are shown in cm with one.
		if (database.isHeightImperial()) {
			height = MeasureConverter.toInches(height);
			head = MeasureConverter.toInches(head);
			heightUnit = R.string.inch;
			heightFormat =  "%.2f";
		}
		else
			heightFormat = "%.1f";

		// The label always holds all three values in the form "weight - height - head". Height and
		// head share one format and unit, so 52.0 cm and 36.5 cm show as "52.0 cm - 36.5 cm".
		String label = String.format(weightFormat, weight)
				+ " "
				+ getString(weightUnit)
				+ " - "
				+ String.format(heightFormat, height)
				+ " "
				+ getString(heightUnit)
				+ " - "
				+ String.format(heightFormat, head)
				+ " "
				+ getString(heightUnit);

		String timeStart = DisplayUtils.formatClockTime(startTime, settings.isUse24h(), settings.getDateFormat());
		String elapsedTime = formatTimestamp(startTime);
		String note = r.getString(r.getColumnIndex("note"));
		String weightText = "";
		String heightText = "";
		String recordCountText = "";

		ActionRow a = new ActionRow
				(ActivityType.MEASURES,
						label,
						timeStart,
						"",
						elapsedTime,
				note,
				status,
				recordCountText,
				weightText,
				heightText,
				"");
		showEntry(a);
	}

	/**
	 * Sends a built row to whichever fragment is showing; nothing happens if neither exists yet.
	 */
	private void showEntry
			(ActionRow row)
	{
		Fragment f = getActionsFragment();
		if (f != null) {
			if (f instanceof ActionsListFragment)
				((ActionsListFragment) f).updateEntry(row);
			else
				((ActionsGridFragment) f).updateEntry(row);
		}
	}

	/**
	 * Tells the fragment that a type has no records, so its row is cleared instead of keeping old
	 * content.
	 */
	private void notifyEmptyType
			(ActivityType type)
	{
		Fragment f = getActionsFragment();
		if (f != null) {
			if (f instanceof ActionsListFragment)
				((ActionsListFragment) f).clearEntry(type);
			else
				((ActionsGridFragment) f).clearEntry(type);
		}
	}

    /**
     * Shows the newest food record. The amount comes from the weight column and the calories from
     * varInt, joined by " / " when both are above zero; for example, 120 and 80 give "food - 120
     * unit / 80 kcal". Today's totals are passed as the last ActionRow argument.
     */
    private void bindFoodEntry
			(Cursor r,
			 long amountRecordCount,
			 double absAmount,
			 int absCaloriesSum)
	{
		if (!r.moveToFirst()) {
			notifyEmptyType(ActivityType.FOOD);
			return;
		}
		long startTime = r.getLong(r.getColumnIndex("start"));
		long status = r.getLong(r.getColumnIndex("event_flag"));
		double amount = r.getDouble(r.getColumnIndex("weight"));
		int calories = r.getInt(r.getColumnIndex("varInt"));
		String label = getString(R.string.food);
		String timeStart = DisplayUtils.formatClockTime(startTime, settings.isUse24h(), settings.getDateFormat());
		String elapsedTime = formatTimestamp(startTime);
		String note = r.getString(r.getColumnIndex("note"));

		String amountFormat;
		// The food amount follows the weight unit flag: converted with one decimal when
		// isWeightImperial is true, whole numbers otherwise.
		if (database.isWeightImperial()) {
			amount = USUnits.g2oz(amount);
			amountFormat = "%.1f";
		}
		else
			amountFormat = "%.0f";

		// Zero or negative amounts and calories are left out, so a record with neither shows only
		// the food title.
		if (amount > 0)
			label += " - " + String.format(amountFormat, amount) + " " + getString(settings.getWeightUnitRes());

		if (calories > 0) {
			if (amount > 0)
				label += " / ";
			else
				label += " - ";
			label += Integer.toString(calories) + " " + getString(R.string.kcal);
		}

		String recordCountText = "";
		String absAmountText = "";
		if (amountRecordCount > 0) {
			recordCountText = Long.toString(amountRecordCount);
			if (absAmount > 0) {
				absAmountText = String.format(amountFormat, absAmount) + " " + getString(settings.getWeightUnitRes());
			}
			if (absCaloriesSum > 0) {
				if (absAmount > 0) {
					absAmountText += " / ";
				}

				absAmountText += Integer.toString(absCaloriesSum) + " " + getString(R.string.kcal);
			}
		}

		ActionRow a = new ActionRow
				(ActivityType.FOOD,
						label,
						timeStart,
						"",
						elapsedTime,
				note,
				status,
				recordCountText,
				"",
				"",
				absAmountText);
		showEntry(a);
	}

	/**
	 * Shows the newest activity record, labelled with its duration minus pauses, plus today's
	 * count and total duration. A running activity blanks the label and times and fills the live
	 * timer instead.
	 */
	private void bindActivityEntry
		(Cursor r,
		 long recordCount,
		 long absDurationSeconds)
	{
		if (!r.moveToFirst()) {
			notifyEmptyType(ActivityType.ACTIVITIES);
			return;
		}
		long startTime = r.getLong(r.getColumnIndex("start"));
		long endTime = r.getLong(r.getColumnIndex("end"));
		long pauseDuration = r.getLong(r.getColumnIndex("pause"));
		long status = r.getLong(r.getColumnIndex("event_flag"));
		String label = getString(R.string.activity);
		String timeStart = DisplayUtils.formatClockTime
				(startTime,
						settings.isUse24h(),
						settings.getDateFormat());
		String timeEnd = DisplayUtils.formatClockTime
				(endTime,
						settings.isUse24h(),
						settings.getDateFormat());
		String note = r.getString(r.getColumnIndex("note"));
		String timeRange = formatTimeRange(startTime, endTime);
		String duration = formatDuration(startTime, endTime - pauseDuration);
		String pause = formatDuration(0, pauseDuration);
		if (!duration.equals(""))
			label += " - " + duration;
		if (pauseDuration > 0)
			label += "  (" + getString(R.string.pause) + " " + pause + ")";
		if (mainService.hasRecord
				(personId, ActivityType.ACTIVITIES)) {
			label = null;
			timeEnd = "";
			timeRange = "";
		}
		String recordCountText = "";
		String absDurationText = "";
		String absVolumeText = "";
		if (recordCount > 0) {
			recordCountText = Long.toString(recordCount);
			if (absDurationSeconds > 0)
				absDurationText = DisplayUtils.formatSeconds(this, absDurationSeconds);
		}
		ActionRow a = new ActionRow
				(ActivityType.ACTIVITIES,
						label,
						timeStart,
				timeEnd,
				timeRange,
				note,
				status,
				recordCountText,
				absDurationText,
				absVolumeText,
				"");
		showEntry(a);
		if (label == null) {
			ContentValues cv = mainService.getActiveRecord
					(personId,
					 ActivityType.ACTIVITIES);
			updateTimerFromValues(cv);
        }
    }

	/**
	 * If the shown fragment no longer matches the list-layout setting, the activity is restarted
	 * so onCreate can build the right one. The filter is still applied to the current fragment.
	 */
	private void
	setFilterTypes
	(ArrayList<ActivityType> filter)
	{
		Fragment f = getActionsFragment();

		if ((f instanceof ActionsListFragment && !settings.isListLayout())
		|| (f instanceof ActionsGridFragment && settings.isListLayout()))
			restartActivity();

		if (f != null) {
			if (f instanceof ActionsListFragment)
				((ActionsListFragment) f).setFilterTypes(filter);
			else
				((ActionsGridFragment) f).setFilterTypes(filter);
		}
	}

	/**
	 * Runs only while ReminderScheduler reports it is not initialized. It then schedules each
	 * stored reminder by id, or sets up the defaults when none are stored. A null cursor does
	 * nothing.
	 */
	public void refreshWidgets() {
		if (!ReminderScheduler.isInitialized(this)) {
			Cursor c = database.getReminderCursor();
			if (c != null) {
				if (c.getCount() > 0) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						ReminderScheduler.scheduleReminder
								(this,
										c.getLong(c.getColumnIndex("_id")));
						c.moveToNext();
					}
				}
				else
					ReminderScheduler.initializeDefaults(this);
				c.close();
			}
		}
	}

	/**
	 * With at least one person, the actions area is shown and the add-person fragment hidden; with
	 * none, the reverse, and an onboarding funnel event is logged.
	 */
	public void updateOnboardingVisibility() {
		updateSelectPersonItem();
		if (database.getPersonCount() > 0) {
			findViewById(R.id.actions_menu_main).setVisibility(View.VISIBLE);
			findViewById(R.id.add_baby_fragment).setVisibility(View.GONE);
		}
		else {
			findViewById(R.id.actions_menu_main).setVisibility(View.GONE);
			findViewById(R.id.add_baby_fragment).setVisibility(View.VISIBLE);
            analytics.trackFunnel(FunnelEvent.FUNNEL_ONBOARDING_MAIN_SCREEN);
		}
	}

	/**
	 * Redraws the whole screen: title, age, colour strip, filter, and one row per type. Each timed
	 * type reads the service's active record when one exists and otherwise the newest stored
	 * record, and all counts and sums use today's filter. Does nothing until the service is
	 * connected.
	 */
	private void
	updateView
		(boolean init)
	{
		if (mainService == null) {
			return;
		}

		if (init)
			handler.removeCallbacks(refreshTask);

		// The ticker starts again only when the selected person or the pumping id has a running
		// record, so an idle screen does not poll.
		if (init
		&& (mainService.hasRecords(personId)
		|| mainService.hasRecords(PUMPING_PERSON_ID)))
			handler.postDelayed(refreshTask, 1000);

		ContentValues ct = database.getPersonRow(personId);
		ActionBar ab = getSupportActionBar();
		String title = "";
		String subtitle = "";
		long birthDate;
		String ageText;
		int color = android.R.color.transparent;

		if (ct != null) {
			title = "" + ct.getAsString("name");
			color = ct.getAsInteger("color");
		}

		if (ab != null) {
			// A trailing space is added to the title and subtitle, even when they are empty.
			ab.setTitle(title + " ");
			if (ct != null)
			{
				birthDate = ct.getAsLong("birthdate");
				ageText = DisplayUtils.formatAge(this, birthDate);
				if (ageText.length() > 0)
					ageText = getString(R.string.age) + ": " + ageText;

				subtitle = ageText;
			}

			ab.setSubtitle(subtitle + " ");
		}
		LinearLayout personLed =
			(LinearLayout)findViewById(R.id.person_led);
		if (personLed != null)
			personLed.setBackgroundColor
				(ContextCompat.getColor(this, ChildIconResolver.resolveColor(color)));
		ArrayList<ActivityType> filter = DisplayUtils.parseFilterTypes(database.getFilterTypesCursor(personId), false);
		setFilterTypes(filter);
		ActivityFilter a = ActivityFilter.ACT_FILTER_TODAY;

		// Breastfeeding counters.
		ContentValues r = mainService.getActiveRecord
				(personId,
				 ActivityType.BREAST_FEED);
		Cursor c1;
		// A running record is read by its id so the row shows that record and not just the newest
		// one of the type.
		if (r != null) {
			c1 = database.getRecordCursorById
					(r.getAsLong("_id"));
		} else {
			c1 = database.getRecordCursorByType
					(personId,
							ActivityType.BREAST_FEED);
		}
		ActivityFilter f = ActivityFilter.ACT_FILTER_BREAST;
		long recordCount = database.countRecords
				(personId, f, a, "");
		long absDurationSeconds = 0;
		double absVolume = 0;
		// Sums are queried only when today has records; otherwise they stay 0, and the bind
		// methods then leave the totals empty.
		if (recordCount > 0) {
			absVolume = database.sumVolumes(personId, f, a, "");
			absDurationSeconds = database.sumDurations(personId, f ,a , "");
		}

		// Bottle feeding counters.
		r = mainService.getActiveRecord
				(personId,
				 ActivityType.BOTTLE_FEED);
		Cursor c2;
		if (r != null) {
			c2 = database.getRecordCursorById
					(r.getAsLong("_id"));
		} else {
			c2 = database.getRecordCursorByType
					(personId,
							ActivityType.BOTTLE_FEED);
		}
		f = ActivityFilter.ACT_FILTER_BOTTLE;
		long recordCount2 = database.countRecords
				(personId, f, a, "");
		long absDurationSeconds2 = 0;
		double absVolume2 = 0;
		if (recordCount2 > 0) {
			absVolume2 = database.sumVolumes(personId, f, a, "");
			absDurationSeconds2 =
				database.sumDurations(personId, f, a, "");
		}

		// Pumping counters.
		r = mainService.getActiveRecord
				(PUMPING_PERSON_ID,
				 ActivityType.PUMPING);
		Cursor c3;
		if (r != null) {
			c3 = database.getRecordCursorById
				(r.getAsLong("_id"));
		} else {
			c3 = database.getRecordCursorByType
				(PUMPING_PERSON_ID,
				 ActivityType.PUMPING);
		}
		f = ActivityFilter.ACT_FILTER_PUMPING;
		long recordCount3 = database.countRecords
			(PUMPING_PERSON_ID, f, a, "");
		long absDurationSeconds3 = 0;
		double absVolume3 = 0;
		if (recordCount3 > 0) {
			absVolume3 = database.sumVolumes
				(PUMPING_PERSON_ID, f ,a , "");
			absDurationSeconds3 = database
				.sumDurations
					(PUMPING_PERSON_ID, f, a, "");
		}

        // Sleep counters.
        r = mainService.getActiveRecord
			(personId,
			 ActivityType.SLEEPING);
        Cursor c4;
        if (r != null) {
            c4 = database.getRecordCursorById
				(r.getAsLong("_id"));
        } else {
            c4 = database.getRecordCursorByType
				(personId,
				 ActivityType.SLEEPING);
        }
        f = ActivityFilter.ACT_FILTER_SLEEPING;
        long recordCount4 = database.countRecords
			(personId, f, a, "");
        long absDurationSeconds4 = 0;
        if (recordCount4 > 0) {
            absDurationSeconds4 = database.sumDurations
				(personId, f, a, "");
        }

		// Activity counters.
		r = mainService.getActiveRecord
				(personId,
				 ActivityType.ACTIVITIES);
		Cursor c5;
		if (r != null) {
			c5 = database.getRecordCursorById
					(r.getAsLong("_id"));
		} else {
			c5 = database.getRecordCursorByType
					(personId,
							ActivityType.ACTIVITIES);
		}
		f = ActivityFilter.ACT_FILTER_ACTIVITIES;
		long recordCount5 = database.countRecords
				(personId, f, a, "");
		long absDurationSeconds5 = 0;
		if (recordCount5 > 0) {
			absDurationSeconds5 = database.sumDurations
					(personId, f, a, "");
		}

		// Diaper counters.
		Cursor c6 = database.getRecordCursorByType
			(personId,
			 ActivityType.DIAPER_CHANGE);
		f = ActivityFilter.ACT_FILTER_DIAPERS;
		long recordCount6 = database.countRecords
			(personId, f, a, "");
		long excCount6 = 0;
		long wetCount6 = 0;
		if (recordCount6 > 0) {
			long countWet =
				database.countByExcretion
					(personId, f, a, "", DiaperPottyTag.WET.ordinal());
			long countPooped =
				database.countByExcretion
					(personId, f, a, "", DiaperPottyTag.POOPED.ordinal());
			long countBoth =
				database.countByExcretion
					(personId, f, a, "", DiaperPottyTag.BOTH.ordinal());
			// BOTH records count in both totals. For example, 3 wet, 2 pooped and 1 both give wet
			// 4 and pooped 3.
			excCount6 = countPooped + countBoth;
			wetCount6 = countWet + countBoth;
		}

		// Potty counters.
		Cursor c7 = database.getRecordCursorByType
			(personId,
			 ActivityType.POTTY);
		f = ActivityFilter.ACT_FILTER_POTTY;
		long recordCount7 = database.countRecords
			(personId, f, a, "");
		long excCount7 = 0;
		long wetCount7 = 0;
		if (recordCount7 > 0) {
			long countWet =
				database.countByExcretion
					(personId, f, a, "", DiaperPottyTag.WET.ordinal());
			long countPooped =
				database.countByExcretion
					(personId, f, a, "", DiaperPottyTag.POOPED.ordinal());
			long countBoth =
				database.countByExcretion
					(personId, f, a, "", DiaperPottyTag.BOTH.ordinal());
			excCount7 = countPooped + countBoth;
			wetCount7 = countWet + countBoth;
		}

		// Measurements counters.
		Cursor c9 = database.getRecordCursorByType
			(personId,
			 ActivityType.MEASURES);

		// Food counters.
		Cursor c10 = database.getRecordCursorByType
				(personId,
						ActivityType.FOOD);
		f = ActivityFilter.ACT_FILTER_FOOD;
		long recordCount10 = database.countRecords
				(personId, f, a, "");
		double absAmount10 = 0;
		int absCaloriesSum10 = 0;
		if (recordCount10 > 0) {
			absAmount10 = database.sumAmount
					(personId, f, a, "");
			absCaloriesSum10 = database.sumCalories
					(personId, f, a, "");
		}

		// Health counters.
		Cursor c11 = database.getRecordCursorByType
				(personId,
						ActivityType.HEALTH);
		f = ActivityFilter.ACT_FILTER_HEALTH;
		long recordCount11 = database.countRecords
				(personId, f, a, "");

		// Note counters.
		Cursor c8 = database.getRecordCursorByType
			(personId,
			 ActivityType.NOTE);
		f = ActivityFilter.ACT_FILTER_NOTE;
		long recordCount8 = database.countRecords
			(personId, f, a, "");

		// Each cursor is closed right after its row is bound; the bind methods move the cursor but
		// never close it.
		bindBreastEntry
			(c1,
			 recordCount,
			 absDurationSeconds,
			 absVolume);
		c1.close();
		bindBottleEntry
			(c2,
			 recordCount2,
			 absDurationSeconds2,
			 absVolume2);
		c2.close();
		bindPumpingEntry
			(c3,
			 recordCount3,
			 absDurationSeconds3,
			 absVolume3);
		c3.close();
		bindDiaperEntry(c6, recordCount6, wetCount6, excCount6);
		c6.close();
		bindPottyEntry(c7, recordCount7, wetCount7, excCount7);
        c7.close();
        bindSleepingEntry
			(c4,
			 recordCount4,
			 absDurationSeconds4);
        c4.close();
		bindActivityEntry
			(c5,
			 recordCount5,
			 absDurationSeconds5);
		c5.close();
		bindFoodEntry(c10, recordCount10, absAmount10, absCaloriesSum10);
		c10.close();
		bindHealthEntry(c11, recordCount11);
		c11.close();
		bindMeasuresEntry(c9);
		c9.close();
		bindNoteEntry(c8, recordCount8);
		c8.close();
	}

	/**
	 * Builds the record for one tap and opens the dialog. Timed types with no running record get a
	 * START event; running ones get a STOP event filled from the stored record. Instant types get
	 * their plain event and the given note. Pumping is always redirected to the shared pumping id.
	 */
	public void toggleAction
		(long personId,
		 ActivityType recordType,
		 Integer tag,
		 String annotation)
	{
        if (mainService == null) return;

        ContentValues values;
		ActionRecord r;

		boolean hasRecord = false;

		r = new ActionRecord();
		// Stays -1 when the service has no active record of this type.
		r.eventFlag = -1;

		if (recordType == ActivityType.PUMPING)
			personId = PUMPING_PERSON_ID;

		r.personId = personId;

		// This decides START versus STOP for the timed types below.
		hasRecord = mainService.hasRecord(personId, recordType);

		values = mainService.getActiveRecord
            (r.personId, recordType);
		if (values != null) {
            r.eventFlag = values.getAsInteger("event_flag");
            r.recordId = values.getAsLong("_id");
        }

		switch (recordType)
		{
			case BREAST_FEED:
				if (!hasRecord) {
					r.event = ActionEvent.ADT_BREAST_FEED_START;
					r.breast = ActionTag.NONE;
					r.note = annotation;
			    }
			    else {
					r.event = ActionEvent.ADT_BREAST_FEED_STOP;
					values = database.getRecordValues(r.recordId);
					if (values != null) {
						r.note = values.getAsString("note");
						r.weight = values.getAsDouble("weight");
						r.breast = ActionTag.values()[values.getAsInteger("breast")];
						r.start = values.getAsLong("start");
						// The start is moved to the end time whenever the end is later. For
						// example, start 10:00 and end 10:20 give a start of 10:20 for the stop
						// dialog.
						if (values.getAsLong("end") > r.start)
							r.start = values.getAsLong("end");
						r.pause = values.getAsLong("pause");
					}
				}
				break;

			case BOTTLE_FEED:
				if (!hasRecord) {
					r.event = ActionEvent.ADT_BOTTLE_FEED_START;
					r.breast = ActionTag.BOTH;
					r.volume = 0;
					// The tag is used as the bottle type, unless bottle counters are on, in which
					// case the last shown type replaces it.
					r.noteFlag = (tag == null) ? 0 : tag;
					if (settings.isBottleCounters()) {
						SparseArray<Double> vol = new SparseArray<>();
						// The counters are read for the selected person in the field, not for the
						// personId parameter.
						vol.put(1,
								database.getBottleCounter(this.personId, 1));
						vol.put(3,
								database.getBottleCounter(this.personId, 3));
						vol.put(2,
								database.getBottleCounter(this.personId, 2));
						vol.put(4,
								database.getBottleCounter(this.personId, 4));
						r.bottleVolumes = vol;
						r.noteFlag = lastBottleType;
					}
					r.note = annotation;
				}
				else {
					r.event = ActionEvent.ADT_BOTTLE_FEED_STOP;
					r.breast = ActionTag.BOTH;
					values = database.getRecordValues(r.recordId);
					if (values != null) {
						r.noteFlag = values.getAsInteger("note_flag");
						r.note = values.getAsString("note");
						r.volume = values.getAsDouble("volume");
						r.start = values.getAsLong("start");
						if (values.getAsLong("end") > r.start)
							r.start = values.getAsLong("end");
						r.pause = values.getAsLong("pause");
					}

					if (settings.isBottleCounters()) {
						SparseArray<Double> vol = new SparseArray<>();
						vol.put(1,
								database.getBottleCounter(this.personId, 1));
						vol.put(3,
								database.getBottleCounter(this.personId, 3));
						vol.put(2,
								database.getBottleCounter(this.personId, 2));
						vol.put(4,
								database.getBottleCounter(this.personId, 4));
						r.bottleVolumes = vol;
					}
				}
				break;

			case PUMPING:
				if (!hasRecord) {
					r.event = ActionEvent.ADT_PUMP_START;
					r.breast = ActionTag.NONE;
					r.note = annotation;
				}
				else {
					r.event = ActionEvent.ADT_PUMP_STOP;
					values = database.getRecordValues(r.recordId);
					if (values != null) {
						r.note = values.getAsString("note");
						r.breast = ActionTag.values()[values.getAsInteger("breast")];
						r.volume = values.getAsDouble("volume");
						r.start = values.getAsLong("start");
						if (values.getAsLong("end") > r.start)
							r.start = values.getAsLong("end");
						r.pause = values.getAsLong("pause");
					}
				}
				break;

			case DIAPER_CHANGE:
				r.event = ActionEvent.ADT_DIAPER_CHANGE;
				r.note = annotation;
				break;
			case POTTY:
				r.event = ActionEvent.ADT_POTTY;
				r.note = annotation;
				break;

			case SLEEPING:
				if (!hasRecord) {
					r.event = ActionEvent.ADT_SLEEPING_START;
					r.note = annotation;
				}
				else {
					r.event = ActionEvent.ADT_SLEEPING_STOP;
					values = database.getRecordValues(r.recordId);
					if (values != null) {
						r.note = values.getAsString("note");
						r.start = values.getAsLong("start");
						if (values.getAsLong("end") > r.start)
							r.start = values.getAsLong("end");
						r.pause = values.getAsLong("pause");
					}
				}
				break;

			case ACTIVITIES:
				if (!hasRecord) {
					r.event = ActionEvent.ADT_ACTIVITY_START;
					r.noteFlag = (tag == null) ? 0 : tag;
					r.note = annotation;
				}
				else {
					r.event = ActionEvent.ADT_ACTIVITY_STOP;
					values = database.getRecordValues(r.recordId);
					if (values != null) {
						r.note = values.getAsString("note");
						r.noteFlag = values.getAsInteger("note_flag");
						r.start = values.getAsLong("start");
						if (values.getAsLong("end") > r.start)
							r.start = values.getAsLong("end");
						r.pause = values.getAsLong("pause");
					}
				}
				break;

			case FOOD:
				r.event = ActionEvent.ADT_FOOD;
				r.noteFlag = (tag == null) ? 0 : tag;
				r.note = annotation;
				break;

			case HEALTH:
				r.event = ActionEvent.ADT_HEALTH;
				r.noteFlag = (tag == null) ? 0 : tag;
				r.note = annotation;
				r.temperature = 0.0;
				break;

			case MEASURES:
				r.event = ActionEvent.ADT_MEASURES;
				r.note = annotation;
				break;

			case NOTE:
				r.event = ActionEvent.ADT_NOTE;
				r.noteFlag = (tag == null) ? 0 : tag;
				r.note = annotation;
				break;
		}

		// Each branch ends in the same dialog; what it does with the record is decided by its
		// event.
		showActionDialog(r);
	}

	/**
	 * Closes any open action dialog, then shows a new one on the back stack with the person
	 * choices filled in. If the fragment manager refuses the transaction with
	 * IllegalStateException, no dialog appears.
	 */
	private void
	showActionDialog(ActionRecord actionRecord)
	{
		dismissFeedActionDialog();
		FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
		// The back stack entry is what dismissFeedActionDialog pops when the next dialog replaces
		// this one.
		ft.addToBackStack(null);

		ActionDialogFragment dialogFragment = ActionDialogFragment.newInstance(actionRecord);

		populateActionDialog
			(dialogFragment,
			 actionRecord);

		if (dialogFragment != null) {
			try {
				dialogFragment
					.show
						(ft,
						"FeedActionDialog");
			} catch (IllegalStateException exc) {
				// Ignored
			}
		}
	}
}
