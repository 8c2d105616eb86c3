/*
 * Drives the main menu screen of a media-center client and a local HTTP server that hands
 * downloaded stream files back to players on the device. onCreate starts that server and, after
 * the EULA and notice dialogs, initialize applies preferences; this either offers the setup wizard
 * or builds the chosen button layout, starts the token refresher and connects. Connecting pings
 * the server on a background thread, logs in when the selected profile asks for it and loads
 * recording defaults. It then records capabilities, network type and the token on the UI thread.
 * Each main button queues a Runnable that checks serverAvailable and the capability list before
 * starting a screen with the URL, token and settings as extras. Layout and wizard changes come
 * back through onActivityResult, which restarts the process through an alarm.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.DictionaryEntry;
import tv.dyndns.piet5211.rempotatoclient.parsers.DictionaryParser;
import tv.dyndns.piet5211.rempotatoclient.util.Base64Encoder;
import bubble.BubbleAction;
import tv.dyndns.piet5211.rempotatoclient.util.DateFormatter;
import tv.dyndns.piet5211.rempotatoclient.util.FieldExtractor;
import bubble.InfoBubble;

public class RemPotatoClient extends ActionBarActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * One cast manager per process, created lazily by getCastManager and returned to every caller;
	 * being static, it outlives this activity.
	 */
	private static com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;
	private String appVersion,serverUrl,serverUrlBase,wolPackage,wolClass,defaultQuality,defaultPrePadding,defaultPostPadding,screenOrientation;
	/**
	 * Index of the main layout, 0 to 6, read from the "custombuttons" preference;
	 * setupMainButtons, the ad placement and the showcase hint all switch on it.
	 */
	private int customButtons;
	/**
	 * Parsed from the ping reply. Several checks test the fractional part of serverVersion against
	 * a window: for 2.333 it is 2.333 - 2, which in double arithmetic is not exactly 0.333 but
	 * still falls inside 0.3329..0.3331, so those revision limits apply.
	 */
	private double serverVersion,serverRevision;
	private boolean allVideos,loadPerBlock,favoriteChannelsOnly,channelNumbersOn,favoriteChannelsOnlyInList,channelNumbersOnInList,debug,groupRecTv,
	useVplayerGeneral,flexRemoteControl;
	/**
	 * Channels fetched per EPG request and passed to BrowseEPGUI; loadPreferences keeps it at 1 or
	 * more.
	 */
	private int channelsPerRequest;
	private boolean donated,isTrial=false;
	/**
	 * Session token from the last login, passed as an extra to every screen and saved under
	 * "token". It is empty when login is disabled, refused or failed.
	 */
	private String token="";
	/**
	 * Seconds to wait for a stream to start. Index 0 comes from SecondsWait1 and is saved for
	 * recorded TV; index 1 comes from SecondsWait2 and is saved for the video library.
	 */
	private Float secondsWait[]=new Float[2];
	private boolean is2G=false;
	/**
	 * Comma-separated capability list from the ping reply; each screen opens only when the list
	 * contains its keyword. Until the first connection it holds a value containing none of them.
	 */
	private String serverCapabilities="NOPE";
	/**
	 * When not empty, the token refresher logs in and reconnects to this URL instead of serverUrl.
	 */
	private String pendingServerUrl="";
	/**
	 * Full text of the last ping reply; the UI step of connectToServer reads the capabilities from
	 * it.
	 */
	private String serverResponse="";
	/**
	 * Set by pingServer on network errors or an unrecognised reply. The UI step of connectToServer
	 * then opens the server options dialog once and clears it.
	 */
	private boolean needsReconnect=false;
	/**
	 * True only after an accepted ping, and a successful login when the profile enables one.
	 * Nearly every main button action tests it before opening a screen.
	 */
	private boolean serverAvailable=false;
	private String defaultQualitySetting="5";
	/**
	 * Set by onBackPressed so that the token refresher leaves its loop.
	 */
	private boolean exiting=false;
	private InfoBubble epgBubble;
	private Activity activity;
	/**
	 * Relaunches this activity with its original intent and flags. onActivityResult schedules it
	 * one second ahead and then exits the process.
	 */
	private PendingIntent restartIntent;
	/**
	 * Background threads; onDestroy interrupts each one that was created.
	 */
	private Thread connectThread,tokenThread,thirdThread;
	private ProgressDialog progressDialog;
    /**
     * Editor used by the connection thread; prefsEditor serves the UI code.
     */
    private SharedPreferences.Editor editor;
	private ConnectionProfile profile;
	/**
	 * Set when showChromecastHint runs before the button layout exists, so that setupMainButtons
	 * hides layout 6 until the hint is closed.
	 */
	boolean mainLayoutMissing=false;
	/**
	 * connectionCancelled is set when the connecting dialog is cancelled and cleared when the next
	 * connection starts. tokenRefreshSkip makes a running refresher return within 100 ms.
	 */
	private boolean connectionCancelled=false,tokenRefreshSkip=false;
	private com.google.android.gms.ads.AdView adView;
	/**
	 * This activity's handle on the shared cast manager, fetched again in onResume.
	 */
	private com.google.sample.castcompanionlibrary.cast.VideoCastManager castFramework;
	/**
	 * Creates the shared cast manager on the first call, choosing the receiver app id by package
	 * name. On every call it points the manager at the given context, so it works with the
	 * activity now in front. A RuntimeException from initialize is answered with an alert about
	 * Google Play services.
	 */
	public static com.google.sample.castcompanionlibrary.cast.VideoCastManager getCastManager(Context context) {
	      if (null == castManager) {
	    	  try{
		          // The live TV package uses its own receiver app id.
		          if (context.getApplicationContext().getPackageName().equals("tv.example.rempotatoclientlivetv")) {
		  		  castManager = com.google.sample.castcompanionlibrary.cast.VideoCastManager.initialize(context, "CAST_APP_ID_LIVE_TV",null,null);
		          }else{
				  castManager = com.google.sample.castcompanionlibrary.cast.VideoCastManager.initialize(context, "CAST_APP_ID",null,null);
		          }
	    	  } catch(RuntimeException t){
		  AlertDialog.Builder builder = new AlertDialog.Builder(context);
		  builder.setTitle("Wrong version of google play services installed.");
		  builder.setMessage("wrong version of Google Play services is installed,"+
		  	"is missing or is not activated)");
		  builder.setCancelable(false);
		  builder.setPositiveButton(R.string.Ok,
			  new android.content.DialogInterface.OnClickListener() {
			  	public void onClick(DialogInterface dialog,int id) {
				}
			});
		  builder.show();
	    	  }
	    	  castManager.enableFeatures(7);
	    	  
	      }
	      // Repeated on every call, so the manager's context follows onCreate and onResume.
	      castManager.setContext(context);
		  return castManager;
	}

	
	
	
	/**
	 * Logs in with the selected profile's user and password, each Base64 encoded in the query
	 * string, and stores the returned token. Sets serverAvailable from the reply's result field
	 * and returns a success or error message, or "" when displayErrors is false. The token and
	 * availability change either way.
	 */
	private String loginToServer(String serverRealUrl,boolean displayErrors){
		String result="";
		String response;
		try{
			ConnectionProfile profile=profileStore.getSelectedProfile();
			HttpClient httpclient = new DefaultHttpClient();
			// getBytes() without a charset uses the platform default, which is UTF-8 on Android,
			// before the Base64 step.
			String loginUrl=serverRealUrl+"/xml/login64?un="+Base64Encoder.encode(profile.getUser().getBytes())+"&pw="+Base64Encoder.encode(profile.getPass().getBytes());
			HttpParams connParams = httpclient.getParams();
			// Twenty-second limits apply to connecting, to reading and to waiting for a pooled
			// connection; both callers run off the UI thread, so a silent host holds only that
			// thread.
			HttpConnectionParams.setConnectionTimeout(connParams, 20000);
	    	HttpConnectionParams.setSoTimeout(connParams, 20000);
	    	ConnManagerParams.setTimeout(connParams, 20000);
			HttpGet httpget=new HttpGet(loginUrl);
			HttpResponse httpResponse=httpclient.execute(httpget);
			HttpEntity resEntity = httpResponse.getEntity();  
			// With no response body neither branch runs: result stays "", and the token and
			// serverAvailable keep their earlier values.
			if (resEntity != null) {    
				response=EntityUtils.toString(resEntity);
				// the response carries the session token, so only its size is logged
				if (debug)Log.i("Login response","received "+response.length()+" characters");
				this.token=FieldExtractor.extractValue(response, "token=");
				if (debug)Log.i("Login token",this.token.equals("")?"none":"received");
				String isloginOk=FieldExtractor.extractValue(response, "result=");
				if (debug)Log.i("Login ok",isloginOk);
				if (!isloginOk.equals("OK")){ // refused, or a page without a result
					if (debug)Log.i("Login","INCORRECT_CREDENTIALS");
					result=getResources().getString(R.string.errorUsername);
					this.token="";
					this.serverAvailable=false;
				}else {
					result=getResources().getString(R.string.LoginSuccessfull);
					this.serverAvailable = true;
				}
			}
			} catch(Exception ex){
				if (debug)ex.printStackTrace();
				if (debug)Log.i("Login","exception raised");
				result=getResources().getString(R.string.errorUsername);
				this.token="";
				this.serverAvailable=false;
				ex.printStackTrace();
			}
		if (!displayErrors)result="";
		return result;
	}

	
	/**
	 * prefs is the default preference store; prefsEditor is one editor kept for the whole activity
	 * and committed after each change.
	 */
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;
    /**
     * Opened by initialize and connectToServer, and closed in onPause and onStop.
     */
    ProfileDatabase profileStore;
	MenuItem  routeMenuItem;
	/**
	 * Window position of the cast icon. The layout listener in onCreateOptionsMenu sets it, and it
	 * aims the showcase hint.
	 */
	Point menuPoint;
	/**
	 * Runs once, from initialize. The theme has to be set here, before setupMainButtons calls
	 * setContentView. On first start it caps the quality setting and offers the wizard instead of
	 * building the screen; otherwise it builds the chosen layout.
	 */
	private void applyPreferences() {
		SharedPreferences.Editor ed=prefs.edit();
		if (prefs.getBoolean("UsePaleTheme", false)) setTheme(R.style.LightThemeSelector);
		if (prefs.getBoolean("WizardHasNotBeenRun",true)) {
			String quality=prefs.getString("qualityPref","5");
			// A quality above 5 is capped: a stored "8" becomes "5".
			if (Integer.parseInt(quality)>5)quality="5";
			ed.putString("qualityPref",quality);
			ed.commit();
			this.showSetupWizard();
		}else {
			prefsEditor.putBoolean("UseVLCInternal",false);prefsEditor.putBoolean("AskedForUseVLCInternal",true);prefsEditor.commit();
			if (!prefs.getBoolean("AskedForUseVLCInternal",false)) {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						RemPotatoClient.this);
				builder.setTitle("RMC now has a VLC based internal player.");
				builder.setMessage(
						"Would you like to use this (beta but recommended, can always be changed in expert settings)? You need to upgrade your Remote Potato Live TV server to 2.333.30 (http://rmc.example)")
						.setCancelable(true).setPositiveButton(R.string.Ok,
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
												prefsEditor.putBoolean("UseVLCInternal",true);prefsEditor.putBoolean("AskedForUseVLCInternal",true);prefsEditor.commit();
												}});
												builder.setNegativeButton(R.string.No,
								new android.content.DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												prefsEditor.putBoolean("UseVLCInternal",false);prefsEditor.putBoolean("AskedForUseVLCInternal",true);prefsEditor.commit();
											}
										});
						builder.show();
			};
			// Layout 6 is forced until the user picks a layout. The setupUI menu item clears
			// UINotSetByUser first, so the chosen layout survives the restart that follows.
			if (prefs.getBoolean("UINotSetByUser",true)){
				ed.putString("custombuttons","6");
				ed.commit();
				this.setupMainButtons();
			}else {
				this.setupMainButtons();
			}
		}
	}
	/**
	 * Points a showcase hint at the cast menu icon. The main layout is hidden meanwhile so the
	 * hint is not drawn over the buttons; if the layout is not inflated yet, the flag makes
	 * setupMainButtons hide it later.
	 */
	private void showChromecastHint(Point clickPoint){
		View clickView = this.findViewById(R.id.mainlayout);
		if (clickView==null){
			mainLayoutMissing=true;
		}else{
			clickView.setVisibility(View.INVISIBLE);
		}
        com.espian.showcaseview.ShowcaseView.insertShowcaseView(new com.espian.showcaseview.targets.PointTarget(clickPoint.x,clickPoint.y), RemPotatoClient.this,
	    		"How to use Chromecast, when purchased",
	    		"Touch the Chromecast icon from any screen first, and wait for the Remote Media Center icon to appear on your TV, then start streaming."
	    		).setOnShowcaseEventListener(new com.espian.showcaseview.OnShowcaseEventListener() {
	    			@Override
					public void onShowcaseViewHide(com.espian.showcaseview.ShowcaseView showcaseView) {
	    				// Only layout 6 is shown again here; it is the only layout that
	    				// setupMainButtons hides through mainLayoutMissing.
	    				switch (RemPotatoClient.this.customButtons){
	    					case 6:
	    						RemPotatoClient.this.findViewById(R.id.mainlayout).setVisibility(View.VISIBLE);
	    						break;
	    				}
	    			}

				@Override
				public void onShowcaseViewShow(com.espian.showcaseview.ShowcaseView showcaseView) {
					
				}									    			
	    		});
	} 
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		if (id == R.id.about) {
			startActivity(new Intent(this, About.class));
		} else if (id == R.id.donate) {
			startActivity(new Intent(this, Donate.class));
		} else if (id == R.id.preferences) {
			startActivity(new Intent(getBaseContext(), Preferences.class));
		} else if (id == R.id.setupRMC) {
			showSetupWizard();
		} else if (id == R.id.setupAdvRMC) {
			showAdvancedWizard();
		} else if (id == R.id.setupUI) {
			// Cleared before SelectUI opens so that applyPreferences stops forcing layout 6 after
			// the restart triggered by request 2.
			prefsEditor.putBoolean("UINotSetByUser", false);prefsEditor.commit();
			openSelectUi();
		} else if (id == R.id.cancelLiveTV) {
			// Cancels the live session for this token, then offers to stop the server's ffmpeg
			// processes, which affects every user.
			LiveTvCanceller liveTVBackend = new LiveTvCanceller(RemPotatoClient.this,serverUrl,debug, token);
			liveTVBackend.cancelLive();
			showKillFfmpegDialog();
		} else if (id == R.id.privacy) {
			Uri uri = Uri.parse("https://rmc.example/privacyestatement.html");
			Intent privacyPage = new Intent(Intent.ACTION_VIEW,uri);
			startActivity(privacyPage);
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	private void openSelectUi() {
		// Request code 2: an OK or cancelled result restarts the process so that the new layout
		// and theme apply.
		startActivityForResult(new Intent(this, SelectUI.class), 2);
	}

	/**
	 * With first true, it stops any running refresher through tokenRefreshSkip and starts nothing.
	 * With false, it clears the flag and starts a new thread. Each call stores the newly built
	 * thread in tokenThread.
	 */
	private void startTokenRefresh( boolean first) {
		
		tokenThread = new Thread(new Runnable() {

			private void postIfRunning(int i) {
				if (!tokenThread.isInterrupted()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
						}
					});
				}
			}

			// Logs in again on this background thread with error messages suppressed. It then
			// calls connect on the UI thread, which pings and logs in once more and refreshes the
			// capabilities and dialog state.
			private void refreshLogin() {
				if (debug) 		Log
				.i("RemPotatoClient", "trying to login server.....");
				// the login waits for the server here, on this thread; connect shows its dialog on the UI thread
				if (profile.isLoginEnabled())
					RemPotatoClient.this.loginToServer(!pendingServerUrl.equals("")?pendingServerUrl:serverUrl,false);
				RemPotatoClient.this.runOnUiThread(new Runnable() {		
  	                  @Override
  	                  public void run() {			
  	                 	 if (!pendingServerUrl.equals("")){
  	                 		 if (profile.isLoginEnabled()){
									connect(pendingServerUrl);
  	                 		 }
  	                 	 }else{
  	                 		 if (profile.isLoginEnabled()){
									connect(serverUrl);
  	                 		 }
  	                 	 }
  	                  }
  	              });
			}

			// Logs in again after every 18000 waits of 100 ms, until the activity exits, refreshing is skipped or onDestroy interrupts it
			private int refreshUntilStopped() {
				// The wait works out to 1,800,000 ms, i.e. 30 minutes between logins. Checking the
				// skip flag between short sleeps, rather than sleeping once, lets a stop request
				// take effect within 100 ms.
				while (true) {
					if (exiting) {
						return 1;
					}
					if (debug) Log.i("RemPotatoClient","Going to sleep 50 minutes, before getting next token");
					try {
						int k=0;
						while (k<18000){
							if (tokenRefreshSkip) {
								return 1;
							}
							Thread.sleep(100);
							k+=1;
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
						return 1;
					}
					refreshLogin();
					if (debug) Log.i("RemPotatoClient","new token from server:"+(token.equals("")?"none":"received"));
				}
			}

			@Override
			public void run() {
				Log.d("RemPotatoClient", "Thread run()");
				postIfRunning(refreshUntilStopped());
			}
		});
		// The thread is started only here, and only when first is false.
		if (first)tokenRefreshSkip=true;else {tokenRefreshSkip=false;tokenThread.start();}
	}
	
	/**
	 * Runs once the EULA and any notice dialog have been accepted. permitAll lets code on the UI
	 * thread do disk and network access without a StrictMode penalty; applyPreferences then builds
	 * the screen.
	 */
	private void initialize(){
        profileStore = ProfileDatabase.getInstance(this);
		startActivity(new Intent(this, InAppsRestoreChromecast.class));
		startActivity(new Intent(this, InApps2RetsoreLive_TV.class));
        
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder() 
        .permitAll().build(); 
        StrictMode.setThreadPolicy(policy);	
		applyPreferences();
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		com.google.sample.castcompanionlibrary.cast.BaseCastManager.checkGooglePlayServices(this);
		castFramework = getCastManager(this);
        // Handles the requests of the local http server
        org.eclipse.jetty.server.handler.AbstractHandler requestHandler = new org.eclipse.jetty.server.handler.AbstractHandler() {
            @Override
			public void handle(String resourceName,org.eclipse.jetty.server.Request baseRequest,javax.servlet.http.HttpServletRequest request,javax.servlet.http.HttpServletResponse response) {
                try{
                	Log.i("Query String", resourceName);
                    if (resourceName.startsWith("/xml/storestreaminfo/streamfile=")){
                    	// Example:
                    	// "/xml/storestreaminfo/streamfile=/sdcard/Download/a.m3u8resumepoint=95000"
                    	// leaves "/sdcard/Download/a.m3u8resumepoint=95000". Cutting from
                    	// "resumepoint=" gives the file name, and the remainder gives 95000.
                    	// Without "resumepoint=" the substring call throws, and the catch below
                    	// logs it.
                    	String streamInfo=resourceName.replace("/xml/storestreaminfo/streamfile=", "");          	
                        int posOfResumePoint=streamInfo.indexOf("resumepoint=",0);
                        String parsedStreamFileName= streamInfo.replace(streamInfo.substring(posOfResumePoint,streamInfo.length()), "");
                        long clientEndTime=Long.parseLong(streamInfo.replace(parsedStreamFileName+"resumepoint=", ""));
                        // The resume point is divided by the segment duration and by 1000, with
                        // the fraction truncated; for a duration of 10, 95000 gives segment 9.
                        int clientStartSegment=(int)(clientEndTime/StreamVideo.segmentDuration/1000L);
                        RemPotatoClient.this.setStreamStartSegment(parsedStreamFileName,clientStartSegment);
                        Log.i("RemPotatoClient","changed:"+parsedStreamFileName+"starting at "+clientStartSegment);          		
                    }else if (resourceName.startsWith("/xml/setstartsegment=")){
                    	String[] parts=resourceName.replace("/xml/setstartsegment=", "").split("\\*");
                        int startSegment=Integer.parseInt(parts[0]);
                        String streamFile=parts[1];
                        RemPotatoClient.this.setStreamStartSegment(streamFile,startSegment);
                        Log.i("RemPotatoClient","changed:"+streamFile+"starting at "+startSegment);          		
                    }else{                    
	                    // Only paths whose canonical form lies under the download folder are
	                    // served; any other path falls through to the generic reply.
	                    if (resourceName.endsWith(".m3u8") && inDownloadFolder(resourceName)) {
	                    	if (debug) Log.i("RemPotatoClient", "redaing m3u8:"+resourceName);
	                    	String playlist=readFileText(resourceName);
	                    	sendTextResponse(playlist, "application/vnd.apple.mpegurl", response);
	                    	baseRequest.setHandled(true);
	                    	return;
	                    }
	                    if (resourceName.endsWith(".ts") && inDownloadFolder(resourceName)) {
	                    	if (debug) Log.i("RemPotatoClient", "redaing ts:"+resourceName);
	                    	byte fileBufferArray[]=readFileBytes(resourceName);
	                    	sendNamedBytesResponse("video/mp2t", fileBufferArray, response);
	                    	baseRequest.setHandled(true);
	                    	return;
	                    }
                    }
                    Log.i("HTTP Verb", request.getMethod());
                   
    				// Here we read the request data line by line.                    
    				BufferedReader reader = new BufferedReader(new InputStreamReader(request.getInputStream()));
    				StringBuilder postData = new StringBuilder();
    				String requestDataLine = null;
    				
    		        while ((requestDataLine = reader.readLine()) != null){
        				Log.i("Received Message Line by Line", requestDataLine);
        				postData.append(requestDataLine);
    		        }
    		 
        			if(request.getMethod().equals("PUT")){
        				Log.i("Posted Data Type", request.getContentType());
        			}
                    Log.i("Posted Data", postData.toString());
                    
                	// Status 200 with a fixed HTML body for anything not served from a file.
                	response.setContentType("text/html");
                    response.setStatus(200);
                	response.getWriter().println("<h1>Hello</h1>");
                    baseRequest.setHandled(true);
                    return;
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
        
        // Listens on port 3334 on this device, where the handler above serves the downloaded .m3u8
        // and .ts files. A start failure is only logged, and the activity carries on.
        org.eclipse.jetty.server.Server localServer = new org.eclipse.jetty.server.Server(3334);
        localServer.setHandler(requestHandler);
        try{
            localServer.start();
		} catch (Exception e1) {
			e1.printStackTrace();
		}
        
        activity=this;
    	Intent intent = getIntent();
		// Captures the launching intent and its flags for the restarts done in onActivityResult.
		restartIntent = PendingIntent.getActivity(getBaseContext(), 0, new Intent(intent), intent.getFlags());
		super.onCreate(savedInstanceState);
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefsEditor = prefs.edit();
		// Nothing else starts until "EULA shown" is stored; agreeing stores it and calls
		// initialize.
		if (!prefs.getBoolean("EULA shown", false)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("EULA\n\nBasically, by downloading or installing"
					+ " or using this application you agree not to sue me.\n\n"
					+ "This application is provided AS IS with no warranty or"
					+ " guarantee express or implied. Any user of this application"
					+ " agrees not to hold me liable for any damages (material or"
					+ " other) or related damages (material or other) incurred by"
					+ " the use of this application. If you do not agree to these"
					+ " terms you must uninstall and delete this application immediately.\n\n"
					+ "This agreement is subject to change at my discretion and will not"
					+ " require any sort of notification to be sent to any user as all"
					+ " changes to the EULA will be shown as an introductory screen"
					+ " like this one.\n\n"
					+ "If at any time in the future you decide to refuse the EULA,"
					+ " then you must uninstall and delete the application immediately.")
					.setCancelable(false)
					.setPositiveButton("I do agree",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									prefsEditor.putBoolean("EULA shown", true);
									prefsEditor.commit();
									initialize();
								}
							});
			builder.setNegativeButton("I do not agree",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							finish();
						}
					});
			builder.show();
		} else {
			// The notice appears only while that preference is on and "Do not show again" has not
			// been chosen; both buttons go on to initialize.
			boolean betaCast=prefs.getBoolean(" Betaa1dVoorCast   ", false);
			if (!prefs.getBoolean(" SeenBetaa1dVoorCast   ", false)&betaCast) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(
						"Starting 2017, Chromecast will only work if you run Remote Potato version 2.333.64 or greater (recommended) or check allow all for CORS in the main TAB of Remote Potato.")
						.setCancelable(false)
						.setPositiveButton("Do not show again",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										prefsEditor.putBoolean(
												" SeenBetaa1dVoorCast   ", true);
										prefsEditor.commit();
										initialize();
									}
								});
				builder.setNegativeButton("Ok",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								initialize();
							}
						});
				builder.show();
			} else {
				initialize();
			}
		} 		
	}

        /**
         * Reads preferences and inflates the layout for customButtons with its theme. It then
         * places the banner ad or hides the first row, starts the token refresher and the first
         * connection, and wires every main button. Each layout must contain all the button ids
         * used below, since the findViewById results are used directly.
         */
        private void setupMainButtons(){
                this.loadPreferences();
                switch (customButtons) {
                // 0 is the plain layout; 1 and 2 use the main layout with normal and small
                // buttons; 3 and 5 use the tiled layout in huge and tiny sizes; 4 is tiled without
                // pictures; 6 is the new tiled layout. Any other value sets no content view.
                case 0:
						this.setContentView(R.layout.mainrmc);
                        break;
                case 1:
						setTheme(R.style.CustomButton);
                        this.setContentView(R.layout.main);
                        break;
                case 2:
						setTheme(R.style.CustomButtonSmall);
                        this.setContentView(R.layout.main);
                        break;
                case 3:
                        setTheme(R.style.CustomButtonHuge);
                        this.setContentView(R.layout.maintiled);
                        break;
                case 4:
						setTheme(R.style.CustomButtonSmall);
                        this.setContentView(R.layout.maintilednopictures);
                        break;
                case 5:
						setTheme(R.style.CustomButtonTiny);
                        this.setContentView(R.layout.maintiled);
                        break;
                case 6:
						setTheme(R.style.CustomButtonNew);
                        this.setContentView(R.layout.maintilednew);
						View mainLayout = this.findViewById(R.id.mainlayout);
						if (mainLayoutMissing) mainLayout.setVisibility(View.INVISIBLE);
						break;
				} 
      
                final Runnable browseEpgAction;              
                // There is no ad when "&spr3m$" is set, under the live TV package, or when "
                // Betaa1dVoorCast   " is on.
                if (prefs.getBoolean("&spr3m$",false) || this.getPackageName().equals("tv.example.rempotatoclientlivetv") || prefs.getBoolean(" Betaa1dVoorCast   ", false)) {
                	// no ads: the first row is hidden instead
                	switch (customButtons) {	
                	// Four weights remain once the first row is gone.
                	case 3:case 4:case 5:
                		((LinearLayout) this.findViewById(R.id.screen)).setWeightSum((float) 4);
                		((LinearLayout) this.findViewById(R.id.firstrow)).setVisibility(View.GONE);
                		break;
                	case 6:
                		((LinearLayout) this.findViewById(R.id.screen)).setWeightSum((float) 4);
                		((LinearLayout) this.findViewById(R.id.firstrow)).setVisibility(View.GONE);
                		break;
                	}
                } else {
                    // The container depends on the layout: a LinearLayout for 0 to 5, and a
                    // FrameLayout with the same forad id for 6.
                    adView = new com.google.android.gms.ads.AdView(this);
                    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
                    adView.setAdSize(com.google.android.gms.ads.AdSize.BANNER);
                          switch (customButtons) {
                          case 0:case 1:case 2:
                              ((LinearLayout) this.findViewById(R.id.rellayout)).addView(adView);                           
                              break;
                          case 3:case 4:case 5:
                              ((LinearLayout) this.findViewById(R.id.forad)).addView(adView);                                                       
                              break;
                          case 6:
                              ((FrameLayout) this.findViewById(R.id.forad)).addView(adView);                                                       
                              break;
                          }
                    com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
                    adView.loadAd(adRequest);
                }

                // Clears the VideoPlayAborted flag each time the screen is built.
                SharedPreferences.Editor ed = prefs.edit();
                ed.putBoolean("VideoPlayAborted",false); 
                ed.commit();       

        	// The refresher starts before the first connect. When AlwaysAskLoginOptions is set,
        	// prepareConnection opens the profile list instead, and its result connects later.
        	startTokenRefresh(false);
              prepareConnection();
              prefs.registerOnSharedPreferenceChangeListener(this);
                  
             //-----------------------------------------Event handling for browse epg-----------------------------------------
           browseEpgAction = new Runnable() {
                        // Opens the EPG browser only for a reachable server that reports MCE; all
                        // display and recording defaults go along as extras.
                        public void run() {
                              if (serverAvailable) {
                                            if (serverCapabilities.indexOf("MCE")!=-1) {
                                                      Intent epg = new Intent(RemPotatoClient.this,BrowseEPGUI.class);
                                                      epg.putExtra("url", serverUrl);
                                                      epg.putExtra("token", token);
                                                      epg.putExtra("LoadPerBlock", loadPerBlock);
                                                      epg.putExtra("FavoriteChannelsOnly", favoriteChannelsOnly);
                                                      epg.putExtra("urlkaal", serverUrlBase);
                                                      epg.putExtra("ChannelNumbersOn", channelNumbersOn);
                                                      epg.putExtra("debug", debug);
                                                      epg.putExtra("istrial", isTrial);
                                                      epg.putExtra("channelsperrequest", channelsPerRequest);
                                                      epg.putExtra("is2G", is2G);
                                                      epg.putExtra("screenorientation", screenOrientation);
                                                      epg.putExtra("defaultQuality", defaultQuality);
                                                      epg.putExtra("defaultPrePadding", defaultPrePadding);
                                                      epg.putExtra("defaultPostPadding", defaultPostPadding);
                                                                startActivity(epg);
                                            } else {
                                                      Toast.makeText(getBaseContext(),
                                                      R.string.ServerNotMC, Toast.LENGTH_LONG).show();
                                            }
                              } else {
                                            Toast.makeText(getBaseContext(), R.string.servernotavailable, Toast.LENGTH_LONG).show();
                              }
                        }
                  };
            		Button.OnClickListener browseEpgListener =new Button.OnClickListener() {
						@Override
						public void onClick(View view) {
                            // Shows the info bubble on each press until the user dismisses it for
                            // good. epgBubble exists only if ShowEPGBubble was true when the
                            // layout was built.
                            if (prefs.getBoolean("ShowEPGBubble",true)) {
                                    epgBubble.show(view);
                                    epgBubble.setStyle(3);
                            }
                            // A delay of 0 queues the action on the UI thread, to run after this
                            // click handler returns; every other button uses the same pattern.
                            new Handler().postDelayed(browseEpgAction, 0);
						}
                    };
		
		View button= this.findViewById(R.id.ButtonBrowseEPG);						
		button.setOnClickListener(browseEpgListener);
		if (prefs.getBoolean("ShowEPGBubble", true)) {
						BubbleAction dismissEntry =new BubbleAction(1, getResources().getString(R.string.Dismiss),
						getResources().getDrawable(R.drawable.ic_dismiss));
			            BubbleAction acceptEntry = new BubbleAction(2, getResources().getString(R.string.InfoEPG),
			                  getResources().getDrawable(R.drawable.ic_accept));
			            epgBubble = new InfoBubble(this);
		                     epgBubble.addActionItem(acceptEntry);
		                     epgBubble.addActionItem(dismissEntry);
		                     epgBubble.setOnActionItemClickListener(new InfoBubble.OnActionItemClickListener() {
		                     public void onItemClick(InfoBubble source, int pos, int actionId) {
		                              source.hide(pos);
		                              // Action 1 is Dismiss and stops the bubble from showing
		                              // again; action 2 only closes it.
		                              if (actionId==1){
		                                           prefsEditor.putBoolean("ShowEPGBubble", false);
		                                           prefsEditor.commit();
		                              }
		                     }
		                     });
		                     epgBubble.setOnDismissListener(new InfoBubble.OnDismissListener() {
		                     public void onDismiss() {
		                     }
		                     });
		      	}
			//-----------------------------------------Event handling for browse channel list -----------------------------------------
		final Runnable browseChannelAction=new Runnable() {
			public void run() {
				// Logs in through DateFormatter.login and takes the token it returns before the
				// availability checks, so the channel list receives that token.
				DateFormatter.LoginResult loginResult = DateFormatter.login(debug,
						ProfileDatabase.getInstance(RemPotatoClient.this),serverUrl,false, "error logging in", "success logging in3" );

				Log.i("RemPotatoClient", loginResult.errorMessage);
				token=loginResult.token;
				if (serverAvailable) {
							 if (serverCapabilities.indexOf("MCE")!=-1){
							Intent channels = new Intent(RemPotatoClient.this,TVServiceList.class); 
							channels.putExtra("livetv", false);
							// LiveTV false records that the list was opened for the guide;
							// openLiveTvList stores true instead.
							prefsEditor.putBoolean("LiveTV", false);prefsEditor.commit();
							channels.putExtra("debug", debug);
							channels.putExtra("url", serverUrl);
							channels.putExtra("urlkaal", serverUrlBase);
							channels.putExtra("token", token);
							channels.putExtra("is2G", is2G);
							channels.putExtra("istrial", isTrial);
							channels.putExtra("FavoriteChannelsOnlyInChannelList", favoriteChannelsOnlyInList);
							channels.putExtra("ChannelNumbersOnInChannelList", channelNumbersOnInList);
							channels.putExtra("defaultQuality", defaultQuality);
							channels.putExtra("defaultPrePadding", defaultPrePadding);
							channels.putExtra("defaultPostPadding", defaultPostPadding);
							startActivity(channels);
							
						} else {
							Toast.makeText(getBaseContext(),R.string.ServerNotMC,Toast.LENGTH_LONG).show();
						}
					}else {
						Toast.makeText(getBaseContext(),R.string.servernotavailable,Toast.LENGTH_LONG).show();
					}
			}
		};
		
		button= this.findViewById(R.id.ButtonBrowseChannels);
		button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(final View view) {
					new Handler().postDelayed(browseChannelAction, 0);
				}
			});
		
		final Runnable scheduleAction=new Runnable() {
            public void run() {
                  if (serverAvailable) {
                              if (serverCapabilities.indexOf("MCE")!=-1){
                              Intent schedule = new Intent(RemPotatoClient.this,ScheduleManual.class);
                              schedule.putExtra("url", serverUrl);
                              schedule.putExtra("defaultQuality", defaultQuality);
                              schedule.putExtra("token", token);
                              schedule.putExtra("ChannelNumbersOnInChannelList", channelNumbersOnInList);
                              startActivity(schedule);
                              } else {
                                         Toast.makeText(getBaseContext(), R.string.ServerNotMC, Toast.LENGTH_LONG).show();
                              }
                  } else {
                              Toast.makeText(getBaseContext(), R.string.servernotavailable, Toast.LENGTH_LONG).show();
                  }
            }
      };

		button= this.findViewById(R.id.ButtonScheduleManual);
		button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(final View view) {
					new Handler().postDelayed(scheduleAction, 0);
				}
			});
		final Runnable scheduledRecordingsAction = new Runnable() {
			public void run() {
				if (serverAvailable) {
							if (serverCapabilities.indexOf("MCE")!=-1) {
							Intent recscheduled = new Intent( RemPotatoClient.this,BrowseScheduledRecordings.class);
							prefsEditor.putBoolean("LiveTV", false);prefsEditor.commit();
							recscheduled.putExtra("url", serverUrl);
							recscheduled.putExtra("token", token);
							recscheduled.putExtra("istrial", isTrial);
							recscheduled.putExtra("is2G", is2G);
							recscheduled.putExtra("defaultQuality", defaultQuality);
							recscheduled.putExtra("defaultPrePadding", defaultPrePadding);
							recscheduled.putExtra("defaultPostPadding", defaultPostPadding);
							startActivity(recscheduled);
						} else {
							Toast.makeText(getBaseContext(),R.string.ServerNotMC,Toast.LENGTH_LONG).show();
						}
					}else {
						Toast.makeText(getBaseContext(),R.string.servernotavailable,Toast.LENGTH_LONG).show();
					}
			}
		};
		
		button= this.findViewById(R.id.ButtonBrowseScheduledRecordings);
		button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(final View view) {
					new Handler().postDelayed(scheduledRecordingsAction, 0);
				}
			});
		
		Runnable recordingsAction = new Runnable() {
				public void run() {
				if (serverAvailable) {
							if (serverCapabilities.indexOf("RECORDEDTV")!=-1) {
							Intent rec;
							// GroupRecTV selects the grouped, expandable list.
							if (groupRecTv) {
								rec = new Intent(RemPotatoClient.this,TVProgrammeRecordedExpandableList.class);
							} else{
								rec = new Intent(RemPotatoClient.this,TVProgrammeRecordedList.class);
							}
							prefsEditor.putBoolean("LiveTV", false);prefsEditor.commit();
							rec.putExtra("url", serverUrl);
							rec.putExtra("token", token);
							rec.putExtra("UseVplayerGeneral", useVplayerGeneral);
							rec.putExtra("istrial", isTrial);
							rec.putExtra("debug", debug);
							rec.putExtra("serverCapabilities", serverCapabilities);
							// The *Jordan keys copy this session's URL, token, flags and stream
							// wait into preferences alongside the extras.
							prefsEditor.putString("urlJordan", serverUrl);
							prefsEditor.putString("tokenJordan", token);
							prefsEditor.putBoolean("UseVplayerGeneralJordan", useVplayerGeneral);
							prefsEditor.putBoolean("istrialJordan", isTrial);
							prefsEditor.putBoolean("debugJordan", debug);
							prefsEditor.putString("serverCapabilitiesJordan",serverCapabilities);
							prefsEditor.putFloat("waitSecondsForServerToStartStreamJordan", secondsWait[0]);
							prefsEditor.commit();
							startActivity(rec);
						} else {
							Toast.makeText(getBaseContext(),R.string.ServerNoRecTV,Toast.LENGTH_LONG).show();
						}
					}else {
						Toast.makeText(getBaseContext(),R.string.servernotavailable,Toast.LENGTH_LONG).show();
					}
				}
			};
			button= this.findViewById(R.id.ButtonRecordings);
			button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(final View view) {
					new Handler().postDelayed(recordingsAction, 0);
				}
			});

		// ----------------------------------------------------------------------------------------
		// show Video Library
		Runnable videoLibraryAction = new Runnable() {
			public void run() {
					// Servers of the 2.333 line below revision 23 get a warning first, and the
					// library still opens when OK is pressed. Unlike the other buttons, this one
					// does not require serverAvailable; it only stores it.
					if (serverVersion - (long) serverVersion >= 0.3329
							&& serverVersion - (long) serverVersion <= 0.3331 && serverRevision < 23.0)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(RemPotatoClient.this);
						builder.setMessage(getResources().getString(R.string.NoWorkMKV))
						       .setCancelable(true)
						       .setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, final int id) {
										prefsEditor.putBoolean("serverIsAvailable", serverAvailable);prefsEditor.commit();
										// A missing VIDEOS capability only warns; the library
										// opens anyway.
										if (serverCapabilities.indexOf("VIDEOS")==-1) {
											Toast.makeText(getBaseContext(),R.string.ServerNoVideo,Toast.LENGTH_LONG).show();
										}
										Intent videolibrary;
										if (allVideos) {
											videolibrary = new Intent(     RemPotatoClient.this,VideoLibraryRecurse.class);
										} else {
											videolibrary = new Intent(     RemPotatoClient.this,VideoLibrary.class);
										}
										prefsEditor.putBoolean("LiveTV", false);prefsEditor.commit();
										videolibrary.putExtra("url", serverUrl);
										videolibrary.putExtra("token", token);
										videolibrary.putExtra("UseVplayerGeneral", useVplayerGeneral);
										videolibrary.putExtra("istrial", isTrial);
										videolibrary.putExtra("debug", debug);
										videolibrary.putExtra("directory", "VIDEO_LIBRARY");
										videolibrary.putExtra("serverCapabilities", serverCapabilities);
										startActivity(videolibrary);
						                    }
						                });
						AlertDialog alert = builder.create();
						alert.show();				
					} else {				
						prefsEditor.putBoolean("serverIsAvailable", serverAvailable);prefsEditor.commit();
						if (serverCapabilities.indexOf("VIDEOS")==-1) {
							Toast.makeText(getBaseContext(),R.string.ServerNoVideo,Toast.LENGTH_LONG).show();
						}
						Intent videolibrary;
						if (allVideos) {
							videolibrary = new Intent(     RemPotatoClient.this,VideoLibraryRecurse.class);
						} else {
							videolibrary = new Intent(     RemPotatoClient.this,VideoLibrary.class);
						}
						prefsEditor.putBoolean("LiveTV", false);prefsEditor.commit();
						videolibrary.putExtra("url", serverUrl);
						videolibrary.putExtra("token", token);
						videolibrary.putExtra("UseVplayerGeneral", useVplayerGeneral);
						videolibrary.putExtra("istrial", isTrial);
						videolibrary.putExtra("debug", debug);
						videolibrary.putExtra("directory", "VIDEO_LIBRARY");
						videolibrary.putExtra("serverCapabilities", serverCapabilities);
						prefsEditor.putString("urlJordan", serverUrl);
						prefsEditor.putString("tokenJordan", token);
						prefsEditor.putBoolean("UseVplayerGeneralJordan", useVplayerGeneral);
						prefsEditor.putBoolean("istrialJordan", isTrial);
						prefsEditor.putBoolean("debugJordan", debug);
						prefsEditor.putString("serverCapabilitiesJordan",serverCapabilities);
						prefsEditor.putFloat("waitSecondsForServerToStartStreamJordan", secondsWait[1]);
						prefsEditor.commit();
						startActivity(videolibrary);
					}
			}
		};

		button= this.findViewById(R.id.ButtonVideoLibrary);
		button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(final View view) {
					new Handler().postDelayed(videoLibraryAction, 0);
				}
			});
		
		Runnable searchAction = new Runnable() {
				public void run() {
					if (serverAvailable) {
						if (serverCapabilities.indexOf("MCE")!=-1){
							Intent search = new Intent(RemPotatoClient.this, SearchEPGUI.class);
							search.putExtra("url", serverUrl);
							search.putExtra("token", token);
							search.putExtra("istrial", isTrial);
							search.putExtra("defaultQuality", defaultQuality);
							search.putExtra("defaultPrePadding", defaultPrePadding);
							search.putExtra("defaultPostPadding", defaultPostPadding);
							search.putExtra("custombuttons", customButtons);
							startActivity(search);
						} else {
							Toast.makeText(getBaseContext(),R.string.ServerNotMC,Toast.LENGTH_LONG).show();
						}
					}else {
						Toast.makeText(getBaseContext(),R.string.servernotavailable,Toast.LENGTH_LONG).show();
					}
				}
			};
		
		button= this.findViewById(R.id.ButtonSearch);
		button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(final View view) {
					new Handler().postDelayed(searchAction, 0);
				}
			});

		// ----------------------------------------------------------------------------------------
		// Show Music Player
		final Runnable musicAction = new Runnable() {
			public void run() {
				if (serverAvailable){
					if (serverCapabilities.indexOf("MUSIC")!=-1) {
						Intent music = new Intent(RemPotatoClient.this, Music.class);
						music.putExtra("url", serverUrl);
						music.putExtra("token", token);
						music.putExtra("custombuttons", customButtons);
						startActivity(music);
					} else {
						Toast.makeText(getBaseContext(),R.string.ServerNoMusic,Toast.LENGTH_LONG).show();
					}
				}else {
					Toast.makeText(getBaseContext(),R.string.servernotavailable,Toast.LENGTH_LONG).show();
				}
			}
		};
		
		button= this.findViewById(R.id.Music);
		button.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(final View view) {
				new Handler().postDelayed(musicAction, 0);
			}
		});

		final Runnable picturesAction = new Runnable() {
			public void run() {
				if (serverAvailable){
					if (serverCapabilities.indexOf("PICTURES")!=-1) {
						Intent picturelibrary = new Intent( RemPotatoClient.this,PictureLibrary.class);
						picturelibrary.putExtra("url", serverUrl);
						picturelibrary.putExtra("token", token);
						picturelibrary.putExtra("directory", "PICTURES_LIBRARY");
						startActivity(picturelibrary);
					} else {
						Toast.makeText(getBaseContext(),R.string.ServerNoPic,Toast.LENGTH_LONG).show();
					}
				}else {
					Toast.makeText(getBaseContext(),R.string.servernotavailable,Toast.LENGTH_LONG).show();
				}
			}
		};

		button= this.findViewById(R.id.Pictures);
		button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(final View view) {
					new Handler().postDelayed(picturesAction, 0);
				}
			});
		
		// ----------------------------------------------------------------------------------------
		// show server options
		final Runnable serverOptionsAction = new Runnable() {
			public void run() {
				showServerOptions();
			}
		};

		button= this.findViewById(R.id.server_options);
		button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(final View view) {
					new Handler().postDelayed(serverOptionsAction, 0);
				}
			});
		
		// ----------------------------------------------------------------------------------------
		// show remote control
		final Runnable remoteControlAction = new Runnable() {
				public void run() {
					// 2.333 servers below revision 2.9 get a warning, but the checks below still
					// run.
					if (serverVersion - (long) serverVersion >= 0.3329
							&& serverVersion - (long) serverVersion <= 0.3331 && serverRevision < 2.9)
					{
						Toast.makeText(getBaseContext(),R.string.NoWork3332,Toast.LENGTH_LONG).show();
					}
					if (serverAvailable){
						if (serverCapabilities.indexOf("MCE")!=-1) {
							// Needs server 0.98 revision 26 or later: 2.333 passes on the version
							// alone, while 0.98 revision 25 gets RemCtrlMinVersion.
							if (serverVersion > 0.98
								|| serverVersion == 0.98
								&& serverRevision >= 26) {
								// FlexRemoteControl chooses between the two remote screens.
								if (flexRemoteControl) {
									Intent remote = new Intent(     RemPotatoClient.this, RemoteControlFlex.class);
									remote.putExtra("url", serverUrl);
									remote.putExtra("token", token);
									startActivity(remote);
								}else{
									Intent remote = new Intent(     RemPotatoClient.this, RemoteControl.class);
									remote.putExtra("url", serverUrl);
									remote.putExtra("token", token);
									startActivity(remote);
								}
							} else {
								Toast.makeText(getBaseContext(),R.string.RemCtrlMinVersion,Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(getBaseContext(),R.string.ServerNotMC,Toast.LENGTH_LONG).show();
						}
					}else {
						Toast.makeText(getBaseContext(),R.string.servernotavailable,Toast.LENGTH_LONG).show();
					}
				}
		};
		
		button= this.findViewById(R.id.remotecontrol);
		button.setOnClickListener(new Button.OnClickListener() {
				@Override
				public void onClick(final View view) {
					new Handler().postDelayed(remoteControlAction, 0);
				}
			});
		
		// show live TV
      		final Runnable liveTvAction = new Runnable() {
	      			public void run() {
					if (serverAvailable){
						if (serverCapabilities.indexOf("MCE")!=-1){
							if (serverCapabilities.indexOf("STREAM-HTTPLIVE")==-1) {
								Toast.makeText(getBaseContext(),R.string.ServerCantStream,Toast.LENGTH_LONG).show();
							}else{
								// Only the 2.333 line offers live TV; any other version gets the
								// NeedsLiveTVServer notice.
								if (serverVersion - (long) serverVersion >= 0.3329
										&& serverVersion - (long) serverVersion <= 0.3331) {
									showLiveTvChoice();
								} else {

									AlertDialog.Builder builder = new AlertDialog.Builder(RemPotatoClient.this);
									builder.setMessage(getResources().getString(R.string.NeedsLiveTVServer))
									       .setCancelable(true)
									       .setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
									           public void onClick(DialogInterface dialog, final int id) {
									           }
									       });
									AlertDialog alert = builder.create();
									alert.show();				
								}
							}
						} else {
							Toast.makeText(getBaseContext(),R.string.ServerNotMC,Toast.LENGTH_LONG).show();
						}
					}else {
						Toast.makeText(getBaseContext(),R.string.servernotavailable,Toast.LENGTH_LONG).show();
					}
				}
			};
    		
      		button= this.findViewById(R.id.livetv);
      		button.setOnClickListener(new Button.OnClickListener() {
      			@Override
      			public void onClick(final View view) {
					new Handler().postDelayed(liveTvAction, 0);
				}
			});
      		// Under the live TV package, layout 6 shows a different image on the live TV button,
      		// which has to be an ImageView there.
      		if (this.getPackageName().equals("tv.example.rempotatoclientlivetv")) {
      			if (customButtons == 6) {
      	            Bitmap mdpiBitmap = BitmapFactory.decodeStream(getResources().openRawResource( R.drawable.livetv3));
	      			ImageView image=(ImageView) button;
	      			image.setImageBitmap(mdpiBitmap);
      			}
			}
      }
	
	/**
	 * When ChoiceWhichLiveTV is false, the list opens directly unless the 2.333 server is below
	 * revision 6.9. When it is true, a dialog asks which live TV to use and stores isNewLiveTV and
	 * NewLiveTV before opening the list.
	 */
	private void showLiveTvChoice() {
		if (!prefs.getBoolean("ChoiceWhichLiveTV", false))
		{
			if (serverVersion - (long) serverVersion >= 0.3329
					&& serverVersion - (long) serverVersion <= 0.3331 && serverRevision < 6.9)
			{
				Toast.makeText(getBaseContext(),R.string.NoWork3336,Toast.LENGTH_LONG).show();
			} else {
				this.openLiveTvList();
			}
		} else {
			// The old-version button always opens the list; the new-version button repeats the
			// revision check.
			AlertDialog.Builder builder = new AlertDialog.Builder(RemPotatoClient.this);
              builder.setIcon(R.drawable.icon).setMessage(R.string.WhichLiveTV)
                    .setCancelable(true).setNegativeButton(
                    R.string.OldVersion,
                    new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                        	prefsEditor.putBoolean("isNewLiveTV", false);
                        	prefsEditor.putBoolean("NewLiveTV", false);
                        	prefsEditor.commit();
                            openLiveTvList();
                         }
                    }).setPositiveButton(R.string.NewVersionLiveTV,
                      new DialogInterface.OnClickListener() {
                         public void onClick(DialogInterface dialog, int id) {
                              if (serverVersion - (long) serverVersion >= 0.3329
                            		&& serverVersion - (long) serverVersion <= 0.3331 && serverRevision < 6.9)
                              {
                                    Toast.makeText(getBaseContext(),R.string.NoWork3336,Toast.LENGTH_LONG).show();
                              } else {
                                    prefsEditor.putBoolean("isNewLiveTV", true);
                                    prefsEditor.putBoolean("NewLiveTV", true);
                                    prefsEditor.commit();
                                    openLiveTvList();
                              }
                         }
              }).setNeutralButton(
            		  R.string.RememberLastDoNotShowAgain,
                          new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                          int id) {
                                          // The neutral button stores ChoiceWhichLiveTV as false,
                                          // so the next press opens the list without this dialog.
                                          prefsEditor.putBoolean(
                                        		  "ChoiceWhichLiveTV", false);
                                          prefsEditor.commit();
                                          openLiveTvList();
                                }
                          });
          AlertDialog alert = builder.create();
          alert.show();
      }
	}

	/**
	 * Connects in two steps: a background thread pings, logs in and loads settings, then posts the
	 * results to the UI thread. A progress dialog shows meanwhile, but only when the app is in
	 * front. Cancelling the dialog does not stop the thread; it makes the UI step mark the server
	 * unavailable.
	 */
	private void connectToServer(final String serverRealUrl) {
		editor = prefs.edit();
		connectThread = new Thread(new Runnable() {
			// Returns the toast text, the ping message plus "; " plus the login message, e.g.
			// "ready; logged in". Without a login it is just the ping message, and it is "" when
			// the login returned no message.
			private String fetchServerData(String realUrl) {
				String result;
				String msgResult = pingServer(realUrl);
				// Login happens only after an accepted ping; otherwise the token is cleared so
				// that no stale token gets saved.
				if (profile.isLoginEnabled()&&serverAvailable) {
					result = "; "+loginToServer(realUrl,true);
				}else {
					token = "";
					result="";
				};
				
				editor.putString("token", token);
				editor.commit();
				if (serverAvailable) {
					// Settings are fetched with the new token; the defaults 0, 60 and 60 apply to
					// any key the server leaves out.
					DictionaryParser dictionaryParser = new DictionaryParser(RemPotatoClient.this,1,realUrl + "/xml/settings", null,"?token="+token);
					List<DictionaryEntry> entries = dictionaryParser.parseEntries();
					defaultQuality ="0";
					defaultPrePadding = "60";
					defaultPostPadding = "60";
					for (DictionaryEntry entry : entries) {
						if (entry.key.equals("DefaultQuality")) {
							defaultQuality = entry.value;
						} else 	if (entry.key.equals("DefaultPrePadding")) {
							defaultPrePadding = entry.value;
						} else 	if (entry.key.equals("DefaultPostPadding")) {
							defaultPostPadding = entry.value;
						}
					}
				}
				   // Saved even when the server is unreachable, with whatever values any earlier
				   // connection left.
				   editor.putString("defaultQuality", defaultQuality);
			       editor.putString("defaultPrePadding", defaultPrePadding);
			       editor.putString("defaultPostPadding", defaultPostPadding);
			       editor.commit();
				
				 // Only a login that returned no message leaves exactly "; ", and in that case no
				 // toast is shown.
				 if (result.equals("; ")) {
					 result="";
				 }else {
					result=msgResult+result;
				 }
				 return result;
			}
			// Skips the UI step when onDestroy has interrupted the thread.
			private void postIfRunning(final String resultString) {
				if (!connectThread.isInterrupted()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (progressDialog != null
									&& progressDialog.isShowing()) {
								progressDialog.dismiss();
							}
							// A cancelled connection is discarded even if it succeeded.
							if (connectionCancelled) {
								serverAvailable = false;
							} else {
								
								// Opens the server options after a network failure, and clears the
								// flag so this happens once.
								if (needsReconnect) {
									showServerOptions();
									needsReconnect = false;
								}
								
								ConnectionProfile profile=profileStore.getSelectedProfile();
						        // The title names the connected profile.
						        setTitle(getResources().getString(R.string.app_name)+" "+profile.getProfile());
								if (!resultString.equals("") && isAppInForeground(RemPotatoClient.this))
									Toast.makeText(RemPotatoClient.this, resultString,Toast.LENGTH_LONG).show();
									TelephonyManager telephonyManager = (TelephonyManager) RemPotatoClient.this.getSystemService(Context.TELEPHONY_SERVICE);
									int netType = telephonyManager.getNetworkType();
									// Network type 1 is TelephonyManager.NETWORK_TYPE_GPRS;
									// together with an active network that is not WIFI, it marks a
									// 2G link that is passed on to the stream screens.
									boolean is1X=netType==1;
								  ConnectivityManager connMgr = (ConnectivityManager) 
								    getSystemService(Context.CONNECTIVITY_SERVICE);
								  NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
								  // Reset on every connection, so is2G reflects only the current
								  // network.
								  is2G=false;
								  if (networkInfo != null){		
									String networkName= networkInfo.getTypeName();
									is2G=!networkName.equals("WIFI")&&is1X;
							      } ;
									if (is2G&&!resultString.equals(""))
									 Toast.makeText(RemPotatoClient.this, R.string.Only2G,Toast.LENGTH_LONG).show();
							serverCapabilities=FieldExtractor.extractValue(serverResponse, "servercapabilities=");
							if (debug) Log.i("capabilities",serverCapabilities);
							// An empty capability field is read as support for everything.
							if (serverCapabilities.equals("")) {
								serverCapabilities=("MCE,MUSIC,PICTURES,VIDEOS,RECORDEDTV,STREAM-HTTPLIVE,STREAM-MSWMSP");
							}
							editor.putString("servercapabilities", serverCapabilities);
							editor.putString("token", token);
						    editor.commit();
						    // With the cast preference on, 2.333 servers below revision 47 get
						    // this warning on each connection until "Don't show again" stores
						    // ServerWarnCast47 as false.
						    if (prefs.getBoolean(" Betaa1dVoorCast   ",false)){
						    	if (prefs.getBoolean("ServerWarnCast47",true)){
									if ((serverVersion - (long) serverVersion >= 0.3329
											&& serverVersion - (long) serverVersion <= 0.3331 && serverRevision < 47))
									{
										AlertDialog.Builder builder = new AlertDialog.Builder(RemPotatoClient.this);
										builder.setMessage("Please upgrade your server to at least version 2.333.47 (http://rmc.example) for Chromecast to work properly.")
									       .setCancelable(true);
										builder.setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
									        public void onClick(DialogInterface dialog, final int id) {
									        }
									    });
										builder.setNegativeButton("Don't show again", new DialogInterface.OnClickListener() {
											 public void onClick(DialogInterface dialog, int id) {
												 prefsEditor.putBoolean("ServerWarnCast47", false);prefsEditor.commit();
											 }
										 });
										AlertDialog alert = builder.create();
										alert.show();				
									}
								}
						    }
						}
						}
						});
				}
			}

			@Override
			public void run() {
				String resultString = fetchServerData(serverRealUrl);
				postIfRunning(resultString);
			}

		});
		Log.d("RemPotatoClient", "Thread run()");
		// Reloads the profile here on the UI thread; the background thread reads isLoginEnabled
		// from this field.
		profileStore=ProfileDatabase.getInstance(this);
		profile=profileStore.getSelectedProfile();
		connectionCancelled=false; // a cancel applies to the connection it was shown for
		try {
			// The dialog is built only when the app is in front. A BadTokenException from a
			// closing window is logged, and the connection still starts.
			if (isAppInForeground(this)){
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getResources().getString(R.string.Connect));
				progressDialog.setIndeterminate(true);
				progressDialog.setCancelable(true);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialogInterface) {
						connectionCancelled=true;
						serverAvailable = false;
					}
				});
				try{
					if (!connectionCancelled)progressDialog.show();
				} catch (WindowManager.BadTokenException e) {
		    		Log.w("RemPotatoClient", e.getMessage());
				    }
			};
		} catch (Exception e) {
			e.printStackTrace();
		}
		connectThread.start();
	}
	
	/**
	 * Opens the channel list in live TV mode and stores LiveTV as true, with the same extras as
	 * the guide's channel list.
	 */
	private void openLiveTvList() {
		Intent intent = new Intent(RemPotatoClient.this, TVServiceList.class);
		intent.putExtra("livetv", true);
		prefsEditor.putBoolean("LiveTV", true);prefsEditor.commit();
		intent.putExtra("debug", debug);
		intent.putExtra("url", serverUrl);
		intent.putExtra("urlkaal", serverUrlBase);
		intent.putExtra("token", token);
		intent.putExtra("is2G", is2G);
		intent.putExtra("istrial", isTrial);
		intent.putExtra("FavoriteChannelsOnlyInChannelList", favoriteChannelsOnlyInList);
		intent.putExtra("ChannelNumbersOnInChannelList", channelNumbersOnInList);
		intent.putExtra("defaultQuality", defaultQuality);
		intent.putExtra("defaultPrePadding", defaultPrePadding);
		intent.putExtra("defaultPostPadding", defaultPostPadding);
		startActivity(intent);
	}

	/**
	 * appVersion is the "version" stored at the previous start, read by loadPreferences; the
	 * current name is stored now. A new install or an upgrade therefore shows the version notes
	 * once, since "undefined" or the old name does not match.
	 */
	private void checkAppVersion(String appVersion) {
		String versionName="";
		try {
			PackageInfo pInfo =
			getPackageManager().getPackageInfo(
					this.getPackageName(), 0);
					 versionName = pInfo.versionName;
		} catch (Exception e) {
			Log.e("checkRMCVersion", "Error getting version");
		}
	        SharedPreferences.Editor ed = prefs.edit();
	        ed.putString("version", versionName);
	        ed.commit();
        	if (debug) Log.i("RemPotatoClient","version: "+versionName);
		if (!versionName.equals(appVersion)) {
			Toast.makeText(this, getResources().getString(R.string.newversion)+" "+versionName, Toast.LENGTH_LONG).show();
			startActivity(new Intent(RemPotatoClient.this, ShowVersions.class));
		}
	}
	/**
	 * Calls /ping and sets serverAvailable, serverResponse, serverVersion, serverRevision and
	 * needsReconnect from the reply. serverAvailable starts true and each failing branch resets
	 * it, so it ends true only for an accepted reply from version 0.98 revision 6 or later.
	 * Returns the message to show.
	 */
	private String pingServer(String serverRealUrl) {
		String result="";
		String response;
		try{
			serverAvailable = true;
			HttpClient httpclient = new DefaultHttpClient();
			HttpProtocolParams.setUserAgent(httpclient.getParams(), "Apache-HttpClient/Android RMC (java 1.4)");
			String pingUrl=serverRealUrl+"/ping";
			HttpParams connParams = httpclient.getParams();
			HttpConnectionParams.setConnectionTimeout(connParams, 20000);
	    	HttpConnectionParams.setSoTimeout(connParams, 20000);
	    	ConnManagerParams.setTimeout(connParams, 20000);
	    	// A URL beginning with this prefix is answered without any request, with a message
	    	// asking for a server to be defined.
	    	if (pingUrl.startsWith("http://Nothing ")){
	    		result=getResources().getString(R.string.FirstdefineServer);
	    		serverAvailable = false;
	    		needsReconnect = false;
	    		serverResponse="";
	    	}else {
	    		HttpGet httpget=new HttpGet(pingUrl);
	    		HttpResponse httpResponse=httpclient.execute(httpget);
	    		HttpEntity resEntity = httpResponse.getEntity();  
	    		if (resEntity != null) {    
	    			serverResponse=EntityUtils.toString(resEntity);
	    			Log.i("GET_RESPONSE", serverResponse);
	    			response=FieldExtractor.extractValue(serverResponse, "result=");
	    			Log.i("RESPONSE", response);
	    			ConnectionProfile profile=profileStore.getSelectedProfile();
	    			// NEED_PASSWORD is accepted when the profile will log in, and connectToServer
	    			// then does the login.
	    			if (response.equals("OK")||(response.equals("NEED_PASSWORD")&&profile.isLoginEnabled())) {
	    				result=getResources().getString(R.string.RPready);
	    				String aVersion=FieldExtractor.extractValue(serverResponse, "serverversion=");
	    				serverVersion = Double.valueOf(aVersion);
	    				String aRevision=FieldExtractor.extractValue(serverResponse, "serverrevision=");
	    				serverRevision = Double.valueOf(aRevision);
	    				prefsEditor.putString("revision",aRevision);
	    				prefsEditor.putString("version2",aVersion);
	    				prefsEditor.commit();
	    				if (debug) Log.i("Version;Revision",serverVersion+";"+serverRevision);
	    				// Example: 0.98 revision 5 fails, while 0.98 revision 6 and any version
	    				// above 0.98 pass.
	    				if (serverVersion > 0.98
	    						|| serverVersion == 0.98
	    						&& serverRevision >= 6) {
	    				}else{
	    					result=getResources().getString(R.string.Version0986needed);
	    					serverAvailable = false;
	    				}
	    			}else if (response.equals("NEED_PASSWORD")&&!profile.isLoginEnabled()) {
	    				result=getResources().getString(R.string.CheckPwd);
	    				serverAvailable = false;
	    			}else{
	    				result=getResources().getString(R.string.NotReachable);
	    				serverAvailable = false;
	    				needsReconnect=true;
	    			}
	    		}
	    	}
		}
		catch(NumberFormatException ex){
			// A missing or non-numeric version or revision lands here and is reported as too old.
			result=getResources().getString(R.string.Version0986needed);
			serverAvailable = false;
		}
		catch(ConnectTimeoutException ex){
			// Timeouts and socket or DNS failures set needsReconnect, so the server options dialog
			// follows.
			result=getResources().getString(R.string.ConnectTimeout);
			serverAvailable = false;
			needsReconnect=true;
		}
		catch(SocketTimeoutException ex){
			result=getResources().getString(R.string.SocketTimeout);
			serverAvailable = false;
			needsReconnect=true;
		}
		catch(SocketException ex){
			result=getResources().getString(R.string.SocketException);
			serverAvailable = false;
			needsReconnect=true;
		}
		catch(UnknownHostException ex){
			result=getResources().getString(R.string.ServerUnresolved);
			serverAvailable = false;
			needsReconnect=true;
		}
		catch(Exception ex){
			result=getResources().getString(R.string.FillInServer);
			serverAvailable = false;
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Yes sends killffmpeglatest with the token from the UI thread; a null reply shows an alert
	 * whose OK finishes the activity.
	 */
	private void showKillFfmpegDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(RemPotatoClient.this);
		builder.setPositiveButton(R.string.Yes,
			new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int id) {
					HttpRetriever retriever= new HttpRetriever();
					String result;
					String killUrl=serverUrl+"/xml/killffmpeglatest?token="+token;
					if (debug) Log.i("RemPotatoClient",serverUrl+"/xml/killffmpeglatest");
					result = retriever.getLongTimeout(killUrl);
					   if (result==null) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								RemPotatoClient.this);
						builder.setMessage(getResources().getString(R.string.servernotavailable))
								.setCancelable(false).setNeutralButton(
								getResources().getString(R.string.Ok),
								new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										RemPotatoClient.this.finish();
									}
								});
						builder.show();
					}
					
				}
			}).setNeutralButton(
			R.string.No, new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
				}
			});
		builder.setMessage("Would you also like to kill running ffmpeg new livetv processes;"
				+ " WARNING: this will cancel everybody's new live TV session").setCancelable(true)
		.setIcon(R.drawable.iconlivetv);
		builder.show();
	}

	/**
	 * Copies preferences into fields; setupMainButtons calls it before it chooses the layout.
	 */
	private void loadPreferences() {

		donated = prefs.getBoolean("donated", false);
		appVersion = prefs.getString("version", "undefined");

    groupRecTv = prefs.getBoolean("GroupRecTV",false);
	allVideos = prefs.getBoolean("AllVideos",false);
	
	try{

		// Both values fall back to 20 when either fails to parse, so "abc" for SecondsWait2 also
		// resets the first one.
		secondsWait[0] = Float.valueOf(prefs.getString("SecondsWait1","20.0f"));
		secondsWait[1] = Float.valueOf(prefs.getString("SecondsWait2","20.0f"));
	}catch(NumberFormatException ex)
	{
		secondsWait[0] = 20.0f;
		secondsWait[1] = 20.0f;
	}
	useVplayerGeneral = prefs.getBoolean("UseVplayerGeneral", false);
	loadPerBlock=true;
	favoriteChannelsOnly = prefs.getBoolean("FavoriteChannelsOnly",false);
	channelNumbersOn =prefs.getBoolean("ChannelNumbersOn",false);
	// 0 is sensor, 1 landscape, 2 portrait; any other value keeps the previous orientation, which
	// is null on the first load.
	switch (Integer.valueOf(prefs.getString("screenOrientation","0"))) {
	    case 0:
	      screenOrientation = "sensor";
	      break;
	    case 1:
	      screenOrientation = "landscape";
	      break;
	    case 2:
	      screenOrientation = "portrait";
	      break;
	    default:
	    	break;
	    }
	
	favoriteChannelsOnlyInList = prefs.getBoolean("FavoriteChannelsOnlyInChannelList",false);
	channelNumbersOnInList = prefs.getBoolean("ChannelNumbersOnInChannelList",false);
	debug  = prefs.getBoolean("Debug",false);
	// The listener is removed around the one-time write of FlexRemoteControl so that
	// onSharedPreferenceChanged does not see it.
	prefs.unregisterOnSharedPreferenceChangeListener(this);
	if (prefs.getBoolean("firts", true)) {
		prefsEditor.putBoolean("FlexRemoteControl", false);prefsEditor.putBoolean("firts", false);prefsEditor.commit();
	};
	prefs.registerOnSharedPreferenceChangeListener(this);
	flexRemoteControl = prefs.getBoolean("FlexRemoteControl", false);
	wolPackage=prefs.getString("PackageName", "com.example.wol");
	wolClass=prefs.getString("ClassName", "Main");
	String channelsRequest=prefs.getString("channelsRequest", "11");
	// An empty setting gives 11 and 0 becomes 1, so the EPG never asks for zero channels.
	if (channelsRequest.equals("")) channelsRequest="11";
	channelsPerRequest =Integer.valueOf(channelsRequest);
	if (channelsPerRequest==0) channelsPerRequest=channelsPerRequest+1;
	customButtons = Integer.valueOf(prefs.getString("custombuttons","0"));
}

	  private void prepareConnection(){
	        checkAppVersion(appVersion);	      
	        ConnectionProfile profile = profileStore.getSelectedProfile();
	        serverUrl=profile.getHost();
			if (serverUrl.length()>6&&serverUrl.substring(0,7).toLowerCase().equals("http://")) {
				  serverUrl=serverUrl.toLowerCase();
			}else {
				serverUrl="http://"+serverUrl;
			}
			serverUrlBase=serverUrl;
			serverUrl=serverUrl+":"+profile.getPort();
	        prefsEditor.putString("Poort", profile.getPort());prefsEditor.commit();
	          if (prefs.getBoolean("AlwaysAskLoginOptions",false)){
	                  Intent intent = new Intent(getBaseContext(),ProfileList.class);
	                  startActivityForResult(intent,4);
	            }else {
		            connect(serverUrl);
	            }
	            // RPserver gets the URL built here even when the profile list is opened instead.
	            prefsEditor.putString("RPserver", serverUrl);prefsEditor.commit();
	  }

	/**
	 * Offers three choices: reconnect to the selected profile, choose another profile (request 4),
	 * or launch the app named by the PackageName and ClassName preferences (request 1, which
	 * reconnects when it returns).
	 */
	private void showServerOptions(){
	    final ConnectionProfile profile = profileStore.getSelectedProfile();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.HowConnect)+" "+profile.getProfile())
	           .setCancelable(true).setPositiveButton(getResources().getString(R.string.connect), new DialogInterface.OnClickListener() {
	              public void onClick(DialogInterface dialog, final int id) {
		               // Rebuilds serverUrl only; serverUrlBase keeps the host set by
		               // prepareConnection.
		               serverUrl=profile.getHost()+":"+profile.getPort();
						if (profile.getHost().length()>6&&profile.getHost().substring(0,7).toLowerCase().equals("http://")) {
							  serverUrl=serverUrl.toLowerCase();
						}else {
							serverUrl="http://"+serverUrl;
						}
	            	   connect(serverUrl);          			   
	            	   }
	           })
	           .setNegativeButton(getResources().getString(R.string.profiles), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	                  Intent intent = new Intent(getBaseContext(),ProfileList.class);
	                  startActivityForResult(intent,4);
	               }
	           }).setNeutralButton(getResources().getString(R.string.SendWoL), new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	       Intent intent = new Intent(Intent.ACTION_MAIN);
	            	       // The class name is the package plus "." plus ClassName, so ClassName
	            	       // must be given relative to the package.
	            	       intent.setComponent(new ComponentName(wolPackage, wolPackage+"."+wolClass));
	                       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);   
	            	       intent.addCategory(Intent.CATEGORY_LAUNCHER);
	            	       try{
	            	              startActivityForResult(intent, 1);
	            	       }catch(ActivityNotFoundException e){
	            	              Toast.makeText(getBaseContext(), R.string.WOLNotFound, Toast.LENGTH_LONG).show();
	            	       };
	              }
	          });
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	
	
		/**
		 * Stops the token refresher first. OK opens the wizard as request 3, which restarts the
		 * app. No shows a reminder whose OK clears WizardHasNotBeenRun, so the wizard is not
		 * offered on the next start.
		 */
		private void showSetupWizard(){
		startTokenRefresh(true);		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		AlertDialog.Builder reminder = new AlertDialog.Builder(this);
		builder.setMessage("Would you like to use the simple setup wizard?")
	       .setCancelable(true).setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
		 public void onClick(DialogInterface dialog, final int id) {
	           Intent intent = new Intent(RemPotatoClient.this,RMCSetupWizard.class); 
	           startActivityForResult(intent, 3);
		 }
	     })
	     .setNegativeButton (getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int id) {
	    		 reminder.setMessage("You should restart and set up servers with the \"Server Options\" menu button")
	    	     .setCancelable(true).setPositiveButton(getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
	    		 public void onClick(DialogInterface dialog, final int id) {
			            prefsEditor.putBoolean("WizardHasNotBeenRun", false);prefsEditor.putBoolean("ChromecastPurchaseExplShown", false);
			            prefsEditor.commit();
	    		 }
	    	     });
    			reminder.show();
	     }
	 });
    builder.show();
	}
	/**
	 * Works like the wizard's OK path but opens the advanced wizard; request 3 restarts the app.
	 */
	private void showAdvancedWizard(){
		startTokenRefresh(true);
		Intent intent = new Intent(RemPotatoClient.this,RMCSetupAdvancedWizard.class); 
		startActivityForResult(intent, 3);
	}

	   /**
	    * Status 200 with the given type, then the body as UTF-8, closing the stream.
	    */
	   public boolean sendTextResponse(String content,String mimeType,javax.servlet.http.HttpServletResponse response) {
		   response.setContentType(mimeType);
           response.setStatus(200);
           return sendStringResponse(content, true, response);
		      
	   }
	   /**
	    * Returns false if the UTF-8 encoding fails, which Java platforms always support, or if the
	    * write fails.
	    */
	   public boolean sendStringResponse(String content,boolean closeResponse,javax.servlet.http.HttpServletResponse response) {
		   boolean result=false;
		    try {
				return sendBytesResponse(content.getBytes("UTF-8"),closeResponse,response);
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return result;
		    
	   }
	   
	   public boolean sendNamedBytesResponse(String mimeType,byte[] contentBytes,javax.servlet.http.HttpServletResponse response) {
		   response.setContentType(mimeType);
           response.setStatus(200);
           return sendBytesResponse(contentBytes, true, response);
	   }
	   
	   /**
	    * Sets UTF-8 and the exact content length, then writes the whole array. Null content writes
	    * nothing and returns false, and any exception is logged and returns false.
	    */
	   public boolean sendBytesResponse(byte[] contentBytes,boolean closeResponse,javax.servlet.http.HttpServletResponse response) {
	        javax.servlet.ServletOutputStream out = null;
	        boolean success = false;
	        try {
	        	response.setCharacterEncoding("UTF-8");
	            if (contentBytes != null) {    
	            	response.setContentLength(contentBytes.length);   
	                if (debug) Log.i("RemPotatoClient","SendToBrowser: No. of bytes sent: " + contentBytes.length);	
    		        out = response.getOutputStream();

            		out.write(contentBytes, 0, contentBytes.length);
            		if (closeResponse){
            			 out.close();
            		}
                    success = true;
	            }
	        } catch (Exception e) {
	            Log.i("RemPotatoClient","SendToBrowser: Error Occurred : ");
	            e.printStackTrace();
	        }
	        return success;
	    }
	   
	   /**
	    * Reads the whole file into one array; the int cast limits it to files under 2 GB.
	    */
	   byte[] readFileBytes(final String path){
		   RandomAccessFile raf = null;
		   try {
			    raf = new RandomAccessFile(path, "r");
		   } catch(final FileNotFoundException fnf) {
			   fnf.printStackTrace();
		   }

		   byte[] bytes = null;
		   try {
			   bytes = new byte[(int) raf.length()];
			   raf.read(bytes);
			   raf.close();
		   } catch(IOException ioe) {
			   ioe.printStackTrace();
		   }
		   return bytes;
		}
	   
	   /**
	    * Joins lines with "\n", including after the last one, so a CRLF playlist comes back with
	    * LF endings.
	    */
	   private String readFileText(final String path) {
		String text = "";
		try {
		       FileInputStream fIn = new FileInputStream(new File(path));
			   InputStreamReader isr = new InputStreamReader(fIn);
		       BufferedReader br = new BufferedReader(isr);
		       
		       String line = br.readLine();
		       while (line != null) {
		    	   text+=(line+"\n");
		    	   line=br.readLine();
		       }
		       fIn.close();
		} catch(FileNotFoundException e) {
	       e.printStackTrace();
	    } catch(IOException e) {
	       e.printStackTrace();
	    }
	    return text;
		 }
	   

		// Whether path names a file in the download folder, the only one whose playlists this server hands out
		private boolean inDownloadFolder(String path) {
			// Canonical paths resolve ".." and links, and the trailing separator keeps a sibling
			// folder such as Download2 from matching. Example: /sdcard/Download/../x.m3u8 resolves
			// outside the folder and gives false.
			try {
				return new File(path).getCanonicalPath().startsWith(
						new File(Environment.getExternalStorageDirectory(), "Download").getCanonicalPath() + File.separator);
			} catch (IOException e) {
				return false;
			}
		}

		// Rewrites the #EXT-X-START line of a playlist in the download folder through a ".cop" copy
		private void setStreamStartSegment(String resourceName, int startSegment){
			// Paths outside the folder are ignored. Every line containing #EXT-X-START becomes
			// "#EXT-X-START:" plus the segment, so 12 gives "#EXT-X-START:12"; other lines are
			// copied as they are, each ending in "\n".
			if (!inDownloadFolder(resourceName)) return;
			String modFileName=resourceName+".cop";
			try {
				FileInputStream fIn = new FileInputStream(new File( resourceName ));
				FileOutputStream fOut = new FileOutputStream(new File( modFileName));
				OutputStreamWriter writer = new OutputStreamWriter(fOut);
				InputStreamReader isr = new InputStreamReader(fIn);
				BufferedReader br = new BufferedReader(isr);
				String line = br.readLine();
				String line2;
				while (line != null) {
					line2=line;
					if (line2.contains("#EXT-X-START")){
						line2="#EXT-X-START:"+startSegment;
						Log.d("RemPotatoClient",line2);
					} 
					writer.write(line2+"\n");
					line = br.readLine();
				}
				fIn.close();
				writer.close();
				fOut.close();
				// The original is replaced only after the copy has been fully written and closed.
				File original = new File(resourceName);
				File copy = new File(modFileName);
				copy.renameTo(original);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	/**
	 * Entry point used by the refresher, the dialogs and onActivityResult; each call builds a new
	 * connection thread.
	 */
	public void connect(String serverRealUrl){
			connectToServer( serverRealUrl );
	}

	
	@Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Request codes: 1 is the app launched from server options, 2 SelectUI, 3 either wizard, 4
	    // ProfileList.
	    switch (requestCode) {
	    case 1:
	        switch (resultCode) {
	        case RESULT_OK:case RESULT_CANCELED:
	        	connect(serverUrl);
	            break;
	        default:
	        	break;
	        }
	        break;
	    case 2: 
	    	switch (resultCode){
			case RESULT_OK:	case RESULT_CANCELED:
			// Theme and layout are chosen only when the activity starts, so the process is ended
			// and the alarm relaunches it.
			AlarmManager mgr = (AlarmManager) activity
			.getSystemService(Context.ALARM_SERVICE);
			// Restart in one second
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
					restartIntent);
			System.exit(2);
			}
	    	break;
	    case 3:
        	// Request 3 restarts the app whatever the result.
        	startTokenRefresh(false);
	    	prefsEditor.putBoolean("ChromecastPurchaseExplShown", false);prefsEditor.commit();
			AlarmManager mgr2 = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
			// Restart in one second
			mgr2.set(AlarmManager.RTC, System.currentTimeMillis() + 1000,
					restartIntent);
			System.exit(2);
	    	break;
	    case 4: 
	    	switch (resultCode) {
	    	case RESULT_OK:
	    		// ProfileList reports through the "connect" extra whether to connect to the
	    		// profile now selected.
	    		if (data.getBooleanExtra("connect", false)) {
	    			ConnectionProfile profile=profileStore.getSelectedProfile();
	    			serverUrl=profile.getHost()+":"+profile.getPort();
	    			if (profile.getHost().length()>6&&profile.getHost().substring(0,7).toLowerCase().equals("http://")) {
	    				serverUrl=serverUrl.toLowerCase();
	    			}else {
	    				serverUrl="http://"+serverUrl;
	    			}
	    			connect(serverUrl);
		    	}
	    		break;
	    	}
	    break;	        
	    }
	}
		@Override
		public void onBackPressed() {
			// Stops the token refresher before finishing.
			exiting = true;
			startTokenRefresh(true);
			finish();
		}

		
		@Override
		public void onStart() {
			super.onStart();
		}
		
	    @Override
		public void onPause() {
	        super.onPause();
	         // The decrementUiCounter below pairs with the incrementUiCounter in onResume.
	         if (profileStore!=null) profileStore.close();
	         castFramework.decrementUiCounter();
	    }
		
		@Override
		protected void onResume() {
			super.onResume();
			// Fetches the manager again so its context is this activity before it is counted as
			// visible.
			castFramework=getCastManager(this);
			castFramework.incrementUiCounter();
		}

		@Override
		public void onStop() {
			super.onStop();
			if (profileStore!=null) profileStore.close();
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// Only logs the key; no preference change is acted on here.
			if (debug) Log.i("sharedpref key",key);
		}
		@Override
		public void onDestroy(){
		    super.onDestroy();
		    prefs.unregisterOnSharedPreferenceChangeListener(this);
		    // An interrupted connect thread skips its UI step, and the refresher's sleep throws so
		    // it exits.
		    if (connectThread!=null){
		    	connectThread.interrupt();
		    }
		    if (tokenThread!=null){
		    	tokenThread.interrupt();
		    }		    
		    if (thirdThread!=null){
		    	thirdThread.interrupt();
		    }
		}
		
		/**
		 * True when a running process with this package name has foreground importance; false if
		 * the process list is unavailable.
		 */
		private boolean isAppInForeground(Context context) {
			ActivityManager am = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			boolean inForeground = false;
			List<ActivityManager.RunningAppProcessInfo> appProcesses = am
					.getRunningAppProcesses();
			if (appProcesses != null) {
				String packageName = context.getPackageName();
				for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
					if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
							&& appProcess.processName.equals(packageName)) {
						inForeground = true;
						break;
					}
				}
			}
			return inForeground;
		}

		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			super.onCreateOptionsMenu(menu);
			menuPoint=new Point(0,0);
			MenuInflater inflater = getMenuInflater();
				if (this.getPackageName().equals("tv.example.rempotatoclientlivetv") || prefs.getBoolean(" Betaa1dVoorCast   ", false)) {
						inflater.inflate(R.menu.main_menu2, menu);
				}else {
						inflater.inflate(R.menu.main_menu, menu);
				}
			// add the Chromecast item to the menu
				if (this.getPackageName().equals("tv.example.rempotatoclientlivetv") || prefs.getBoolean(" Betaa1dVoorCast   ", false)) {
					// The item id is the menu resource id, which the layout listener passes to
					// findViewById to locate the icon.
					routeMenuItem = menu.add(Menu.NONE, R.menu.main_menu2, Menu.NONE, "");
				}else {
					routeMenuItem = menu.add(Menu.NONE, R.menu.main_menu, Menu.NONE, "");
				}
			// Reset each time the menu is created, so that with the cast preference on the hint
			// can show again after the purchase hint has been seen.
			prefsEditor.putBoolean("ChromecastExplShown", false);prefsEditor.commit();
			final ViewTreeObserver layoutObserver = getWindow().getDecorView().getViewTreeObserver();
			layoutObserver.addOnGlobalLayoutListener(
			    	new ViewTreeObserver.OnGlobalLayoutListener() {
			    	@Override
			    	public void onGlobalLayout() {
			    		// Runs until the icon view is found, then records its position, removes
			    		// itself and may show the hint.
			    		View clickView = findViewById(routeMenuItem.getItemId());
			    		if (clickView!=null) {
			    			int[] location = new int[2];
			    			clickView.getLocationInWindow(location);
			    			Log.d("RemPotatoClient","x=" + location[0] + " y=" + location[1]);
			    			menuPoint=new Point(location[0],location[1]);
			    			try{
			    				// Below API 16 only the older method name exists.
			    				if (Build.VERSION.SDK_INT<16){
			    					layoutObserver.removeGlobalOnLayoutListener(this);
			    				} else {
			    					layoutObserver.removeOnGlobalLayoutListener(this);
			    				}
			    			}catch (Exception e){
			    				Log.i("RemPotatoClient",e.getMessage());
			    			};
			    			if (prefs.getBoolean(" Betaa1dVoorCast   ", false))routeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
							// On the first run the purchase hint is shown and remembered; after
							// that it shows only with the cast preference on and while
							// ChromecastExplShown is still false.
							if (prefs.getBoolean("ChromecastPurchaseExplShown",false)){
								if (prefs.getBoolean(" Betaa1dVoorCast   ", false) && !prefs.getBoolean("ChromecastExplShown",false)) {
									showChromecastHint(menuPoint);
									prefsEditor.putBoolean("ChromecastExplShown", true);prefsEditor.commit();
								}
							} else {
								showChromecastHint(menuPoint);
								prefsEditor.putBoolean("ChromecastPurchaseExplShown", true);prefsEditor.commit();
							}
			    		}
			    	}
			    	}
				);
			if (prefs.getBoolean("UsePaleTheme", false)) {
				routeMenuItem.setIcon(R.drawable.ic_media_route_disabled_holo_light);
			} else {
				routeMenuItem.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
			}
			// Always shown in the action bar, except that the listener above moves it to the
			// overflow when the cast preference is on.
			routeMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			routeMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				@Override
				public boolean onMenuItemClick(MenuItem item) {
					// Tapping the icon opens InApps.
					Intent inApps = new Intent(RemPotatoClient.this, InApps.class);
					startActivity(inApps);
					return true;
				}
			});
			if (prefs.getBoolean(" Betaa1dVoorCast   ", false)) {
				// The cast button is added only when the cast preference is on.
				castFramework.addMediaRouterButton(menu, R.id.media_route_menu_item);
			}
			return true;
		}
}
