/*
 * Lists albums from a server's music framework feed, optionally narrowed to one artist. onCreate
 * reads the url, token and artistid extras, builds the adapter and starts AlbumFeedLoader. Its
 * background thread parses the feed into items and then posts refreshList to the UI thread.
 * refreshList refills the adapter from items through the artist filter, and the search box filters
 * the adapter as its text changes. The cast UI counter goes up in onResume and down in onPause.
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

import tv.dyndns.piet5211.rempotatoclient.parsers.Album;
import tv.dyndns.piet5211.rempotatoclient.parsers.AlbumParser;

public class AlbumList extends ActionBarActivity {
	SharedPreferences prefs;
	private AlbumAdapter adapter;
	private List<Album> items = new ArrayList<Album>();
	private List<String> albumTitles;
	private String token;
	private String baseUrl;
	private String artistId;
	private Thread loader;
	
	private int buttonStyle;

	private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;

	private ListView listView;
	private EditText searchBox;

	/**
	 * The albumTitles list and the adapter both use the same artistId filter. An empty artistId
	 * keeps every album.
	 */
	private void refreshList() {
		// A failure while building the titles is only logged, and the adapter is still refreshed
		// below.
		try {

			albumTitles = new ArrayList<String>(items.size());
			for (Album album : items) {
				if (artistId.equals("")  ||  album.artistId.equals(artistId))
				albumTitles.add(album.title);
			}

		} catch (Throwable t) {
			Log.e("Loadfeed", t.getMessage(), t);
		}
		// A null or empty item list leaves the adapter as it was, for example when parsing failed
		// and items kept its initial empty list.
		if (this.items != null && !this.items.isEmpty()) {
		adapter.clear();
		for (int i = 0; i < items.size(); i++) {
		//here we filter  on artistId
			if (artistId.equals("")  ||  this.items.get(i).artistId.equals(artistId))
								adapter.add(this.items.get(i));
		}
		}

		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();

	}

	private void loadFeed(String feedUrl) {
		new AlbumFeedLoader().load(feedUrl);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (prefs.getBoolean("UsePaleTheme", false)) {
			setTheme(R.style.LightThemeSelector);
		}
		// The style is stored as a string. Values 1, 3 and 6 select the full-size button theme and
		// 2, 4 and 5 the small one; any other number keeps the current theme.
		buttonStyle=Integer.valueOf(prefs.getString("custombuttons", "0"));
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
		// The themes are set before super.onCreate, so they are already in place when the layout
		// is inflated below.
		super.onCreate(savedInstanceState);
		
		castManager = RemPotatoClient.getCastManager(this);

		Bundle extras = getIntent().getExtras();
		baseUrl = extras.getString("url");
		token = extras.getString("token");
		artistId = extras.getString("artistid");
		setContentView(R.layout.list);
		listView = (ListView) findViewById(android.R.id.list);
		searchBox = (EditText) findViewById(R.id.search_box);
		searchBox.addTextChangedListener(filterWatcher);
		// The adapter is filled later, when the loader thread publishes the parsed albums.
		adapter = new AlbumAdapter(this, R.layout.music_row, items, baseUrl);
		listView.setTextFilterEnabled(true);
		// A stored token overrides the one from the intent; the extra is used only when no token
		// is stored.
		token = prefs.getString("token", token);
		// The token goes into the query string of the framework feed URL.
		loadFeed(baseUrl + "/xml/music/framework?token=" + token);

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
		                 Intent intent = new Intent(AlbumList.this, InApps.class);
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
		// Removing the watcher stops text changes from reaching the adapter after the activity is
		// gone.
		searchBox.removeTextChangedListener(filterWatcher);

		// Interrupting only sets the thread's flag and does not stop a parse that is running.
		// publish checks the flag and skips posting the refresh.
		if (loader != null)
			loader.interrupt();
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
					// Each change filters again using the whole text of the box, not only the
					// characters just typed.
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
	 * thread, and the task posted back to the UI thread dismisses the dialog after refreshList.
	 */
	private class AlbumFeedLoader {
		private ProgressDialog dialog;

		public void load(final String feedUrl) {
			loader = new Thread(new Runnable() {

				@Override
				public void run() {
					Log.d("AlbumList", "Thread run()");
					fetchAlbums();
					publish();
				}

				private void publish() {
					// The check runs on the loader thread. An interrupt that arrives after it
					// still lets the posted refresh run.
					if (!loader.isInterrupted())
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								refreshList();
								dialog.dismiss();
								// Clearing the box goes through filterWatcher, so any filter typed
								// during loading is reset to an empty one.
								searchBox.setText("");
							}
						});

				}

				private void fetchAlbums() {
					try {

						AlbumParser parser = new AlbumParser(AlbumList.this,
								true, feedUrl);
						// If parsing throws, items keeps its previous list. publish still runs
						// afterwards, so the dialog is dismissed either way.
						items = parser.parseAlbums();

					} catch (Throwable t) {
						Log.e("Loadfeed", t.getMessage(), t);
					}

				}
			});
			dialog = new ProgressDialog(AlbumList.this);
			dialog.setMessage(getResources()
					.getString(R.string.LoadingallAlbums));
			dialog.setIndeterminate(true);
			// Back can dismiss the dialog, but the thread keeps running and its refresh still
			// arrives later.
			dialog.setCancelable(true);
			dialog.show();
			loader.start();
		}
	}
}
