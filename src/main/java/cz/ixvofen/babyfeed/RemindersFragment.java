/*
 * Lists the selected person's reminders in a ListView through a CursorAdapter and sends edit and
 * delete requests to the host through RemindersListener. The host must implement
 * RemindersListener, which onAttach enforces. refreshList reads the person filter from the host
 * and queries the database again each time; it builds the adapter on first use and swaps cursors
 * after that. refreshList needs onCreateView to have set listView. The adapter builds a
 * person-to-color map once from a children cursor. Each row shows a colored person marker, an
 * activity icon and a date line, which gains a relative time for future reminders and an inactive
 * label for disabled or placeholder ones.
 */
package cz.ixvofen.babyfeed;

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
import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.Fragment;

import cz.ixvofen.babyfeed.utils.ActionIconProvider;
import cz.ixvofen.babyfeed.utils.ActivityIconHelper;
import cz.ixvofen.babyfeed.utils.BottleFeedHelper;
import cz.ixvofen.babyfeed.utils.ChildIconResolver;
import cz.ixvofen.babyfeed.utils.DisplayUtils;
import cz.ixvofen.babyfeed.utils.FoodIconHelper;
import cz.ixvofen.babyfeed.utils.HealthIconHelper;
import cz.ixvofen.babyfeed.utils.MyUtils;
import cz.ixvofen.babyfeed.utils.NoteIconHelper;
import cz.ixvofen.babyfeed.utils.ReminderScheduler;
import cz.ixvofen.babyfeed.utils.SyncManager;

import types.ActivityType;

import java.util.HashMap;
import java.util.Locale;

import data.AppDependencies;
import data.BabyFeedDatabase;

