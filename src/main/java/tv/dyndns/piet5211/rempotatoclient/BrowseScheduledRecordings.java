/*
 * Shows the server's scheduled recordings either grouped into one section per day or as a single
 * list sorted by title. onCreate builds the recordings URL from the intent extras and a stored
 * token. LoadRecordingsTask then fetches channel data and the programme list on a worker thread
 * and hands back to the UI thread, which sorts by date and builds the day sections. The programmes
 * and channels fields are shared: the worker writes them, and the sort and show methods read
 * them on the UI thread. The options menu re-sorts and rebuilds the adapter, and a result for
 * request code 0 reloads everything.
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
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.adapters.SectionedProgramAdapter;
import tv.dyndns.piet5211.rempotatoclient.adapters.TitledRowAdapter;
import tv.dyndns.piet5211.rempotatoclient.parsers.ProgrammeListParser;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgramme;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVService;
import tv.dyndns.piet5211.rempotatoclient.util.DateFormatter;
import tv.dyndns.piet5211.rempotatoclient.util.TimeUtils;

public class BrowseScheduledRecordings extends ActionBarActivity {
	private Thread loadThread;
	/** The dialog of the load most recently started, dismissed by its results or by onDestroy. */
	private ProgressDialog progressDialog;
	private String serverUrl;
	private String token;
	private ListView listView;
	/**
	 * Written by the worker thread in fetchRecordings and may be null when no load has succeeded,
	 * which is why the sort and show methods check it.
	 */
	private List<TVProgramme> programmes;
	/**
	 * Channel data from EpgCache, handed unchanged to every adapter that showByDate and
	 * showByTitle build.
	 */
	private List<TVService> channels;
	/**
	 * Rebuilt from scratch on every show call, and the list view is pointed at the new instance
	 * each time.
	 */
	SectionedProgramAdapter adapter;
	private String recordingsUrl;
	private String programmeInfoUrl;
	private boolean isTrial;
	private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;
	private SharedPreferences prefs;
	final SimpleDateFormat dateTimeFormat = new SimpleDateFormat("EEE d MMM HH:mm");
	/**
	 * Used to decide whether two programmes fall on the same day and to title the day sections;
	 * because it includes the year, the same weekday and date in different years stay apart.
	 */
	final SimpleDateFormat dateFormat = new SimpleDateFormat("EEE d MMM yyyy");
	final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	private boolean is2G;
	private String defaultQuality;
	private String defaultPrePadding;
	private String defaultPostPadding;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		castManager = RemPotatoClient.getCastManager(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Theme is selected here!
		if (prefs.getBoolean("UsePaleTheme", false))
			this.setTheme(R.style.LightThemeSelector);
		this.setContentView(R.layout.list);

		this.listView = (ListView) this.findViewById(android.R.id.list);

		// The starting intent must carry extras; a missing bundle makes the getString calls below
		// throw.
		Bundle bundle = getIntent().getExtras();
		serverUrl = bundle.getString("url");
		token = bundle.getString("token");
		isTrial = bundle.getBoolean("istrial");
		is2G = bundle.getBoolean("is2G");
		defaultQuality = bundle.getString("defaultQuality");
		defaultPrePadding = bundle.getString("defaultPrePadding");
		defaultPostPadding = bundle.getString("defaultPostPadding");
		prefs.edit().commit();
		// A token stored in preferences wins over the one passed in the intent, which is only the
		// fallback when none is stored.
		token = prefs.getString("token", token);
		recordingsUrl = serverUrl + "/xml/recordings" + "?token=" + token;
		programmeInfoUrl = serverUrl + "/xml/programme/getinfo/";

		// Loading starts at once, and the list stays empty behind a progress dialog until
		// postResults runs on the UI thread.
		new LoadRecordingsTask().start(recordingsUrl);
	}

	// Sorts the programmes by start time.
	private void sortByDate() {
		// Orders ascending by each programme's getStartTime(); Collections.sort is stable, so
		// equal values keep their previous relative order.
		Comparator<TVProgramme> DATE_ORDER = new Comparator<TVProgramme>() {

			public int compareByTime(TVProgramme o1, TVProgramme o2) {
				Long t1 = Long.valueOf(o1.getStartTime());
				Long t2 = Long.valueOf(o2.getStartTime());
				return t1.compareTo(t2);
			}

			@Override
			public int compare(TVProgramme lhs, TVProgramme rhs) {
				return compareByTime(lhs, rhs);
			}
		};
		if (programmes != null)
			Collections.sort(programmes, DATE_ORDER);
	}

	// Sorts the programmes by title, ignoring case.
	private void sortByTitle() {
		// Orders by getTitle() using compareToIgnoreCase, so "abc" and "ABC" compare equal and keep
		// their earlier order.
		Comparator<TVProgramme> TITLE_ORDER = new Comparator<TVProgramme>() {

			public int compareByTitle(TVProgramme o1, TVProgramme o2) {
				return o1.getTitle().compareToIgnoreCase(o2.getTitle());
			}

			@Override
			public int compare(TVProgramme lhs, TVProgramme rhs) {
				return compareByTitle(lhs, rhs);
			}
		};
		if (programmes != null)
			Collections.sort(programmes, TITLE_ORDER);
	}

	// Display the Recordings in ListView, one section per day. Of course with
	// help from the TitledRowAdapter class.
	private void showByDate() {
		// Each section header reuses the recycled view when there is one and inflates
		// R.layout.header only when the list passes null.
		adapter = new SectionedProgramAdapter(this, programmes, channels,
				serverUrl) {
					@Override
					protected View getHeaderView(String title, int index,
							View view, ViewGroup parent) {
						TextView text = (TextView) view;
						if (view == null) {
							text = (TextView) getLayoutInflater().inflate(
									R.layout.header, null);
						}
						text.setText(title);
						return text;
					};
				};
		// The list of recordings for that day
		List<String> rows = new ArrayList<String>();
		// The first section has an empty title and wraps rows itself, while each day section below
		// gets its own copy of rows.
		TitledRowAdapter tra = new TitledRowAdapter(this, R.layout.row,
				(ArrayList<String>) rows, serverUrl, programmes, channels);
		adapter.addSection("", tra);
		listView.setAdapter(adapter);

		long startTime = 0;
		long endTime = 0;
		if (programmes != null) {
			for (int i = 0; i < programmes.size(); i++) {
				TVProgramme p = programmes.get(i);
				endTime = TimeUtils.ticksToUnixMillis(p.getEndTime());
				startTime = TimeUtils.ticksToUnixMillis(p.getStartTime());
				// Each row reads "start-end title", with both times converted by ticksToUnixMillis
				// from getStartTime() and getEndTime() and formatted with code 2.
				rows.add(DateFormatter.formatDateTime(this, 2, startTime)
						+ "-"
						+ DateFormatter.formatDateTime(this, 2, endTime)
						+ " " + p.getTitle());
				// startTime is reused to hold the next programme's converted start time, so the check
				// below compares the next programme's day with the current one's.
				if ((i + 1) < programmes.size()) {
					TVProgramme nextProgram = programmes.get(i + 1);
					startTime = TimeUtils.ticksToUnixMillis(nextProgram.getStartTime());
				}
				// Close the section when the next programme is on another day
				if ((i + 1) < programmes.size()
						&& dateFormat.format(Long.valueOf(startTime)).equals(
								dateFormat.format(Long.valueOf(TimeUtils
										.ticksToUnixMillis(p.getStartTime()))))) {
				} else {
					// Reached when there is no next programme or it falls on another day. Example:
					// rows on Mon 20:00, Mon 22:00 and Tue 09:00. At i=0 the next row is the same
					// day, so nothing happens. At i=1 the next row is Tuesday, so a Monday section
					// with two rows closes. At i=2 there is no next row, so a Tuesday section with
					// one row closes. The last element therefore always closes a section.
					ArrayList<String> sectionRows = new ArrayList<String>();
					for (String row : rows) {
						// A copy is needed because rows is cleared after this section is added and
						// then refilled for the next day.
						sectionRows.add(row);
					}
					TitledRowAdapter sectionAdapter = new TitledRowAdapter(
							this, R.layout.row, sectionRows, serverUrl,
							programmes, channels);
					// The section title is the current programme's day rendered with dateFormat.
					adapter.addSection(dateFormat.format(Long.valueOf(TimeUtils
							.ticksToUnixMillis(p.getStartTime()))), sectionAdapter);
					listView.setAdapter(adapter);
					rows.clear();
				}
			}
		}
		// The no-data toast comes after the adapter is set, so an empty result still shows a list
		// holding only the untitled section.
		if (programmes == null || programmes.size() == 0) {
			Toast.makeText(getBaseContext(), R.string.Nodata, Toast.LENGTH_LONG)
					.show();
			return;
		}
	}

	// Display the recordings in a single section, in the current order.
	private void showByTitle() {
		adapter = new SectionedProgramAdapter(this, programmes, channels,
				serverUrl) {
					@Override
					protected View getHeaderView(String title, int index,
							View view, ViewGroup parent) {
						TextView text = (TextView) view;
						if (view == null) {
							text = (TextView) getLayoutInflater().inflate(
									R.layout.header, null);
						}
						text.setText(title);
						return text;
					};
				};
		// All rows go into one untitled section in the list's current order; start times use
		// format code 3, while end times use code 2.
		List<String> rows = new ArrayList<String>();
		if (programmes != null) {
			for (TVProgramme p : programmes) {
				long endTime = TimeUtils.ticksToUnixMillis(p.getEndTime());
				long startTime = TimeUtils.ticksToUnixMillis(p.getStartTime());
				rows.add(DateFormatter.formatDateTime(this, 3, startTime)
						+ "-"
						+ DateFormatter.formatDateTime(this, 2, endTime)
						+ " " + p.getTitle());
			}
		}
		if (rows.size() == 0)
			Toast.makeText(getBaseContext(), R.string.Nodata, Toast.LENGTH_LONG)
					.show();
		TitledRowAdapter tra = new TitledRowAdapter(this, R.layout.row,
				(ArrayList<String>) rows, serverUrl, programmes, channels);
		adapter.addSection("", tra);
		listView.setAdapter(adapter);
	}

	// Reload the recordings when a started activity returns a result
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Only request code 0 is handled. Any non-zero result code (RESULT_OK is -1) reloads,
		// while RESULT_CANCELED (0) leaves the list as it is; a reload expects a result intent
		// with extras.
		switch (requestCode) {
		case 0:
			if (resultCode != RESULT_CANCELED) {
				data.getExtras().getInt("button_id");
				// Re-reads the stored token so that the reload and the rebuilt recordingsUrl use
				// the current preference value.
				token = prefs.getString("token", token);
				recordingsUrl = serverUrl + "/xml/recordings" + "?token="
						+ token;
				new LoadRecordingsTask().start(recordingsUrl);
			}
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// Create the menu based on the XML defintion
		this.getMenuInflater().inflate(R.menu.scheduled_recording_menu, menu);

		// The cast button is wired through castManager only when this preference is true, and it
		// defaults to false.
		if (prefs.getBoolean(
				" Betaa1dVoorCast   ", false)) {
			castManager.addMediaRouterButton(menu,
					R.id.media_route_menu_item);
		} else {
			// Otherwise show a disabled cast button that opens the InApps
			// activity.
			MenuItem mi = menu.add(0, R.menu.scheduled_recording_menu, 0, "");
			// The placeholder item reuses the menu resource id as its item id, and its icon
			// follows the same UsePaleTheme preference that chose the activity theme.
			if (prefs.getBoolean("UsePaleTheme", false))
				mi.setIcon(R.drawable.ic_media_route_disabled_holo_light);
			else
				mi.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
			mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			MenuItem.OnMenuItemClickListener listener = new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(BrowseScheduledRecordings.this,
							InApps.class);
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
		// Kill the thread
		if (loadThread != null) {
			// Interrupting only sets the thread's flag unless the fetch reacts to it; postResults
			// checks that flag, so a destroyed activity gets no UI update.
			loadThread.interrupt();
		}
		// A load still running keeps its dialog up; it goes with the screen, so its window is not
		// leaked and a late postResults finds it already dismissed.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Each option sorts the shared programmes list in place and then rebuilds the whole
		// adapter from it.
		case R.id.sort_date:
			sortByDate();
			showByDate();
			return true;
		case R.id.sort_title:
			sortByTitle();
			showByTitle();
			return true;
		default:
			return super.onOptionsItemSelected(item);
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
		// The cast manager is fetched again on every resume instead of reusing the instance from
		// onCreate.
		castManager = RemPotatoClient.getCastManager(this);
		castManager.incrementUiCounter();
	}

	/**
	 * Runs one load: start shows the dialog and launches loadThread, the worker fetches the data,
	 * and postResults hands over to the UI thread.
	 */
	private class LoadRecordingsTask {
		private void postResults() {
			// Runs on the worker thread and reads the loadThread field, so it checks the thread
			// most recently started by any task.
			if (!loadThread.isInterrupted()) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Sorting and list building run inside runOnUiThread because showByDate
						// touches views and the shared SimpleDateFormat.
						sortByDate();
						showByDate();
						progressDialog.dismiss();
					}
				});
			}
		}

		private void fetchRecordings(String url) {
			try {
				token = prefs.getString("token", token);
				// Channels are loaded before the programme list, so if this call throws, no
				// programmes are parsed in this attempt.
				channels = EpgCache.loadChannels(BrowseScheduledRecordings.this, is2G, serverUrl, token);
				ProgrammeListParser p = new ProgrammeListParser(
						BrowseScheduledRecordings.this, true, url);
				programmes = p.parseProgrammes();

			} catch (Throwable t) {
				// Any failure is only logged. postResults still runs, and showByDate then uses
				// whatever programmes holds, showing the no-data toast when it is null or empty.
				Log.e("IsaRecording", t.getMessage(), t);
			}
		}

		public void start(final String url) {
			loadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					Log.d("BrowseScheduledRecordings", "Thread run()");
					fetchRecordings(url);
					postResults();
				}
			});

			// The dialog is created and shown before the thread starts, so postResults always has
			// one to dismiss; it is not cancelable and stays up until results are posted.
			progressDialog = new ProgressDialog(BrowseScheduledRecordings.this);
			progressDialog
					.setMessage(getResources().getString(R.string.LoadingScheduledRecordings));
			progressDialog.setIndeterminate(true);
			progressDialog.setCancelable(false);
			progressDialog.show();
			loadThread.start();
		}
	}
}
