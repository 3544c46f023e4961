/*
 * Shows the history of recorded actions in five action-bar tabs (All, Breast, Bottle, Pumping,
 * Diapers), each backed by an ActListFragment that a TabListener creates and then attaches or
 * detaches. A spinner placed over the action bar title picks the time-period filter, which is
 * saved to settings. The fragments call back through ActListFragmentListener to read the tab and
 * period filters and units, and they report totals to onSetStatistics. Adding or editing goes
 * through DialogFeedAction. A positive click writes to ActionDbHelper and then refreshes the
 * fragment of the selected tab. onCreate reads settings and applies theme, locale and window flags
 * before setContentView.
 */
package cz.ixvofen.babyfeed;

import android.app.ActionBar;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentValues;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.core.app.NavUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import cz.ixvofen.babyfeed.globalenums.ActionDialogType;
import cz.ixvofen.babyfeed.globalenums.ActionFilter;
import cz.ixvofen.babyfeed.globalenums.ActionType;
import cz.ixvofen.babyfeed.globalenums.DiaperChangeType;
import cz.ixvofen.babyfeed.globalenums.FeedBreast;
import cz.ixvofen.babyfeed.globalstructs.FeedAction;
import cz.ixvofen.babyfeed.utils.MyUtils;
import cz.ixvofen.babyfeed.utils.ViewGroupUtils;

import java.util.Locale;

public class ActListActivity extends Activity implements ActListFragment.ActListFragmentListener, DialogFeedAction.ActionDialogListener 
{
    /**
     * Created in onStart if still null, and replaced by a fresh instance each time
     * showActionDialog runs.
     */
    private DialogFeedAction m_ActionDialog;
	private SettingsWrapper m_pref;
	private ActionDbHelper m_actionDb;
	private ActionBar m_actionBar;
	/**
	 * Filter for the tab's action type. Each TabListener writes it when its tab is selected, and
	 * getActFilter and onSetStatistics read it.
	 */
	private ActionFilter m_actFilter;
	/**
	 * Period filter loaded from settings in updateFilter, changed by the title spinner and written
	 * back to settings on each spinner selection.
	 */
	private ActionFilter m_periodFilter;
	/**
	 * Index of the tab to reselect. It comes from the saved bundle and stays 0 (the "All" tab) on
	 * a fresh start.
	 */
	private int m_lastTabSelected;
    // Spinner variable for period filter
    private Spinner m_spinnerView;
    
	@Override
    public void onStart() 
	{
		super.onStart();
		
    	if (m_ActionDialog == null)
            m_ActionDialog = new DialogFeedAction();
	}  
	
    @Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        if (savedInstanceState != null)
        	m_lastTabSelected = savedInstanceState.getInt("ActListLastTabSelected");
          
    	if (m_pref == null)
    		m_pref = new SettingsWrapper(this);
		
		m_actionDb = ActionDbHelper.getInstance(this);
        
		// The theme has to be set before setContentView inflates the layout, or the views would
		// not pick up the night or day styles.
		updateTheme();
		updateLocale();
		updateUnits();
		updateFullscreen();
		// updateFilter must run before the spinner switch below, which reads m_periodFilter to
		// choose the initial spinner position.
		updateFilter();
        
        setContentView(R.layout.activity_act_list);
        
        // update action bar and add tabs of appropriate action types
        m_actionBar = getActionBar();
        
