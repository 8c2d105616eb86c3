/*
 * Shows one static step of the advanced setup wizard and links it to its neighbours. Next starts
 * the fourth advanced step on top of this one. Previous finishes this activity, so the back stack
 * returns to the screen that launched it. The pale theme preference is read when the activity is
 * created.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class RMCSetupAdvancedWizard3 extends Activity {

    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The theme has to be set before setContentView, because views inflated afterwards keep
        // whatever theme was active then.
        if (preferences.getBoolean("UsePaleTheme", false)) {
            setTheme(R.style.LightThemeSelector);
        }
        setContentView(R.layout.setupadvancedwizard3);
        Button nextButton = (Button) findViewById(R.id.Next);
        nextButton.setBackgroundResource(R.drawable.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(RMCSetupAdvancedWizard3.this, RMCSetupAdvancedWizard4.class);
                RMCSetupAdvancedWizard3.this.startActivity(intent);
            }
        });
        Button prevButton = (Button) findViewById(R.id.Previous);
        prevButton.setBackgroundResource(R.drawable.prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RMCSetupAdvancedWizard3.this.finish();
            }
        });
    }
}
