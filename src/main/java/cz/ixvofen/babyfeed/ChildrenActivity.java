/*
 * Hosts the list of children and the child form, and turns the form's results into database rows
 * and reminder schedules. The children fragment calls back here for editing, deleting, unit labels
 * and the add button, and the form dialog calls back on save or dismiss. While resumed, the
 * activity is bound to MainService and registered for its broadcasts, and a broadcast in the
 * children category reloads the list. When started with the FirstAppLaunch extra, it opens the
 * first-child form on each resume. It then finishes once that form is dismissed, or once it is
 * saved and any notification prompt is answered.
 */
package cz.ixvofen.babyfeed;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import cz.ixvofen.babyfeed.utils.AnalyticsTracker;
import cz.ixvofen.babyfeed.utils.DisplayUtils;
import cz.ixvofen.babyfeed.utils.ReminderScheduler;

import data.AppDependencies;
import data.BabyFeedDatabase;
import data.ReminderBroadcastReceiver;
import helpers.RationaleDialogs;
import form.ChildFormParams;
import model.ChildFormMode;
import model.Gender;

public class ChildrenActivity extends AppCompatActivity implements ChildrenFragment.ChildrenFragmentListener, ChildFormDialog.ChildFormListener {

	/**
	 * Last visibility the fragment asked for; animateAddButton checks this flag, not its own
	 * argument, before animating.
	 */
	private boolean addButtonVisible;
	/**
	 * Set when the binding connects and cleared on disconnect; null before the first connection,
	 * so every use checks it first.
	 */
	private MainService mainService;
	private Menu optionsMenu;
	/**
	 * Built once in onCreate; supplies theme, locale, units, orientation and the unit label
	 * resource ids.
	 */
	private AppDependencies settings;
	private BabyFeedDatabase database;
	private ReminderBroadcastReceiver serviceReceiver;
	/**
	 * The dialog most recently built by showChildForm; onStart also fills it when it is still
	 * null.
	 */
	private ChildFormDialog childFormDialog;
    private AnalyticsTracker analytics;
	/**
	 * Read from the launching intent. When true, the activity exists only to collect the first
	 * child and finishes after that.
	 */
	private boolean firstAppLaunch;
    /**
     * Activity-result launchers must be registered before the activity is started; a field
     * initializer meets that, and each answer goes to onNotificationPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> onNotificationPermissionResult(granted));
	
	/**
	 * Finds the list fragment by its tag and reloads its rows; nothing happens when no fragment
	 * with that tag is attached.
	 */
	private void refreshChildrenFragment() {

		ChildrenFragment fgm = (ChildrenFragment)getSupportFragmentManager().findFragmentByTag("childrenFragment");

		if(fgm != null) {
	    	fgm.reloadChildList();
	    }
	}

    /**
     * The grant value is not used; on a first launch, any answer to the prompt is what closes the
     * activity after the first child was saved.
     */
    private void onNotificationPermissionResult(Boolean granted) {
        if(firstAppLaunch) {
            finish();
        }
    }

    /**
     * Button handler for the rationale dialog; both arguments are unused and the system prompt is
     * launched directly.
     */
    private void requestNotificationPermission(DialogInterface dialog, int which) {
        permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
    }

	/**
	 * Only broadcasts carrying the children category reload the list; all others are ignored.
	 */
	private void onMainServiceBroadcast(Context context, Intent intent) {

    	if(intent.hasCategory("cz.ixvofen.babycare.MAINSRV_CAT_CHILDREN")) {
    		refreshChildrenFragment();
    	}
	}

	/**
	 * Returns true on Android 13 and later when permission is not yet held: the prompt is shown and
	 * its answer comes to onNotificationPermissionResult. Otherwise false, and no prompt is shown
	 * (below 13 the permission is granted at install).
	 */
	private boolean ensureNotificationPermission() {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {

			if(ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
				// The rationale appears first and the system prompt opens only from its button, so
				// the answer arrives later, after this method has already returned true.
				RationaleDialogs.show(this, "", getString(R.string.permission_notifications_rationale),
						(dialog, which) -> requestNotificationPermission(dialog, which));
				return true;
			}
		}
		
		return false;
	}

