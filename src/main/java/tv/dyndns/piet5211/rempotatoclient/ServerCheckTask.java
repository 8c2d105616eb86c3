/*
 * Checks whether the server answers at url + /ping, and reports a status message. checkAvailable
 * shows a progress dialog that cannot be cancelled and runs the ping on a new thread. showResult
 * then dismisses the dialog, shows the message as a long toast, and passes it to the caller's
 * Result, all on the UI thread. pingServer accepts result=OK or result=NEED_PASSWORD, checks
 * serverversion and serverrevision against a minimum, and maps each kind of failure to its own
 * string resource. progressDialog and connected belong to the instance, so a second check on the
 * same instance replaces the dialog reference the first check would dismiss.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import tv.dyndns.piet5211.rempotatoclient.util.FieldExtractor;

public class ServerCheckTask {
	SharedPreferences preferences;
	private boolean connected;
	private ProgressDialog progressDialog;
	private SharedPreferences.Editor preferencesEditor;
	
	/** Receives the check's result on the UI thread, after its toast. */
	public interface Result {
		void checked(String strResult);
	}

	/**
	 * The dismiss is guarded, so a dialog that is already gone is skipped. result must not be
	 * null, and it is called after the toast is shown.
	 */
	private void showResult(final Activity activity, final String strResult, final Result result) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				Toast.makeText(activity,
						strResult,
						Toast.LENGTH_LONG).show();
				result.checked(strResult);
			}
		});
	}

	// The server is asked on a thread of its own; the result reaches result on the UI thread.
public void checkAvailable(final Context context,final String url, final Result result) {
		// The context must be an Activity; any other Context fails this cast before a thread
		// starts.
		final Activity activity = (Activity) context;
		preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		
		preferencesEditor = preferences.edit();
		progressDialog = new ProgressDialog(activity);
		progressDialog.setMessage(activity.getResources().getString(R.string.Connect));
		progressDialog.setIndeterminate(true);
		progressDialog.setCancelable(false);
		progressDialog.show();
		
	    Log.d("CheckAvailableAndVersionTask"," run()");
		new Thread(new Runnable() {
			public void run() {
				String strResult =checkServer(activity,url);
				showResult(activity,strResult,result);
			}
		}).start();
	}


/**
 * Appending "" leaves the text unchanged, so the caller gets pingServer's message as it is.
 */
private  String checkServer(Activity activity,String url) {
	String strResult = pingServer(activity,url);
	if (connected) {
		strResult+="";
	}
	return strResult;
}

private  String pingServer(Context context,String url) {
	String serverStatus="";
	try {
		// connected starts true. If the response has no entity, it stays true and the returned
		// status is the empty string.
		connected=true;
		HttpClient httpclient = new DefaultHttpClient();
		// Prepare a request object
		HttpGet httpget = new HttpGet(url+"/ping"); 
		// Set the timeout in milliseconds until a connection is established.
		HttpParams httpParameters = httpclient.getParams();
		// Connection and socket read waits are both 20 seconds. ConnManagerParams also bounds the
		// wait for a pooled connection.
		int timeoutConnection = 20000;
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
		// Set the default socket timeout (SO_TIMEOUT) 
		// in milliseconds which is the timeout for waiting for data.
		int timeoutSocket = 20000;
		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
		ConnManagerParams.setTimeout(httpParameters, timeoutSocket);
		
		// Get the response to the request
		HttpResponse httpResponse = httpclient.execute(httpget);
		// Read the content stream
		HttpEntity httpEntity = httpResponse.getEntity();
		if (httpEntity != null) {
		    String responseText = EntityUtils.toString(httpEntity);
		    Log.i("GET_RESPONSE", responseText);
		    String response = FieldExtractor.extractValue(responseText,"result=");
		    Log.i("RESPONSE", response);
		    if ((!response.equals("OK")) && (!response.equals("NEED_PASSWORD"))) {        	    			
					serverStatus = context.getResources().getString(R.string.NotReachable);
					connected=false;
		    }
		    else {
	    		serverStatus = context.getResources().getString(R.string.RPready);
	    		// check the server version and revision
	    		String version = FieldExtractor.extractValue(responseText,"serverversion=");
	    		String revision = FieldExtractor.extractValue(responseText,"serverrevision=");
	    		double serverVersion = Double.valueOf(version);
	    		double serverRevision = Double.valueOf(revision);
	    		Log.i("Version/Revision", serverVersion + "" + serverRevision);
	    		// The version check works like this. 0.99 passes at any revision. 0.98 passes with
	    		// revision 6 or higher and fails with 5. 0.97 fails at any revision.
	    		if ( (serverVersion>0.98) || ((serverVersion==0.98) && ( serverRevision>=6 ))) {
		    		connected=true;
	    		}
	    		else {
					serverStatus = context.getResources().getString(R.string.Version0986needed);
					connected=false;
	    		}
		    }
		}
		
	} catch (NumberFormatException e) {
		serverStatus = context.getResources().getString(R.string.Version0986needed);
		connected=false;
	} catch (ConnectTimeoutException e) {
		serverStatus = context.getResources().getString(R.string.ConnectTimeout);
		connected=false;
	} catch (SocketTimeoutException e) {
		serverStatus = context.getResources().getString(R.string.SocketTimeout);
		connected=false;
	} catch (SocketException e) {
		serverStatus = context.getResources().getString(R.string.SocketException);
		connected=false;
	} catch (UnknownHostException e) {
		serverStatus = context.getResources().getString(R.string.ServerUnresolved);
		connected=false;
	} catch (Exception e) {
		serverStatus = context.getResources().getString(R.string.FillInServer);
		connected=false;
		e.printStackTrace();
	}
	return serverStatus;
}

}
