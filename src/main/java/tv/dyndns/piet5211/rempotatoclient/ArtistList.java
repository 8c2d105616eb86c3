/*
 * Lists artists from the server's music framework feed. onCreate reads the url and token extras,
 * prefers a stored token, and starts ArtistFeedLoader. Its thread parses the artists and collects
 * their names into artistNames. On the UI thread it then builds the adapter, applies the current
 * search text and dismisses the progress dialog. filterWatcher filters that adapter once it
 * exists. The cast UI counter goes up in onResume and down in onPause.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.parsers.Artist;
import tv.dyndns.piet5211.rempotatoclient.parsers.ArtistParser;

public class ArtistList extends ActionBarActivity {
	SharedPreferences prefs;
	private ArtistAdapter adapter;
	private List<Artist> artists = new ArrayList<Artist>();
	/**
	 * Holds the strings handed to ArtistAdapter. The loader thread fills it before the adapter is
	 * created on the UI thread.
	 */
	private ArrayList<String> artistNames = new ArrayList<String>();
	private String token;
	private String baseUrl;
	private boolean debugMode;
	private Thread loader;
	private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;

	private ListView listView;
	private EditText searchBox;

	private int buttonStyle;

	private void loadArtists(String feedUrl, String pathSuffix) {
		new ArtistFeedLoader().load(feedUrl, pathSuffix);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("UsePaleTheme", false)) {
			setTheme(R.style.LightThemeSelector);
		}
		
		debugMode = prefs.getBoolean("Debug", false);
		buttonStyle = Integer.valueOf(prefs.getString("custombuttons", "0"));
		// Values 1 and 3 select the full-size button theme and 2, 4 and 5 the small one. Style 6
		// has no case here, so, like any value outside 1 to 5, it keeps the current theme.
		switch (buttonStyle) {
		case 1:
		case 3:
			setTheme(R.style.CustomButton);
			break;
		case 2:
		case 4:
		case 5:
			setTheme(R.style.CustomButtonSmall);
			break;
		}
		Bundle extras = getIntent().getExtras();
		super.onCreate(savedInstanceState);
		castManager = RemPotatoClient.getCastManager(this);
		baseUrl = extras.getString("url");
		token = extras.getString("token");
		setContentView(R.layout.list);
		listView = (ListView) findViewById(android.R.id.list);
		searchBox = (EditText) findViewById(R.id.search_box);
		searchBox.addTextChangedListener(filterWatcher);
		// The adapter is created later, when the loader thread publishes the parsed artists.
		listView.setTextFilterEnabled(true);
		token = prefs.getString("token", token);
		// The path and the token query are passed as separate arguments, so ArtistParser receives
		// the framework URL and "?token=" plus the token apart.
		loadArtists(baseUrl + "/xml/music/framework", "?token=" + token);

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
		                 Intent intent = new Intent(ArtistList.this, InApps.class);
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
		searchBox.removeTextChangedListener(filterWatcher);
		// Interrupting sets the flag that publish checks, so no adapter is built for a destroyed
		// activity. A parse that is running still finishes.
		if (loader != null) {
			loader.interrupt();
		}

	}

	@Override
    protected void onPause() {
        super.onPause();
        castManager.decrementUiCounter();
    }

    @Override
    public void onResume() {
        super.onResume();
        castManager= RemPotatoClient.getCastManager(this);
        castManager.incrementUiCounter();
    }
	
	private TextWatcher filterWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Before the loader has published the list there is no adapter yet; publish then
			// filters by the box's text.
			if (adapter != null)
				adapter.getFilter().filter(s);
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

	};

	/**
	 * Pairs one progress dialog with one loader thread. load shows the dialog and starts the
	 * thread, and the task posted to the UI thread dismisses the dialog once the adapter is in
	 * place.
	 */
	private class ArtistFeedLoader {
		private ProgressDialog dialog;

		/**
		 * Inside load, the baseUrl parameter shadows the field and already includes the framework
		 * path.
		 */
		public void load(final String baseUrl, final String pathSuffix) {
			loader = new Thread(new Runnable() {

				@Override
				public void run() {
					Log.d("ArtistList", "Thread run()");
					fetchArtists(baseUrl, pathSuffix);
					publish();
				}

				private void publish() {
					// The check runs on the loader thread. An interrupt that arrives after it
					// still lets the posted task run.
					if (!loader.isInterrupted())
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								if (debugMode)
									Log.i("ArtistList", "nr of artists="
											+ artistNames.size());
								// The adapter gets the bare server address from the activity's
								// field, not the framework URL held by the parameter of the same
								// name.
								adapter = new ArtistAdapter(ArtistList.this, R.layout.row,
										artistNames, ArtistList.this.baseUrl);
								// A NullPointerException here is logged only in debug mode, and
								// the steps below still run.
								try {
									listView.setAdapter(adapter);

								} catch (NullPointerException npe) {
									if (debugMode)
										Log.i("ArtistList", "adapter=null");

								}
								dialog.dismiss();
								// Filtering by the box's text (empty: every name) also applies what
								// was typed before the list arrived.
								adapter.getFilter().filter(searchBox.getText());
								adapter.notifyDataSetChanged();

							}
						});

				}

				private void fetchArtists(String baseUrl, String pathSuffix) {
					try {

						ArtistParser parser = new ArtistParser(ArtistList.this,
								true, baseUrl, pathSuffix);
						// If parsing throws, artists keeps its previous list and no names are
						// added. publish still runs and builds an adapter over whatever names are
						// there, possibly none.
						artists = parser.parseArtists();

						// Names are appended in the order the parser returned the artists.
						for (Artist a : artists) {
							artistNames.add(a.artistName);
						}
					} catch (Throwable t) {
						Log.e("Loadfeed", t.getMessage(), t);
					}
				}
			});
			dialog = new ProgressDialog(ArtistList.this);
			dialog.setMessage(getResources().getString(
					R.string.LoadingallArtists));
			dialog.setIndeterminate(true);
			// Back can dismiss the dialog, but the thread keeps running and still builds the
			// adapter when it finishes.
			dialog.setCancelable(true);
			dialog.show();
			loader.start();
		}
	}
}
