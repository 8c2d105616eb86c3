/*
 * Ends this device's live TV session on the server. It cancels, then deletes, every recording
 * whose title contains RMCLiveTV followed by the UniqueAndroidName preference, and asks the server
 * to stop live TV. cancelLive starts the cancel thread and sends LiveTVstop at once on the calling
 * thread, without waiting for that thread. The cancel thread lists the recordings, cancels each
 * match, then posts to the UI thread, which starts the delete thread. The delete thread waits ten
 * seconds, asks the server to delete by title, and shows a toast for some failures. Both threads
 * refresh the shared token field from preferences.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.Recording;
import tv.dyndns.piet5211.rempotatoclient.parsers.RecordingsParser;
import tv.dyndns.piet5211.rempotatoclient.util.Base64Encoder;
import tv.dyndns.piet5211.rempotatoclient.util.FieldExtractor;

public class LiveTvCanceller {
	Context context;
	private Thread recordingThread;
	private Thread deleteThread;
	private boolean debug;
	private String token;
	private AlertDialog.Builder dialogBuilder;
	private String baseUrl;
	private boolean active = false;
	SharedPreferences preferences;
	SharedPreferences.Editor preferencesEditor;

	public LiveTvCanceller(Context context,String base,boolean debug,String token) {
		super();
		this.context = context;
		this.debug=debug;
		this.token=token;
		this.baseUrl=base;
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		preferencesEditor = preferences.edit();
	}



   /**
    * The context passed to the constructor must be an Activity, since it is cast here and in the
    * tasks.
    */
   public void cancelLive() {
	   	if (debug) Log.i("CancelAndDeleteLive", "LiveTV Show is now going to be canceled, then deleted");
	   	RecordingCancelTask recordingCanceller = new RecordingCancelTask();
		// The empty id selects the search-and-cancel path. This is the only call of
		// cancelRecording, so the branch for a non-empty id is not reached.
		recordingCanceller.cancelRecording((Activity) context,"",preferences.getString("UniqueAndroidName", "UnknownAndroid"));
		String stopUrl = baseUrl+"/xml/LiveTVstop" + "?token=" + token;
		if (debug) Log.i("CancelAndDeleteLive", baseUrl+"/xml/LiveTVstop");
		HttpRetriever.getOrNull(stopUrl);
	}
	
	private class RecordingCancelTask {
		
		private String title;
		public RecordingCancelTask() {
			super();
		}

		public void cancelRecording(final Activity activity,final String id,String uniqueAndroidName) {
			
				
				this.title = "RMCLiveTV"+uniqueAndroidName;
		
			recordingThread = new Thread(new Runnable() {
				
			      public void run() {
						Log.d("CancelAndDeleteLive", "Thread run()");
					  	List<String> recordingIds = new ArrayList<String>();
					  	String recordingCancelResult=null;
			        	RecordingsParser recordingsParser = new RecordingsParser(context,true,baseUrl + "/xml/recordings" + "?token=" + token) ;
						List<Recording> recordingsInList = recordingsParser.parseRecordings();
						
						if (id.equals("")) {
							for (Recording recording:recordingsInList) {
								
								if (debug) Log.i("CancelAndDeleteLive", recording.title+"=?"+title);
								// The match is a case-insensitive substring test. A device named
								// Phone also matches a recording titled RMCLiveTVPhone2.
								if ( title != null && recording.title.toLowerCase().indexOf(title.toLowerCase()) != -1 ) {
									recordingIds.add(recording.streamId);
									if (debug){
										Log.i("CancelAndDeleteLive", "yes: id set to "+id);
										Log.i("CancelAndDeleteLive", "cancelrecording 1");
									}
									// The token is read again before each cancel request, keeping
									// the current value when the preference is absent.
									token = preferences.getString("token", token);
									recordingCancelResult = HttpRetriever.getOrNull(baseUrl+"/xml/cancelrecording/"+recording.id +"?token="+token);
									
								}
							}
						}
				  
					final List<String> recordingIdsList= recordingIds;
					// Results reach the UI thread only when this thread has not been interrupted.
					if (!recordingThread.isInterrupted()) {
						    activity.runOnUiThread(new Runnable() {
							      public void run() {
						    	  if (id.equals("")) {
						    		  	DeleteTask delete = new DeleteTask();
						    		  	// Deletion starts even when no recording matched, because
						    		  	// DeleteTask works from the title.
						    		  	delete.deleteRecording((Activity) context,title,recordingIdsList);
						    		  
						    	  }
						    	  else {
										// This path stops live TV from the UI thread. When there
										// is no response, a dialog reports the server unavailable
										// and finishes the activity.
										String strResult = baseUrl+"/xml/LiveTVstop" + "?token=" + token;
										if (debug) Log.i("CancelAndDeleteLive", baseUrl+"/xml/LiveTVstop");
										strResult = HttpRetriever.getOrNull(strResult);
						    		    if (strResult==null) {
											dialogBuilder = new AlertDialog.Builder(context);
											dialogBuilder.setMessage(context.getResources().getString(R.string.servernotavailable)+"!").setCancelable(false)
											.setNeutralButton(context.getResources().getString(R.string.Ok), new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													((Activity) context).finish();
												} });
											dialogBuilder.show();
						    		    }
						    	  }
							      }
						    });
					    }
				     
			      }
			});
			recordingThread.start();
		}

		 	
		
	}
	
	private class DeleteTask {
		
		public DeleteTask() {
			super();
		}

		public void deleteRecording(final Activity activity,final String title,final List<String> recordingIds) {
		
		deleteThread = new Thread(new Runnable() {
			
	      public void run() {
				Log.d("CancelAndDeleteLive", "Thread run()");
				  	
				  	
				  	// wait 10 seconds for recording to stop
					// delete
	        	String deleteFilterResult="";
		        if ( title == null) {
					deleteFilterResult = "OK filename does not exist";
		        }
		        else {
		        
			        try {
						// An interrupt cuts the wait short, and deletion goes ahead anyway.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

			        token = preferences.getString("token", token);
			        	deleteFilterResult = HttpRetriever.postXml(baseUrl+"/xml/deletefile64/"+"?token="+token,Base64Encoder.encode(("!"+title).getBytes()));
	        	}
			  
		        final String deleteInternalResult = deleteFilterResult;
					if (!deleteThread.isInterrupted()) {
						    activity.runOnUiThread(new Runnable() {
							      public void run() {
							    			if (debug) {				    				
							    				if (title==null) { 
							    					Log.i("CancelAndDeleteLive","result deleting:"+deleteInternalResult);
							    				}
							    				else{ 
							    					Log.i("CancelAndDeleteLive","result deleting:"+title+" "+deleteInternalResult);
							    				}
							    			}
										    // Replies are sorted by text. "could not delete" shows
										    // one toast. A reply without "OK" that mentions "not
										    // in Recorded TV folder" shows another. Any other
										    // reply without "OK" posts an empty runnable, so
										    // nothing is shown.
										    if ((FieldExtractor.containsText(deleteInternalResult,"could not delete")) ) {
										    	((Activity) context).runOnUiThread(new Runnable() {
										    		  public void run() {
														Toast.makeText(context, R.string.Couldnotdeleteshow, Toast.LENGTH_LONG).show();
										    		  }
										    	 });
											}
										    else if (!FieldExtractor.containsText(deleteInternalResult,"OK")) {
										    	if (FieldExtractor.containsText(deleteInternalResult,"not in Recorded TV folder")) {
													((Activity) context).runOnUiThread(new Runnable() {
											    		  public void run() {
												    		  Toast.makeText(context, title + " " + context.getString(R.string.noowneroftitle), Toast.LENGTH_LONG).show();
											    		  }
											    	});
										    	}
									    		else {
										    		((Activity) context).runOnUiThread(new Runnable() {
											    		  public void run() {
											    		  		
											    		  	}
											    	});
								    		    }
										}
							      }
							});
					    }
			 }
			});
			deleteThread.start();
	}

	}

}