public class RemindersFragment extends Fragment {
    private View rootView;
    private ListView listView;
    private ReminderAdapter adapter;
    /**
     * Latest query result; after changeCursor the adapter holds it, and onDestroy closes it
     * through changeCursor(null).
     */
    private Cursor cursor = null;
    private BabyFeedDatabase database;
    private RemindersListener listener;
    private AppDependencies settings;
    /**
     * Saved and restored with the instance state, but refreshList overwrites it from the host on
     * every call.
     */
    private long personFilter;
    /**
     * The delete dialog's positive button reads this field when clicked, not the id that was
     * passed when the dialog opened.
     */
    private long pendingDeleteId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.reminders_fragment_list, container, false);

        listView = rootView.findViewById(R.id.remindersListView);
        // Registering the list lets a long press open the edit/delete context menu.
        registerForContextMenu(listView);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Animate add-button
                if (scrollState == SCROLL_STATE_IDLE || scrollState == SCROLL_STATE_FLING) {
                    listener.animateAddButton(true);
                } else {
                    listener.animateAddButton(false);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // A host that does not implement RemindersListener fails here, rather than later at
            // the first callback.
            listener = (RemindersListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement RemindersFragmentListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Load basic app settings
        if (settings == null) {
            settings = new AppDependencies(getActivity());
        }

        if (savedInstanceState != null) {
            // Falls back to 0 when the key is missing from the saved state.
            personFilter = savedInstanceState.getLong("personFilter", 0);
        }

        // Load database instance in the fragment
        database = BabyFeedDatabase.getInstance(BabyFeedApp.getContext());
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
        // Keeps the filter across recreation under the same key that onCreate reads.
        outState.putLong("personFilter", personFilter);
    }

    @Override
    public void onDestroy() {
        // the list's cursor is closed with the fragment
        if (adapter != null) adapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Fill the list and open the edit form on item click
        refreshList().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                listener.editReminder(id);
            }
        });
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        // The context menu supplies the item_edit and item_delete ids handled in
        // onContextItemSelected.
        getActivity().getMenuInflater().inflate(R.menu.action_history_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.id is the _id of the long-pressed row, as reported by the cursor adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

        switch (item.getItemId()) {
            case R.id.item_edit:
                listener.editReminder(info.id);
                return true;

            case R.id.item_delete:
                confirmDelete(info.id);
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    public ListView refreshList() {
        // The filter always comes from the host, so a person change there takes effect on the next
        // refresh.
        personFilter = listener.getPersonId();

        // Refresh the bottom dividers colors
        TypedValue attr_divcolor = MyUtils.resolveAttribute(getActivity(), R.attr.action_list_item_divcolor);

        // The divider color is re-resolved on each refresh so it follows the current theme
        // attribute.
        listView.setDivider(new ColorDrawable(attr_divcolor.data));
        listView.setDividerHeight(1);

        // Refresh the cursor data
        cursor = database.getRemindersForPerson(personFilter);

        // The first call builds the adapter and reads person colors once; later calls only swap
        // cursors, keeping the same color map.
        if (adapter == null) {
            adapter = new ReminderAdapter(getActivity().getApplicationContext(), cursor, 0, database.getChildrenCursor());
        } else {
            adapter.changeCursor(cursor);
        }

        // The adapter is set again on each refresh, which also covers the first call.
        listView.setAdapter(adapter);

        return listView;
    }

    /**
     * Show confirmation dialog for deleting reminder
     */
    public void confirmDelete(long rec_id) {
        pendingDeleteId = rec_id;

        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());

        builder
                .setMessage(R.string.dialog_delete_msg)
                .setTitle(R.string.dialog_delete_title)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Uses the field rather than rec_id, so the last confirmDelete call
                        // decides which row is deleted.
                        listener.deleteReminder(pendingDeleteId);
                    }
                })
                .setNegativeButton(R.string.cancel, null);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Fragment listener - allows fragment to communicate with parent activity
     */
    public interface RemindersListener {
        /**
         * Receives the _id of the chosen row.
         */
        void editReminder(long rec_id);

        void animateAddButton(boolean show);

        void deleteReminder(long rec_id);

        /**
         * Person filter used by refreshList for the reminder query.
         */
        long getPersonId();
    }

    private class ReminderAdapter extends CursorAdapter {
        /**
         * The application context passed from refreshList; the Japanese date format in bindView
         * uses it.
         */
        private final Context context;
        private LayoutInflater layoutInflater;
        /**
         * Maps person _id to its stored color value, filled once in the constructor.
         */
        private HashMap<Long, Integer> personColors;

        public ReminderAdapter(Context context, Cursor cursor, int flags, Cursor persons) {
            // Flags 0 turn off auto-requery and content observation, so new data appears only
            // through refreshList.
            super(context, cursor, flags);

            this.context = context;
            layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // Create map of person colors
            loadPersonColors(persons);

            // Close the persons cursor, not needed anymore
            persons.close();
        }

        private void styleItemView(View view) {
            // Theme attributes are resolved against the fragment's activity, not the adapter's
            // application context, so the activity theme applies.
            TypedValue listBgValue = MyUtils.resolveAttribute(RemindersFragment.this.getActivity(), R.attr.action_list_item_bg);

            RelativeLayout layout = view.findViewById(R.id.reminder_list_item);
            layout.setBackgroundResource(listBgValue.resourceId);

            // Format upper text
            TextView txt_lower = view.findViewById(R.id.reminder_lower_text);
            TextView txt_upper = view.findViewById(R.id.reminder_upper_text);

            TypedValue acttime_color = MyUtils.resolveAttribute(RemindersFragment.this.getActivity(), R.attr.action_list_item_acttime_color);
            TypedValue actval_color = MyUtils.resolveAttribute(RemindersFragment.this.getActivity(), R.attr.action_list_item_actval_color);
            TypedValue actval_color_sh = MyUtils.resolveAttribute(RemindersFragment.this.getActivity(), R.attr.action_list_item_actval_color_sh);

            txt_lower.setTextColor(acttime_color.data);
            txt_upper.setTextColor(actval_color.data);
            // Adds a shadow with radius 2 and offset 1,1 in the themed shadow color.
            txt_upper.setShadowLayer(2, 1, 1, actval_color_sh.data);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Runs once per new row view; the holder caches the child lookups, and bindView reads
            // them back through getTag.
            View view = layoutInflater.inflate(R.layout.reminders_list_item, parent, false);

            // Initialize the view holder
            ViewHolder holder = new ViewHolder();

            holder.itemLayout = view.findViewById(R.id.reminder_list_item);
            holder.alarmIcon = view.findViewById(R.id.alarm_icon);
            holder.upperText = view.findViewById(R.id.reminder_upper_text);
            holder.lowerText = view.findViewById(R.id.reminder_lower_text);
            holder.activityIcon = view.findViewById(R.id.actIconImg);
            holder.noteIcon = view.findViewById(R.id.iconNote);
            holder.deleteIcon = view.findViewById(R.id.delete_icon);
            holder.personMarker = view.findViewById(R.id.personMarker);

            view.setTag(holder);

            return view;
        }

        private void loadPersonColors(Cursor persons) {
            personColors = new HashMap<>();

            // An empty cursor leaves the map empty, so every marker falls back to transparent.
            if (persons.getCount() > 0) {
                persons.moveToFirst();

                while (!persons.isAfterLast()) {
                    long id = persons.getLong(persons.getColumnIndex("_id"));
                    int color = persons.getInt(persons.getColumnIndex("color"));

                    personColors.put(id, color);
                    persons.moveToNext();
                }
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Get parameters from cursor
            ViewHolder holder = (ViewHolder) view.getTag();

            int id = cursor.getInt(cursor.getColumnIndex("_id"));
            // Read with getInt and widened to long before the map lookup.
            long person_id = cursor.getInt(cursor.getColumnIndex("person_id"));
            boolean enabled = (cursor.getInt(cursor.getColumnIndex("enabled")) != 0);
            boolean repeat = (cursor.getInt(cursor.getColumnIndex("repeat")) != 0);
            // act_type holds an ordinal, as in the activity's editReminder.
            ActivityType activityType = ActivityType.values()[cursor.getInt(cursor.getColumnIndex("act_type"))];
            int activityTag = cursor.getInt(cursor.getColumnIndex("act_tag"));
            long datetime = cursor.getLong(cursor.getColumnIndex("datetime"));
            String note = cursor.getString(cursor.getColumnIndex("note"));

            // Get the current time in millis
            long nt = System.currentTimeMillis();

            // Style the item view
            styleItemView(view);

            // Set person marker
            View marker = holder.personMarker;
            // Reset to visible on each bind because row views are recycled.
            marker.setVisibility(View.VISIBLE);

            // Pumping rows always get the gray marker and skip the color map.
            if (person_id == SyncManager.PUMPING_PERSON_ID) {
                // Pumping - gray marker
                marker.setBackgroundColor(ContextCompat.getColor(context, R.color.color_transparent_gray_50));
            } else {
                // Person's own color
                Integer color = personColors.get(person_id);
                // A person missing from the map passes android's transparent color id to
                // resolveColor instead of a stored color.
                marker.setBackgroundColor(ContextCompat.getColor(context, ChildIconResolver.resolveColor(color != null ? color : android.R.color.transparent)));
            }

            // Choose the appropriate iconRes
            // Default icon chosen by activity ordinal. The five types below replace it with a
            // tag-specific icon; other types keep the default.
            int iconImgRes = ActionIconProvider.getIconRes(activityType.ordinal());

            // Only these five types use the tag to pick an icon; all others keep the ordinal-based
            // default.
            switch (activityType) {
                case BOTTLE_FEED:
                    // Set icon image - bottle feed type
                    iconImgRes = BottleFeedHelper.getIconRes(activityTag);
                    break;

                case FOOD:
                    // Set icon image - food type
                    iconImgRes = FoodIconHelper.getIconRes(activityTag);
                    break;

                case HEALTH:
                    // Set icon image - health type
                    iconImgRes = HealthIconHelper.getIconRes(activityTag);
                    break;

                case ACTIVITIES:
                    // Set icon image - activities type
                    iconImgRes = ActivityIconHelper.getIconRes(activityTag);
                    break;

                case NOTE:
                    iconImgRes = NoteIconHelper.getIconRes(activityTag);
                    break;
            }

            holder.activityIcon.setImageResource(iconImgRes);

            // Absolute date and time in the user's configured formats; the branches below may wrap
            // or replace it.
            String dateTime = DisplayUtils.formatDateTime(datetime, settings.getDateFormat(), settings.getTimeFormat());

            // If the reminder is in FUTURE add relative time information
            if (nt + 30000 < datetime) {
                // Reached only when the reminder is more than 30000 ms ahead; for tr and ko the
                // relative part comes first and the time_in word follows.
                String lang = Locale.getDefault().getLanguage();
                if (lang.equals("tr") || lang.equals("ko")) {
                    dateTime = DisplayUtils.formatRelative(context, datetime, nt) + " " + context.getString(R.string.time_in) + " (" + dateTime + ")";
                } else if (lang.equals("ja")) {
                    // Japanese uses a format string with the relative time as its argument.
                    dateTime = this.context.getString(R.string.time_in_ja, DisplayUtils.formatRelative(this.context, datetime, nt)) + " (" + dateTime + ")";
                } else {
                    dateTime = context.getString(R.string.time_in) + " " + DisplayUtils.formatRelative(context, datetime, nt) + " (" + dateTime + ")";
                }
            }

            holder.lowerText.setText(note);

            // Enabled reminders keep a fully opaque alarm icon.
            if (enabled) {
                // Enabled reminder - normal fade
                holder.alarmIcon.setAlpha(1.0f);

                // Display "inactive" for the maximal placeholder time
                if (datetime == ReminderScheduler.INACTIVE_TIME) {
                    // The placeholder time shows the inactive label instead of a date.
                    dateTime = RemindersFragment.this.getString(R.string.inactive);
                }
            } else {
                // Disabled reminder - big fade + "inactive" marker
                holder.alarmIcon.setAlpha(0.2f);
                // Disabled reminders always show the inactive label, whatever their time.
                dateTime = RemindersFragment.this.getString(R.string.inactive);

                if (!repeat) {
                    // Not a repeated reminder - add how long
                    String relDate = DisplayUtils.formatRelative(RemindersFragment.this.getActivity(), System.currentTimeMillis(), datetime);

                    if (!relDate.isEmpty()) {
                        String lang = Locale.getDefault().getLanguage();
                        // In these languages the time_before word goes before the relative time;
                        // all others append it after.
                        if (lang.equals("cs") || lang.equals("sk") || lang.equals("de") || lang.equals("fr") || lang.equals("es") || lang.equals("pt")) {
                            relDate = RemindersFragment.this.getString(R.string.time_before) + " " + relDate;
                        } else {
                            relDate = relDate + " " + RemindersFragment.this.getString(R.string.time_before);
                        }

                        dateTime += " (" + relDate + ")";
                    }
                }
            }

            // The note goes to the lower line and the date text to the upper line.
            holder.upperText.setText(dateTime);

            // Set the callback of delete button
            // A new listener is set on every bind because views are recycled. Each listener
            // captures the id of the row currently bound.
            holder.deleteIcon.setOnClickListener(new RemindersFragment.ReminderAdapter.DeleteClickListener(id));
        }

        private class ViewHolder {
            RelativeLayout itemLayout;
            TextView personMarker;
            ImageView activityIcon;
            ImageView noteIcon;
            ImageView alarmIcon;
            TextView upperText;
            TextView lowerText;
            ImageView deleteIcon;
        }

        /**
         * Widens the int row id to long and opens the confirmation dialog instead of deleting at
         * once.
         */
        class DeleteClickListener implements View.OnClickListener {
            private long reminderId;

            public DeleteClickListener(int id) {
                this.reminderId = id;
            }

            public void onClick(View v) {
                confirmDelete(reminderId);
            }
        }
    }
}
