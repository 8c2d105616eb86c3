/*
 * Runs an EPG text search and shows the matching programmes, grouped by day or as one list sorted
 * by title. onCreate reads the search settings from the intent and starts a worker thread.
 * fetchSearchResults, on that thread, loads the channel list, posts the search, parses the
 * programmes, can keep only first showings, loads existing recordings and fills in callsigns.
 * onSearchFinished then sorts by start time, builds the day-grouped list and closes the progress
 * dialog. The fields channels, programmes and recordings are written by worker threads and read on
 * the UI thread, where programmes already recorded are marked with "*".
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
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

import tv.dyndns.piet5211.rempotatoclient.adapters.SectionedGuideAdapter;
import tv.dyndns.piet5211.rempotatoclient.adapters.SimpleRowAdapter;
import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.Recording;
import tv.dyndns.piet5211.rempotatoclient.parsers.RecordingsParser;
import tv.dyndns.piet5211.rempotatoclient.parsers.ServiceListParser;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgramme;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgrammeParser;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVService;
import tv.dyndns.piet5211.rempotatoclient.util.DateFormatter;
import tv.dyndns.piet5211.rempotatoclient.util.TimeUtils;

public class SearchEPG extends ActionBarActivity {

	private String token;
	private String baseUrl;
	private boolean isTrial;
	private String defaultQuality;
	private String defaultPostPadding;
	private String defaultPrePadding;
	/**
	 * Starts empty, so findChannelName returns "" if the channel fetch fails.
	 */
	private List<TVService> channels = new ArrayList<TVService>();
	private String searchText;
	private String textType;
	private boolean onlyNew;
	/**
	 * Replaced by fetchSearchResults, reordered in place by the sort methods, and read by both
	 * list builders.
	 */
	private List<TVProgramme> programmes;
	private List<String> sectionHeaders = new ArrayList<String>();
	private ProgressDialog progressDialog;
	final SimpleDateFormat timeFormat = new SimpleDateFormat("EEE dd MMM HH:mm");
	final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d MMM yyyy");    
	private ListView listView;
	/**
	 * Used to put the "*" marker on programmes that already have a recording; reloaded in
	 * onActivityResult.
	 */
	private List<Recording> recordings;
	private SharedPreferences prefs;
	/**
	 * Kept so onDestroy can interrupt it.
	 */
	private Thread searchThread;
	private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;

	/**
	 * The thread runs fetchSearchResults and then hands over to onSearchFinished on the UI thread.
	 */
	private void startSearchThread(final String urlForSearch) {
		searchThread = new Thread(new Runnable() {

			private void notifyFinished() {
				// The interrupt flag is set by onDestroy; when it is set, the UI callback is
				// skipped.
				if (!searchThread.isInterrupted()) {
					runOnUiThread(new Runnable() {
						public void run() {
							onSearchFinished();
						}
					});
				}
			}

			@Override
			public void run() {
				Log.d("SearchEPG", "Thread run()");
				fetchSearchResults(urlForSearch);
				notifyFinished();
			}
		});
		// The dialog is shown before the thread starts, so onSearchFinished always has one to
		// dismiss.
		showProgressDialog();
		searchThread.start();
	}

	/**
	 * Returns the callsign of the channel with the given unique id, or "" if the channel is not
	 * found. channels must already be loaded. If loading the channel list failed, channels is
	 * empty and every programme gets "".
	 */
	private String findChannelName(String channelId){
		String result="";
		for (TVService service : channels) {
			if (service.uniqueId.equals(channelId)) {
				result = service.callsign;
				break;
			}
		}
		return result;
	}

	/**
	 * Keeps only the programmes that are first showings; this is applied when the "onlyNew"
	 * option is on.
	 */
	private void keepFirstShowings(){
		List<TVProgramme> keepProgrammes = new ArrayList<TVProgramme>();
		for (TVProgramme p: programmes)	{
			if (p.firstShowing) {
				keepProgrammes.add(p);
			}
		}
		programmes=keepProgrammes;	
	}

	/**
	 * Compares raw start times as longs, so the order matches the day grouping in
	 * showGroupedByDay.
	 */
	private void sortByStartTime() {
		Comparator<TVProgramme> dateComparator = new Comparator<TVProgramme>() {
			public int compareByStart(TVProgramme a, TVProgramme b) {
				return Long.valueOf(a.getStartTime()).compareTo(Long.valueOf(b.getStartTime()));
			}
			public int compare(TVProgramme a, TVProgramme b) {
				return compareByStart(a,b);
			}
		};
		Collections.sort(programmes,dateComparator);	
	}

	/**
	 * Case-insensitive title order; a null title would fail here.
	 */
	private void sortByTitle() {
		Comparator<TVProgramme> titleComparator = new Comparator<TVProgramme>() {
			public int compareByTitle(TVProgramme a, TVProgramme b) {
				return a.getTitle().compareToIgnoreCase(b.getTitle());
			}
			public int compare(TVProgramme a, TVProgramme b) {
				return compareByTitle(a,b);
			}
		};

		Collections.sort(programmes,titleComparator);
	}

	SectionedGuideAdapter adapter;

	/**
	 * Expects programmes to be sorted by start time: a section closes whenever the next item
	 * starts on a different day, so an unsorted list would repeat day headers.
	 */
	private void showGroupedByDay() {
		adapter = new SectionedGuideAdapter(this, programmes, baseUrl) {
			@Override
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
				TextView result = (TextView) convertView;

				if (convertView == null) {
					result = (TextView) getLayoutInflater().inflate(R.layout.header, null);
				}

				result.setText(caption);

				return (result);
			}
		};

		List<String> descriptions = new ArrayList<String>();
		String lastDate;
		long nextStartTime = 0;
		String description;
		// descriptions collects the rows for the current day until that day's section is closed.
		for (int i=0; i<programmes.size(); i++) {

			TVProgramme p = programmes.get(i);
			long endTime =  TimeUtils.ticksToUnixMillis(p.getEndTime());
			long startTime =  TimeUtils.ticksToUnixMillis(p.getStartTime());						
			// programmes that already have a recording are marked with "*"
			Recording r = ProgrammeLookup.findByProgrammeId(recordings, p.getId());
			if (r != null){
				description = "*";    
			} else {
				description="";
			}
			description += DateFormatter.formatDateTime(this,2,startTime);
			description += "-" + DateFormatter.formatDateTime(this,2,endTime) + " " + p.getTitle() + " " + p.getCallsign();
			descriptions.add(description);

			// nextStartTime holds the next item's start time. For the last item the flag
			// i+1 >= size closes the final section instead.
			if (i+1 < programmes.size()) {
				TVProgramme next = programmes.get(i+1);
				nextStartTime = TimeUtils.ticksToUnixMillis(next.getStartTime());						
			}
			// Example with programmes on days A, A, B: at i=0 the next day matches and nothing
			// closes; at i=1 the next is on B, so section A gets two rows; at i=2 the end of the
			// list closes section B with one row.
			if (i+1 >= programmes.size() || !dayFormat.format(nextStartTime).equals(dayFormat.format(startTime))) {
				// The rows are copied because descriptions is cleared below and reused for the
				// next day.
				ArrayList<String> sectionRows = new ArrayList<String>();
				for (String row : descriptions) {
					sectionRows.add(row);
				}
				lastDate = dayFormat.format(startTime); 
				adapter.addSection(lastDate, new SimpleRowAdapter(this, R.layout.row,sectionRows, baseUrl, programmes));
				// The adapter is set again after each section is added, so the list always shows
				// the sections built so far.
				listView.setAdapter(adapter);
				descriptions.clear();
			}
		}
		if (programmes.size() == 0) {
			Toast.makeText(getBaseContext(), R.string.Nodata,Toast.LENGTH_LONG).show();
		} 
	}


	/**
	 * One section with an empty caption, in the current order of programmes, which the title menu
	 * action sorts first.
	 */
	private void showFlatList() {
		adapter = new SectionedGuideAdapter(this, programmes, baseUrl) {
			@Override
			protected View getHeaderView(String caption, int index, View convertView, ViewGroup parent) {
				TextView result = (TextView) convertView;

				if (convertView == null) {
					result = (TextView) getLayoutInflater().inflate(R.layout.header, null);
				}

				result.setText(caption);

				return (result);
			}
		};
		List<String> descriptions = new ArrayList<String>();
		String description;
		for (TVProgramme p: programmes) {
			long endTime =  TimeUtils.ticksToUnixMillis(p.getEndTime());
			long startTime =  TimeUtils.ticksToUnixMillis(p.getStartTime());						
			Recording r = ProgrammeLookup.findByProgrammeId(recordings, p.getId());
			if (r != null){
				description = "*";    
			} else {
				description="";
			}
			// Style 3 is used for the start time and style 2 for the end time, with the same "*"
			// prefix rule as the grouped view.
			description += DateFormatter.formatDateTime(this,3,startTime) + "-" + DateFormatter.formatDateTime(this,2,endTime) ;
			description += " " + p.getTitle() + " " + p.getCallsign();
			descriptions.add(description);
		}
		if (descriptions.size() == 0) {
			Toast.makeText(getBaseContext(), R.string.Nodata,Toast.LENGTH_LONG).show();
		}

		// The cast works because descriptions was created as an ArrayList.
		adapter.addSection("", new SimpleRowAdapter(this, R.layout.row, (ArrayList<String>) descriptions, baseUrl, programmes));
		listView.setAdapter(adapter);
	}

	/**
	 * This runs on the worker thread and must not touch views. It fills channels, programmes and
	 * recordings for onSearchFinished to use.
	 */
	protected Void fetchSearchResults(String urlForSearch) {
		// The channel list is fetched first, because the search results need callsigns. Any failure
		// is only logged.
		String urlForChannels = baseUrl + "/xml/channels/all";     
		try {
			HttpRetriever httpRetriever = new HttpRetriever();
			token = prefs.getString("token", token);
			String servicesList = httpRetriever.fetchZippedText(this, urlForChannels, "?token=" + token ,200000);
			ServiceListParser serviceDetails = new ServiceListParser(this, 3, servicesList, null, "?token=" + token);
			channels = serviceDetails.parseServices();
		} catch (Throwable t) {
			Log.e("Loadfeed", t.getMessage(), t);     
		} 
		// Escapes XML special characters before the text goes into the request; "A & B" is sent as
		// "A &amp; B".
		String escapedSearchText = searchText == null ? null : TextUtils.htmlEncode(searchText);
		String searchRequest="<?xml version=\"1.0\" encoding=\"utf-16\"?> <EPGSearch xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><MatchType>Contains</MatchType><TextType>" + textType + "</TextType>  <TextToSearch>" + escapedSearchText + "</TextToSearch> <LimitToDateRange>false</LimitToDateRange> </EPGSearch>";
		String reply = HttpRetriever.postXml(urlForSearch,searchRequest);
		// A failed post becomes an empty reply, so the parser still runs and programmes is set.
		if (reply == null) reply = "";
		TVProgrammeParser parser = new TVProgrammeParser(SearchEPG.this, false, false, 2, reply, null);
		programmes = parser.parseProgrammes();
		// Filtering happens before callsigns are filled in, so removed programmes are not looked
		// up.
		if (onlyNew) {
			keepFirstShowings();
		}
		sectionHeaders = new ArrayList<String>();
		token = prefs.getString("token", token);
		String urlForRecordingsList =baseUrl + "/xml/recordings?token=" + token;
		RecordingsParser rec = new RecordingsParser(SearchEPG.this, true, urlForRecordingsList);
		recordings = rec.parseRecordings();
		// Runs after the channel list is loaded; any programme whose channel is missing gets "".
		for (TVProgramme p: programmes) {
			// The callsign is looked up from the serviceId field, which holds the channel id.
			p.setCallsign(findChannelName(p.serviceId));
		}
		return null;
	}

	/**
	 * The dialog can't be cancelled; only onSearchFinished dismisses it.
	 */
	protected void showProgressDialog() {
		progressDialog = new ProgressDialog(SearchEPG.this);
		progressDialog.setMessage(getResources().getString(R.string.Searching));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false); // so that user cannot just discard the dialog
		progressDialog.show();
	}

	/**
	 * Runs on the UI thread once the worker has filled programmes, channels and recordings.
	 */
	protected void onSearchFinished() {
		if (programmes.size()==0){
			Toast.makeText(getBaseContext(), R.string.Nodata, Toast.LENGTH_LONG).show();  
		}
		sortByStartTime();
		showGroupedByDay();
		progressDialog.dismiss();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Request code 0 means the user returned from a screen that may have changed recordings.
		// The recordings are fetched again on a worker thread, and the list is rebuilt on the UI
		// thread so the "*" markers are up to date.
		switch (requestCode) {
		case 0:
			if (resultCode != RESULT_CANCELED) {
				intent.getExtras().getInt("button_id");
				token = prefs.getString("token", token);
				String urlForRecordingsList =baseUrl + "/xml/recordings?token=" + token;
				final RecordingsParser rec = new RecordingsParser(SearchEPG.this, true, urlForRecordingsList);
				new Thread(new Runnable() {
					public void run() {
						recordings = rec.parseRecordings();
						runOnUiThread(new Runnable() {
							public void run() {
								sortByStartTime();
								showGroupedByDay();
							}
						});
					}
				}).start();
			}
			break;
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		castManager = RemPotatoClient.getCastManager(this);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		if (prefs.getBoolean("UsePaleTheme", false)) {
			setTheme(R.style.LightThemeSelector);
		}
		setContentView(R.layout.list);
		listView = (ListView) findViewById(android.R.id.list); 



		prefs  = PreferenceManager.getDefaultSharedPreferences(this);

		Bundle extras = getIntent().getExtras();
		baseUrl = extras.getString("url");

		// The intent token is kept as the fallback for the preference lookup below.
		token = extras.getString("token");
		isTrial = extras.getBoolean("istrial");
		searchText = extras.getString("searchtext");
		textType = extras.getString("texttype");
		onlyNew = 	extras.getBoolean("onlyNew");
		defaultQuality = extras.getString("defaultQuality");
		defaultPrePadding = extras.getString("defaultPrePadding");
		defaultPostPadding = extras.getString("defaultPostPadding");
		// The search thread fetches the channel list before it searches, off the UI thread.
		token = prefs.getString("token", token);
		// The search URL carries the token; the worker builds the channel and recordings URLs
		// itself.
		String urlForSearch = baseUrl + "/xml/programmes/search?token=" + token;
		startSearchThread(urlForSearch);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.scheduled_recording_menu, menu);
		// The preference key is used exactly as written; when it is off, a media route item with a
		// disabled icon opens InApps instead.
		if (prefs.getBoolean(" Betaa1dVoorCast   ", false)) {
			castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
		} else {
			MenuItem mediaRouteMenuItem = menu.add(0, R.menu.scheduled_recording_menu, 0, "");
			if (prefs.getBoolean("UsePaleTheme", false)) {
				mediaRouteMenuItem.setIcon(R.drawable.ic_media_route_disabled_holo_light);
			} else {
				mediaRouteMenuItem.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
			}
			mediaRouteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);        
			mediaRouteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(SearchEPG.this, InApps.class);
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
		// Sets the flag that notifyFinished checks, so onSearchFinished does not run after the
		// activity is gone.
		if (searchThread!=null) searchThread.interrupt();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean result = true;

		int id = menuItem.getItemId();
		// Date sort always pairs with the day-grouped view, and title sort with the flat list,
		// because grouping needs start-time order.
		if (id == R.id.sort_date) {
			sortByStartTime();
			showGroupedByDay();
		} else if (id == R.id.sort_title) {
			sortByTitle();
			showFlatList();
		} else {
			result = super.onOptionsItemSelected(menuItem);
		}
		return result;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Balances the incrementUiCounter call in onResume.
		castManager.decrementUiCounter();

	}

	@Override
	public void onResume() {
		super.onResume();
		// The manager is fetched again before the counter is raised.
		castManager = RemPotatoClient.getCastManager(this);
		castManager.incrementUiCounter();

	}

}
