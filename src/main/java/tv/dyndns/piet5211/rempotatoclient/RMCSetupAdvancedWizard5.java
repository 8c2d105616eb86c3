/*
 * Final step of the advanced wizard. A checkbox toggles the UseCustomRates preference and shows an
 * explanation while it is on. Next marks the wizard as run and returns to the main client screen;
 * Previous finishes this step.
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
import android.widget.TextView;

public class RMCSetupAdvancedWizard5 extends Activity {

    private SharedPreferences preferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("UsePaleTheme", false)) {
            setTheme(R.style.LightThemeSelector);
        }
        setContentView(R.layout.setupadvancedwizard5);
        final CheckBox customRatesBox = (CheckBox) findViewById(R.id.customrates);
        final TextView explainView = (TextView) findViewById(R.id.Explainc);

        // The box and the explanation start from the stored preference, which is false if it was
        // never set.
        customRatesBox.setChecked(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("UseCustomRates", false));
        if (customRatesBox.isChecked()){
            explainView.setVisibility(View.VISIBLE);
        }else{
            explainView.setVisibility(View.GONE);
        }
        customRatesBox.setOnClickListener(new View.OnClickListener() {
            
            public void onClick(View v) {
                // Edits go through one editor and are committed together, so the flag and any
                // quality change are saved at once.
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(RMCSetupAdvancedWizard5.this);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("UseCustomRates", customRatesBox.isChecked());                
                // Turning custom rates off caps qualityPref at 5. The value is stored as a string,
                // so it is parsed to compare: "7" becomes "5", "3" stays "3", and "1" is used when
                // the key is absent.
                if (!customRatesBox.isChecked()){
                   String quality = pref.getString("qualityPref", "1");
                   if (Integer.parseInt(quality) > 5) {
                       quality = "5";
                   }
                   editor.putString("qualityPref", quality);                   
                }                
                editor.commit();
                if (customRatesBox.isChecked()) {
                    explainView.setVisibility(View.VISIBLE);
                } else {
                    explainView.setVisibility(View.GONE);
                }
            }
        });
        Button nextButton = (Button) findViewById(R.id.Next);
        nextButton.setBackgroundResource(R.drawable.next);
        nextButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Clearing WizardHasNotBeenRun is committed before the main screen starts. With
                // FLAG_ACTIVITY_CLEAR_TOP, if RemPotatoClient is already in the task, the
                // activities above it, including these wizard steps, are closed.
                PreferenceManager.getDefaultSharedPreferences(RMCSetupAdvancedWizard5.this).edit().putBoolean("WizardHasNotBeenRun", false).commit();
                Intent intent = new Intent(RMCSetupAdvancedWizard5.this.getBaseContext(), RemPotatoClient.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                RMCSetupAdvancedWizard5.this.startActivity(intent);
            }
        });
        Button prevButton = (Button) findViewById(R.id.Previous);
        prevButton.setBackgroundResource(R.drawable.prev);
        prevButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                RMCSetupAdvancedWizard5.this.finish();
            }
        });
    }
}
