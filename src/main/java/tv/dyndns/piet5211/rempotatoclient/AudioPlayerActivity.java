/*
 * Plays a playlist of songs one after another on a screen with previous, pause, play, stop, next
 * and shuffle buttons, a seek bar and album art. onCreate builds the server address from the
 * selected connection profile, fills parallel arrays of stream URLs and titles from the passed
 * playlist, and calls setSource for the first song. setSource starts an album art thread and a
 * PrepareTask thread. If preparing the stream fails with an IOException, StreamLoader copies the
 * song to external storage and prepares again from that file. onPrepared starts playback, posts an
 * ongoing notification and starts a ProgressTracker; onCompletion and the buttons release the
 * player and build a new one for the neighbouring index, and the activity finishes past either
 * end. Background threads hand results back through runOnUiThread and share currentIndex,
 * mediaPlayer, streamMode and the cancel flags with the UI thread.
 */
package tv.dyndns.piet5211.rempotatoclient;

import CustomComponents.CustomButton;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Random;

import tv.dyndns.piet5211.rempotatoclient.playlist.PlaylistData;
import tv.dyndns.piet5211.rempotatoclient.playlist.PlaylistFile;
import tv.dyndns.piet5211.rempotatoclient.playlist.SkippingInputStream;
import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;

/**
 * The activity registers itself as prepared and completion listener on each MediaPlayer it
 * creates, so onPrepared and onCompletion drive the move through the playlist.
 */
public class AudioPlayerActivity extends ActionBarActivity implements OnCompletionListener, OnPreparedListener{
	private String currentTitle = "";
	private MediaPlayer mediaPlayer = null;
	private final   int configValueA = 5784;
	private final   int configValueB = 8516;
	/**
	 * Index into streamUrls and songNames of the current song. next and prev change it by one, and
	 * onActivityResult pulls it back to the last index when an edited playlist is shorter.
	 */
	private int currentIndex = 0;
	private  int songCount = 0;
	/**
	 * Both arrays start with one empty entry, so lookups at index 0 work before a playlist is
	 * loaded. loadPlaylist replaces both with arrays of songCount entries that are kept in step by
	 * index, and shuffle swaps both at the same positions.
	 */
	private String streamUrls[] =  {""};
	private String songNames[] =  {""};
	private Thread streamThread,albumArtThread,prepareThread,unusedThread,progressThread;
	private TextView statusText;
	private SeekBar seekBar;
	private OnBufferingUpdateListener bufferingUpdateListener;
	/**
	 * streamMode is 1 when the current song plays from the downloaded copy and 2 when it is
	 * streamed from its URL; onPrepared reads it to choose how buffering is shown. notify and
	 * cancel both use notificationId, so cancelNotification removes exactly what showNotification
	 * posted.
	 */
	private int streamMode,notificationId;

	SharedPreferences preferences;
	private ProgressDialog loadingDialog,albumArtDialog,prepareDialog;
	private boolean pendingReset = false;
	private PlaylistFile playlist = null;
	private boolean paused = false;
	private boolean debugEnabled;
	private AlbumArtLoader albumArtTask = null;
	private StreamLoader streamTask = null;
	private PrepareTask prepareTask = null;
	private ProgressTracker progressTask = null;
	/**
	 * True from startPrepare until finishPrepare runs on the UI thread. next and prev ignore
	 * clicks while it is set, so they don't replace the player in the middle of a prepare.
	 */
	private boolean loadingInProgress = false;
	private boolean streamingCapable = true;
	/**
	 * Set by the cancel listeners of the album art and loading dialogs. The loader threads read
	 * them once, before their network work starts, so a cancel that comes later does not stop a
	 * copy already running.
	 */
	private boolean albumArtCancelled = false;
	private boolean streamCancelled = false;
	private NotificationManager notificationManager;
	private Notification notification;
	/**
	 * Scheme, host and port built in onCreate. loadPlaylist puts it in front of each streamsong
	 * path, and the edit button passes it on.
	 */
	private String serverUrl;
	private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;
	
	/**
	 * Converts density-independent pixels to whole pixels for the current screen, truncating. On a
	 * screen with density 2.0, dpToPx(4) gives 8, the margin used between the buttons.
	 */
	private int dpToPx(float dp) {
	    return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}
	
	/**
	 * Fallback for when streaming fails: downloads the whole song to a file and prepares the
	 * player from that file in mode 1.
	 */
	private class StreamLoader {

