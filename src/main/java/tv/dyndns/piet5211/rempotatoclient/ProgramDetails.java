/*
 * Shows the details of one TV programme and lets the user schedule or cancel its recording on a
 * server. onCreate reads the programme from the launching intent, fills the views, and starts
 * loading the description. It then asks the server for the current recordings to decide what the
 * two buttons do; the decision is stored in their tags. Each schedule or cancel action posts an
 * HTTP request on its own worker thread and returns to the UI thread through runOnUiThread. On
 * success it refreshes the state and finishes with RESULT_OK. onDestroy interrupts these threads
 * so that late results are dropped.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.RecordingsParser;
import tv.dyndns.piet5211.rempotatoclient.parsers.Recording;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgramme;
import tv.dyndns.piet5211.rempotatoclient.util.DateFormatter;
import tv.dyndns.piet5211.rempotatoclient.util.FieldExtractor;
import tv.dyndns.piet5211.rempotatoclient.util.TimeUtils;

public class ProgramDetails extends ActionBarActivity {
	private TextView descriptionView;
	private TextView titleView;
	private TextView episodeTitleView;
	private TextView isToBeRecordedView;

	private TextView castView;
	private TextView crewView;
	private Button recordShowButton;
	private Button recordSeriesButton;
	/**
	 * Each worker thread is kept in a field so that onDestroy can interrupt it. Its onResult also
	 * reads the same field to check whether it was interrupted.
	 */
	private Thread oneTimeThread;
	private Thread cancelThread;
	private Thread seriesThread;
	private Thread cancelSeriesThread;
	/**
	 * The recording found for this programme by the last refresh, or null when nothing is
	 * scheduled. The cancel paths dereference it. They are reached only when a button tag says a
	 * recording exists.
	 */
	private Recording currentRecording;
	private ProgressDialog recordingDialog;
	private ProgressDialog scheduleDialog;
	private ProgramDescriptionLoader descriptionLoader;
 
	private String episodeTitle;
	private String callsign;
	private long startTime;
	    private String defaultQuality;
		private String defaultPrePadding ;
		private String defaultPostPadding ;
	
 
	SharedPreferences preferences;
	private boolean isTrial;
	private Intent resultIntent;

	private int buttonId;
	
	private boolean isSeries;
	private String programTitle;
	private String programDescription;
	private TVProgramme tvProgram;


	private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;
	/**
	 * The padding values that the next request sends. showPaddingDialog resets them to the
	 * defaults and must set them before a schedule thread starts, because sendSeriesRequest and
	 * sendOneTimeRequest read these fields.
	 */
	private String prePadding;
	private String postPadding;
	/**
	 * The button style chosen in settings, parsed from a string preference; a non-numeric value
	 * makes Integer.valueOf throw.
	 */
	private int customButtons;

	@Override
	public void onCreate(Bundle icicle) {
		// Themes are applied before super.onCreate and setContentView so that the inflated layout
		// uses them.
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preferences.getBoolean("UsePaleTheme", false)) {
    		this.setTheme(R.style.LightThemeSelector);
    	}
		customButtons=Integer.valueOf(preferences.getString("custombuttons", "0"));
		// Values 1, 3 and 6 select the large button style; 2, 4 and 5 select the small one. Any
		// other value keeps the current theme.
		switch (customButtons) {
		case 1: this.setTheme(R.style.CustomButton); break;
		case 2: this.setTheme(R.style.CustomButtonSmall); break;
		case 3: this.setTheme(R.style.CustomButton); break;
		case 4: this.setTheme(R.style.CustomButtonSmall); break;
		case 5: this.setTheme(R.style.CustomButtonSmall); break;
		case 6: this.setTheme(R.style.CustomButton); break;
		default:
		}
		super.onCreate(icicle);
		

		castManager= RemPotatoClient.getCastManager(this);
	
		// Get incoming intent and extract parameters
		Bundle extras = getIntent().getExtras();
		tvProgram=extras.getParcelable("TVProgram");
		final String id = extras.getString("id");
		programTitle = extras.getString("title");
		episodeTitle = extras.getString("Episodetitle");
		programDescription=extras.getString("description");
		
		isSeries = extras.getBoolean("isseries");
		final String serverURL = extras.getString("serverURL");
		final String token = extras.getString("token");
		isTrial = extras.getBoolean("istrial");
		callsign = extras.getString("callsign");
		startTime = extras.getLong("starttime");
		long stopTime = extras.getLong("stoptime");
		long originalAirDate=extras.getLong("originalAirDate");
		buttonId=extras.getInt("buttonid");
		defaultQuality=extras.getString("defaultQuality");
		 defaultPrePadding = extras.getString("defaultPrePadding");
		 defaultPostPadding = extras.getString("defaultPostPadding");
		
		// The launching intent is reused as the result intent, so the caller gets its own extras
		// back plus button_id.
		resultIntent = getIntent();

		// The token saved in preferences takes precedence. The token from the intent is only the
		// fallback.
		String defaulttoken = preferences.getString("token", token);
		final String recordingsURL = serverURL + "/xml/recordings?token=" + defaulttoken;
		setContentView(R.layout.programdetails);
		if (isTrial) {
			Toast.makeText(ProgramDetails.this, "Trial version cannot record",Toast.LENGTH_LONG).show();
		}
  
		titleView  = (TextView) findViewById(R.id.Title);
		descriptionView = (TextView) findViewById(R.id.Description);
		episodeTitleView = (TextView) findViewById(R.id.episodetitle);
		crewView=(TextView) findViewById(R.id.Crew);
		castView=(TextView) findViewById(R.id.Cast);	
		isToBeRecordedView=(TextView) findViewById(R.id.IsToBeRecorded);
        TextView dateView=(TextView) findViewById(R.id.date);
        TextView originalAirDateView=(TextView) findViewById(R.id.orgAirDate);
		
		if (callsign.equals("")) 
			titleView.setText(programTitle);
		else
		titleView.setText(programTitle + "/" + callsign);

		// The start and stop times arrive in ticks and are converted to Unix milliseconds before
		// formatting.
		long localStartTime = TimeUtils.ticksToUnixMillis(startTime);
		long localStopTime = TimeUtils.ticksToUnixMillis(stopTime);
		dateView.setText(DateFormatter.formatDateTime(this, 4, localStartTime)
				+ "-" + DateFormatter.formatDateTime(this, 2, localStopTime));
		Log.i("ProgramDetails",originalAirDate+"");
		// An original air date of 0 means the date is unknown; any other value is converted like
		// the start time.
		if (originalAirDate==0){
		originalAirDateView.setText(getResources().getString(R.string.orgairdate) +"unknown");
		} else
		{
			originalAirDate=TimeUtils.ticksToUnixMillis(originalAirDate);
			originalAirDateView.setText(getResources().getString(R.string.orgairdate) +DateFormatter.formatDateTime(this, 4, originalAirDate));
			
		}
		String theSettingToken=preferences.getString("token", defaulttoken);
		(descriptionLoader = new ProgramDescriptionLoader(this, descriptionView,crewView)).loadDescription(serverURL+ "/xml/programme/getinfo/"+ id +"?token="+ theSettingToken);
		episodeTitleView.setText(episodeTitle);

		 
		
		recordShowButton = (Button) findViewById(R.id.Button_record_show);
		recordShowButton.setEnabled(!isTrial);
		recordShowButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The token is read again on every click, so a changed preference applies without
				// reopening the screen.
				String token = preferences.getString("token", defaulttoken); 
				// Tag "2" means nothing is scheduled, so the click asks for padding and records
				// once. Tag "1" means a recording exists, so the click cancels it.
				if (recordShowButton.getTag() == "2") {
					showPaddingDialog(false, serverURL,token,id);
				} else {
					cancelRecording(serverURL,token,id,currentRecording);
				}
				
			}
		});
		this.recordSeriesButton = (Button) findViewById(R.id.Button_record_series);
		recordSeriesButton.setEnabled(isSeries);
		recordSeriesButton.setEnabled(!isTrial);
		recordSeriesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String token = preferences.getString("token", defaulttoken);
				// Tag "4" means no series is scheduled, so the click records the series. Tag "3"
				// cancels the scheduled series.
				if (recordSeriesButton.getTag() == "4") {
					showPaddingDialog(true , serverURL,token,id );	
				} else {
					cancelSeries(serverURL,token,id,currentRecording);
				}
				
			}
		});
		currentRecording = refreshRecordingState(recordingsURL,id);
	
	}
	/**
	 * Loads the server's recording list and looks this programme up by id. It then sets the status
	 * text, colour, button labels and tags to one of three states: not scheduled ("2"/"4"),
	 * one-time ("1"/"4") or part of a series ("1"/"3"). The returned recording is what the cancel
	 * actions later use.
	 */
	private Recording refreshRecordingState(String recordingsURL,String id) {
		RecordingsParser rp =  new RecordingsParser(ProgramDetails.this,true,recordingsURL);
		List<Recording> recordings = rp.parseRecordings();
		Recording recording=ProgrammeLookup.findByProgrammeId(recordings, id);
		if (recording == null)  {
			isToBeRecordedView.setText(getResources().getString(R.string.NotToBeRecorded));
			isToBeRecordedView.setTextColor(Color.GRAY);
			recordShowButton.setText(getResources().getString(R.string.RecordShow));
			recordSeriesButton.setText(getResources().getString(R.string.RecordSeries));
			recordShowButton.setTag("2");
			recordSeriesButton.setTag("4");
		} else if (recording.requestType.equals("OneTime")) {
			isToBeRecordedView.setText(getResources().getString(R.string.ToBeRecordedOnce));
			isToBeRecordedView.setTextColor(Color.RED);
			recordShowButton.setText(getResources().getString(R.string.CancelRecording));
			recordShowButton.setTag("1");
			recordSeriesButton.setTag("4");
		} else {
			isToBeRecordedView.setText(getResources().getString(R.string.ToBeRecordedSeries));
			isToBeRecordedView.setTextColor(Color.RED);
			recordShowButton.setText(getResources().getString(R.string.CancelRecording));
			recordSeriesButton.setText(getResources().getString(R.string.CancelSeries));
			recordShowButton.setTag("1");
			recordSeriesButton.setTag("3");
		}
		return recording;

	}

    /**
     * Starts from the default padding each time. When the UsePadding preference is on, a dialog
     * prefilled with those defaults lets the user override them for this request only. Scheduling
     * then happens from its Ok button. Without the preference the request is sent at once with the
     * defaults.
     */
    private void showPaddingDialog(final Boolean series,final String serverURL,final String token, final String id) {
    	   	prePadding=defaultPrePadding;
    		postPadding=defaultPostPadding;
 			
    		    if (preferences.getBoolean("UsePadding", false)) {
    				LayoutInflater inflater = LayoutInflater.from(ProgramDetails.this);
    				View view = inflater.inflate(R.layout.text_entry,null);
    		
    			
    		 final EditText prePaddingField = (EditText) view.findViewById(R.id.EditText1); 
    		 final EditText postPaddingField = (EditText) view.findViewById(R.id.EditText2); 

    		prePaddingField.setText(prePadding,TextView.BufferType.EDITABLE); 
    		postPaddingField.setText(postPadding,TextView.BufferType.EDITABLE);
        
    		AlertDialog.Builder alert = new AlertDialog.Builder(ProgramDetails.this);
            alert.setIcon(R.drawable.icon);
    		alert.setTitle("Set pre/post padding (in seconds) for this show only").setView(view).setPositiveButton("Ok",
    				new DialogInterface.OnClickListener() {
        			public void onClick(DialogInterface dialog, int whichButton) {
        				
        				prePadding=prePaddingField.getText().toString();     				
        				// An entry that is not a non-negative integer falls back to the default
        				// instead of being sent.
        				if (!isValidPadding(prePadding)) {
        					prePadding=defaultPrePadding;
        				}
        				postPadding=postPaddingField.getText().toString();
        				if (!isValidPadding(postPadding)) {
        					postPadding=defaultPostPadding;
        				}
        						        				
        			if (series ) scheduleSeries(serverURL,token,id);
        			else scheduleOneTime(serverURL,token,id,true);}
        								
        			});

        		alert.show();
    		   } else if (series ) {
        			scheduleSeries(serverURL,token,id);
        		}
        			else {
        				scheduleOneTime(serverURL,token,id,true);
        			}
    		
		
	}
	/**
	 * Accepts only text that parses as an int of 0 or more: "30" passes, while "-5", "abc", "" and
	 * null all return false. A null makes parseInt throw, which the catch turns into false.
	 */
	private boolean isValidPadding(String padding) {
		
		try {
			int numPadding=Integer.parseInt(padding);
			return numPadding >= 0;
		}
		catch (Exception ex) {
			return false;
		}
	}

	/**
	 * Posts a series request off the UI thread. The result handling needs Success to be exactly
	 * "true" before it refreshes the state and finishes.
	 */
	private void scheduleSeries(final String serverURL, final String token,final String id) {
		 seriesThread = new Thread(new Runnable() {
			 public void run() {
				Log.d("ProgramDetails", "Thread run()");
				String xmlResult = sendSeriesRequest(serverURL, token, id);
				onResult(xmlResult);
			}
			private void onResult(final String xmlResult) {
				// An interrupted thread means onDestroy has run, so the result is dropped instead
				// of touching a finished activity.
				if (!(seriesThread.isInterrupted())) {
				runOnUiThread(new Runnable() {
					public void run() {
		    scheduleDialog.dismiss();
		
			// A null response is reported as a lost connection.
			if(xmlResult==null) {
				
			    Toast.makeText(ProgramDetails.this, R.string.Connectionlost,Toast.LENGTH_LONG).show();
			} else {
				String success=FieldExtractor.extractElement(xmlResult, "Success");
				if (!success.equals("true")) {
					Toast.makeText(ProgramDetails.this, R.string.Couldnotschedule,Toast.LENGTH_LONG).show();		
			    } else {
			    	currentRecording = refreshRecordingState(serverURL+"/xml/recordings?token="+token,id);
			    	finishWithResult();				
		    }
		    } } });
			}}
		});
		// The dialog is created before the thread starts, so scheduleDialog is set by the time the
		// result dismisses it.
		showScheduleDialog();
		seriesThread.start();
		
	}

	/**
	 * Cancels the recording behind the show button. The URL depends on the series tag, which is
	 * read when the thread runs.
	 */
	private void cancelRecording(final String serverURL, final String token,final String id,final Recording recording) {
		
		final ProgressDialog progress=new ProgressDialog(this);
		this.cancelThread = new Thread(new Runnable() {
			public void run() {
				Log.d("ProgramDetails", "Thread run()");
				String result;
				// With a series scheduled, only this occurrence is cancelled through recording.id.
				// Otherwise the whole request is cancelled through recording.requestId.
				if (recordSeriesButton.getTag()=="3") {
					// cancel of one recording from an already scheduled series

				Log.i("ProgramDetails","cancelrecording 4 ");
				
				result=HttpRetriever.getOrNull(serverURL + "/xml/cancelrecording/"+recording.id+"?token="+token);
				Log.i("ProgramDetails","result cancelling one recording from a scheduled series: "+result);
				} else {
				
				result=HttpRetriever.getOrNull(serverURL + "/xml/cancelrequest/"+recording.requestId+"?token="+token);
					Log.i("ProgramDetails","result cancelling a one-time recording: "+result);
				}
				onResult(result);
			}
			private void onResult(final String result) {
				if (!(cancelThread.isInterrupted())) {
				runOnUiThread(new Runnable() {
					public void run() {
				progress.dismiss();
				// For a series occurrence the preference values version2 and revision are checked
				// before the result is handled.
				if (recordSeriesButton.getTag()=="3") {
				// Unless the server version check passes, a warning is shown before the result is handled
				double version2=Double.valueOf(preferences.getString("version2", "0.0"));
				double revision=Double.valueOf(preferences.getString("revision", "0.0"));
				// The result is handled directly only when the fractional part of version2 lies
				// between 0.3329 and 0.3331 and revision is at least 3.9. Every other combination,
				// including the "0.0" defaults, first shows the NoWork3333 message, and the result
				// is handled in its Ok button.
				if (!((version2-(long)version2)<0.3329) && !((version2-(long)version2)>0.3331) && !(((version2-(long)version2)>=0.3329)&&((version2-(long)version2)<=0.3331)&&revision<3.9  )) {
				// The cancel endpoints count only the exact body "OK" as success; null or anything
				// else shows CantCancel.
				if (result != null && result.equals("OK")) {
					currentRecording = refreshRecordingState(serverURL+"/xml/recordings?token="+token,id);
					finishWithResult();	
				} else {
				Toast.makeText(ProgramDetails.this, R.string.CantCancel,Toast.LENGTH_LONG).show();	
				}
			    } else { 
					AlertDialog.Builder builder=new AlertDialog.Builder(ProgramDetails.this);
					builder.setMessage(R.string.NoWork3333)
					.setCancelable(false)
					.setPositiveButton(R.string.Ok,new DialogInterface.OnClickListener() {
				        	public void onClick(DialogInterface dialog, int id2) {
				        		
				        		if (result != null && result.equals("OK")) {
									currentRecording = refreshRecordingState(serverURL+"/xml/recordings?token="+token,id);
									finishWithResult();	
								} else {
								Toast.makeText(ProgramDetails.this, R.string.CantCancel,Toast.LENGTH_LONG).show();	
								}
							}
					});
					builder.show();
				}
				} else if (result != null && result.equals("OK")) {
					currentRecording = refreshRecordingState(serverURL+"/xml/recordings?token="+token,id);
					finishWithResult();	
				} else {
				Toast.makeText(ProgramDetails.this, R.string.CantCancel,Toast.LENGTH_LONG).show();	
				}
					}
				});
			}
		} });

		progress.setMessage(getResources().getString(R.string.CancelRecording));
		progress.setIndeterminate(true);
		progress.setCancelable(true);
		progress.show();
		
		
		
	
		cancelThread.start();
	
	}
	/**
	 * Posts a one-time request off the UI thread and hands the response to onScheduleResult on the
	 * UI thread. finishOnSuccess decides whether a success closes the activity or only refreshes
	 * it.
	 */
	private void scheduleOneTime(final String serverURL, final String token, final String id, final boolean finishOnSuccess) {
		oneTimeThread = new Thread(new Runnable() {
			public void run() {
				Log.d("ProgramDetails", "Thread run()");
				String xmlResult = sendOneTimeRequest(serverURL, token, id, true);
				onResult(xmlResult, finishOnSuccess, serverURL, token, id);
			}

			private void onResult(final String xmlResult, final boolean finishOnSuccess, final String serverURL, final String token, final String id) {
				if (!(oneTimeThread.isInterrupted())) {
				runOnUiThread(new Runnable() {
					public void run() {
						onScheduleResult(xmlResult, finishOnSuccess, serverURL, token, id);
					}
					
				});}
			}

			
		});
		
		// The dialog is shown before the thread starts, because onScheduleResult dismisses
		// recordingDialog unconditionally.
		showRecordingDialog();
		oneTimeThread.start();
	}
	
	/**
	 * Builds a Series RecordingRequest for any channel and any time, first runs only, kept until
	 * the user deletes it. It uses the default quality and the current padding fields, and returns
	 * the raw POST response. The result handler treats a null response as a lost connection.
	 */
	private String sendSeriesRequest(String serverURL, String token, String id) {
		
		String xmlRequest = "<?xml version=\"1.0\" encoding=\"utf-16\"?><RecordingRequest xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><RequestCreationDate>"
							+ getCurrentTimestamp()
							+ "</RequestCreationDate> <RequestType>Series</RequestType> <SeriesRequestSubType>AnyChannelAnyTime</SeriesRequestSubType><FirstRunOnly>true</FirstRunOnly>"
							+ " <TVProgrammeID>" + id +"</TVProgrammeID> <ServiceID>0</ServiceID> <Duration>0</Duration> <MCChannelID>0</MCChannelID> <KeepUntil>UntilUserDeletes</KeepUntil>"
							+"<Quality>"+defaultQuality+"</Quality> <Prepadding>"+prePadding+"</Prepadding>"
							+ "<Postpadding>"+postPadding+"</Postpadding> <StartTime>0001-01-01T00:00:00</StartTime>"
							+ "<ManualRecordingName /> </RecordingRequest>";
		
		String response = HttpRetriever.postXml(serverURL + "/xml/record/byrecordingrequest?token=" + token, xmlRequest);
		Log.i("Series Response", "" + response);
		return response;
	}

	/**
	 * Builds the same request as a OneTime recording for this channel and time, with FirstRunOnly
	 * false, and returns the raw response.
	 */
	private String sendOneTimeRequest(String serverURL, String token, String id, boolean doSeries) {
		
		String xmlRequest = "<?xml version=\"1.0\" encoding=\"utf-16\"?><RecordingRequest xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><RequestCreationDate>"
				+ getCurrentTimestamp()
				+ "</RequestCreationDate> <RequestType>OneTime</RequestType> <SeriesRequestSubType>"
				+ "ThisChannelThisTime"
				+ "</SeriesRequestSubType><FirstRunOnly>false</FirstRunOnly>"
				+ " <TVProgrammeID>" + id +"</TVProgrammeID> <ServiceID>0</ServiceID> <Duration>0</Duration> <MCChannelID>0</MCChannelID> <KeepUntil>UntilUserDeletes</KeepUntil>"
				+"<Quality>"+defaultQuality+"</Quality> <Prepadding>"+prePadding+"</Prepadding>"
				+ "<Postpadding>"+postPadding+"</Postpadding> <StartTime>0001-01-01T00:00:00</StartTime>"
				+ "<ManualRecordingName /> </RecordingRequest>";
		return HttpRetriever.postXml(serverURL + "/xml/record/byrecordingrequest?token=" + token, xmlRequest);
		}
	/**
	 * Cancels the whole series request through recording.requestId. Only an exact "OK" body counts
	 * as success.
	 */
	private void cancelSeries(final String serverURL, final String token,final String id,final Recording recording) {
		final ProgressDialog progress=new ProgressDialog(this);
		this.cancelSeriesThread = new Thread(new Runnable() {
			public void run() {
				Log.d("ProgramDetails", "Thread run()");
				String result=HttpRetriever.getOrNull(serverURL + "/xml/cancelrequest/"+recording.requestId+"?token="+token);
				onResult(result);
			}
			private void onResult(final String result) {
				if (!(cancelSeriesThread.isInterrupted())) {
				runOnUiThread(new Runnable() {
					public void run() {
				progress.dismiss();
				Log.i("ProgramDetails","result cancelling series: "+result);
				
				if (result != null && result.equals("OK")) {
					currentRecording = refreshRecordingState(serverURL+"/xml/recordings?token="+token,id);
					finishWithResult();	
				} else {
				Toast.makeText(ProgramDetails.this, R.string.CantCancel,Toast.LENGTH_LONG).show();	
				}
				}
				});
				}
				}
		});
		progress.setMessage(getResources().getString(R.string.CancelRecording));
		progress.setIndeterminate(true);
		progress.setCancelable(true);
		progress.show();
		cancelSeriesThread.start();
		}
		

	/**
	 * Produces the current UTC time as yyyy-MM-dd'T'HH:mm:ss with no zone suffix. The date and
	 * time parts are formatted separately and joined with "T".
	 */
	public static String getCurrentTimestamp() {
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		return dateFormat.format(new Date()) + "T" + timeFormat.format(new Date());
		
	}
	

	
	/**
	 * Hands buttonId back to the calling activity with RESULT_OK and closes this screen. Every
	 * successful schedule or cancel path except a one-time schedule with finishOnSuccess false
	 * ends here.
	 */
	private void finishWithResult() {
		resultIntent.putExtra("button_id", buttonId);
		setResult(Activity.RESULT_OK,resultIntent);
		finish();
	}
	
	
	protected void showRecordingDialog() {
		recordingDialog = new ProgressDialog(this);
		recordingDialog.setMessage(getResources().getString(R.string.SettingRecording));
		recordingDialog.setIndeterminate(true);
		recordingDialog.setCancelable(true);
		recordingDialog.show();
	}
	
	/**
	 * Handles a one-time schedule response on the UI thread. Success "false" shows a conflict
	 * message when RequestResult is "Conflicts" and a generic failure otherwise. Any other Success
	 * value is treated as success and refreshes the state. This is looser than the series path,
	 * which needs "true".
	 */
	protected void onScheduleResult(String xmlResult,boolean finishOnSuccess,String serverURL,String token,String id) {
		recordingDialog.dismiss();
		if(xmlResult==null) {
			 Toast.makeText(ProgramDetails.this, R.string.Connectionlost,Toast.LENGTH_LONG).show();
		} else {

			String success=FieldExtractor.extractElement(xmlResult, "Success");
			if (success.equals("false")) {
				String testForConflict=FieldExtractor.extractElement(xmlResult, "RequestResult");
			if (testForConflict.equals("Conflicts"))	Toast.makeText(ProgramDetails.this, R.string.Couldnotscheduledueconflict,Toast.LENGTH_LONG).show();
			else	Toast.makeText(ProgramDetails.this, R.string.Couldnotschedule,Toast.LENGTH_LONG).show();		
		} else {
			currentRecording=refreshRecordingState(serverURL+"/xml/recordings?token="+token,id);
			if (finishOnSuccess) finishWithResult();		
		}
		}
	}
	
	protected void showScheduleDialog() {
		scheduleDialog = new ProgressDialog(this);
	scheduleDialog.setMessage(getResources().getString(R.string.SettingRecording));
		scheduleDialog.setIndeterminate(true);
		scheduleDialog.setCancelable(true);
		scheduleDialog.show();
	}
	
	
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.programdetails_menu, menu);
		 // The preference key is read exactly as written, with its spaces. When it is set, the
		 // cast manager adds the real media route button. Otherwise a placeholder item with a
		 // disabled route icon, matched to the theme, opens InApps.
		 if (preferences.getBoolean(" Betaa1dVoorCast   ",false)) {
		castManager.addMediaRouterButton(menu,R.id.media_route_menu_item);
		 } else {
			 MenuItem mi=menu.add(0, R.menu.programdetails_menu, 0,"");
			if (preferences.getBoolean("UsePaleTheme", false)) {
				mi.setIcon(R.drawable.ic_media_route_disabled_holo_light);
             } else mi.setIcon(R.drawable.ic_media_route_disabled_holo_dark);


             mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			mi.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent intent = new Intent(ProgramDetails.this, InApps.class);
					startActivity(intent);
					return true;
				}});

		 }
		return true;
	}



	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Interrupting only sets each thread's flag. Its onResult checks that flag and then skips
		// the UI update, so the network call itself is not stopped.
		if (oneTimeThread != null) oneTimeThread.interrupt();
		if (seriesThread != null) seriesThread.interrupt();
		if (cancelSeriesThread != null) cancelSeriesThread.interrupt();
		if (cancelThread != null) cancelThread.interrupt();
		if (descriptionLoader != null) descriptionLoader.cancel();
	}
	@Override
	 public boolean onOptionsItemSelected(MenuItem item) {
	    // Shares the title, channel, local start time with the zone name and ID, and the
	    // description as plain text through a chooser. When episodeTitle is null it is left out.
	    if (item.getItemId() == R.id.share)  	{
	  
	    	Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
	    	sharingIntent.setType("text/plain");
	    	String title;
	    	if (episodeTitle==null)
	    	title = programTitle+" on "+callsign;
	    	else title = programTitle + " "+episodeTitle+" on "+callsign;
	    	TimeZone localTimeZone=TimeZone.getDefault();
	    	String longtitle=title + " starting on "+ DateFormatter.formatDateTime(this, 4, TimeUtils.ticksToUnixMillis(startTime))+" "+localTimeZone.getDisplayName(false, TimeZone.SHORT)+" "+localTimeZone.getID();
	        String shareBody = "Hi, I am going to record "+longtitle+"\n\n"+programDescription+"\n\n\nThis information is provided by the Remote Media Center app (http://www.remote-app.example)";
	        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
	        sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,title);
	        
	        startActivity(Intent.createChooser(sharingIntent,getResources().getString(R.string.ShareProgramDetails)));
	        
	    	return true;
	    	
	    } 
	    return super.onOptionsItemSelected(item);
		}
	 @Override
	public void onResume(){
	 super.onResume();
	 // The cast manager is fetched again on resume, and its UI counter is incremented here and
	 // decremented in onPause so the calls stay paired.
	 castManager=RemPotatoClient.getCastManager(this);
	 castManager.incrementUiCounter();
	 }
	 @Override
		protected void onPause(){
			super.onPause();
		
			castManager.decrementUiCounter();
			
		}
	


	
}
