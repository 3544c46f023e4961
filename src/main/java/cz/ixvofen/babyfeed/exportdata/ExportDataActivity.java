/*
 * Runs a filtered export of logged activities to CSV or HTML on a background task, shows its
 * progress, then offers the finished file through a share chooser. onCreate reads the filters from
 * the launching intent and restores saved state, and starts loading an ad. startExport runs from
 * either ad callback: it queries the filtered rows, builds a person map and hands the cursor to
 * the task. The task reports back through the ExportListener callbacks, and onExportFinished leads
 * to shareExport. Sharing happens at once if the activity is resumed; otherwise onPostResume does
 * it later, and alreadyShared keeps the chooser or error dialog from showing twice.
 */
package cz.ixvofen.babyfeed.exportdata;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdView;

import cz.ixvofen.babyfeed.BabyFeedApp;
import cz.ixvofen.babyfeed.R;
import cz.ixvofen.babyfeed.utils.ChildIconResolver;
import cz.ixvofen.babyfeed.utils.AnalyticsTracker;
import cz.ixvofen.babyfeed.utils.DisplayUtils;
import cz.ixvofen.babyfeed.utils.MyUtils;

import java.util.HashMap;
import java.util.List;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;

import data.AppDependencies;
import data.BabyFeedDatabase;

import export.ExportError;
import export.ExportType;

import filepicker.FilePickerMode;

import types.ActivityFilter;
import model.Gender;

/**
 * The activity is its own click handler for both buttons and its own listener for the task's
 * progress, error and finish callbacks.
 */
public class ExportDataActivity extends Activity implements View.OnClickListener, ExportTask.ExportListener {

    /**
     * Keys for the launching intent's extras. onCreate reads the type, activity and period extras
     * as enum ordinals, so callers must put ints, not enum values.
     */
    public static final String ACTION_RUN_SILENTLY = "cz.ixvofen.babyfeed.exportdata.RUN_SILENTLY";
    public static final String ACTION_EXPORT_TYPE = "cz.ixvofen.babyfeed.exportdata.EXPORT_TYPE";
    public static final String ACTION_FILTER_PERSON_ID = "cz.ixvofen.babyfeed.exportdata.FILTER_PERSON";
    public static final String ACTION_FILTER_ACTIVITY = "cz.ixvofen.babyfeed.exportdata.FILTER_ACT";
    public static final String ACTION_FILTER_TIME_PERIOD = "cz.ixvofen.babyfeed.exportdata.FILTER_PERIOD";
    public static final String ACTION_FILTER_TAG_ID = "cz.ixvofen.babyfeed.exportdata.FILTER_TAG";
    public static final String ACTION_FILTER_NOTE = "cz.ixvofen.babyfeed.exportdata.FILTER_NOTE";

    /**
     * Bundle keys for the three values that survive recreation.
     */
    private static final String SAVED_INSTANCE_STATE_EXPORT_FINISHED = "SAVED_INSTANCE_STATE_EXPORT_FINISHED";
    private static final String SAVED_INSTANCE_STATE_EXPORT_ALREADY_SHARED = "SAVED_INSTANCE_STATE_EXPORT_ALREADY_SHARED";
    private static final String SAVED_INSTANCE_STATE_EXPORT_URI = "SAVED_INSTANCE_STATE_EXPORT_URI";

    /**
     * Assigned only in startExport, so it stays null until an export has actually begun.
     */
    private ExportTask exportTask;
    private AppDependencies settings;
    private BabyFeedDatabase database;

    private CardView adCard;

    private Button btnCancel;
    private Button btnClose;

    private TextView leftText;
    private TextView rightText;
    private ProgressBar progressBar;

    /**
     * startExport returns early once exportStarted or exportFinished is set, so later ad callbacks
     * cannot start a second export.
     */
    private boolean exportStarted = false;
    /**
     * True between onResume and onPause; shareExport only opens UI while it is set.
     */
    private boolean resumed = false;
    private boolean exportFinished = false;
    /**
     * Set by whichever of shareExport or onPostResume shows the result first, so the other one
     * skips it.
     */
    private boolean alreadyShared = false;
    private boolean runSilently = false;
    private AnalyticsTracker exportLogger;
    private ExportType exportType = ExportType.UNKNOWN;
    private long filterPersonId = 0;
    private ActivityFilter filterActivity = ActivityFilter.ACT_FILTER_ALL;
    private ActivityFilter filterPeriod = ActivityFilter.ACT_FILTER_WHOLE_TIME;
    private int filterTagId = 0;
    private String filterNote = "";
    /**
     * Null until the task finishes; a null value with exportFinished set means no file was
     * produced.
     */
    private Uri exportUri;
    /**
     * Read when the URI is null to decide whether to show an error dialog; it is only set by
     * onExportError.
     */
    private ExportError exportError = ExportError.NO_ERROR;

