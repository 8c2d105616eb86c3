/*
 * Detail screen for one recorded show, built from the extras of the intent that started it.
 * onCreate picks the theme, fetches the thumbnail from the server on the UI thread, shows the
 * title, record date and episode title, and hands the description and crew views to a
 * ProgramDescriptionLoader. Watch starts StreamVideo with the same server URL, token and file
 * name, but only if the server advertises HTTP live streaming. Delete asks for confirmation, posts
 * the delete request and, on success, finishes with RESULT_DELETE_FILE. The options menu adds a
 * cast route button or a placeholder that opens InApps, plus a share action, and onResume/onPause
 * keep the cast manager's UI counter balanced.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.TimeZone;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.playlist.SkippingInputStream;
import tv.dyndns.piet5211.rempotatoclient.parsers.TVProgramme;
import tv.dyndns.piet5211.rempotatoclient.util.Base64Encoder;
import tv.dyndns.piet5211.rempotatoclient.util.DateFormatter;
import tv.dyndns.piet5211.rempotatoclient.util.FieldExtractor;
import tv.dyndns.piet5211.rempotatoclient.util.TimeUtils;

public class RecordedProgramDetails extends ActionBarActivity {
	// events for finish()
	static final int RESULT_DELETE_FILE 		= -10;

	private ImageView thumbnail;
	private TextView titleView;
	private TextView recordedStatusView;
	private TextView descriptionView;
	private TextView episodeTitleView;
	private TextView crewView;
	private TextView recordDateView;
	private Button watchButton;
	private Button deleteButton;

	private String serverUrl;
	private String token;
	private String programTitle;
	private String episodeTitle;
	private String programDescription;
	private String showId;
	private String programId;

 	private String fileName;
	private String callSign;
	/**
	 * Start time in ticks, turned into Unix milliseconds by TimeUtils.ticksToUnixMillis wherever
	 * it is shown.
	 */
	private long startTime;

	/**
	 * Length in milliseconds, per the share text's division: 5,400,000 / 1000 / 60 gives 90
	 * minutes, and the integer division drops any remainder.
	 */
	private long showDuration;

	private TVProgramme programme;
	private boolean useVplayer;
	private boolean isTrial;
	private boolean debug;
	
	/**
	 * Taken from the intent and passed on unchanged to StreamVideo.
	 */
	private float waitSecondsForStream;
	/**
	 * Capability list from the server; the watch button looks for "STREAM-HTTPLIVE" in it.
	 */
	private String serverCapabilities;
	
	/**
	 * Button style taken from the custombuttons preference: 1, 3 and 6 pick CustomButton, 2, 4 and
	 * 5 pick CustomButtonSmall, and any other value keeps the current theme.
	 */
	private int customButtons;
	SharedPreferences preferences;

   	/**
   	 * Fetched again in every onResume() so it is tied to the current context.
   	 */
   	private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;
	/**
	 * Kept so onDestroy() can cancel a load that is still running.
	 */
	private ProgramDescriptionLoader loader;


	@Override
	public void onCreate(Bundle savedInstanceState) {

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

        if (preferences.getBoolean("UsePaleTheme", false)) {
            setTheme(R.style.LightThemeSelector);
        }

	    // The preference is stored as a string, so it is parsed here; with nothing stored it reads
	    // as "0", which matches no case below.
	    customButtons 	= Integer.valueOf(preferences.getString("custombuttons", "0"));

	    switch(customButtons) {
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

		// super.onCreate() comes after both setTheme() calls so the chosen styles apply to the
		// window and the views.
		super.onCreate(savedInstanceState);
		castManager = RemPotatoClient.getCastManager(this);

		
		Intent startingIntent = getIntent();
		Bundle bundle = startingIntent.getExtras();

		// Turns off every thread-policy check on this thread, because the thumbnail fetch below
		// and deleteShow() call HttpRetriever directly on the UI thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// The keys must match the launching activity exactly, including the spelling
		// "Episodetitle" and the lower-case "idshow" and "starttime".
		programme 					= bundle.getParcelable("TVProgram");
		showId 						= bundle.getString("idshow");
		programId 					= bundle.getString("id");
		programTitle 				= bundle.getString("title");
		programDescription 			= bundle.getString("description");
		episodeTitle 				= bundle.getString("Episodetitle");
		serverUrl 					= bundle.getString("url");
		token 						= bundle.getString("token");
		useVplayer 					= bundle.getBoolean("UseVplayerGeneral");
		isTrial 					= bundle.getBoolean("istrial");
		debug 						= bundle.getBoolean("debug");
		fileName 					= bundle.getString("filename");
		callSign					= bundle.getString("callsign");
		startTime					= bundle.getLong("starttime");
		showDuration				= bundle.getLong("duration");
		waitSecondsForStream 		= bundle.getFloat("waitSecondsForServerToStartStream");
		serverCapabilities 			= bundle.getString("serverCapabilities");
		
		
		
		setContentView(R.layout.recordedprogramdetails);


		this.thumbnail 				= (ImageView) findViewById(R.id.image);
		this.titleView 				= (TextView) findViewById(R.id.Title);
		this.descriptionView 		= (TextView) findViewById(R.id.Description);
		this.episodeTitleView 		= (TextView) findViewById(R.id.episodetitle);
		this.crewView 				= (TextView) findViewById(R.id.Crew);
		this.recordedStatusView 	= (TextView) findViewById(R.id.IsToBeRecorded);
		this.recordDateView 	= (TextView) findViewById(R.id.recorddate);
		
		
		// The file name is sent Base64-encoded as one query parameter; getBytes() uses the
		// platform's default charset.
		String theURL = serverUrl + "/rectvthumbnail64?filename=" + Base64Encoder.encode(fileName.getBytes());
    	InputStream is = HttpRetriever.openStream( this, theURL, 200000);
		Bitmap thumbnailBitmap = null;
		try {
    		// A NullPointerException while wrapping or decoding is logged and leaves the layout's
    		// own image in place.
    		SkippingInputStream sis = new SkippingInputStream(is);
    		thumbnailBitmap = BitmapFactory.decodeStream(sis);
    	} catch (NullPointerException ee) {
    		Log.i("RecordedProgramDetails", "can't find thumbnail");
    	} finally {
    		// The thumbnail's connection is released whether or not it decoded.
    		try {
    			if (is != null) is.close();
    		} catch (IOException e) {
    		}
    	}
    	// BitmapFactory.decodeStream returns null for data it cannot decode, so the default image
    	// also stays in that case.
    	if (thumbnailBitmap != null) {
    		this.thumbnail.setImageBitmap(thumbnailBitmap);
    	}

    	// Title and channel are joined with a slash, for example "News/BBC1".
    	titleView.setText(programTitle +"/" + callSign);
		


		// The record date is converted from ticks to milliseconds and shown in local time, matching the time
		// used in the share text.
		long uStartTime = TimeUtils.ticksToUnixMillis(startTime);
		this.recordDateView.setText("Recorded on " + DateFormatter.formatDateTime(this, 3, uStartTime));

		
		// The description from the intent is shown at once, and the loader below then fills in the
		// server's version.
		descriptionView.setText(programDescription);
		// A token stored in preferences overrides the one from the intent; the intent's token is
		// used only when none is stored.
		token = preferences.getString("token", token);
		loader = new ProgramDescriptionLoader(this, descriptionView, crewView);
		loader.loadDescription(serverUrl + "/xml/programme/getinfo/" + programId + "?token=" + token);
		
		episodeTitleView.setText(episodeTitle);

        // Start the Video Player Activity
        this.watchButton = (Button) findViewById(R.id.Button_watch_show);
        watchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	// Without "STREAM-HTTPLIVE" in the capability string, the screen shows a toast and
            	// starts nothing.
            	if (serverCapabilities.indexOf("STREAM-HTTPLIVE") != -1) {

            		SharedPreferences.Editor preferencesEditor = PreferenceManager.getDefaultSharedPreferences(RecordedProgramDetails.this).edit();
	        		// These values are committed before startActivity(), since commit() writes
	        		// synchronously, so they are stored before the player screen opens.
	        		preferencesEditor.putInt("defaultaudiotrack", -1);
            		preferencesEditor.putBoolean("VideoPlayAborted", false);
            		
            		
            		preferencesEditor.putBoolean("commingFromRecTV", true);
    	        	preferencesEditor.commit();
                	Intent streamVideoIntent = new Intent(RecordedProgramDetails.this, StreamVideo.class);
                    streamVideoIntent.putExtra("liveTV", false);
                    streamVideoIntent.putExtra("local", false);
        			streamVideoIntent.putExtra("idshow", showId);
        			streamVideoIntent.putExtra("url", serverUrl);
        			streamVideoIntent.putExtra("token", token);
        			streamVideoIntent.putExtra("UseVplayerGeneral", useVplayer);
        			streamVideoIntent.putExtra("istrial", isTrial);
        			streamVideoIntent.putExtra("debug", debug);
        			streamVideoIntent.putExtra("filename", fileName);
        			// The "title" extra carries the file name, not the program title.
        			streamVideoIntent.putExtra("title", fileName);
        			streamVideoIntent.putExtra("waitSecondsForServerToStartStream", waitSecondsForStream);
        			streamVideoIntent.putExtra("duration", showDuration);


		       		startActivity(streamVideoIntent);
            	} else {
    		        Toast.makeText(getBaseContext(), R.string.ServerCantStream,
    		                Toast.LENGTH_LONG).show();

            	}
            }
        });

        
        // Start the Confirmation Dialog for Deletion
        this.deleteButton = (Button) findViewById(R.id.Button_delete_show);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	AlertDialog.Builder builder = new AlertDialog.Builder(RecordedProgramDetails.this);
            	// The dialog cannot be cancelled by touching outside it or pressing back, so only
            	// Yes or No closes it, and only Yes calls deleteShow().
            	builder.setMessage(getResources().getString(R.string.Areyousure))
            	       .setCancelable(false)
            	       .setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
            	           public void onClick(DialogInterface dialog, int id) {
            	        	   deleteShow();
            	           }
            	       })
            	       .setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
            	           public void onClick(DialogInterface dialog, int id) {
            	                dialog.cancel();
            	           }
            	       });
            	builder.show();
            }
        });

	}
	
	/**
	 * Posts the Base64-encoded file name as the body to deletefile64, re-reading the stored token
	 * first as onCreate does. The reply is checked for failure text before "OK", so a reply that
	 * contains both counts as a failure. A failure or an unrecognised reply only shows a dialog
	 * and keeps this screen open. A reply with "OK" shows a toast, sets RESULT_DELETE_FILE (-10)
	 * as the result for the caller and finishes.
	 */
	private void deleteShow() {
		token = preferences.getString("token", token);
		String encodedFileName = Base64Encoder.encode(fileName.getBytes());
		String reply = HttpRetriever.postXml(serverUrl + "/xml/deletefile64/" + "?token=" + token, encodedFileName);
		if (FieldExtractor.containsText(reply, "could not delete")) {
        	AlertDialog.Builder builder = new AlertDialog.Builder(RecordedProgramDetails.this);
        	builder.setMessage(getResources().getString(R.string.Couldnotdeleteshow))
        	       .setNeutralButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	           }
        	       });
        	builder.show();
		} else if (FieldExtractor.containsText(reply, "OK")) {
	        Toast.makeText(getBaseContext(), R.string.Showdeleted, Toast.LENGTH_LONG).show();
			this.setResult(RESULT_DELETE_FILE);
	        finish();
		} else {
        	AlertDialog.Builder builder = new AlertDialog.Builder(RecordedProgramDetails.this);
        	builder.setMessage(getResources().getString(R.string.Unknownresultdeletingshow))
        	       .setNeutralButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
        	           public void onClick(DialogInterface dialog, int id) {
        	           }
        	       });
        	builder.show();

		}
		
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.programdetails_menu, menu);

        // Only when this preference is set does the cast manager install its route button.
        // Otherwise a placeholder route icon opens InApps.
        if (preferences.getBoolean(" Betaa1dVoorCast   ", false)) {
        	castManager.addMediaRouterButton(menu, R.id.media_route_menu_item);
        } else {
    		// The placeholder uses a disabled route icon matching the theme, so it stays visible
    		// whatever theme is active.
    		MenuItem mediaRouteItem = menu.add(0, R.menu.programdetails_menu, 0, "");
            if (preferences.getBoolean("UsePaleTheme", false)) {
            	mediaRouteItem.setIcon(R.drawable.ic_media_route_disabled_holo_light);
            } else {
            	mediaRouteItem.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
            }
        	mediaRouteItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        	// Returning true from this listener consumes the click, so onOptionsItemSelected() is
        	// not called for the placeholder.
        	mediaRouteItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

    			@Override
    			public boolean onMenuItemClick(MenuItem item) {
    	            Intent intent = new Intent(RecordedProgramDetails.this, InApps.class);
    	            startActivity(intent);
    				return true;
    			}
    		});
        }
    		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Builds a plain-text share message with the chooser. The subject is "Title on CALL", or
		// "Title Episode on CALL" when an episode title exists.
		if (item.getItemId() == R.id.share) {
			
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			String eventInfo;
			if (episodeTitle == null) {
				eventInfo = programTitle + " on " + callSign;
			} else {
				eventInfo = programTitle + " " + episodeTitle + " on " + callSign;
			}	
            TimeZone timeZone = TimeZone.getDefault();
			// The start time is shown in the device time zone, followed by the zone's short
			// standard-time name and its ID, so the reader can tell which zone the time belongs
			// to.
			String recordingInfo = eventInfo + ", which started on " + DateFormatter.formatDateTime(this, 4, TimeUtils.ticksToUnixMillis(startTime)) 
					+ " " + timeZone.getDisplayName(false, TimeZone.SHORT) + " " + timeZone.getID() + " for " + showDuration / 1000 / 60 + " minutes.";
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Hi, I recorded " + recordingInfo + "\n\n"
					+ programDescription
					+  "\n\n\nThis information is provided by the Remote Media Center app (http://www.app.example)");  

			// The subject repeats eventInfo without the time, duration or description.
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, eventInfo);  
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.ShareProgramDetails)));
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}

	}

    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	// A description still loading closes its dialog with the screen.
    	if (loader != null) loader.cancel();
    }

    @Override
    protected void onPause() {
    	super.onPause();
    	// Pausing the cast manager here is paired with onResume below.
    	castManager.decrementUiCounter();
    }
    @Override
    public void onResume() {
    	super.onResume();
    	// The cast manager is fetched again on every resume before incrementUiCounter() runs, so it always belongs
    	// to the current context.
    	castManager = RemPotatoClient.getCastManager(this);
    	castManager.incrementUiCounter();
    }

}
