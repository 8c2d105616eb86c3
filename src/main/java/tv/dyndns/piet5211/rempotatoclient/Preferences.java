package tv.dyndns.piet5211.rempotatoclient;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen: shows the app's preferences, which the other screens read from the default
 * shared preferences.
 */
public class Preferences extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.layout.preferences);
	}
}
