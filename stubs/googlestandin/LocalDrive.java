// Google Drive stand-in (no network here): an account's "Drive" is a folder on this machine,
// <drive folder>/<account>/, its app folders are subfolders, its files are plain files. The
// stand-in's settings (preferences file "google_standin"): "accounts", the Google accounts that
// the sign-in offers (comma separated), and "drive_folder", where the Drives are kept (by default
// the app's no-backup folder, "google-drive").
package googlestandin;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LocalDrive {
    public static final String SETTINGS = "google_standin";
    public static final String KEY_ACCOUNTS = "accounts";
    public static final String KEY_DRIVE_FOLDER = "drive_folder";
    public static final String KEY_SIGNED_IN = "signed_in";

    private final File root;

    public static SharedPreferences settings(Context context) {
        return context.getApplicationContext().getSharedPreferences(SETTINGS, Context.MODE_PRIVATE);
    }

    public LocalDrive(Context context, String account) {
        String folder = settings(context).getString(KEY_DRIVE_FOLDER, "");
        File base = folder.isEmpty() ? new File(context.getNoBackupFilesDir(), "google-drive") : new File(folder);
        root = new File(base, account);
    }

    /** The id of the folder of that name, made when missing. */
    public String findOrCreateFolder(String name) throws IOException {
        File folder = new File(root, name);
        if (!folder.isDirectory() && !folder.mkdirs()) throw new IOException("Cannot create the folder " + name);
        return name;
    }

    /** Stores a copy of the file in the folder; returns the stored file's name. */
    public String upload(String folderId, File file) throws IOException {
        File folder = new File(root, folderId);
        if (!folder.isDirectory()) throw new IOException("No folder " + folderId);
        try (InputStream in = new FileInputStream(file);
             OutputStream out = new FileOutputStream(new File(folder, file.getName()))) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
        }
        return file.getName();
    }

    /** The files in every folder, newest first. */
    public List<File> listFiles() {
        List<File> files = new ArrayList<>();
        File[] folders = root.listFiles(File::isDirectory);
        if (folders != null) {
            for (File folder : folders) {
                File[] inside = folder.listFiles(File::isFile);
                if (inside != null) files.addAll(Arrays.asList(inside));
            }
        }
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return files;
    }
}
