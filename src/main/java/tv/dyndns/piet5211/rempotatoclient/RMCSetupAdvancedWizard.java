/*
 * One screen of the advanced setup wizard. Next opens RMCSetupAdvancedWizard3 on top of it, and
 * Previous finishes it to return to the screen beneath.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class RMCSetupAdvancedWizard extends Activity {
	private SharedPreferences preferences;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// The pale theme is set before setContentView so the layout inflates with it.
		if (preferences.getBoolean("UsePaleTheme", false)) {
			this.setTheme(R.style.LightThemeSelector);
                 	}
		setContentView(R.layout.setupadvancedwizard );
		 Button nextButton = (Button) findViewById(R.id.Next);
		 	nextButton.setBackgroundResource(R.drawable.next);

	        nextButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	
	            	Intent intent = new Intent(RMCSetupAdvancedWizard.this,	RMCSetupAdvancedWizard3.class);
	            	startActivity(intent);

	            }
	        });
		 	Button prevButton = (Button) findViewById(R.id.Previous);
		 	prevButton.setBackgroundResource(R.drawable.prev);
	        prevButton.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// Finishing instead of starting an activity keeps the wizard's back stack from
	            	// growing when stepping backwards.
	            	RMCSetupAdvancedWizard.this.finish();
	            }
	        });
	}}
