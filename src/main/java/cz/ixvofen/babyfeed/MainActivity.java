/*
 * Main screen of a baby feeding tracker. A small state machine (READY or one of three in-progress
 * states) decides which menu buttons are enabled and how a positive click in the action dialog is
 * recorded. A button click builds a FeedAction and shows DialogFeedAction. onDialogPositiveClick
 * then changes state and calls StartActivity, which inserts a database row and remembers its id,
 * or StopActivity, which completes that same row with end time, breast and volume. The state and
 * the open row id survive recreation through the instance bundle and through private preferences
 * written in onStop and read in onCreate. After every insert or update, the last-action panel is
 * redrawn from the first row of an unfiltered database query.
 */
package cz.ixvofen.babyfeed;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cz.ixvofen.babyfeed.globalenums.ActionDialogType;
import cz.ixvofen.babyfeed.globalenums.ActionFilter;
import cz.ixvofen.babyfeed.globalenums.ActionType;
import cz.ixvofen.babyfeed.globalenums.ActivityType;
import cz.ixvofen.babyfeed.globalenums.DiaperChangeType;
import cz.ixvofen.babyfeed.globalenums.FeedBreast;
import cz.ixvofen.babyfeed.globalstructs.FeedAction;
import cz.ixvofen.babyfeed.utils.MyUtils;
import cz.ixvofen.babyfeed.utils.USUnits;

import java.util.Locale;

