/*
 * Shows one channel's programmes that have not yet ended, under a date header row for each day,
 * with a leading * on programmes that have a matching recording. loadProgrammes fetches the
 * programmes through EpgCache and the recordings through RecordingsParser on a worker thread and
 * fills rows and programmes. showProgrammes then binds both lists to a MusicListAdapter on the UI
 * thread. The two lists stay index-aligned, header rows included, so a list position selects both
 * the row text and its TVProgramme. The date menu reloads from a chosen day, and a result for
 * request 0 refreshes one row, returning its programme id when opened from the EPG.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.format.Time;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import com.google.sample.castcompanionlibrary.cast.VideoCastManager;

import tv.dyndns.piet5211.rempotatoclient.adapters.MusicListAdapter;
import tv.dyndns.piet5211.rempotatoclient.parsers.Recording;
import tv.dyndns.piet5211.rempotatoclient.parsers.RecordingsParser;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgramme;
import tv.dyndns.piet5211.rempotatoclient.util.DateFormatter;
import tv.dyndns.piet5211.rempotatoclient.util.TimeUtils;

public class TVProgrammeList extends ActionBarActivity{

	/**
	 * Display strings, one per list row; each index matches the same index in programmes.
	 */
	private List<String> rows = new ArrayList<String>();
	/**
	 * Header rows are TVProgramme objects with row type isDateRow and only a title set.
	 */
	private List<TVProgramme> programmes = new ArrayList<TVProgramme>();

	final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Header text: full weekday name, day of month and month name, in the default locale.
	 */
	final SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE d MMMMM");
	private String callsign;
	private String serverUrl;
	private String token;
	private boolean isTrial;
	private boolean is2G;
	/**
	 * Start time, in epoch milliseconds, of the latest header's day; reset to 0 before each fill.
	 */
	private long lastDay;
	private ArrayList<String> serviceIds;
	private VideoCastManager castManager;
	private ProgressDialog progressDialog;
	/**
	 * True when opened from the EPG; a completed result then ends this activity and returns the
	 * programme id.
	 */
	private boolean fromEpg;
	private Intent resultIntent;
	private String defaultQuality;
	private String defaultPrePadding;
	private String defaultPostPadding;
	private Thread loadThread;
	private SharedPreferences prefs;
	private ListView listView;
	
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// The picked day at midnight in the default time zone; DatePicker's month is
			// zero-based, like Calendar's.
			GregorianCalendar start = new GregorianCalendar(year, month, day);
			loadProgrammes(start);
		}
	};
	/**
	 * Appends a programme that has not ended yet, preceded by a date header when it starts on a
	 * later local day than the previous header. A programme whose end time is now or earlier adds
	 * nothing to either list. Example: programmes starting at 23:30 and 00:15 fall on consecutive
	 * Julian days, so a header is inserted before the second.
	 */
	private void addProgramme(List<String> rows,
			List<Recording> recordings, TVProgramme programme) {
		
		long epgStop=TimeUtils.ticksToUnixMillis(programme.getEndTime());
        long epgStart=TimeUtils.ticksToUnixMillis(programme.getStartTime());

        if (epgStop>System.currentTimeMillis()){
	        // Julian days are computed with each time's local offset, so day boundaries follow the
	        // local dates the headers show. lastDay starts at 0, so the first programme always
	        // gets a header.
	        TimeZone zone = TimeZone.getDefault();
	        if (Time.getJulianDay(epgStart, zone.getOffset(epgStart) / 1000)
	        		> Time.getJulianDay(lastDay, zone.getOffset(lastDay) / 1000)) {
				// Insert a date header row when a new day starts
				lastDay = epgStart;
				TVProgramme prog = new TVProgramme();
				prog.setTitle(dateFormat.format(epgStart));
				prog.setRowType("isDateRow");
				programmes.add(prog);
				rows.add(prog.getTitle());
			}

			programmes.add(programme);
			String timeString = DateFormatter.formatDateTime(
					TVProgrammeList.this, 2, epgStart);
			
			// A programme found among the recordings by its id gets a leading * on its row.
			if (ProgrammeLookup.findByProgrammeId(recordings, programme.getId()) == null) {
				rows.add(timeString + " " + programme.getTitle());
			}
	        else{
	        	rows.add("*"+timeString + " "+ programme.getTitle());
	        	
	        }
        }

	}
	/**
	 * Rewrites the row at pos in place with the same text rules as addProgramme, but never adds
	 * headers. pos must index both lists; a programme that has already ended leaves its row
	 * unchanged.
	 */
	private void updateProgramme(List<String> rows,
			List<Recording> recordings, TVProgramme programme, int pos){
		
		long epgStop=TimeUtils.ticksToUnixMillis(programme.getEndTime());
        long epgStart=TimeUtils.ticksToUnixMillis(programme.getStartTime());

        if (epgStop>System.currentTimeMillis()){
	       
			String timeString = DateFormatter.formatDateTime(
					TVProgrammeList.this, 2, epgStart);
			
			if (ProgrammeLookup.findByProgrammeId(recordings, programme.getId()) == null) {
				rows.set(pos, timeString + " " + programme.getTitle());
			}
	        else{
	        	rows.set(pos, "*"+timeString + " "+ programme.getTitle());
	        	
	        }
        }
	}

	/**
	 * Fetches on a worker thread and shows the list on the UI thread; showProgrammes dismisses the
	 * loading dialog, and an interrupt from onDestroy skips that step.
	 */
	private void loadProgrammes(final Calendar start){
		loadThread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				Log.d("TVProgrammeList", "Thread run()");
				fetchProgrammes(start);

				if(!loadThread.isInterrupted()){
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							showProgrammes();
						}
					});
				}
			}
		});
		showLoadingDialog();
		loadThread.start();
	}
	
	protected void showLoadingDialog(){
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(R.string.LoadingTVprograms));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	protected void fetchProgrammes(Calendar start) {
		try {
			// The token saved in preferences is used, falling back to the one from the Intent when
			// none is stored.
			token = prefs.getString("token", token);
			List<TVProgramme> tvprogrammes = EpgCache.loadProgrammes(TVProgrammeList.this, is2G, start, serverUrl, token, serviceIds, 24, false, false);
			// rows is replaced and programmes cleared only after the EPG fetch returns, so a
			// failure there leaves the previous rows in place.
			rows = new ArrayList<String>();
			programmes.clear();

			token = prefs.getString("token", token);
			String recordingsXmlUrl = serverUrl + "/xml/recordings?token="
					+ token;
			RecordingsParser recordingParser = new RecordingsParser(
					TVProgrammeList.this, true, recordingsXmlUrl);
			List<Recording> recordings = recordingParser.parseRecordings();
			lastDay = 0;
			for (TVProgramme programme : tvprogrammes) {
				addProgramme(rows, recordings, programme);
			}

		} catch (Throwable e) {
			Log.e("Loadfeed", e.getMessage(), e);
		}
	}
	protected void showProgrammes(){
		// A fresh adapter is built on every load over the current lists; the NullPointerException
		// catch lets the dialog still be dismissed when the list view is missing.
		MusicListAdapter adapter = new MusicListAdapter(this, R.layout.row,
				rows, programmes, serverUrl, callsign);
		try{
			listView.setAdapter(adapter);
			}
		catch (NullPointerException e){
		}
		progressDialog.dismiss();
		// A load that produced no rows shows a no-data toast.
		if (rows.size() == 0 ){
			Toast.makeText( getBaseContext(), 
					R.string.Nodata,
					Toast.LENGTH_LONG).show();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 switch (requestCode) {
	   case 0:
	     // button_id is the list position of the programme that was acted on; it indexes both
	     // programmes and rows.
	     if(resultCode != RESULT_CANCELED) {
				final int buttonIndex = data.getExtras().getInt("button_id");

				token = prefs.getString("token", token);
				String recordingsXmlUrl = serverUrl + "/xml/recordings?token="
							+ token;
				final RecordingsParser recordingParser = new RecordingsParser(
						TVProgrammeList.this, true, recordingsXmlUrl);
				// Recordings are parsed on a worker thread, and the row is rewritten on the UI thread.
				new Thread(new Runnable() {
					public void run() {
						final List<Recording> recordings = recordingParser.parseRecordings();
						runOnUiThread(new Runnable() {
							public void run() {
								TVProgramme programme = programmes.get(buttonIndex);
								updateProgramme(rows, recordings, programme, buttonIndex);

								MusicListAdapter adapter = new MusicListAdapter(TVProgrammeList.this, R.layout.row,
										rows, programmes, serverUrl, callsign);

								try{
									listView.setAdapter(adapter);
									}
								catch (NullPointerException e){
								}
								// When opened from the EPG, the launching Intent is returned as
								// the result with the programme id added, and the activity closes.
								if(fromEpg){
									resultIntent.putExtra("tvprogramme_id", programmes.get(buttonIndex).getId());
									TVProgrammeList.this.setResult(RESULT_OK, resultIntent);
									 finish();
								}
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
		// The theme is set here after super.onCreate but before setContentView, so the layout
		// picks it up.
		if (prefs.getBoolean("UsePaleTheme", false) ){
				setTheme(R.style.LightThemeSelector);
			}
			
		setContentView(R.layout.list);
		listView = (ListView) findViewById(android.R.id.list);
		Bundle b = getIntent().getExtras();

		String serviceId = b.getString("serviceId");
		callsign = b.getString("callsign");
		serverUrl = b.getString("url");
		token = b.getString("token");
		isTrial = b.getBoolean("istrial");
		is2G = b.getBoolean("is2G");
		fromEpg = b.getBoolean("comingfromEPG");

		defaultQuality = b.getString("defaultQuality");
		defaultPrePadding = b.getString("defaultPrePadding");
		defaultPostPadding = b.getString("defaultPostPadding");
		// The EPG load takes a list of service ids; this screen passes only its one channel.
		serviceIds = new ArrayList<String>();
		serviceIds.add(serviceId);
		resultIntent = this.getIntent();
		// The first load starts from the current moment.
		loadProgrammes(new GregorianCalendar());
		setTitle(callsign+" "+getResources().getString(R.string.ClickDetails));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.programlist_menu, menu);
        // With this preference on, the cast route button is added; otherwise a placeholder item
        // with a disabled route icon opens InApps.
        if (prefs.getBoolean(" Betaa1dVoorCast   ", false)) {
        		castManager.addMediaRouterButton(menu,
                        R.id.media_route_menu_item);
          }
          else{
	        MenuItem buyitem = menu.add(Menu.NONE, R.menu.programlist_menu, Menu.NONE, "");
	        if (prefs.getBoolean("UsePaleTheme", false)){
	                buyitem.setIcon(R.drawable.ic_media_route_disabled_holo_light);
	                }
	        else{
	                buyitem.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
	        }
	        buyitem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS); 
	        buyitem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

	                @Override
	                public boolean onMenuItemClick(MenuItem menuItem) {
	                        Intent secondaryActivity = new Intent(TVProgrammeList.this, InApps.class);
	                        startActivity(secondaryActivity);
	                        return true;
	                }
	        });
			}
        return true;
	}
    @Override
    protected void onPause() {
            super.onPause();
            // onPause and onResume pair the cast manager's UI counter decrement and increment.
            castManager.decrementUiCounter();
    }

    @Override
    public void onResume() {
            super.onResume();
            castManager =RemPotatoClient.getCastManager(this);
            castManager.incrementUiCounter();
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if(loadThread!=null){
			loadThread.interrupt();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.select_date) {
			// Trial builds see only the first day, so the date picker is not offered.
			if (isTrial) {
				Toast.makeText(TVProgrammeList.this,
						"Trial version can only display 1 day",
						Toast.LENGTH_LONG).show();
			} else {
				showDialog(0);
			}
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {

		// Dialog id 0 is a date picker opened on today's date; any other id gets no dialog.
		Calendar c = Calendar.getInstance();
		int cyear = c.get(Calendar.YEAR);
		int cmonth = c.get(Calendar.MONTH);
		int cday = c.get(Calendar.DAY_OF_MONTH);

		switch (id) {
		case 0:
			return new DatePickerDialog(this, dateSetListener, cyear, cmonth,
					cday);

		}
		return null;
	}
}
