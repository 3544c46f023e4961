/*
 * Builds the child form from a ChildFormParams read from the arguments. A valid save writes the
 * entered values back into that same params object, tells the host, then closes. Cancel and a back
 * press report onChildFormDismissed instead. The birth and expected dates stay in fields between
 * the date pickers and save, and each activity check box carries its type as a tag, so save can
 * rebuild the list from the layout's children in display order. readNumber is package-visible and
 * is also used by ActionDialogFragment to read its numeric fields.
 */
package cz.ixvofen.babyfeed;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import cz.ixvofen.babyfeed.utils.ChildIconResolver;
import cz.ixvofen.babyfeed.utils.DisplayUtils;
import cz.ixvofen.babyfeed.utils.MeasureConverter;
import data.AppDependencies;
import data.BabyFeedDatabase;
import form.ChildFormParams;
import model.ChildFormMode;
import model.Gender;
import types.ActivityType;

/**
 * The form to add a child (also the first one, on a first launch) or to edit one. Weight and height
 * are entered in the units of the settings and handed back in grams and cm. Save is refused, with
 * the reason on the field, while the name is empty or no gender is chosen; the form then stays open.
 * The host activity implements ChildFormListener.
 */
public class ChildFormDialog extends DialogFragment {

    private static final String ARG_PARAMS = "params";
    /**
     * Colour indexes 0 to 7, one radio button each; ChildIconResolver maps an index to its colour
     * resource.
     */
    private static final int COLOR_COUNT = 8;

    /**
     * Read once in onCreate; save overwrites its fields in place, and getParams hands the same
     * object to the host.
     */
    private ChildFormParams params;
    private AppDependencies settings;
    private BabyFeedDatabase database;

    private EditText nameEdit;
    private EditText weightEdit;
    private EditText heightEdit;
    private Button birthdateButton;
    private Button expectedBirthdateButton;
    private RadioGroup genderGroup;
    private RadioGroup colorGroup;
    private LinearLayout eventsLayout;
    private CheckBox enabledCheck;
    private CheckBox childNotificationsCheck;
    private CheckBox expectedNotificationsCheck;
    /**
     * Epoch millis of local midnight, or 0 for no date; pickDate and setDate change these, and
     * save copies them into params.
     */
    private long birthdate;
    private long expectedBirthdate;

    public interface ChildFormListener {

        public void onChildFormDismissed(DialogFragment fragment);
        public void onChildFormSaved(DialogFragment fragment);
    }

    /**
     * The params live only in the arguments, so a recreated dialog reads them back in onCreate.
     */
    public static ChildFormDialog newInstance(ChildFormParams params) {

        ChildFormDialog dialog = new ChildFormDialog();
        Bundle args = new Bundle();

        args.putSerializable(ARG_PARAMS, params);
        dialog.setArguments(args);

        return dialog;
    }

    /** The values as entered, once saved. */
    public ChildFormParams getParams() {
        return params;
    }

    private ChildFormListener getListener() {
        // Cast on every call; a host that does not implement ChildFormListener fails with
        // ClassCastException when the form is saved or dismissed.
        return (ChildFormListener) requireActivity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requireArguments throws if the fragment was not made through newInstance.
        params = (ChildFormParams) requireArguments().getSerializable(ARG_PARAMS);
        settings = new AppDependencies(requireActivity());
        database = BabyFeedDatabase.getInstance(BabyFeedApp.getContext());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Inflated with no parent because AlertDialog.setView attaches it later.
        View v = requireActivity().getLayoutInflater().inflate(R.layout.dialog_child_form, null);

        nameEdit = v.findViewById(R.id.child_form_name);
        birthdateButton = v.findViewById(R.id.child_form_birthdate);
        expectedBirthdateButton = v.findViewById(R.id.child_form_expected_birthdate);
        genderGroup = v.findViewById(R.id.child_form_gender);
        weightEdit = v.findViewById(R.id.child_form_weight);
        heightEdit = v.findViewById(R.id.child_form_height);
        colorGroup = v.findViewById(R.id.child_form_colors);
        eventsLayout = v.findViewById(R.id.child_form_events);
        enabledCheck = v.findViewById(R.id.child_form_enabled);
        childNotificationsCheck = v.findViewById(R.id.child_form_child_notifications);
        expectedNotificationsCheck = v.findViewById(R.id.child_form_expected_notifications);

        fillForm(v);

        int title = R.string.child_form_title_add;

        if(params.mode == ChildFormMode.DCFT_EDIT)
            title = R.string.child_form_title_edit;
        else if(params.mode == ChildFormMode.DCFT_FIRST_TIME_RUN)
            title = R.string.child_form_title_first;

        // The save button is wired after the dialog shows, so that a refused save keeps it open.
        final AlertDialog dialog = new AlertDialog.Builder(requireActivity())
                .setTitle(title)
                .setView(v)
                .setPositiveButton(R.string.save, null)
                .setNegativeButton(R.string.cancel, (d, which) -> getListener().onChildFormDismissed(this))
                .create();

        // getButton returns the button only once the dialog is shown. This listener replaces the
        // default one that would dismiss, so only save's own dismiss closes the form.
        dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(b -> save()));

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