public class MainActivity extends Activity implements
		DialogFeedAction.ActionDialogListener {

	// ------------------ members ------------------
	private ActionDbHelper m_actionDb;
	/**
	 * Which long-running action is open; READY means none, and at most one feed or pumping can be
	 * in progress at a time.
	 */
	private MainActivityState m_mainActState = MainActivityState.READY;
	/**
	 * Database id of the row inserted by StartActivity; StopActivity writes its updates to this id
	 * and then resets it to 0, so it must outlive activity recreation.
	 */
	private long m_lastActDbId;

	/**
	 * Settings wrapper read by every update* method in onCreate, so it has to be created before
	 * they run.
	 */
	private SettingsWrapper m_pref;
	private DialogFeedAction m_ActionDialog;
	
	// ------------------ enums ------------------
	private enum MainActivityState {
		/**
		 * The ordinal of these constants is what onStop stores in preferences and onCreate indexes
		 * back into values(), so reordering them changes the meaning of saved state.
		 */
		READY,
		BREAST_FEED_IN_PROGRES,
		BOTTLE_FEED_IN_PROGRES,
		PUMPING_IN_PROGRES
	};

	// ------------------ override methods ------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		m_actionDb  = ActionDbHelper.getInstance(this);
		
		// A bundle from onSaveInstanceState is preferred; the preferences written in onStop are
		// the fallback for a fresh start or for a relaunch through refresh().
		if (savedInstanceState != null && savedInstanceState.getSerializable("MainActivityState") != null)
		{
			// reconstruct internal activity state from passed bundle
			m_mainActState = (MainActivityState)savedInstanceState.getSerializable("MainActivityState");
			// The id was autoboxed to Long by putSerializable, so it is cast back and unboxed
			// here.
			m_lastActDbId = (Long)savedInstanceState.getSerializable("LastActDbId");
	    } else {
	    	
	        // get internal activity state saved locally
			SharedPreferences shrPref = getPreferences(MODE_PRIVATE);
			// If nothing was saved yet, the default READY ordinal is used, so a first launch
			// starts idle.
			m_mainActState = MainActivityState.values()[shrPref.getInt(getString(R.string.main_activity_state), MainActivityState.READY.ordinal())];
			
			// 0 is the same value StopActivity uses to mean no open row.
			m_lastActDbId = shrPref.getLong(getString(R.string.last_action_db_id), 0);
	    }
		
		// With readAgain false, the XML defaults are only written if they were never applied
		// before, so user choices are kept.
		PreferenceManager.setDefaultValues(this, R.xml.preferences, false);
		if (m_pref == null) { m_pref = new SettingsWrapper(this); }
		
		// Theme, locale, units and fullscreen are applied before setContentView, because the theme
		// must be set before the layout is inflated.
		updateTheme();
		updateLocale();
		updateUnits();
		updateFullscreen();
		
		setContentView(R.layout.activity_main);
		
		// Needs the buttons from the inflated layout, so it must follow setContentView.
		updateMainActivityView();
	}

	@Override
	public void onStart() {
	    super.onStart();
	    if(m_ActionDialog == null) { m_ActionDialog = new DialogFeedAction(); }
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The last-action panel is rebuilt from the database on every resume, so it matches the
		// stored rows after returning from another screen.
		UpdateLastActionView();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// State and the open row id are written synchronously with commit, so the next onCreate
		// without a bundle can resume an unfinished feed.
		SharedPreferences shrPref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor editor = shrPref.edit();
		editor.putInt(getString(R.string.main_activity_state), m_mainActState.ordinal());
		editor.putLong(getString(R.string.last_action_db_id), m_lastActDbId);
		editor.commit();
	}
	
	@Override
	public void onRestart() {
		super.onRestart();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// These keys must match the ones read back in onCreate.
		savedInstanceState.putSerializable("MainActivityState", m_mainActState);
		savedInstanceState.putSerializable("LastActDbId", m_lastActDbId);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue;
		// The overflow item only opens its submenu, so it is consumed without any action.
		switch (item.getItemId()) {
		case R.id.action_settings:
			openSettings();
			retValue = true;
			break;
		case R.id.action_main_overflow:
			retValue = true;
			break;
		case R.id.action_history:
			openActionHistory();
			retValue = true;
			break;
		case R.id.action_about:
			openAbout();
			retValue = true;
			break;
		default:
			retValue = super.onOptionsItemSelected(item);
			break;
		}
		return retValue;
	}

	private void openSettings()
	{
		Intent intent = new Intent(this, SettingsActivity.class);
		// The request code is the enum ordinal, which onActivityResult compares against.
		startActivityForResult(intent, ActivityType.ACTIVITY_SETTINGS.ordinal());
	}
	
	private void openActionHistory()
	{
		Intent intent = new Intent(this, ActListActivity.class);
		startActivityForResult(intent, ActivityType.ACTIVITY_ACTION_LIST.ordinal());
	}
	
	private void openAbout()
	{
		Intent intent = new Intent(this, AboutActivity.class);
		startActivityForResult(intent, ActivityType.ACTIVITY_ABOUT.ordinal());
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only the settings screen reports a result; the extra "result" equal to "refresh_needed"
		// triggers a full reload.
		if(requestCode == ActivityType.ACTIVITY_SETTINGS.ordinal())
		{
			if(resultCode == RESULT_OK) 
			{
				if(data.getStringExtra("result").equals("refresh_needed"))
				{
					refresh();
				}
			}
		}
	}
	
	/**
	 * Finishes and relaunches this activity, so onCreate runs again and reapplies theme, locale,
	 * units and fullscreen; the new instance has no bundle and restores state from the preferences
	 * saved in onStop.
	 */
	private void refresh()
	{
		finish();
		Intent myIntent = new Intent(this, MainActivity.class);
		MainActivity.this.startActivity(myIntent);
	}
	
	// ------------------ menu buttons handlers ------------------
	public void onClickActionList(View view)
	{
		Intent intent = new Intent(this, ActListActivity.class);
		startActivity(intent);
	}
	
	/**
	 * In READY this starts a breast feed; while one is running it stops it with LEFT preselected.
	 * In the other in-progress states fa keeps its defaults, but updateMainActivityView has
	 * disabled this button there.
	 */
	public void onClickMenuBreast(View view)
	{	
		FeedAction fa = new FeedAction();
		if (m_mainActState == MainActivityState.READY)
		{
			fa.type = ActionDialogType.ADT_BREAST_FEED_START; 
			fa.breast = FeedBreast.BOTH;
		}
		if (m_mainActState == MainActivityState.BREAST_FEED_IN_PROGRES)
		{
			fa.type = ActionDialogType.ADT_BREAST_FEED_STOP; 
			fa.breast = FeedBreast.LEFT;
		}
		showActionDialog(fa);
	}
	
	public void onClickMenuBottle(View view)
	{
		FeedAction fa = new FeedAction();
		if (m_mainActState == MainActivityState.READY)
		{
			fa.type = ActionDialogType.ADT_BOTTLE_FEED_START; 
			fa.breast = FeedBreast.BOTH;
		}
		if (m_mainActState == MainActivityState.BOTTLE_FEED_IN_PROGRES)
		{
			fa.type = ActionDialogType.ADT_BOTTLE_FEED_STOP; 
			fa.breast = FeedBreast.BOTH;
		}
		showActionDialog(fa);
	}
	
	public void onClickMenuPumping(View view)
	{	
		FeedAction fa = new FeedAction();
		if (m_mainActState == MainActivityState.READY)
		{
			fa.type = ActionDialogType.ADT_PUMP_START; 
			fa.breast = FeedBreast.BOTH;
		}
		if (m_mainActState == MainActivityState.PUMPING_IN_PROGRES)
		{
			fa.type = ActionDialogType.ADT_PUMP_STOP; 
			fa.breast = FeedBreast.BOTH;
		}
		showActionDialog(fa);
	}
	
	/**
	 * A diaper change is only offered when nothing is in progress.
	 */
	public void onClickMenuDiapers(View view)
	{
		if(m_mainActState == MainActivityState.READY)
		{
			FeedAction fa = new FeedAction();
			fa.type = ActionDialogType.ADT_DIAPER_CHANGE;
			showActionDialog(fa);
		}
	}
	
	// ------------------ Action dialog methods wrappers ------------------
	private void showActionDialog(FeedAction fa) 
	{
	    // Any dialog already shown under the same tag is removed first, so only one action dialog
	    // exists; addToBackStack lets the back key dismiss it.
	    FragmentTransaction ft = getFragmentManager().beginTransaction();
	    Fragment prev = getFragmentManager().findFragmentByTag("FeedActionDialog");
	    if (prev != null) {
	        ft.remove(prev);
	    }
	    ft.addToBackStack(null);
	    
	    // Create and show the dialog.
	    m_ActionDialog = DialogFeedAction.newInstance(fa);
	    m_ActionDialog.show(ft, "FeedActionDialog");
	}

	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog) 
	{	
	    // User touched the positive button
		FeedAction fa = ((DialogFeedAction)dialog).getFeedAction();
	    
	    // In READY the dialog type picks the action. In any in-progress state a positive click
	    // always ends the running action, whatever the dialog type.
	    if(m_mainActState == MainActivityState.READY)
	    {
	    	switch(fa.type)
	    	{
			case ADT_BREAST_FEED_START:
				// The state is changed before StartActivity, because StartActivity redraws the
				// panel and that redraw reads m_mainActState.
				m_mainActState = MainActivityState.BREAST_FEED_IN_PROGRES;
				updateMainActivityView();
				StartActivity(fa);
				Toast.makeText(this, R.string.breast_feeding_started, Toast.LENGTH_SHORT).show();
				break;
			case ADT_BOTTLE_FEED_START:
				m_mainActState = MainActivityState.BOTTLE_FEED_IN_PROGRES;
				updateMainActivityView();
				StartActivity(fa);
				Toast.makeText(this, R.string.bottle_feeding_started, Toast.LENGTH_SHORT).show();
				break;
			case ADT_PUMP_START:
				m_mainActState = MainActivityState.PUMPING_IN_PROGRES;
				updateMainActivityView();
				StartActivity(fa);
				Toast.makeText(this, R.string.pumping_started, Toast.LENGTH_SHORT).show();
				break;
			// A diaper change is instantaneous: the row is inserted, then at once given an end
			// time through the id StartActivity just stored, and the id is reset to 0.
			case ADT_DIAPER_CHANGE:
				StartActivity(fa);
				StopActivity(fa);
				break;
			// A weight entry is not recorded from this path.
			case ADT_WEIGHT:
				break;
			default: throw new ClassCastException(toString() + " should never happen");
	    	}
	    }
	    else if(m_mainActState == MainActivityState.BREAST_FEED_IN_PROGRES)
	    {
	    	// READY is set before StopActivity redraws the panel; the BOTTLE_FEED branch of
	    	// UpdateLastActionView only shows the volume when the state is READY.
	    	m_mainActState = MainActivityState.READY;
			updateMainActivityView();
	    	StopActivity(fa);
	    }
	    else if(m_mainActState == MainActivityState.BOTTLE_FEED_IN_PROGRES)
	    {
	    	m_mainActState = MainActivityState.READY;
			updateMainActivityView();
	    	StopActivity(fa);
	    }
	    else if(m_mainActState == MainActivityState.PUMPING_IN_PROGRES)
	    {
	    	m_mainActState = MainActivityState.READY;
			updateMainActivityView();
	    	StopActivity(fa);
	    }
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog) 
	{
	    // User touched the negative button
	}
	
	
	// ------------------ private methods ------------------
	private void updateMainActivityView()
	{
		// READY enables every button; any other state disables all of them and re-enables only the
		// one that stops the running action.
		if(m_mainActState == MainActivityState.READY )
		{
			enableAllMenuItems();
		}
		else
		{
			switch(m_mainActState)
			{	
				case BREAST_FEED_IN_PROGRES:
				{
					disableAllMenuItems();
					Button btn = (Button) findViewById(R.id.menuBtnBreast);
					btn.setEnabled(true);
					btn.setAlpha(1.0f);
					break;
				}
	
				case BOTTLE_FEED_IN_PROGRES:
				{
					disableAllMenuItems();
					Button btn = (Button) findViewById(R.id.menuBtnBottle);
					btn.setEnabled(true);
					btn.setAlpha(1.0f);
					break;
				}
				case PUMPING_IN_PROGRES:
				{
					disableAllMenuItems();
					Button btn = (Button) findViewById(R.id.menuBtnPumping);
					btn.setEnabled(true);
					btn.setAlpha(1.0f);
					break;
				}
				default: break;
			}
	    }
	}
	
	private void enableAllMenuItems()
	{
		Button btn 	= (Button) findViewById(R.id.menuBtnBreast);
		btn.setEnabled(true);
		btn.setAlpha(1.0f);
		Button btn1 = (Button) findViewById(R.id.menuBtnBottle);
		btn1.setEnabled(true);
		btn1.setAlpha(1.0f);
		Button btn2 = (Button) findViewById(R.id.menuBtnPumping);
		btn2.setEnabled(true);
		btn2.setAlpha(1.0f);
		Button btn3 = (Button) findViewById(R.id.menuBtnDiapers);
		btn3.setEnabled(true);
		btn3.setAlpha(1.0f);
	}
	
	private void disableAllMenuItems()
	{		
		Button btn 	= (Button) findViewById(R.id.menuBtnBreast);
		btn.setEnabled(false);
		// Disabled buttons are also dimmed to 20% opacity, and enableAllMenuItems restores full
		// opacity.
		btn.setAlpha(0.2f);
		Button btn1 = (Button) findViewById(R.id.menuBtnBottle);
		btn1.setEnabled(false);
		btn1.setAlpha(0.2f);
		Button btn2 = (Button) findViewById(R.id.menuBtnPumping);
		btn2.setEnabled(false);
		btn2.setAlpha(0.2f);
		Button btn3 = (Button) findViewById(R.id.menuBtnDiapers);
		btn3.setEnabled(false);
		btn3.setAlpha(0.2f);
	}
	
	private void StartActivity(FeedAction fa)
	{
		 switch(fa.type)
		 {
		 	case ADT_BREAST_FEED_START:
		 		// A breast feed stores the starting scale weight from the dialog in the weight
		 		// column, which StopActivity later subtracts. An end time of 0 marks the row as
		 		// still in progress.
		 		m_lastActDbId = m_actionDb.insert("", ActionType.BREAST_FEED, System.currentTimeMillis(), 0, FeedBreast.NONE, fa.weight, 0, DiaperChangeType.NONE);
		 		break;
		 	case ADT_BOTTLE_FEED_START:
		 		m_lastActDbId = m_actionDb.insert("", ActionType.BOTTLE_FEED, System.currentTimeMillis(), 0, FeedBreast.NONE, 0, 0, DiaperChangeType.NONE);
		 		break;
		 	case ADT_PUMP_START:
		 		m_lastActDbId = m_actionDb.insert("", ActionType.PUMPING, System.currentTimeMillis(), 0, FeedBreast.NONE, 0, 0, DiaperChangeType.NONE);
		 		break;
		 	case ADT_DIAPER_CHANGE:
		 		m_lastActDbId = m_actionDb.insert("", ActionType.DIAPER_CHANGE, System.currentTimeMillis(), 0, FeedBreast.NONE, 0, 0, fa.diaperChange);
		 		break;
		 	case ADT_WEIGHT:
		 		m_lastActDbId = m_actionDb.insert("", ActionType.WEIGHING, System.currentTimeMillis(), 0, FeedBreast.NONE, fa.weight, 0, DiaperChangeType.NONE);
		 		break;
		 	default: throw new ClassCastException(toString() + " should never happen");
		 } 
		 // Redraws the panel, which now shows the new row as in progress because its end is 0.
		 UpdateLastActionView();
	}
	
	private void StopActivity(FeedAction fa)
	{
		switch(fa.type)
		{
 			case ADT_DIAPER_CHANGE:
 				m_actionDb.updateEndDate(m_lastActDbId, System.currentTimeMillis());
 				break;
			case ADT_WEIGHT:
				break;
	 		case ADT_BREAST_FEED_STOP:
	 			m_actionDb.updateEndDate(m_lastActDbId, System.currentTimeMillis());
	 			m_actionDb.updateBreast(m_lastActDbId, fa.breast);
				// The feed volume is derived from the weight gain: a start weight of 3500 and an
				// end weight of 3560 give a volume of 60. A result below zero is stored as 0.
				if (m_pref.recordWeight())
				{
					// get previous weight stored in db
					ContentValues val = m_actionDb.getActionById(m_lastActDbId);
					if(val != null)
					{
						// getActionById returns ContentValues, so the stored weight comes back as
						// a Double and is unboxed.
						double weight = (Double) val.get("weight");
						
						// stores volume delta
						double volume = fa.weight - weight;
						
						// convert scale weight in oz to volume in fluid oz if US units
						if(m_actionDb.isUsUnit())
						{
							volume = USUnits.weightOz2volumeOz(volume);
						}
						
						if(volume < 0) { volume = 0; }
						m_actionDb.updateVolume(m_lastActDbId, volume);
					}
				}
	 			break;
	 		case ADT_BOTTLE_FEED_STOP:
	 			m_actionDb.updateEndDate(m_lastActDbId, System.currentTimeMillis());
	 			m_actionDb.updateVolume(m_lastActDbId, fa.volume);
	 			break;
	 		case ADT_PUMP_STOP:
	 			m_actionDb.updateEndDate(m_lastActDbId, System.currentTimeMillis());
	 			m_actionDb.updateBreast(m_lastActDbId, fa.breast);
	 			m_actionDb.updateVolume(m_lastActDbId, fa.volume);
	 			break;
	 		default: throw new ClassCastException(toString() + " should never happen");
		}
		// Clearing the id means no later stop can write to the finished row.
		m_lastActDbId = 0;
		UpdateLastActionView();
	}
	
	private void UpdateLastActionView()
	{
		// get last action data from database
		Cursor cursor = m_actionDb.getActionsByFilter(ActionFilter.ACT_FILTER_ALL, ActionFilter.ACT_FILTER_WHOLE_TIME);
		// With an empty database the panel shows the launcher icon and a placeholder text, and the
		// time line is left blank.
		if(cursor.getCount() == 0)
		{
			View view = findViewById(R.id.lastaction);
			// set image
			final ImageView iv = (ImageView) view.findViewById(R.id.lastactionico);
			iv.setImageResource(R.drawable.ic_launcher);
			// set texts
			TextView tv1 = (TextView) view.findViewById(R.id.lastacttime);
			TextView tv2 = (TextView) view.findViewById(R.id.lastactval);
			tv2.setText(R.string.list_of_events);
			tv1.setText("");
		}
		else
		{
			// copy last action data
			cursor.moveToFirst();
			@SuppressWarnings("unused")
			int         actId     	= cursor.getInt   	(cursor.getColumnIndex("_id"));
			@SuppressWarnings("unused")
			String      actChild  	= cursor.getString	(cursor.getColumnIndex("child_name"));
			// Enum columns are stored as ordinals and indexed back into values().
			ActionType actType    	= ActionType.values()[cursor.getInt	(cursor.getColumnIndex("type")) ];
			long        actStart  	= cursor.getLong   	(cursor.getColumnIndex("start"));
			long        actEnd    	= cursor.getLong   	(cursor.getColumnIndex("end"));
			FeedBreast  actBreast 	= FeedBreast.values()[	cursor.getInt   	(cursor.getColumnIndex("breast"))];
			double      actWeight 	= cursor.getDouble   (cursor.getColumnIndex("weight"));
			double      actVolume 	= cursor.getDouble	(cursor.getColumnIndex("volume"));
			DiaperChangeType actDiaper  = DiaperChangeType.values()[cursor.getInt(cursor.getColumnIndex("diaper"))];
			// Metric values are printed without decimals; US values are converted from ml and g to
			// oz and printed with one decimal, e.g. 60 ml becomes about 2.0.
			String precision = "%.0f";
			if(m_actionDb.isUsUnit())
			{
				actVolume = USUnits.ml2oz(actVolume);
				actWeight = USUnits.g2oz(actWeight);
				precision = "%.1f";
			}
						
			// pointer to last action view
			View view = findViewById(R.id.lastaction);
			
			TextView tv1 = (TextView) view.findViewById(R.id.lastacttime);
			TextView tv2 = (TextView) view.findViewById(R.id.lastactval);
			
			// get formated string for time
			String timestamp = "";
			// Czech uses a fixed year-first pattern; other languages pass a null pattern to
			// MyUtils.getDate.
			if( m_pref.isCzech() )
			{
				timestamp = MyUtils.getDate(actStart, "yyyy-MM-dd - HH:mm");
			}
			else
			{
				timestamp = MyUtils.getDate(actStart, null);
			}
			
			// append for feed type activities duration in seconds or minutes
			if ( !(actEnd == 0) &&
				 (actType == ActionType.BREAST_FEED || actType == ActionType.BOTTLE_FEED || actType == ActionType.PUMPING)  )
			{
				// The duration is converted from ms to whole seconds, and from 120 s upward to
				// whole minutes. For example, 150000 ms gives 150 s, shown as 2 minutes, while
				// 119000 ms stays 119 seconds.
				long duration = (actEnd - actStart)/1000;
				int timeUnit = R.string.time_unit_seconds;
				if ( duration >= 120 ) { duration /= 60; timeUnit = R.string.time_unit_minutes; }
				timestamp += "  (" + duration + " " + getString(timeUnit) + ".)";
			}
			
			tv1.setText(timestamp);
				
			
			String actValue = "";
			String breast = "";
			int actIcon = R.drawable.ic_launcher;
			
			// set breast text if used
			switch(actBreast)
			{
				case LEFT: 
					breast = getString(R.string.left_breast);
					break;
				case RIGHT: 
					breast = getString(R.string.right_breast);
					break;
				case BOTH: 
					breast = getString(R.string.both_breasts);
					break;
				default:
					break;
			}
			
			switch(actType)
			{
			case BREAST_FEED:
				actIcon = R.drawable.ic_breast;
				actValue = breast;
				// The dash only appears when there is both a breast text and a number after it.
				// For example, LEFT with weight 0 and volume 60 gives "<left text> - 60 <unit>".
				if( (actWeight != 0 || actVolume !=0 ) && actBreast != FeedBreast.NONE ) actValue += " - "; 
				if( actWeight != 0 ) 
				{ 
					actValue += String.format(precision, actWeight) + " " + getString(m_pref.getWeightUnit()); 
					if( actVolume != 0 ) actValue += "  +  ";
				}
				if( actVolume != 0 ) 
				{
					actValue += String.format(precision, actVolume) + " " + getString(m_pref.getVolumeUnit()); 
				}
				break;
			
			case BOTTLE_FEED:
				actIcon = R.drawable.ic_bottle;
				// The bottle volume is only filled in when idle; while the feed runs, its end is 0
				// and the panel shows the in-progress text anyway.
				if( m_mainActState == MainActivityState.READY )
				{
					actValue = String.format(precision, actVolume) + " " + getString(m_pref.getVolumeUnit()); 
				}
				break;
			
			case PUMPING:
				actIcon = R.drawable.ic_pump;
				actValue = breast;
				// The pumped volume is appended only when a breast was recorded.
				if( actBreast != FeedBreast.NONE )
				{
					actValue += " - " + String.format(precision, actVolume) + " " + getString(m_pref.getVolumeUnit());	
				}
				break;
			
			case DIAPER_CHANGE:
				// Any diaper type other than WET is shown with the pooped icon and text.
				if(actDiaper == DiaperChangeType.WET)
				{
					actIcon = R.drawable.ic_diaper_wet;
				}
				else
				{
					actIcon = R.drawable.ic_diaper_pooped;
				}
				actValue = getString(actDiaper == DiaperChangeType.WET? R.string.diaper_wet : R.string.diaper_pooped);
				break;
			default:
				break;
			}
			final ImageView iv = (ImageView) view.findViewById(R.id.lastactionico);
			iv.setImageResource(actIcon);
			
			// A row whose end is still 0 shows the in-progress text instead of its values.
			if ( actEnd != 0 ) tv2.setText(actValue);
			else tv2.setText(R.string.in_progress);
		}
		// The cursor is closed on both branches.
		cursor.close();
	}
	
	@SuppressWarnings("deprecation")
	private void updateLocale() 
	{
		Resources res = this.getBaseContext().getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        Configuration config = res.getConfiguration();
        
        // With the default language the configuration is left untouched; otherwise cs, sk or en is
        // forced through the deprecated updateConfiguration.
        if(!m_pref.isDefaultLanguage())
        {
        	Locale lc;
        	if( m_pref.isCzech() )
        	{
        		lc = new Locale("cs");
        	}
        	else if( m_pref.isSlovak() )
        	{
        		lc = new Locale("sk");
        	}
        	else
        	{
        		lc = new Locale("en");
        	}
            config.locale = lc;
            res.updateConfiguration(config, dm);
            
			// change action bar texts
			final ActionBar actionBar = getActionBar();
			if (actionBar != null) 
			{	
				// The title is set again from resources after the locale change, so it appears in
				// the chosen language.
				actionBar.setTitle(R.string.app_name);
				
				// set ActionBar colors from the theme in night mode
				if(m_pref.isNightMode())
				{
					// These night-mode bar colours are only applied inside this
					// non-default-language branch; they come from theme attributes resolved in the
					// current theme.
					TypedValue tv = MyUtils.resolveAttribute( this, R.attr.action_bar_background );
					actionBar.setBackgroundDrawable(new ColorDrawable(tv.data));
					tv = MyUtils.resolveAttribute( this, R.attr.action_bar_stacked_background);
					
					actionBar.setStackedBackgroundDrawable(new ColorDrawable(tv.data));
				}
			}
        }
	}	
	
	private void updateUnits()
	{
		// Passes the unit choice into the database helper, whose isUsUnit is read by StopActivity
		// and UpdateLastActionView.
		m_actionDb.setUsUnit(m_pref.isUsUnits());
	}
	
	@SuppressWarnings("deprecation")
	private void updateFullscreen()
	{
		// Each branch sets one window flag and clears the opposite one, so switching the setting
		// works in both directions.
		if ( m_pref.isFullScreen() )
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		}
		else
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}
	
	private void updateTheme()
	{
		if (m_pref.isNightMode()) 
		{
			// Called before setContentView in onCreate, so the chosen style applies to the
			// inflated views.
			setTheme(R.style.AppBaseThemeDark);
		}
		else
		{
			setTheme(R.style.AppBaseTheme);
		}
	}
	
	/**
	 * Exposes the settings wrapper created in onCreate; it is null before onCreate has run.
	 */
	public SettingsWrapper getPref() { return m_pref; }
}
