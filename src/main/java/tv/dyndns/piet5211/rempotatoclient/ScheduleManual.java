/*
 * Lets the user schedule a manual recording by picking a channel, a date, a start time and a
 * duration in minutes, then posting the request to the server. The date and time buttons open
 * picker dialogs through showDialog and onCreateDialog, and their listeners write plain text into
 * dateText and timeText. The channel button starts a channel picker for result, and
 * onActivityResult stores the returned serviceId and shows the callsign. The record button checks
 * the inputs, then calls sendRecordingRequest, which turns the date and time text into a UTC
 * timestamp with toUtcDateTime. The cast manager's UI counter goes up in onResume and down in
 * onPause.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.util.FieldExtractor;

public class ScheduleManual extends ActionBarActivity {

	/**
	 * Stays "" until a channel comes back from the picker; the record button refuses to send while
	 * it is still "".
	 */
	private String serviceId = "";
	private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;

	private TextView dateText;
	private TextView timeText;
	private EditText durationEdit;
	SharedPreferences prefs;
	private String token;
	/**
	 * Chosen button style read from preferences; it decides which button theme onCreate applies.
	 */
	private int buttonStyle;

	/**
	 * Parses the text in the device's default time zone, then formats the same instant in UTC. On
	 * a device at UTC+2, a local time of "10:30:00" gives "…T08:30:00", and an early local time
	 * can move the date back one day. If parsing fails, the current time is used instead. Unpadded
	 * input such as "9:5:00" from the pickers still parses, because SimpleDateFormat's numeric
	 * fields accept fewer digits when parsing.
	 */
	public static String toUtcDateTime(String date, String time){
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date localTime = new Date();
		try {
			localTime = dateTimeFormat.parse(date + " " + time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// Only the output formats are set to UTC; the parser keeps the default zone, and that
		// difference is what shifts the value.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

		return (dateFormat.format(localTime)+ "T" +  timeFormat.format(localTime));
	}

	/**
	 * Posts a manual recording request for the chosen channel on a worker thread; back on the UI
	 * thread it reports success unless the server reports Success as "false". The failure toasts
	 * tell a scheduling conflict apart from other refusals.
	 */
	private void  sendRecordingRequest(String base, String token, String serviceId, int duration, TextView dayText, TextView timeText, final String manualRecordingName)

	{
		// The recording quality comes from the "defaultQuality" extra of the intent that opened
		// this screen.
		Bundle extras = getIntent().getExtras();
		// Duration goes in as typed and the start time as the UTC string; pre- and post-padding
		// are fixed at 0.
		String xmlForCreatingManualRecording =  
				"<?xml version=\"1.0\" encoding=\"utf-16\"?>" + 
						"<RecordingRequest xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><RequestCreationDate>" + 
						ProgramDetails.getCurrentTimestamp() +  
						"</RequestCreationDate> "  +
						"<RequestType>Manual</RequestType> " + 
						"<SeriesRequestSubType>ThisChannelThisTime</SeriesRequestSubType>" + 
						"<FirstRunOnly>true</FirstRunOnly> " + 
						"<TVProgrammeID>1</TVProgrammeID>"  +  
						"<ServiceID>" +
						serviceId +
						"</ServiceID> " +
						"<Duration>" + duration + "</Duration> " + 
						"<MCChannelID>0</MCChannelID> " + 
						"<KeepUntil>NotSet</KeepUntil>"+ 
						"<Quality>" +
						extras.getString("defaultQuality") +
						"</Quality> " +
						"<Prepadding>0</Prepadding>" + 
						"<Postpadding>0</Postpadding> "+  
						"<StartTime>" + 
						toUtcDateTime(dayText.getText().toString(),timeText.getText().toString())+ 
						"</StartTime>" + 
						"<ManualRecordingName>RMC manual recording</ManualRecordingName>" +
						"</RecordingRequest>";
		Log.i("RecordingRequest", xmlForCreatingManualRecording);
		// The token travels as a query parameter, not in the XML body.
		final String requestUrl = base + "/xml/record/byrecordingrequest" + "?token=" + token;
		new Thread(new Runnable() {
			public void run() {
				// Runs on the worker thread, so the UI is only touched inside runOnUiThread below.
				final String response = HttpRetriever.postXml(requestUrl, xmlForCreatingManualRecording);
				runOnUiThread(new Runnable() {
					public void run() {
						// A null reply from postXml is treated as a lost connection.
						if (response  == null) {
							Toast.makeText(ScheduleManual.this, R.string.Connectionlost, Toast.LENGTH_LONG).show();  
						} else {
							Log.i("Response", response);
							String success = FieldExtractor.extractElement(response,"Success");

							// Any Success value other than "false" counts as scheduled; on
							// "false", RequestResult separates "Conflicts" from other refusals.
							if (success.equals("false")) {
								success = FieldExtractor.extractElement(response,"RequestResult");
								if (success.equals("Conflicts")){
									Toast.makeText(ScheduleManual.this, R.string.Couldnotscheduledueconflict, Toast.LENGTH_LONG).show();
								} else {
									Toast.makeText(ScheduleManual.this, R.string.Couldnotschedule, Toast.LENGTH_LONG).show();
								}
							} else {
								Toast.makeText(ScheduleManual.this, R.string.SchedSuccess, Toast.LENGTH_LONG).show();
							}
						}
					}
				});
			}
		}).start();
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (requestCode) {

		// Request code 1 is the channel picker started by the channel button.
		case 1:
			if (resultCode != RESULT_OK)
				break;

			String callsign = intent.getStringExtra("callsign");
			// This is the value the record button checks and sendRecordingRequest sends as
			// ServiceID.
			serviceId = intent.getStringExtra("serviceid");
			if(prefs.getBoolean("Debug", false))
				Log.i("ScheduleManual", serviceId);
			final TextView channelText = (TextView) findViewById(R.id.channelText);
			channelText.setText(callsign);
			break;
		default:
			break;
		}
	} 

	
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// DatePicker months start at 0, so index 0 becomes 1; fields are not zero-padded, so
			// day 5 of month index 2 gives "-3-5".
			String dateString = year + "-" + (month+1) + "-" + day;
			dateText.setText(dateString);
		}
	};

	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker picker, int hour, int minutes) {
			// Hour is 0–23 even in the 12-hour picker; hour 9 and minute 5 give "9:5:00", which
			// toUtcDateTime accepts.
			String timeString = hour + ":" + minutes + ":" + "00";
			timeText.setText(timeString);
		}
	};



	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Preferences are read before super.onCreate, because the themes below must be set before
		// the activity is created.
		prefs  = PreferenceManager.getDefaultSharedPreferences(this);
		if (prefs.getBoolean("UsePaleTheme", false)) {
			setTheme(R.style.LightThemeSelector);
		}
		// The preference is stored as a string, so it is converted here; values 0 and anything not
		// listed keep the current theme.
		buttonStyle = Integer.valueOf(prefs.getString("custombuttons", "0"));
		switch (buttonStyle)  {
		case 0:
			break;
		case 1:
		case 3:
		case 6:
			setTheme(R.style.CustomButton);
			break;
		case 2:
		case 4:
		case 5:
			setTheme(R.style.CustomButtonSmall);			
			break;
		} 
		// Called only after setTheme, so the chosen theme applies to the layout set below.
		super.onCreate(savedInstanceState);
		castManager = RemPotatoClient.getCastManager(this);
		Bundle extras = getIntent().getExtras();
		final String url = extras.getString("url");
		token = extras.getString("token");

		final boolean channelNumbersOn = extras.getBoolean("ChannelNumbersOnInChannelList");

		setContentView(R.layout.schedule_manual);

		final Button datePickButton = (Button) findViewById(R.id.dateButton);
		datePickButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The id reaches onCreateDialog, where 1 builds the date dialog and 2 the time
				// dialog.
				showDialog(1); // displays dialog
			}
		});
		dateText = (TextView) findViewById(R.id.dateText);

		final Button timePickButton = (Button) findViewById(R.id.timeButton);
		timePickButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDialog(2); // displays dialog
			}
		});
		timeText = (TextView) findViewById(R.id.timeText);

		durationEdit = (EditText) findViewById(R.id.durationEditText);

		final Button channelButton = (Button) findViewById(R.id.channel);
		channelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ScheduleManual.this, TVServiceListPicker.class);
				intent.putExtra("url", url);
				intent.putExtra("token", token);
				intent.putExtra("ChannelNumbersOnInChannelList", channelNumbersOn);
				// Code 1 matches the case handled in onActivityResult.
				startActivityForResult(intent, 1);
			}
		});

		final Button recordButton = (Button) findViewById(R.id.record);
		recordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checks run in this order: channel, duration text, duration not zero, date, start
				// time; only the first failure is reported.
				if (serviceId.equals("")) {
					Toast.makeText(ScheduleManual.this, R.string.NoChannelSelected, Toast.LENGTH_LONG).show();
				} 
				else {
					String durationText = durationEdit.getText().toString();
					if (durationText == null || durationText.equals("")) {
						Toast.makeText(ScheduleManual.this, R.string.Nodurationgiven, Toast.LENGTH_LONG).show();
					} else {
						int duration = Integer.valueOf(durationText);
						if (duration == 0) {
							Toast.makeText(ScheduleManual.this, R.string.Nodurationgiven, Toast.LENGTH_LONG).show();
						} else {
							if (dateText.getText().equals("")) {
								Toast.makeText(ScheduleManual.this, R.string.Nodategiven, Toast.LENGTH_LONG).show();
							} 
							else {
								if (timeText.getText().equals("")) {
									Toast.makeText(ScheduleManual.this, R.string.Nostarttimegiven, Toast.LENGTH_LONG).show();
								} 
								else {
									// A token saved in preferences takes precedence over the one
									// from the intent.
									token = prefs.getString("token", token);
									sendRecordingRequest(url, token, serviceId, duration, dateText, timeText,"");
								}

							}
						}
					}
				}
			}
		});
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Both dialogs open on the current date and time.
		final Calendar cal = Calendar.getInstance();
		int mYear  = cal.get(Calendar.YEAR);
		int mMonth = cal.get(Calendar.MONTH);
		int mDay   = cal. get(Calendar.DAY_OF_MONTH);
		int mHour   = cal. get(Calendar.HOUR_OF_DAY);
		int mMinute   = cal. get(Calendar.MINUTE);


		switch (id) {
		case 1:
			DatePickerDialog dateDialog = new DatePickerDialog(this,
					dateSetListener,
					mYear, mMonth, mDay);
			return dateDialog;
		case 2:
			TimePickerDialog timeDialog = new TimePickerDialog(this,
					timeSetListener,
					mHour, mMinute, false);
			return timeDialog;
		}
		// Ids other than 1 and 2 produce no dialog.
		return null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.about_menu, menu);
		// The preference key is used exactly as written; when it is set, the cast library supplies
		// the media route button.
		if (prefs.getBoolean(" Betaa1dVoorCast   ", false)) {
			castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
		}	else {
			// Otherwise a media route item with a disabled icon is shown, and tapping it opens
			// InApps.
			MenuItem mediaRouteMenuItem = menu.add(0, R.menu.about_menu, 0, "");
			if (prefs.getBoolean("UsePaleTheme", false)) {
				mediaRouteMenuItem.setIcon(R.drawable.ic_media_route_disabled_holo_light);
			} else {
				mediaRouteMenuItem.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
			}
			mediaRouteMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);  
			mediaRouteMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(ScheduleManual.this, InApps.class);
					startActivity(intent);
					return true;
				}
			});
		}
		return true;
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
