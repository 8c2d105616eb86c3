/*
 * First screen of the basic setup wizard. It applies the pale theme if the user chose it, then
 * offers two buttons: Next starts the second basic step on top of this screen, and Previous
 * finishes this screen.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class RMCSetupWizard extends Activity {

    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // setTheme must run before setContentView, or the layout is inflated with the default
        // theme.
        if (preferences.getBoolean("UsePaleTheme", false)) {
            setTheme(R.style.LightThemeSelector);
        }
        setContentView(R.layout.setupwizard);
        Button nextButton = (Button) findViewById(R.id.Next);
        nextButton.setBackgroundResource(R.drawable.next);
        nextButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(RMCSetupWizard.this, RMCSetupWizard2.class);
                RMCSetupWizard.this.startActivity(intent);
            }
        });
        Button prevButton = (Button) findViewById(R.id.Previous);
        prevButton.setBackgroundResource(R.drawable.prev);
        prevButton.setOnClickListener(new View.OnClickListener() {

            // Finishing returns to the activity below this one in the back stack.
            public void onClick(View v) {
                RMCSetupWizard.this.finish();
            }
        });
    }
}
