/*
 * Shows recorded TV programmes from the server's recordedtv XML feed in a flat ListView backed by
 * a RecordingsAdapter, with a search box that filters the adapter as the user types. onCreate
 * reads the connection settings from the preferences ending in "Jordan", builds the feed URL and
 * starts one background load. The worker thread parses the feed and posts onLoadComplete, which
 * sorts by date, clears the search box and dismisses the progress dialog. Each sort refills the
 * adapter and leaves out DRM-protected programmes when ShowDRMasWell is off. Refresh and a delete
 * result re-parse on the UI thread instead. A cast manager is fetched on create and on resume, and
 * its UI counter follows resume and pause.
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgramme;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgrammeParser;

public class TVProgrammeRecordedList extends ActionBarActivity {
	
	/**
	 * Replaced as a whole by each parse; if a parse fails, it keeps its previous contents.
	 */
	private	List<TVProgramme> programmes = new ArrayList<TVProgramme>();

	private ListView listView;
	
	/**
	 * Holds only the ids of programmes that pass the DRM filter, in sorted order.
	 */
	private	List<String> titles; // Titles of the feeds to show

	private	Thread loadThread;
	private	ProgressDialog progressDialog;

	private	RecordingsAdapter adapter;

	private String baseUrl = null, token = null, recordedTvUrl = null;
	private boolean useVplayerGeneral = false, isTrial, debug;
	private float waitSecondsForServerToStartStream;
	private String serverCapabilities;
	private EditText searchBox;

	private SharedPreferences preferences;

	/**
	 * Sends the whole search text to the adapter's filter on every change, including the empty
	 * text set by onLoadComplete.
	 */
	private TextWatcher filterWatcher = new TextWatcher() {
		
		@Override
		public void afterTextChanged(Editable s) { }
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) { 
        
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			adapter.getFilter().filter(s);
		}
	};
	
	/**
	 * Orders programmes newest first, then rebuilds titles and the adapter rows, both skipping
	 * DRM-protected entries when ShowDRMasWell is off.
	 */
	private void sortByDate() {
		try {
	        Comparator<TVProgramme> comparator = new Comparator<TVProgramme>() {
	            private int compareDates(TVProgramme p1, TVProgramme p2) {
					return Long.valueOf(p2.getStartTime()).compareTo(Long.valueOf(p1.getStartTime()));
				}
	            
				@Override
				public int compare(TVProgramme object1, TVProgramme object2) {
					return compareDates(object1, object2);
				}
	        };
	
	        Collections.sort(programmes, comparator);
	        titles = new ArrayList<String>(programmes.size());
	        for (TVProgramme t : programmes) {
	        	// The preference defaults to true, so DRM-protected programmes are shown unless
	        	// the user turns this off.
	        	if( !preferences.getBoolean("ShowDRMasWell", true) && (t.isDrmProtected())){
	        		continue;
	        	}
	        	titles.add(t.getId());	
	        }
		} 
		catch (Throwable t) {
			Log.e("Loadfeed", t.getMessage(), t);
		}
		// The adapter is re-attached on every sort.
		listView.setAdapter(adapter);
		if (programmes != null && !programmes.isEmpty()) {
			adapter.notifyDataSetChanged();
			// Clearing and re-adding rebuild the rows in sorted order. On an empty list the
			// adapter keeps its earlier rows.
			adapter.clear();
			for(int i = 0; i < programmes.size(); i++){
				// This is the inverse of the skip test above: with ShowDRMasWell false, a
				// protected programme is left out, and every other programme is added.
				if( preferences.getBoolean("ShowDRMasWell", true) || !(programmes.get(i).isDrmProtected()) )	{
					adapter.add(programmes.get(i));
				}
			}
		} 
		adapter.notifyDataSetChanged();
		setTitle(R.string.ClickView);
	}

	/**
	 * Orders by title ignoring case. A null title throws, and the catch logs it before the adapter
	 * is still refilled.
	 */
	private void sortByTitle() {
		try {
			Comparator<TVProgramme> comparator = new Comparator<TVProgramme>() {
				private int compareTitles(TVProgramme p1, TVProgramme p2) {
					return(p1.getTitle().compareToIgnoreCase(p2.getTitle()));
				}

				@Override
				public int compare(TVProgramme object1, TVProgramme object2) {
					return compareTitles(object1, object2);
				}
			};

			Collections.sort(programmes, comparator);
			titles = new ArrayList<String>(programmes.size());
			for (TVProgramme t : programmes) {
				if( !preferences.getBoolean("ShowDRMasWell", true) && (t.isDrmProtected())){
					continue;
				}
				titles.add(t.getId());
			}
		}				
		catch (Throwable t) {
			Log.e("Loadfeed", t.getMessage(), t);
		}
		listView.setAdapter(adapter);
		 if (programmes != null && !programmes.isEmpty()) {
			 adapter.notifyDataSetChanged();
			 adapter.clear();
			 for(int i = 0; i < programmes.size(); i++){
				 if( preferences.getBoolean("ShowDRMasWell", true) || !(programmes.get(i).isDrmProtected()) )	{
					 adapter.add(programmes.get(i));
				 }
			 }
		 }
		adapter.notifyDataSetChanged();
		setTitle(R.string.ClickView2);
	}

	private void startLoad() {
		// The worker thread only parses; the sort and the adapter changes happen on the UI thread.
		loadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				Log.d("TVProgrammeRecordedList", "Thread run()");
				fetchProgrammes();
				notifyLoadComplete();
			}

			private void notifyLoadComplete() {
				// Skips the UI update when onDestroy has interrupted this thread.
				if (!loadThread.isInterrupted()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							onLoadComplete();
						}
					});
				}
			}


		});
		showProgressDialog();
		loadThread.start();

	}

	protected void showProgressDialog() {
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.LoadingrecordedTVprograms));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	protected void fetchProgrammes() {
		try {
			TVProgrammeParser tvp = new TVProgrammeParser(this, false, false, 0, recordedTvUrl,  null);
			programmes = tvp.parseProgrammes();
		} 
		catch (Throwable t) {
			Log.e("Loadfeed", t.getMessage(), t);
		}
	} 


	/**
	 * Clearing the box after the sort fires filterWatcher with empty text, which resets any filter
	 * over the freshly filled adapter.
	 */
	protected void onLoadComplete() {
		sortByDate();
		searchBox.setText("");
		progressDialog.dismiss();
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent dataIntent)
	{
		super.onActivityResult(requestCode, resultCode, dataIntent);
		switch(requestCode){
		case 1:
			switch(resultCode)
			{
			case RecordedProgramDetails.RESULT_DELETE_FILE:
				try {
					TVProgrammeParser tvp = new TVProgrammeParser(this, false, false, 0, recordedTvUrl,  null);
					programmes = tvp.parseProgrammes();
				} 
				catch (Throwable t) {
					Log.e("Loadfeed", t.getMessage(), t);
				}
				// Re-parses on the UI thread, without a progress dialog, then refills the list by
				// date.
				sortByDate();
				break;
			default:
			}
			break;
		default:
		}         
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Fetched first so the cast manager is ready by the time onCreateOptionsMenu uses it.
		castManager = RemPotatoClient.getCastManager(this);
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this); 
		if (preferences.getBoolean("UsePaleTheme", false)){
			setTheme(R.style.LightThemeSelector);
		}
	
		setContentView(R.layout.recordings_layout);
		
		listView = (ListView) findViewById(android.R.id.list);

		searchBox = (EditText) findViewById(R.id.search_box);
		searchBox.addTextChangedListener(filterWatcher);
		listView.setTextFilterEnabled(true);
		
		// Keeps the keyboard hidden on entry even though the search box is present.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN); 
		
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		Intent dataIntent = getIntent();
		Bundle extras = dataIntent.getExtras();
		// Each setting falls back to its given default when its key is missing.
		this.baseUrl = preferences.getString("urlJordan", "");
		this.token = preferences.getString("tokenJordan", "");
		this.useVplayerGeneral = preferences.getBoolean("UseVplayerGeneralJordan", false);
		this.isTrial = preferences.getBoolean("istrialJordan", false);

		this.debug = preferences.getBoolean("debugJordan", false);

		this.waitSecondsForServerToStartStream = preferences.getFloat("waitSecondsForServerToStartStreamJordan", 0);
		this.serverCapabilities = preferences.getString("serverCapabilitiesJordan", "");
				
		adapter = new RecordingsAdapter(this, R.layout.recordings_row, programmes, baseUrl);
		
		// Built once, here; every later load and refresh reuses it.
		recordedTvUrl = this.baseUrl + "/xml/recordedtv?token=" + token;
		    startLoad();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Inflate the menu; this adds items to the action bar if it is present.
		
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.recording_list_menu, menu);
		
		if(preferences.getBoolean(" Betaa1dVoorCast   ", false)){
			castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
		} else	{
			// Its click listener returns true, so a tap is handled there and never reaches
			// onOptionsItemSelected.
			MenuItem purchaseMenu = menu.add(0, R.menu.recording_list_menu, 0, "");
			// Picks the light or dark icon to match the theme chosen in onCreate.
			if (preferences.getBoolean("UsePaleTheme", false)==true) {
				purchaseMenu.setIcon(R.drawable.ic_media_route_disabled_holo_light);
			} else {
				purchaseMenu.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
			}
			purchaseMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			purchaseMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent myIntent = new Intent(TVProgrammeRecordedList.this, InApps.class);
					TVProgrammeRecordedList.this.startActivity(myIntent);
					return true;
				}
			});
		}		
		return true;
	}
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the watcher so no filter calls reach the adapter after destruction.
		searchBox.removeTextChangedListener(filterWatcher);
		if (loadThread != null) {
			loadThread.interrupt();
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		final int id = item.getItemId();
		boolean retval;

		if (id == R.id.sort_date) {
			retval = true;
			// The sort items re-order the list already loaded, without contacting the server.
			sortByDate();
		} else if (id == R.id.sort_title) {
			retval = true;
			sortByTitle();
		} else if (id == R.id.refresh) {
			// Refresh parses on the UI thread with no progress dialog; if it fails, the old list
			// is re-sorted.
			try {
				TVProgrammeParser tvp = new TVProgrammeParser(this, false, false, 0, recordedTvUrl,  null);
				programmes = tvp.parseProgrammes();
			} 
			catch (Throwable t) {
				Log.e("Loadfeed", t.getMessage(), t);
			}
			retval = true;
			sortByDate();
		} else {
			// Items not handled here go to the superclass, which decides the return value.
			retval = super.onOptionsItemSelected(item);
		}

		return retval;
	}
	
		/**
		 * Set in both onCreate and onResume.
		 */
		private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;

		@Override
		protected void onPause() {
			super.onPause();
			// Paired with incrementUiCounter() in onResume, where the manager is fetched again before use.
			castManager.decrementUiCounter();
		}

		
		@Override
		public void onResume() {
			super.onResume();
			// The manager is fetched again on every resume before its counter is raised, so
			// onPause lowers the count on that same instance.
			castManager = RemPotatoClient.getCastManager(this);
			castManager.incrementUiCounter();
		}
}
