/*
 * Lets the user choose between a saved all-songs list and a fresh query to the server. The cache
 * choice opens SongList at once. The requery choice starts a thread that downloads the all-songs
 * XML. Back on the UI thread, that response is written to allsongs.xml through PlaylistFile and
 * SongList is opened. Both paths pass the same url, token and "reponse" extras. The cast UI
 * counter goes up in onResume and down in onPause.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;

import tv.dyndns.piet5211.rempotatoclient.playlist.PlaylistFile;
import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;

public class AllSongsList extends ActionBarActivity {
	
	private boolean debugMode;
	private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;
	SharedPreferences prefs;
	private String baseUrl;
	private String token;	
	private ProgressDialog progressDialog;
	private Thread loader;
	private int buttonStyle;
	/**
	 * Each call creates a new thread and overwrites loader, so onDestroy interrupts only the most
	 * recent one.
	 */
	private void startLoading() {
		loader = new Thread(new Runnable() {

			@Override
			public void run() {
				Log.d("AllSongsList", "Thread run()");
				final String response=fetchSongs();
				publish(response);
				
			}
			// Runs on the loader thread. If the thread was interrupted, nothing is written and
			// SongList is not opened.
			private void publish(final String response) {
				if (!loader.isInterrupted())
					runOnUiThread(new Runnable() {
						
						
						
						@Override
						public void run() {
							openSongList(response);
									
						}
					});

			}});
			showProgress();
			loader.start();

	}
	
	protected void showProgress() {
		progressDialog = new ProgressDialog(AllSongsList.this);
		progressDialog.setMessage(getResources().getString(R.string.LoadingallSongs));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
		
	}
	/**
	 * Runs on the UI thread after the download: it dismisses the dialog, stores the response, then
	 * starts SongList.
	 */
	protected void openSongList(String response) {
		progressDialog.dismiss();
		Intent intent = new Intent(this, SongList.class);
		intent.putExtra("url", baseUrl);
		intent.putExtra("token", token);
		PlaylistFile playlistFile = new PlaylistFile("allsongs.xml");
		
		// The write completes before startActivity is called below.
		playlistFile.writeLine(false, true, AllSongsList.this, response);
		// This extra has the same key and value as in the cache path, so SongList gets identical
		// extras from both paths.
		intent.putExtra("reponse", "usefile");
		startActivity(intent);
		
	}
	protected String fetchSongs() {
		// The empty default is what a thrown exception returns. getOrNull can still yield null,
		// which the debug branch checks before logging the tail.
		String response = "";
		try {
			// The stored token takes precedence over the intent's and replaces the field, which
			// openSongList later passes on.
			token = prefs.getString("token", token);
			response = HttpRetriever.getOrNull(baseUrl + "/xml/music/songs/all/?token=" + token);
			if (debugMode) {
				Log.i("AllSongsList", "response:" + response);
				if (response != null)
					Log.i("AllSongsList", "responseend:" + response.substring(response.length() - 50));
			}
		} catch (Throwable t) {
			Log.e("Loadfeed", t.getMessage(), t);
		}
		return response;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("UsePaleTheme", false)) {
			setTheme(R.style.LightThemeSelector);
		}
		debugMode = prefs.getBoolean("Debug", false);
		// The same mapping as the other lists: 1, 3 and 6 select the full-size button theme, 2, 4
		// and 5 the small one, and anything else keeps the current theme.
		buttonStyle = Integer.valueOf(prefs.getString("custombuttons", "0"));
		switch (buttonStyle) {
			case 1:
			case 3:
			case 6:
				setTheme(R.style.CustomButton);
				break;
			case 2:
			case 4:
			case 5:
				setTheme(R.style.CustomButtonSmall);
				break;
			default:
				break;
		}
		Bundle extras = getIntent().getExtras();
		super.onCreate(savedInstanceState);
		castManager = RemPotatoClient.getCastManager(this);
		baseUrl = extras.getString("url");
		token = extras.getString("token");
		setContentView(R.layout.allsongslist);
		final RadioButton cache = (RadioButton) findViewById(R.id.cache);
		final RadioButton requery = (RadioButton) findViewById(R.id.requery);
	
		Button select = (Button) findViewById(R.id.select);
		select.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The two radio checks are independent. When neither button is checked, the select
				// button does nothing.
				if (cache.isChecked()) {
					Intent intent = new Intent(AllSongsList.this, SongList.class);
					intent.putExtra("url", baseUrl);
					intent.putExtra("token", token);
					intent.putExtra("reponse", "usefile");
					startActivity(intent);
				} 
				// Requery shows the progress dialog and opens SongList only after the download
				// returns.
				if (requery.isChecked()){
					startLoading();
				}
				
			}
		});
		
	
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    getMenuInflater().inflate(R.menu.about_menu, menu);
	   
	    if (prefs.getBoolean(" Betaa1dVoorCast   ", false)) {
		   castManager.addMediaRouterButton(menu, // Menu menu
					R.id.media_route_menu_item // int menuResourceId
			);
	    }
	    else {
	    			MenuItem mediaRouteMenuItem = menu.add(Menu.NONE, R.menu.about_menu, 0, "");
	
		    		if(prefs.getBoolean("UsePaleTheme", false))
		    		mediaRouteMenuItem.setIcon(R.drawable.ic_media_route_disabled_holo_light);
		    		else
			    	mediaRouteMenuItem.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
		        mediaRouteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		         mediaRouteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
		             @Override
		             public boolean onMenuItemClick(MenuItem item) {
		                 Intent intent = new Intent(AllSongsList.this, InApps.class);
		                 startActivity(intent);
		                 return true;
		             }
		         });
		   
	      }
	    
	    return true;
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The interrupt makes publish skip writing the file and starting SongList. It does not cut
		// short a download that is running.
		if (loader !=null) 
			loader.interrupt();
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
        castManager= RemPotatoClient.getCastManager(this);
        castManager.incrementUiCounter();
    }

}