        if (m_actionBar != null)
        {
	        // In tab mode, tab indexes follow the order of addTab calls: 0 All, 1 Breast, 2
	        // Bottle, 3 Pumping, 4 Diapers. The saved index is restored against this order.
	        m_actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
	        m_actionBar.setDisplayHomeAsUpEnabled(true);
	        
	        if (m_pref.isNightMode())
	        {
		        // Night mode paints the bar and stacked tab bar from theme attributes, and day
		        // mode keeps the theme's default backgrounds.
		        TypedValue tv = MyUtils.resolveAttribute(this, R.attr.action_bar_background);
		    	m_actionBar.setBackgroundDrawable(new ColorDrawable(tv.data));
		    	tv = MyUtils.resolveAttribute(this, R.attr.action_bar_stacked_background);
		    	m_actionBar.setStackedBackgroundDrawable(new ColorDrawable(tv.data));
	        }
	        
	    	// Each tag string is used three ways: as the tab tag, as the fragment tag given to
	    	// ft.add, and in the equals checks in onTabSelected. RememberTabFragmentListPosition
	    	// and RefreshAdapterOfCurrentTabFragment find the fragment by the selected tab's tag,
	    	// so all three must match.
	    	ActionBar.Tab tab = m_actionBar.newTab()
	    		.setText(R.string.All)
	    		.setTag("All")
	    		.setTabListener(new TabListener<ActListFragment>(this, "All", ActListFragment.class));
	    	m_actionBar.addTab(tab);
	    	
	    	tab = m_actionBar.newTab()
	    		.setIcon(R.drawable.ic_breast)
	    		.setTag("Breast")
	    		.setTabListener(new TabListener<ActListFragment>(this, "Breast", ActListFragment.class));
	    	m_actionBar.addTab(tab);
	    	
	    	tab = m_actionBar.newTab()
	    		.setIcon(R.drawable.ic_bottle)
	    		.setTag("Bottle")
	    		.setTabListener(new TabListener<ActListFragment>(this, "Bottle", ActListFragment.class));
	    	m_actionBar.addTab(tab);
	    	
	    	tab = m_actionBar.newTab()
	    		.setIcon(R.drawable.ic_pump)
	    		.setTag("Pumping")
	    		.setTabListener(new TabListener<ActListFragment>(this, "Pumping", ActListFragment.class));
	    	m_actionBar.addTab(tab);
	    	
	    	tab = m_actionBar.newTab()
	    		.setIcon(R.drawable.ic_diaper)
	    		.setTag("Diapers")
	    		.setTabListener(new TabListener<ActListFragment>(this, "Diapers", ActListFragment.class));
	    	m_actionBar.addTab(tab);
	    		        
    		// restore last selected tab
	    	m_actionBar.setSelectedNavigationItem(m_lastTabSelected);   
        }
        
        // inflate custom spinner view into activity title header
		int titleId = Resources.getSystem().getIdentifier("action_bar_title", "id", "android");
		View titleView = this.findViewById(titleId);

		m_spinnerView = (Spinner)getLayoutInflater().inflate(R.layout.spinner_filter, null);
        
		// Maps the stored filter to a spinner position. The order must match the spinner's entries
		// and the reverse mapping in onItemSelected. For example, ACT_FILTER_LAST7 maps to
		// position 2.
		int pos = 0;
		switch (m_periodFilter)
		{
        	case ACT_FILTER_WHOLE_TIME:
        		pos = 0;
        		break;
        	case ACT_FILTER_TODAY:
        		pos = 1;
        		break;
        	case ACT_FILTER_LAST7:
        		pos = 2;
        		break;
        	case ACT_FILTER_LAST30:
        		pos = 3;
        		break;
        	case ACT_FILTER_CUSTOM:
        		pos = 4;
        		break;
        	default:
         		pos = 0;		            		
		}
         
        m_spinnerView.setSelection(pos);
        
