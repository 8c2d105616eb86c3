/*
 * Loads the music genre list from the server and shows the genre names in a filterable list.
 * onCreate builds the framework URL from the intent's url and token, with a stored token taking
 * priority, and starts LoadGenresTask. Its worker parses the XML into genres and appends each name
 * to genreNames. postResults then builds a GenreAdapter over genreNames on the UI thread, and the
 * search box's TextWatcher passes each text change to that adapter's filter. onDestroy removes the
 * watcher and interrupts the worker so that no results are posted afterwards.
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

import tv.dyndns.piet5211.rempotatoclient.parsers.Genre;
import tv.dyndns.piet5211.rempotatoclient.parsers.GenreParser;

public class GenreList extends ActionBarActivity {
	private ListView listView;
	private GenreAdapter adapter;
	private Thread loadThread;
	SharedPreferences prefs;
	private boolean debugMode;
	private int customButtonStyle;
	private String baseUrl;
	private List<Genre> genres = new ArrayList<Genre>();
	/**
	 * Names are only ever appended and never cleared, so a second load would add to the names
	 * already held.
	 */
	private ArrayList<String> genreNames = new ArrayList<String>();
	private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;

	// Search box above the list; typing in it filters the adapter.
	private EditText searchBox;
	private TextWatcher filterWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence cs, int start, int before, int count) {
			// Uses the adapter built by postResults; each change re-filters using the full current
			// text of the box. Before postResults there is no adapter, and postResults then
			// filters by the box's text.
			if (adapter != null)
				adapter.getFilter().filter(cs);
		}
	};

	// Start to load all genres on a background thread.
	private void loadGenres(String url) {
		new LoadGenresTask().start(url);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme calls come before super.onCreate and setContentView so that they are in place
		// when the views are created.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Theme is selected here!
		if (prefs.getBoolean("UsePaleTheme", false))
			this.setTheme(R.style.LightThemeSelector);
		debugMode = prefs.getBoolean("Debug", false);
		// 1, 3 and 6 pick CustomButton, and 2, 4 and 5 pick CustomButtonSmall; a non-numeric
		// string throws NumberFormatException.
		customButtonStyle = Integer.valueOf(prefs.getString("custombuttons",
				"0"));
		switch (customButtonStyle) {
		case 6:
			this.setTheme(R.style.CustomButton);
			break;
		case 5:
			this.setTheme(R.style.CustomButtonSmall);
			break;
		case 4:
			this.setTheme(R.style.CustomButtonSmall);
			break;
		case 3:
			this.setTheme(R.style.CustomButton);
			break;
		case 2:
			this.setTheme(R.style.CustomButtonSmall);
			break;
		case 1:
			this.setTheme(R.style.CustomButton);
			break;
		}
		Bundle bundle = this.getIntent().getExtras();
		super.onCreate(savedInstanceState);
		castManager = RemPotatoClient.getCastManager(this);
		baseUrl = bundle.getString("url");
		String token = bundle.getString("token");

		this.setContentView(R.layout.list);
		this.listView = (ListView) this.findViewById(android.R.id.list);
		this.searchBox = (EditText) this.findViewById(R.id.search_box);
		this.searchBox.addTextChangedListener(filterWatcher);

		// Attach the filter (box) to the listview
		listView.setTextFilterEnabled(true);
		// A token stored in preferences overrides the one passed in the intent.
		token = prefs.getString("token", token);
		loadGenres(baseUrl + "/xml/music/framework" + "?token=" + token);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Create the menu based on the XML defintion
		this.getMenuInflater().inflate(R.menu.about_menu, menu);

		if (prefs
				.getBoolean(
						" Betaa1dVoorCast   ",
						false)) {
			castManager.addMediaRouterButton(menu,
					R.id.media_route_menu_item);
		} else {
			// Otherwise show a disabled cast button that opens the InApps
			// activity.
			MenuItem mi = menu.add(0, R.menu.about_menu, 0, "");
			if (prefs.getBoolean("UsePaleTheme", false))
				mi.setIcon(R.drawable.ic_media_route_disabled_holo_light);
			else
				mi.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(GenreList.this, InApps.class);
					startActivity(intent);
					return true;
				}
			};
			mi.setOnMenuItemClickListener(listener);
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// When we are done, remove the textlistener from searchbox.
		searchBox.removeTextChangedListener(filterWatcher);
		if (loadThread != null) {
			loadThread.interrupt();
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
		castManager = RemPotatoClient.getCastManager(this);
		castManager.incrementUiCounter();
	}

	// Loads the genre XML on a background thread.
	private class LoadGenresTask {
		private ProgressDialog progressDialog;

		private void postResults() {
			// Checked on the worker thread; once onDestroy has interrupted the thread, no UI work
			// is posted.
			if (!loadThread.isInterrupted()) {
				// We want changes to UI components only to be done on
				// the UI Thread.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter = new GenreAdapter(GenreList.this,
								R.layout.row, genreNames, baseUrl);
						// listView may be null here.
						try {
							listView.setAdapter(adapter);
						} catch (NullPointerException e) {
						}
						progressDialog.dismiss();
						// Filtering by the box's text right after attaching makes every
						// collected name visible, or those matching what was typed meanwhile.
						adapter.getFilter().filter(searchBox.getText());
						adapter.notifyDataSetChanged();
					}
				});
			}
		}

		// Here (in the Thread!) we fetch the genres from the url we received
		// (XML)
		public void start(final String url) {
			loadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Log.d("GenreList", "Thread run()");
					try {
						GenreParser p = new GenreParser(GenreList.this, true,
								url);
						// If parsing throws, no names are added, the error is logged and
						// postResults still runs, so the list comes up empty.
						genres = p.parseGenres();
						for (Genre g : genres) {
							genreNames.add(g.genreName);
						}
					} catch (Throwable t) {
						Log.e("Loadfeed", t.getMessage(), t);
					}
					postResults();
				}
			});

			progressDialog = new ProgressDialog(GenreList.this);
			progressDialog.setMessage(getResources().getString(
					R.string.LoadingallGenres));
			progressDialog.setIndeterminate(true);
			// The dialog is cancelable, so the user can dismiss it while the worker keeps running;
			// postResults dismisses it again when the load ends.
			progressDialog.setCancelable(true);
			progressDialog.show();
			loadThread.start();
		}
	}
}
