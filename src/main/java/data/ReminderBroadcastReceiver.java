package data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receives the main service's events (action cz.ixvofen.babycare.MAINSRV with one of the four
 * categories below), sent in-process through LocalBroadcastManager. Screens subclass it, register
 * it in onResume and unregister it in onPause; unregistering twice does nothing.
 */
public abstract class ReminderBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION = "cz.ixvofen.babycare.MAINSRV";
    private static final String[] CATEGORIES = {
            "cz.ixvofen.babycare.MAINSRV_CAT_ACTIVITIES_CHANGE",
            "cz.ixvofen.babycare.MAINSRV_CAT_ACTIVITIES_STATE",
            "cz.ixvofen.babycare.MAINSRV_CAT_CHILDREN",
            "cz.ixvofen.babycare.MAINSRV_CAT_REMINDER"};

    public void register(Context context) {
        // An intent matches only a filter that lists all of its categories.
        IntentFilter filter = new IntentFilter(ACTION);
        for (String category : CATEGORIES) filter.addCategory(category);
        LocalBroadcastManager.getInstance(context.getApplicationContext()).registerReceiver(this, filter);
    }

    public void unregister(Context context) {
        LocalBroadcastManager.getInstance(context.getApplicationContext()).unregisterReceiver(this);
    }
}
