/*
 * Shows the recorded baby-care actions (breast and bottle feeds, pumping, diaper changes) in a
 * list backed by a database cursor, filtered by an action filter and a period filter read from the
 * hosting ActListActivity. RefreshAdapter reloads the filters and unit labels, swaps in a new
 * CursorAdapter and pushes summary totals to the host through ActListFragmentListener. The inner
 * adapter turns each row into a time line with optional duration, a value line and an icon.
 * Deletion from the context menu or a row's delete icon passes through deleteAction's confirmation
 * dialog to deleteRecord, which reloads the list and restores the scroll position kept in m_index
 * and m_top.
 */
package cz.ixvofen.babyfeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import androidx.cursoradapter.widget.CursorAdapter;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cz.ixvofen.babyfeed.globalenums.ActionFilter;
import cz.ixvofen.babyfeed.globalenums.ActionType;
import cz.ixvofen.babyfeed.globalenums.DiaperChangeType;
import cz.ixvofen.babyfeed.globalenums.FeedBreast;
import cz.ixvofen.babyfeed.utils.MyUtils;
import cz.ixvofen.babyfeed.utils.USUnits;

public class ActListFragment extends Fragment {
	
  /**
   * Created once in onCreate; its isCzech flag chooses the date formats used in bindView.
   */
  private SettingsWrapper   m_pref;
	private ActionDbHelper		m_actionDb;
	private ActListAdapter		m_adapter;
  private ActionFilter      m_actFilter;
  private ActionFilter      m_periodFilter; 
	/**
	 * Holds the id between deleteAction and the dialog's positive-button callback, which runs
	 * deleteRecord later and has no id of its own.
	 */
	private long							m_deletedActionId;
	private View							m_view;
  private ActListFragmentListener m_listener;
  /**
   * m_index and m_top together are the scroll position: the first visible row's index and the
   * pixel offset of that row's top edge, as ListView.setSelectionFromTop expects.
   */
  private int               m_index = 0;
  private int               m_top = 0;
  /**
   * String resource ids for the volume and weight unit labels, copied from the activity on every
   * refresh and read by bindView.
   */
  private int               m_volumeUnitRes;
  private int               m_weightUnitRes;
	
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (m_pref == null) {
			m_pref = new SettingsWrapper((ActListActivity)getActivity());	  		
		}
    // Brings back the scroll position saved by onSaveInstanceState under the same two keys;
    // onResume applies it.
    if (savedInstanceState != null) {
      m_index = savedInstanceState.getInt("ListPosIdx", 0);
      m_top = savedInstanceState.getInt("ListPosTop", 0);
    }
    m_actionDb = ActionDbHelper.getInstance((ActListActivity)getActivity());		
	}
  
  @Override public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    savedInstanceState.putInt("ListPosIdx", this.m_index);
    savedInstanceState.putInt("ListPosTop", this.m_top);
  }
  
  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    
    // This makes sure that the container activity has implemented
    // the callback. If not, it throws an exception
    try {
        // Every later m_listener call (statistics, item clicks) relies on this cast having
        // succeeded.
        m_listener = (ActListFragmentListener) activity;
    } catch (ClassCastException e) {
        throw new ClassCastException(activity.toString()
                + " must implement ActListFragmentListener");
    }
  }
	
  @Override public void onResume() {
    super.onResume();
    this.setListPosition();
  }
  
  @Override public void onPause() {
    super.onPause();
  }
  
  /**
   * Both values are reset to 0 first, so with no activity attached the saved position is the top
   * of the list. Example: row 5 is first visible and scrolled 30 px up, giving m_index 5 and m_top
   * -30.
   */
  public void saveListPosition() {
    this.m_index = 0;
    this.m_top = 0;
    if (getActivity() != null) {
      // The list is found through the activity, unlike RefreshAdapter, which searches this
      // fragment's own view.
      ListView listView = (ListView) (getActivity().findViewById(R.id.actListView));    
      this.m_index = listView.getFirstVisiblePosition();
      View v = listView.getChildAt(0);
      this.m_top = (v == null) ? 0 : v.getTop();
    }
  }
  
  public void setListPosition() {
    if (getActivity() != null) {
      ListView listView = (ListView) (getActivity().findViewById(R.id.actListView));
      listView.setSelectionFromTop(this.m_index, this.m_top);
    }
  }  
  
  public void setPosition(int idx, int top) {
    this.m_index = idx;
    this.m_top = top;
  }
  
  /**
   * Both getters re-read the live list before answering, so callers get the current scroll
   * position, not the last saved one.
   */
  public int getPositionIdx() {
    this.saveListPosition();
    return this.m_index;
  }
  
  public int getPositionTop() {
    this.saveListPosition();  
    return this.m_top;
  }
  
  public void deleteAction(long id) {
    this.m_deletedActionId = id;
    this.saveListPosition();
    // An action whose end time is 0 is still running; it only gets a toast and no dialog is shown.
    if (m_actionDb.getActionById(m_deletedActionId).getAsLong("end") == 0) {
      Toast.makeText(this.getActivity(), R.string.cannot_delete_unfinished_item, Toast.LENGTH_SHORT).show();
    }
    else {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      builder.setMessage(R.string.dialog_delete_action_msg) 
              .setTitle(R.string.dialog_title_delete) 
              .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() { 
                  @Override
                  public void onClick(DialogInterface dialog,int which) { 
                    // Deletion happens only on the positive button; the negative button has no
                    // listener and just dismisses the dialog.
                    deleteRecord();
                  } 
              }) 
              .setNegativeButton(R.string.cancel, null);  
      AlertDialog dialog = builder.create();
      dialog.show(); 
    }    
  }
	
	private void deleteRecord() {
		// Order matters: delete, then build a fresh cursor without the row, then reapply the
		// position saved in deleteAction so the list does not jump to the top.
		m_actionDb.delete(m_deletedActionId);
		RefreshAdapter();        
    this.setListPosition();
	}

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    m_view = inflater.inflate(R.layout.fragment_act_list, container, false);
    ListView listView = (ListView) m_view.findViewById(R.id.actListView);
    // Needed for long presses to reach onCreateContextMenu and onContextItemSelected.
    registerForContextMenu(listView);
   
    this.m_actFilter = ((ActListActivity)this.getActivity()).getActFilter();
    
    return m_view;
  }
  
  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    // Runs here, not in onCreate, because RefreshAdapter searches m_view, which onCreateView has
    // just inflated.
    ListView listView = RefreshAdapter();
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
        // With a CursorAdapter the id passed here is the row's _id column value.
        m_listener.editAction(id);
      }          
    });    
  }

  
  @Override  
  public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {    
    super.onCreateContextMenu(menu, v, menuInfo); 
    MenuInflater inflater = this.getActivity().getMenuInflater();
    inflater.inflate(R.menu.action_history_context_menu, menu);
  }
  
  @Override 
  public boolean onContextItemSelected(MenuItem item) {
    // The menu info gives the _id of the row that was long-pressed.
    AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();      
    boolean ret = false;
    switch(item.getItemId()) {
    case R.id.item_edit:
      ((ActListActivity)this.getActivity()).editAction(info.id);
      ret = true;
      break;
    case R.id.item_delete:
      deleteAction(info.id);
      ret = true;
      break;
    default:
      ret = super.onContextItemSelected(item);
      break;
    }
    return ret;
  }
  
  // *********************** ACTION LIST ADAPTER ***************************************************
  
  private class ActListAdapter extends CursorAdapter {
    
    private final Context m_context;
    private LayoutInflater m_inflater;
    
    public ActListAdapter(Context context, Cursor c, int flags) {
      super(context, c, flags);
      m_context = context;
      m_inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
      // Columns are looked up by name. The type, breast and diaper integers are used as ordinals
      // of their enums, so the stored numbers must match the enum declaration order.
      int id = cursor.getInt(cursor.getColumnIndex("_id"));
      ActionType actType = ActionType.values()[cursor.getInt(cursor.getColumnIndex("type"))];
      long actStart = cursor.getLong(cursor.getColumnIndex("start"));
      long actEnd = cursor.getLong(cursor.getColumnIndex("end"));
      FeedBreast actBreast = FeedBreast.values()[cursor.getInt(cursor.getColumnIndex("breast"))];
      double actWeight = cursor.getDouble(cursor.getColumnIndex("weight"));
      double actVolume = cursor.getDouble(cursor.getColumnIndex("volume"));
      DiaperChangeType actDiaper = DiaperChangeType.values()[cursor.getInt(cursor.getColumnIndex("diaper"))];

      // Set color theme for action list items
      UpdateColorTheme(view);
      
      // Values are converted before formatting, and strFmt then shows US values with one decimal
      // and metric values with none.
      if (m_actionDb.isUsUnit()) {
        actVolume = USUnits.ml2oz(actVolume);
        actWeight = USUnits.g2oz(actWeight);
      }

      TextView timeView = (TextView) view.findViewById(R.id.acttime); 
      TextView valueView = (TextView) view.findViewById(R.id.actval); 
      String act_time;
      if (m_pref.isCzech()) {
        act_time = MyUtils.getDate(actStart, "yyyy-MM-dd - HH:mm");
      }
      else {
        act_time = MyUtils.getDate(actStart, null);
      }
      
      // For the today period the date is left out and only the clock time is shown, as 24-hour in
      // Czech and 12-hour with AM/PM otherwise.
      if (m_periodFilter == ActionFilter.ACT_FILTER_TODAY) {
        if (m_pref.isCzech()) {
          act_time = MyUtils.getDate(actStart, "HH:mm");
        }
        else {
          act_time = MyUtils.getDate(actStart, "hh:mm a");
        }        
      }
      // A duration is appended only to finished feeds and pumping. Example: 90000 ms gives 90 s;
      // 150000 ms gives 150 s, which is at least 120 and so becomes 2 min after integer division
      // drops the remainder.
      if ((actEnd != 0) && ((actType == ActionType.BREAST_FEED) || (actType == ActionType.BOTTLE_FEED) || (actType == ActionType.PUMPING))) {
        long timePeriod = (actEnd - actStart) / 1000;
        int  timeUnit = R.string.time_unit_seconds;
        if (timePeriod >= 120) {
          timePeriod = timePeriod / 60;
          timeUnit = R.string.time_unit_minutes;
        }
        act_time += "  (" + timePeriod + " " + getString(timeUnit) + ".)";
      }
      timeView.setText(act_time);

      String act_value = "";
      String breast_val = ""; 
      // This icon is kept for any type the switch below does not handle.
      int actIcon = R.drawable.ic_launcher;
      switch (actBreast) {
      case BOTH: breast_val = getString(R.string.both_breasts); break;
      case RIGHT: breast_val = getString(R.string.right_breast); break;
      case LEFT: breast_val = getString(R.string.left_breast); break;
      default: 
        break; 
      }
      String strFmt = "";
      if (m_actionDb.isUsUnit()) {
        strFmt = "%.1f";
      } 
      else {
        strFmt = "%.0f";
      }
      switch (actType) {
      case BOTTLE_FEED:
        actIcon = R.drawable.ic_bottle;
        if (actEnd != 0) {
          act_value = String.format(strFmt, actVolume) + " " + getString(m_volumeUnitRes);
        }
        break;
      case BREAST_FEED:       
        actIcon = R.drawable.ic_breast;
        act_value = breast_val;
        // The separator is added only when a breast was recorded and some amount follows. Example:
        // LEFT, weight 50, volume 0 gives the left-breast label, " - ", then "50" and the weight
        // unit.
        if ((actWeight != 0) || (actVolume != 0)) {
          if (actBreast != FeedBreast.NONE) {
            act_value += " - ";
          }
        }
        if  (actWeight != 0) {
          act_value += String.format(strFmt, actWeight) + " " + getString(m_weightUnitRes);
          if (actVolume != 0) {
            act_value += "  +  ";
          }
        }
        if (actVolume != 0) {
          act_value += String.format(strFmt, actVolume) + " " + getString(m_volumeUnitRes);
        }        
        break;
      case DIAPER_CHANGE:
        if (actDiaper == DiaperChangeType.WET) {
          actIcon = R.drawable.ic_diaper_wet;
        } 
        else {
          actIcon = R.drawable.ic_diaper_pooped;
        }
        act_value = getString((actDiaper == DiaperChangeType.WET) ? R.string.diaper_wet : R.string.diaper_pooped);
        break;
      case PUMPING:
        actIcon = R.drawable.ic_pump;
        act_value =  breast_val;
        // The pumped volume is shown only when a breast is set; with NONE the value stays the
        // empty breast label.
        if (actBreast != FeedBreast.NONE) {
          act_value += " - " + String.format(strFmt, actVolume) + " " + getString(m_volumeUnitRes);
        }
      break;
      }
      ImageView iconView = (ImageView) view.findViewById(R.id.icon);
      iconView.setImageResource(actIcon);
      ImageView deleteIcon = (ImageView) view.findViewById(R.id.deleteicon);
      // A new listener holding this row's id is attached on each bind, because recycled views
      // would otherwise delete the row they showed before.
      deleteIcon.setOnClickListener(new MyOnClickListener(id));
      
      // Unfinished actions always show the in-progress text instead of the value built above.
      if (actEnd != 0) {
        valueView.setText(act_value);
      }
      else {
        valueView.setText(R.string.in_progress);
      }
      
    }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
    return m_inflater.inflate(R.layout.action_list_item, parent, false);
  }
  
  private void UpdateColorTheme(View view) {
    // Set color theme for action list items
    RelativeLayout itemLayout = (RelativeLayout) view.findViewById(R.id.act_list_item);
    // Theme attributes are resolved against the activity on every bind so the rows follow the
    // current theme's background and text colours.
    TypedValue tv = MyUtils.resolveAttribute(getActivity(), R.attr.action_list_item_bg);
    itemLayout.setBackgroundResource(tv.resourceId);
    
    TextView timeView = (TextView) view.findViewById(R.id.acttime); 
    TextView valueView = (TextView) view.findViewById(R.id.actval);
    
    timeView.setTextColor(MyUtils.resolveAttribute(getActivity(), R.attr.action_list_item_acttime_color).data); 
    valueView.setTextColor(MyUtils.resolveAttribute(getActivity(), R.attr.action_list_item_actval_color).data);
    valueView.setShadowLayer(2, 1, 1, MyUtils.resolveAttribute(getActivity(), R.attr.action_list_item_actval_color_sh).data);
  }
  
  class MyOnClickListener implements View.OnClickListener {
    private long m_id;
    
    /**
     * The id arrives as the int read from the cursor and is widened to long for deleteAction.
     */
    public MyOnClickListener(int id) {
     this.m_id = id; 
    }

    @Override
    public void onClick(View view) {
      deleteAction(this.m_id);
    }
    
  }

}