		public void startStreamLoad (final String url) {
			// A cancel stops the load of the song it was shown for, not of later songs.
			streamCancelled = false;
			streamThread = new Thread(new Runnable() {
				public void run() {
					Log.d("AudioPlayerActrivity", "Thread run()");
					downloadStream();
					onStreamLoaded();
				}
				
				// Copies the response body in 1 KB chunks to one fixed file in the app's folder on
				// external storage. Every downloaded song overwrites the same file, and the file
				// is marked for deletion when the VM exits.
				private void downloadStream() {
					FileInputStream tempfis = null;
					File outputFile = null;
					
					if (!streamCancelled) {
						try {
							InputStream is = new URL(url).openConnection().getInputStream();
							try {
								String baseDir = Environment.getExternalStorageDirectory().toString() + "/Android/data/"+ getPackageName()+ "/files/"; 
								File dir = new File(baseDir);
								// If the folder can't be made, opening the FileOutputStream below
								// throws and the surrounding catch handles it.
								dir.mkdirs();
								outputFile = new File(dir,"kurchina.mp3");
								outputFile.deleteOnExit();
								if (!PlaylistFile.isStorageAvailable(true)) {
									Toast.makeText(AudioPlayerActivity.this, R.string.SDcardnotmounted, Toast.LENGTH_LONG).show();
									return;
								}
								BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outputFile));
								byte[] b = new byte[1024];
								try {
									int cnt;
									// read returns -1 at end of stream. Only the cnt bytes
									// actually read are written, because the last chunk is usually
									// shorter than 1024.
									while ((cnt = is.read(b)) != -1) {
										bos.write(b, 0, cnt);
									}
								}
								catch (Exception e) {
									e.printStackTrace();
								}
								finally {
									if (bos != null) bos.close();
								}
							} 
							catch (Exception e) {
								e.printStackTrace();
							}
							finally { 
								if (is != null) is.close();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// outputFile stays null when the load was cancelled or the connection could
					// not be opened, so no data source is set then. A file cut short by a broken
					// copy is still handed to the player.
					if (outputFile != null) {
						try {
							tempfis = new FileInputStream(outputFile);
							try {
								if (debugEnabled) Log.i("AudioPlayerActivity", "Setting datasource for "+songNames[currentIndex]);
								// The player gets the open file's descriptor rather than a path.
								// On IllegalStateException it is reset to the idle state and given
								// the descriptor again.
								mediaPlayer.setDataSource(tempfis.getFD());
							} 
							catch(IllegalStateException e) {
								mediaPlayer.reset();
								mediaPlayer.setDataSource(tempfis.getFD());
							}
						} catch (Exception e) {
							// Also when stop or back let go of the player while the copy ran.
							e.toString();
							e.printStackTrace();	
						}
					}
				}
				
				// Runs whether the copy finished, failed or was cancelled; the mode-1 prepare that
				// follows and its result code decide whether the song plays or is skipped. The
				// isInterrupted check skips posting when onDestroy has already interrupted the
				// thread.
				private void onStreamLoaded() {
					if (!streamThread.isInterrupted()) {
						AudioPlayerActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								loadingDialog.dismiss();
								streamMode = 1;
								new PrepareTask().startPrepare(streamMode);
							}
						});
					}
				}
			});

