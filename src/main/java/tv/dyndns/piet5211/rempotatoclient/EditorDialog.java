/*
 * Offers a small set of editing actions for one button and reports the choice back to the caller.
 * Each action button takes the intent the activity was started with, adds an integer command code,
 * echoes the buttonId extra, returns the intent with RESULT_OK and closes. The theme is chosen
 * from preferences before the layout is inflated, so the pale theme and the custombuttons style
 * both apply to the buttons.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class EditorDialog extends Activity {
	private boolean debugMode;
	SharedPreferences prefs;
	private int customButtonStyle;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("UsePaleTheme", false))
			this.setTheme(R.style.LightThemeSelector);
		debugMode = prefs.getBoolean("Debug", false);
		// custombuttons is stored as a string and parsed here, so a non-numeric value throws
		// NumberFormatException, and 0 or any value outside 1 to 6 keeps the current theme.
		customButtonStyle = Integer.valueOf(prefs.getString("custombuttons",
				"0"));
		// Values 1, 3 and 6 pick CustomButton; 2, 4 and 5 pick CustomButtonSmall.
		switch (customButtonStyle) {
		case 6:
			this.setTheme(R.style.CustomButton);
			break;
		case 5:
			this.setTheme(R.style.CustomButtonSmall);
			break;
		case 4:
			this.setTheme(R.style.CustomButtonSmall);
			break;
		case 3:
			this.setTheme(R.style.CustomButton);
			break;
		case 2:
			this.setTheme(R.style.CustomButtonSmall);
			break;
		case 1:
			this.setTheme(R.style.CustomButton);
			break;
		}
		this.setContentView(R.layout.editordialog);

		Button moveup = (Button) this.findViewById(R.id.moveup);
		moveup.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reuses the incoming intent as the result, so the caller gets back every extra it
				// sent plus command; buttonId becomes 0 if the caller did not supply it.
				Intent intent = getIntent();
				Bundle extras = intent.getExtras();
				int buttonId = extras.getInt("buttonId");
				intent.putExtra("command", 1);
				intent.putExtra("buttonId", buttonId);

				setResult(RESULT_OK, intent);
				finish();
			}
		});
		Button movedown = (Button) this.findViewById(R.id.movedown);
		movedown.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				Bundle extras = intent.getExtras();
				int buttonId = extras.getInt("buttonId");
				intent.putExtra("command", 6);
				intent.putExtra("buttonId", buttonId);

				setResult(RESULT_OK, intent);
				finish();
			}
		});
		Button movetop = (Button) this.findViewById(R.id.movetop);
		movetop.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				Bundle extras = intent.getExtras();
				int buttonId = extras.getInt("buttonId");
				// Command codes used here are 3 for movetop, 2 for movebottom, 4 for play and 5
				// for delete.
				intent.putExtra("command", 3);
				intent.putExtra("buttonId", buttonId);

				setResult(RESULT_OK, intent);
				finish();
			}
		});
		Button movebottom = (Button) this.findViewById(R.id.movebottom);
		movebottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				Bundle extras = intent.getExtras();
				int buttonId = extras.getInt("buttonId");
				intent.putExtra("command", 2);
				intent.putExtra("buttonId", buttonId);

				setResult(RESULT_OK, intent);
				finish();
			}
		});
		Button play = (Button) this.findViewById(R.id.play);
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				Bundle extras = intent.getExtras();
				int buttonId = extras.getInt("buttonId");
				intent.putExtra("command", 4);
				intent.putExtra("buttonId", buttonId);

				setResult(RESULT_OK, intent);
				finish();
			}
		});
		Button delete = (Button) this.findViewById(R.id.delete);
		delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				Bundle extras = intent.getExtras();
				int buttonId = extras.getInt("buttonId");
				intent.putExtra("command", 5);
				intent.putExtra("buttonId", buttonId);

				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
}