        // assign listener for spinner values selection
        m_spinnerView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
        {
            // Position 4 opens a start-date picker, whose callback opens an end-date picker. The
            // dialogs do not block, so the code after the switch stores CUSTOM and refreshes at
            // once, using the custom times already held by the DB helper. Each date callback then
            // updates those times, and the end callback refreshes again.
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int pos, long id) 
            {        	
            	DatePickerDialog dpd;
            	
                switch (pos)
	            {
	            	case 0:
	            		m_periodFilter = ActionFilter.ACT_FILTER_WHOLE_TIME;
	            		break;
	            	case 1:
	            		m_periodFilter = ActionFilter.ACT_FILTER_TODAY;
	            		break;
	            	case 2:
	            		m_periodFilter = ActionFilter.ACT_FILTER_LAST7;
	            		break;
	            	case 3:
	            		m_periodFilter = ActionFilter.ACT_FILTER_LAST30;
	            		break;
	            	case 4:
	            		m_periodFilter = ActionFilter.ACT_FILTER_CUSTOM;
	            		
	            		// get date
	            	    dpd = new DatePickerDialog(ActListActivity.this, 
	            	    		new DatePickerDialog.OnDateSetListener() 
	            	    		{
	            	            @Override
	            	            public void onDateSet(DatePicker view, int startYear, int startMonth, int startDay)
	            	            {
	                            	// start date selected
	            	            	m_pref.setFilterStartDate(startYear, startMonth, startDay);
	                            	m_actionDb.SetCustomStartTime(ActionDbHelper.rmdToUnixTime(startYear, startMonth+1, startDay));
	            	            	
	            	            	// get date
		            	    	    DatePickerDialog dpd = new DatePickerDialog(ActListActivity.this, 
		            	    	    		new DatePickerDialog.OnDateSetListener() 
		            	    	    		{
		            	    	            @Override
		            	    	            public void onDateSet(DatePicker view, int endYear, int endMonth, int endDay)
		            	    	            {
		            	    	            	// start & end date selected
		            	    	            	int start = m_pref.getFilterStartYear()*10000+m_pref.getFilterStartMonth()*100+m_pref.getFilterStartDay();
		            	    	            	int end = endYear*10000+endMonth*100+endDay;
		            	    	            	// An end date before the start date shows a warning,
		            	    	            	// falls back to the whole-time filter and moves the
		            	    	            	// spinner back to its first entry.
		            	    	            	if (end < start)
		            	    	            	{
			            	    	            	// end < start - report error and reset filter
			            						    TypedValue tv = MyUtils.resolveAttribute(ActListActivity.this, R.attr.icon_warning);
			        	    	            		MyUtils.ShowAlertDialogWithToast(ActListActivity.this, getString(R.string.warning), getString(R.string.invalid_date), tv.resourceId, R.string.no_filter_applied);
			        	    	            		m_periodFilter = ActionFilter.ACT_FILTER_WHOLE_TIME;
				            						m_spinnerView.setSelection(0);
				            						RefreshAdapterOfCurrentTabFragment();
		            	    	            	}
		            	    	            	else
		            	    	            	{
		            	    	            		// start <= end - go ahead
		            	    	            		m_pref.setFilterEndDate(endYear, endMonth, endDay);
		            	    	            		m_actionDb.SetCustomEndTime(ActionDbHelper.rmdToUnixTime(endYear, endMonth+1, endDay)); 
		            	    	            		RefreshAdapterOfCurrentTabFragment();
		            	    	            	}
		            	    	            }
		            	    	        }, m_pref.getFilterEndYear(), m_pref.getFilterEndMonth(), m_pref.getFilterEndDay());
		            	    	    dpd.setTitle(R.string.dpd_end_date);
		            	    	    dpd.show();
	            	            }
	            	        }, m_pref.getFilterStartYear(), m_pref.getFilterStartMonth(), m_pref.getFilterStartDay());
	            		dpd.setTitle(R.string.dpd_start_date);
	            		dpd.show();
	            		break;
	            	default:
	            		m_periodFilter = ActionFilter.ACT_FILTER_WHOLE_TIME;
	            }

                // store filter settings
                m_pref.setActPeriodFilter(m_periodFilter);
                
                RefreshAdapterOfCurrentTabFragment();
            }
            
