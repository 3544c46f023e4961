/*
 * Shows all child rows from the database in a list and forwards edit and delete choices to the
 * host activity through ChildrenFragmentListener. The host must implement that interface, or
 * onAttach throws. reloadChildList builds a new cursor adapter each time, closes the previous
 * cursor, and tells the host whether to show the add button. The adapter fills each row with name,
 * dates, ages, weight, height, gender icon and picture. Deleting always goes through a
 * confirmation dialog before the host removes the child.
 */
package cz.ixvofen.babyfeed;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import cz.ixvofen.babyfeed.utils.ChildIconResolver;
import cz.ixvofen.babyfeed.utils.DisplayUtils;
import cz.ixvofen.babyfeed.utils.MeasureConverter;
import cz.ixvofen.babyfeed.utils.MyUtils;

import data.AppDependencies;
import data.BabyFeedDatabase;
import model.Gender;

public class ChildrenFragment extends Fragment {

	private ChildrenAdapter adapter;
	private BabyFeedDatabase database;
	private View rootView;
	private ChildrenFragmentListener listener;
	private AppDependencies settings;
	/**
	 * String resource ids of the unit labels, refreshed from the host on each reload and read
	 * while rows bind.
	 */
	private int weightUnit;
	private int heightUnit;
	/**
	 * Set by confirmDelete and read by the dialog's Delete button at the moment it is pressed.
	 */
	private long pendingDeleteId;

	/**
	 * Callbacks the host activity provides; the fragment itself neither edits nor deletes
	 * children.
	 */
	public interface ChildrenFragmentListener {

		public void onEditChild(long id);
		public void onDeleteChild(long id);
		public void setAddButtonVisible(boolean addButtonVisible);
		public void animateAddButton(boolean animateVisible);
		public int getWeightUnit();
		public int getHeightUnit();
	}

	@Override
	public void onAttach(Context activity) {
		
		super.onAttach(activity);

		try {
			// The host is cast once here; the rethrown exception names the context that lacks the
			// interface.
			listener = (ChildrenFragmentListener) activity;
		}
		catch(ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement ChildrenFragmentListener");
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
		// The context menu is registered on the list view, so the menu info carries the row id,
		// which CursorAdapter takes from the cursor's _id column.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int itemId = item.getItemId();
		
		if(itemId == R.id.item_edit) {

			listener.onEditChild(info.id);
			return true;

		} else if(itemId == R.id.item_delete) {

			// Deleting from the menu uses the same confirmation as the row's delete icon.
			confirmDelete(info.id);
			return true;

		} else {

			return super.onContextItemSelected(item);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if(settings == null) {
			settings = new AppDependencies(getActivity());
		}

		// The database singleton is fetched with the application context.
		database = BabyFeedDatabase.getInstance(BabyFeedApp.getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the layout
		rootView = inflater.inflate(R.layout.fragment_children_list, container, false);
		
		// Inflate the list view
		ListView listView = (ListView) rootView.findViewById(R.id.childrenListView);

		// Register context menu
		registerForContextMenu(listView);

		// ListView scroll listener for add button
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// The add button fades in when the list stops or flings and fades out while a
				// finger drags it, the only remaining scroll state.
				if(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE ||
						scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
					listener.animateAddButton(true);
				}
				else {
					listener.animateAddButton(false);
				}
			}
		});
		
		return rootView;
	}

	@Override
	public void onPause() {
		
		super.onPause();
	}

	@Override
	public void onResume() {

		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy() {
		// the list's cursor is closed with the fragment
		if (adapter != null) adapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);
		
		// Every long-pressed row gets the same edit and delete menu, handled in
		// onContextItemSelected.
		getActivity().getMenuInflater().inflate(R.menu.children_context_menu, menu);
	}

