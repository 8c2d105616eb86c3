/*
 * Second basic wizard screen, with no inputs. It only styles and wires two buttons: Next opens
 * step 2b, and Previous finishes this activity to go back one step.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;

public class RMCSetupWizard2 extends Activity {

    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The pale theme is applied before the layout is set, so that it affects the inflated
        // views.
        if (preferences.getBoolean("UsePaleTheme", false)) {
            setTheme(R.style.LightThemeSelector);
        }
        setContentView(R.layout.setupwizard2);
        // The arrow images are set from code as button backgrounds, as on every wizard screen.
        Button nextButton = (Button) findViewById(R.id.Next);
        nextButton.setBackgroundResource(R.drawable.next);
        nextButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent intent = new Intent(RMCSetupWizard2.this, RMCSetupWizard2b.class);
                RMCSetupWizard2.this.startActivity(intent);
            }
        });
        Button prevButton = (Button) findViewById(R.id.Previous);
        prevButton.setBackgroundResource(R.drawable.prev);
        prevButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                RMCSetupWizard2.this.finish();
            }
        });
    }
}
