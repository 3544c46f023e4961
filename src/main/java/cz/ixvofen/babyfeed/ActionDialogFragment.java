/*
 * Builds one AlertDialog whose form shows only the rows that the record's activity type and event
 * need. It fills those rows from the record, turning metric values into the units that the
 * database settings name, and a button turns them back into the record before the host is called.
 * newInstance keeps the record in a field and also stores it in the arguments, and person options
 * go into the same arguments, so onCreate can rebuild both after recreation. The start and end
 * times live in fields that onCreateDialog sets and the time pickers change, and deliver reads
 * them along with the views. isStart, isStop and isAdd classify the record's event, and their
 * answers pick the button label, the visible rows and which times are written back.
 */
package cz.ixvofen.babyfeed;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import cz.ixvofen.babyfeed.utils.ActionIconProvider;
import cz.ixvofen.babyfeed.utils.BottleFeedHelper;
import cz.ixvofen.babyfeed.utils.DisplayUtils;
import cz.ixvofen.babyfeed.utils.MeasureConverter;
import cz.ixvofen.babyfeed.utils.TemperatureConverter;
import cz.ixvofen.babyfeed.utils.USUnits;
import data.AppDependencies;
import data.BabyFeedDatabase;
import model.ActionRecord;
import types.ActionEvent;
import types.ActionTag;
import types.ActivityType;
import types.DiaperPottyTag;

/**
 * The main screen's dialog to start, stop or add a record of any activity type, or to log a one-shot
 * one (diaper, potty, food, health, measures, note). It edits the record it was made with: the person
 * (one of the options the host added), the start or end time, the breast side, the diaper or potty
 * tag, the bottle type, the volume, the food amount and kcal, the measures' weight, height and head, or
 * the temperature, and the note; values are entered in the units of the settings and kept in metric
 * ones. The host activity is its listener: the confirm button hands it the record, and a stop dialog's
 * resume button hands it the record marked restorable, so the record runs on.
 */
public class ActionDialogFragment extends DialogFragment {

    /**
     * The host activity implements this; onAttach refuses any other context with a
     * ClassCastException naming that context.
     */
    public interface ActionDialogListener {
        /** The user confirmed; getRecord() holds the record as edited. */
        void onActionDialogResult(DialogFragment dialog);

        /** The dialog went away without the host closing it. */
        void onDialogClosed(DialogFragment dialog);
    }

    /** Health records with a temperature carry this in note_flag. */
    public static final int FLAG_TEMPERATURE = 0x1F;

    /**
     * Argument keys: the record and the two person lists are kept under them so that a fragment
     * recreated by the system can read them back in onCreate.
     */
    private static final String ARG_RECORD = "record";
    private static final String ARG_PERSON_IDS = "person_ids";
    private static final String ARG_PERSON_NAMES = "person_names";

    /**
     * The record being edited; deliver writes the form into this same object, which getRecord then
     * returns to the host.
     */
    private ActionRecord record;
    /**
     * Parallel lists: spinner position i shows personNames[i] and stands for personIds[i], and
     * addPersonOption always appends to both so their lengths stay equal.
     */
    private ArrayList<Long> personIds = new ArrayList<>();
    private ArrayList<String> personNames = new ArrayList<>();
    private ActionDialogListener listener;
    /**
     * Set by prepareDismiss; while it is true, onDismiss does not call onDialogClosed.
     */
    private boolean dismissPrepared;

    /**
     * The inflated form. onCreateDialog sets it, and deliver, show, setText and number all read
     * it, so none of them may run before the dialog is created.
     */
    private View view;
    /**
     * The times the two buttons show, in epoch millis; the time pickers change only these fields,
     * and deliver copies them into the record.
     */
    private long startTime;
    private long endTime;

