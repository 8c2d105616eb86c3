/*
 * Asks the media server to start a stream, then tags matching recordings with the stream id it
 * returns. start must run first: it stores its arguments in fields and loads the default shared
 * preferences, and requestStream and applyStreamIdToRecordings read those fields. requestStream
 * posts the XML stored under the "xml" preference and pulls the result fields out of the reply. On
 * failure it may ask the user whether to try again, calling itself once for each accepted retry.
 * The stream id is then passed on exactly as returned, including "" or "ConnectException".
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

import tv.dyndns.piet5211.rempotatoclient.http.HttpBodyReader;
import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.Recording;
import tv.dyndns.piet5211.rempotatoclient.parsers.RecordingsParser;
import tv.dyndns.piet5211.rempotatoclient.util.FieldExtractor;

public class StreamStarter {
	
	/**
	 * Recording titles are searched for inside this text, ignoring case; when it is null, no
	 * recording is tagged.
	 */
	private String searchTitle;
	SharedPreferences prefs;
	private boolean keepAlive;
	private String serverUrl;
	private boolean debug;
	SharedPreferences.Editor prefsEditor;
	/**
	 * Set by the dialog buttons on the UI thread and read once the dialog has closed; it is
	 * cleared before each retry, so one Ok press causes exactly one further request.
	 */
	private boolean retryRequested = false;
	private AlertDialog dialog;
	private Context context;
	/**
	 * When true, a failed request returns at once, with no dialog and no retry.
	 */
	private boolean silent;
	/**
	 * Chooses which of the two start endpoints requestStream posts to; the reply is parsed the
	 * same way for both.
	 */
	private boolean useStreamIdEndpoint;

	/**
	 * Fetches the recordings with the stored token and tags each one whose title appears inside
	 * searchTitle. Example: with searchTitle "Evening News Special", a recording titled "news"
	 * matches because the lower-cased search text contains "news". A recording with an empty title
	 * matches any search text, since indexOf of an empty string is 0.
	 */
	private void applyStreamIdToRecordings(String streamerId) {		

		// fetch the recordings and pass the stream id to those whose title matches
		String token = prefs.getString("token", "");
		Log.i("WaitForServer","got token");
        String requestURL = serverUrl + "/xml/recordings?token=" + token;
        RecordingsParser parser = new RecordingsParser(context, true, requestURL) ;
        List<Recording> recordings = parser.parseRecordings();
        
        if(this.searchTitle != null) {
            for(Recording recording : recordings) {
                if(debug) Log.i("WaitForServer",recording.title + "=?" + searchTitle);
            	if(searchTitle.toLowerCase().indexOf(recording.title.toLowerCase()) != -1) {

            		// The stream id follows the recording id after a "?", and the token follows a second
            		// "?". Any result from this call is not read.
            		HttpRetriever.getOrNull(serverUrl + "/xml/setRPRecStreamID/" + recording.id + "?streamID=" + streamerId  + "?token=" + token);
            	}
            }
        }	
	}
	
	
	/**
	 * The request runs to completion first, including any retries the user accepts, so recordings
	 * are tagged only with the id from the last attempt.
	 */
	private StreamResult startStreamSession() {
		Log.i("WaitForServer","gonna start stream on  server");
		StreamResult result = requestStream();
		applyStreamIdToRecordings(result.name);
		return result;
	}
	
	/**
	 * Returns a result whose name (the stream id) is "" on any failure, and "ConnectException" when the host
	 * could not be reached. Success is judged only by the stream id.
	 */
	public StreamResult requestStream() {
		StreamResult result = new StreamResult("","");
		String source = prefs.getString("xml", "");

		//send request to tell the server to access a stream
	    HttpClient client = new DefaultHttpClient();
    	HttpPost httpPost;
	    try {
	        StringEntity entity = new StringEntity(source, "UTF-8");
	        entity.setContentType("application/atom+xml");
	        //authenticate the request
			String token = prefs.getString("token", "");
			Log.i("WaitForServer","got token");
			Log.i("WaitForServer","gonna start stream on  server");
			//determine endpoint
			if(useStreamIdEndpoint) {
				httpPost = new HttpPost(serverUrl + "/xml/mediastream/start/bymediastreamingrequestgetid?token=" + token);			
			} else {
				httpPost = new HttpPost(serverUrl + "/xml/mediastream/start/bymediastreamingrequest?token=" + token);			
			}
			
			
	        if(debug) Log.i("WaitForServer", "1");
	        httpPost.setEntity(entity);
	        if(debug) Log.i("WaitForServer", "2");
	        if(debug) Log.i("WaitForServer", "3");
	        HttpResponse response = client.execute(httpPost);
	        if(debug) Log.i("WaitForServer", "4");
		    String responseContent = HttpBodyReader.responseToString(response);
		    if(debug) Log.i("HTTPResponseContent", responseContent );
		    
		    result.path = FieldExtractor.extractElement(responseContent, "LiveStreamingIndexPath");
		    
		    // A missing or non-numeric ResumePoint is not treated as an error: the inner catch
		    // sets it to 0, and the rest of the reply is still read.
		    try {
		    	String resumePoint = FieldExtractor.extractElement(responseContent, "ResumePoint");
		    	result.resumePoint = Long.parseLong(resumePoint);
		    } catch (Exception e) {
		    	result.resumePoint = 0;
		    }
		    
		    result.name = FieldExtractor.extractElement(responseContent, "StreamerID");
		    result.success = FieldExtractor.extractElement(responseContent, "Success");
		    // StreamerID is extracted before the two indexes. If either index is not an integer,
		    // Integer.parseInt throws into the general catch below after name is already set. The
		    // result then counts as a success, and the indexes keep the values the StreamResult
		    // constructor gave them.
		    result.audioStreamIndex = Integer.parseInt(FieldExtractor.extractElement(responseContent, "UseAudioStreamIndex"));
		    result.subtitleStreamIndex = Integer.parseInt(FieldExtractor.extractElement(responseContent, "UseSubtitleStreamIndex"));
		    
		    if(debug) {
			    
			    Log.i("HTTPStatus", response.getStatusLine().toString() );
			    Log.i("WaitForServer", "Success=" + FieldExtractor.extractElement(responseContent,  "Success"));
			    Log.i("WaitForServer", "ErrorText=" + FieldExtractor.extractElement(responseContent, "ErrorText"));
		    	Log.i("WaitForServer",source);
		    	Log.i("WaitForServer","resumepoint:" + result.resumePoint);
		    	Log.i("WaitForServer","LiveStreamingIndexPath=" + result.path);		    	
		    }
		    


		    
	    } catch(HttpHostConnectException e) {
	    	e.printStackTrace();
	    	// Setting both name and path to this marker lets callers tell an unreachable host
	    	// apart from other failures, which leave name as "".
	    	result.name = "ConnectException";
	    	result.path = "ConnectException";
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	    
	    // The dialog is posted to the UI thread; off the UI thread this method waits until it is
	    // answered, so the retry check below sees this dialog's answer. On the UI thread it can't
	    // wait, and the check sees no answer.
	    final CountDownLatch answered = new CountDownLatch(1);
	    // Both failure markers lead to the same prompt; this check relies on name starting as ""
	    // in the result created above.
	    if(result.name.equals("") || result.name.equals("ConnectException")) {
	    	if(debug) Log.i("WaitForServer","!!!!Got empty streamid from server.");
	    	if(!silent) {
	    		((Activity) context).runOnUiThread(new Runnable() {
	    		    public void run() {
			    		// failed to connect.. show dialog?..
			          	AlertDialog.Builder builder = new AlertDialog.Builder(context);
			          	builder.setMessage(context.getResources().getString(R.string.tryConnectAgain) +"-2");
			          	builder.setNeutralButton(context.getResources().getString(R.string.Ok),new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int which) {
			           	    	// Only Ok asks for a retry; No, or closing the dialog without a
			           	    	// button, leaves the flag false.
			           	    	retryRequested = true;
			           		   
			                   }
			          	});
			          	
			          	builder.setNegativeButton(context.getResources().getString(R.string.No),new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int which) {
			                	retryRequested = false;
			               }
			          	});
			          	dialog = builder.create();
			          	// The dialog is dismissed after either button press and also on a back
			          	// press, so the waiting thread is released whichever way the dialog
			          	// closes.
			          	dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			          		public void onDismiss(DialogInterface dialog) {
			          			answered.countDown();
			          		}
			          	});
			          	dialog.show();
	    		    }
	    		});
	    		if (Looper.myLooper() != Looper.getMainLooper()) {
	    			try {
	    				// An interrupt ends the wait early, and the retry check below then sees
	    				// whatever the flag holds at that moment.
	    				answered.await();
	    			} catch (InterruptedException e) {
	    			}
	    		}
	    	}	    	
	    } else {
	    	if(debug) Log.i("WaitForServer","Got streamid " + result.name + " from server.");	    	
	    }



	    // Each accepted prompt adds one nested call, and the innermost call's result is returned
	    // up through every level.
	    if(retryRequested) {
	    	retryRequested = false;
	    	result = requestStream(); 
	    }
	    return result;
	}
	
	/**
	 * context must be an Activity unless silent is true, because the failure prompt casts it to
	 * one; debug only adds log output.
	 */
	public StreamResult start(Context context, String serverUrl, String recordingTitle, boolean debug, boolean keepAlive, boolean silent, boolean useStreamIdEndpoint) {
		this.context = context;
		this.debug = debug;
		this.keepAlive = keepAlive;
		this.searchTitle = recordingTitle;
		this.serverUrl =  serverUrl;
		this.silent = silent;
		this.useStreamIdEndpoint = useStreamIdEndpoint;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.prefsEditor = prefs.edit();
		return startStreamSession();
	}

}