    /**
     * Called with the row count of the filtered cursor. A count of 0 switches to the "no data"
     * text and swaps Cancel for Close.
     */
    private void setProgressMax(int max) {
        if (progressBar != null)
            progressBar.setMax(max);

        if (max == 0) {
            leftText.setText(R.string.no_data);
            rightText.setText("");
            btnCancel.setVisibility(View.INVISIBLE);
            btnClose.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns false when the database is missing, the type is UNKNOWN, an export already ran, or
     * the query has no rows. Example: a filter matching 0 rows sets the max to 0, closes the
     * cursor and returns false, leaving exportStarted unset.
     */
    private boolean startExport() {
        if (database == null
                || exportType == ExportType.UNKNOWN
                || exportStarted
                || exportFinished)
            return false;

        // On the success path this cursor goes to the task and is not closed here.
        Cursor cursor = database.getFilteredActivities(filterPersonId, filterActivity, filterPeriod, filterTagId, filterNote);

        if (cursor != null) {
            setProgressMax(cursor.getCount());

            if (cursor.getCount() == 0) {
                cursor.close();
                return false;
            }

            // Builds a map from each child's _id to a Person, so the task receives every child's
            // details along with the activity rows.
            Cursor personCursor = database.getChildrenCursor();
            HashMap<Long, Person> persons = new HashMap<Long, Person>();
            if (personCursor != null) {
                if (personCursor.getCount() > 0) {
                    for (personCursor.moveToFirst(); !personCursor.isAfterLast(); personCursor.moveToNext()) {
                        // Gender is stored as an enum ordinal. The stored colour index is mapped
                        // to a colour resource and then resolved to a colour int for this
                        // context's theme.
                        Person p = new Person(
                                personCursor.getString(personCursor.getColumnIndex("name")),
                                personCursor.getLong(personCursor.getColumnIndex("birthdate")),
                                personCursor.getLong(personCursor.getColumnIndex("expected_birthdate")),
                                Gender.values()[personCursor.getInt(personCursor.getColumnIndex("gender"))],
                                ContextCompat.getColor(this, ChildIconResolver.resolveColor(personCursor.getInt(personCursor.getColumnIndex("color")))));
                        persons.put(
                                personCursor.getLong(personCursor.getColumnIndex("_id")),
                                p);
                    }
                }
                personCursor.close();
            }

            // Only CSV and HTML create a task; any other type leaves exportTask null, so the
            // cursor is closed below.
            switch (exportType) {
                case CSV:
                    exportTask = new CsvExportTask(this, persons, settings.getDateFormat(), settings.getTimeFormat(), settings.getVolumeUnit(), settings.getWeightUnit(), settings.getLengthUnit(), getString(settings.getTemperatureUnitNameRes()), settings.getDurationFormat(), this);
                    break;
                case HTML:
                    exportTask = new HtmlExportTask(this, persons, settings.getDateFormat(), settings.getTimeFormat(), settings.getVolumeUnit(), settings.getWeightUnit(), settings.getLengthUnit(), getString(settings.getTemperatureUnitNameRes()), settings.getDurationFormat(), this);
                    break;
            }

            if (exportTask != null) {
                // exportStarted is set only after the task has been handed the cursor.
                exportTask.execute(cursor);
                exportStarted = true;
                return true;
            }
            cursor.close();
        }

        return true;
    }


    /**
     * The single exportFinished flag drives every view: while running, Cancel, the bar and both
     * texts show; once finished, only Close shows.
     */
    private void updateViews() {
        btnCancel.setVisibility(exportFinished ? View.INVISIBLE : View.VISIBLE);
        btnClose.setVisibility(exportFinished ? View.VISIBLE : View.INVISIBLE);
        progressBar.setVisibility(exportFinished ? View.INVISIBLE : View.VISIBLE);
        leftText.setVisibility(exportFinished ? View.INVISIBLE : View.VISIBLE);
        rightText.setVisibility(exportFinished ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Example: progress 42 puts the bar at 42 out of the row count and shows "42" on the right.
     */
    private void setProgressValue(int progress) {
        progressBar.setProgress(progress);
        rightText.setText(Integer.toString(progress));
    }

    @Override
    public void onProgress(Integer data) {
        setProgressValue(data);
    }

    /**
     * shareExport reads exportError, so an error only reaches the dialog if onExportError arrived
     * before this callback.
     */
    @Override
    public void onExportFinished(Uri uri) {
        shareExport(uri);
    }

    @Override
    public void onExportError(ExportError code) {
        exportError = code;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            // exportTask is non-null whenever exportStarted is set; cancel(false) asks the task to
            // stop without interrupting it.
            case R.id.btnCancel: {
                if (exportStarted)
                    exportTask.cancel(false);

                finish();
                break;
            }
            case R.id.btnClose: {
                finish();
                break;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // An int extra outside its enum's range throws ArrayIndexOutOfBoundsException here.
        if (null != intent) {
            runSilently = intent.getBooleanExtra(ACTION_RUN_SILENTLY, false);
            exportType = ExportType.values()[intent.getIntExtra(ACTION_EXPORT_TYPE, ExportType.UNKNOWN.ordinal())];
            filterPersonId = intent.getLongExtra(ACTION_FILTER_PERSON_ID, 0);
            filterActivity = ActivityFilter.values()[intent.getIntExtra(ACTION_FILTER_ACTIVITY, ActivityFilter.ACT_FILTER_ALL.ordinal())];
            filterPeriod = ActivityFilter.values()[intent.getIntExtra(ACTION_FILTER_TIME_PERIOD, ActivityFilter.ACT_FILTER_WHOLE_TIME.ordinal())];
            filterTagId = intent.getIntExtra(ACTION_FILTER_TAG_ID, 0);
            filterNote = intent.getStringExtra(ACTION_FILTER_NOTE);
        }

        if(null == settings) {
            settings = new AppDependencies(this);
        }

        // The database is obtained with the application context, so it is not tied to this
        // activity's lifetime.
        database = BabyFeedDatabase.getInstance(BabyFeedApp.getContext());

        // Only the finished and shared flags and the URI survive recreation. The task and the
        // error code do not.
        if(null != savedInstanceState) {
            exportFinished = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_EXPORT_FINISHED);
            alreadyShared = savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_EXPORT_ALREADY_SHARED);
            exportUri = savedInstanceState.getParcelable(SAVED_INSTANCE_STATE_EXPORT_URI);
        }

        // Theme, locale and orientation are applied before setContentView so the inflated layout
        // uses them.
        DisplayUtils.applyTheme(settings,this);
        DisplayUtils.applyLocale(settings,this);
        DisplayUtils.applyOrientation(settings,this);

        setContentView(R.layout.activity_export_data);

        this.adCard = (CardView)findViewById(R.id.adCard);
        leftText = (TextView) findViewById(R.id.leftText);
        rightText = (TextView) findViewById(R.id.rightText);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        btnClose = (Button) findViewById(R.id.btnClose);
        btnCancel = (Button) findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(this);
        btnClose.setOnClickListener(this);

        // The running title is replaced by the "no data" text if setProgressMax later receives 0.
        String title = exportType.getTitle(this) + " - " + getString(R.string.in_progress);
        leftText.setText(title);
        progressBar.setProgress(0);

        //Start Ad after these texts are set. In case error, these might be reset
        Bundle extras = new Bundle();
        extras.putString("max_ad_content_rating", "MA");
        AdRequest adRequest = new AdRequest.Builder()
                .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();
        AdView adView = (AdView) findViewById(R.id.adView);
        // The export starts only from these callbacks, whether the ad loads or fails. After
        // recreation with exportFinished restored, startExport returns false, so the export is not
        // repeated.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adCard.setVisibility(View.VISIBLE);
                //Start only after AD has been loaded
                startExport();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError errorCode) {
                //Start export even if there is an error loading AD
                startExport();
            }
        });
        adView.loadAd(adRequest);


        // shareExport logs the export type through this tracker.
        this.exportLogger = new AnalyticsTracker(this);

    }