// *********************** REFRESH LIST ***************************************************

  public ListView RefreshAdapter() {
    // The filters and unit resources are read again on every refresh, so a filter change in the
    // activity takes effect only through this method.
    m_actFilter = ((ActListActivity)this.getActivity()).getActFilter();
    m_periodFilter = ((ActListActivity)this.getActivity()).getPeriodFilter();
    m_volumeUnitRes = ((ActListActivity)this.getActivity()).getVolumeUnitRes();
    m_weightUnitRes = ((ActListActivity)this.getActivity()).getWeightUnitRes();    
    // The list is this fragment's own: on a tab switch the new tab's fragment is refreshed while
    // the old tab's list is still in the activity. First called from onActivityCreated.
    ListView listView = (ListView) (m_view.findViewById(R.id.actListView));
    
    // Set divider color
    TypedValue divColor = MyUtils.resolveAttribute(this.getActivity(), R.attr.action_list_item_divcolor);
    // The divider colour is taken from a theme attribute, and the height is set to 1 px each time
    // the list is refreshed.
    listView.setDivider(new ColorDrawable(divColor.data));
    listView.setDividerHeight(1);

    Cursor cursor = m_actionDb.getActionsByFilter(m_actFilter, m_periodFilter);
    // A new adapter and cursor are made on every refresh (the previous cursor is closed), and the
    // list is summarised with the same filters.
    if (m_adapter != null) m_adapter.changeCursor(null);
    // The adapter gets the application context, while theme attributes are still resolved against
    // the activity in UpdateColorTheme.
    m_adapter = new ActListAdapter(getActivity().getApplicationContext(), cursor, 0);
    listView.setAdapter(m_adapter);
    
    // Calculate summary
    int sum = m_actionDb.getSum(m_actFilter, m_periodFilter);
    double sumVolume = m_actionDb.getSumVolume(m_actFilter, m_periodFilter);
    int sumTime = m_actionDb.getSumTime(m_actFilter, m_periodFilter);
    int sumOfWetDiapers = m_actionDb.getSumOfDiapers(DiaperChangeType.WET, m_periodFilter);
    int sumOfPoopedDiapers = m_actionDb.getSumOfDiapers(DiaperChangeType.POOPED, m_periodFilter);

    // The host receives the totals on each refresh, including the first one from
    // onActivityCreated.
    m_listener.onSetStatistics(sum, sumVolume, sumTime, sumOfWetDiapers, sumOfPoopedDiapers);
    
    return listView;
  }
  
  /**
   * The hosting activity must implement this interface; onAttach throws if it does not.
   */
  public interface ActListFragmentListener
  {
    void onSetStatistics(int sum, double sumVolume, int sumTime, int sumOfWetDiapers, int sumOfPoopedDiapers);
    void editAction(long id);
    int  getVolumeUnitRes();
    int  getWeightUnitRes();
    ActionFilter getActFilter();
    ActionFilter getPeriodFilter();
  }

}
