package events;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Sends the app's own events (service state, statistics replies) to the receivers registered in
 * this process, on the main thread. ReminderBroadcastReceiver registers on the same channel.
 */
public class EventBroadcaster {
    private static EventBroadcaster instance;
    private final LocalBroadcastManager manager;

    private EventBroadcaster(Context context) {
        manager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    public static synchronized EventBroadcaster getInstance(Context context) {
        if (instance == null) instance = new EventBroadcaster(context);
        return instance;
    }

    public void send(Intent intent) {
        manager.sendBroadcast(intent);
    }
}
