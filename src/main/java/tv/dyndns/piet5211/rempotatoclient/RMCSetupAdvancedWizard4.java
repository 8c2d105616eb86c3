/*
 * Lets the user enter a host and port for two server profiles, test each one, choose which one is
 * selected, and copy login settings from the first profile to the second. onCreate makes sure the
 * profile database holds at least two profiles, loads them into servers and wires every widget to
 * that list. A test saves a profile only when the server check answers with the ready string, and
 * the two flags it sets decide what Next does. Selection and login changes stay on the in-memory
 * profiles until updateProfile writes one of them.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

public class RMCSetupAdvancedWizard4 extends Activity {

    private SharedPreferences preferences;
    /**
     * Holds the result of the latest test of the first address; a failed retest sets it back to
     * false. Next reads it to decide whether to warn.
     */
    private boolean server1Ok = false;
    private boolean server2Ok = false;
    /**
     * Profiles loaded from the database. onCreate guarantees that indexes 0 and 1 exist, and all
     * listeners below index them directly.
     */
    private ArrayList<ConnectionProfile> servers;

    private void updateFirstServer(String ip, String port){
        ProfileDatabase db = ProfileDatabase.getInstance(this);
        ConnectionProfile cur = servers.get(0);
        cur.setHost(ip);
        cur.setPort(port);
        db.updateProfile(cur);
    }

    /**
     * Same as updateFirstServer but for the profile at index 1; called after a successful test of
     * the second address.
     */
    private void updateSecondServer(String ip, String port){
        ProfileDatabase db = ProfileDatabase.getInstance(this);
        ConnectionProfile cur = servers.get(1);
        cur.setHost(ip);
        cur.setPort(port);
        db.updateProfile(cur);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        if (preferences.getBoolean("UsePaleTheme", false)) {
            setTheme(R.style.LightThemeSelector);
        }
        setContentView(R.layout.setupadvancedwizard4);

        final RadioButton server1Radio = (RadioButton) findViewById(R.id.address1b);
        final RadioButton server2Radio = (RadioButton) findViewById(R.id.address2b);
        final EditText address1 = (EditText) findViewById(R.id.address1);
        final EditText port1 = (EditText) findViewById(R.id.port1);
        final EditText address2 = (EditText) findViewById(R.id.address2);
        final EditText port2 = (EditText) findViewById(R.id.port2);
        final CheckBox securityBox = (CheckBox) findViewById(R.id.cb);
        // The copy box starts unchecked on every creation; its listener hides it after one use.
        securityBox.setChecked(false);
        final TextView securityLabel = (TextView) findViewById(R.id.usesec);
        final TextView usernameView = (TextView) findViewById(R.id.username);
        final TextView passwordView = (TextView) findViewById(R.id.pwd);

        final ProfileDatabase db = ProfileDatabase.getInstance(this);
        servers = db.getProfiles();
        // servers is not reloaded between the two checks. An empty database therefore gets both
        // default profiles, and a database with one profile gets only Srvr2. The list is reloaded
        // afterwards so it includes the new rows.
        if(servers.size() <= 0)
            db.addProfile(new ConnectionProfile("Srvr1", "", "9080", false, "", "", true));
        if(servers.size() <= 1)
            db.addProfile(new ConnectionProfile("Srvr2", "", "9080", false, "", "", false));
        servers = db.getProfiles();
        // The initial login view follows the second profile; the credentials are filled in even
        // when their views are hidden.
        if (servers.get(1).isLoginEnabled()) {
            securityLabel.setText("using security");
            usernameView.setVisibility(View.VISIBLE);
            passwordView.setVisibility(View.VISIBLE);
        } else {
            securityLabel.setText("not using security");
            usernameView.setVisibility(View.GONE);
            passwordView.setVisibility(View.GONE);
        }
        usernameView.setText(servers.get(1).getUser());
        passwordView.setText(servers.get(1).getPass());
        securityBox.setOnClickListener(new View.OnClickListener() {

            // Copies the first profile's login setting and credentials onto the second, then hides
            // the box so the copy runs once per screen. The change stays on the in-memory profile
            // and is written when a later successful test saves profile 1 or its radio is tapped.
            public void onClick(View view) {
                securityBox.setVisibility(View.GONE);
                if (servers.get(0).isLoginEnabled()) {
                    securityLabel.setText("using security");
                    usernameView.setVisibility(View.VISIBLE);
                    passwordView.setVisibility(View.VISIBLE);
                } else {
                    securityLabel.setText("not using security");
                    usernameView.setVisibility(View.GONE);
                    passwordView.setVisibility(View.GONE);
                }
                usernameView.setText(servers.get(0).getUser());
                passwordView.setText(servers.get(0).getPass());
                servers.get(1).setLoginEnabled(servers.get(0).isLoginEnabled());
                servers.get(1).setUser(usernameView.getText().toString());
                servers.get(1).setPass(passwordView.getText().toString());
            }
        });
        // The radios start from the stored selection flags of the two profiles.
        server1Radio.setChecked(servers.get(0).isSelected());
        server2Radio.setChecked(servers.get(1).isSelected());
        server1Radio.setOnClickListener(new View.OnClickListener() {

            // Clears the stored selection and then marks profile 0 (only) and stores it. The radios
            // are not in one group, so the other one is unchecked by hand.
            public void onClick(View view) {
                db.deselectProfile();
                server2Radio.setChecked(false);
                servers.get(0).setSelected(true);
                servers.get(1).setSelected(false);
                db.updateProfile(servers.get(0));
            }
        });
        server2Radio.setOnClickListener(new View.OnClickListener() {

            // Mirrors the first radio: clears the stored selection, unchecks the other radio by
            // hand and stores profile 1 as selected.
            public void onClick(View view) {
                db.deselectProfile();
                server1Radio.setChecked(false);
                servers.get(1).setSelected(true);
                servers.get(0).setSelected(false);
                db.updateProfile(servers.get(1));
            }
        });
        // Host and port are trimmed for display; the default profiles added above show an empty
        // host and port 9080.
        address1.setText(servers.get(0).getHost().trim());
        port1.setText(servers.get(0).getPort().trim());
        address2.setText(servers.get(1).getHost().trim());
        port2.setText(servers.get(1).getPort().trim());

        Button testButton = (Button) findViewById(R.id.Test);
        testButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String hostAndPort = address1.getText().toString() + ":" + port1.getText();
                String url;
                if (address1.getText().toString().length() > 6 && address1.getText().toString().substring(0, 7).toLowerCase().equals("http://")) {
                    url = hostAndPort.toLowerCase();
                } else {
                    url = "http://" + hostAndPort.toLowerCase();
                }
                new ServerCheckTask().checkAvailable(RMCSetupAdvancedWizard4.this, url, new ServerCheckTask.Result() {
                    // The server counts as reachable only if the reported text equals the RPready
                    // string. Any other text clears server1Ok and leaves the stored profile
                    // unchanged.
                    public void checked(String info) {
                        server1Ok = info.equals(getResources().getString(R.string.RPready));
                        if(server1Ok){
                            updateFirstServer(address1.getText().toString(), port1.getText().toString());
                        }
                    }
                });
            }
        });
        Button testButton2 = (Button) findViewById(R.id.Test2);
        testButton2.setOnClickListener(new View.OnClickListener() {

            // Uses the same URL rules and save-on-success as the first Test button, applied to the
            // second address and server2Ok.
            public void onClick(View v) {
                String hostAndPort = address2.getText().toString() + ":" + port2.getText();
                String url;
                if (address2.getText().toString().length() > 6 && address2.getText().toString().substring(0, 7).toLowerCase().equals("http://")) {
                    url = hostAndPort.toLowerCase();
                } else {
                    url = "http://" + hostAndPort.toLowerCase();
                }
                new ServerCheckTask().checkAvailable(RMCSetupAdvancedWizard4.this, url, new ServerCheckTask.Result() {
                    public void checked(String info) {
                        server2Ok = info.equals(getResources().getString(R.string.RPready));
                        if(server2Ok){
                            updateSecondServer(address2.getText().toString(), port2.getText().toString());
                        }
                    }
                });
            }
        });
        Button nextButton = (Button) findViewById(R.id.Next);
        nextButton.setBackgroundResource(R.drawable.next);
        nextButton.setOnClickListener(new View.OnClickListener() {

            // When both tests have passed, Next goes straight to the last advanced step. Otherwise
            // the same NoSuccess dialog appears whether one or both tests failed. Yes continues
            // anyway, and No, whose handler is empty, just closes the dialog and stays on this
            // screen.
            public void onClick(View v) {
                if (server1Ok) {
                    if (server2Ok){
                        Intent intent = new Intent(RMCSetupAdvancedWizard4.this, RMCSetupAdvancedWizard5.class);
                        RMCSetupAdvancedWizard4.this.startActivity(intent);
                    }else{
                        AlertDialog.Builder builder = new AlertDialog.Builder(RMCSetupAdvancedWizard4.this);
                        builder.setMessage(getResources().getString(R.string.NoSuccess))
                                .setCancelable(true)
                                .setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent = new Intent(RMCSetupAdvancedWizard4.this, RMCSetupAdvancedWizard5.class);
                                        RMCSetupAdvancedWizard4.this.startActivity(intent);
                                    }
                                })
                                .setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });
                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(RMCSetupAdvancedWizard4.this);
                    builder.setMessage(getResources().getString(R.string.NoSuccess))
                            .setCancelable(true)
                            .setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog, int id) {
                                    Intent intent = new Intent(RMCSetupAdvancedWizard4.this, RMCSetupAdvancedWizard5.class);
                                    RMCSetupAdvancedWizard4.this.startActivity(intent);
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
        Button prevButton = (Button) findViewById(R.id.Previous);
        prevButton.setBackgroundResource(R.drawable.prev);
        prevButton.setOnClickListener(new View.OnClickListener() {
            // Finishing does not undo profiles already written by tests or radio taps.
            public void onClick(View v) {
                RMCSetupAdvancedWizard4.this.finish();
            }
        });
    }
}
