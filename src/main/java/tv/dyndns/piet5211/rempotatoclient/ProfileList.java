/*
 * Lists the stored connection profiles in a single-choice list. The user can select, add, edit or
 * delete a profile, and can then return to the caller with a connect flag. Profiles come from the
 * ProfileDatabase instance and are cached in the profiles field, which is reloaded after each
 * store change before refreshList rebuilds the adapter. Editing goes through the default shared
 * preferences: editProfile copies a profile into the *Profile keys and launches ProfilePreferences
 * with request code 1, and onActivityResult reads those keys back into the profile at
 * selectedPosition. When the store is empty at creation, two profiles are imported from the older
 * per-server preference keys.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;

public class ProfileList extends ListActivity {
	
	private ListView listView;
	private ProfileDatabase profileStore;
	/**
	 * Cached copy of the store's profiles, which list positions index into, so it must be reloaded
	 * whenever the store changes and before refreshList runs.
	 */
	private ArrayList<ConnectionProfile> profiles;
	private boolean debug;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
	/**
	 * Index of the profile handed to the editor, so onActivityResult knows which entry to write
	 * back; editProfile sets it just before the child activity starts.
	 */
	private int selectedPosition=0;
	private int themeStyle;
	
	/**
	 * Builds the adapter from profile names in list order and checks the row whose profile is
	 * marked selected. With none marked, the first row is checked, and with several marked the
	 * last one wins; for example, flags false, true, false check row 1.
	 */
	private void refreshList() {
		ArrayList<String> names = new ArrayList<String>();
		int selected=0;
        int i=0;
        for (ConnectionProfile profile : profiles) {
			names.add(profile.getProfile());
			if (profile.isSelected()) {
				selected=i;
			}
			i++;
		}
     
        listView.setAdapter(new ArrayAdapter<String>(this,
    			android.R.layout.simple_list_item_single_choice, names));
        listView.setItemChecked(selected, true);
	}
	
	/**
	 * Reloads the list from the store before indexing so a profile just added is present; commit
	 * writes synchronously, so the editor sees the values when it opens.
	 */
	private void editProfile(int selected) {
		profiles=profileStore.getProfiles();
		prefsEditor.putString("ServerNameProfile", profiles.get(selected).getProfile());
	    prefsEditor.putString("URLProfile", profiles.get(selected).getHost());
		prefsEditor.putString("PortProfile", profiles.get(selected).getPort());
		prefsEditor.putBoolean("LoginAuthenticationProfile", profiles.get(selected).isLoginEnabled());
		prefsEditor.putString("UsernameProfile", profiles.get(selected).getUser());
		prefsEditor.putString("PasswordProfile", profiles.get(selected).getPass());
	    prefsEditor.commit();
	    Intent settingsActivity = new Intent(getBaseContext(),ProfilePreferences.class);
	    selectedPosition=selected;
		// Request code 1 is the only one onActivityResult handles.
		startActivityForResult(settingsActivity,1);
	}
	
	@Override
	protected void onActivityResult(int requestCode,
			int resultCode, Intent data) {
		// See which child activity is calling us back.
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 1:
		        switch (resultCode) {
		        case Activity.RESULT_OK:
		        // Both results are handled alike because the preference screen saves edits as they
		        // are made, and leaving it with Back reports RESULT_CANCELED.
		        case Activity.RESULT_CANCELED:
		        	// Host and port are trimmed to drop stray whitespace typed into the editor;
		        	// the defaults match those used for the legacy import in onCreate.
		        	String servername=prefs.getString("ServerNameProfile","First Server");
					String host=prefs.getString("URLProfile","Nothing has been entered").trim();
					String port=prefs.getString("PortProfile","0").trim();
					boolean LoginAuthenticationEnabled=prefs.getBoolean("LoginAuthenticationProfile", false);
					String username=prefs.getString("UsernameProfile", "none");
					String password=prefs.getString("PasswordProfile", "none");
					profiles.get(selectedPosition).setProfile(servername);
					profiles.get(selectedPosition).setHost(host);
					profiles.get(selectedPosition).setPort(port);
					profiles.get(selectedPosition).setLoginEnabled(LoginAuthenticationEnabled);
					profiles.get(selectedPosition).setUser(username);
					profiles.get(selectedPosition).setPass(password);
					profileStore.updateProfile(profiles.get(selectedPosition));
					profiles=profileStore.getProfiles();
					refreshList();
		        }
		        break;
			default:
		}
	}
	
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// Themes are set before super.onCreate and setContentView, because a theme set after the
    	// views are inflated does not restyle them. A custom button style is set after the pale
    	// theme and so replaces it when both apply.
    	prefs=PreferenceManager.getDefaultSharedPreferences(this);
        if (prefs.getBoolean("UsePaleTheme", false)) {
        	this.setTheme(R.style.LightThemeSelector);

        }
        prefsEditor = prefs.edit(); 
        debug=(prefs.getBoolean("Debug", false));
        // Throws NumberFormatException if the stored value is not an integer. Values 1 and 3 pick
        // the normal custom button style, 2, 4 and 5 pick the small one, and any other value
        // leaves the theme unchanged.
        themeStyle=Integer.valueOf(prefs.getString("custombuttons", "0"));
    	switch (themeStyle) {
    		case 1:
    		case 3:
    			this.setTheme(R.style.CustomButton);
    			break;
    		case 2:
    		case 4:
    		case 5:
    			this.setTheme(R.style.CustomButtonSmall);
    			break;
    		default:
    			break;
    	}
    	
        getIntent().getExtras(); 
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profilelist);
        
        profileStore=ProfileDatabase.getInstance(this);
        profiles=profileStore.getProfiles();
        
        
        final Button add=(Button) findViewById(R.id.add);
        add.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Clears the current selection, then adds a blank profile flagged selected with
        		// port 9080 and opens the editor on the first entry of the reloaded list.
        		profileStore.deselectProfile();
        		ConnectionProfile newProfile=new ConnectionProfile("","","9080",false,"","",true);
    			profileStore.addProfile(newProfile);
    			editProfile(0);
        	}
        });
        
        final Button connect=(Button) findViewById(R.id.connect);
        connect.setOnClickListener(new View.OnClickListener() {
        	public void onClick(View v) {
        		// Returns the intent this activity was started with, tagged connect=true, so the
        		// caller can tell a connect request from a plain back press.
        		Intent intent =getIntent();
        		intent.putExtra("connect", true);
        		setResult(Activity.RESULT_OK,intent);
        		finish();
        	}
        });

        
        // Seeds the store from the older two-server settings. The "server" preference decides
        // which import is selected: 0 selects the first and 1 the second, and any other value
        // selects neither.
        if (profiles.isEmpty()) {
        	int server=Integer.valueOf(prefs.getString("server", "0"));
        	ConnectionProfile imported=new ConnectionProfile(prefs.getString("FirstServerName","First Server"),
        			prefs.getString("URL","Nothing has been entered").trim(),
        			prefs.getString("Port","0").trim(),
        			prefs.getBoolean("LoginAuthentication", false),
        			prefs.getString("Username", "none"),
        			prefs.getString("Password", "none"),
        			(server==0));
			profileStore.addProfile(imported);
			imported=new ConnectionProfile(prefs.getString("SecondServerName","Second Server"),
        			prefs.getString("URL2","Nothing has been entered").trim(),
        			prefs.getString("Port2","0").trim(),
        			prefs.getBoolean("LoginAuthentication2", false),
        			prefs.getString("Username2", "none"),
        			prefs.getString("Password2", "none"),
        			(server==1));
			profileStore.addProfile(imported);
            profiles=profileStore.getProfiles();
        }
        

		listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			  // A long press offers Delete and Edit for the pressed profile; returning true
			  // consumes the event so it is not also handled as a selecting click.
			  public boolean onItemLongClick(AdapterView<?> adapter, View v, final int position, long id) {
				  if (debug)
		        	Log.i("ProfileList", "selcted:"+position);
				  getListView().getAdapter().getItem(position);
				  final ConnectionProfile profile = profiles.get(position);
				  AlertDialog.Builder builder = new AlertDialog.Builder(ProfileList.this);
				    builder.setMessage(profile.getProfile())
				           .setCancelable(true)
				           .setPositiveButton(getResources().getString(R.string.Delete), new DialogInterface.OnClickListener() {
				               public void onClick(DialogInterface dialog, int id) {
				            	   // Deletion needs a second confirmation that names the profile;
				            	   // the No button only dismisses the dialog.
				            	   AlertDialog.Builder confirmation = new AlertDialog.Builder(ProfileList.this);
				            	   confirmation.setMessage(getResources().getString(R.string.sureDelete)+" "+profile.getProfile())
				            	   	.setCancelable(true)
				            	   	.setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
										
										@Override
										public void onClick(DialogInterface dialog, int which) {
											profileStore.deleteProfile(profile);
											// Reloading before refreshing keeps list positions in
											// step with the store after the removal.
											profiles=profileStore.getProfiles();
											refreshList();
										}
									}).setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
				                   			public void onClick(DialogInterface dialog, int id) {
				                   			}
				            	   		});
				            	   confirmation.show();
				           }
				    }).setNegativeButton(getResources().getString(R.string.Edit), new DialogInterface.OnClickListener() {
				           public void onClick(DialogInterface dialog, int id) {
				               editProfile(position);
				           }
				       });
				    builder.show();
	        	
	        	return true;
			  }
			});

        refreshList();
        
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	
        if (debug)
        	Log.i("ProfileList", "selcted:"+position);
        getListView().getAdapter().getItem(position);
        // Clears the stored selection, then persists the clicked profile as selected; in
        // single-choice mode the ListView moves its own check mark, so no refreshList is needed.
        profileStore.deselectProfile();
        ConnectionProfile profile = profiles.get(position);
        profile.setSelected(true);
        profileStore.updateProfile(profile);
    }

}
