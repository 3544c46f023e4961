package core;

import cz.ixvofen.babyfeed.R;

/** The activity types as a grid of tiles, two a row. */
public class ActionsGridFragment extends ActionsFragment {

    public static ActionsGridFragment newInstance() {
        return new ActionsGridFragment();
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_actions_grid;
    }

    @Override
    protected int getItemLayoutRes() {
        return R.layout.item_action_tile;
    }
}
