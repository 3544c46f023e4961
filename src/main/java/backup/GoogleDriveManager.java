package backup;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cz.ixvofen.backuprestore.BackupPreferences;
import googlestandin.LocalDrive;

/**
 * Google sign-in and the Drive backups of one account. After a sign-in (setStatus(OK)) the
 * signed-in account is the one used and kept as the backup account. Drive is the stand-in
 * (googlestandin.LocalDrive), a local folder: each call runs on the calling thread and answers its
 * listener before it returns.
 */
public class GoogleDriveManager {
    public enum Status {
        SIGNED_OUT,
        OK
    }

    private final Context context;
    private String account;
    private Status status = Status.SIGNED_OUT;

    public GoogleDriveManager(Context context, String account) {
        this.context = context.getApplicationContext();
        this.account = account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getAccountName() {
        return account;
    }

    /** The sign-in screen, with the chosen account preselected. */
    public Intent getSignInIntent() {
        GoogleSignInOptions.Builder options = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN);
        if (account != null && !account.trim().isEmpty()) options.setAccountName(account);
        return GoogleSignIn.getClient(context, options.build()).getSignInIntent();
    }

    public void setStatus(Status status) {
        this.status = status;
        GoogleSignInAccount signedIn = GoogleSignIn.getLastSignedInAccount(context);
        if (status == Status.OK && signedIn != null) {
            account = signedIn.getEmail();
            BackupPreferences.setDriveAccount(context, account);
        }
    }

    private LocalDrive drive() throws IOException {
        if (status != Status.OK || account == null || account.isEmpty()) {
            throw new IOException("Not signed in to Google Drive");
        }
        return new LocalDrive(context, account);
    }

    /** Finds the app folder of that name, or makes it; its id goes to onSuccess. */
    public void ensureAppFolder(String name, OnSuccessListener<String> onSuccess, OnFailureListener onFailure) {
        String folder;
        try {
            folder = drive().findOrCreateFolder(name);
        } catch (IOException e) {
            onFailure.onFailure(e);
            return;
        }
        onSuccess.onSuccess(folder);
    }

    /** Uploads the archive into the folder (an id from ensureAppFolder). */
    public void uploadBackup(File file, BackupLocation location, String folder,
                             OnSuccessListener<DriveFile> onSuccess, OnFailureListener onFailure) {
        String name;
        try {
            if (location != BackupLocation.GOOGLE_DRIVE) throw new IOException("Not a Drive location: " + location);
            if (file == null || !file.isFile()) throw new FileNotFoundException("No backup archive");
            name = drive().upload(folder, file);
        } catch (IOException e) {
            onFailure.onFailure(e);
            return;
        }
        onSuccess.onSuccess(new DriveFile(name));
    }

    /** The document picker for a backup archive on Drive; null for other locations. */
    public Intent createPickerIntent(BackupLocation location) {
        if (location != BackupLocation.GOOGLE_DRIVE) return null;
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/zip");
    }

    /** Copies a picked Drive file into the cache; the copy goes to onSuccess. */
    public void copyFromDrive(Uri uri, OnSuccessListener<File> onSuccess, OnFailureListener onFailure) {
        File copy = new File(context.getCacheDir(), "drive_restore.db.zip");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            if (in == null) throw new FileNotFoundException(uri.toString());
            LocalBackup.copy(in, out);
        } catch (IOException e) {
            onFailure.onFailure(e);
            return;
        }
        onSuccess.onSuccess(copy);
    }
}