    /**
     * Cancels a running task when the activity is destroyed. exportStarted is not saved, so a
     * recreated instance starts a fresh export unless the finished flag was saved.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (exportTask != null && !exportTask.isCancelled()) {
            exportTask.cancel(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        resumed = false;

    }

    /**
     * Handles a result that arrived while paused, or one restored from saved state with
     * alreadyShared still false. Example: the task finishes during onPause, shareExport stores the
     * URI and returns, and this method opens the chooser on return. After recreation exportError
     * is back to NO_ERROR, so a null URI shows no dialog.
     */
    @Override
    public void onPostResume() {
        super.onPostResume();

        if (exportFinished && !alreadyShared) {
            alreadyShared = true;

            if (exportUri == null) {
                if (exportError != ExportError.NO_ERROR)
                    new AlertDialog.Builder(this)
                            .setTitle(exportType.getTitle(this))
                            .setMessage(exportError.getMessageResId())
                            .setCancelable(true)
                            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            })
                            .setIconAttribute(R.attr.icon_warning)
                            .show();

                return;
            }

            // Sends the file as a zip stream with read permission. The subject is the URI's last
            // path segment, and CSV exports get an extra help paragraph in the text.
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_STREAM, exportUri);

            shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            shareIntent.setType("application/zip");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, exportUri.getLastPathSegment());
            shareIntent.putExtra(Intent.EXTRA_TEXT, "" + getString(R.string.app_name) + " - " + "https://play.google.com/store/apps/details?id=cz.ixvofen.babyfeed" + "\n\n" + exportType.getName() + " export attached."
            + (exportType == ExportType.CSV ? "\n\n" + getString(R.string.mshowto) : ""));

            // Extras read by a file-picker target that handles this intent, asking it to open in
            // save-file mode with the export title and icon.
            Bundle b = new Bundle();
            b.putInt("root_storages", 6);
            b.putString("root_path", "STORAGE_LIST");
            b.putString("init_path", "");
            b.putString("title", " " + exportType.getTitle(this));
            b.putInt("icon", MyUtils.resolveAttribute(this, R.attr.icon_export).resourceId);
            b.putInt("mode", FilePickerMode.FILE_PICKER_MODE_SAVEFILE.ordinal());
            b.putString("filter", ".*");
            shareIntent.putExtras(b);

            // Grants read access on the URI to every package that can handle the share intent, on
            // top of the flag set on the intent.
            List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo resolveInfo : resInfoList) {
                String packageName = resolveInfo.activityInfo.packageName;
                getApplicationContext().grantUriPermission(packageName, exportUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }

            startActivity(Intent.createChooser(shareIntent, exportType.getTitle(this)));
        }
    }

    /**
     * onResume runs before onPostResume, so resumed is already true and the views reflect the
     * restored finished state before any deferred sharing.
     */
    @Override
    public void onResume() {
        super.onResume();

        resumed = true;

        updateViews();
    }

    /**
     * The task and exportStarted are not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean(SAVED_INSTANCE_STATE_EXPORT_FINISHED, exportFinished);
        outState.putBoolean(SAVED_INSTANCE_STATE_EXPORT_ALREADY_SHARED, alreadyShared);
        outState.putParcelable(SAVED_INSTANCE_STATE_EXPORT_URI, exportUri);
    }

    /**
     * Marks the export finished and stores the URI before the resumed check, so onPostResume can
     * still share it if the activity is paused.
     */
    public void shareExport(Uri uri) {

        exportLogger.logExport(exportType.getName());

        exportFinished = true;

        updateViews();

        exportUri = uri;

        // Leaves alreadyShared false so that onPostResume shows the result later.
        if (!resumed) {
            return;
        }

        // Set before any UI opens so that onPostResume will not show the result again.
        alreadyShared = true;

        // A null URI with no recorded error shows nothing; the user only sees the Close button.
        if (uri == null) {
            if (exportError != ExportError.NO_ERROR)
                new AlertDialog.Builder(this)
                        .setTitle(exportType.getTitle(this))
                        .setMessage(exportError.getMessageResId())
                        .setCancelable(true)
                        .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .setIconAttribute(R.attr.icon_warning)
                        .show();

            return;
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, uri);

        shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        shareIntent.setType("application/zip");
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, uri.getLastPathSegment());
        shareIntent.putExtra(Intent.EXTRA_TEXT, "" + getString(R.string.app_name) + " - " + "https://play.google.com/store/apps/details?id=cz.ixvofen.babyfeed" + "\n\n" + exportType.getName() + " export attached."
                + (exportType == ExportType.CSV ? "\n\n" + getString(R.string.mshowto) : ""));

        Bundle b = new Bundle();
        b.putInt("root_storages", 6);
        b.putString("root_path", "STORAGE_LIST");
        b.putString("init_path", "");
        b.putString("title", " " + exportType.getTitle(this));
        b.putInt("icon", MyUtils.resolveAttribute(this, R.attr.icon_export).resourceId);
        b.putInt("mode", FilePickerMode.FILE_PICKER_MODE_SAVEFILE.ordinal());
        b.putString("filter", ".*");
        shareIntent.putExtras(b);

        // Same grant as in onPostResume, here made on the activity itself rather than the
        // application context.
        List<ResolveInfo> resInfoList = getPackageManager().queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivity(Intent.createChooser(shareIntent, exportType.getTitle(this)));
    }
}