			// initialize the progress dialog and show it
			loadingDialog = new ProgressDialog(AudioPlayerActivity.this);
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface di) {
					streamCancelled = true;
				}
			});
			loadingDialog.setMessage(getResources().getString(R.string.Loading)+ " " + songNames[currentIndex]);
			loadingDialog.setIndeterminate(true);
			loadingDialog.setCancelable(true);
			try {
				loadingDialog.show();
			} catch (Exception e) {
			}
			streamThread.start();
		}
	}
	
	/**
	 * Runs MediaPlayer.prepare off the UI thread behind a progress dialog and turns the outcome
	 * into a result code that picks the next step.
	 */
	private class PrepareTask {

		/**
		 * mode is 2 when the player was given the stream URL and 1 when it was given the
		 * downloaded file; it matters only when prepare throws an IOException.
		 */
		public void startPrepare (final int mode) {
			prepareThread = new Thread(new Runnable() {
				private int result;
				
				public void run() {
					Log.d("AudioPlayerActrivity", "Thread run()");
					doPrepare();
					finishPrepare(result);
				}
				
				private void doPrepare() {
					// 3 stays when prepare returns normally, or when it is not tried because
					// streamingCapable is false or there is no player; the switch in finishPrepare
					// does nothing for it. IllegalStateException gives 1 and IOException gives 2.
					result = 3;
					if (streamingCapable) {
						try {
							if (debugEnabled) Log.i("AudioPlayeActivity", "starting prepare...");
							if (mediaPlayer != null) {
								mediaPlayer.prepare();
								if (debugEnabled) Log.i("AudioPlayerActivity", "Prepare of audio done");
								if (debugEnabled) Log.i("AudioPlayerActivity", "this android is capable of streaming");
							}
						}
						catch (IllegalStateException e) {
							e.printStackTrace();
							result = 1;
						} catch (IOException e) {
							result = 2;
						}
					}
				}
				
				private void finishPrepare(final int result) {
					if (!prepareThread.isInterrupted()) {
						AudioPlayerActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								prepareDialog.dismiss();
								loadingInProgress = false;
								// Example: a stream fails with IOException in mode 2, so the song
								// is downloaded and prepared again in mode 1. If that also fails
								// with IOException, the toast is shown and playNextSong moves on.
								// Code 1 skips to the next song in either mode.
								switch(result) {
									case 1:
										if (debugEnabled) {
											Log.i("AudioPlayerActrivity", songNames[currentIndex]+" could not be found 1");
										}
										Toast.makeText(AudioPlayerActivity.this, songNames[currentIndex]+" "+getResources().getString(R.string.couldnotbefound), Toast.LENGTH_LONG).show();
										playNextSong();
										break;
									case 2:
										switch(mode) {
										case 1:
											if (debugEnabled) {
												Log.i("AudioPlayerActrivity", songNames[currentIndex]+" could not be found 2");
											}
											Toast.makeText(AudioPlayerActivity.this, songNames[currentIndex]+" "+getResources().getString(R.string.couldnotbefound), Toast.LENGTH_LONG).show();
											playNextSong();
											break;
										case 2:
											if (debugEnabled) Log.i("AudioPlayerActivity", "this android is NOT capable of streaming");
											new StreamLoader().startStreamLoad(streamUrls[currentIndex]);
											break;
										}
										break;
									default:
										;
								}
							}
						});
					}
				}
			});

			// initialize the progress dialog and show it
			prepareDialog = new ProgressDialog(AudioPlayerActivity.this);
			prepareDialog.setMessage(getResources().getString(R.string.Preparing)+ " " + songNames[currentIndex]);
			prepareDialog.setIndeterminate(true);
			prepareDialog.setCancelable(true);
			try {
				prepareDialog.show();
			} catch (Exception e) {
			}
			// Set before the thread starts, so it covers the whole prepare; it is cleared only on
			// the UI thread in finishPrepare.
			loadingInProgress = true;
			prepareThread.start();
		}
	}

	/**
	 * Fetches a large thumbnail for the song on a background thread and shows it in the albumart
	 * view.
	 */
	private class AlbumArtLoader {

		public void startAlbumArtLoad(final String url) {
			// A cancel skips the art of the song it was shown for, not of later songs.
			albumArtCancelled = false;
			albumArtThread = new Thread(new Runnable() {
				private Bitmap result;

				public void run() {
					Log.d("AudioPlayerActrivity", "Thread run()");
					result = loadBitmap();
					showBitmap(result);
				}
				
				private Bitmap loadBitmap() {
					InputStream bitmapStream = null;
					Bitmap result = null;
					if (!albumArtCancelled) {
						// The art address comes from the stream address. For a path
						// /streamsong64?id=7 the result is /musicsongthumbnail64?id=7&size=Large.
						// An address without the token stays as it is and only gets &size=Large
						// appended.
						String albumArtUrl = url.replaceAll("streamsong64", "musicsongthumbnail64");
						albumArtUrl += "&size=Large";
	
						try {
							// Any failure leaves bitmapStream null, so no decode is tried and a
							// null bitmap reaches showBitmap, which leaves the image view empty.
							bitmapStream = HttpRetriever.openStream(AudioPlayerActivity.this, albumArtUrl, 200000);
						} catch (Exception e) {
							e.printStackTrace();
						}
	
						if (bitmapStream != null) {
							// decode through our own InputStream wrapper
							SkippingInputStream sbitmapStream = new SkippingInputStream(bitmapStream);
							result = BitmapFactory.decodeStream(sbitmapStream);
						}
					}							
					return result;
				}
				
				private void showBitmap(final Bitmap bitmap) {
					if(!albumArtThread.isInterrupted()) {
						AudioPlayerActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								albumArtDialog.dismiss();
								ImageView albumArtImageView = (ImageView) findViewById(R.id.albumart);
								albumArtImageView.setImageBitmap(bitmap);
							}
						});
					}
				}
			});

			// initialize the progress dialog and show it
			albumArtDialog = new ProgressDialog(AudioPlayerActivity.this);
			albumArtDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface di) {
					albumArtCancelled = true;
				}
			});
			albumArtDialog.setMessage(AudioPlayerActivity.this.getResources().getString(R.string.Loadingalbumart));
			albumArtDialog.setIndeterminate(true);
			albumArtDialog.setCancelable(true);
			try {
				albumArtDialog.show();
			} catch (Exception e) {
			}
			albumArtThread.start();
		}
	}

	/**
	 * Polls the player's position once a second and moves the seek bar's primary progress as a
	 * percentage. It stops at 100, when the player field is null, or when the thread is
	 * interrupted.
	 */
	private class ProgressTracker {

		public void startProgressThread (final int mode) {
			progressThread = new Thread(new Runnable() {
				public void run() {
					Log.d("AudioPlayerActrivity", "Thread run()");
					updateProgress();
				}
				
				private void updateProgress() {
					int progressSingle;
					if (mediaPlayer != null) {
						// Duration is read once per song, in milliseconds. The maximum is set to
						// 100 so that progress is a percentage.
						int duration = mediaPlayer.getDuration();
						seekBar.setMax(100);
						progressSingle = 0;
						while(mediaPlayer != null && progressSingle < 100) {
							try {
								// startPlayback, playNextSong, prev and onDestroy interrupt the
								// thread; the sleep then throws InterruptedException, which ends
								// the loop.
								Thread.sleep(1000);
								// Example: position 90000 ms in a 240000 ms song gives
								// 9000000/240000 = 37. A duration of 0 makes the division throw,
								// and any exception from it or from the player ends the thread
								// through the catch below.
								progressSingle = (mediaPlayer.getCurrentPosition()*100/duration);
							} catch (InterruptedException e) {
								return;
							} catch (Exception e) {
								return;
							}
							if (debugEnabled) Log.i("AudioPlayeActivity", "curent position:"+progressSingle+ " of total duration "+seekBar.getMax());
							publishProgress(progressSingle);
						}
					}
				}
				
				private void publishProgress(final int progressInt) {
					if (!progressThread.isInterrupted()) {
						AudioPlayerActivity.this.runOnUiThread(new Runnable() {
							public void run() {
								if (debugEnabled) Log.i("AudioPlayerActivity", "progress.setProgress(values[0])"+progressInt);
								seekBar.setProgress(progressInt);
								if (debugEnabled) Log.i("AudioPlayerActivity", "progress.getProgress()"+seekBar.getProgress());
							}
						});
					}
				}
			});
			progressThread.start();
		}
	}

	/**
	 * Starts the current player. When there is no player, or streamingCapable is false, it only
	 * shows the stopped toast.
	 */
	private void startPlayback() {
		if (mediaPlayer == null || streamingCapable == false) {
			Toast.makeText(AudioPlayerActivity.this, R.string.Playingstopped, Toast.LENGTH_LONG).show();
		} else {
			// Any earlier tracker is interrupted here. onPrepared and the play button start a new
			// tracker for the current song.
			if (progressThread != null) progressThread.interrupt();
			mediaPlayer.start();
		}
	}
	
	/**
	 * Fills the parallel arrays streamUrls and songNames from the playlist. songCount follows the
	 * number of URIs, missing titles are padded with "" and titles past the last URI are left out.
	 */
	private void loadPlaylist(Bundle extras) {
		if (extras != null){
			// The playlist object travels under the key File, both here and when the edit button
			// hands it to Music.
			playlist = (PlaylistFile)extras.getSerializable("File");
			PlaylistData playlistData = playlist.readPlaylist(this);
			ArrayList<String> songUris = null;
			ArrayList<String> songNames = null;

			if (playlistData != null) {
				songUris = playlistData.entries;
				songNames = playlistData.titles;
			}
			else {
				Toast.makeText(AudioPlayerActivity.this, R.string.Playlistempty, Toast.LENGTH_LONG).show();
			}
			if (songUris != null) { 
				songCount = songUris.size();
				if (debugEnabled && (songCount != songNames.size())) Log.w("AudioPlayerActivity", "Number of songnames is not the same as number of Uris");
				streamUrls =  new String[songCount];
				this.songNames =  new String[songCount];
				for (int i =0; i< songNames.size() && i < songCount;i++) {
					this.songNames[i] = songNames.get(i);
				}
				for (int i = songNames.size(); i < songCount; i++) {
					this.songNames[i] = "";
				}

				// For a URI containing streamsong, the part from one character before it is
				// appended to serverUrl, which keeps the leading slash: x/streamsong64?id=7
				// becomes serverUrl followed by /streamsong64?id=7. A URI without the token is
				// used as it stands.
				for (int i = 0;i<songCount;i++) {
					String uri = songUris.get(i);
					String insplit = "streamsong";
					int loc = uri.indexOf(insplit);
					if (loc == -1) {
						Log.w("AudioPlayerActivity", "url of song doesn''t contain "+ insplit + ": "+uri+", so assuming local mp3 file.");
						streamUrls[i]= uri;
					}
					else
					{
						streamUrls[i]= serverUrl + uri.substring(loc-1);
					}
				}
			}
		}
	}

	/**
	 * Starts the album art load and a mode-2 prepare of the current song. The url argument feeds
	 * only the album art; the data source is read again from streamUrls[currentIndex]. Errors
	 * while setting the source are only logged, and the prepare result code then decides what
	 * follows.
	 */
	private void  setSource(String url) {
		new AlbumArtLoader().startAlbumArtLoad(url);
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);								
		if (debugEnabled) Log.i("AudioPlayerActivity", "trying to play "+streamUrls[currentIndex]);
		try {
			if (debugEnabled) Log.i("AudioPlayerActivity", "Setting datasource for "+songNames[currentIndex]);
			mediaPlayer.setDataSource(streamUrls[currentIndex]);
			if (debugEnabled) Log.i("AudioPlayerActivity", "Datasource set");
		} 
		catch (IllegalArgumentException e) {
			e.printStackTrace();
		} 
		catch (IllegalStateException e) {
			e.printStackTrace();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
		streamMode = 2;
		new PrepareTask().startPrepare(streamMode);
	}

	/**
	 * At the last index the activity finishes. Otherwise a fresh player with both listeners is
	 * built for the next index and handed to setSource.
	 */
	private void playNextSong() {
		if (mediaPlayer != null && mediaPlayer.isPlaying() == true) {
			mediaPlayer.setOnBufferingUpdateListener(null);
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
			if (progressThread != null) progressThread.interrupt();
			cancelNotification();
		}
		// A paused or failed player is released as well before the next one replaces it.
		if (mediaPlayer != null) mediaPlayer.release();
		// Example with songCount 3: from index 2 the activity finishes, and from index 1 it moves
		// to 2. With songCount 0 it also finishes, since 0 >= -1.
		if (currentIndex >= songCount-1) {
			mediaPlayer = null;
			cancelNotification();
			cancelDialogs();
			finish();
		}
		else {
			currentIndex++;
			Log.i("AudioPlayerActivity", "now playing: "+currentIndex+": "+streamUrls[currentIndex]);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			setSource(streamUrls[currentIndex]);
		}

	}
	
	/**
	 * Dismisses whichever of the three progress dialogs exist. dismiss does not run their cancel
	 * listeners.
	 */
	private void cancelDialogs() {
		if (albumArtTask != null) {
			albumArtCancelled = true;
		}
		if (streamTask != null) {
			streamCancelled = true;
		}
		if (albumArtDialog != null) albumArtDialog.dismiss();
		if (loadingDialog != null) loadingDialog.dismiss();
		if (prepareDialog != null) prepareDialog.dismiss();
	}
	
	/**
	 * Posts a notification with the current title. It cannot be swiped away and reopens this
	 * activity when tapped.
	 */
	private void showNotification() {
		Context context = getApplicationContext();
		CharSequence contentTitle = getResources().getString(R.string.RMCPlaying);
		//songname
		CharSequence contentText = songNames[currentIndex];
		Intent notificationIntent = new Intent(this, AudioPlayerActivity.class);
		// FLAG_CANCEL_CURRENT cancels an earlier pending intent for the same request before making
		// the new one.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification = new Notification.Builder(context)
			.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle(contentTitle)
			.setContentText(contentText)
			.setContentIntent(contentIntent).build();
		notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_ONGOING_EVENT;
		notificationManager.notify(notificationId,notification);
	}
	
	private void cancelNotification() {
		notificationManager.cancel(notificationId);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		  super.onActivityResult(requestCode, resultCode, data);
		  switch (requestCode) {
		  // Request code 1 matches the playlist editor started from BtnEditPlaylist. The edited
		  // playlist replaces the arrays, and currentIndex moves to its last song when it is shorter.
		  case (1) : {
			  if (resultCode == RESULT_OK) {
				  loadPlaylist(data.getExtras());
				  if (currentIndex >= songCount) currentIndex = songCount - 1;
			  }
			  break;
		  }
		  }
	}

	/**
	 * At the last song the activity finishes. Otherwise the finished player is stopped and
	 * released, and a new one is set up for the next index in the same way as playNextSong.
	 */
	public void onCompletion(MediaPlayer mp){
			if (currentIndex >= songCount-1) {
				mediaPlayer = null;
				cancelNotification();
				cancelDialogs();
				finish();
			}
			else {
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.setOnBufferingUpdateListener(null);
					mediaPlayer.release();
					cancelNotification();
				} 
				else Toast.makeText(AudioPlayerActivity.this, R.string.Playingstopped, Toast.LENGTH_LONG).show();
				if (currentIndex >= songCount-1) {
					mediaPlayer = null;
					cancelNotification();
					cancelDialogs();
					finish();
				}
				else {
					currentIndex++;
					if (debugEnabled) Log.i("AudioPlayeActivity", "now playing: "+currentIndex+": "+streamUrls[currentIndex]);
					if (mediaPlayer != null) mediaPlayer.setOnBufferingUpdateListener(null);
					mediaPlayer = new MediaPlayer();
					mediaPlayer.setOnPreparedListener(this);
					mediaPlayer.setOnCompletionListener(this);
					setSource(streamUrls[currentIndex]);
				}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		castManager = RemPotatoClient.getCastManager(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		if (preferences.getBoolean("UsePaleTheme", false)) setTheme(tv.dyndns.piet5211.rempotatoclient.R.style.LightThemeSelector);
		debugEnabled = preferences.getBoolean("Debug", false);
		String url = null;
		ProfileDatabase profileDatabase = ProfileDatabase.getInstance(this);
		ConnectionProfile profile = profileDatabase.getSelectedProfile();
        url = profile.getHost();
		if (url.length() > 6 && url.substring(0, 7).toLowerCase().equals("http://")) url = url.toLowerCase();
		else url = "http://"+url;
		url += ":"+profile.getPort();
		serverUrl = url;
		if (debugEnabled) Log.i("AudioPlayerActivity","onCreate");
		
		AudioPlayerActivity.this.setContentView(R.layout.audio);
		// pause playback on incoming or active calls
		PhoneStateListener    phoneStateListener = new PhoneStateListener() {
		    @Override
		    public void onCallStateChanged(int state, String incomingNumber) {
		        String stateString = "N/A";
		        switch (state) {
		            case TelephonyManager.CALL_STATE_IDLE:
		                stateString = "Idle";
		                break;
		            case TelephonyManager.CALL_STATE_OFFHOOK:
		                stateString = "Off Hook";
		                if (mediaPlayer != null) {
		                	mediaPlayer.pause();
		                	Toast.makeText(AudioPlayerActivity.this, R.string.mediaplayerpaused, Toast.LENGTH_LONG).show();
		                }
		                break;
		            case TelephonyManager.CALL_STATE_RINGING:
		                stateString = "Ringing";
		                if (mediaPlayer != null) {
		                	mediaPlayer.pause();
		                	Toast.makeText(AudioPlayerActivity.this, R.string.mediaplayerpaused, Toast.LENGTH_LONG).show();
		                }
		                break;
		        }
		        Log.i("AudioPlayerActivity",String.format("\nonCallStateChanged: %s", stateString));
		    }
		};
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		int icon = R.drawable.iconfree;
		CharSequence tickerText = getResources().getString(R.string.Startingnewsong);
		long when = System.currentTimeMillis();
		notification = new Notification(icon, tickerText, when);
 

		 statusText = (TextView) findViewById(R.id.txt_status);

		 seekBar = (SeekBar) findViewById(R.id.seekbar);
		 seekBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			 public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser){
				 int secondaryProgressInt = seekBar.getSecondaryProgress();
				 // Seeking is limited to the buffered part. Example: buffered to 40 and dragged to
				 // 70, the bar snaps back to 40, and a 240000 ms song seeks to 240000*40/100 =
				 // 96000. The setProgress call runs this listener again with fromUser false, which
				 // only repeats the clamp.
				 if (progress > secondaryProgressInt) {
					 seekBar.setProgress(secondaryProgressInt);
					 progress = secondaryProgressInt;
				 }
				 if (fromUser){ 
					 if (debugEnabled) {
						 Log.i("AudioPlayerActivity", "seekBar.getSecondaryProgress():"+ secondaryProgressInt);
						 Log.i("AudioPlayerActivity", "onProgressChanged, fromUser="+fromUser +" progress "+String.valueOf(AudioPlayerActivity.this.seekBar));
						 if (mediaPlayer !=null) Log.i("AudioPlayerActivity" , " of total "+mediaPlayer.getDuration());
					 }
					 if (mediaPlayer !=null) try {
						 if (debugEnabled) Log.i("AudioPlayerActivity", "seek to "+progress+" of 100");
						 mediaPlayer.seekTo(mediaPlayer.getDuration()*progress/100);
					 }
					 catch (Exception e) {

					 }
				}
			 }
			 public void onStartTrackingTouch(SeekBar seekBar) {

			 }
			 public void onStopTrackingTouch(SeekBar seekBar) {

			 }
		 });

		 // Shows how much of a stream is buffered as the secondary progress, which the seek
		 // listener uses as its upper limit. onPrepared installs it only for streamed songs.
		 bufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
			 public void onBufferingUpdate(MediaPlayer mp, int percent) {
				 AudioPlayerActivity.this.seekBar.setSecondaryProgress(percent);
				 if (debugEnabled) Log.i("AudioPlayeActivity", "OnBufferingUpdate called of song "+currentIndex +" percent:"+percent);
			 }
		 };
		 
		
		 //NEXT
		 CustomButton next = new CustomButton(this,3,R.drawable.btn_next);
		 // The numeric ids 1 to 6 are the anchors named by the RIGHT_OF and ALIGN rules. The row
		 // reads prev(4), pause(3), play(2), stop(5), next(1), shuffle(6), and every button but
		 // pause aligns its top and bottom with pause, so changing an id means changing the rules
		 // that name it.
		 next.setId(1);
		 next.setDownDrawable(R.drawable.orange);
		 next.setBackgroundResource(R.drawable.btn_nextpressed);
		
		 next.setOnClickListener(new OnClickListener() {
			 public void onClick(View v) {
				 // Ignored while a prepare runs, so the player is not swapped out under the
				 // PrepareTask thread.
				 if (!loadingInProgress) {
					 Log.i("AudioPlayerActrivity", "next clicked");
					 playNextSong();
				 }
			 }
		 });
		 RelativeLayout.LayoutParams paramsNext = new RelativeLayout.LayoutParams(
					 RelativeLayout.LayoutParams.WRAP_CONTENT,
					 RelativeLayout.LayoutParams.WRAP_CONTENT
		 );
		 paramsNext.addRule(RelativeLayout.CENTER_VERTICAL);
		 paramsNext.addRule(RelativeLayout.RIGHT_OF,5);
		 paramsNext.addRule(RelativeLayout.ALIGN_TOP,3);
		 paramsNext.addRule(RelativeLayout.ALIGN_BOTTOM,3);
		 paramsNext.addRule(RelativeLayout.BELOW,R.id.seekbar);
		 paramsNext.leftMargin = this.dpToPx(4);
		 next.setLayoutParams(paramsNext);
		 RelativeLayout controlPanelLayout = (RelativeLayout) findViewById(R.id.img_control_panel);
		
		 controlPanelLayout.addView(next);
		
		 //PREV
		 CustomButton prev = new CustomButton(this,3,R.drawable.btn_prev);
		 prev.setId(4);
		 prev.setDownDrawable(R.drawable.orange);
		 prev.setBackgroundResource(R.drawable.btn_prevpressed);
		
		 prev.setOnClickListener(new OnClickListener() {
			 public void onClick(View v) {
				 if (!loadingInProgress) {
					 Log.i("AudioPlayerActrivity", "prev clicked");
					 if (mediaPlayer != null) {
						 mediaPlayer.stop();
						 mediaPlayer.setOnBufferingUpdateListener(null);
						 mediaPlayer.release();
						 mediaPlayer = null;
						 if (progressThread != null) progressThread.interrupt();
						 cancelNotification();
					 }
					 else Toast.makeText(AudioPlayerActivity.this, R.string.Playingstopped, Toast.LENGTH_LONG).show();
					 // At index 0, prev finishes the activity instead of staying on the first
					 // song.
					 if (currentIndex <= 0) {
						 mediaPlayer = null;
						 cancelNotification();
						 cancelDialogs();
						 finish();
					 }
					 else {
						 currentIndex--;
						 if (debugEnabled) Log.i("AudioPlayeActivity", "now playing: "+currentIndex+": "+streamUrls[currentIndex]);
						 mediaPlayer = new MediaPlayer();
						 mediaPlayer.setOnPreparedListener(AudioPlayerActivity.this);
						 mediaPlayer.setOnCompletionListener(AudioPlayerActivity.this);
						 setSource(streamUrls[currentIndex]);
					 }	
				 }
			 }
		 });
		 RelativeLayout.LayoutParams paramsPrev = new RelativeLayout.LayoutParams(
					 RelativeLayout.LayoutParams.WRAP_CONTENT,
					 RelativeLayout.LayoutParams.WRAP_CONTENT
		 );
		 paramsPrev.addRule(RelativeLayout.CENTER_VERTICAL);
		 paramsPrev.addRule(RelativeLayout.ALIGN_TOP,3);
		 paramsPrev.addRule(RelativeLayout.ALIGN_BOTTOM,3);
		 paramsPrev.addRule(RelativeLayout.BELOW,R.id.seekbar);
		 prev.setLayoutParams(paramsPrev);
		
		 controlPanelLayout.addView(prev);
		
		 //PAUSE
		 CustomButton pause = new CustomButton(this,3,R.drawable.btn_pause);
		 pause.setId(3);
		 pause.setDownDrawable(R.drawable.orange);
		 pause.setBackgroundResource(R.drawable.btn_pausepressed);
		
		 pause.setOnClickListener(new OnClickListener() {
			 public void onClick(View v) {
				 Log.i("AudioPlayerActrivity", "pause clicked");
				 if (mediaPlayer != null) {
					 mediaPlayer.pause();
				 }
				 else Toast.makeText(AudioPlayerActivity.this,R.string.Playingstopped, Toast.LENGTH_LONG).show();
				 statusText.setText(AudioPlayerActivity.this.getResources().getString(R.string.paused)+"\n"+AudioPlayerActivity.this.songNames[currentIndex]);
			 }
		 });
		 RelativeLayout.LayoutParams paramsPause = new RelativeLayout.LayoutParams(
					 RelativeLayout.LayoutParams.WRAP_CONTENT,
					 RelativeLayout.LayoutParams.WRAP_CONTENT
		 );
		 paramsPause.addRule(RelativeLayout.CENTER_VERTICAL);
		 paramsPause.addRule(RelativeLayout.RIGHT_OF, 4);
		 paramsPause.leftMargin = this.dpToPx(4);
		 paramsPause.addRule(RelativeLayout.BELOW, R.id.seekbar);
		 paramsPause.topMargin = this.dpToPx(10);
		 pause.setLayoutParams(paramsPause);
		 controlPanelLayout.addView(pause);
		
		 CustomButton play = new CustomButton(this,3,R.drawable.btn_play);
		 play.setId(2);
		 play.setDownDrawable(R.drawable.orange);
		 play.setBackgroundResource(R.drawable.btn_playpressed);
		 play.setOnClickListener(new OnClickListener() {
			 public void onClick(View v) {
				 Log.i("AudioPlayerActrivity", "play clicked");
				 // A new tracker starts on every click, after startPlayback has interrupted the
				 // old one.
				 startPlayback();
				 new ProgressTracker().startProgressThread(streamMode);
		
				 statusText.setText(AudioPlayerActivity.this.getResources().getString(R.string.Playing)+" "+(currentIndex+1)+" of "+songCount+"\n"+songNames[currentIndex]);
			 }
		 });
		 RelativeLayout.LayoutParams paramsPlay = new RelativeLayout.LayoutParams(
					 RelativeLayout.LayoutParams.WRAP_CONTENT,
					 RelativeLayout.LayoutParams.WRAP_CONTENT
		 );
		 paramsPlay.addRule(RelativeLayout.CENTER_VERTICAL);
		 paramsPlay.addRule(RelativeLayout.RIGHT_OF, 3);
		 paramsPlay.addRule(RelativeLayout.ALIGN_TOP,3);
		 paramsPlay.addRule(RelativeLayout.ALIGN_BOTTOM,3);
		 paramsPlay.leftMargin = this.dpToPx(4);
		 paramsPlay.addRule(RelativeLayout.BELOW, R.id.seekbar);
		 play.setLayoutParams(paramsPlay);
		
		 controlPanelLayout.addView(play);
		
			 
		 CustomButton stop = new CustomButton(this,3,R.drawable.btn_stop);
		 stop.setId(5);
		 stop.setDownDrawable(R.drawable.orange);
		 stop.setBackgroundResource(R.drawable.btn_stoppressed);
		 stop.setOnClickListener(new OnClickListener() {
			 public void onClick(View v) {
				 Log.i("AudioPlayerActrivity", "stop clicked");
				 if (mediaPlayer != null) {
					 mediaPlayer.stop();
					 mediaPlayer.setOnBufferingUpdateListener(null);
					 mediaPlayer.release();
					 cancelNotification();
				 }
				 else Toast.makeText(AudioPlayerActivity.this,R.string.Playingstopped, Toast.LENGTH_LONG).show();
				 mediaPlayer = null;
				 cancelNotification();
				 cancelDialogs();
				 finish();
			 }
		 });
		 RelativeLayout.LayoutParams paramsStop = new RelativeLayout.LayoutParams(
					 RelativeLayout.LayoutParams.WRAP_CONTENT,
					 RelativeLayout.LayoutParams.WRAP_CONTENT
		 );
		 paramsStop.addRule(RelativeLayout.CENTER_VERTICAL);
		 paramsStop.addRule(RelativeLayout.RIGHT_OF, 2);
		 paramsStop.addRule(RelativeLayout.ALIGN_TOP,3);
		 paramsStop.addRule(RelativeLayout.ALIGN_BOTTOM,3);
		 paramsStop.leftMargin = this.dpToPx(4);
		 paramsStop.addRule(RelativeLayout.BELOW, R.id.seekbar);
		 stop.setLayoutParams(paramsStop);
		
		 controlPanelLayout.addView(stop);
		
		 CustomButton shuffle = new CustomButton(this,3,R.drawable.btn_shuffle);
		 shuffle.setId(6);
		 shuffle.setDownDrawable(R.drawable.orange);
		 shuffle.setBackgroundResource(R.drawable.btn_shufflepressed);
		 shuffle.setOnClickListener(new OnClickListener() {
			 public void onClick(View v) {
				 Log.i("AudioPlayerActrivity", "shuffle clicked");
				 // Each position i is swapped with a random position across the whole array, and
				 // the same swap is done on both arrays so titles stay with their URLs.
				 // currentIndex is not changed, so the song now playing keeps playing, and next
				 // and prev walk the new order from that index.
				 Random generator = new Random();
				 if (streamUrls.length != songNames.length) Log.i("AudioPlayerActrivity", "something is wrong: streamurls.length != names.length");
				 else {
					 String tempString;
					 Toast.makeText(AudioPlayerActivity.this, R.string.Shuffling, Toast.LENGTH_LONG).show();
					 for (int i = 0; i < streamUrls.length; i++) {
						 int pick = generator.nextInt(streamUrls.length);
						 tempString = streamUrls[i];
						 String tempLabel = songNames[i];
						 streamUrls[i] = streamUrls[pick];
						 songNames[i] = songNames[pick];
						 streamUrls[pick] = tempString;
						 songNames[pick] = tempLabel;
					 }
				 }
			 }
		 });
		 RelativeLayout.LayoutParams paramsShuffle = new RelativeLayout.LayoutParams(
					 RelativeLayout.LayoutParams.WRAP_CONTENT,
					 RelativeLayout.LayoutParams.WRAP_CONTENT
		 );
		 paramsShuffle.addRule(RelativeLayout.CENTER_VERTICAL);
		 paramsShuffle.addRule(RelativeLayout.RIGHT_OF, 1);
		 paramsShuffle.addRule(RelativeLayout.ALIGN_TOP,3);
		 paramsShuffle.addRule(RelativeLayout.ALIGN_BOTTOM,3);
		 paramsShuffle.leftMargin = this.dpToPx(4);
		 paramsShuffle.addRule(RelativeLayout.BELOW, R.id.seekbar);
		 shuffle.setLayoutParams(paramsShuffle);
		
		 controlPanelLayout.addView(shuffle);
		
		 // The first player is made before loadPlaylist. With no songs the activity finishes
		 // without using it.
		 mediaPlayer = new MediaPlayer();
		 mediaPlayer.setOnPreparedListener(this);
		 mediaPlayer.setOnCompletionListener(this);

		 loadPlaylist(getIntent().getExtras());
		 currentIndex = 0;

		 if (songCount > 0) setSource(streamUrls[currentIndex]);
		 else {
			 cancelDialogs();
			 finish();
		 }
		 // Opens Music with request code 1 and passes the playlist, the server address and the
		 // stored token; onActivityResult handles the result.
		 findViewById(R.id.BtnEditPlaylist).setOnClickListener(new View.OnClickListener() {
			  public void onClick(View v) {
				  Bundle bundle = new Bundle();
				  bundle.putSerializable("File", playlist); 
				  bundle.putString("url", serverUrl);
				  Log.i("AudioPlayerActrivity", "currentServerURL"+serverUrl);
				  bundle.putString("token", preferences.getString("token", ""));
				  Intent intent = new Intent(AudioPlayerActivity.this, Music.class);
				  intent.putExtras(bundle);    
				  startActivityForResult(intent, 1);
			  }
		  });
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.about_menu, menu);
        // When this preference is true, the cast manager adds its media route button. Otherwise a
        // fixed item with the disabled route icon for the current theme opens InApps.
        if (preferences.getBoolean(" Betaa1dVoorCast   ", false)) {
	        castManager.addMediaRouterButton(menu,
	                R.id.media_route_menu_item);
        } else {
        	MenuItem inApps = menu.add(0, R.menu.about_menu, 0, "");
            if (preferences.getBoolean("UsePaleTheme", false))  {
            	inApps.setIcon(R.drawable.ic_media_route_disabled_holo_light);
            } else {
            	inApps.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
            }
			inApps.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			inApps.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
	            
	            @Override
	            public boolean onMenuItemClick(MenuItem item) {
						Intent intent = new Intent(AudioPlayerActivity.this, InApps.class);
						startActivity(intent);
						return true;
				}
	        });
        }
 		return true;
        
    }

	/**
	 * Releases the player and removes the notification and dialogs, then interrupts the worker
	 * threads so their isInterrupted checks can skip posting UI work.
	 */
	public void onDestroy() {
		if (debugEnabled) Log.i("AudioPlayerActivity","onDestroy");
		super.onDestroy();
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.setOnBufferingUpdateListener(null);
			mediaPlayer.release();
		}
		else Toast.makeText(AudioPlayerActivity.this, R.string.Playingstopped, Toast.LENGTH_LONG).show();
		mediaPlayer = null;
		cancelNotification();
		cancelDialogs();
		// cancel the loading dialog tasks
		if (albumArtThread != null) albumArtThread.interrupt();
		if (streamThread != null) streamThread.interrupt();
		if (prepareThread != null) prepareThread.interrupt();
		if (unusedThread != null) unusedThread.interrupt();
		if (progressThread != null) progressThread.interrupt();
	}

	/**
	 * Back releases the player and finishes the activity; the key is still passed to the
	 * superclass afterwards.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.setOnBufferingUpdateListener(null);
				mediaPlayer.release();
				cancelNotification();
			}
			else Toast.makeText(AudioPlayerActivity.this, R.string.Playingstopped, Toast.LENGTH_LONG).show();
			mediaPlayer = null;
			cancelNotification();
			cancelDialogs();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public void onNewIntent(Intent intent) {
		if (debugEnabled) {
			Log.i("AudioPlayerActivity", "entering onNewIntent()");
			Log.i("AudioPlayerActivity", "playing nr:"+currentIndex);
		}
		super.onNewIntent(intent);
	}

	@Override
    public void onPause() {
        super.onPause();
        // Pairs with the increment in onResume, so the cast manager's UI counter rises and falls
        // with this screen.
        castManager.decrementUiCounter();
    }

	/**
	 * A downloaded song gets secondary progress 100, so the seek bar can reach any point. Streamed
	 * songs start at 0, and the buffering listener raises the limit as data arrives.
	 */
	public void onPrepared(MediaPlayer mp) {
		Log.i("AudioPlayerActivity","onPrepared() called");
		startPlayback();
		statusText.setText(getResources().getString(R.string.Playing)+" "+(currentIndex+1)+" "+getResources().getString(R.string.of)+" "+songCount+"\n"+songNames[currentIndex]);
		if (mediaPlayer != null) {
			showNotification(); 
			if (streamMode == 1) this.seekBar.setSecondaryProgress(100);
			else this.seekBar.setSecondaryProgress(0);
			if (streamMode != 1) mediaPlayer.setOnBufferingUpdateListener(bufferingUpdateListener);
			new ProgressTracker().startProgressThread(streamMode);
		}
	}

	public void onResume() {
		if (debugEnabled) {
			Log.i("AudioPlayerActivity", "entering onresume()");
			Log.i("AudioPlayerActivity", "playing nr:"+currentIndex);
		}
		super.onResume();
		// The cast manager is fetched again before its UI counter is raised, matching the
		// decrement in onPause.
		castManager = RemPotatoClient.getCastManager(this);
        castManager.incrementUiCounter();
	}

	public void onStop() {
		super.onStop();
	}

}
