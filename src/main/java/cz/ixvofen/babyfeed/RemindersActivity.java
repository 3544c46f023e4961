/*
 * Runs the reminders screen for one selected person and passes list work to RemindersFragment
 * through the RemindersListener callbacks. It takes the person id from the launching intent or
 * from the stored selection. It also keeps the action bar subtitle, the person menu item and the
 * add button in step with the persons in the database. Add and edit requests build a ReminderForm
 * and show ReminderFormDialog; a confirmed form is passed to the bound MainService, which
 * schedules or updates the reminder. The service binding and the broadcast receiver are set up in
 * onResume and released in onPause, and reminder-category broadcasts refresh the list.
 */
package cz.ixvofen.babyfeed;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import cz.ixvofen.babyfeed.utils.AnalyticsTracker;
import cz.ixvofen.babyfeed.utils.DisplayUtils;
import cz.ixvofen.babyfeed.utils.PersonSelectPopup;
import cz.ixvofen.babyfeed.utils.ReminderScheduler;

import helpers.RationaleDialogs;

import types.ActivityType;
import types.ReminderAction;
import types.ReminderUnit;
import types.RepeatUnit;
import types.TimeReference;

import model.ReminderForm;

import data.AppDependencies;
import data.BabyFeedDatabase;
import data.ReminderBroadcastReceiver;

import java.util.TreeMap;