	/**
	 * Called from onViewCreated and by the activity after saves, deletions and broadcasts. It
	 * finds the list view through the activity, not through rootView.
	 */
	public ListView reloadChildList() {

		// The unit ids are refreshed before the adapter binds, so the rows show the current
		// labels.
		weightUnit = listener.getWeightUnit();
		heightUnit = listener.getHeightUnit();

		ListView listView = (ListView) getActivity().findViewById(R.id.childrenListView);

		TypedValue typedValue = MyUtils.resolveAttribute(getActivity(), R.attr.action_list_item_divcolor);

		listView.setDivider(new ColorDrawable(typedValue.data));
		// A 1 pixel divider in the theme's divider colour.
		listView.setDividerHeight(1);

		Cursor c = database.getChildrenCursor();
		// the previous list's cursor is closed as its adapter is replaced
		if (adapter != null) adapter.changeCursor(null);
		// Flags 0 register no content observer, so database changes appear only on the next
		// reload.
		adapter = new ChildrenAdapter(getActivity().getApplicationContext(),
		        c, 0);
		listView.setAdapter(adapter);

		// Handle the add button display
		if(c.getCount() > 10) {
			listener.setAddButtonVisible(false);
		}
		else
			listener.setAddButtonVisible(true);

		return listView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// List view widgets
		ListView listView = reloadChildList();

		// On click listener to edit children
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long id) {

				// The id is the row's _id, the same id the context menu passes on.
				listener.onEditChild(id);
			}
		});
	}

	/**
	 * Reads the child's name from the database and puts it in place of the %1 marker in the
	 * message. The Delete button passes the stored id to the host, and Cancel only closes the
	 * dialog.
	 */
	public void confirmDelete(long id) {

		pendingDeleteId = id;

		ContentValues vals = database.getChildValues(id);
		String name = vals.getAsString("name");

		String msg = getActivity().getString(R.string.dialog_child_delete_msg);

		msg = msg.replace("%1", name);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setMessage(msg)
		.setTitle(R.string.dialog_delete_title)
		.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				listener.onDeleteChild(pendingDeleteId);
			}
		})
		.setNegativeButton(R.string.cancel, null);

		AlertDialog dialog = builder.create();

		dialog.show();
	}

	/**
	 * Binds one child per cursor position. newView inflates a row and sets its themed background,
	 * and bindView fills every field on each call because rows are reused.
	 */
	private class ChildrenAdapter extends CursorAdapter {

		private final Context context;
		private LayoutInflater inflater;

		public ChildrenAdapter(Context context, Cursor c, int flags) {

			super(context, c, flags);

			this.context = context;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Resolves the theme's text and shadow colours on every call and applies them to all seven
		 * text views of a row.
		 */
		private void applyTextColors(View parent) {

            TypedValue fontColorVal = MyUtils.resolveAttribute(getActivity(),
                    R.attr.child_list_item_text_color);
            TypedValue fontShadowColorVal = MyUtils.resolveAttribute(getActivity(),
                    R.attr.child_list_item_text_color_sh);

			TextView nameTextView = (TextView) parent.findViewById(R.id.child_item_name_text);
			nameTextView.setTextColor(fontColorVal.data);
			nameTextView.setShadowLayer(4f, 2f, 2f, fontShadowColorVal.data);

			TextView birthdayTextView = (TextView) parent.findViewById(R.id.child_item_birthday_text);
			birthdayTextView.setTextColor(fontColorVal.data);

			TextView expBirthdayTextView = (TextView) parent.findViewById(R.id.child_item_expbirthday_text);
			expBirthdayTextView.setTextColor(fontColorVal.data);

			TextView ageTextView = (TextView) parent.findViewById(R.id.child_item_age_text);
			ageTextView.setTextColor(fontColorVal.data);

			TextView expAgeTextView = (TextView) parent.findViewById(R.id.child_item_exp_age_text);
			expAgeTextView.setTextColor(fontColorVal.data);

			TextView weightTextView = (TextView) parent.findViewById(R.id.child_item_weight_text);
			weightTextView.setTextColor(fontColorVal.data);

			TextView heightTextView = (TextView) parent.findViewById(R.id.child_item_height_text);
			heightTextView.setTextColor(fontColorVal.data);
		}

		@Override
		public void bindView(View convertView, Context context, Cursor c) {

			// Read the child's row
			int id = c.getInt(c.getColumnIndex("_id"));
			boolean enabled = (c.getInt(c.getColumnIndex("enabled")) != 0);
			String name = c.getString(c.getColumnIndex("name"));
			long birthdate = c.getLong(c.getColumnIndex("birthdate"));
			long expectedBirthdate = c.getLong(c.getColumnIndex("expected_birthdate"));
			int genderValue = c.getInt(c.getColumnIndex("gender"));
			Gender gender = Gender.values()[genderValue];
			double weight = c.getDouble(c.getColumnIndex("weight"));
			double height = c.getDouble(c.getColumnIndex("height"));
			int color = c.getInt(c.getColumnIndex("color"));

			applyTextColors(convertView);

			// Converted with MeasureConverter only when the database reports imperial units; both
			// the values and their formats below depend on the same two checks.
			if(database.isWeightImperial())
				weight = MeasureConverter.toPounds(weight);

			if(database.isHeightImperial())
				height = MeasureConverter.toInches(height);

			RelativeLayout li = (RelativeLayout) convertView.findViewById(R.id.child_list_item);
			TextView nameView = (TextView) convertView.findViewById(R.id.child_item_name_text);
			TextView birthdayView = (TextView) convertView.findViewById(R.id.child_item_birthday_text);
			TextView expBirthdayView = (TextView) convertView.findViewById(R.id.child_item_expbirthday_text);
			TextView ageView = (TextView) convertView.findViewById(R.id.child_item_age_text);
			TextView expAgeView = (TextView) convertView.findViewById(R.id.child_item_exp_age_text);
			TextView weightView = (TextView) convertView.findViewById(R.id.child_item_weight_text);
			TextView heightView = (TextView) convertView.findViewById(R.id.child_item_height_text);

			nameView.setText(name);

			String birthdayText = DisplayUtils.formatDate(birthdate, settings.getLocale());
			String expBirthdayText = DisplayUtils.formatDate(expectedBirthdate, settings.getLocale());
			
			birthdayView.setText(birthdayText);
			expBirthdayView.setText(expBirthdayText);

			// formatAge can return empty text, which the checks below turn into a blank label.
			String ageText = DisplayUtils.formatAge(getActivity(), birthdate);
			String expAgeText = DisplayUtils.formatAge(getActivity(), expectedBirthdate);

			// A recycled row's labels are cleared when there is no age to show.
			if(ageText.length() > 0)
				ageView.setText(getString(R.string.age) + ": " + ageText);
			else
				ageView.setText("");

			if(expAgeText.length() > 0)
				expAgeView.setText(getString(R.string.age) + ": " + expAgeText);
			else
				expAgeView.setText("");

			ImageView genderIconView = (ImageView) convertView.findViewById(R.id.child_item_gender_icon);

			int genderIconResId = R.drawable.ic_boy;

			// Every gender other than BOY gets the girl icon.
			if(gender == Gender.BOY)
				genderIconResId = R.drawable.ic_boy;
			else
				genderIconResId = R.drawable.ic_girl;

			genderIconView.setImageResource(genderIconResId);

			ImageView picIconView = (ImageView) convertView.findViewById(R.id.child_item_picture);
			// The stored colour value is mapped to a picture resource by ChildIconResolver.
			picIconView.setImageResource(ChildIconResolver.resolveIcon(color));

			// Metric values show no decimals and imperial values show one: 3456.7 gives "3457" and
			// 7.62 gives "7.6". The default locale sets the decimal separator.
			String fmtWeight = "%.0f";
			String fmtHeight = "%.0f";

			if(database.isWeightImperial())
				fmtWeight = "%.1f";

			if(database.isHeightImperial())
				fmtHeight = "%.1f";

			String weightFmtStr = String.format(fmtWeight, weight) + " " + getString(weightUnit);
			String heightFmtStr = String.format(fmtHeight, height) + " " + getString(heightUnit);
			
			weightView.setText(weightFmtStr);
			heightView.setText(heightFmtStr);

			// Apply alpha effect based on the enabled state
			if(enabled) {
				li.setAlpha(1.0f);
			}
			else {
				li.setAlpha(0.5f);
			}

			// Delete button
			ImageView deleteIconView = (ImageView) convertView.findViewById(R.id.delete_icon);

			// A new listener is set on each bind, so a reused row deletes the child it now shows.
			deleteIconView.setOnClickListener(new DeleteClickListener(id));
		}

		@Override
		public View newView(Context context, Cursor c, ViewGroup parent) {

			// Inflated against the parent but not attached to it; the ListView attaches the row
			// itself.
			View v = inflater.inflate(R.layout.child_list_item, parent, false);

			// Apply item background
			TypedValue typedValue = MyUtils.resolveAttribute(getActivity(), R.attr.action_item_bg);

			// The background is the resource id behind a theme attribute, set once per inflated
			// row.
			v.setBackgroundResource(typedValue.resourceId); 

			return v; 
		}

		/**
		 * Holds one row's child id and opens the same confirmation as the context menu.
		 */
		class DeleteClickListener implements View.OnClickListener {

			private long id;

			public DeleteClickListener(int id) {

				this.id = id;
			}

			@Override
			public void onClick(View arg0) {

				confirmDelete(id);
			}
		}
	}
}
