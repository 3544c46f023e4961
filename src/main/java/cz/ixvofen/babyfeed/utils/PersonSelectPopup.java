package cz.ixvofen.babyfeed.utils;

import android.app.Activity;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import java.util.ArrayList;

import data.BabyFeedDatabase;

/** A list of persons dropped down from a view (the select-person menu item); a tap picks one. */
public class PersonSelectPopup {

    /** Told the picked person's id. */
    public interface PersonSelectListener {
        void onPersonSelected(long personId);
    }

    private final Activity activity;
    private final BabyFeedDatabase database;
    private PersonSelectListener listener;

    public PersonSelectPopup(Activity activity, BabyFeedDatabase database) {
        this.activity = activity;
        this.database = database;
    }

    public PersonSelectPopup setListener(PersonSelectListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Shows the persons with the selected one checked; a longer list than maxRows scrolls.
     * allPersons lists every person (the reminders' persons), otherwise the enabled ones. Without
     * an anchor (the item is in the overflow menu) the list drops from the window's top.
     */
    public void show(long selectedPersonId, View anchor, int maxRows, boolean allPersons) {
        final ArrayList<Long> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        Cursor c = allPersons ? database.getChildrenCursor() : database.getPersonsCursor();
        while (c.moveToNext()) {
            ids.add(c.getLong(c.getColumnIndexOrThrow("_id")));
            names.add(c.getString(c.getColumnIndexOrThrow("name")));
        }
        c.close();
        if (ids.isEmpty()) return;

        final ListPopupWindow popup = new ListPopupWindow(activity);
        popup.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_single_choice, names));
        popup.setAnchorView(anchor != null ? anchor : activity.getWindow().getDecorView());
        popup.setContentWidth((int) (240 * activity.getResources().getDisplayMetrics().density));
        if (ids.size() > maxRows)
            popup.setHeight((int) (maxRows * 48 * activity.getResources().getDisplayMetrics().density));
        popup.setModal(true);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                popup.dismiss();
                if (listener != null) {
                    listener.onPersonSelected(ids.get(position));
                }
            }
        });
        popup.show();
        ListView list = popup.getListView();
        if (list != null) {
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setItemChecked(ids.indexOf(selectedPersonId), true);
        }
    }
}
