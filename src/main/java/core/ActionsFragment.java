package core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Locale;

import cz.ixvofen.babyfeed.R;
import cz.ixvofen.babyfeed.utils.ActionIconProvider;
import cz.ixvofen.babyfeed.utils.DisplayUtils;
import data.BabyFeedDatabase;
import model.ActionRow;
import types.ActivityType;

/**
 * The main screen's activity types, one view each in the shown order: the type's latest record and
 * today's counters as the host pushes them (updateEntry, clearEntry), or the live timer of a running
 * record (updateTimer). A tap on a view tells the host onActionTapped; its button (add, or pause and
 * resume while a record runs) onToggleAction. The list and the grid differ only in their layouts.
 */
public abstract class ActionsFragment extends Fragment {
    private ActionsHost host;
    private ArrayList<ActivityType> filterTypes;
    private int sortOrder;

    private final EnumMap<ActivityType, ActionRow> rows = new EnumMap<>(ActivityType.class);
    private final EnumMap<ActivityType, String> timers = new EnumMap<>(ActivityType.class);
    private final EnumMap<ActivityType, View> views = new EnumMap<>(ActivityType.class);
    private ViewGroup container;

    /** The fragment's layout, with a ViewGroup actions_container. */
    protected abstract int getLayoutRes();

    /** The layout of one type's view. */
    protected abstract int getItemLayoutRes();

    public void setHost(ActionsHost host) {
        this.host = host;
    }

    /** The shown types in their order; the host sets them on every refresh. */
    public void setFilterTypes(ArrayList<ActivityType> types) {
        if (types.equals(filterTypes)) return;
        filterTypes = new ArrayList<>(types);
        if (container != null) rebuild();
    }

    /** 0 shows the types in the person's own order, the only order the settings offer. */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void updateEntry(ActionRow row) {
        rows.put(row.type, row);
        if (row.label != null) timers.remove(row.type);
        bind(row.type);
    }

    public void clearEntry(ActivityType type) {
        rows.remove(type);
        timers.remove(type);
        bind(type);
    }

    /**
     * The active record's time: the interval (pauses left out) after its label; a paused one also
     * shows the time since its end, which counts the pauses.
     */
    public void updateTimer(ActivityType type, long intervalMs, long sinceEndMs, String intervalLabel) {
        String text = intervalLabel + " " + formatTimer(intervalMs);
        if (sinceEndMs >= 1000) text += " (" + formatTimer(sinceEndMs) + ")";
        timers.put(type, text);
        bind(type);
    }

    private static String formatTimer(long ms) {
        long s = Math.max(0, ms / 1000);
        return String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(getLayoutRes(), parent, false);
        container = view.findViewById(R.id.actions_container);
        rebuild();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        container = null;
        views.clear();
    }

    private ActionsHost host() {
        if (host == null && getActivity() instanceof ActionsHost) host = (ActionsHost) getActivity();
        return host;
    }

    private void rebuild() {
        container.removeAllViews();
        views.clear();
        ArrayList<ActivityType> types = filterTypes != null
                ? filterTypes : DisplayUtils.parseFilterTypes(DisplayUtils.DEFAULT_FILTER_TYPES);
        LayoutInflater inflater = LayoutInflater.from(container.getContext());
        for (final ActivityType type : types) {
            View item = inflater.inflate(getItemLayoutRes(), container, false);
            item.setTag(type);
            ((ImageView) item.findViewById(R.id.action_icon)).setImageResource(ActionIconProvider.getIconRes(type.ordinal()));
            item.setOnClickListener(v -> {
                if (host() != null) host().onActionTapped(type);
            });
            item.findViewById(R.id.action_button).setOnClickListener(v -> {
                if (host() != null) host().onToggleAction(type);
            });
            container.addView(item);
            views.put(type, item);
            bind(type);
        }
    }

    private void bind(ActivityType type) {
        View v = views.get(type);
        if (v == null) return;
        ActionRow row = rows.get(type);
        String title = getString(type.getNameRes());
        String time = "";
        String note = "";
        String today = "";
        boolean running = false;
        if (row != null) {
            running = row.label == null;
            if (!running) title = row.label;
            else if (timers.containsKey(type)) title = timers.get(type);
            time = join(" \u2013 ", row.startTime, row.endTime);
            time = join("  ", time, row.timeAgo);
            note = row.note == null ? "" : row.note;
            today = join(" \u00b7 ", row.todayCount, row.todayDuration, row.todayVolume, row.todayAmount);
            if (!today.isEmpty()) today = getString(R.string.today) + ": " + today;
        }
        ((TextView) v.findViewById(R.id.action_label)).setText(title);
        show((TextView) v.findViewById(R.id.action_time), time);
        show((TextView) v.findViewById(R.id.action_note), note);
        show((TextView) v.findViewById(R.id.action_today), today);
        Button button = v.findViewById(R.id.action_button);
        if (!running) button.setText(R.string.add);
        else button.setText(row.eventFlag == BabyFeedDatabase.FLAG_PAUSED ? R.string.resume : R.string.pause);
    }

    private static void show(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (part == null || part.isEmpty()) continue;
            if (sb.length() > 0) sb.append(separator);
            sb.append(part);
        }
        return sb.toString();
    }
}
