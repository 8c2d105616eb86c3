/*
 * Lets the user pick one TV channel from the server's list and returns it to the calling activity
 * as a result. onCreate reads the server url and token from the intent and wires the adapter,
 * search filter and row click handler. It then starts a worker thread that downloads and parses
 * the channel list into channels and posts populateList to the UI thread. populateList copies
 * channels into the adapter and clears the search box. Tapping a row puts its callsign and service
 * id into the result intent, sets RESULT_OK and finishes.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.ServiceListParser;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVService;

public class TVServiceListPicker extends Activity {
	private TvServiceAdapter adapter;
	private ListView listView;
	private EditText searchBox;
	private String url;
	private String token;
	private List<String> titles;
	private List<TVService> channels = new ArrayList<TVService>();
	private boolean channelNumbersOn;
	private SharedPreferences prefs;
	private String channelsUrl;
	/**
	 * This is the launching intent itself, so the extras it arrived with are returned along with
	 * callsign and serviceid.
	 */
	private Intent resultIntent;
	
	/**
	 * When channels is empty, for example after a failed download, the adapter is not cleared and
	 * keeps what it held.
	 */
	private void populateList() {
		
		
		try {
			titles = new ArrayList<String>(channels.size());
			for(TVService channel:channels) {
				titles.add(channel.callsign);
			}
			
		}
		catch (Throwable t) {
			Log.e("Loadfeed", t.getMessage(), t);
		}
		
	    ListView listView=(ListView) findViewById(R.id.list);
		
		listView.setAdapter(adapter);
		if(null != channels && !channels.isEmpty()) {
			adapter.notifyDataSetChanged();
			adapter.clear();
			for(int i=0;i<channels.size();i++)
				adapter.add(channels.get(i)); 
		}
		adapter.notifyDataSetChanged();
		setTitle(R.string.ClickView3);
		// Clearing the box at the end resets any filter typed while the list was loading.
		searchBox.setText("");
	}
	
	private TextWatcher searchWatcher = new TextWatcher() { //livesearch

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			
			adapter.getFilter().filter(s);
		}

	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(prefs.getBoolean("UsePaleTheme", false)) {
			setTheme(R.style.LightThemeSelector);
		}
		setContentView(R.layout.recordings_layout2);
		resultIntent = getIntent();
		Bundle extras = getIntent().getExtras();
		
		url = extras.getString("url");
		token = extras.getString("token");
		
		channelNumbersOn =  extras.getBoolean("ChannelNumbersOnInChannelList");
		adapter = new TvServiceAdapter(this,
				R.layout.recordings_row,
				channels,
				url,
				channelNumbersOn);
		channelsUrl = url+"/xml/channels/all";
		searchBox = (EditText) findViewById(R.id.search_box);
		searchBox.addTextChangedListener(searchWatcher);
		this.listView=(ListView) findViewById(R.id.list);
		
		this.listView.setTextFilterEnabled(true);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The row is looked up in the adapter's displayedItems, so the returned values
				// come from the row as currently shown.
				resultIntent.putExtra("callsign", adapter.displayedItems.get(position).callsign);
				resultIntent.putExtra("serviceid", adapter.displayedItems.get(position).uniqueId);
				setResult(Activity.RESULT_OK, resultIntent);
				finish();
				
			}
			
		});
		// The channel list is fetched and parsed on a worker thread, and the list is filled on the
		// UI thread once it is in.
		new Thread(new Runnable() {
			public void run() {
				try {
					HttpRetriever retriever = new HttpRetriever();
					// Token re-read from preferences, keeping the intent's value when none is
					// stored.
					token = prefs.getString("token", token); 
					String contents = retriever.fetchZippedText(TVServiceListPicker.this, channelsUrl, "?token="+token,200000);
					ServiceListParser sp = new ServiceListParser(TVServiceListPicker.this,3,contents,null,"?token="+token);
					channels = sp.parseServices();
				}
				catch (Throwable t) 
				{
					// On failure channels stays the initial empty list, and populateList still
					// runs below to attach the adapter and set the title.
					Log.w("Loadfeed", t.getMessage(), t);
				}
				// Posted with no interrupt or lifecycle check, whether or not the download
				// succeeded.
				runOnUiThread(new Runnable() {
					public void run() {
						populateList();
					}
				});
			}
		}).start();
		
	}

}
