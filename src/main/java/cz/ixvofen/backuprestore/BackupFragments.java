/*
 * Builds the backup and restore pages from one base class. The factory methods put the screen's
 * ordinal and a layout resource into the fragment's arguments, and Page reads them back to inflate
 * that layout and to derive the backup location. Each subclass wires its buttons in onViewCreated
 * through onClickSend. That sends a BackupEvent built at click time from the page's location, the
 * stored Drive account and the stored archive format. The same classes serve local and Drive
 * screens, and a button missing from a layout is simply not wired.
 */
package cz.ixvofen.backuprestore;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import actions.BackupAction;
import backup.LocalBackup;
import cz.ixvofen.babyfeed.R;
import events.BackupEvent;
import backup.BackupScreen;
import backup.BackupLocation;

/**
 * The pages of the backup screen. A page shows its layout; its buttons send the page's backup
 * events through BackupRestoreManager (the Drive pages with the chosen Google account as value).
 */
public class BackupFragments {
    private static final String ARG_SCREEN = "screen";
    private static final String ARG_LAYOUT = "layout";

    public static Fragment newBackupFragment(BackupScreen screen, @LayoutRes int layout) {
        return withArguments(new BackupFragment(), screen, layout);
    }

    public static Fragment newRestoreFragment(BackupScreen screen, @LayoutRes int layout) {
        return withArguments(new RestoreFragment(), screen, layout);
    }

    private static Fragment withArguments(Fragment fragment, BackupScreen screen, int layout) {
        Bundle args = new Bundle();
        // The screen is kept as its ordinal, and arguments survive fragment recreation, so the
        // order of BackupScreen's constants must stay stable.
        args.putInt(ARG_SCREEN, screen.ordinal());
        args.putInt(ARG_LAYOUT, layout);
        fragment.setArguments(args);
        return fragment;
    }

    public abstract static class Page extends Fragment {
        BackupLocation getLocation() {
            BackupScreen screen = BackupScreen.values()[requireArguments().getInt(ARG_SCREEN)];
            // Only the two local screens map to LOCAL; any other screen counts as Google Drive.
            return screen == BackupScreen.BACKUP_LOCAL || screen == BackupScreen.RESTORE_LOCAL ?
                    BackupLocation.LOCAL : BackupLocation.GOOGLE_DRIVE;
        }

        @Nullable
        @Override
        public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
            return inflater.inflate(requireArguments().getInt(ARG_LAYOUT), container, false);
        }

        void onClickSend(View view, final BackupAction action) {
            // findViewById returns null for a button the page's layout lacks, so one wiring call
            // works for layouts with and without it.
            if (view == null) return;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Context context = requireContext().getApplicationContext();
                    // Read on each click rather than at wiring, so an account chosen later is
                    // used; local events carry an empty account.
                    String account = getLocation() == BackupLocation.GOOGLE_DRIVE ?
                            BackupPreferences.getDriveAccount(context) : "";
                    BackupRestoreManager.sendEvent(context, new BackupEvent(getLocation(), action, account,
                            BackupPreferences.getArchiveFormat(context)));
                }
            });
        }
    }

    /** Backs up; the Drive page also chooses the account, the local page shows the backup folder. */
    public static class BackupFragment extends Page {
        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            onClickSend(view.findViewById(R.id.backup_button), BackupAction.ADHOC_BACKUP);
            onClickSend(view.findViewById(R.id.account_button), BackupAction.GOOGLE_ACCOUNT_CHANGED);
            TextView folder = view.findViewById(R.id.backup_folder);
            // Only layouts with this view show the folder path.
            if (folder != null) folder.setText(LocalBackup.getBackupDir(requireContext()).getAbsolutePath());
        }

        @Override
        public void onResume() {
            super.onResume();
            // The account may have changed in a sign-in meanwhile.
            TextView accountButton = requireView().findViewById(R.id.account_button);
            if (accountButton != null) {
                String account = BackupPreferences.getDriveAccount(requireContext());
                // An empty stored account shows the add-account label instead.
                accountButton.setText(account.isEmpty() ? getString(R.string.add_account) : account);
            }
        }
    }

    public static class RestoreFragment extends Page {
        @Override
        public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
            onClickSend(view.findViewById(R.id.restore_button), BackupAction.ADHOC_RESTORE);
        }
    }
}
