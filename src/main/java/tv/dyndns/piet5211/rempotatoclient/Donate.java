/*
 * Shows the donate layout, switching to the pale theme first when UsePaleTheme is set so that the
 * layout inflates with that theme.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

public class Donate extends Activity {
	private SharedPreferences prefs;
	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("UsePaleTheme", false))
			this.setTheme(R.style.LightThemeSelector);
		setContentView(R.layout.donate);
	}
}
