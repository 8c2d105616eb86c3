/*
 * Shows the version screen, applying the pale theme first when the preference is set, and closes
 * the activity when its OK button is pressed.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class ShowVersions extends Activity {
	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
        boolean usePaleTheme = preferences.getBoolean("UsePaleTheme", false);
        if (usePaleTheme)
        {
        	setTheme(R.style.LightThemeSelector);
        }
		setContentView(R.layout.showversions);
		Button button = (Button) findViewById(R.id.ButtonOK);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				finish();
			}
		});
	}

}
