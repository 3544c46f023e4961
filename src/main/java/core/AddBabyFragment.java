package core;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import cz.ixvofen.babyfeed.ChildrenActivity;
import cz.ixvofen.babyfeed.R;

/** The main screen's prompt while there is no child yet: its button opens the children screen. */
public class AddBabyFragment extends Fragment {

    public AddBabyFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_baby, parent, false);
        view.findViewById(R.id.add_baby_button).setOnClickListener(
                v -> startActivity(new Intent(getActivity(), ChildrenActivity.class)));
        return view;
    }
}
