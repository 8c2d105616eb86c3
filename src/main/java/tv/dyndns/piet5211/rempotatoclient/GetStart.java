/*
 * Asks for a start position as minutes and seconds and returns it to the caller. The OK button
 * parses both fields as integers, stores them as the minutes and seconds extras on the intent the
 * activity was started with, and returns that intent with RESULT_OK.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class GetStart extends Activity {
	private SharedPreferences prefs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("UsePaleTheme", false))
			this.setTheme(R.style.LightThemeSelector);

		final Intent intent = getIntent();
		this.setContentView(R.layout.get_start);
		final EditText minutesEditText = (EditText) this
				.findViewById(R.id.minutesEditText);
		final EditText secondsEditText = (EditText) this
				.findViewById(R.id.secondsEditText);
		Button ok = (Button) this.findViewById(R.id.ok);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty or non-numeric field keeps the screen open for the user to fill in.
				try {
					intent.putExtra("minutes",
							Integer.valueOf(minutesEditText.getText().toString()));
					intent.putExtra("seconds",
							Integer.valueOf(secondsEditText.getText().toString()));
				} catch (NumberFormatException e) {
					return;
				}
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
