package cz.ixvofen.babyfeed;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * The preference list that SettingsActivity shows; every value goes to the default
 * SharedPreferences that SettingsWrapper reads.
 */
public class SettingsFragment extends PreferenceFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
	}
}
