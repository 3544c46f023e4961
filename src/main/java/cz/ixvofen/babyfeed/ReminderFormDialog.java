/*
 * Builds and runs the reminder add/edit dialog. newInstance packs a ReminderForm and the
 * id-to-name person map into fragment arguments, and onCreateDialog unpacks them into a fresh
 * form, fills the spinners and fields, and wires the visibility toggles. On OK, readForm copies
 * the views back into the form and computes its datetime, querying BabyFeedDatabase for the latest
 * matching record when the reminder repeats. The host obtained in onAttach is then told and reads
 * the result through getForm. Cancel and a dialog cancel both reach the host as onFormCancelled.
 */
package cz.ixvofen.babyfeed;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

import cz.ixvofen.babyfeed.utils.BottleFeedHelper;

import data.BabyFeedDatabase;
import model.ReminderForm;
import types.ActivityType;
import types.ReminderAction;
import types.ReminderUnit;
import types.RepeatUnit;
import types.TimeReference;

/**
 * The add/edit form of a reminder: activity type (and the bottle kind for a bottle feed), person,
 * repeating or one-shot, the repeat's interval, unit and time reference or the one-shot's delay
 * and unit, and the note. OK fills the form, with its next time (datetime), and hands it to the
 * host (a ReminderFormDialogListener); Cancel only tells the host.
 *
 * A repeating reminder is next due one interval after the start (or end) of the person's latest
 * record of the type, moved on by whole intervals to the first time after now; without such a
 * record the interval counts from now. A one-shot reminder is due its delay after OK.
 */
public class ReminderFormDialog extends DialogFragment {

    /** The host of the form: told when OK or Cancel closes it. */
    public interface ReminderFormDialogListener {
        /**
         * Called after readForm has run, so getForm holds the views' values and the new datetime.
         */
        void onFormConfirmed(DialogFragment dialog);

        /**
         * Reached from the Cancel button and from onCancel, i.e. a back press or a touch outside.
         */
        void onFormCancelled(DialogFragment dialog);
    }

    /**
     * These are argument keys by position: newInstance and onCreateDialog index this array with
     * the same numbers, so reordering or inserting a key must change both sides together.
     */
    private static final String[] FORM_KEYS = {"action", "enabled", "id", "act_type", "act_tag", "repeat",
            "timeref", "repeats", "repeat_interval", "reminder_unit", "reminder_interval", "reminder",
            "datetime", "note", "person_id"};

    /**
     * Set in onAttach from the host context and used by both buttons and onCancel.
     */
    private ReminderFormDialogListener listener;
    /**
     * Rebuilt from the arguments in each onCreateDialog; readForm writes the views' values into
     * it.
     */
    private ReminderForm form;
    /**
     * Parallel with personNames in ascending id order, so spinner position i maps to
     * personIds.get(i).
     */
    private final ArrayList<Long> personIds = new ArrayList<>();
    private final ArrayList<String> personNames = new ArrayList<>();

    private Spinner typeSpinner;
    private Spinner tagSpinner;
    private Spinner personSpinner;
    private CheckBox repeatCheck;
    private EditText repeatInterval;
    private Spinner repeatUnitSpinner;
    private Spinner timeReferenceSpinner;
    private EditText reminderInterval;
    private Spinner reminderUnitSpinner;
    private EditText noteEdit;

