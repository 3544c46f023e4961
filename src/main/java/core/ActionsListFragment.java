package core;

import cz.ixvofen.babyfeed.R;

/** The activity types as a list, one row each. */
public class ActionsListFragment extends ActionsFragment {

    public static ActionsFragment newInstance() {
        return new ActionsListFragment();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_actions_list;
    }

    @Override
    protected int getItemLayoutRes() {
        return R.layout.item_action_row;
    }
}
