/*
 * Lists the image files of one server folder and lets the user filter them by typing. onCreate
 * reads server URL, token and folder from the intent and starts FolderLoader. FolderLoader posts
 * an XML browse request limited to common image extensions and parses the reply into items off the
 * UI thread; back on the UI thread, updateList copies items into the adapter. A text watcher
 * passes each change of the search box to the adapter's filter, and the cast manager's UI counter
 * is raised in onResume and lowered in onPause.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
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
import android.widget.Toast;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import java.util.ArrayList;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.FileBrowseParser;
import tv.dyndns.piet5211.rempotatoclient.parsers.FileItem;
import tv.dyndns.piet5211.rempotatoclient.util.DateFormatter;

public class PictureLibrary extends ActionBarActivity {

	private EditText searchBox;
	private ListView listView;
	private PictureLibraryAdapter adapter;
	/**
	 * The adapter is built on this first, empty list, while each load assigns a new list here, so
	 * updateList copies the entries into the adapter.
	 */
	private List<FileItem> items = new ArrayList<FileItem>();
	private List<String> names;
	private String serverUrl;
	private String token;
	private String directory;
	private SharedPreferences preferences;
	private VideoCastManager castManager;

	private class FolderLoader extends AsyncTask<Void, Void, String> {

		private ProgressDialog progressDialog;
		private String directory;

		public FolderLoader(String directory) {
			super();
			this.directory = directory;
		}

		@Override
		protected String doInBackground(Void... voids) {
			// The folder path is escaped before it goes inside FullPath, and the Filters list
			// limits the reply to bmp, jpg, gif, png and raw files.
			final String request = "<?xml version=\"1.0\" encoding=\"utf-16\"?> <FileBrowseRequest xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"> <FullPath>"
					+ DateFormatter.escapeHtml(directory)
					+ "</FullPath> <Filters><string>*.bmp</string><string>*.jpg</string><string>*.gif</string><string>*.png</string><string>*.raw</string></Filters>  </FileBrowseRequest>";
			String message = "";
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(PictureLibrary.this);
			// A token saved in preferences wins over the one from the intent; without one, the
			// current token is kept.
			token = preferences.getString("token", token);

			String XMLResult = HttpRetriever.postXml(serverUrl
					+ "/xml/filebrowse/dir?token=" + token, request);

			// With no reply, the parser gets an empty string and the returned text becomes the
			// connection-lost message that onPostExecute shows.
			if (XMLResult == null) {
				XMLResult = "";
				message = getResources().getString(R.string.Connectionlost);
			}

			try {
				FileBrowseParser xmlFileBrowseParser = new FileBrowseParser(
						PictureLibrary.this, false, XMLResult);
				items = xmlFileBrowseParser.parseFileBrowse();
			} catch (Throwable t) {
				Log.e("Loadfeed", t.getMessage(), t);

			}

			return message;
		}

		@Override
		protected void onPostExecute(String result) {
			updateList();
			// An empty result means a reply came back, so no toast is shown.
			if (!result.equals("")) {
				Toast.makeText(PictureLibrary.this, result, Toast.LENGTH_LONG)
						.show();
			}
			// Clearing the search box makes the watcher filter with empty text, so the new list
			// shows unfiltered.
			searchBox.setText("");
			progressDialog.dismiss();
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(PictureLibrary.this);
			progressDialog.setMessage(getResources().getString(
					R.string.Retrievingpicturefolders));
			progressDialog.setIndeterminate(true);
			// Cancelling only hides the dialog; the background task keeps running and
			// onPostExecute still runs.
			progressDialog.setCancelable(true);
			progressDialog.show();
		}
	}

	private TextWatcher searchWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
			// Do nothing
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			// Do nothing
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Runs on every keystroke; the adapter's filter decides which entries match.
			adapter.getFilter().filter(s);
		}
	};

	/**
	 * Copies the loaded items into the adapter. If items is null, the name loop throws, the error
	 * is logged, and the adapter is left as it is apart from a refresh.
	 */
	private void updateList() {
		try {
			names = new ArrayList<String>(items.size());
			for (FileItem item : items) {
				names.add(item.name);

			}
		}

		catch (Throwable t) {
			Log.e("Loadfeed", t.getMessage(), t);

		}

		listView.setAdapter(adapter);
		if (items != null && !items.isEmpty()) {
			adapter.notifyDataSetChanged();
			// Clearing before adding keeps entries from an earlier load from doubling up.
			adapter.clear();

			for (int i = 0; i < items.size(); i++) {
				adapter.add(items.get(i));
			}
		}	adapter.notifyDataSetChanged();
		}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		castManager = RemPotatoClient.getCastManager(this);
		preferences = PreferenceManager
				.getDefaultSharedPreferences(PictureLibrary.this);
		if (preferences.getBoolean("UsePaleTheme", false))
			setTheme(R.style.LightThemeSelector);
		setContentView(R.layout.list);
		listView = (ListView) findViewById(android.R.id.list);
		searchBox = (EditText) findViewById(R.id.search_box);
		searchBox.addTextChangedListener(searchWatcher);

		final Bundle extras = getIntent().getExtras();
		serverUrl = extras.getString("url");
		token = extras.getString("token");
		directory = extras.getString("directory");
		adapter = new PictureLibraryAdapter(this, R.layout.recordings_row,
				items, serverUrl, directory);
		listView.setTextFilterEnabled(true);
		
		setTitle(directory);
		// One load per creation; the list stays empty until onPostExecute runs.
		new FolderLoader(directory).execute();
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);	
		getMenuInflater().inflate(R.menu.about_menu, menu);
		// Only when this flag is set is the real cast button shown; otherwise a disabled route
		// icon, chosen to match the pale or dark theme, opens InApps instead.
		boolean cast = preferences.getBoolean(" Betaa1dVoorCast   ", false);
		if (cast)
			castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
		else  {
			MenuItem menuItem = menu.add(
					0, R.menu.about_menu, 0, "");
			if (preferences.getBoolean("UsePaleTheme", false))
				menuItem.setIcon(R.drawable.ic_media_route_disabled_holo_light);
			else
				menuItem.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(PictureLibrary.this,
							InApps.class);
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

		// Detaches the watcher added in onCreate.
		searchBox.removeTextChangedListener(searchWatcher);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with the increment in onResume, so the counter rises and falls once per visible
		// period.
		castManager.decrementUiCounter();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The manager is fetched again before counting.
		castManager = RemPotatoClient.getCastManager(this);
		castManager.incrementUiCounter();
	}

}
