/*
 * Shows recorded TV programmes from the server's recordedtv XML feed in an expandable list backed
 * by a GroupedRecordingsAdapter. onCreate reads connection settings from the launching intent,
 * builds the feed URL and starts a background load. The worker thread only parses the feed into
 * programmes, then posts onLoadComplete to the UI thread, which sorts by date or title, refills
 * the adapter and dismisses the progress dialog. Menu items restart the load with a sort mode, and
 * tapping a child opens RecordedProgramDetails for a result. A delete result from that screen
 * re-parses and re-sorts by date.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.ExpandableListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgramme;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgrammeParser;
import tv.dyndns.piet5211.rempotatoclient.util.TimeUtils;

public class TVProgrammeRecordedExpandableList extends ExpandableListActivity {
	
	/**
	 * Rebuilt by each sort so its order matches the sorted programmes.
	 */
	private	List<String> titles; // Titles of the feeds to show
	/**
	 * Replaced as a whole by each parse; it starts empty so the adapter can be built in onCreate
	 * before any load finishes.
	 */
	private	List<TVProgramme> programmes = new ArrayList<TVProgramme>();

	/**
	 * Kept so onDestroy can interrupt it, and so notifyLoadComplete can check that flag before
	 * touching the UI.
	 */
	private	Thread loadThread;
	private	ProgressDialog progressDialog;
	
	private	GroupedRecordingsAdapter adapter;
	
	/**
	 * token first comes from the intent extras but is then overridden by the saved "token"
	 * preference when one exists; recordedTvUrl is built from baseUrl and token in onCreate.
	 */
	private String baseUrl = null, token = null, quality = null, recordedTvUrl = null;
	private boolean useVplayerGeneral = false, isTrial, debug;
	private float waitSecondsForServerToStartStream;
	private String serverCapabilities;
	
	private SharedPreferences preferences;
	
	/**
	 * Orders programmes newest first, rebuilds titles from their ids, then re-attaches the adapter
	 * and replaces its contents with the sorted list.
	 */
	private void sortByDate() {
		try {
	        Comparator<TVProgramme> comparator = new Comparator<TVProgramme>() {
	            private int compareDates(TVProgramme p1, TVProgramme p2) {
					// The operands are swapped to give a descending order: for start times 100 and
					// 200, compare(100, 200) is positive, so 200 is placed first.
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
	        	titles.add(t.getId());
	        }
		} 
		catch (Throwable t) {
			Log.e("Loadfeed", t.getMessage(), t);
		}
		 setListAdapter(adapter);
		 registerForContextMenu(getExpandableListView());
		    // When the load returned no programmes, the adapter keeps its earlier rows; otherwise
		    // they are cleared and replaced.
		    if (programmes != null && !programmes.isEmpty()) {
		    	adapter.notifyDataSetChanged();
		    	adapter.clearProgrammes();
		    	adapter.setProgrammes(programmes);
		    } 
		 adapter.notifyDataSetChanged();
		 setTitle(R.string.ClickView);
	}
	
	/**
	 * Orders programmes by title, ignoring case, so "apple" sorts before "Banana". titles takes
	 * the episode title where one is set, giving one entry per programme.
	 */
	private void sortByTitle() {
		try {
	        Comparator<TVProgramme> comparator = new Comparator<TVProgramme>() {
	            private int compareTitles(TVProgramme p1, TVProgramme p2) {
	            	// A null title throws here, and the catch below logs it.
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
	        	// An empty or null episode title falls back to the programme id, so every
	        	// programme adds one entry to titles.
	        	if ((t.getEpisodeTitle() == null) || (t.getEpisodeTitle()).equals("")) {
	        		titles.add(t.getId());
	        	} else {
	        		titles.add(t.getEpisodeTitle());
	        	}
	        }
		} catch (Throwable t) {
			Log.e("Loadfeed", t.getMessage(), t);
		}
		setListAdapter(adapter);
		 registerForContextMenu(getExpandableListView());
		    if (programmes != null && !programmes.isEmpty()) {
		    	adapter.notifyDataSetChanged();
		    	adapter.clearProgrammes();
		    	adapter.setProgrammes(programmes);
		    } 
		adapter.notifyDataSetChanged();
		setTitle(R.string.ClickView2);
	}
	
	/**
	 * The sortMode is passed through the load and picks the sort afterwards: 1 sorts by date,
	 * 2 by title, anything else only closes the dialog.
	 */
	private void startLoad(final int sortMode) {
		// The worker thread does no sorting and makes no adapter changes; those happen in
		// onLoadComplete on the UI thread.
		loadThread = new Thread(new Runnable() {

			@Override
			public void run() {
				 Log.d("TVProgrammeRecordedExpandableList", "Thread run()");
				 fetchProgrammes(sortMode);
				 notifyLoadComplete();
				 }

			private void notifyLoadComplete() {
				 // onDestroy sets this flag, so a load that ends after the activity is gone
				 // neither sorts nor dismisses the dialog.
				 if (!loadThread.isInterrupted()) {
				        runOnUiThread(new Runnable() {
				                @Override
				                public void run() {
				                        onLoadComplete(sortMode);
				                }
				        });
				 }
			}

			
		});
		// The dialog is created before the thread starts, so progressDialog is set by the time
		// onLoadComplete dismisses it.
		showProgressDialog();
		loadThread.start();
		
	}
	
	
	/**
	 * On a parse failure programmes keeps its previous contents and sortMode is returned unchanged.
	 */
	protected int fetchProgrammes(int sortMode) {
		try {
			TVProgrammeParser tvp = new TVProgrammeParser(this, false, false, 0, recordedTvUrl,  null);
			// The parse runs on the worker thread, and its result replaces programmes in a single
			// assignment.
			programmes = tvp.parseProgrammes();
		} 
		catch (Throwable t) {
			Log.e("Loadfeed", t.getMessage(), t);
		}
		return sortMode;
	}
	
	
	protected void showProgressDialog() {
		 progressDialog = new ProgressDialog(this);
		 progressDialog.setMessage(getResources().getString(R.string.LoadingrecordedTVprograms));
		 progressDialog.setIndeterminate(true);
		 // Cancelling only closes the dialog; the worker thread keeps running and onLoadComplete
		 // still follows.
		 progressDialog.setCancelable(true);
		 progressDialog.show();
	}
	
	/**
	 * Posted through runOnUiThread, because the sort methods change the adapter and the list view.
	 */
	protected void onLoadComplete(int sortMode) {
		 switch (sortMode) {
		 case 1:
		     sortByDate();
		     break;
		 case 2:
		     sortByTitle();
		     break;
		 default:
		 }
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
	            // RESULT_DELETE_FILE from the details screen makes the list reload; the parse runs
	            // here on the UI thread, not on the load thread.
	            case RecordedProgramDetails.RESULT_DELETE_FILE:
	            	try {
	            		TVProgrammeParser tvp = new TVProgrammeParser(this, false, false, 0, recordedTvUrl,  null);
	        			programmes = tvp.parseProgrammes();
	        		} 
	        		catch (Throwable t) {
	        			Log.e("Loadfeed", t.getMessage(), t);
	        		}
	            	// The list is re-sorted by date whatever sort was shown before. If the parse
	            	// failed, the earlier list is sorted again.
	            	sortByDate();
	        		break;
	        	default:
	        	}
	            break;
	        default:
	        }         
	    }
	 
	 
	 @Override
	 public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		
		super.onChildClick(parent, v, groupPosition, childPosition, id);
	    // Takes the tapped programme from the adapter and packs its fields, plus the connection
	    // settings, into extras for the details screen.
	    TVProgramme	t = (TVProgramme) adapter.getChild(groupPosition, childPosition);	    
	    String filename = t.getFileName();
	    
	        Intent myIntent = new Intent(this, tv.dyndns.piet5211.rempotatoclient.RecordedProgramDetails.class);
	        myIntent.putExtra("TVProgram", t);
	        
	        myIntent.putExtra("idshow", t.getFileName());
	        // Only spaces are encoded: "My Show" becomes "My%20Show".
	        myIntent.putExtra("id", t.getId().replace(" ", "%20"));
	        myIntent.putExtra("title", t.getTitle());
	        myIntent.putExtra("Episodetitle", t.getEpisodeTitle());
	        myIntent.putExtra("description", t.getDescription());
	        myIntent.putExtra("url", this.baseUrl);
	    	myIntent.putExtra("token", token);
	    	myIntent.putExtra("UseVplayerGeneral", useVplayerGeneral);
	    	myIntent.putExtra("istrial", isTrial);
	    	myIntent.putExtra("debug", debug );
	    	myIntent.putExtra("filename", filename);
	    	myIntent.putExtra("callsign", t.getCallsign() );
	    	myIntent.putExtra("starttime", t.getStartTime());
	    	
	    	myIntent.putExtra("waitSecondsForServerToStartStream", waitSecondsForServerToStartStream);
	    	myIntent.putExtra("serverCapabilities", serverCapabilities);
	    
		        	// The duration is the difference of the end and start times after each is
		        	// converted with TimeUtils.ticksToUnixMillis, whereas the starttime extra
		        	// above is the unconverted value.
		        	myIntent.putExtra("duration", (TimeUtils.ticksToUnixMillis(t.getEndTime()) - TimeUtils.ticksToUnixMillis(t.getStartTime())));
	    			
	        // Request code 1 sends the result to onActivityResult, where RESULT_DELETE_FILE
	        // triggers a reload.
	        startActivityForResult(myIntent, 1);	      
	         
	        
	        return true;
		}
		

	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        
	        preferences = PreferenceManager.getDefaultSharedPreferences(this); 
			// The theme is chosen before any content view is created, which setTheme needs in
			// order to take effect.
			if (preferences.getBoolean("UsePaleTheme", false)){
				setTheme(R.style.LightThemeSelector);
			}
	        
	        Intent dataIntent = getIntent();
	        // The intent must carry extras: getExtras returns null when there are none, and the
	        // reads below would then throw.
	        Bundle extras = dataIntent.getExtras();
	        this.baseUrl = extras.getString("url");
	    	this.token = extras.getString("token");
	    	quality = extras.getString("quality");
	    	this.useVplayerGeneral = extras.getBoolean("UseVplayerGeneral");
	    	this.isTrial = extras.getBoolean("istrial");
	    	
	    	this.debug = extras.getBoolean("debug");
	    	
	    	this.waitSecondsForServerToStartStream = extras.getFloat("waitSecondsForServerToStartStream");
	    	this.serverCapabilities = extras.getString("serverCapabilities");
	    	
	    	adapter = new GroupedRecordingsAdapter(this, R.layout.recordings_row, programmes, baseUrl);
	    	// The saved preference wins over the intent's token; the intent value is only the
	    	// default.
	    	token = preferences.getString("token", token);
	        recordedTvUrl = this.baseUrl + "/xml/recordedtv?token=" + token;
	        // The first load sorts by title (mode 2).
	        startLoad(2);
	 }
	 
	 @Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		 MenuInflater inflater = getMenuInflater();
		 inflater.inflate(R.menu.recording_list_menu, menu);
		 return true;
	 }
	 
	 
	 @Override
	 protected void onDestroy() {
	    	super.onDestroy();
	    	if(loadThread != null){
	    		// This only sets the interrupt flag; notifyLoadComplete checks it before posting
	    		// to the UI thread.
	    		loadThread.interrupt();
	    	}
	    }
	 
	 
	 @Override
	 public boolean onOptionsItemSelected(MenuItem item) {
		 final int id = item.getItemId();
		 boolean retval = true;
		 
		 if (id == R.id.sort_date) {
			 startLoad(1);
		 } else if (id == R.id.sort_title) {
			 startLoad(2);
		 } else if (id == R.id.refresh) {
			 // Refresh reloads from the server and sorts by date, just as sort_date does.
			 startLoad(1);
		 } else {
			 // Returning false leaves unknown items to the framework.
			 retval = false;
		 }
		 
		 return retval;
	 }
	  
 	 
}