    public static ActionDialogFragment newInstance(ActionRecord record) {
        ActionDialogFragment f = new ActionDialogFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_RECORD, record);
        f.setArguments(args);
        // The field spares a deserialization when the fragment is not recreated; the arguments
        // copy is what survives recreation.
        f.record = record;
        return f;
    }

    /** One person the record may be for; the host adds them before the dialog is shown. */
    public void addPersonOption(long personId, String name) {
        personIds.add(personId);
        personNames.add(name);
        // Needs the arguments that newInstance set. Each call stores both whole lists again, so
        // the arguments always hold every option added so far.
        getArguments().putSerializable(ARG_PERSON_IDS, personIds);
        getArguments().putStringArrayList(ARG_PERSON_NAMES, personNames);
    }

    /** The host is about to remove the dialog itself: it is not told that the dialog closed. */
    public void prepareDismiss() {
        dismissPrepared = true;
    }

    public ActionRecord getRecord() {
        return record;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A context that is not an ActionDialogListener fails at attach time rather than
            // later, when a button is pressed.
            listener = (ActionDialogListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context + " must implement ActionDialogListener");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated dialog has only its arguments.
        if (record == null) {
            record = (ActionRecord) getArguments().getSerializable(ARG_RECORD);
            // The person lists are replaced only when both are present; otherwise the empty lists
            // stay and the person spinner is hidden.
            ArrayList<Long> ids = (ArrayList<Long>) getArguments().getSerializable(ARG_PERSON_IDS);
            ArrayList<String> names = getArguments().getStringArrayList(ARG_PERSON_NAMES);
            if (ids != null && names != null) {
                personIds = ids;
                personNames = names;
            }
        }
    }

    /**
     * True only for the start events of the five timed types; these get the Start label.
     */
    private boolean isStart() {
        switch (record.event) {
            case ADT_BREAST_FEED_START: case ADT_BOTTLE_FEED_START: case ADT_PUMP_START:
            case ADT_SLEEPING_START: case ADT_ACTIVITY_START:
                return true;
            default:
                return false;
        }
    }

    /**
     * True only for the stop events of the five timed types; a stop hides the start and person
     * rows and writes only the end.
     */
    private boolean isStop() {
        switch (record.event) {
            case ADT_BREAST_FEED_STOP: case ADT_BOTTLE_FEED_STOP: case ADT_PUMP_STOP:
            case ADT_SLEEPING_STOP: case ADT_ACTIVITY_STOP:
                return true;
            default:
                return false;
        }
    }

    private boolean isAdd() {
        // Relies on enum order: every event declared up to and including ADT_NOTE_ADD counts as an
        // add, so the position of an event in ActionEvent decides how this dialog treats it.
        return record.event.ordinal() <= ActionEvent.ADT_NOTE_ADD.ordinal();
    }

    /**
     * The types that span time; for these an add asks for an end as well as a start, while a
     * one-shot add keeps a single time.
     */
    private static boolean isTimed(ActivityType type) {
        return type == ActivityType.BREAST_FEED || type == ActivityType.BOTTLE_FEED
                || type == ActivityType.PUMPING || type == ActivityType.SLEEPING
                || type == ActivityType.ACTIVITIES;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = requireContext();
        final AppDependencies settings = new AppDependencies(context);
        final BabyFeedDatabase database = BabyFeedDatabase.getInstance(context);
        final ActivityType type = record.getType();
        // Inflated with no parent because AlertDialog.setView attaches it to the dialog later.
        view = getLayoutInflater().inflate(R.layout.dialog_action, null);

        // The person: not for a stop, which ends the record it was opened for, nor for pumping,
        // which is not a child's.
        Spinner person = view.findViewById(R.id.action_dialog_person);
        // With no person options the spinner is also hidden, and deliver then leaves
        // record.personId as it was.
        if (isStop() || type == ActivityType.PUMPING || personIds.isEmpty()) person.setVisibility(View.GONE);
        else {
            person.setAdapter(spinnerAdapter(context, personNames));
            // indexOf gives -1 when the record's person is not among the options; Math.max then
            // selects the first person, and deliver writes that id back unless the user changes
            // it.
            int selected = personIds.indexOf(record.personId);
            person.setSelection(Math.max(selected, 0));
        }

        // A stop asks for its end, a start for its start, an add of a timed type for both.
        long now = System.currentTimeMillis();
        // A record with no start (0) begins now. A stop ends at the record's end, or now if it has
        // none. Otherwise the end starts at no earlier than the start: for example, start 10:00
        // with end 0 gives an end of 10:00.
        startTime = record.start > 0 ? record.start : now;
        endTime = isStop() ? (record.end > 0 ? record.end : now) : Math.max(record.end, startTime);
        setTimeButton(R.id.action_dialog_start_time, true, settings);
        setTimeButton(R.id.action_dialog_end_time, false, settings);
        show(R.id.action_dialog_start_group, !isStop());
        // The end row appears for a stop and for an add of a timed type; a start or a one-shot add
        // shows only the start time.
        show(R.id.action_dialog_end_group, isStop() || (isAdd() && isTimed(type)));

        RadioGroup side = view.findViewById(R.id.action_dialog_side);
        // When record.breast matches none of the three sides, no button is checked, and deliver
        // then keeps the record's value because no checked id matches.
        show(R.id.action_dialog_side, type == ActivityType.BREAST_FEED || type == ActivityType.PUMPING);
        if (record.breast == ActionTag.LEFT) side.check(R.id.action_dialog_side_left);
        else if (record.breast == ActionTag.RIGHT) side.check(R.id.action_dialog_side_right);
        else if (record.breast == ActionTag.BOTH) side.check(R.id.action_dialog_side_both);

        RadioGroup excretion = view.findViewById(R.id.action_dialog_excretion);
        boolean potty = type == ActivityType.POTTY;
        // One radio group serves both diaper change and potty, and only the labels change; as with
        // the side, an unmatched tag leaves it unchecked and unchanged.
        show(R.id.action_dialog_excretion, potty || type == ActivityType.DIAPER_CHANGE);
        ((RadioButton) view.findViewById(R.id.action_dialog_excretion_wet)).setText(potty ? R.string.potty_pee : R.string.diaper_wet);
        ((RadioButton) view.findViewById(R.id.action_dialog_excretion_pooped)).setText(potty ? R.string.potty_poo : R.string.diaper_pooped);
        ((RadioButton) view.findViewById(R.id.action_dialog_excretion_both)).setText(potty ? R.string.potty_both : R.string.diaper_both);
        if (record.excretion == DiaperPottyTag.WET) excretion.check(R.id.action_dialog_excretion_wet);
        else if (record.excretion == DiaperPottyTag.POOPED) excretion.check(R.id.action_dialog_excretion_pooped);
        else if (record.excretion == DiaperPottyTag.BOTH) excretion.check(R.id.action_dialog_excretion_both);

        // The bottle type, with today's volume of the type when the host counts bottles.
        Spinner bottleType = view.findViewById(R.id.action_dialog_bottle_type);
        final TextView bottleToday = view.findViewById(R.id.action_dialog_bottle_today);
        show(R.id.action_dialog_bottle_type, type == ActivityType.BOTTLE_FEED);
        bottleToday.setVisibility(View.GONE);
        if (type == ActivityType.BOTTLE_FEED) {
            ArrayList<String> names = new ArrayList<>();
            // Bottle types are indexes 0 to 4; the selection clamps noteFlag into that range, so a
            // stored 7 shows type 4, and deliver then stores 4.
            for (int i = 0; i <= 4; i++) names.add(getString(BottleFeedHelper.getNameRes(i)));
            bottleType.setAdapter(spinnerAdapter(context, names));
            bottleType.setSelection(Math.max(0, Math.min(record.noteFlag, 4)));
            bottleType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // Looks up today's volume for the selected type by the spinner position; a
                    // null result, including when the host set no bottleVolumes, hides the line.
                    Double volume = record.bottleVolumes == null ? null : record.bottleVolumes.get(position);
                    bottleToday.setVisibility(volume == null ? View.GONE : View.VISIBLE);
                    if (volume != null) {
                        // Volumes are kept in ml and are converted to ounces only for display when
                        // the settings are imperial.
                        double shown = database.isVolumeImperial() ? USUnits.ml2oz(volume) : volume;
                        bottleToday.setText(getString(R.string.dialog_bottle_today,
                                format(shown) + " " + getString(settings.getVolumeUnitRes())));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        show(R.id.action_dialog_volume_group, type == ActivityType.BOTTLE_FEED || type == ActivityType.PUMPING);
        ((TextView) view.findViewById(R.id.action_dialog_volume_unit)).setText(settings.getVolumeUnitRes());
        // Only a positive stored volume is shown; an empty field reads as 0 in deliver, so the
        // record then gets volume 0.
        if (record.volume > 0)
            setText(R.id.action_dialog_volume, format(database.isVolumeImperial() ? USUnits.ml2oz(record.volume) : record.volume));

        // One more value: the food amount, the weight of the measures, or the temperature.
        show(R.id.action_dialog_value_group, type == ActivityType.FOOD || type == ActivityType.MEASURES
                || type == ActivityType.HEALTH);
        EditText value = view.findViewById(R.id.action_dialog_value);
        TextView valueUnit = view.findViewById(R.id.action_dialog_value_unit);
        if (type == ActivityType.FOOD) {
            value.setHint(R.string.dialog_amount);
            valueUnit.setText(settings.getWeightUnitRes());
            if (record.weight > 0)
                value.setText(format(database.isWeightImperial() ? USUnits.g2oz(record.weight) : record.weight));
        } else if (type == ActivityType.MEASURES) {
            value.setHint(R.string.weight);
            valueUnit.setText(database.isWeightImperial() ? R.string.lb : R.string.kg);
            if (record.weight > 0)
                value.setText(format(database.isWeightImperial() ? MeasureConverter.toPounds(record.weight) : record.weight / 1000));
        } else if (type == ActivityType.HEALTH) {
            value.setHint(R.string.dialog_temperature);
            valueUnit.setText(settings.getTemperatureUnitRes());
            // A temperature is shown only when note_flag marks the record as having one; otherwise
            // the field starts empty.
            if (record.noteFlag == FLAG_TEMPERATURE)
                value.setText(format(database.isTemperatureFahrenheit() ? TemperatureConverter.toFahrenheit(record.temperature) : record.temperature));
        }

        // The measures' height and head, in the length unit of the settings, and the food's kcal.
        boolean inches = database.isHeightImperial();
        show(R.id.action_dialog_height_group, type == ActivityType.MEASURES);
        show(R.id.action_dialog_head_group, type == ActivityType.MEASURES);
        ((TextView) view.findViewById(R.id.action_dialog_height_unit)).setText(inches ? R.string.inch : R.string.cm);
        ((TextView) view.findViewById(R.id.action_dialog_head_unit)).setText(inches ? R.string.inch : R.string.cm);
        if (record.height > 0)
            setText(R.id.action_dialog_height, format(inches ? MeasureConverter.toInches(record.height) : record.height));
        if (record.head > 0)
            setText(R.id.action_dialog_head, format(inches ? MeasureConverter.toInches(record.head) : record.head));
        show(R.id.action_dialog_kcal_group, type == ActivityType.FOOD);
        if (record.kcal > 0)
            setText(R.id.action_dialog_kcal, Integer.toString(record.kcal));

        setText(R.id.action_dialog_note, record.note == null ? "" : record.note);

        // Events that are neither starts, stops nor adds (those declared after ADT_NOTE_ADD) get a
        // plain OK button.
        int confirm = isStart() ? R.string.start : isStop() ? R.string.stop : isAdd() ? R.string.add : R.string.ok;
        // A type with no name resource (0) gets an empty title instead of a failed string lookup.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(type.getNameRes() != 0 ? getString(type.getNameRes()) : "")
                .setIcon(ActionIconProvider.getIconRes(type.ordinal()))
                .setView(view)
                .setPositiveButton(confirm, (d, which) -> deliver(false, database))
                .setNegativeButton(R.string.cancel, null);
        // Only a stop offers Resume: it saves the form the same way but with restorable set, so
        // the host can keep the record running.
        if (isStop()) builder.setNeutralButton(R.string.resume, (d, which) -> deliver(true, database));
        return builder.create();
    }

    /** The form into the record, then the record to the host. */
    private void deliver(boolean restorable, BabyFeedDatabase database) {
        ActivityType type = record.getType();
        // Every later step writes into the same record, so a cancelled dialog leaves the record
        // untouched only because deliver never runs.
        record.restorable = restorable;

        Spinner person = view.findViewById(R.id.action_dialog_person);
        // The person is taken only from a visible spinner; a hidden one keeps the record's person.
        if (person.getVisibility() == View.VISIBLE)
            record.personId = personIds.get(person.getSelectedItemPosition());

        // A stop writes only the end. Any other event writes the start, and only an add of a timed
        // type keeps a separate end; all others get an end equal to the start.
        if (isStop()) record.end = endTime;
        else {
            record.start = startTime;
            record.end = isAdd() && isTimed(type) ? endTime : startTime;
        }

        int side = ((RadioGroup) view.findViewById(R.id.action_dialog_side)).getCheckedRadioButtonId();
        if (side == R.id.action_dialog_side_left) record.breast = ActionTag.LEFT;
        else if (side == R.id.action_dialog_side_right) record.breast = ActionTag.RIGHT;
        else if (side == R.id.action_dialog_side_both) record.breast = ActionTag.BOTH;

        int excretion = ((RadioGroup) view.findViewById(R.id.action_dialog_excretion)).getCheckedRadioButtonId();
        if (excretion == R.id.action_dialog_excretion_wet) record.excretion = DiaperPottyTag.WET;
        else if (excretion == R.id.action_dialog_excretion_pooped) record.excretion = DiaperPottyTag.POOPED;
        else if (excretion == R.id.action_dialog_excretion_both) record.excretion = DiaperPottyTag.BOTH;

        // The bottle type is stored as the spinner position in noteFlag, the same index used to
        // select it above.
        if (type == ActivityType.BOTTLE_FEED)
            record.noteFlag = ((Spinner) view.findViewById(R.id.action_dialog_bottle_type)).getSelectedItemPosition();

        if (type == ActivityType.BOTTLE_FEED || type == ActivityType.PUMPING) {
            // number clamps a value that cannot be read to 0, so bad input stores a volume of 0;
            // an imperial entry in ounces is turned back into ml.
            double volume = number(R.id.action_dialog_volume);
            record.volume = database.isVolumeImperial() ? USUnits.oz2ml(volume) : volume;
        }

        // Read for every type but used only for food, measures and health, because the value row
        // means something different for each of these.
        double value = number(R.id.action_dialog_value);
        if (type == ActivityType.FOOD)
            record.weight = database.isWeightImperial() ? USUnits.oz2g(value) : value;
        else if (type == ActivityType.MEASURES)
            record.weight = database.isWeightImperial() ? value / MeasureConverter.toPounds(1) : value * 1000;
        else if (type == ActivityType.HEALTH && value != 0) {
            record.temperature = database.isTemperatureFahrenheit() ? TemperatureConverter.toCelsius(value) : value;
            record.noteFlag = FLAG_TEMPERATURE;
        }

        if (type == ActivityType.MEASURES) {
            double height = number(R.id.action_dialog_height), head = number(R.id.action_dialog_head);
            // Inches are turned back to cm by dividing by toInches(1), the inches in one cm;
            // metric values are stored as typed.
            record.height = database.isHeightImperial() ? height / MeasureConverter.toInches(1) : height;
            record.head = database.isHeightImperial() ? head / MeasureConverter.toInches(1) : head;
        } else if (type == ActivityType.FOOD)
            record.kcal = (int) number(R.id.action_dialog_kcal);

        record.note = ((EditText) view.findViewById(R.id.action_dialog_note)).getText().toString();

        if (listener != null) listener.onActionDialogResult(this);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Runs after every close, button presses included. Unless prepareDismiss was called first,
        // the host also gets onDialogClosed right after onActionDialogResult.
        if (!dismissPrepared && listener != null) listener.onDialogClosed(this);
    }

    private void setTimeButton(final int id, final boolean start, final AppDependencies settings) {
        final Button button = view.findViewById(id);
        button.setText(DisplayUtils.formatClockTime(start ? startTime : endTime, settings.isUse24h(), settings.getDateFormat()));
        button.setOnClickListener(v -> {
            final Calendar c = Calendar.getInstance();
            c.setTimeInMillis(start ? startTime : endTime);
            // The picker keeps the date of the time being changed and replaces only the clock. For
            // example, changing 22:50 to 01:10 gives 01:10 of the same day, not the next.
            new TimePickerDialog(requireContext(), (picker, hour, minute) -> {
                c.set(Calendar.HOUR_OF_DAY, hour);
                c.set(Calendar.MINUTE, minute);
                // Seconds and millis are zeroed so the stored time matches the shown minute
                // exactly.
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                if (start) startTime = c.getTimeInMillis();
                else endTime = c.getTimeInMillis();
                button.setText(DisplayUtils.formatClockTime(c.getTimeInMillis(), settings.isUse24h(), settings.getDateFormat()));
            }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), settings.isUse24h()).show();
        });
    }

    private static ArrayAdapter<String> spinnerAdapter(Context context, ArrayList<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private void show(int id, boolean visible) {
        view.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setText(int id, String text) {
        ((TextView) view.findViewById(id)).setText(text);
    }

    /** The field's number; 0 when empty or not a number. */
    private double number(int id) {
        // readNumber gives -1 for text that is not a number; Math.max turns that, and also a typed
        // negative such as -5, into 0.
        return Math.max(0, ChildFormDialog.readNumber(view.findViewById(id)));
    }

    private static String format(double value) {
        // Whole values print with no decimals and others with one, rounded: 3.0 gives "3" and 3.26
        // gives "3.3". The default locale may use a comma, which readNumber accepts back.
        return String.format(Locale.getDefault(), value == Math.rint(value) ? "%.0f" : "%.1f", value);
    }
}
