/*
 * Lists the entries of one server folder in a filterable list, with three fixed entries placed
 * above them. onCreate reads connection settings from preferences and the folder from the
 * launching intent. It then either posts a browse request on a background thread (fetchFolders),
 * whose reply goes to loadFolderItems on the UI thread, or calls loadFolderItems directly with an
 * empty reply. loadFolderItems parses on a second thread and fills the adapter on the UI thread.
 * The search box filters the list and the menu sorts it by name. When a started player returns OK,
 * onActivityResult plays the next playable entry after the index it returns.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.FileBrowseParser;
import tv.dyndns.piet5211.rempotatoclient.parsers.FileItem;
import tv.dyndns.piet5211.rempotatoclient.util.DateFormatter;

public class VideoLibrary extends ActionBarActivity {

	private ListView listView;
	private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;
	/**
	 * Replaced as a whole by loadItems on the loading thread, then copied into the adapter on the
	 * UI thread; sortByTitle sorts this list in place before copying it again.
	 */
	private List<FileItem> items = new ArrayList<>();
	/**
	 * Built only after a load gets past parsing; deliverItems shows the no-data toast when it is
	 * still null or empty.
	 */
	private List<String> titles;

	private String token;
	private String directory;
	private String  serverUrl;
	private boolean useVplayer;
	private boolean isTrial;
	private boolean debug;
	private float waitSeconds;

	private EditText searchBox;

	private VideoLibraryAdapter adapter;
	private ProgressDialog fetchProgress;
	private ProgressDialog loadProgress;
	private Thread fetchThread;
	private Thread loadThread;
	private SharedPreferences prefs;
	private String serverCapabilities;

	@TargetApi(14)
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Obtained again in onResume, so the manager used for the UI counter matches the current
		// context.
		castManager = RemPotatoClient.getCastManager(this);
		prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
		// setTheme must run before setContentView, or the layout would be inflated with the
		// default theme.
		if (prefs.getBoolean("UsePaleTheme", false)){
			setTheme(R.style.LightThemeSelector);
		}

		setContentView(R.layout.recordings_layout);

		listView = (ListView)findViewById(android.R.id.list);
		searchBox = (EditText)findViewById(R.id.search_box);
		searchBox.addTextChangedListener(searchWatcher);

		listView.setTextFilterEnabled(true);

		// Keeps the keyboard closed on arrival even though the search box is in the layout, so the
		// list is what shows first.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		

		if (Build.VERSION.SDK_INT >= 14) {
		}
		prefs =
                PreferenceManager.getDefaultSharedPreferences(this);
		Bundle extras = getIntent().getExtras();

		serverUrl = prefs.getString("urlJordan","");
		token = prefs.getString("tokenJordan","");
		useVplayer = prefs.getBoolean("UseVplayerGeneralJordan",false);
		isTrial = prefs.getBoolean("istrialJordan",false);
		debug = prefs.getBoolean("debugJordan",false);
		// The activity must be started with extras, because getExtras returns null otherwise; a
		// missing "directory" key gives an empty folder.
		directory = extras.getString("directory", "");
		waitSeconds = prefs.getFloat("waitSecondsForServerToStartStreamJordan",0);
		serverCapabilities = prefs.getString("serverCapabilitiesJordan","");

		// The folder is passed along with the server URL, and the same folder becomes the screen
		// title.
		adapter = new VideoLibraryAdapter(this, R.layout.recordings_row,
				items, serverUrl, directory, false);
		setTitle(directory);

		// The check reads the key "servercapabilities", not the "serverCapabilitiesJordan" value
		// stored in the field above. Without VIDEOS the server is never asked to browse, and only
		// the fixed entries are loaded.
		if (prefs.getString("servercapabilities","").indexOf("VIDEOS") != -1) {
			browseDirectory(directory);
		} else {
			loadFolderItems("");
		}

	}

	/**
	 * Builds a FileBrowseRequest naming the folder and a fixed list of video and audio extension
	 * filters, then hands it to fetchFolders. The path is HTML-escaped so characters such as & or
	 * < cannot break the XML.
	 */
	public void browseDirectory(final String path) {

		String postText = "<?xml version=\"1.0\" encoding=\"utf-16\"?> "
				+ "<FileBrowseRequest xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" "
				+ "xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"> "
				+ "<FullPath>"
				+ DateFormatter.escapeHtml(path)
				+ "</FullPath> "
				+ "<Filters><string>*.wmv</string><string>*.avi</string>" + "" +
				"<string>*.mpg</string><string>*.mpeg</string><string>*.mov</string><string>*.flv</string>"
				+
				"<string>*.wtv</string><string>*.mkv</string><string>*.vob</string><string>*.dvr-ms</string><string>*.m4v</string>"
				+
				"<string>*.mp4</string><string>*.mts</string><string>*.m2ts</string><string>*.ts</string>" + "" +
				"<string>*.rm</string><string>*.rmvb</string><string>*.mp3</string><string>*.sbf</string></Filters>  "
				+ "</FileBrowseRequest>";

		// A "token" stored in preferences takes precedence; the Jordan token is only the fallback.
		// The field is overwritten, so later playback intents also carry this token.
		token = prefs.getString("token",token);
		// The token goes in the query string; the XML body carries only the path and filters.
		final String url = serverUrl + "/xml/filebrowse/dir?token="
				+ token;
		fetchFolders(url, postText);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.video_list_menu, menu);
		// The Cast route button is added only when this preference, under its key exactly as
		// written, is true; otherwise a placeholder item with a disabled route icon opens InApps.
		if (prefs.getBoolean(" Betaa1dVoorCast   ",false)){
		castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
		} else{
		MenuItem item = menu.add(0, R.menu.video_list_menu, 0, "");
		if (prefs.getBoolean("UsePaleTheme", false)){
		item.setIcon(R.drawable.ic_media_route_disabled_holo_light);
		} else {
	    item.setIcon(R.drawable.ic_media_route_disabled_holo_dark);	
		}
	    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    // Returning true from this listener consumes the click, so it never reaches
	    // onOptionsItemSelected.
	    item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	    public boolean onMenuItemClick(MenuItem item) {
	    Intent intent = new Intent( VideoLibrary.this, InApps.class);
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
		// Interrupting only sets a flag. The HTTP post or parse keeps running, but deliverResult
		// and deliverItems check the flag and then skip posting work to the destroyed activity.
		searchBox.removeTextChangedListener(searchWatcher);
		if (loadThread != null)
			loadThread.interrupt();
		if (fetchThread != null)
			fetchThread.interrupt();

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();

		if (id == R.id.sort_title) {
			sortByTitle();
		} else if (id == android.R.id.home) {
			// CLEAR_TOP returns to an existing main screen and drops the activities stacked above
			// it.
			Intent intent = new Intent(this, RemPotatoClient.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
			        Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	/**
	 * Posts the browse XML on a background thread, then on the UI thread dismisses the dialog and
	 * passes the reply (or "" on failure) to loadFolderItems. The dialog is shown before the
	 * thread starts, so the posted dismiss always comes after show.
	 */
	private void fetchFolders(final String url, final String xml) {

		fetchThread = new Thread(new Runnable() {
			/** Do the retrieving in a background thread */
			private String fetchResult() {
				String result = null;
				// With "serverIsAvailable" false no request is made at all, and the null result
				// leads to the connection-lost toast.
				if (prefs.getBoolean("serverIsAvailable", false)) {
					result = HttpRetriever.postXml(url, xml);
				}
				// Return the result
				return result;
			}

			/** Send the result over to the UI event queue */
			private void deliverResult(final String result) {
				if (!fetchThread.isInterrupted()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (result == null) {
								Toast.makeText(VideoLibrary.this, R.string.Connectionlost, Toast.LENGTH_LONG).show();
							}
							fetchProgress.dismiss();
							// A null reply becomes "", so loadFolderItems always gets a string; it
							// still adds the fixed entries.
							loadFolderItems((result == null ? "" : result));
						}
					});
				}
			}

			@Override
			public void run() {
				Log.d("VideoLibrary", "Thread run()");
				deliverResult(fetchResult());
			}
		});

		fetchProgress = new ProgressDialog(this);
		fetchProgress.setMessage(getResources().getString(
				R.string.RetrievingFolders));
		fetchProgress.setIndeterminate(true);
		fetchProgress.setCancelable(true);

		fetchProgress.show();

		fetchThread.start();
	}

	/**
	 * The parameter is the browse XML, not a path: fetchFolders passes the server reply and
	 * onCreate passes "".
	 */
	private void loadFolderItems(final String browseXml) {

		// Runs the parsing off the UI thread; the shared fields items and titles are written here
		// and read in the posted UI runnable.
		loadThread = new Thread(new Runnable() {

			/** Do the feedloading and feedparsing in a background Thread */
			private int loadItems() {

				try {
					if (prefs.getBoolean("serverIsAvailable", false)) {
						FileBrowseParser parser = new FileBrowseParser(
								VideoLibrary.this, false, browseXml);
						// The parser receives the raw reply only when the server is marked
						// available; otherwise the list starts empty.
						items = parser.parseFileBrowse();
					} else {
						items = new ArrayList<FileItem>();
					}

					// Fixed entries shown above the server's items
					FileItem localLibrary = new FileItem();
					localLibrary.isDirectory = true;
					localLibrary.label = "";
					localLibrary.name = "Locally downloaded files";

					// Each fixed entry is inserted at index 0, so the final order is latest media,
					// play all, locally downloaded files, then the server's entries.
					items.add(0,localLibrary);
					
					FileItem playAll = new FileItem();
					playAll.isDirectory = true;
					playAll.label = "";
					playAll.name = "Play all in this folder sequentially";

					items.add(0,playAll);

					FileItem latestMedia = new FileItem();
					latestMedia.isDirectory = false;
					latestMedia.label = "";
					// The only fixed entry that is not a directory; its name comes from the
					// "latestMedia" preference, or "-" when that is unset.
					latestMedia.name = prefs.getString("latestMedia", "-");
					items.add(0,latestMedia);


					titles = new ArrayList<String>();
					for (FileItem item : items) {
						titles.add(item.name);
					}

				} catch (Throwable e) {
					// On any failure, items keeps whatever it held before. titles keeps its old
					// value too (null on the first load), which produces the no-data toast.
					Log.e("Loadfeed", e.getMessage(), e);
				}
				return 1;
			}

			/** Send the result over to the UI Thread to be displayed */
			private void deliverItems(int count) {
				if (!loadThread.isInterrupted()) {
					runOnUiThread(new Runnable() {
						public void run() {            

							listView.setAdapter(adapter);

							if (items != null && !items.isEmpty()) {

								adapter.notifyDataSetChanged();

								// Clear then add copies the current items into the adapter,
								// replacing whatever an earlier load or sort put there.
								adapter.clear();
								for (int i = 0; i < items.size(); i++)
				                   adapter.add( items.get(i) );
							}

							adapter.notifyDataSetChanged();

							if (titles == null || titles.size() == 0) {
								Toast.makeText(getBaseContext(), R.string.Nodata,
										Toast.LENGTH_LONG).show();
							}

							// Setting empty text fires onTextChanged, which resets any filter left
							// over from an earlier search.
							searchBox.setText("");
							
							// Stop the progress inticator
							loadProgress.dismiss();

						}
					});
				}
			}

			@Override
			public void run() {
				Log.d("VideoLibrary", "Thread run()");
				deliverItems(loadItems());
			}
		});

		loadProgress = new ProgressDialog(this);
		loadProgress.setMessage(getResources().getString(
				R.string.RetrievingFolders));
		loadProgress.setIndeterminate(true);
		loadProgress.setCancelable(true);

		// Show the progress indicator
		loadProgress.show();

		loadThread.start();
	}

	private TextWatcher searchWatcher = new TextWatcher() {
		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Refilters the adapter on every keystroke with the full current text.
			adapter.getFilter().filter(s);
		}
	};

	/**
	 * Sorts the whole list, fixed entries included, by upper-cased name, so those entries move out
	 * of the top rows. Example: "b.mkv" and "A.avi" compare as "B.MKV" and "A.AVI", giving A.avi
	 * first. A failed sort is logged, and the list is redisplayed in its current order.
	 */
	private void sortByTitle() {

		try {
			Comparator<FileItem> cmp = new Comparator<FileItem>() {
				public int compare(FileItem lhs, FileItem rhs) {
					return (lhs.name.toUpperCase().compareTo(rhs.name.toUpperCase()));
				}

			};

			Collections.sort(items, cmp);
		} catch (Throwable e) {
			Log.e("Loadfeed", e.getMessage(), e);
		}

		listView.setAdapter(adapter);

		if (items != null && !items.isEmpty()) {

			adapter.notifyDataSetChanged();

			adapter.clear();
			for (int i = 0; i < items.size(); i++)
               adapter.add( items.get(i) );	
			
		}

		adapter.notifyDataSetChanged();

		if (items == null || items.size() == 0) {
			Toast.makeText(getBaseContext(), R.string.Nodata, Toast.LENGTH_LONG)
					.show();
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Balances incrementUiCounter in onResume, so the cast manager counts this screen as
		// visible only between resume and pause.
		castManager.decrementUiCounter();
	}

	@Override
	public void onResume() {
		super.onResume();
		castManager = RemPotatoClient.getCastManager(this);
		castManager.incrementUiCounter();
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 0:
			switch (resultCode) {
			case Activity.RESULT_OK:

				// The player returns the index it played; a missing extra gives -1, so the search
				// below starts at index 0.
				int position = data.getIntExtra("index", -1);

				// Keeps the first increment from overflowing.
				if (position < Integer.MAX_VALUE - 1) {

					// Skip directories and the fixed entries to find the next playable item
					do {
						// Steps forward past directories and the three fixed entries. Example:
						// index 3 returned, entry 4 a directory, entry 5 a file: the loop stops at
						// 5.
						position++;
					} while (adapter.items.size() > position
							&& (adapter.items.get(position).isDirectory
									|| adapter.items
											.get(position).name
											.equals("Play all in this folder sequentially") || adapter.items
									.get(position).name
									.equals("Locally downloaded files") || adapter.items
									.get(position).name
									.equals(prefs.getString(
											"latestMedia", "-"))));

					// When no playable entry follows, nothing starts and the chain of plays ends.
					if (adapter.items.size() > position) {
						Intent intent = new Intent(this, StreamVideo.class);
						
						// Clears the stored audio track and playback flags before the player
						// starts, so it does not reuse the previous run's values.
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
						editor.putInt("defaultaudiotrack", -1);
						editor.putBoolean("VideoPlayAborted", false);
						editor.putBoolean("commingFromRecTV", false);
						editor.commit();
						
						intent.putExtra("liveTV", false);
						intent.putExtra("local", false);
						intent.putExtra("playMore", true);
						intent.putExtra("url", serverUrl);
						intent.putExtra("token", token);
						intent.putExtra("UseVplayerGeneral", useVplayer);
						intent.putExtra("istrial", isTrial);
						intent.putExtra("debug", debug);
						intent.putExtra(
								"waitSecondsForServerToStartStream",
								waitSeconds);
						// The entry's bare name serves as filename, title and idshow.
						intent.putExtra("filename",
								adapter.items.get(position).name);
						intent.putExtra("title",
								adapter.items.get(position).name);
						intent.putExtra("idshow",
								adapter.items.get(position).name);
						intent.putExtra("index", position);
						intent.putExtra("startImmediately", true);
						// Request code 0 brings this player's result back here, so each OK result
						// starts the next file.
						startActivityForResult(intent, 0);
					}
				}
				break;
			case Activity.RESULT_CANCELED:
				break;
			}
		}
	}

}
