package core;

import java.util.ArrayList;

import types.ActivityType;

/** The screen that hosts an actions fragment: told of taps on its rows. */
public interface ActionsHost {

    /** The row was tapped: start, stop or log the type. */
    void onActionTapped(ActivityType type);

    /** The row's button was tapped: pause or resume a running record, else add one. */
    void onToggleAction(ActivityType type);

    /** The shown types changed, in their new order. */
    void onFilterTypesChanged(ArrayList<ActivityType> list);
}