			public void onNothingSelected(AdapterView<?> parentView) 
            {
                // nothing selected - do nothing
            }
   
        });        
		
		// override titleview to display spinner
		ViewGroupUtils.replaceView(titleView, m_spinnerView);
    }
           
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
		// Saves the selected tab's position under the key that onCreate reads back when the
		// activity is recreated.
		savedInstanceState.putInt("ActListLastTabSelected", m_actionBar.getSelectedTab().getPosition());
    	
		// always call superclass so it can save the view hierarchy state
	 	super.onSaveInstanceState(savedInstanceState);
    }
    
    @Override
    public void onResume() 
    {
        super.onResume();
    }
    
    @Override
    public void onPause() 
    {
        super.onPause();
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.action_history, menu);
	    
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    boolean retval = true;

	    switch (item.getItemId()) 
	    {
	    	case android.R.id.home:
		    	// Returns to the parent activity declared for this one, rather than simply
		    	// finishing.
		    	NavUtils.navigateUpFromSameTask(this);
		    	break;
	    	// This item has no handling of its own here, so selecting it just returns true.
	    	case R.id.action_new:
	    		break;
	    	case R.id.add_breast_feed_act:
	    		addNewAction(ActionType.BREAST_FEED);
	    		break;
	    	case R.id.add_bottle_feed_act:
	    		addNewAction(ActionType.BOTTLE_FEED);
	    		break;
	    	case R.id.add_pumping_act:
	    		addNewAction(ActionType.PUMPING);
	    		break;
	    	case R.id.add_diaper_act:
	    		addNewAction(ActionType.DIAPER_CHANGE);
	    		break;
	    	default:
	    		retval = super.onOptionsItemSelected(item);
	    }
	    
	    return retval;
	}
	
	/**
	 * Fills every field with a starting value for the add dialog. Only the type, and for bottle
	 * feeds the volume, depend on actType. Duration is in minutes: the positive-click handler
	 * multiplies it by 60*1000, so 3 becomes 180000 ms.
	 */
	public void addNewAction(ActionType actType)
	{
		FeedAction fa = new FeedAction();
		fa.breast = FeedBreast.BOTH;
		fa.diaperChange = DiaperChangeType.POOPED;
		fa.volume = 1.0;
		fa.weight = 2.0;
		fa.datetime = System.currentTimeMillis();
		fa.duration = 3;
		
		switch (actType)
		{
			case BREAST_FEED:
				fa.type = ActionDialogType.ADT_BREAST_FEED_ADD;
				break;
			case BOTTLE_FEED:
				fa.type = ActionDialogType.ADT_BOTTLE_FEED_ADD;
				// The default volume setting is stored as a string. A value that is not numeric
				// makes parseDouble throw NumberFormatException.
				fa.volume = Double.parseDouble(m_pref.defaultVolume());
				break;
			case PUMPING:
				fa.type = ActionDialogType.ADT_PUMP_ADD;
				break;
			case DIAPER_CHANGE:
				fa.type = ActionDialogType.ADT_DIAPER_CHANGE_ADD;
				break;
			default:
				// do nothing
		}
		
		showActionDialog(fa);
	}
	
	@Override
	public void editAction(long id)
	{
		// edit selected action - get action data
		ContentValues cv = m_actionDb.getActionById(id);
		
		// An end time of 0 marks an action that has not finished. Such rows are refused with a
		// toast and never reach the dialog.
		if (cv.getAsLong("end") == 0)
		{
			// end time is 0 - unfinished action, edit not allowed
			Toast.makeText(this, R.string.cannot_edit_unfinished_item, Toast.LENGTH_SHORT).show();
		}
		else
		{
			// end time not 0 - open the dialog for edit
			FeedAction fa = new FeedAction();
			
			fa.id = id;
			fa.datetime = cv.getAsLong("start");
			// Integer division gives whole minutes. For example, a start of 0 and an end of 150000
			// ms gives 2, so saving the edit writes an end of 120000 ms.
			fa.duration = (cv.getAsLong("end") - fa.datetime) / (1000*60);
			// The breast, diaper and type columns hold enum ordinals. Reordering the constants of
			// FeedBreast, DiaperChangeType or ActionType changes how stored rows are read, and an
			// ordinal out of range throws ArrayIndexOutOfBoundsException.
			fa.breast = FeedBreast.values()[cv.getAsInteger("breast")];
			fa.diaperChange = DiaperChangeType.values()[cv.getAsInteger("diaper")];
			fa.volume = cv.getAsDouble("volume");
			fa.weight = cv.getAsDouble("weight");
			
			switch (ActionType.values()[cv.getAsInteger("type")])
			{
				case BREAST_FEED:
					fa.type = ActionDialogType.ADT_BREAST_FEED_EDIT;
					break;
				case BOTTLE_FEED:
					fa.type = ActionDialogType.ADT_BOTTLE_FEED_EDIT;
					break;
				case PUMPING:
					fa.type = ActionDialogType.ADT_PUMP_EDIT;
					break;
				case DIAPER_CHANGE:
					fa.type = ActionDialogType.ADT_DIAPER_CHANGE_EDIT;
					break;
				default:
					// do nothing
			}
	
			showActionDialog(fa);
		}
	}
	
    private void showActionDialog(FeedAction fa) 
    {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Uses the same tag passed to show() below, so a dialog still open from an earlier call is
        // removed before the new one is added.
        Fragment prev = getFragmentManager().findFragmentByTag("FeedActionDialog");
        
        if (prev != null)
            ft.remove(prev);
        
        ft.addToBackStack(null);

        // Create and show the dialog.
        m_ActionDialog = DialogFeedAction.newInstance(fa);
        m_ActionDialog.show(ft, "FeedActionDialog");
    }
	
	@Override
	public void onDialogPositiveClick(DialogFragment dialog)
	{
		// The list position is captured before the DB write, so that setListPosition can restore
		// it after the refresh at the end of this method.
		RememberTabFragmentListPosition();
		
		// update/add action based on data in FeedAction structure
		FeedAction fa = ((DialogFeedAction)dialog).getFeedAction();

		switch (fa.type)
		{
			case ADT_BREAST_FEED_ADD:
				// All add cases insert a weight of 0.0. Feeds and pumping store end = start +
				// duration minutes in ms; for example, 10 minutes gives an end 600000 ms after the
				// start. Diaper changes store start = end and zero volume.
				m_actionDb.insert("", ActionType.BREAST_FEED, fa.datetime, fa.datetime + fa.duration * 60 * 1000, fa.breast, 0.0, fa.volume, DiaperChangeType.NONE);
			    break;
			case ADT_BOTTLE_FEED_ADD:
				m_actionDb.insert("", ActionType.BOTTLE_FEED, fa.datetime, fa.datetime + fa.duration * 60 * 1000, FeedBreast.NONE, 0.0, fa.volume, DiaperChangeType.NONE);
			    break;
			case ADT_PUMP_ADD:
				m_actionDb.insert("", ActionType.PUMPING, fa.datetime, fa.datetime + fa.duration * 60 * 1000, fa.breast, 0.0, fa.volume, DiaperChangeType.NONE);
			    break;
			case ADT_DIAPER_CHANGE_ADD:
				m_actionDb.insert("", ActionType.DIAPER_CHANGE, fa.datetime, fa.datetime, FeedBreast.NONE, 0.0, 0.0, fa.diaperChange);
			    break;
			case ADT_BREAST_FEED_EDIT:
				// Of the edit cases, only breast-feed edits pass fa.weight through. The other
				// edits write 0.0, and diaper edits also zero the volume and keep start = end.
				m_actionDb.update(fa.id, "", fa.datetime, fa.datetime + fa.duration * 60 * 1000, fa.breast, fa.weight, fa.volume, DiaperChangeType.NONE);
			    break;
			case ADT_BOTTLE_FEED_EDIT:
				m_actionDb.update(fa.id, "", fa.datetime, fa.datetime + fa.duration * 60 * 1000, fa.breast, 0.0, fa.volume, DiaperChangeType.NONE);
			    break;
			case ADT_PUMP_EDIT:
				m_actionDb.update(fa.id, "", fa.datetime, fa.datetime + fa.duration * 60 * 1000, fa.breast, 0.0, fa.volume, DiaperChangeType.NONE);
			    break;
			case ADT_DIAPER_CHANGE_EDIT:
				m_actionDb.update(fa.id, "", fa.datetime, fa.datetime, FeedBreast.NONE, 0.0, 0.0, fa.diaperChange);
			    break;
			default:
				// do nothing
		}
		
		// update list view in current tab
		RefreshAdapterOfCurrentTabFragment();
	}

	@Override
	public void onDialogNegativeClick(DialogFragment dialog)
	{
		// do nothing
	}

	/**
	 * Relies on the selected tab's fragment having been added under that tab's tag by
	 * TabListener.onTabSelected.
	 */
	private void RememberTabFragmentListPosition()
	{
		FragmentManager fm = getFragmentManager();
        String tag = (String) m_actionBar.getSelectedTab().getTag();
    	ActListFragment actListFragment = (ActListFragment)fm.findFragmentByTag(tag);
		actListFragment.saveListPosition();
	}
	
	private void RefreshAdapterOfCurrentTabFragment()
	{
		FragmentManager fm = getFragmentManager();
        String tag = (String) m_actionBar.getSelectedTab().getTag();
    	ActListFragment actListFragment = (ActListFragment)fm.findFragmentByTag(tag);
		actListFragment.RefreshAdapter();
		// Restores the position that RememberTabFragmentListPosition saved, after the adapter has
		// been reloaded.
		actListFragment.setListPosition();
	}

	/**
	 * Changes the configuration of the base context's resources, so string lookups after this
	 * point use the chosen language. Nothing changes when the default language is set. Cs, then
	 * sk, is checked, and any other choice falls back to en.
	 */
	private void updateLocale()
	{
		// locale
		Resources res = this.getBaseContext().getResources();
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		
		if (!m_pref.isDefaultLanguage())
		{
			Locale lc;
			if (m_pref.isCzech())
				lc = new Locale("cs");
			else if (m_pref.isSlovak())
				lc = new Locale("sk");
			else
				lc = new Locale("en");
			
			conf.locale = lc;
			res.updateConfiguration(conf, dm);
			
			// The title is set again so that it is read from resources in the newly applied
			// locale.
			getActionBar().setTitle(R.string.app_name);
		}	
	}
	
	private void updateUnits()
	{
		// notify action DB about new units
		m_actionDb.setUsUnit(m_pref.isUsUnits());
	}
	
	private void updateFullscreen()
	{
		// Each branch sets one flag and clears the opposite one, so the window never carries both
		// fullscreen flags at once.
		if (m_pref.isFullScreen())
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
		// theme
		if (m_pref.isNightMode())
			setTheme(R.style.AppBaseThemeDark);
		else
			setTheme(R.style.AppBaseTheme);
	}
	
	private void updateFilter()
	{
		// filter: the period last picked in the title's spinner
		m_periodFilter = m_pref.getActPeriodFilter();
		// Starts at ALL. The TabListener overwrites it as soon as a tab is selected.
		m_actFilter = ActionFilter.ACT_FILTER_ALL;
	}
	
	public SettingsWrapper getPref()
	{
		return m_pref;
	}

	/**
	 * A {@link TabListener} is a class that responds to events that occur when a
	 * tab is selected, deselected and reselected.
	 * <p>
	 * It wraps a single {@link Fragment} (of type <code>T</code>) that is included
	 * directly in the listener logic itself.
	 */
	public static class TabListener<T extends Fragment> implements ActionBar.TabListener 
	{
		/**
		 * Created on the first selection of the tab, and only attached or detached afterwards, so
		 * each tab keeps a single fragment instance.
		 */
		private Fragment mFragment;
		private final Activity mActivity;
		private final String mTag;
		private final Class<T> mClass;
		/**
		 * The list's item index and top offset, captured on unselect and pushed back on select, so
		 * that each tab keeps its own scroll place between tab switches. Both start at 0.
		 */
		private Integer m_listIdx;
		private Integer m_listPos;
		
		/**
		 * Constructor used each time a new tab is created.
		 * 
		 * @param activity 	The host Activity, used to instantiate the fragment
		 * @param tag 		The identifier tag for the fragment
		 * @param clz 		The fragment's Class, used to instantiate the fragment
		 */
		public TabListener(Activity activity, String tag, Class<T> clz)
		{
			mActivity = activity;
			mTag = tag;
			mClass = clz;
			
			m_listIdx = 0;
			m_listPos = 0;
		}
		
		/* The following are each of the ActionBar.TabListener callbacks */
		
		@Override
		public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft)
		{
			// Check if the fragment is already initialized
			if (mFragment == null)
			{
				// If not, instantiate and add it to the activity
				mFragment = Fragment.instantiate(mActivity, mClass.getName());
				// Adds the fragment into the activity's root content view under mTag, which is the
				// string that the tab lookups in the activity search for.
				ft.add(android.R.id.content, mFragment, mTag);
			}
			else
			{
				// If it exists, simply attach it in order to show it
				ft.attach(mFragment);
			}
			
			((ActListFragment)mFragment).setPosition(m_listIdx, m_listPos);
			
			// The totals bar is hidden on the All tab and shown on the per-type tabs. A tag
			// matching none of the checks leaves m_actFilter unchanged.
			LinearLayout totView = (LinearLayout)mActivity.findViewById(R.id.actListTotal);
			
			if (tab.getTag().equals("All"))
			{
				totView.setVisibility(View.GONE);
				((ActListActivity)mActivity).m_actFilter = ActionFilter.ACT_FILTER_ALL;
			}
			else
			{
				totView.setVisibility(View.VISIBLE);
				
				if (tab.getTag().equals("Breast"))
					((ActListActivity)mActivity).m_actFilter = ActionFilter.ACT_FILTER_BREAST;
				
				if (tab.getTag().equals("Bottle"))
					((ActListActivity)mActivity).m_actFilter = ActionFilter.ACT_FILTER_BOTTLE;

				if (tab.getTag().equals("Pumping"))
					((ActListActivity)mActivity).m_actFilter = ActionFilter.ACT_FILTER_PUMPING;
				
				if (tab.getTag().equals("Diapers"))
					((ActListActivity)mActivity).m_actFilter = ActionFilter.ACT_FILTER_DIAPERS;
			}
		}
		
		@Override
		public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
			// Check if the fragment is already initialized
			if (mFragment != null)
			{
				// remember list position and detach the fragment, because another one is being attached
				m_listIdx = ((ActListFragment)mFragment).getPositionIdx();
				// Read before detach, while the fragment's list still holds its current scroll
				// state.
				m_listPos = ((ActListFragment)mFragment).getPositionTop();
				
				ft.detach(mFragment);
			}
		}
		
		@Override
		public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft)
		{
			// User selected the already selected tab. Do nothing.
		}
	}

	@Override
	public ActionFilter getActFilter()
	{
		return m_actFilter;
	}

	@Override
	public ActionFilter getPeriodFilter()
	{
		return m_periodFilter;
	}	

	@Override
	public int getVolumeUnitRes()
	{
		return m_pref.getVolumeUnit();
	}	

	@Override
	public int getWeightUnitRes()
	{
		return m_pref.getWeightUnit();
	}	
	
	/**
	 * Hides every total view first, then shows only the views that fit the current tab filter, so
	 * nothing stays visible from a previous tab. With US units a volume of 12.34 shows as "12.3",
	 * and otherwise as "12".
	 */
	@Override
	public void onSetStatistics(int totCount, double totVolume, int totTime, int totDWet, int totDPooped)
	{		
		// define number of decimals of volume depending on units
		String precision;
		if (m_actionDb.isUsUnit())
			precision = "%.1f";
		else
			precision = "%.0f";
		
		// Times below 120 stay in the seconds unit. From 120 up they are divided by 60 and
		// truncated, so 150 shows as 2 in the minutes unit and 119 stays as 119.
		int timeUnit = R.string.time_unit_seconds;
		
		if (totTime >= 120)
		{
			totTime /= 60;
			timeUnit = R.string.time_unit_minutes;
		}
		
		// get references to views
		ImageView ivCount = (ImageView)findViewById(R.id.actListTotalCountIco);
		ivCount.setVisibility(View.GONE);
		
		ImageView ivVolume = (ImageView)findViewById(R.id.actListTotalVolumeIco);
		ivVolume.setVisibility(View.GONE);
		
		ImageView ivTime = (ImageView)findViewById(R.id.actListTotalTimeIco);
		ivTime.setVisibility(View.GONE);
		
		ImageView ivWet = (ImageView)findViewById(R.id.actListTotalWetIco);
		ivWet.setVisibility(View.GONE);
		ImageView ivPooped = (ImageView)findViewById(R.id.actListTotalPoopedIco);
		ivPooped.setVisibility(View.GONE);
		
		TextView tvCount = (TextView)findViewById(R.id.actListTotalCountTxt);
		tvCount.setVisibility(View.GONE);
		
		TextView tvVolume = (TextView)findViewById(R.id.actListTotalVolumeTxt);
		tvVolume.setVisibility(View.GONE);
		
		TextView tvTime = (TextView)findViewById(R.id.actListTotalTimeTxt);
		tvTime.setVisibility(View.GONE);
		
		TextView tvWet = (TextView)findViewById(R.id.actListTotalWetTxt);
		tvWet.setVisibility(View.GONE);
		TextView tvPooped = (TextView)findViewById(R.id.actListTotalPoopedTxt);
		tvPooped.setVisibility(View.GONE);
		
		tvCount.setText(Integer.toString(totCount));
		tvVolume.setText(String.format(precision, totVolume) + " " + getString(getVolumeUnitRes()));
		tvTime.setText(totTime + " " + getString(timeUnit));
		tvWet.setText(Integer.toString(totDWet));
		tvPooped.setText(Integer.toString(totDPooped));

		switch (getActFilter())
		{
			case ACT_FILTER_BREAST:
				ivCount.setVisibility(View.VISIBLE);
				tvCount.setVisibility(View.VISIBLE);
				// A breast-feed tab shows volume only when the total is nonzero, meaning some
				// feeds recorded an added bottle volume.
				if (totVolume != 0)
				{
					// breast feed with bottle addition
					ivVolume.setVisibility(View.VISIBLE);
					tvVolume.setVisibility(View.VISIBLE);
				}
				ivTime.setVisibility(View.VISIBLE);
				tvTime.setVisibility(View.VISIBLE);
				break;
			case ACT_FILTER_BOTTLE:
			case ACT_FILTER_PUMPING:
				ivCount.setVisibility(View.VISIBLE);
				tvCount.setVisibility(View.VISIBLE);
				ivVolume.setVisibility(View.VISIBLE);
				tvVolume.setVisibility(View.VISIBLE);
				ivTime.setVisibility(View.VISIBLE);
				tvTime.setVisibility(View.VISIBLE);
				break;
			// Diaper tabs show only the wet and pooped counts. The count, volume and time views
			// stay hidden.
			case ACT_FILTER_DIAPERS:		
				ivWet.setVisibility(View.VISIBLE);
				tvWet.setVisibility(View.VISIBLE);
				ivPooped.setVisibility(View.VISIBLE);
				tvPooped.setVisibility(View.VISIBLE);
				break;
			case ACT_FILTER_ALL:
			default:
				// hide everything
		}
	}

}