        super.onCancel(dialog);
        // A back press or an outside tap lands here; the negative button reports through its own
        // listener instead.
        getListener().onChildFormDismissed(this);
    }

    private void fillForm(View v) {

        nameEdit.setText(params.name);

        birthdate = params.birthdate;
        expectedBirthdate = params.expectedBirthdate;
        showDate(birthdateButton, birthdate);
        showDate(expectedBirthdateButton, expectedBirthdate);
        birthdateButton.setOnClickListener(b -> pickDate(true));
        expectedBirthdateButton.setOnClickListener(b -> pickDate(false));

        if(params.gender == Gender.BOY)
            genderGroup.check(R.id.child_form_boy);
        else if(params.gender == Gender.GIRL)
            genderGroup.check(R.id.child_form_girl);

        // Weight and height in the units of the settings; none stored shows an empty field.
        ((TextView) v.findViewById(R.id.child_form_weight_unit)).setText(settings.getWeightUnitResId());
        ((TextView) v.findViewById(R.id.child_form_height_unit)).setText(settings.getHeightUnitResId());

        // Pounds get one decimal and grams none, formatted with Locale.US so the separator is
        // always a point, for example "3450" for 3450 g.
        if(params.weight > 0)
            weightEdit.setText(database.isWeightImperial()
                    ? String.format(Locale.US, "%.1f", MeasureConverter.toPounds(params.weight))
                    : String.format(Locale.US, "%.0f", params.weight));

        if(params.height > 0)
            heightEdit.setText(database.isHeightImperial()
                    ? String.format(Locale.US, "%.1f", MeasureConverter.toInches(params.height))
                    : String.format(Locale.US, "%.0f", params.height));

        // One button a colour, in the colour itself.
        for(int i = 0; i < COLOR_COUNT; i++) {
            RadioButton rb = new RadioButton(requireActivity());
            rb.setId(View.generateViewId());
            rb.setTag(i);
            // Each button needs a generated id so the group can check it; its tag holds the colour
            // index that save reads back.
            rb.setButtonTintList(ColorStateList.valueOf(
                    ContextCompat.getColor(requireActivity(), ChildIconResolver.resolveColor(i))));
            colorGroup.addView(rb);
            // A stored colour outside 0 to 7 checks no button.
            if(i == params.color)
                colorGroup.check(rb.getId());
        }

        // The shown types first, in their order, then the others.
        ArrayList<ActivityType> types = new ArrayList<>(params.events != null ? params.events : new ArrayList<ActivityType>());

        // NONE is skipped, and each other type is added once after the shown ones, in enum order.
        for(ActivityType t : ActivityType.values()) {
            if(t != ActivityType.NONE && !types.contains(t))
                types.add(t);
        }

        for(ActivityType t : types) {
            CheckBox cb = new CheckBox(requireActivity());
            cb.setText(t.getNameRes());
            cb.setTag(t);
            // Only types in params.events start checked: with events [SLEEPING, DIAPER_CHANGE],
            // those two come first and checked, and the rest follow unchecked.
            cb.setChecked(params.events != null && params.events.contains(t));
            eventsLayout.addView(cb);
        }

        // A new child is always enabled; only an edit can switch a child off.
        enabledCheck.setVisibility(params.mode == ChildFormMode.DCFT_EDIT ? View.VISIBLE : View.GONE);
        // Set even while hidden, so a new child hands back params.enabled unchanged.
        enabledCheck.setChecked(params.enabled);
        childNotificationsCheck.setChecked(params.childNotifications);
        expectedNotificationsCheck.setChecked(params.expectedNotifications);
    }

    private void showDate(Button button, long date) {

        if(date > 0)
            button.setText(DisplayUtils.formatDate(date, settings.getLocale()));
        else
            button.setText(R.string.child_form_no_date);
    }

    /** A picked date is its local midnight; Clear sets none (0). */
    private void pickDate(final boolean birth) {

        long date = birth ? birthdate : expectedBirthdate;
        // The picker opens at the stored date, or at today when there is none.
        Calendar cal = Calendar.getInstance();

        if(date > 0)
            cal.setTimeInMillis(date);

        DatePickerDialog picker = new DatePickerDialog(requireActivity(), (view, year, month, day) -> {
            Calendar picked = Calendar.getInstance();
            // clear() drops the current time of day, so the result is midnight of the picked day;
            // DatePicker months are 0-based like Calendar's.
            picked.clear();
            picked.set(year, month, day);
            setDate(birth, picked.getTimeInMillis());
        }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

        // The neutral button sets no date (0) instead of picking one.
        picker.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.child_form_clear_date),
                (d, which) -> setDate(birth, 0));
        picker.show();
    }

    private void setDate(boolean birth, long date) {

        if(birth) {
            birthdate = date;
            showDate(birthdateButton, date);
        } else {
            expectedBirthdate = date;
            showDate(expectedBirthdateButton, date);
        }
    }

    /** A number in the field, with a point or a comma; empty is 0, not a number -1. */
    static double readNumber(EditText edit) {

        // Trims and turns a comma into a point: " 3,5 " reads 3.5, while "1,234.5" becomes
        // "1.234.5" and gives -1.
        String text = edit.getText().toString().trim().replace(',', '.');

        if(text.isEmpty())
            return 0;

        try {
            return Double.parseDouble(text);
        } catch(NumberFormatException e) {
            return -1;
        }
    }

    private void save() {

        // Checks run in order (name, gender, weight, height); the first failure marks its field
        // and returns before any value reaches params.
        String name = nameEdit.getText().toString().trim();

        if(name.isEmpty()) {
            nameEdit.setError(getString(R.string.child_form_name_missing));
            nameEdit.requestFocus();
            return;
        }

        int genderId = genderGroup.getCheckedRadioButtonId();

        if(genderId == View.NO_ID) {
            ((RadioButton) genderGroup.findViewById(R.id.child_form_girl)).setError(getString(R.string.child_form_gender_missing));
            return;
        }

        double weight = readNumber(weightEdit);
        double height = readNumber(heightEdit);

        // A typed negative such as -2 is refused here as well as text that is not a number, since
        // both read below 0.
        if(weight < 0) {
            weightEdit.setError(getString(R.string.child_form_number_invalid));
            return;
        }

        if(height < 0) {
            heightEdit.setError(getString(R.string.child_form_number_invalid));
            return;
        }

        // Back to the stored units, grams and cm.
        if(database.isWeightImperial())
            weight = weight / MeasureConverter.toPounds(1);

        // Dividing by the per-cm and per-gram factors undoes the display conversion; an empty
        // field stays 0.
        if(database.isHeightImperial())
            height = height / MeasureConverter.toInches(1);

        ArrayList<ActivityType> events = new ArrayList<>();

        // The list follows the check boxes' order, so the shown types keep the order they were
        // displayed in.
        for(int i = 0; i < eventsLayout.getChildCount(); i++) {
            CheckBox cb = (CheckBox) eventsLayout.getChildAt(i);
            if(cb.isChecked())
                events.add((ActivityType) cb.getTag());
        }

        params.name = name;
        params.birthdate = birthdate;
        params.expectedBirthdate = expectedBirthdate;
        // Any checked id other than the boy button counts as girl.
        params.gender = genderId == R.id.child_form_boy ? Gender.BOY : Gender.GIRL;
        params.weight = weight;
        params.height = height;
        View colorButton = colorGroup.findViewById(colorGroup.getCheckedRadioButtonId());

        // A stored index outside the eight colours stays as it is unless another is chosen.
        if(colorButton != null)
            params.color = (Integer) colorButton.getTag();

        params.events = events;
        params.enabled = enabledCheck.isChecked();
        params.childNotifications = childNotificationsCheck.isChecked();
        params.expectedNotifications = expectedNotificationsCheck.isChecked();

        // The host is told before dismiss, so it reads getParams while the fragment is still
        // attached.
        getListener().onChildFormSaved(this);
        dismiss();
    }
}
