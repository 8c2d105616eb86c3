/*
 * Applies a layout choice without showing a screen: it loads the preferences definition and sets
 * the custombuttons list to the position given by the "UI" extra, which ListPreference stores as
 * that entry's value. It then finishes immediately.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

public class SetUI extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.layout.preferences);
		final Bundle extras = getIntent().getExtras();

		ListPreference listPref = (ListPreference) findPreference("custombuttons");
		listPref.setValueIndex(extras.getInt("UI"));
		finish();

	}
}
