/*
 * Shows the server's TV channels in a searchable list and opens either the live-TV screen or the
 * programme list for the tapped channel. onCreate reads connection settings from the launching
 * intent, builds the adapter and calls startLoading. startLoading shows a progress dialog and runs
 * fetchChannels on a worker thread, which downloads and parses the channel list into the channels
 * field and can keep only favourites. Back on the UI thread, onChannelsLoaded refills the adapter
 * from channels and dismisses the dialog. The two sort menu items reorder channels and refill the
 * adapter the same way, and typing in the search box filters through the adapter.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.ServiceListParser;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVService;

public class TVServiceList extends ActionBarActivity 
{
	/**
	 * Built over the initial empty channels list; later lists replace the channels field, so
	 * fetched or sorted results reach the screen by being copied into the adapter with clear and
	 * add.
	 */
	private TvServiceAdapter adapter;
	private ListView listView;
	private EditText searchBox;
	private String url;
	private String kaalUrl;
	private String token;
	private String quality;
	private List<String> titles;
	private List<TVService> channels = new ArrayList<TVService>();
	private ProgressDialog progressDialog;
	private Thread loaderThread;
	/**
	 * Set from the launching intent; when true, fetchChannels drops every channel whose isFavorite
	 * flag is false.
	 */
	private boolean favoritesOnly;
	private boolean channelNumbersOn;
	private boolean trial;
	private boolean is2G;
	private SharedPreferences prefs;
	private String channelsUrl;
	private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;
	private boolean debug;
	private boolean liveTv; //open live TV instead of the programme list
	private String defaultQuality;
	private String defaultPrePadding;
	private String defaultPostPadding;

	private void refreshList()
	{
		try {
			// titles is rebuilt as a callsign list in the same order as channels; the catch only
			// logs, so a failure here does not stop the adapter refill below.
			titles = new ArrayList<String>(channels.size());
			for(TVService channel:channels) {
				titles.add(channel.callsign);
			}
		}
		catch (Throwable t) {
			Log.e("Loadfeed", t.getMessage(), t);
		}

		// When channels is empty the adapter is not cleared, so whatever it already held stays on
		// screen.
		if(null != channels && !channels.isEmpty()) {
			adapter.clear();
			for(int i=0;i<channels.size();i++)
				adapter.add(channels.get(i)); 
		}
		ListView listView=(ListView) findViewById(R.id.list);

		listView.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		setTitle(R.string.ClickView3);

	}

	/**
	 * loaderThread is assigned before start so the inner postChannelsLoaded can read that thread's
	 * interrupt flag.
	 */
	private void startLoading() {
		loaderThread=new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("TVServiceList", "Thread run()");
				fetchChannels();
				postChannelsLoaded();
			}
			private void postChannelsLoaded () {
				// onDestroy interrupts loaderThread; if that happened before this check,
				// onChannelsLoaded is not posted and the destroyed activity's views are left
				// alone.
				if(!loaderThread.isInterrupted()) {
					runOnUiThread(new Runnable () {
						@Override
						public void run() {
							onChannelsLoaded();
						}
					});
				}
			}
		});
		// The dialog is created before the thread starts, so onChannelsLoaded has a progressDialog
		// to dismiss.
		showProgress();
		loaderThread.start();
	}


	/**
	 * Orders channels by callsign with String.compareTo, which is case-sensitive: "BBC" sorts
	 * before "abc" because upper-case letters have lower code points.
	 */
	private void sortByTitle() {
		try {

			Comparator customComparator =
					new Comparator() {
				public int compare(Object channel1,
						Object channel2) {
					return compareByTitle(
							(TVService)channel1,
							(TVService)channel2);
				}
				public
				int compareByTitle(TVService channel1,
						TVService channel2) {
					return channel1.callsign.compareTo(channel2.callsign);
				}
			};
			Collections.sort(channels,
					customComparator);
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
		setTitle(R.string.ClickView); 


	}


	/**
	 * Orders channels numerically by channelNumber parsed as Long, so "9" comes before "10", where
	 * a text sort would put "10" first. A channel number that is not a whole number makes
	 * parseLong throw; the catch logs it and the adapter is still refilled from channels.
	 */
	private void sortByNumber() {
		try {

			Comparator customComparator =
					new Comparator() {
				public int compare(Object channel1,
						Object channel2) {
					return compareByNumber(
							(TVService)channel1,
							(TVService)channel2);
				}
				public
				int compareByNumber(TVService channel1,
						TVService channel2) {
					Long num1 = Long.parseLong(channel1.channelNumber);
					Long num2 = Long.parseLong(channel2.channelNumber);

					return num1.compareTo(num2);
				}
			};
			Collections.sort(channels,
					customComparator);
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
		setTitle(R.string.ClickView);


	}

	/**
	 * Cancelable, so Back only closes the dialog; the loader thread keeps running and the list is
	 * still filled when it finishes.
	 */
	protected void showProgress() {
		progressDialog=new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.LoadingTVchannels));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(true);
		progressDialog.show();
	}

	/**
	 * Runs on the loader thread. The token is re-read from preferences, keeping the current one
	 * when none is stored, and is passed as a query string to both the download and the parser.
	 * Any failure is logged and leaves channels as it was, initially the empty list, and the
	 * favourites filter still runs on that list.
	 */
	protected Void fetchChannels() 
	{
		try {
			HttpRetriever retriever = new HttpRetriever();
			token = prefs.getString("token", token); //in case token has changed, update it here
			String contents = retriever.fetchZippedText(this, channelsUrl, "?token="+token,200000);
			ServiceListParser sp = new ServiceListParser(this,3,contents,null,"?token="+token);
			channels = sp.parseServices();
		}
		catch (Throwable t) 
		{
			Log.e("Loadfeed", t.getMessage(), t);
		}
		// The filter builds a new list and swaps it in rather than removing items in place.
		if(favoritesOnly) {
			List<TVService> filterchannels = new ArrayList<TVService>();
			for (TVService item:channels) {
				if(item.isFavorite) {
					filterchannels.add(item);
				}
			}
			channels=filterchannels;
		}

		return null;
	}



	/**
	 * Each keystroke hands the whole current text to the adapter's filter; the other two callbacks
	 * do nothing.
	 */
	private TextWatcher searchWatcher = new TextWatcher() { //livesearch

		public void afterTextChanged(Editable s) {
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

			if(debug) Log.i("TVServiceList","to filter on:"+s);
			adapter.getFilter().filter(s);
		}

	};	


	/**
	 * Clearing the search box after the refill stops text typed during loading from leaving the
	 * list filtered.
	 */
	protected void onChannelsLoaded() {
		refreshList();
		progressDialog.dismiss();
		searchBox.setText(""); 
	}


	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);


		castManager = RemPotatoClient.getCastManager(this);

		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The theme is set before setContentView because it only affects views inflated after it.
		if(prefs.getBoolean("UsePaleTheme", false)) {
			setTheme(R.style.LightThemeSelector);
		}

		setContentView(R.layout.recordings_layout2);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		listView=(ListView) findViewById(R.id.list);
		searchBox = (EditText) findViewById(R.id.search_box);
		searchBox.addTextChangedListener(searchWatcher);

		listView.setTextFilterEnabled(true);
		// The tapped position is resolved through the adapter's displayedItems rather than
		// channels, so the extras come from the row as the adapter currently shows it.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent showContent;

				// liveTv is read at click time, so it already holds the value assigned from the
				// extras further down.
				if(liveTv) {
					showContent = new Intent(TVServiceList.this,
							LiveTV.class);
				}
				else {
					showContent = new Intent(TVServiceList.this,
							TVProgrammeList.class);
				}
				showContent.putExtra("serviceId",
						adapter.displayedItems.get(position).uniqueId);
				showContent.putExtra("callsign",
						adapter.displayedItems.get(position).callsign);
				showContent.putExtra("channel",
						adapter.displayedItems.get(position).channelNumber);

				showContent.putExtra("subchannel",
						adapter.displayedItems.get(position).subChannelNumber);

				showContent.putExtra("url",
						url);
				showContent.putExtra("urlkaal",
						kaalUrl);
				showContent.putExtra("debug",
						debug);
				showContent.putExtra("comingfromEPG",
						false);
				showContent.putExtra("token",
						token);
				showContent.putExtra("is2G",
						is2G);
				showContent.putExtra("istrial",
						trial);
				showContent.putExtra("defaultQuality",
						defaultQuality);
				showContent.putExtra("defaultPrePadding",
						defaultPrePadding);
				showContent.putExtra("defaultPostPadding",
						defaultPostPadding);


				startActivity(showContent);

			}
		});

		liveTv = extras.getBoolean("livetv");
		debug = extras.getBoolean("debug");
		url = extras.getString("url");
		kaalUrl = extras.getString("urlkaal");
		token = extras.getString("token");
		trial = extras.getBoolean("istrial");
		is2G = extras.getBoolean("is2G");
		quality= extras.getString("quality");
		favoritesOnly = extras.getBoolean("FavoriteChannelsOnlyInChannelList");
		channelNumbersOn =  extras.getBoolean("ChannelNumbersOnInChannelList");
		defaultQuality = extras.getString("defaultQuality");
		defaultPrePadding = extras.getString("defaultPrePadding");
		defaultPostPadding = extras.getString("defaultPostPadding");

		adapter = new TvServiceAdapter(this,
				R.layout.recordings_row,
				channels,
				url,
				channelNumbersOn);

		// Channel list endpoint derived from the server url in the intent; fetchChannels appends
		// the token query.
		channelsUrl = url+"/xml/channels/all";

		// Loading starts last, after every field that fetchChannels and the adapter refill rely on
		// has been set.
		startLoading();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.tvservices_list_menu, menu);
		// With that preference flag on, the cast manager adds a real media route button; otherwise
		// a placeholder item with a disabled route icon is added that opens InApps when tapped.
		if(prefs.getBoolean(" Betaa1dVoorCast   ", false)) {
			castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
		}
		else {
			MenuItem item = menu.add(0, R.menu.tvservices_list_menu, 0, "");
			if(prefs.getBoolean("UsePaleTheme", false)) {
				item.setIcon(R.drawable.ic_media_route_disabled_holo_light); 
			}
			else{
				item.setIcon(R.drawable.ic_media_route_disabled_holo_dark); 
			}
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() { 

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent goToInApps= new Intent(TVServiceList.this,
							InApps.class);
					startActivity(goToInApps);
					return true;
				}
			});
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// interrupt only sets the thread's flag and does not stop a download in progress, but
		// postChannelsLoaded checks that flag before posting to the UI thread.
		searchBox.removeTextChangedListener(searchWatcher);
		if( loaderThread!=null ) {
			loaderThread.interrupt();
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled=false;

		switch (item.getItemId()) {
		case R.id.sort_title:
			sortByTitle();
			handled=true;
			break;
		case R.id.sort_number:
			sortByNumber();
			handled=true;
			break;
		}
		// Items other than the two sort entries are passed to the superclass.
		return(handled ? true : super.onOptionsItemSelected(item));


	}

	@Override
	protected void onPause() {
		super.onPause();
		// Paired with incrementUiCounter in onResume.
		castManager.decrementUiCounter();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The manager is fetched again before incrementing, so the counter goes to the current
		// instance.
		castManager =RemPotatoClient.getCastManager(this);
		castManager.incrementUiCounter();

	}

}
