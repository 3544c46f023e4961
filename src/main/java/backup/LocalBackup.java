package backup;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import cloud.ArchiveFormat;
import data.BabyFeedDatabase;

/**
 * Backs the database up into a zip archive in the app's backup folder, named
 * BFDBv&lt;database version&gt;_&lt;yyyyMMdd&gt;_&lt;HHmmss&gt;.db.zip, and restores one.
 * Backup results: 0 done, 1 storage not ready, 2 write failed. Restore results: 0 done, 1 not a
 * database archive, 2 a database version newer than this app's, 3 read or write failed.
 */
public class LocalBackup {
    private static final String ENTRY = BabyFeedDatabase.DATABASE_NAME;

    private final Context context;
    private File backupFile;

    public LocalBackup(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The app's backup folder (on its external storage where there is one). */
    public static File getBackupDir(Context context) {
        File base = context.getExternalFilesDir(null);
        if (base == null) base = context.getFilesDir();
        return new File(base, "backup");
    }

    /** A content Uri of the file for sharing (the app's FileProvider). */
    public static Uri getShareUri(Context context, File file) {
        try {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    public boolean isStorageReady() {
        File dir = getBackupDir(context);
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** The archive of the last backup, or else the newest archive in the backup folder (or null). */
    public File getBackupFile() {
        if (backupFile != null) return backupFile;
        File[] files = getBackupDir(context).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().endsWith(".db.zip") && (backupFile == null || f.lastModified() > backupFile.lastModified()))
                    backupFile = f;
            }
        }
        return backupFile;
    }

    /** Runs synchronously; the archive then is getBackupFile(). */
    public int backup(ArchiveFormat format) {
        if (!isStorageReady()) return 1;
        BabyFeedDatabase database = BabyFeedDatabase.getInstance(context);
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        File target = new File(getBackupDir(context), "BFDBv" + BabyFeedDatabase.DATABASE_VERSION + "_" + stamp + ".db.zip");
        synchronized (database) {
            database.getWritableDatabase();
            // Closed so the file holds every change; the next query reopens it.
            database.close();
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(target));
                 InputStream in = new FileInputStream(database.getDatabaseFile())) {
                zip.putNextEntry(new ZipEntry(ENTRY));
                copy(in, zip);
                zip.closeEntry();
            } catch (IOException e) {
                target.delete();
                return 2;
            }
        }
        backupFile = target;
        return 0;
    }

    /** The automatic backup: local backups go to the backup folder; other locations are not local. */
    public int runBackup(BackupLocation location) {
        if (location != BackupLocation.LOCAL) return 2;
        return backup(ArchiveFormat.INTERNAL);
    }

    /** Replaces the database with the one in the archive at path. */
    public int restore(BabyFeedDatabase database, String path) {
        File temp = new File(context.getCacheDir(), "restore.db");
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(path))) {
            ZipEntry entry;
            boolean found = false;
            while ((entry = zip.getNextEntry()) != null) {
                if (entry.getName().equals(ENTRY)) {
                    try (OutputStream out = new FileOutputStream(temp)) {
                        copy(zip, out);
                    }
                    found = true;
                    break;
                }
            }
            if (!found) return 1;
        } catch (IOException e) {
            return 1;
        }

        int version;
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(temp.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            version = db.getVersion();
            db.close();
        } catch (RuntimeException e) {
            temp.delete();
            return 1;
        }
        if (version < 1) {
            temp.delete();
            return 1;
        }
        if (version > BabyFeedDatabase.DATABASE_VERSION) {
            temp.delete();
            return 2;
        }

        synchronized (database) {
            database.close();
            File target = database.getDatabaseFile();
            for (String suffix : new String[]{"-journal", "-wal", "-shm"})
                new File(target.getPath() + suffix).delete();
            try (InputStream in = new FileInputStream(temp); OutputStream out = new FileOutputStream(target)) {
                copy(in, out);
            } catch (IOException e) {
                return 3;
            } finally {
                temp.delete();
            }
        }
        return 0;
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
    }
}
