/*
 * Setup wizard step where the user says whether the server needs a login and enters a username and
 * password. The checkbox and both fields start from values in the default shared preferences.
 * Ticking or unticking the box shows or hides the explanation and credential views and stores
 * LoginAuthentication at once. Next copies the typed credentials into the profile ProfileDatabase
 * reports as selected, but only while the box is ticked, then opens RMCSetupWizard3. Previous just
 * closes this step.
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
import android.widget.EditText;
import android.widget.TextView;

public class RMCSetupWizard2d extends Activity {

	/**
	 * Default shared preferences, read for the theme flag before the layout is inflated.
	 */
	private SharedPreferences preferences;

	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The pale theme has to be set before setContentView() so the inflated views pick it up.
        if (preferences.getBoolean("UsePaleTheme", false)) {
            setTheme(R.style.LightThemeSelector);
        }
        setContentView(R.layout.setupwizard2d);
   
        final CheckBox securityCheckBox = (CheckBox) findViewById(R.id.security);
        final TextView  explanationTextView = (TextView) findViewById(R.id.Explaind);

        final TextView usernameTextView = (TextView) findViewById(R.id.username2);
        final EditText  usernameEditText = (EditText) findViewById(R.id.username);
        final TextView passwordTextView = (TextView) findViewById(R.id.pwd2);
        final EditText passwordEditText = (EditText) findViewById(R.id.pwd);
        
        
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // With nothing stored, the step opens with login off and both fields empty.
        securityCheckBox.setChecked(preferences.getBoolean("LoginAuthentication", false));
        usernameEditText.setText(preferences.getString("Username", ""));
        passwordEditText.setText(preferences.getString("Password", ""));
        
        // Matches the views to the stored checkbox state. The checkbox listener below toggles the
        // same five views, so both places must list the same set or the screen will disagree with
        // itself after a click.
        if (!securityCheckBox.isChecked()) {
        	explanationTextView.setVisibility(View.GONE);
	        usernameTextView.setVisibility(View.GONE);
	        usernameEditText.setVisibility(View.GONE);
	        passwordTextView.setVisibility(View.GONE);
	        passwordEditText.setVisibility(View.GONE);

        } else {
        	explanationTextView.setVisibility(View.VISIBLE);
	        usernameTextView.setVisibility(View.VISIBLE);
	        usernameEditText.setVisibility(View.VISIBLE);
	        passwordTextView.setVisibility(View.VISIBLE);
	        passwordEditText.setVisibility(View.VISIBLE);
        }
        final Button nextButton = (Button) findViewById(R.id.Next);
        nextButton.setBackgroundResource(R.drawable.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(RMCSetupWizard2d.this).edit();
	        		preferencesEditor.putBoolean("LoginAuthentication", securityCheckBox.isChecked());

	        	// Only a ticked box touches the database: the selected profile gets login enabled
	        	// and the typed username and password, and updateProfile() writes it back. An
	        	// unticked box leaves the profile exactly as it was.
	        	if (securityCheckBox.isChecked()) {
	        		ProfileDatabase db = ProfileDatabase.getInstance(RMCSetupWizard2d.this);
					ConnectionProfile profile = db.getSelectedProfile();
					profile.setLoginEnabled(true);
					profile.setUser(usernameEditText.getText().toString());
					profile.setPass(passwordEditText.getText().toString());
					db.updateProfile(profile);

		        }
	            // The next step opens on top of this one, so its Previous button, which calls
	            // finish(), comes back here.
	            Intent intent = new Intent(RMCSetupWizard2d.this, RMCSetupWizard3.class);
	            startActivity(intent);
        	}
        });
        securityCheckBox.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(RMCSetupWizard2d.this).edit();
	        		// Every click stores the new state of the box, so the preference already
	        		// matches the box by the time Next is pressed.
	        		preferencesEditor.putBoolean("LoginAuthentication", securityCheckBox.isChecked());
	        		if (!securityCheckBox.isChecked()) {
	        			explanationTextView.setVisibility(View.GONE);
			        	usernameTextView.setVisibility(View.GONE);
				        usernameEditText.setVisibility(View.GONE);
				        passwordTextView.setVisibility(View.GONE);
				        passwordEditText.setVisibility(View.GONE);
	
	        		} else {
	        			explanationTextView.setVisibility(View.VISIBLE);
				        usernameTextView.setVisibility(View.VISIBLE);
				        usernameEditText.setVisibility(View.VISIBLE);
				        passwordTextView.setVisibility(View.VISIBLE);
				        passwordEditText.setVisibility(View.VISIBLE);
	        		}
	        	
	        	// commit() writes synchronously, so the value is on disk before the listener
	        	// returns.
	        	preferencesEditor.commit();
        	}
        });
        
        
        final Button previousButton = (Button) findViewById(R.id.Previous);
        previousButton.setBackgroundResource(R.drawable.prev);
        previousButton.setOnClickListener(new View.OnClickListener() {
        	@Override
            public void onClick(View v) {
        		// Leaves without saving the typed credentials; only the checkbox state was already
        		// committed by its own listener.
        		finish();

        	}
        });
        
	}
}
