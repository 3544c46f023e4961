/*
 * Robolectric tests drive the file picker activity as the receiver of an ACTION_SEND zip that
 * carries the picker's extras, using helpers that build the share intent, launch the activity and
 * tap a listed entry. The first test puts a small zip in the cache, resolves the share to the
 * picker, opens the Download folder and saves, then checks the copied bytes and the result. The
 * second checks that shares lacking the extras or of another type finish at once. It also checks
 * that a stream name climbing out of the folder shows a snackbar and writes nothing.
 */
package cz.ixvofen.babyfeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;

import filepicker.FilePickerMode;

/** The file picker as the target of a shared zip (the export's share carries the picker's extras). */
@RunWith(RobolectricTestRunner.class)
public class FilePickerActitivyTest {
    /**
     * The Robolectric application, used for its cache directory, package name and package manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Runs both before and after each test, so FileProvider roots set up in one test do not reach
     * the next.
     */
    @Before
    @After
    public void clearFileProviderRoots() {
        AppHost.clearFileProviderRoots();
    }

    /** A zip shared as the export shares it: save mode, the storages listed. */
    private static Intent share(Uri stream) {
        // These extras put the picker in save mode over the storage list; the refusal test relies
        // on a bare ACTION_SEND lacking them.
        return new Intent(Intent.ACTION_SEND).setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, stream)
                .putExtra("root_storages", 6)
                .putExtra("root_path", "STORAGE_LIST")
                .putExtra("init_path", "")
                .putExtra("title", "CSV")
                .putExtra("mode", FilePickerMode.FILE_PICKER_MODE_SAVEFILE.ordinal())
                .putExtra("filter", ".*");
    }

    private static FilePickerActitivy open(Intent intent) {
        // setup() takes the activity through create, start and resume, and idling the looper then
        // runs posted work such as filling the list before any assertion.
        FilePickerActitivy picker = Robolectric.buildActivity(FilePickerActitivy.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return picker;
    }

    private static void tapEntry(Activity picker, String name) {
        ListView list = picker.findViewById(R.id.file_entries);
        // Entries are matched by their adapter item, so a folder must be named as listed, with its
        // trailing slash, e.g. "Download/".
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals(name)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        // Failing here names the missing entry instead of letting a later assertion fail less
        // clearly.
        throw new AssertionError(name + " not listed");
    }

    @Test
    public void sharedZipIsSavedIntoTheFolderPicked() throws Exception {
        File exported = new File(app.getCacheDir(), "exports/Anna.csv.zip");
        assertTrue(exported.getParentFile().mkdirs());
        // Only the four zip signature bytes are written; the picker copies bytes, so the content
        // need not be a full archive.
        Files.write(exported.toPath(), new byte[]{'P', 'K', 3, 4});
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        assertTrue(downloads.mkdirs());
        // The URI comes from the app's FileProvider authority, the kind the export shares, not a
        // file: URI.
        Intent share = share(FileProvider.getUriForFile(app, app.getPackageName() + ".fileprovider", exported));
        // Confirms that the manifest routes this share to the picker, not just that the picker
        // copes when launched directly.
        assertEquals(FilePickerActitivy.class.getName(),
                app.getPackageManager().resolveActivity(share, PackageManager.MATCH_DEFAULT_ONLY).activityInfo.name);

        FilePickerActitivy picker = open(share);
        tapEntry(picker, "Download/");
        // Tapping the entry descends into the folder, whose full path is then shown.
        assertEquals(downloads.getPath(), ((TextView) picker.findViewById(R.id.current_path)).getText().toString());
        picker.findViewById(R.id.save_button).performClick();

        // Byte-for-byte equality shows the stream's file name was kept and its content copied
        // whole.
        assertArrayEquals(Files.readAllBytes(exported.toPath()), Files.readAllBytes(new File(downloads, "Anna.csv.zip").toPath()));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        // The folder chosen is returned in the "pickedPath" extra.
        assertEquals(downloads.getPath(), shadowOf(picker).getResultIntent().getStringExtra("pickedPath"));
    }

    @Test
    public void sharesFromElsewhereAndNamesLeadingOutOfTheFolderAreRefused() {
        // Only the app's own shares (with the picker's extras) are taken, and only zips.
        Uri stream = Uri.fromFile(new File(app.getCacheDir(), "x.zip"));
        // Without the picker's extras the share is refused by finishing straight away.
        assertTrue(open(new Intent(Intent.ACTION_SEND).setType("application/zip").putExtra(Intent.EXTRA_STREAM, stream)).isFinishing());
        assertTrue(open(share(stream).setType("text/csv")).isFinishing());

        File storage = Environment.getExternalStorageDirectory();
        // The percent-encoded slash decodes to "../escape.zip", a name that would resolve one
        // level above the storage root.
        FilePickerActitivy picker = open(share(Uri.parse("content://cz.ixvofen.babyfeed.fileprovider/cache/..%2Fescape.zip")));
        picker.findViewById(R.id.save_button).performClick();
        // The snackbar appears through the looper, so it is idled again before the text is read.
        ShadowLooper.idleMainLooper();
        TextView snackbar = picker.findViewById(com.google.android.material.R.id.snackbar_text);
        // The message shows the target path unnormalized: the storage root followed by
        // "/../escape.zip".
        assertEquals("Unable to create " + storage.getPath() + "/../escape.zip", snackbar.getText().toString());
        // The picker stays open after the failure, and nothing is written to the storage
        // directory's parent.
        assertFalse(picker.isFinishing());
        assertFalse(new File(storage.getParentFile(), "escape.zip").exists());
    }
}
