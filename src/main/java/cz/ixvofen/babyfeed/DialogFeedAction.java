/*
 * Shows a form for recording or editing one baby-care entry (breast or bottle feeding, pumping, a
 * diaper change or a weight) and hands the result back to the host activity. A FeedAction passed
 * to newInstance picks the dialog type through setDialogLayout, which sets the title, icon and
 * confirm label. onCreateDialog then shows only the sections that type uses and pre-fills them,
 * either from the m_si* fields or, for add and edit forms, from the record via setDialogValues.
 * The date and time pickers keep m_siDate, m_siTime and m_siDateTime in step, and snapshot()
 * copies every widget back into the same FeedAction. The host must implement ActionDialogListener,
 * and it reads the entry with getFeedAction after a button callback; onSaveInstanceState snapshots
 * the form and sets m_siSaved so that a rebuilt dialog keeps what was typed.
 */
package cz.ixvofen.babyfeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import cz.ixvofen.babyfeed.globalenums.ActionDialogType;
import cz.ixvofen.babyfeed.globalenums.DiaperChangeType;
import cz.ixvofen.babyfeed.globalenums.FeedBreast;
import cz.ixvofen.babyfeed.globalstructs.FeedAction;
import cz.ixvofen.babyfeed.utils.MyUtils;

import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Also acts as the click listener for the breast check boxes, the diaper radio buttons and the
 * date and time buttons, routing them through onClick.
 */
public class DialogFeedAction extends DialogFragment implements View.OnClickListener {

    /**
     * The host activity must implement this, or onAttach throws. Both methods receive this
     * fragment, so the host can call getFeedAction on it to read the form.
     */
    public interface ActionDialogListener {
        public void onDialogPositiveClick(DialogFragment dialog);
        public void onDialogNegativeClick(DialogFragment dialog);
    }

    /**
     * Set in onAttach from the host activity and used by both dialog buttons.
     */
    ActionDialogListener m_actionListener; // Use this instance of the interface to deliver action events
    /**
     * Created lazily in onCreateDialog; it supplies the default volume, the weight-recording
     * switch, the unit system and the 12/24-hour choice.
     */
    private SettingsWrapper     m_pref;
    /**
     * Fetched again on every onCreateDialog; the breast-feeding start form uses it for the
     * last-breast lookup.
     */
    private ActionDbHelper      m_actionDb;

    /**
     * The constructor sets defaults for this and m_confirmBtnId; setDialogLayout overwrites them
     * for every known type, while m_iconId stays 0 until then.
     */
    private int                 m_titleId;
    private int                 m_iconId;
    private int                 m_confirmBtnId;
    /**
     * Assigned only in setDialogLayout. The constructor leaves it null, and onCreateDialog
     * switches on it, which throws NullPointerException on null, so setFeedAction has to run
     * before the dialog is shown.
     */
    private ActionDialogType    m_dialogType;
    /**
     * Inflated in onCreateDialog. snapshot, setDialogValues and updateDateTimeText all look
     * widgets up in it, so getFeedAction may only be called once the dialog has been built.
     */
    private View                dialogView;

    // store some things to be able to re-create the dialog
    private FeedBreast          m_breast;
    /**
     * The m_si* fields hold the form state between builds of the dialog. On the first build they
     * come from the record, and after a save they hold whatever snapshot() read from the widgets.
     */
    private boolean             m_siLeftBreast;
    private boolean             m_siRightBreast;
    /**
     * False until the first onSaveInstanceState. While it is false, onCreateDialog seeds the
     * fields and resets add-form records; once it is true, both steps are skipped.
     */
    private boolean             m_siSaved;
    private boolean             m_siWetDiaper;
    private String              m_siWeight;
    private String              m_siVolume;
    /**
     * Milliseconds since midnight: 14:30 gives (14*60+30)*60000 = 52,200,000.
     */
    private long                m_siTime;
    /**
     * Start-of-day milliseconds; m_siDateTime is rebuilt from m_siDate plus m_siTime whenever a
     * picker accepts a value.
     */
    private long                m_siDate;
    private long                m_siDateTime;
    /**
     * Text form of the duration as shown in its field. An empty string leaves the record's
     * duration unchanged in snapshot().
     */
    private String              m_siDuration;

    /**
     * The record being shown. It is replaced by setFeedAction and written to in place by
     * snapshot(), so the caller of getFeedAction gets this same object back.
     */
    private FeedAction          m_feedAction;

    /**
     * Sets no dialog type, so an instance made this way needs setFeedAction before it is shown.
     */
    public DialogFeedAction() {
        m_titleId = R.string.unknown;
        m_confirmBtnId = R.string.start;
        m_feedAction = new FeedAction();
    }