public class RemindersActivity extends AppCompatActivity
        implements RemindersFragment.RemindersListener, ReminderFormDialog.ReminderFormDialogListener,
        PersonSelectPopup.PersonSelectListener {
    private BabyFeedDatabase database;
    private AppDependencies settings;
    private ReminderBroadcastReceiver receiver;
    /**
     * Dialog shown by showReminderForm; onStart fills it with an empty instance when none exists
     * yet.
     */
    private ReminderFormDialog formDialog;
    /**
     * Captured in onCreateOptionsMenu; it stays null until then, so updateMenuItems checks it
     * first.
     */
    private Menu optionsMenu;
    private AnalyticsTracker analytics;
    private MainService mainService;

    /**
     * Selected person; 0 means no selection, and openAddForm then falls back to the first person
     * in the database.
     */
    private long personId = 0;
    /**
     * Result of the last non-null children cursor count; animateAddButton does nothing while it is
     * false.
     */
    private boolean hasPersons = false;

    /**
     * Defines callbacks for service binding, passed to bindService()
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Bound to MainService, cast the IBinder and get the MainService instance
            MainService.ServiceBinder binder = (MainService.ServiceBinder) service;
            // Set asynchronously after bindService in onResume, so code that reaches the service
            // may run before this assignment.
            mainService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Called when the service connection is lost; unbindService in onPause does not route
            // through here.
            mainService = null;
        }
    };

    /**
     * Registered as a field initializer because the Activity Result API requires registration
     * before the activity is started; the granted flag is ignored by onPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(), RemindersActivity::onPermissionResult);

    /**
     * Refresh the reminders-list
     */
    private void refreshReminderList() {
        // Looked up by tag, so this does nothing when the fragment is not attached.
        RemindersFragment rfrag = (RemindersFragment) getSupportFragmentManager().findFragmentByTag("remindersFragment");
        if (rfrag != null) {
            rfrag.refreshList();
        }
    }

    private static void onPermissionResult(Boolean b) {
    }

    /**
     * Has the DialogInterface.OnClickListener shape so the rationale dialog can call it; both
     * arguments are unused.
     */
    private void requestNotificationPermission(DialogInterface dialog, int which) {
        permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void handleBroadcast(Context context, Intent intent) {
        // Only intents with this category refresh the list; all others are ignored.
        if (intent.hasCategory("cz.ixvofen.babycare.MAINSRV_CAT_REMINDER")) {
            refreshReminderList();
        }
    }

    private void checkNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // check entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The rationale is shown first, and the system request is launched only when the
                // user presses the dialog's button.
                RationaleDialogs.show(this, "",
                        getString(R.string.permission_notifications_rationale), (d, i) -> {
                            requestNotificationPermission(d, i);
                        });
            }
        }
    }

    private void updateActionBar() {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {

            // The subtitle becomes the person's name, and stays empty when no row matches
            // personId, for example when it is 0.
            ContentValues values = database.getPersonRow(personId);
            String personSubtitle = "";

            if (values != null) {
                personSubtitle = personSubtitle + values.getAsString("name");
            }

            actionbar.setTitle(getString(R.string.action_reminders));
            actionbar.setSubtitle(personSubtitle);
        }
    }

    /**
     * Show the reminder form dialog
     */
    private void showReminderForm(ReminderForm form) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment prev = getSupportFragmentManager().findFragmentByTag("ReminderFormDialog");
        // A dialog already shown under this tag blocks a second one; the begun transaction is then
        // dropped without being committed.
        if (prev != null) {
            return;
        }

        // Putting the transaction on the back stack lets Back dismiss the dialog by popping it.
        ft.addToBackStack(null);

        // Create map of person id:name pairs
        Cursor personsCursor = database.getChildrenCursor();
        // The TreeMap hands the dialog the persons ordered by ascending id.
        TreeMap<Long, String> persons = new TreeMap<>();

        if (personsCursor != null) {
            if (personsCursor.getCount() > 0) {
                personsCursor.moveToFirst();
                while (!personsCursor.isAfterLast()) {
                    long id = personsCursor.getLong(personsCursor.getColumnIndex("_id"));
                    String name = personsCursor.getString(personsCursor.getColumnIndex("name"));

                    persons.put(id, name);

                    personsCursor.moveToNext();
                }
            }

            // The cursor is closed once its rows are copied into the map; an empty cursor yields
            // an empty map.
            personsCursor.close();
        }

        formDialog = ReminderFormDialog.newInstance(form, persons);

        if (formDialog != null) {
            formDialog.show(ft, "ReminderFormDialog");
        }
    }

    /**
     * Handle changed person-id received by the person selector popup
     */
    @Override
    public void onPersonSelected(long person_id) {
        personId = person_id;

        // Persisting the choice lets onCreate restore it the next time the screen opens without a
        // PERSON_ID extra.
        ReminderScheduler.setSelectedPersonId(this, personId);
        updateActionBar();
        refreshReminderList();
    }

    /**
     * Open add reminder form
     */
    public void openAddForm() {
        // A new reminder defaults to enabled breast feed, repeating every 2 hours since the last
        // start, with a zero-minute lead and the current time.
        ReminderForm form = new ReminderForm();
        form.action = ReminderAction.RCFT_ADD;
        form.enabled = true;
        form.id = 0;
        form.activityType = ActivityType.BREAST_FEED;
        form.activityTag = 0;
        form.repeat = true;
        form.timeReference = TimeReference.SINCE_LAST_START;
        form.repeatUnit = RepeatUnit.HOURS;
        form.repeatInterval = 2;
        form.reminderUnit = ReminderUnit.MINUTES;
        form.reminderInterval = 0;
        // Both the reminder time and the activity time start at the same current timestamp.
        form.reminderTime = form.datetime = System.currentTimeMillis();
        form.note = "";

        if (personId != 0) {
            // Person selected
            form.personId = personId;
        } else {
            // No person - get default person from database
            form.personId = database.getFirstPersonId();
        }

        showReminderForm(form);
    }

    /**
     * Get selected person id
     */
    @Override
    public long getPersonId() {
        return personId;
    }

    /**
     * Edit the reminder identified by rec_id
     */
    @Override
    public void editReminder(long rec_id) {
        // Every form field is copied from the stored row; the code expects a row to exist for
        // rec_id.
        ContentValues values = database.getReminder(rec_id);

        // Copy database values to variables
        ReminderForm form = new ReminderForm();
        form.action = ReminderAction.RCFT_EDIT;
        form.id = rec_id;
        form.enabled = values.getAsBoolean("enabled");
        form.personId = values.getAsLong("person_id");
        // Enum columns hold ordinals, so the stored integer indexes values() directly, and
        // reordering any of these enums changes how existing rows read.
        form.activityType = ActivityType.values()[values.getAsInteger("act_type")];
        form.activityTag = values.getAsInteger("act_tag");
        form.repeat = values.getAsBoolean("repeat");
        form.datetime = values.getAsLong("datetime");
        form.timeReference = TimeReference.values()[values.getAsInteger("timeref")];
        form.repeatUnit = RepeatUnit.values()[values.getAsInteger("repeats")];
        form.repeatInterval = values.getAsInteger("repeat_interval");
        form.reminderUnit = ReminderUnit.values()[values.getAsInteger("reminder_unit")];
        form.reminderInterval = values.getAsInteger("reminder_interval");
        form.reminderTime = values.getAsLong("reminder");
        form.note = values.getAsString("note");

        showReminderForm(form);
    }

    /**
     * hasPersons changes only when the cursor is non-null; otherwise the previous value stands.
     * With no persons the add button is GONE rather than faded.
     */
    public void updateAddButton() {
        Cursor cursor = database.getChildrenCursor();
        if (cursor != null) {
            hasPersons = (cursor.getCount() > 0);
            cursor.close();
        }

        View adbut = findViewById(R.id.addButton);
        if (hasPersons) {
            adbut.setVisibility(View.VISIBLE);
            // The button is animated back to full opacity because a scroll may have faded it to
            // alpha 0.
            animateAddButton(hasPersons);
        } else {
            adbut.setVisibility(View.GONE);
        }
    }

    /**
     * Hide/show the add-button
     */
    @Override
    public void animateAddButton(boolean show) {
        // Animate add button
        if (hasPersons)
            findViewById(R.id.addButton)
                    .animate()
                    .setDuration(250)
                    .setInterpolator(new AccelerateDecelerateInterpolator())
                    .alpha(show ? 1 : 0);
    }

    /**
     * Shows the select-person item only when more than one person exists, for example 2 persons
     * gives visible and 1 gives hidden.
     */
    public void updateMenuItems() {
        if (optionsMenu != null) {
            MenuItem mi_selperson = optionsMenu.findItem(R.id.action_select_person);

            Cursor cursor = database.getChildrenCursor();
            boolean severalPersons = false;
            if (cursor != null) {
                severalPersons = (cursor.getCount() > 1);
                cursor.close();
            }

            mi_selperson.setVisible(severalPersons);
        }
    }

    /**
     * Form OK button clicked in the dialog
     */
    @Override
    public void onFormConfirmed(DialogFragment dialog) {
        // The listener contract delivers a ReminderFormDialog, whose form holds the values edited
        // by the user.
        ReminderForm form = ((ReminderFormDialog) dialog).getForm();

        // Add or edit reminder in the service
        switch (form.action) {
            case RCFT_ADD:
                mainService.scheduleReminder(form);
                break;

            case RCFT_EDIT:
                mainService.updateReminder(form);
                break;
        }

        if (mainService != null) {
            // After a reminder change, sync is switched off through the service when it is bound.
            mainService.setSyncEnabled(false);
        }

        refreshReminderList();
    }

    /**
     * Form CANCEL button clicked in the dialog
     */
    @Override
    public void onFormCancelled(DialogFragment dialog) {
    }

    /**
     * ADD button click handler
     */
    public void onClickAddButton(View view) {
        // The permission check does not block: the form opens straight away whatever the user
        // answers.
        analytics.trackEvent("btn_add_reminder");
        checkNotificationPermission();
        openAddForm();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if person id passed by intent
        Intent intent = getIntent();
        // -1 marks no extra; if the intent has any extras but no PERSON_ID, getLongExtra returns
        // 0, and 0 is then stored as the selection.
        Long intent_person_id = -1L;

        if (intent != null) {
            Bundle extra = intent.getExtras();
            if (extra != null) {
                intent_person_id = intent.getLongExtra("PERSON_ID", 0);
            }
        }

        // Load basic app settings
        if (settings == null) {
            // Settings are created only once for the activity instance.
            settings = new AppDependencies(this);
        }

        // Load database instance in the activity
        database = BabyFeedDatabase.getInstance(BabyFeedApp.getContext());

        // Apply settings
        DisplayUtils.setupSettings(settings, this);
        DisplayUtils.applyTheme(settings, this);
        DisplayUtils.applyUnits(settings, database);
        DisplayUtils.applyLocale(settings, this);

        // Restore selected person id
        if (intent_person_id >= 0) {
            // Got person by intent
            personId = intent_person_id;
            // An id from the intent also becomes the persisted selection.
            ReminderScheduler.setSelectedPersonId(this, personId);
        } else {
            personId = ReminderScheduler.getSelectedPersonId(this);
        }

        // Assert person exists
        if (database.getPersonRow(personId) == null && personId != 0) {
            // Person does not exist - revert to default person
            personId = database.getFirstPersonId();
            // A selection pointing to a missing person is replaced by the first person id and
            // persisted, while 0 is left unchanged.
            ReminderScheduler.setSelectedPersonId(this, personId);
        }

        // Get broadcasted intents
        receiver = new ReminderBroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts are handed to handleBroadcast, which filters them by category.
                handleBroadcast(context, intent);
            }
        };

        // The layout must be set before the toolbar can be found and installed as the action bar.
        setContentView(R.layout.reminders_activity);
        // Configure ActionBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null) {
            actionbar.setDisplayShowTitleEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setDisplayShowHomeEnabled(true);
            // The title and subtitle need database and personId, both resolved above.
            updateActionBar();
        }

        // Create analytics instance
        analytics = new AnalyticsTracker(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so that updateMenuItems can later toggle the select-person item.
        optionsMenu = menu;

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.reminders, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                // Up navigation returns to the parent activity within the same task.
                NavUtils.navigateUpFromSameTask(this);
                return true;

            case R.id.action_select_person:
                // The popup reports the chosen person back through onPersonSelected, because this
                // activity is set as its listener.
                PersonSelectPopup popup = new PersonSelectPopup(this, database);

                popup.setListener(this)
                        .show(personId, findViewById(R.id.action_select_person),
                                3, true);

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Undoes the receiver registration and service binding made in onResume, keeping the two
        // callbacks paired.
        receiver.unregister(this);
        unbindService(serviceConnection);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Visibility is recomputed each time the menu is prepared; returning true keeps the menu
        // shown.
        updateMenuItems();

        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Bind the service - start it if not running
        bindService(new Intent(this, MainService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        receiver.register(this);

        // Person count, add button and list are refreshed on every resume, since persons or
        // reminders may have changed elsewhere.
        updateMenuItems();
        updateAddButton();
        refreshReminderList();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Ensures formDialog is non-null after start; showReminderForm replaces it with a filled
        // instance.
        if (formDialog == null) {
            formDialog = new ReminderFormDialog();
        }
    }

    @Override
    public void deleteReminder(long rec_id) {
        // Deletion goes to the service's cancelReminder, which needs the binding to have
        // connected.
        mainService.cancelReminder(rec_id);
    }

}