    /** The form to show and the persons to choose from (id to name). */
    public static ReminderFormDialog newInstance(ReminderForm form, TreeMap<Long, String> persons) {
        Bundle args = new Bundle();
        // Enums travel as ordinals and come back through values()[...], so the enum constants'
        // order must stay the same on both sides.
        args.putInt(FORM_KEYS[0], form.action.ordinal());
        args.putBoolean(FORM_KEYS[1], form.enabled);
        args.putLong(FORM_KEYS[2], form.id);
        args.putInt(FORM_KEYS[3], form.activityType.ordinal());
        args.putInt(FORM_KEYS[4], form.activityTag);
        args.putBoolean(FORM_KEYS[5], form.repeat);
        args.putInt(FORM_KEYS[6], form.timeReference.ordinal());
        args.putInt(FORM_KEYS[7], form.repeatUnit.ordinal());
        args.putInt(FORM_KEYS[8], form.repeatInterval);
        args.putInt(FORM_KEYS[9], form.reminderUnit.ordinal());
        args.putInt(FORM_KEYS[10], form.reminderInterval);
        args.putLong(FORM_KEYS[11], form.reminderTime);
        args.putLong(FORM_KEYS[12], form.datetime);
        args.putString(FORM_KEYS[13], form.note);
        args.putLong(FORM_KEYS[14], form.personId);

        // TreeMap iterates by ascending key, so the two arrays are parallel and sorted by id; e.g.
        // {7: A, 3: B} packs ids [3, 7] and names [B, A].
        long[] ids = new long[persons.size()];
        String[] names = new String[persons.size()];
        int i = 0;
        for (Map.Entry<Long, String> person : persons.entrySet()) {
            ids[i] = person.getKey();
            names[i++] = person.getValue();
        }
        args.putLongArray("person_ids", ids);
        args.putStringArray("person_names", names);

        ReminderFormDialog dialog = new ReminderFormDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /** The confirmed form (valid once the host is told onFormConfirmed). */
    public ReminderForm getForm() {
        return form;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must be the context the fragment attaches to; any other context fails here
            // with a message naming it.
            listener = (ReminderFormDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement ReminderFormDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Without arguments the form keeps ReminderForm's defaults and both person lists stay
        // empty.
        form = new ReminderForm();
        if (args != null) {
            form.action = ReminderAction.values()[args.getInt(FORM_KEYS[0])];
            form.enabled = args.getBoolean(FORM_KEYS[1]);
            form.id = args.getLong(FORM_KEYS[2]);
            form.activityType = ActivityType.values()[args.getInt(FORM_KEYS[3])];
            form.activityTag = args.getInt(FORM_KEYS[4]);
            form.repeat = args.getBoolean(FORM_KEYS[5]);
            form.timeReference = TimeReference.values()[args.getInt(FORM_KEYS[6])];
            form.repeatUnit = RepeatUnit.values()[args.getInt(FORM_KEYS[7])];
            form.repeatInterval = args.getInt(FORM_KEYS[8]);
            form.reminderUnit = ReminderUnit.values()[args.getInt(FORM_KEYS[9])];
            form.reminderInterval = args.getInt(FORM_KEYS[10]);
            form.reminderTime = args.getLong(FORM_KEYS[11]);
            form.datetime = args.getLong(FORM_KEYS[12]);
            form.note = args.getString(FORM_KEYS[13]);
            form.personId = args.getLong(FORM_KEYS[14]);
            // Both arrays come from newInstance, which puts them in every bundle it builds.
            for (long id : args.getLongArray("person_ids")) personIds.add(id);
            for (String name : args.getStringArray("person_names")) personNames.add(name);
        }

        // The null root is used because the view becomes the AlertDialog's content through setView
        // below.
        View view = requireActivity().getLayoutInflater().inflate(R.layout.reminder_form_dialog, null);
        typeSpinner = view.findViewById(R.id.reminder_activity_type);
        tagSpinner = view.findViewById(R.id.reminder_activity_tag);
        personSpinner = view.findViewById(R.id.reminder_person);
        repeatCheck = view.findViewById(R.id.reminder_repeat);
        repeatInterval = view.findViewById(R.id.reminder_repeat_interval);
        repeatUnitSpinner = view.findViewById(R.id.reminder_repeat_unit);
        timeReferenceSpinner = view.findViewById(R.id.reminder_time_reference);
        reminderInterval = view.findViewById(R.id.reminder_interval);
        reminderUnitSpinner = view.findViewById(R.id.reminder_unit);
        noteEdit = view.findViewById(R.id.reminder_note);
        final View repeatRow = view.findViewById(R.id.reminder_repeat_row);
        final View oneShotRow = view.findViewById(R.id.reminder_oneshot_row);

        // Activity types without NONE, in their order; the bottle kinds by BottleFeedHelper's index.
        ArrayList<String> types = new ArrayList<>();
        for (int i = 1; i < ActivityType.values().length; i++) types.add(getString(ActivityType.values()[i].getNameRes()));
        // Spinner position is ordinal − 1; a form whose type is ordinal 0 gives −1, which setItems
        // ignores, leaving the first item selected.
        setItems(typeSpinner, types, form.activityType.ordinal() - 1);
        ArrayList<String> tags = new ArrayList<>();
        // There are five bottle kinds with indices 0–4 as BottleFeedHelper numbers them; the tag
        // is stored as this index.
        for (int i = 0; i < 5; i++) tags.add(getString(BottleFeedHelper.getNameRes(i)));
        // A tag is preselected only for a bottle feed; other types start at the first kind.
        setItems(tagSpinner, tags, form.activityType == ActivityType.BOTTLE_FEED ? form.activityTag : 0);
        // indexOf gives −1 for a person not in the list, so the selection falls back to the first
        // person.
        setItems(personSpinner, personNames, Math.max(0, personIds.indexOf(form.personId)));
        setItems(repeatUnitSpinner, unitNames(RepeatUnit.values()), form.repeatUnit.ordinal());
        ArrayList<String> references = new ArrayList<>();
        // The list order pairs with TimeReference ordinals, because readForm maps the chosen
        // position straight back through values().
        references.add(getString(R.string.reminder_since_last_start));
        references.add(getString(R.string.reminder_since_last_end));
        setItems(timeReferenceSpinner, references, form.timeReference.ordinal());
        // The unit spinners list the enum constants in ordinal order, so their positions are
        // ordinals.
        setItems(reminderUnitSpinner, unitNames(ReminderUnit.values()), form.reminderUnit.ordinal());

        repeatCheck.setChecked(form.repeat);
        repeatInterval.setText(String.valueOf(form.repeatInterval));
        reminderInterval.setText(String.valueOf(form.reminderInterval));
        noteEdit.setText(form.note);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                // Adding one converts the position back to an ordinal, because the type list skips
                // ordinal 0.
                tagSpinner.setVisibility(position + 1 == ActivityType.BOTTLE_FEED.ordinal() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // Sets the starting visibility from the form, independent of when the spinner first
        // reports a selection.
        tagSpinner.setVisibility(form.activityType == ActivityType.BOTTLE_FEED ? View.VISIBLE : View.GONE);
        repeatCheck.setOnCheckedChangeListener((button, checked) -> {
            repeatRow.setVisibility(checked ? View.VISIBLE : View.GONE);
            oneShotRow.setVisibility(checked ? View.GONE : View.VISIBLE);
        });
        // Exactly one of the repeat and one-shot rows is visible; the check listener keeps it so
        // as the box is toggled.
        repeatRow.setVisibility(form.repeat ? View.VISIBLE : View.GONE);
        oneShotRow.setVisibility(form.repeat ? View.GONE : View.VISIBLE);

        return new AlertDialog.Builder(requireActivity())
                .setTitle(form.action == ReminderAction.RCFT_EDIT ? R.string.reminder_edit : R.string.reminder_add)
                .setView(view)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // readForm must run before the host is told, as the host reads the result
                        // through getForm.
                        readForm();
                        listener.onFormConfirmed(ReminderFormDialog.this);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onFormCancelled(ReminderFormDialog.this);
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // A back press or a touch outside reaches the host as a cancel too.
        listener.onFormCancelled(this);
    }

    private void setItems(Spinner spinner, ArrayList<String> items, int selected) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireActivity(), android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Out-of-range selections, such as −1 for an unknown person or type, are ignored, so
        // position 0 stays selected.
        if (selected >= 0 && selected < items.size()) spinner.setSelection(selected);
    }

    private ArrayList<String> unitNames(Enum<?>[] units) {
        ArrayList<String> names = new ArrayList<>();
        // Each constant is mapped by its name, so one helper serves both RepeatUnit and
        // ReminderUnit.
        for (Enum<?> unit : units) names.add(getString(unitNameRes(unit.name())));
        return names;
    }

    private static int unitNameRes(String unit) {
        switch (unit) {
            case "MINUTES":
                return R.string.time_unit_minutes;
            case "DAYS":
                return R.string.time_unit_days;
            // Any name other than MINUTES and DAYS is shown as hours.
            default:
                return R.string.time_unit_hours;
        }
    }

    /** The length of one unit of a RepeatUnit or ReminderUnit, by its name. */
    static long unitMillis(String unit) {
        switch (unit) {
            case "MINUTES":
                return DateUtils.MINUTE_IN_MILLIS;
            case "DAYS":
                return DateUtils.DAY_IN_MILLIS;
            // Any name other than MINUTES and DAYS counts as one hour (3,600,000 ms);
            // ReminderAlarmReceiver uses this method for its repeat steps too.
            default:
                return DateUtils.HOUR_IN_MILLIS;
        }
    }

    /** An interval as typed; at least 1. */
    private static int interval(EditText edit) {
        try {
            // Empty, non-numeric or int-overflowing text gives 1, and 0 or negatives are raised to
            // 1, so no interval is zero.
            return Math.max(1, Integer.parseInt(edit.getText().toString().trim()));
        } catch (NumberFormatException e) {
            return 1;
        }
    }

    /** The views' values into the form, and its next time. */
    private void readForm() {
        long now = System.currentTimeMillis();
        // Positions are mapped back with the same +1 offset used when the type list was built.
        form.activityType = ActivityType.values()[typeSpinner.getSelectedItemPosition() + 1];
        form.activityTag = form.activityType == ActivityType.BOTTLE_FEED ? tagSpinner.getSelectedItemPosition() : 0;
        // With no persons the form keeps its incoming personId.
        if (!personIds.isEmpty()) form.personId = personIds.get(personSpinner.getSelectedItemPosition());
        form.repeat = repeatCheck.isChecked();
        form.repeatInterval = interval(repeatInterval);
        form.repeatUnit = RepeatUnit.values()[repeatUnitSpinner.getSelectedItemPosition()];
        form.timeReference = TimeReference.values()[timeReferenceSpinner.getSelectedItemPosition()];
        form.reminderInterval = interval(reminderInterval);
        form.reminderUnit = ReminderUnit.values()[reminderUnitSpinner.getSelectedItemPosition()];
        form.note = noteEdit.getText().toString();

        if (form.repeat) {
            // unitMillis returns a long, so the product is computed in long and cannot overflow
            // int for day units.
            long step = form.repeatInterval * unitMillis(form.repeatUnit.name());
            // Counts from the latest record, or from now when there is none, so without a record
            // the reminder falls due one step after OK.
            long next = lastRecordTime(now) + step;
            // Skips whole steps in one division: last record 08:00, step 3 h, now 15:00 gives next
            // 11:00; (15:00 − 11:00) / 3 h = 1, plus 1 is 2 steps, giving 17:00. A next equal to
            // now also moves on one step.
            if (next <= now) next += ((now - next) / step + 1) * step;
            form.datetime = next;
        } else {
            // reminderTime records when the one-shot delay started, and datetime adds the delay,
            // e.g. 30 MINUTES gives now + 1,800,000 ms.
            form.reminderTime = now;
            form.datetime = now + form.reminderInterval * unitMillis(form.reminderUnit.name());
        }
    }

    /** The start or end (by the time reference) of the person's latest record of the type; now without one. */
    private long lastRecordTime(long now) {
        // Any reference other than SINCE_LAST_END reads the start column.
        String column = form.timeReference == TimeReference.SINCE_LAST_END ? "end" : "start";
        long time = 0;
        // Rows are read in the cursor's order and the first positive time wins, so the query's
        // ordering decides which record counts as latest.
        Cursor records = BabyFeedDatabase.getInstance(requireContext()).getRecordCursorByType(form.personId, form.activityType);
        while (time <= 0 && records.moveToNext()) time = records.getLong(records.getColumnIndexOrThrow(column));
        // Closed once the loop ends; when no row had a positive value in the column, now is
        // returned.
        records.close();
        return time > 0 ? time : now;
    }
}