    /**
     * Builds the fragment and applies the record's type to the title, icon and confirm button
     * before the dialog exists.
     */
    public static DialogFeedAction newInstance(FeedAction fa) {
        DialogFeedAction f = new DialogFeedAction();
        f.setFeedAction(fa);

        return f;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            m_actionListener = (ActionDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement ActionDialogListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        setRetainInstance(true); // will prevent dialog from dismissing when rotating device

        // Keeps the code below from dereferencing null when no record was supplied; an empty
        // record still has no type, so the switch on m_dialogType depends on setFeedAction.
        if (m_feedAction == null)
            m_feedAction = new FeedAction();

        if (m_pref == null)
            m_pref = new SettingsWrapper(getActivity());

        m_actionDb = ActionDbHelper.getInstance(getActivity());

        // First build only: seed the form state from the record. After a save, the values
        // snapshot() stored are kept instead.
        if (!m_siSaved)
        {
            // A record marked LEFT pre-checks only the right box and RIGHT pre-checks only the
            // left one; BOTH checks both boxes and NONE neither. A null breast leaves both flags
            // as they were.
            if (m_feedAction.breast != null)
                switch(m_feedAction.breast)
                {
                    case LEFT:  m_siLeftBreast = false; m_siRightBreast = true;  break;
                    case RIGHT: m_siLeftBreast = true;  m_siRightBreast = false; break;
                    case BOTH:  m_siLeftBreast = true;  m_siRightBreast = true;  break;
                    case NONE:  m_siLeftBreast = false; m_siRightBreast = false; break;
                }

            m_siWetDiaper = true;
            m_siWeight = "";
            // Only the bottle stop and bottle add forms start with the default volume from the
            // settings; every other type starts with an empty volume.
            m_siVolume = (m_feedAction.type == ActionDialogType.ADT_BOTTLE_FEED_STOP ||
                    m_feedAction.type == ActionDialogType.ADT_BOTTLE_FEED_ADD) ?
                    m_pref.defaultVolume() : "";
            m_siDateTime = m_feedAction.datetime;
            m_siDuration = "";
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Inflated with no parent, because the AlertDialog builder attaches the view.
        dialogView = inflater.inflate(R.layout.dialog_feed_action, null);

        builder.setView(dialogView)
            // Add action buttons
            .setTitle(m_titleId)
            .setIcon(m_iconId)
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancels the dialog first, then tells the host; the host gets this fragment
                    // but has no form values unless it calls getFeedAction.
                    DialogFeedAction.this.getDialog().cancel();
                    m_actionListener.onDialogNegativeClick(DialogFeedAction.this);
                }
            })
            .setPositiveButton(m_confirmBtnId, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Does not read the form itself; the host is expected to pull the
                            // entry with getFeedAction.
                            m_actionListener.onDialogPositiveClick(DialogFeedAction.this);
                        }
                    }
            );

        // These listeners all lead to onClick. The boxes and radio buttons are looked up again
        // later to set their checked state.
        CheckBox cbl = (CheckBox)dialogView.findViewById(R.id.actionDialogLeftBreast);
        cbl.setOnClickListener(this);
        CheckBox cbr = (CheckBox)dialogView.findViewById(R.id.actionDialogRightBreast);
        cbr.setOnClickListener(this);

        RadioButton rbtn_wet = (RadioButton)dialogView.findViewById(R.id.actionDialogDiaperWet);
        rbtn_wet.setOnClickListener(this);
        RadioButton rbtn_pooped = (RadioButton)dialogView.findViewById(R.id.actionDialogDiaperPooped);
        rbtn_pooped.setOnClickListener(this);

        Button dateBtn = (Button)dialogView.findViewById(R.id.actionDialogDate);
        dateBtn.setOnClickListener(this);

        Button timeBtn = (Button)dialogView.findViewById(R.id.actionDialogTime);
        timeBtn.setOnClickListener(this);


        // hide the stuff to show it later when specific dialog type is set
        dialogView.findViewById(R.id.actionDialogChildName).setVisibility(View.GONE);
        // Every optional section starts hidden, and each case below shows only what its type uses.
        // Bottle and pump start forms have no case, so all of these sections stay hidden for them.
        dialogView.findViewById(R.id.actionDialogLastBreast).setVisibility(View.GONE);
        dialogView.findViewById(R.id.actionDialogBreast).setVisibility(View.GONE);
        dialogView.findViewById(R.id.actionDialogWeight).setVisibility(View.GONE);
        dialogView.findViewById(R.id.actionDialogVolume).setVisibility(View.GONE);
        dialogView.findViewById(R.id.actionDialogDiapers).setVisibility(View.GONE);
        dialogView.findViewById(R.id.actionDialogDateTime).setVisibility(View.GONE);
        dialogView.findViewById(R.id.actionDialogDuration).setVisibility(View.GONE);

        switch (m_dialogType)
        {
            case ADT_BREAST_FEED_START:
                // m_breast is null on the first build unless a box click has already set it, so
                // the last-breast line is shown unless m_breast is exactly NONE.
                if (m_breast != FeedBreast.NONE) {
                    int b;
                    TextView textView = (TextView)dialogView.findViewById(R.id.actionDialogLastBreast);
                    textView.setVisibility(View.VISIBLE);

                    // The lookup result is kept in m_breast. Any value other than LEFT, RIGHT or
                    // BOTH, including NONE or null, shows the first-feeding text.
                    m_breast = m_actionDb.getLastBreastFeedingType();
                    if (m_breast == FeedBreast.LEFT)
                        b = R.string.last_feeding_from_left;
                    else if (m_breast == FeedBreast.RIGHT)
                        b = R.string.last_feeding_from_right;
                    else if (m_breast == FeedBreast.BOTH)
                        b = R.string.last_feeding_from_both;
                    else
                        b = R.string.first_breast_feeding;
                    textView.setText(b);
                }
                // The weight section appears only when weight recording is switched on in the
                // settings.
                if (m_pref.recordWeight()) {
                    dialogView.findViewById(R.id.actionDialogWeight).setVisibility(View.VISIBLE);
                    EditText edit = (EditText)dialogView.findViewById(R.id.actionDialogWeightEdit);
                    edit.setHint(R.string.enter_weight_before_feeding);
                    edit.setText(m_siWeight);
                    // Grams accept up to five whole digits with no decimal point. setFilters
                    // replaces the whole array, so the US branch below swaps this filter for one
                    // that allows three decimals.
                    edit.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,0)});

                    TextView textView = (TextView) dialogView.findViewById(R.id.actionDialogWeightUnit);
                    textView.setText(R.string.g);
                    if (m_pref.isUsUnits()) {
                        textView.setText(R.string.oz);
                        edit.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,3)});
                    }
                }
                break;
            // Stopping a breast feed shows the side boxes pre-set from the seeded flags and, if
            // enabled, a weight field for the weight after feeding.
            case ADT_BREAST_FEED_STOP:
                dialogView.findViewById(R.id.actionDialogBreast).setVisibility(View.VISIBLE);
                cbl.setChecked(m_siLeftBreast);
                cbr.setChecked(m_siRightBreast);
                if (m_pref.recordWeight()) {
                    dialogView.findViewById(R.id.actionDialogWeight).setVisibility(View.VISIBLE);
                    EditText edit = (EditText)dialogView.findViewById(R.id.actionDialogWeightEdit);
                    edit.setHint(R.string.enter_weight_after_feeding);
                    edit.setText(m_siWeight);
                    edit.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,0)});

                    TextView textView = (TextView) dialogView.findViewById(R.id.actionDialogWeightUnit);
                    textView.setText(R.string.g);
                    if (m_pref.isUsUnits()) {
                        textView.setText(R.string.oz);
                        edit.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5, 3)});
                    }
                }
                break;
            // The volume field shows m_siVolume, which on a first build is the default volume from
            // the settings.
            case ADT_BOTTLE_FEED_STOP:
                dialogView.findViewById(R.id.actionDialogVolume).setVisibility(View.VISIBLE);
                EditText edit = (EditText)dialogView.findViewById(R.id.actionDialogVolumeEdit);
                edit.setText(m_siVolume);
                edit.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,0)});

                TextView textView = (TextView)dialogView.findViewById(R.id.actionDialogVolumeUnit);
                textView.setText(R.string.ml);
                if (m_pref.isUsUnits()) {
                    textView.setText(R.string.floz);
                    edit.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,3)});
                }
                break;
            // Pumping stop combines the breast boxes with a volume field, using the same unit
            // handling as bottle feeding.
            case ADT_PUMP_STOP:
                dialogView.findViewById(R.id.actionDialogBreast).setVisibility(View.VISIBLE);
                cbl.setChecked(m_siLeftBreast);
                cbr.setChecked(m_siRightBreast);

                dialogView.findViewById(R.id.actionDialogVolume).setVisibility(View.VISIBLE);
                edit = (EditText)dialogView.findViewById(R.id.actionDialogVolumeEdit);
                edit.setText(m_siVolume);
                edit.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,0)});

                textView = (TextView)dialogView.findViewById(R.id.actionDialogVolumeUnit);
                textView.setText(R.string.ml);
                if (m_pref.isUsUnits()) {
                    textView.setText(R.string.floz);
                    edit.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,3)});
                }
                break;
            case ADT_DIAPER_CHANGE:
                dialogView.findViewById(R.id.actionDialogDiapers).setVisibility(View.VISIBLE);
                // m_siWetDiaper is seeded true on the first build, so a new diaper form starts on
                // wet.
                if (m_siWetDiaper)
                    rbtn_wet.setChecked(true);
                else
                    rbtn_pooped.setChecked(true);
                break;
            // The weight form sets only the filter; its unit label is left as the layout defines
            // it.
            case ADT_WEIGHT:
                dialogView.findViewById(R.id.actionDialogWeight).setVisibility(View.VISIBLE);
                edit = (EditText)dialogView.findViewById(R.id.actionDialogWeightEdit);
                edit.setText(m_siWeight);
                edit.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,0)});
                if (m_pref.isUsUnits()) {
                    edit.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(5, 3)});
                }
                break;
            // No text or check state is set here; setDialogValues fills the fields from the record
            // after this switch.
            case ADT_BREAST_FEED_ADD:
            case ADT_PUMP_ADD:
                dialogView.findViewById(R.id.actionDialogBreast).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.actionDialogVolume).setVisibility(View.VISIBLE);
                edit = (EditText)dialogView.findViewById(R.id.actionDialogVolumeEdit);
                edit.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,0)});

                textView = (TextView)dialogView.findViewById(R.id.actionDialogVolumeUnit);
                textView.setText(R.string.ml);
                if (m_pref.isUsUnits()) {
                    textView.setText(R.string.floz);
                    edit.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,3)});
                }

                dialogView.findViewById(R.id.actionDialogDateTime).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.actionDialogDuration).setVisibility(View.VISIBLE);
                // The duration field takes whole numbers of up to five digits, with no decimal
                // point in any unit system.
                EditText edit1 = (EditText)dialogView.findViewById(R.id.actionDialogDurationEdit);
                edit1.setVisibility(View.VISIBLE);
                edit1.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,0)});

                // these ARE implemented in setDialogValues()

                break;
            // Same as the breast and pump add form but without the breast boxes.
            case ADT_BOTTLE_FEED_ADD:
                dialogView.findViewById(R.id.actionDialogVolume).setVisibility(View.VISIBLE);
                edit = (EditText)dialogView.findViewById(R.id.actionDialogVolumeEdit);
                edit.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,0)});

                textView = (TextView)dialogView.findViewById(R.id.actionDialogVolumeUnit);
                textView.setText(R.string.ml);
                if (m_pref.isUsUnits()) {
                    textView.setText(R.string.floz);
                    edit.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,3)});
                }

                dialogView.findViewById(R.id.actionDialogDateTime).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.actionDialogDuration).setVisibility(View.VISIBLE);
                edit1 = (EditText)dialogView.findViewById(R.id.actionDialogDurationEdit);
                edit1.setVisibility(View.VISIBLE);
                edit1.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,0)});
                // these ARE implemented in setDialogValues()

                break;
            // Edit forms show the same sections as add forms; the difference lies in the record
            // handling after this switch.
            case ADT_BREAST_FEED_EDIT:
            case ADT_PUMP_EDIT:
                dialogView.findViewById(R.id.actionDialogBreast).setVisibility(View.VISIBLE);

                dialogView.findViewById(R.id.actionDialogVolume).setVisibility(View.VISIBLE);
                edit = (EditText)dialogView.findViewById(R.id.actionDialogVolumeEdit);
                edit.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,0)});

                textView = (TextView)dialogView.findViewById(R.id.actionDialogVolumeUnit);
                textView.setText(R.string.ml);
                if (m_pref.isUsUnits()) {
                    textView.setText(R.string.floz);
                    edit.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,3)});
                }

                dialogView.findViewById(R.id.actionDialogDateTime).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.actionDialogDuration).setVisibility(View.VISIBLE);
                edit1 = (EditText)dialogView.findViewById(R.id.actionDialogDurationEdit);
                edit1.setVisibility(View.VISIBLE);
                edit1.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,0)});
                // these ARE implemented in setDialogValues()

                break;
            case ADT_BOTTLE_FEED_EDIT:
                dialogView.findViewById(R.id.actionDialogVolume).setVisibility(View.VISIBLE);
                edit = (EditText)dialogView.findViewById(R.id.actionDialogVolumeEdit);
                edit.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,0)});

                textView = (TextView)dialogView.findViewById(R.id.actionDialogVolumeUnit);
                textView.setText(R.string.ml);
                if (m_pref.isUsUnits()) {
                    textView.setText(R.string.floz);
                    edit.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,3)});
                }

                dialogView.findViewById(R.id.actionDialogDateTime).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.actionDialogDuration).setVisibility(View.VISIBLE);
                edit1 = (EditText)dialogView.findViewById(R.id.actionDialogDurationEdit);
                edit1.setVisibility(View.VISIBLE);
                edit1.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(5,0)});
                // these ARE implemented in setDialogValues()

                break;
            // Diaper add and edit forms show only the wet/pooped choice and the date and time
            // buttons.
            case ADT_DIAPER_CHANGE_ADD:
                dialogView.findViewById(R.id.actionDialogDiapers).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.actionDialogDateTime).setVisibility(View.VISIBLE);
                // these ARE implemented in setDialogValues()

                break;
            case ADT_DIAPER_CHANGE_EDIT:
                dialogView.findViewById(R.id.actionDialogDiapers).setVisibility(View.VISIBLE);
                dialogView.findViewById(R.id.actionDialogDateTime).setVisibility(View.VISIBLE);
                // these ARE implemented in setDialogValues()

                break;
        }

        // For add forms on the first build, the record is reset to an empty entry: zero duration,
        // the default volume of a bottle (zero for the others), no breast, a wet diaper. The
        // datetime is kept. After a save-state cycle the reset is skipped, so snapshot() values
        // survive.
        if (m_dialogType == ActionDialogType.ADT_BREAST_FEED_ADD ||
            m_dialogType == ActionDialogType.ADT_BOTTLE_FEED_ADD ||
            m_dialogType == ActionDialogType.ADT_DIAPER_CHANGE_ADD ||
            m_dialogType == ActionDialogType.ADT_PUMP_ADD)
        {
            if (!m_siSaved) {
                m_feedAction.duration = 0L;
                // m_siVolume is the default volume for bottle adds and empty otherwise; empty
                // becomes 0.0, and setDialogValues then shows 0.0 as an empty field.
                m_feedAction.volume = m_siVolume.equals("") ? 0.0 : Double.parseDouble(m_siVolume);
                m_feedAction.breast = FeedBreast.NONE;
                m_feedAction.diaperChange = DiaperChangeType.WET;
            }

            // Has to run after the switch, because it writes into widgets the switch has just made
            // visible and filtered.
            setDialogValues();
        }

        if (m_dialogType == ActionDialogType.ADT_BREAST_FEED_EDIT ||
            m_dialogType == ActionDialogType.ADT_BOTTLE_FEED_EDIT ||
            m_dialogType == ActionDialogType.ADT_DIAPER_CHANGE_EDIT ||
            m_dialogType == ActionDialogType.ADT_PUMP_EDIT)
        {
            // Edit forms keep the record exactly as passed in, so they open on the stored values.
            setDialogValues();
        }

        return builder.create();
    }

    /**
     * Copies m_feedAction into the widgets and the m_si* fields. It is used only for add and edit
     * forms, which show the date, time, duration and volume fields.
     */
    private void setDialogValues(){
        CheckBox cbl = (CheckBox)dialogView.findViewById(R.id.actionDialogLeftBreast);
        CheckBox cbr = (CheckBox)dialogView.findViewById(R.id.actionDialogRightBreast);
        RadioButton rbtn_wet = (RadioButton)dialogView.findViewById(R.id.actionDialogDiaperWet);
        RadioButton rbtn_pooped = (RadioButton)dialogView.findViewById(R.id.actionDialogDiaperPooped);
        EditText edit;

        //DateTime
        if (m_feedAction.datetime != 0) {
            // A zero datetime leaves the date and time buttons and m_siDate and m_siTime
            // untouched, so the pickers open on today and at 00:00.
            m_siDateTime = m_feedAction.datetime;

            updateDateTimeText();

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(m_siDateTime);
            int mm = c.get(Calendar.MINUTE);
            int hh = c.get(Calendar.HOUR_OF_DAY);

            // Only the hour and minute are cleared: a datetime of 14:30:15 gives m_siTime
            // 52,200,000 and an m_siDate of that day at 00:00:15.
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);

            m_siDate = c.getTimeInMillis();
            m_siTime = ((hh * 60) + mm) * 60000;
        }

        //Duration
        if (m_dialogType == ActionDialogType.ADT_BREAST_FEED_EDIT ||
                m_dialogType == ActionDialogType.ADT_BOTTLE_FEED_EDIT ||
                m_dialogType == ActionDialogType.ADT_PUMP_EDIT)
            m_siDuration = m_feedAction.duration == 0 ? "0" : String.valueOf(m_feedAction.duration);
        else
            m_siDuration = m_feedAction.duration == 0 ? "" : String.valueOf(m_feedAction.duration);
        // Edit forms show a zero duration as "0", while add forms show it as an empty field.
        edit = (EditText) dialogView.findViewById(R.id.actionDialogDurationEdit);
        edit.setText(m_siDuration);

        //Volume
        m_siVolume = m_feedAction.volume == 0.0 ? "" : String.valueOf(m_feedAction.volume);
        // This raw text, such as "120.0", is replaced by the formatted volume further down.
        edit = (EditText) dialogView.findViewById(R.id.actionDialogVolumeEdit);
        edit.setText(m_siVolume);

        //Breast
        m_siRightBreast = false;
        // Both flags are cleared first, so only the record's breast value decides which boxes end
        // up checked.
        m_siLeftBreast = false;
        // Unlike the first-build seeding, LEFT checks the left box and RIGHT the right box here. A
        // null breast would throw in this switch; add forms set NONE beforehand.
        switch (m_feedAction.breast)
        {
            case LEFT:
                m_siLeftBreast = true;
                break;
            case RIGHT:
                m_siRightBreast = true;
                break;
            case BOTH:
                m_siRightBreast = true;
                m_siLeftBreast = true;
                break;
            default:
                m_siRightBreast = false;
                m_siLeftBreast = false;
                break;
        }
        cbl.setChecked(m_siLeftBreast);
        cbr.setChecked(m_siRightBreast);

        //Volume
        m_siVolume = m_feedAction.volume == 0.0 ? "" : String.valueOf(m_feedAction.volume);
        edit = (EditText) dialogView.findViewById(R.id.actionDialogVolumeEdit);
        // For example, a volume of 120.0 shows as "120" in metric units and a volume of 4.0 shows
        // as "4.000" in US units.
        if (m_siVolume.compareTo("") != 0)
        {
            // With a decimal point whatever the locale, as the field's filter and snapshot() read it.
            if (!m_pref.isUsUnits())
                m_siVolume = String.format(Locale.US, "%.0f", m_feedAction.volume);
            else
                m_siVolume = String.format(Locale.US, "%.3f", m_feedAction.volume);
        }
        edit.setText(m_siVolume);

        //Diaper change
        m_siWetDiaper = m_feedAction.diaperChange == DiaperChangeType.WET;
        // Setting one radio button checks it and unchecks the other in the same group.
        if (m_siWetDiaper)
            rbtn_wet.setChecked(true);
        else
            rbtn_pooped.setChecked(true);
    }

    /**
     * The form state is copied into the fields before the view goes away. The fragment is
     * retained, so these fields survive into the next onCreateDialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        snapshot();

        // store some things to be able to re-create the dialog
        m_siSaved = true;
    }

    /**
     * Reads every widget, including those in hidden sections. A field left empty leaves the
     * matching record value unchanged, but the breast and diaper values are always overwritten.
     */
    public void snapshot() {
        //Breast
        CheckBox cb = (CheckBox)dialogView.findViewById(R.id.actionDialogLeftBreast);
        m_siLeftBreast = cb.isChecked();
        cb = (CheckBox)dialogView.findViewById(R.id.actionDialogRightBreast);
        m_siRightBreast = cb.isChecked();
        // The first match wins, so checking both boxes gives BOTH before either single side is
        // tested.
        if (m_siRightBreast && m_siLeftBreast)
            m_feedAction.breast = FeedBreast.BOTH;
        else if (m_siRightBreast)
            m_feedAction.breast = FeedBreast.RIGHT;
        else if (m_siLeftBreast)
            m_feedAction.breast = FeedBreast.LEFT;
        else // none of them is checked --> treat as BOTH
            m_feedAction.breast = FeedBreast.BOTH;

        //Diaper change
        RadioButton rb = (RadioButton)dialogView.findViewById(R.id.actionDialogDiaperWet);
        // Any form where the wet button is not checked records POOPED, including forms that never
        // show the diaper section.
        m_siWetDiaper = rb.isChecked();
        m_feedAction.diaperChange = m_siWetDiaper ? DiaperChangeType.WET : DiaperChangeType.POOPED;

        //Weight
        EditText edit = (EditText)dialogView.findViewById(R.id.actionDialogWeightEdit);
        // The text is parsed as a plain decimal number with "." as the separator, which is the
        // format the decimal filters and setDialogValues produce.
        m_siWeight = edit.getText().toString();
        if (!m_siWeight.equals(""))
            m_feedAction.weight = Double.parseDouble(m_siWeight);

        //Volume
        edit = (EditText)dialogView.findViewById(R.id.actionDialogVolumeEdit);
        m_siVolume = edit.getText().toString();
        if (!m_siVolume.equals(""))
            m_feedAction.volume = Double.parseDouble(m_siVolume);

        // Comes from the pickers or from the record, never from a text field, so a date that was
        // never picked keeps the record's own datetime.
        m_feedAction.datetime = m_siDateTime;

        //Duration
        edit = (EditText)dialogView.findViewById(R.id.actionDialogDurationEdit);
        m_siDuration = edit.getText().toString();
        if (!m_siDuration.equals(""))
            m_feedAction.duration = Long.parseLong(m_siDuration);
    }

    @Override
    public void onDestroyView()
    {
        // For a retained fragment, clearing the dismiss message stops the dialog from being
        // dismissed as its view is torn down during re-creation, so it is rebuilt instead.
        if (getDialog() != null && getRetainInstance())
            getDialog().setDismissMessage(null);
        super.onDestroyView();
    }

    public void setFeedAction(FeedAction fa) {
        // The record's type must not be null, since setDialogLayout switches on it.
        m_feedAction = fa;
        setDialogLayout(m_feedAction.type);
    }

    public FeedAction getFeedAction() {
        // Copies the current widgets into the record first, so the host sees the latest input.
        snapshot();

        // Returns the fragment's own record object, which later snapshots keep changing.
        return m_feedAction;
    }

    /**
     * Only picks resources: start and stop types get the matching button labels, add and edit
     * types get add and edit, and diaper change and weight get OK. An unlisted type keeps the
     * values already set.
     */
    private void setDialogLayout(ActionDialogType type) {
        m_dialogType = type;
        switch (m_dialogType) {
            case ADT_BREAST_FEED_START:
                m_confirmBtnId = R.string.start;
                m_iconId = R.drawable.ic_breast;
                m_titleId = R.string.breast_feed;
                break;
            case ADT_BREAST_FEED_STOP:
                m_confirmBtnId = R.string.stop;
                m_iconId = R.drawable.ic_breast;
                m_titleId = R.string.breast_feed;
                break;
            case ADT_BOTTLE_FEED_START:
                m_confirmBtnId = R.string.start;
                m_iconId = R.drawable.ic_bottle;
                m_titleId = R.string.bottle_feed;
                break;
            case ADT_BOTTLE_FEED_STOP:
                m_confirmBtnId = R.string.stop;
                m_iconId = R.drawable.ic_bottle;
                m_titleId = R.string.bottle_feed;
                break;
            case ADT_PUMP_START:
                m_confirmBtnId = R.string.start;
                m_iconId = R.drawable.ic_pump;
                m_titleId = R.string.pumping;
                break;
            case ADT_PUMP_STOP:
                m_confirmBtnId = R.string.stop;
                m_iconId = R.drawable.ic_pump;
                m_titleId = R.string.pumping;
                break;
            case ADT_DIAPER_CHANGE:
                m_confirmBtnId = R.string.ok;
                m_iconId = R.drawable.ic_diaper;
                m_titleId = R.string.diaper_change;
                break;
            case ADT_WEIGHT:
                m_confirmBtnId = R.string.ok;
                m_iconId = R.drawable.ic_launcher;
                m_titleId = R.string.weight;
                break;
            case ADT_BREAST_FEED_ADD:
                m_confirmBtnId = R.string.add;
                m_iconId = R.drawable.ic_breast;
                m_titleId = R.string.breast_feed;
                break;
            case ADT_PUMP_ADD:
                m_confirmBtnId = R.string.add;
                m_iconId = R.drawable.ic_pump;
                m_titleId = R.string.pumping;
                break;
            case ADT_BREAST_FEED_EDIT:
                m_confirmBtnId = R.string.edit;
                m_iconId = R.drawable.ic_breast;
                m_titleId = R.string.breast_feed;
                break;
            case ADT_PUMP_EDIT:
                m_confirmBtnId = R.string.edit;
                m_iconId = R.drawable.ic_pump;
                m_titleId = R.string.pumping;
                break;
            case ADT_BOTTLE_FEED_ADD:
                m_confirmBtnId = R.string.add;
                m_iconId = R.drawable.ic_bottle;
                m_titleId = R.string.bottle_feed;
                break;
            case ADT_BOTTLE_FEED_EDIT:
                m_confirmBtnId = R.string.edit;
                m_iconId = R.drawable.ic_bottle;
                m_titleId = R.string.bottle_feed;
                break;
            case ADT_DIAPER_CHANGE_ADD:
                m_confirmBtnId = R.string.add;
                m_iconId = R.drawable.ic_diaper;
                m_titleId = R.string.diaper_change;
                break;
            case ADT_DIAPER_CHANGE_EDIT:
                m_confirmBtnId = R.string.edit;
                m_iconId = R.drawable.ic_diaper;
                m_titleId = R.string.diaper_change;
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View view)
    {
        // A box click stores its side in m_breast whether the click checked or unchecked it. The
        // diaper radio buttons fall through to default.
        switch(view.getId())
        {
            default:
                break;
            case R.id.actionDialogDate:
                pickDate();
                break;
            case R.id.actionDialogTime:
                pickTime();
                break;
            case R.id.actionDialogLeftBreast:
                m_breast = FeedBreast.LEFT;
                break;
            case R.id.actionDialogRightBreast:
                m_breast = FeedBreast.RIGHT;
                break;
        }
    }

    /**
     * Picks a day and combines it with the time already chosen; a day in the future is refused
     * with a warning and leaves the stored values as they were.
     */
    private void pickDate() {
        Calendar c = Calendar.getInstance();
        // With no stored datetime, the picker opens on today.
        int y = c.get(Calendar.YEAR), m = c.get(Calendar.MONTH), d = c.get(Calendar.DAY_OF_MONTH);
        if (m_siDateTime != 0) {
            c.setTimeInMillis(m_siDateTime);
            y = c.get(Calendar.YEAR);
            m = c.get(Calendar.MONTH);
            d = c.get(Calendar.DAY_OF_MONTH);
        }
        DatePickerDialog dpd = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                Calendar c = Calendar.getInstance();
                long currTime = c.getTimeInMillis();
                // clear() zeroes every calendar field, including seconds and milliseconds, so the
                // result is exactly midnight of the chosen day.
                c.clear();

                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, monthOfYear);
                c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);

                // Today's midnight is already in the past and is accepted, while any later day
                // fails this test.
                if (currTime < c.getTimeInMillis())
                {
                    TypedValue tv = MyUtils.resolveAttribute(getActivity(), R.attr.icon_warning);
                    MyUtils.ShowAlertDialog(getActivity(), getString(R.string.warning), getString(R.string.future_time), tv.resourceId);
                } else {
                    m_siDate = c.getTimeInMillis();
                    // If no time has been set yet, m_siTime is 0 and the entry falls on midnight
                    // of the chosen day.
                    m_siDateTime = m_siDate + m_siTime;

                    updateDateTimeText();
                }
            }
        }, y, m, d);
        dpd.setTitle(R.string.dpd_start_date);
        dpd.show();
    }

    /**
     * Picks a time of day on the date held in m_siDate; a result later than now is refused with a
     * warning.
     */
    private void pickTime() {
        // Use the stored time as the default values for the picker
        int h = 0 , m = 0;
        // When isCzech() is true the time picker uses the 24-hour clock.
        boolean czech = m_pref.isCzech();
        Calendar c = Calendar.getInstance();
        if (m_siDateTime != 0) {
            c.setTimeInMillis(m_siDateTime);
            h = c.get(Calendar.HOUR_OF_DAY);
            m = c.get(Calendar.MINUTE);
        }
        TimePickerDialog tpd = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

                long currTime = System.currentTimeMillis();

                // If m_siDate is today's midnight and it is now 22:00, picking 23:00 gives a
                // moment past now and is refused, while 21:00 is accepted.
                if (m_siDate + (((hourOfDay * 60) + minute) * 60000) > currTime)
                {
                    TypedValue tv = MyUtils.resolveAttribute(getActivity(), R.attr.icon_warning);
                    MyUtils.ShowAlertDialog(getActivity(), getString(R.string.warning), getString(R.string.future_time), tv.resourceId);
                } else {
                    // Seconds are dropped, so the stored time is always on a whole minute.
                    m_siTime = ((hourOfDay * 60) + minute) * 60000;
                    m_siDateTime = m_siDate + m_siTime;

                    updateDateTimeText();
                }
            }
        }, h, m, czech);
        tpd.setTitle(R.string.dpd_start_date);
        tpd.show();
    }

    /**
     * Writes m_siDateTime onto the two buttons: the date as yyyy-MM-dd, and the time in 24-hour
     * form when isCzech() is true or with AM/PM otherwise.
     */
    private void updateDateTimeText()
    {
        Button dateBtn = (Button)dialogView.findViewById(R.id.actionDialogDate);
        dateBtn.setText(MyUtils.getDate(m_siDateTime, "yyyy-MM-dd"));

        Button timeBtn = (Button)dialogView.findViewById(R.id.actionDialogTime);
        String time;
        if (m_pref.isCzech())
            time = MyUtils.getDate(m_siDateTime, "HH:mm");
        else
            time = MyUtils.getDate(m_siDateTime, "hh:mm a");
        timeBtn.setText(time);
    }

    /**
     * An inner class, so each filter holds a reference to the dialog that created it.
     */
    public class DecimalDigitsInputFilter implements InputFilter {

        Pattern mPattern;

        /**
         * With digitsAfterZero 0 the pattern is [0-9]{0,N-1}; for 5 and 0 that is [0-9]{0,4}.
         * Otherwise it is a possessive run of digits, optionally followed by a point and up to
         * digitsAfterZero-1 digits, with an empty alternative and a bare point as further
         * alternatives.
         */
        public DecimalDigitsInputFilter(int digitsBeforeZero,int digitsAfterZero) {
            if (digitsAfterZero == 0)
                mPattern=Pattern.compile("[0-9]{0," + (digitsBeforeZero-1) + "}");
            else
                mPattern=Pattern.compile("[0-9]{0," + (digitsBeforeZero-1) + "}+((\\.[0-9]{0," + (digitsAfterZero-1) + "})?)||(\\.)?");
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // The pattern is matched against dest, the text as it was before this edit, not
            // against the result. With the 5,0 filter a field holding "1234" still matches, so a
            // fifth digit is accepted, and after that further typing is refused.
            Matcher matcher=mPattern.matcher(dest);
            if(!matcher.matches())
                return "";
            // null tells the framework to accept the edit unchanged.
            return null;
        }

    }
}
