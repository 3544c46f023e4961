package cz.ixvofen.backuprestore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.HashMap;
import java.util.Map;

import actions.BackupAction;
import cloud.ArchiveFormat;
import cloud.CloudProvider;
import events.BackupEvent;
import backup.BackupLocation;

/**
 * Carries backup events inside the app: each event is a broadcast to this package (action
 * BACKUPRESTORE_ACTION, the event as the Serializable extra EVENT_CONTENT). The backup screen
 * listens through register/unregister; MainServiceStartReceiver gets the same broadcasts from the
 * manifest and runs the automatic backups.
 */
public class BackupRestoreManager {
    public static final String ACTION = "cz.ixvofen.backuprestore.BACKUPRESTORE_ACTION";
    public static final String EXTRA_EVENT = "cz.ixvofen.backuprestore.EVENT_CONTENT";

    public interface BackupListener {
        void onBackupRestoreEvent(BackupEvent event);
    }

    private static final Map<BackupListener, BroadcastReceiver> receivers = new HashMap<>();

    /** Registering a listener that is already registered does nothing. */
    public static synchronized void register(Context context, final BackupListener listener) {
        if (receivers.containsKey(listener)) return;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BackupEvent event = (BackupEvent) intent.getSerializableExtra(EXTRA_EVENT);
                if (event != null) listener.onBackupRestoreEvent(event);
            }
        };
        IntentFilter filter = new IntentFilter(ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        receivers.put(listener, receiver);
    }

    /** Unregistering a listener that is not registered does nothing. */
    public static synchronized void unregister(Context context, BackupListener listener) {
        BroadcastReceiver receiver = receivers.remove(listener);
        if (receiver != null) context.unregisterReceiver(receiver);
    }

    public static void sendEvent(Context context, BackupEvent event) {
        context.sendBroadcast(new Intent(ACTION)
                .setPackage(context.getPackageName())
                .putExtra(EXTRA_EVENT, event));
    }

    /**
     * Asks for an automatic backup to the provider under the account; the Drive backup goes to the
     * app folder that BackupPreferences.getFolder names, which is where folder comes from.
     */
    public static void startBackup(Context context, CloudProvider provider, String account, ArchiveFormat format, String folder) {
        sendEvent(context, new BackupEvent(BackupLocation.valueOf(provider.name()), BackupAction.AUTO, account, format));
    }
}