	/**
	 * Shows at most one form: if a fragment tagged ChildFormDialog already exists, for example
	 * when onResume calls addFirstChild again, the transaction is dropped unused. Adding it to the
	 * back stack lets Back remove the dialog.
	 */
	private void showChildForm(ChildFormParams params) {

        FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ChildFormDialog dialog;

		Fragment prevFgm = fm.findFragmentByTag("ChildFormDialog");

		if(prevFgm != null) {
			return;
		}

		ft.addToBackStack(null);

		dialog = ChildFormDialog.newInstance(params);
		childFormDialog = dialog;

		if(dialog != null) {
			// The dialog is shown under the same tag the lookup above searches for, which is what
			// blocks a second form.
			dialog.show(ft, "ChildFormDialog");
		}
	}
	
	/**
	 * Runs on every save, so switching reminders off in the form cancels the ones already
	 * scheduled for this id.
	 */
	private void setChildNotifications(long id, boolean enableNotifications) {

		if(enableNotifications) {
			ReminderScheduler.scheduleChildNotifications(this, id);
		} else {
			ReminderScheduler.cancelChildNotifications(this, id);
		}
	}

	/**
	 * Same pattern for the reminders tied to the expected birth date.
	 */
	private void setExpectedNotifications(long id, boolean enableNotifications) {

		if(enableNotifications) {
			ReminderScheduler.scheduleExpectedNotifications(this, id);
		} else {
            ReminderScheduler.cancelExpectedNotifications(this, id);
        }
	}

	// Startup code
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if(settings == null) {
			settings = new AppDependencies(this);
		}

		// The database singleton is fetched with the application context, not with this activity.
		database = BabyFeedDatabase.getInstance(BabyFeedApp.getContext());

		//Theme
		DisplayUtils.applyTheme(settings, this);

        //Language
        DisplayUtils.applyLocale(settings, this);

		//Units
		DisplayUtils.applyUnits(settings, database);

		//Orientation
		DisplayUtils.applyOrientation(settings, this);

		// Theme, locale and orientation are applied above, before the layout is inflated here, so
		// the views are built with them.
		setContentView(R.layout.activity_children);

