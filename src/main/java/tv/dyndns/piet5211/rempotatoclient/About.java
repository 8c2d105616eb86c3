/*
 * Shows an about screen: it appends the stored "version" preference to a text view and opens
 * ShowVersions from a changelog button. The options menu adds the cast manager's media-route
 * button when a boolean preference is set. Otherwise it adds a route icon that opens InApps.
 * onResume raises the cast manager's UI counter and onPause lowers it, so the count tracks whether
 * the screen is visible.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class About extends ActionBarActivity {
	SharedPreferences prefs;
	
	private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		castManager = RemPotatoClient.getCastManager(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// With the flag off, which is the default, the activity keeps its current theme.
		if (prefs.getBoolean("UsePaleTheme", false)) {
			setTheme(R.style.LightThemeSelector);
		}
				setContentView(R.layout.aboutrmc);
		// If no version was ever stored, the label shows its layout text followed by " :
		// undefined".
		String version = prefs.getString("version", "undefined");
		TextView tv = (TextView) findViewById(R.id.TextView01);
		
		tv.setText(tv.getText() + " : " + version);
		Button changelog = (Button) findViewById(R.id.changelog);
		changelog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(About.this, ShowVersions.class);
				startActivity(intent);		
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    getMenuInflater().inflate(R.menu.about_menu, menu);
	   
	    // The key is matched exactly as written, spaces included. When no such value is stored,
	    // the default false selects the fallback item below.
	    if (prefs.getBoolean(" Betaa1dVoorCast   ", false)) {
		   castManager.addMediaRouterButton(menu, // Menu menu
					R.id.media_route_menu_item // int menuResourceId
			);
	    }
	    else {
	    			// The item reuses the menu resource id as its item id and has an empty title,
	    			// so only its icon is shown.
	    			MenuItem mediaRouteMenuItem = menu.add(Menu.NONE, R.menu.about_menu, 0, "");
	
		    		if(prefs.getBoolean("UsePaleTheme", false))
		    		mediaRouteMenuItem.setIcon(R.drawable.ic_media_route_disabled_holo_light);
		    		else
			    	mediaRouteMenuItem.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
		        mediaRouteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		         mediaRouteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		             @Override
		             public boolean onMenuItemClick(MenuItem item) {
		                 Intent intent = new Intent(About.this, InApps.class);
		                 startActivity(intent);
		                 return true;
		             }
		         });
		   
	      }
	    
	    return true;
	}
	@Override
    protected void onPause() {
        super.onPause();
        // Paired with incrementUiCounter in onResume, so each visible period adds one count and
        // then removes it.
        castManager.decrementUiCounter();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The manager is fetched again on each resume before incrementUiCounter() is called, instead of reusing the
        // reference from onCreate.
        castManager= RemPotatoClient.getCastManager(this);
       
        castManager.incrementUiCounter();
    }
}
