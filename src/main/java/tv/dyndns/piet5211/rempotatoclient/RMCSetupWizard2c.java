/*
 * Basic wizard step that takes a server address and port, tests them, and saves a profile once a
 * test succeeds. The fields are prefilled from the URL and Port preferences. Next stays hidden
 * until a test passes. Even then it rechecks testPassed, because a later failed test clears the
 * flag without hiding the button.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class RMCSetupWizard2c extends Activity {

    private SharedPreferences preferences;
    private boolean testPassed = false;
    private String lastResult = "";

    private void saveServer(String ip, String port){
        ProfileDatabase db = ProfileDatabase.getInstance(this);
        db.deselectProfile();
        db.addProfile(new ConnectionProfile("Server", ip, port, false, "", "", true));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("UsePaleTheme", false)) {
            setTheme(R.style.LightThemeSelector);
        }
        setContentView(R.layout.setupwizard2c);
        final EditText ipField = (EditText) findViewById(R.id.IP);
        final EditText portField = (EditText) findViewById(R.id.Port);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        ipField.setText(preferences.getString("URL", "http://").trim());
        portField.setText(preferences.getString("Port", "9080").trim());
        final Button nextButton = (Button) findViewById(R.id.Next);
        nextButton.setVisibility(View.GONE);
        nextButton.setBackgroundResource(R.drawable.next);
        nextButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // This dialog also appears when a retest failed after an earlier pass. Yes
                // continues to the next step anyway; No has an empty handler and just dismisses
                // the dialog.
                if(testPassed){
                    Intent intent = new Intent(RMCSetupWizard2c.this, RMCSetupWizard2d.class);
                    RMCSetupWizard2c.this.startActivity(intent);
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(RMCSetupWizard2c.this);
        builder.setMessage(getResources().getString(R.string.NoSuccess))
               .setCancelable(true)
               .setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(RMCSetupWizard2c.this, RMCSetupWizard2d.class);
                RMCSetupWizard2c.this.startActivity(intent);
           }
        })
        .setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
           public void onClick(DialogInterface dialog, int id) {
           }
        });
        AlertDialog alert = builder.create();
        alert.show();
                }
            }
        });
        Button testButton = (Button) findViewById(R.id.Test);
        testButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String hostAndPort = ipField.getText().toString() + ":" + portField.getText();
                String url;
                if(ipField.getText().toString().length() > 6 && ipField.getText().toString().substring(0, 7).toLowerCase().equals("http://")){
                    url = hostAndPort.toLowerCase();
                }else{
                    url = "http://" + hostAndPort.toLowerCase();
                }
                new ServerCheckTask().checkAvailable(RMCSetupWizard2c.this, url, new ServerCheckTask.Result() {
                    public void checked(String info) {
                        // Only the exact RPready text counts as success; saving the profile and
                        // revealing Next both happen only then.
                        testPassed = info.equals(getResources().getString(R.string.RPready));
                        if (testPassed){
                            saveServer(ipField.getText().toString(), portField.getText().toString());
                            nextButton.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        });
        Button prevButton = (Button) findViewById(R.id.Previous);
        prevButton.setBackgroundResource(R.drawable.prev);
        prevButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                RMCSetupWizard2c.this.finish();
            }
        });
    }
}
