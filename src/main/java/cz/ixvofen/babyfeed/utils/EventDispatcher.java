/*
 * Sends in-app broadcast intents through one LocalBroadcastManager held by a lazily created
 * singleton. A caller gets the dispatcher with getInstance, builds one of the four event intents
 * with its create methods, may add extras, and passes the intent to dispatch. All four events
 * carry the same action and differ only in one category, so a receiver tells them apart by the
 * category its filter names.
 */
package cz.ixvofen.babyfeed.utils;

import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

//********************************************************************************************************
public class EventDispatcher
{
    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully
     * constructed dispatcher.
     */
    private static volatile EventDispatcher instance = null;

    private String packageName;
    private LocalBroadcastManager broadcaster;

    //********************************************************************************************************
    public class ActionChangeEvent extends Intent
    {
        //****************************************************************************************************
        public ActionChangeEvent()
        {
            // Every event uses this shared action, so the category added next is what separates
            // this event from the other three.
            this.setAction("cz.ixvofen.babycare.MAINSRV");
            this.addCategory("cz.ixvofen.babycare.MAINSRV_CAT_ACTIVITIES_CHANGE");
        }
    }

    //********************************************************************************************************
    public class ActionStateEvent extends Intent
    {
        //****************************************************************************************************
        public ActionStateEvent()
        {
            this.setAction("cz.ixvofen.babycare.MAINSRV");
            this.addCategory("cz.ixvofen.babycare.MAINSRV_CAT_ACTIVITIES_STATE");
        }
    }

    //********************************************************************************************************
    public class ChildrenChangeEvent extends Intent
    {
        //****************************************************************************************************
        public ChildrenChangeEvent()
        {
            this.setAction("cz.ixvofen.babycare.MAINSRV");
            this.addCategory("cz.ixvofen.babycare.MAINSRV_CAT_CHILDREN");
        }
    }

    //********************************************************************************************************
    public class ReminderEvent extends Intent
    {
        //****************************************************************************************************
        public ReminderEvent()
        {
            this.setAction("cz.ixvofen.babycare.MAINSRV");
            this.addCategory("cz.ixvofen.babycare.MAINSRV_CAT_REMINDER");
        }
    }

    //********************************************************************************************************
    public ActionChangeEvent createActionChangeEvent()
    {
        // The event classes are inner, not static, so they can only be built through a dispatcher
        // instance; these factory methods provide that instance.
        return new ActionChangeEvent();
    }

    //********************************************************************************************************
    public ActionStateEvent createActionStateEvent()
    {
        return new ActionStateEvent();
    }

    //********************************************************************************************************
    public ChildrenChangeEvent createChildrenChangeEvent()
    {
        return new ChildrenChangeEvent();
    }

    //********************************************************************************************************
    public ReminderEvent createReminderEvent()
    {
        return new ReminderEvent();
    }

    //********************************************************************************************************
    public static EventDispatcher getInstance(Context context)
    {
        // Only the first call's context is used. Later calls return the existing instance and
        // ignore the context they pass.
        if (instance == null)
        {
            synchronized (EventDispatcher.class) {
                // Checked again under the lock because another thread may have created the
                // instance between the outer check and entering the block.
                if (instance == null) {
                    instance = new EventDispatcher(context);
                }
            }
        }
        return instance;
    }

    //********************************************************************************************************
    private EventDispatcher()
    {
    }

    //********************************************************************************************************
    private EventDispatcher(Context context)
    {
        // Delivery reaches only receivers registered with this same LocalBroadcastManager inside
        // the app's process.
        this.broadcaster = LocalBroadcastManager.getInstance(context);
        this.packageName = context.getPackageName();
    }

    //********************************************************************************************************
    public void dispatch(Intent intent)
    {
        // Goes to receivers whose filter matches the intent's action and categories. sendBroadcast
        // queues the delivery and returns without waiting for them.
        this.broadcaster.sendBroadcast(intent);
    }
}
//********************************************************************************************************
