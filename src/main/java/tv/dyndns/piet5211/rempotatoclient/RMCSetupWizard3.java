/*
 * Final setup wizard step. One checkbox stores the UseFixedMediaPlayer preference each time it is
 * clicked. Next marks the wizard as done and returns to the main RemPotatoClient screen, and
 * Previous closes this step. The checkbox and Next both commit their own preference changes, so
 * nothing is left pending when the screen goes away.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

public class RMCSetupWizard3 extends Activity {
	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (preferences.getBoolean("UsePaleTheme", false)) {
            setTheme(R.style.LightThemeSelector);
        }

        setContentView(R.layout.setupwizard3);
   
        
        final CheckBox thunderBoltBox = (CheckBox) findViewById(R.id.Thunderbolt);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // If the preference is unset, the box starts unchecked.
        thunderBoltBox.setChecked(preferences.getBoolean("UseFixedMediaPlayer", false));
     
        thunderBoltBox.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(RMCSetupWizard3.this).edit();
	        		// Written and committed on each click, so the stored value always follows the
	        		// box.
	        		preferencesEditor.putBoolean("UseFixedMediaPlayer", thunderBoltBox.isChecked());
	        		
        		preferencesEditor.commit();
        	}
        });


        final Button nextButton = (Button) findViewById(R.id.Next);
        nextButton.setBackgroundResource(R.drawable.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		
        		SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(RMCSetupWizard3.this).edit();
        		// Clearing WizardHasNotBeenRun is committed before the main screen starts, so the
        		// flag is already false on disk when that screen opens.
        		preferencesEditor.putBoolean("WizardHasNotBeenRun", false);
        		preferencesEditor.commit();
        		
	            Intent intent = new Intent(getBaseContext(), RemPotatoClient.class);
	            // With FLAG_ACTIVITY_CLEAR_TOP, an existing RemPotatoClient in this task has every
	            // activity above it finished, including the wizard steps, so they do not stay on
	            // the back stack.
	            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            RMCSetupWizard3.this.startActivity(intent);
        	}
        });
        
        
        final Button previousButton = (Button) findViewById(R.id.Previous);
        previousButton.setBackgroundResource(R.drawable.prev);
        previousButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		// Returns to the previous wizard step without changing the checkbox preference,
        		// which was already committed.
        		finish();

        	}
        });
        
	}
}
