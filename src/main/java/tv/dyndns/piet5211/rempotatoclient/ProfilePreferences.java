/*
 * Shows the profile editor built from a preference resource, including the ServerNameProfile entry
 * that ProfileList fills, and titles that entry with its current text.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;

public class ProfilePreferences extends PreferenceActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.profilepreferences);
        EditTextPreference servername = (EditTextPreference)findPreference("ServerNameProfile");
        servername.setTitle(servername.getText());
	}
}