        // Receiver for MainService broadcasts, registered in onResume
        serviceReceiver = new ReminderBroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                onMainServiceBroadcast(context, intent);
            }
        };

        // If this is a first start of the app, then we display a single form for adding a child,
        // after the child has been entered and saved, we close this activity,
        // otherwise, we continue displaying children activity
        Intent i = getIntent();
        firstAppLaunch = i.getBooleanExtra("FirstAppLaunch", false);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		
		if(actionBar != null) {
			actionBar.setTitle(R.string.action_children);
			actionBar.setDisplayShowTitleEnabled(true);

			// On a first launch no Up arrow is shown; the activity is left by saving or dismissing
			// the form instead.
			if(!firstAppLaunch) {
				actionBar.setDisplayHomeAsUpEnabled(true);
				actionBar.setDisplayShowHomeEnabled(true);
			}
		}

		// Analytics
        analytics = new AnalyticsTracker(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// The menu is kept, but this activity adds no items of its own to it.
		optionsMenu = menu;

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {

			case android.R.id.home:

				// Up goes to the parent activity declared for this one in the manifest.
				NavUtils.navigateUpFromSameTask(this);
				return true;

			default:

				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onStart() {

		super.onStart();

		// Create a form object to use on dialog opened
		if(childFormDialog == null)
			childFormDialog = new ChildFormDialog();
	}
	
	@Override
	public void onPause() {
		
		// The receiver and the binding are undone here and redone in onResume, so both exist only
		// while the activity is in the foreground. Unbinding does not call onServiceDisconnected,
		// so mainService keeps its last value.
		super.onPause();
		
		// Unregister a receiver for MainService broadcasts
		serviceReceiver.unregister(this);

		// Unbind service
		unbindService(serviceConnection);
	}
	
	@Override
	public void onResume() {
		
		super.onResume();

		// Bind service
		bindService(new Intent(this, MainService.class), serviceConnection, Context.BIND_AUTO_CREATE);

		// Register a receiver for MainService broadcasts
		serviceReceiver.register(this);

		// Runs on every resume; showChildForm ignores the call while the form is already showing.
		if(firstAppLaunch) {
			addFirstChild(); // Show a form for a new child only if the app was started from scratch
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Returning true shows the menu without calling the superclass.
		return true;
	}

	// Children fragment

	@Override
	public int getWeightUnit() {
		// Returns a string resource id, which the fragment turns into the label with getString.
		return settings.getWeightUnitResId();
	}

	@Override
	public int getHeightUnit() {
		return settings.getHeightUnitResId();
	}

	@Override
	public void onEditChild(long id) {
		
		// Copies each stored column into the form parameters. The two notification switches come
		// from the reminder scheduler, not from the row.
		ContentValues vals = database.getChildValues(id);
		ChildFormParams params = new ChildFormParams();
		
		params.id = id;
		params.enabled = vals.getAsBoolean("enabled");
		params.mode = ChildFormMode.DCFT_EDIT;
		params.name = vals.getAsString("name");
		params.birthdate = vals.getAsLong("birthdate");
		params.expectedBirthdate = vals.getAsLong("expected_birthdate");
		// The stored integer is used as an index into Gender.values(), so it depends on the enum's
		// declaration order.
		params.gender = Gender.values()[vals.getAsInteger("gender").intValue()];
		params.color = vals.getAsInteger("color");
		params.weight = vals.getAsDouble("weight");
		params.height = vals.getAsDouble("height");
		// Parsed with the same false flag that formatEvents is given when the form is saved.
		params.events = DisplayUtils.parseEvents(vals.getAsString("events"), false);
		params.expectedNotifications = ReminderScheduler.hasExpectedNotifications(this, id);
		params.childNotifications = ReminderScheduler.hasChildNotifications(this, id);
		params.editing = true;

		showChildForm(params);
	}

	@Override
	public void onDeleteChild(long id) {
		
		// Without the bound service (not yet connected, or disconnected) the child stays listed.
		if (mainService == null) return;
		mainService.deletePerson(id);

		// Both kinds of reminders are cancelled for the deleted id before the list reloads.
		ReminderScheduler.cancelChildNotifications(this, id);
		ReminderScheduler.cancelExpectedNotifications(this, id);

		refreshChildrenFragment();
	}

	@Override
	public void setAddButtonVisible(boolean isVisible) {

		// Stored before animating, because animateAddButton reads this field.
		addButtonVisible = isVisible;
		
		View v = this.findViewById(R.id.addButton);

		if(addButtonVisible) {
			v.setVisibility(View.VISIBLE);
			animateAddButton(addButtonVisible);
		} else {
			// Hidden with GONE at once, without a fade.
			v.setVisibility(View.GONE);
		}
	}

	/**
	 * Both birth dates start at 0 and the events start from the default filter types; the add mode
	 * makes onChildFormSaved insert a new row.
	 */
	public void addChild() {
		//Then just open child form dialog
		ChildFormParams params = new ChildFormParams();
		
		params.mode = ChildFormMode.DCFT_ADD;
		params.birthdate = 0L;
		params.expectedBirthdate = 0L;
		params.editing = false;
		params.events = DisplayUtils.parseFilterTypes(DisplayUtils.DEFAULT_FILTER_TYPES);

		showChildForm(params);
	}

	/**
	 * Differs from addChild only in its mode; onChildFormSaved inserts a row for both modes.
	 */
	public void addFirstChild() {
		//Then just open child form dialog
		ChildFormParams params = new ChildFormParams();

		params.mode = ChildFormMode.DCFT_FIRST_TIME_RUN;
		params.birthdate = 0L;
		params.expectedBirthdate = 0L;
		params.editing = false;
		params.events = DisplayUtils.parseFilterTypes(DisplayUtils.DEFAULT_FILTER_TYPES);

		showChildForm(params);
	}
	
	@Override
	public void animateAddButton(boolean isVisible) {

		// Only animates while the button was last set visible. Fading to 0 leaves it VISIBLE but
		// transparent, and a later call with true fades it back in.
		if(addButtonVisible) {

			View v = findViewById(R.id.addButton);

			// A 250 ms alpha fade to fully shown or fully transparent.
			v.animate()
			.setDuration(250)
			.setInterpolator(new AccelerateDecelerateInterpolator())
			.alpha(isVisible ? 1f : 0f);
		}
	}

    // Icon click events

    public void onClickAddButton(View v) {
        // Analytics
        analytics.trackEvent("btn_add_child");
        addChild();
    }

    /**
     * Outside a first launch, dismissing the form leaves the list as it was.
     */
    @Override
    public void onChildFormDismissed(DialogFragment fragment) {
        // User canceled adding the first baby, just finish this activity
        if(firstAppLaunch) {
            finish();
        }
    }

	@Override
	public void onChildFormSaved(DialogFragment fragment) {

		// Stays -1 for edits, so only newly inserted children reach refreshReminders below.
		long childId = -1;
		// The saved values are read back from the dialog that reported the save.
		ChildFormParams p = ((ChildFormDialog)fragment).getParams();
		
		// The first-run and add cases insert in the same way; edit updates the row with p.id and
		// also writes the enabled flag.
		switch(p.mode) {
		case DCFT_FIRST_TIME_RUN:
			childId = database.insertChild(
                p.name,
                p.birthdate,
                p.expectedBirthdate,
                p.gender,
                p.weight,
                p.height,
                p.color,
                DisplayUtils.formatEvents(p.events, false)
            );
			setChildNotifications(childId, p.childNotifications);
			setExpectedNotifications(childId, p.expectedNotifications);
			break;
		case DCFT_ADD:
			childId = database.insertChild(
                p.name,
                p.birthdate,
                p.expectedBirthdate,
                p.gender,
                p.weight,
                p.height,
                p.color,
                DisplayUtils.formatEvents(p.events, false)
            );
			setChildNotifications(childId, p.childNotifications);
			setExpectedNotifications(childId, p.expectedNotifications);
			break;
		case DCFT_EDIT:
			database.updateChild(
					p.enabled,
					p.id,
					p.name,
					p.birthdate,
					p.expectedBirthdate,
					p.gender,
					p.weight,
					p.height,
					p.color,
					DisplayUtils.formatEvents(p.events, false));
			setChildNotifications(p.id, p.childNotifications);
			setExpectedNotifications(p.id, p.expectedNotifications);
		}

		// Example: on a first launch on Android 13 without the permission and with reminders on,
		// the rationale is shown and the activity stays open until the prompt is answered. With
		// both reminders off, it finishes at once.
		if(p.childNotifications || p.expectedNotifications) {
            // ensureNotificationPermission returns false when no prompt is shown, so only then does
            // a first launch close at this point; else the permission's answer closes it.
            if(!ensureNotificationPermission() && firstAppLaunch) {
                finish();
            }
        } else {
            if(firstAppLaunch) {
                finish();
            }
        }

		// Refresh reminders of a newly added child
		if(childId != -1) {
			ReminderScheduler.refreshReminders(this, childId);
		}

		// Sync on the service is turned off after every save, but only while the service is bound.
		if(mainService != null)
			mainService.setSyncEnabled(false);
		
		// Refresh the children list
		refreshChildrenFragment();
	}

	// MainService

	private ServiceConnection serviceConnection = new ServiceConnection() {

	    @Override
	    public void onServiceConnected(ComponentName className, IBinder binder) {
	        // The binder is cast to MainService's own binder type to reach the service object,
	        // which works only for a service in the same process.
	        MainService.ServiceBinder b = (MainService.ServiceBinder) binder;
	        mainService = b.getService();
	    }

	    @Override
	    public void onServiceDisconnected(ComponentName className) {
	    	// Called when the service's process goes away, not on unbindService; later callers see
	    	// null and skip their service work.
	    	mainService = null;
	    }
	};
}
