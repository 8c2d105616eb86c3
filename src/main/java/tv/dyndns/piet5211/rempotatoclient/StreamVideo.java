/*
 * Runs a playback screen where the user picks quality, audio track and aspect ratio for a
 * server-side media file or live channel. It then asks the server to transcode the item and hands
 * the resulting HLS stream to a browser page, an external player or a cast device. onCreate reads
 * the intent extras and preferences, probes the file's streams over HTTP and wires the controls. A
 * play button (or an auto-start flag) leads through StartPlaybackTask to startTranscode,
 * requestStream, buildRequestAndStart and connectToServer, whose worker thread fills streamInfo
 * before openStream and, for new live TV, waitForTranscoder poll the server and finally call
 * playVideo. Other buttons dump segments to external storage, start or delete a background
 * transcode, or cancel system downloads, each on a worker thread that posts progress back with
 * runOnUiThread; fields such as streamInfo, streamUrl, authToken and the cancel flags are shared
 * between those threads and the UI thread without synchronization.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.common.images.WebImage;
import com.google.sample.castcompanionlibrary.widgets.MiniController;

import tv.dyndns.piet5211.rempotatoclient.http.HttpRetriever;
import tv.dyndns.piet5211.rempotatoclient.parsers.MediaStream;
import tv.dyndns.piet5211.rempotatoclient.parsers.StreamParser;
import tv.dyndns.piet5211.rempotatoclient.util.Base64Encoder;
import tv.dyndns.piet5211.rempotatoclient.util.DateFormatter;
import tv.dyndns.piet5211.rempotatoclient.util.FieldExtractor;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.CharBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class StreamVideo extends ActionBarActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {
	private boolean attempted = false;
	private boolean stopped = false;
	private ProgressDialog startDialog;
	private Button selectButton;
	/**
	 * Read from the commingFromRecTV preference in onCreate; it decides whether the
	 * live-simulation checkbox may be shown.
	 */
	private boolean comingFromRecordings;
	/**
	 * Starting values only: the bitrate field watchers, the quality presets in
	 * buildRequestAndStart and the quality spinner overwrite them.
	 */
	private int audioBitrate = 192;
	private int videoBitrate = 1800;
	private EditText videoBitrateInput;
	private EditText audioBitrateInput;
	private TextView videoBitrateText;
	private TextView audioBitrateText;
	private TextView bitrateText;
	private Spinner qualitySpinner;
	/**
	 * Parallel lists: entry i of trackNames is the label shown at audio spinner position i and
	 * entry i of trackIndexes is the server stream index sent for it, so both must always be
	 * appended together.
	 */
	private ArrayList<String> trackNames = new ArrayList<String>();
	private ArrayList<String> trackIndexes = new ArrayList<String>();
	/**
	 * Sent as UseAudioStreamIndex in the streaming request; "-1" matches the default entry at
	 * spinner position 0.
	 */
	private String audioStreamIndex = "-1";
	private String[] qualityNames;
	private String savedQuality;
	private String defaultVideoBitrateSetting;
	private String defaultAudioBitrateSetting;
	private String oldTvpTitle;
	private String oldTvpId;
	private long oldTvpStopTime;
	private long oldTvpStartTime;
	private boolean oldFirstInEPG;
	private boolean userHasSetRecordingOld;
	private int index;
	private boolean vplayerGeneral;
	private Bundle extras;
	private boolean trial;
	private int defaultAudioTrack;
	/**
	 * Quality code as a string, always one more than the quality spinner position: "6" and "7" are
	 * the HD720 and HD1080 entries, "8" and "9" the super and custom entries that exist only when
	 * UseCustomRates is set.
	 */
	private String quality;
	private String aspectRatio;
	private boolean liveTV;
	private boolean newLiveTV;
	private String callSign = "";
	private boolean localFile;
	private boolean liveTVBuffer;
	private boolean debug;
	/**
	 * True for a playlist already on the device; it makes playVideo open the copy under external
	 * storage Download instead of the stream URL and suppresses casting.
	 */
	private boolean downloaded;
	private boolean playMore;
	private float waitSecondsForServerToStartStream;
	private boolean startImmediately;
	private String fileName;
	/**
	 * Filled by StreamStarter; its path is appended to serverAddress to form streamUrl, and a path
	 * equal to "ConnectException" marks a failed connection in connectToServer.
	 */
	private FileEntry streamInfo;
	private String streamUrl;
	private String segmentUrl;
	private String progressMessage;
	private ProgressDialog progressDialog;
	private boolean playedFirst = false;
	private boolean videoFinished = false;
	/**
	 * Static, so it is shared by every instance; buildRequestAndStart sets it to 4 before building
	 * each request.
	 */
	static public int segmentDuration;
	private long startOffsetValue = 0;
	private boolean use3d;
	private com.google.android.gms.ads.InterstitialAd interstitialAd;
	private PowerManager.WakeLock wakeLock;
	private Thread serverThread;
	private Thread downloadSegmentsThread;
	/**
	 * Set by cancelling the segment wait dialog and checked before each playlist line; it stays
	 * set for the rest of the activity's life.
	 */
	private boolean waitCancelled = false;
	private ProgressDialog waitDialog;
	private int lastSegment = 0;
	private int currentSegment;
	/**
	 * Parsed from the playlist's second-to-last line; 0 when that line is not a seg-N.ts name.
	 */
	private int totalSegments = 0;
	private ProgressDialog removeDialog;
	private ProgressDialog clearDialog;
	/**
	 * Ids removed by removeDownloads; their count is the denominator of its progress text.
	 */
	private List<Long> downloadIds = new ArrayList<Long>();
	private int removedCount = 0;
	private int clearedCount = 0;
	private Thread removeThread;
	private Thread cancelDownloadThread;
	private int clearTotal = 0;
	private Thread unusedThread;
	/**
	 * When true, buildRequestAndStart runs StreamStarter synchronously in dump mode instead of
	 * starting connectToServer.
	 */
	private boolean onlyDump;
	private String serverAddress;
	private String showId;
	private MediaPlayer mediaPlayer;
	SharedPreferences prefs;
	SharedPreferences.Editor prefsEditor;

	/**
	 * Euclid's algorithm by recursion: gcd(1920, 1080) calls gcd(1080, 840), gcd(840, 240),
	 * gcd(240, 120), gcd(120, 0) and returns 120. With both arguments 0 it returns 0, which
	 * probeAudioTracks checks before dividing.
	 */
	public static long gcd(long p, long q) {
		if (q == 0) {
			return p;
		}
		return gcd(q, p % q);
	}

	/**
	 * Fetches the stream's playlist into basestreamFolder as index.m3u8, then on a worker thread
	 * downloads each listed segment from number start upward as seg-N.ts, updating the wait dialog
	 * after each one. streamInfo must already hold the playlist path, which the Download button
	 * gets from the synchronous dump request before calling this.
	 */
	private void startSegmentDownload(final int start,
			final String basestreamFolder, final String filename) {
		// Set before the thread starts so the loop begins at the resume point chosen by the
		// caller.
		currentSegment = start;
		downloadSegmentsThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("StreamVideo", "Thread run()");
				if (streamInfo != null && streamInfo.path != null
						&& !streamInfo.path.equals("")) {
					if (debug)
						Log.i("StreamVideo", "Downloading:" + serverAddress
								+ streamInfo.path + " to " + basestreamFolder
								+ "index.m3u8");
					downloadFile(serverAddress + streamInfo.path, new File(
							basestreamFolder + "index.m3u8"));
					// A failed read leaves the text empty, so the split yields a single empty line
					// and no segment matches.
					String fileContents = "";

					try {
						fileContents = readFileText(basestreamFolder
								+ "index.m3u8");
					} catch (IOException e) {
						e.printStackTrace();
					}

					// The pattern accepts both \r\n and \n line ends; String.split drops trailing
					// empty strings, so a final newline adds no line.
					String[] parts = fileContents.split("\\r?\\n");

					try {
						// In a finished playlist the second-to-last line is the last segment
						// before #EXT-X-ENDLIST, so "seg-57.ts" becomes "57" and the total is 57.
						// A playlist shorter than two lines or any other line shape throws and
						// leaves the total at 0.
						int end = parts.length - 2;
						fileContents = parts[end].replace("seg-", "");
						fileContents = fileContents.replace(".ts", "");
						totalSegments = Integer.parseInt(fileContents);
					} catch (Exception e) {
						totalSegments = 0;
					}

					// For new live TV no segments are fetched; only the finished dialog follows.
					if (!newLiveTV) {
						int i = 0;
						// Walks the playlist in order; each line naming the current segment as
						// seg-N or segment-N triggers one download and advances the counter, so
						// segments arrive in playlist order and a cancel stops before the next
						// line.
						while (i < parts.length && !waitCancelled) {

							// Nothing after the end marker is considered.
							if (parts[i].contains("#EXT-X-ENDLIST"))
								break;

							if (parts[i].contains("seg-" + currentSegment)
									|| parts[i].contains("segment-"
											+ currentSegment)) {
								// The remote name is always segment-N.ts beside index.m3u8, while
								// the local copy is named seg-N.ts; the resume logic in onCreate
								// counts those local seg-N.ts files.
								String segmentPath = streamInfo.path
										.replace("index.m3u8", "segment-"
												+ currentSegment + ".ts");
								downloadFile(serverAddress + segmentPath,
										new File(basestreamFolder + "seg-"
												+ currentSegment + ".ts"));
								lastSegment = currentSegment;
								currentSegment++;
								// Copied to a final local so the posted runnable shows this
								// segment's number even after the field moves on.
								final int segment = lastSegment;
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										updateSegmentProgress(segment);
									}
								});

							}

							i++;
						}
					}

					// Skips the UI update once onDestroy has interrupted the thread.
					if (!downloadSegmentsThread.isInterrupted()) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showDownloadFinished();
							}
						});
					}
				}

			}

		});
		showWaitDialog();
		downloadSegmentsThread.start();
	}

	/**
	 * Deletes a folder tree by running rm -r as a child process and waiting for it to exit; with
	 * alsoRemoveDirectory false it passes each child path instead, which keeps the folder itself.
	 * An absent or empty folder does nothing, and start or wait failures are swallowed, so the
	 * caller learns nothing about the outcome.
	 */
	public static void deleteDirectory(String path, boolean alsoRemoveDirectory) {
		File directory = new File(path);
		if (directory.exists()) {
			List<String> command = new ArrayList<String>();
			command.add("rm");
			command.add("-r");
			if (alsoRemoveDirectory) {
				command.add(directory.getAbsolutePath());
			} else {
				// listFiles returns null on an I/O error or when the path is not a folder; both
				// end here like an empty folder.
				File[] children = directory.listFiles();
				if (children == null || children.length == 0) {
					return;
				}
				for (File child : children) {
					command.add(child.getAbsolutePath());
				}
			}
			Runtime runtime = Runtime.getRuntime();
			try {
				runtime.exec(command.toArray(new String[command.size()])).waitFor();
			} catch (IOException e) {
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Starts a normal, non-dump request; background true makes openStream play the server's
	 * background-transcoded copy instead of the live playlist.
	 */
	private void startTranscode(boolean background) {

		onlyDump = false;
		requestStream(false, background);
	}

	/**
	 * Runs StreamStarter.start on a worker thread, then on the UI thread either opens the stream
	 * or, after a connection failure for a non-local file, offers to retry. Choosing Ok calls this
	 * method again with a fresh serverThread; choosing No goes on to openStream with whatever path
	 * was returned.
	 */
	private void connectToServer(final boolean onlyTranscode,
			final boolean background) {
		serverThread = new Thread(new Runnable() {
			private int fetchStreamInfo() {

				if (debug)
					Log.i("StreamVideo", "waiting for server 1");

				StreamStarter starter = new StreamStarter();
				// streamInfo is written on the worker here and read on the UI thread in
				// handleResult.
				streamInfo = starter.start(StreamVideo.this, serverAddress,
						fileName, debug, false, localFile, background);
				return 1;
			}

			@Override
			public void run() {
				Log.d("StreamVideo", "Thread run()");
				handleResult(fetchStreamInfo());
			}

			private void handleResult(int result) {
				// Skips all UI work when onDestroy has interrupted this thread.
				if (!serverThread.isInterrupted()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Local files always continue to openStream, even when the path
							// reports ConnectException.
							if (!streamInfo.path.equals("ConnectException")
									|| localFile) {
								if (debug)
									Log.i("StreamVideo", "Going to stream or transcode");
								openStream(onlyTranscode, background);
							} else {
								AlertDialog.Builder builder = new AlertDialog.Builder(
										StreamVideo.this);
								String tryAgainText = getResources()
										.getString(
												R.string.tryConnectAgain);
								builder.setMessage(tryAgainText + "-1");
								builder.setNeutralButton(
										getResources().getString(
												R.string.Ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												if (debug)
													Log.i("StreamVideo", "waiting for server 2");

												connectToServer(onlyTranscode,
														background);
											}
										});
								builder.setNegativeButton(
										getResources().getString(
												R.string.No),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												openStream(onlyTranscode,
														background);
											}
										});

								builder.show();
							}

						}
					});
				}
			}
		});
		serverThread.start();
	}

	/**
	 * Worker created by waitForTranscoder; onDestroy interrupts it.
	 */
	private Thread transcodeThread;

	/**
	 * Set when the user cancels the transcode progress dialog; the polling loop tests it before
	 * each pass.
	 */
	private boolean transcodeCancelled = false;
	/**
	 * Set once the second live segment is reported present, which ends the polling loop.
	 */
	private boolean streamReady = false;
	private String liveStreamUrl;
	private String authToken;

	/**
	 * Shows a cancellable progress dialog and, on a worker thread, polls the server's checkexists
	 * endpoint until the first two live segments exist, then dismisses the dialog and, if
	 * openstream, calls playVideo with streamUrl. numberOfCycles caps the polls: startVideo passes
	 * 0 for recordings, which skips polling entirely, and 22 for new live TV. The loop also ends
	 * on cancel, a sleep interrupt, or 120 seconds after this call, the last of which finishes the
	 * activity.
	 */
	private void waitForTranscoder(final boolean waitnow,
			final boolean openstream, final String startMessage,
			final int numberOfCycles) {
		final long startTime = System.currentTimeMillis();

		transcodeThread = new Thread(new Runnable() {
			private int fetchLoop() {
				if (debug)
					Log.i("StreamVideo", "waiting for server 1");

				// With waitnow, one request for a segment name derived from the playlist URL is
				// sent first and its response ignored, while the dialog shows startMessage.
				if (waitnow) {
					setProgressMessage(startMessage);
					String startTranscodingUrl = streamUrl.replaceFirst(
							"livetv.m3u8", "seg-99999.ts");
					if (debug)
						Log.i("StreamVideo", "retrieving: "
								+ startTranscodingUrl);
					HttpRetriever.getOrNull(startTranscodingUrl);
				}

				int iterations = numberOfCycles;
				if (debug)
					Log.i("StreamVideo",
							"Transcoder started, waiting for first segmen");
				progressMessage = " Transcoder started, waiting for first segment ";
				int waitTime = 0;
				// Each pass refreshes the token from preferences and asks whether the current
				// segment exists; the reply is XML whose string element reads success when it
				// does.
				while (!transcodeCancelled && !streamReady && iterations != 0) {
					authToken = prefs.getString("token", authToken);
					if (debug)
						Log.i("StreamVideo", "got token");
					segmentUrl = segmentUrl.replaceFirst("livetv.m3u8",
							"segment=liveseg-1.ts");
					progressMessage += "";
					liveStreamUrl = segmentUrl + "?token=" + authToken;

					if (debug)
						Log.i("StreamVideo", "retrieving: " + segmentUrl);
					String xml = HttpRetriever
							.getOrNull(liveStreamUrl);
					if (debug)
						Log.i("StreamVideo", "retrieved: " + xml);

					String success = FieldExtractor
							.extractElement(xml, "string");

					// Two-stage check: success for liveseg-1 switches the URL to liveseg-2, and
					// success for liveseg-2 sets streamReady and leaves the loop. Only a miss
					// sleeps for a second, so a hit on liveseg-1 is followed at once by the
					// liveseg-2 check.
					if (success.equals("success")) {

						if (segmentUrl.contains("liveseg-2.ts")) {

							streamReady = true;
							break;
						} else {
							if (debug)
								Log.i("StreamVideo",
										" Found first segment, waiting for second, so we can start streaming ");
							progressMessage = " Found first segment, waiting for second, so we can start streaming ";
							segmentUrl = segmentUrl.replaceFirst(
									"segment=liveseg-1.ts",
									"segment=liveseg-2.ts");
						}
					} else {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							break;
						}
					}
					// Measured from the call to waitForTranscoder, not from thread start; after
					// 120000 ms the message is shown and the activity is finished.
					if (startTime + 120000 < System.currentTimeMillis()) {

						progressMessage = "Time out";
						setProgressMessage(progressMessage);

						finish();
						break;
					}
					setProgressMessage(progressMessage);

					waitTime++;
					iterations--;
				}
				return 1;
			}

			@Override
			public void run() {
				Log.d("StreamVideo", "Thread run()");
				handleFetchDone(fetchLoop());
			}

			// The UseFixedMediaPlayer preference feeds playVideo's external-player route and
			// UseHLSFlash its browser route.
			private void handleFetchDone(int i) {
				if (!transcodeThread.isInterrupted())
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// This is the dialog created below before the thread was started.
							progressDialog.dismiss();
							if (transcodeCancelled) {
							}
							if (openstream) {
								playVideo(
										fileName,
										prefs.getBoolean(
												"UseFixedMediaPlayer",
												false),
										prefs.getBoolean(
												"UseHLSFlash", false),
										streamUrl);
							}
						}
					});
			}

			// Posts the text to the UI thread because ProgressDialog must be updated there;
			// skipped after an interrupt.
			private void setProgressMessage(final String progressMessage) {
				if (!transcodeThread.isInterrupted())
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.setMessage(progressMessage);
						}
					});
			}
		});
		// Derives the existence-check URL from the playlist URL: a streamUrl ending in
		// httplivestream/abc/livetv.m3u8 becomes xml/checkexists/streamid=abc/segment=liveseg-1.ts
		// on the same server. These fields are set before start() so the worker sees them from its
		// first pass.
		segmentUrl = streamUrl.replaceFirst("httplivestream/",
				"xml/checkexists/streamid=");
		segmentUrl = segmentUrl.replaceFirst("livetv.m3u8",
				"segment=liveseg-1.ts");

		authToken = prefs.getString("token", authToken);
		if (debug)
			Log.i("StreamVideo", "got token");
		liveStreamUrl = segmentUrl + "?token=" + authToken;
		progressMessage = "";
		progressDialog = new ProgressDialog(StreamVideo.this);
		progressDialog.setMessage(startMessage);
		progressDialog.setIndeterminate(false);
		progressDialog.setCancelable(true);
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog
				.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling only sets the flag; the worker notices it at its next loop
						// test.
						transcodeCancelled = true;
					}
				});
		// show is skipped after an earlier cancel, and BadTokenException, thrown when the window
		// token is no longer valid, is logged instead of crashing.
		try {
			if (transcodeCancelled == false) {
				progressDialog.show();
			}
		} catch (WindowManager.BadTokenException ex) {
			Log.w("StreamVideo", ex.getMessage());
		}

		transcodeThread.start();

	}

	/**
	 * Compares the stored server version (preferences version2 and revision, both 0 when absent)
	 * with a required minor version and revision, showing a toast when it is too old. The minor
	 * version is the fractional part of version2 matched within 0.0001: version2 "2.333" with
	 * revision "20" against (0.333, 24.0) matches and, as 20 < 24, returns false, while "2.334"
	 * passes whatever the revision. A non-numeric stored value throws NumberFormatException.
	 */
	private boolean checkServerVersion(
			double requiredOldMinorVersionNumber,
			double requiredOldRevisionNumber) {
		boolean valid = true;
		double major1 = Double.parseDouble(prefs.getString(
				"version2", "0."));
		double revisionNumber = Double.parseDouble(prefs
				.getString("revision", "0."));

		// only a server with the same minor version and a lower revision is rejected
		if (((major1 - (long) major1) >= requiredOldMinorVersionNumber - 0.0001 && (major1 - (long) major1) <= 0.0001 + requiredOldMinorVersionNumber)
				&& revisionNumber < requiredOldRevisionNumber) {
			Toast.makeText(
					getBaseContext(),
					"You need the full version (Live TV) and at least Remote Potato version 2"
							+ requiredOldMinorVersionNumber + "."
							+ requiredOldRevisionNumber + " or higher.",
					Toast.LENGTH_LONG).show();
			valid = false;
		}

		return valid;
	}

	/**
	 * Copies the whole response body of url into target by reading it fully into memory and then
	 * writing it in one go. Two connections are opened: one only to read the content length, then
	 * openStream for the data. File-not-found and other I/O errors are only logged, leaving target
	 * absent or partly written, and the caller is not told.
	 */
	private static void downloadFile(String url, File target) {
		try {
			URL source = new URL(url);
			int total = source.openConnection().getContentLength();
			DataInputStream in = new DataInputStream(source.openStream());

			byte[] buffer;
			if (total >= 0) {
				// A known length of 0 gives an empty buffer and therefore an empty file.
				buffer = new byte[total];
				in.readFully(buffer);
			} else { // a chunked answer gives no length: read to its end
				ByteArrayOutputStream all = new ByteArrayOutputStream();
				byte[] chunk = new byte[8192];
				for (int n; (n = in.read(chunk)) != -1;)
					all.write(chunk, 0, n);
				buffer = all.toByteArray();
			}
			in.close();

			DataOutputStream output = new DataOutputStream(
					new FileOutputStream(target));
			output.write(buffer);
			output.flush();
			output.close();
		} catch (FileNotFoundException e) {
			Log.i("StreamVideo", "Filenotfound:" + url);
		} catch (IOException e) {
			Log.i("StreamVideo", "IOException:" + url);
		}

	}

	/**
	 * Routes the stream once streamInfo is known: transcode-only sends one request and plays
	 * nothing, background plays the server's finished transcode, and the default path waits for
	 * the transcoder before playing.
	 */
	private void openStream(boolean onlyTranscode, boolean background) {
		streamUrl = serverAddress + streamInfo.path;

		if (onlyTranscode) {

			requestTranscodeOnly(streamUrl);

		} else if (background) {
			if (debug)
				Log.i("StreamVideo", "palying transcoded video");
			// The whole URL is lowercased and m3u8 replaced, so .../index.m3u8 turns into
			// .../index.playtranscoded.m3u8; lowercasing also changes the host, path and any query
			// text.
			streamUrl = streamUrl.toLowerCase();
			streamUrl = streamUrl.replace("m3u8", "playtranscoded.m3u8");
			playVideo(fileName, prefs.getBoolean(
					"UseFixedMediaPlayer", false), prefs.getBoolean(
					"UseHLSFlash", false), streamUrl);

		} else {
			if (debug)
				Log.i("StreamVideo", "opening vidoe on client");
			startVideo(streamUrl);
		}
	}

	/**
	 * Reads the whole file through a read-only memory map and decodes it with the platform default
	 * charset; the stream is closed in finally even when mapping or decoding throws.
	 */
	private static String readFileText(String filepath) throws IOException {
		FileInputStream f = new FileInputStream(new File(filepath));
		try {
			FileChannel ch = f.getChannel();
			MappedByteBuffer mb = ch.map(FileChannel.MapMode.READ_ONLY, 0L,
					ch.size());
			Charset cs = Charset.defaultCharset();
			CharBuffer cb = cs.decode(mb);
			return cb.toString();
		} finally {
			f.close();
		}
	}

	/**
	 * Logs in again to obtain authToken, then either builds and sends the streaming request
	 * directly or, for the background-transcode play path, first asks the server whether a
	 * background transcode of fileName exists and shows a not-finished dialog when the reply
	 * contains failure. The HTTP calls here run on the calling thread, which for the buttons is
	 * the UI thread that the permissive StrictMode policy in onCreate allows.
	 */
	private void requestStream(final boolean onlyTranscode,
			boolean useFrontEndUrlPassThrough) {

		ProfileDatabase db = ProfileDatabase.getInstance(this);

		DateFormatter.LoginResult login = DateFormatter.login(debug, db,
				serverAddress, false, "error logging in",
				"success logging in5");
		String loginresult = login.errorMessage;
		Log.i("StreamVideo", loginresult);

		db.close();

		authToken = login.token;
		Log.i("StreamVideo", "token received");

		if (useFrontEndUrlPassThrough) {
			String checkUrl = serverAddress + "/xml/checkexists/"
					+ "streamtranscodedinbackground64";
			// A token already stored in preferences takes precedence over the one just obtained
			// from login.
			authToken = prefs.getString("token", authToken);
			if (debug)
				Log.i("StreamVideo", "got token");
			// The file name travels Base64-encoded in the POST body.
			String response = HttpRetriever.postXml(checkUrl + "?token="
					+ authToken, Base64Encoder.encode(fileName.getBytes()));
			if (debug)
				Log.i("StreamVideo", "retrieved: " + response);

			if (!response.contains("failure")) {

				new FileEntry("", "").path = "xml/httplivestream/" + response
						+ "/index.m3u8";
				buildRequestAndStart(onlyTranscode,
						useFrontEndUrlPassThrough);

			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(
						StreamVideo.this);
				builder.setMessage(R.string.RemoteTranscodingNotFinished);
				builder.setNeutralButton(
						getResources().getString(R.string.Ok),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

							}
						});

				builder.show();
			}
		} else {
			buildRequestAndStart(onlyTranscode,
					useFrontEndUrlPassThrough);
		}
	}

	/**
	 * Maps the ad library's load error codes 0 to 3 to text for the log; any other code gives an
	 * empty string.
	 */
	private String errorMessage(int errorCode) {
		String errorString = "";
		switch (errorCode) {
		case 0:
			errorString = "Internal error";
			break;
		case 1:
			errorString = "Invalid request";
			break;
		case 2:
			errorString = "Network Error";
			break;
		case 3:
			errorString = "No fill";
			break;
		}
		return errorString;
	}

	private void requestTranscodeOnly(String streamUrl) {
		// Appends onlytranscode directly to the playlist URL and ignores the response.
		HttpRetriever.getOrNull(streamUrl + "onlytranscode");
	}

	private int customButtonStyle;

	/**
	 * Picks frame size and bitrates for the chosen quality, builds the MediaStreamingRequest XML,
	 * saves it in preferences under xml, then either runs the dump request synchronously
	 * (onlyDump) or starts connectToServer. Quality 9 keeps the bitrates typed by the user, while
	 * 6, 7 and 8 force 192k audio and 1800k video.
	 */
	private void buildRequestAndStart(final boolean onlyTranscode,
			boolean useFrontEndUrlPassThrough) {

		String width = "1280";
		String height = "720";

		// Presets for 6, 7 and 8 are applied before the size ladder so it sees 1800k video.
		if (quality.equals("8")) {
			audioBitrate = 192;
			videoBitrate = 1800;
		}
		if (quality.equals("6")) {
			audioBitrate = 192;
			videoBitrate = 1800;
		}
		if (quality.equals("7")) {
			audioBitrate = 192;
			videoBitrate = 1800;
			width = "1920";
			height = "1080";
		}

		// Size ladder: each lower threshold overrides the one before, so the last true test wins.
		// Example: 1000k passes the 2500, 1800, 1400 and 1200 tests and ends at 320x240, while
		// 3000k passes none and keeps 1280x720.
		if (videoBitrate < 2500) {
			width = "640";
			height = "480";
		}
		if (videoBitrate < 1800) {
			width = "576";
			height = "432";
		}
		if (videoBitrate < 1400) {
			width = "512";
			height = "384";
		}
		if (videoBitrate < 1200) {
			width = "320";
			height = "240";
		}
		if (videoBitrate < 600) {
			width = "256";
			height = "192";
		}
		if (videoBitrate < 360) {
			width = "128";
			height = "96";
		}
		if (videoBitrate < 48) {
			width = "32";
			height = "24";
		}
		if (videoBitrate < 32) {
			width = "16";
			height = "12";
		}
		// The HD entries restore their own sizes after the ladder, which at 1800k would have
		// chosen 640x480; quality 8 keeps that 640x480.
		if (quality.equals("6")) {
			audioBitrate = 192;
			videoBitrate = 1800;
			width = "1280";
			height = "720";
		}
		if (quality.equals("7")) {
			audioBitrate = 192;
			videoBitrate = 1800;
			width = "1920";
			height = "1080";
		}

		// streamInfo is reset here, so until StreamStarter returns it has an empty path.
		streamInfo = new FileEntry("", "");

		// The file name is HTML-escaped because it is placed inside an XML element.
		String inputFile = DateFormatter.escapeHtml(fileName);

		segmentDuration = 4;
		int initialTimeBeforeLiveTVStarts;
		String xml;
		// Both branches build the same elements; only InitialWaitTimeBeforeLiveTVStarts differs, 0
		// for new live TV and otherwise the LiveWaitTime preference (default "60"), where a
		// non-numeric value throws NumberFormatException.
		if (newLiveTV) {

			segmentDuration = 4;
			initialTimeBeforeLiveTVStarts = 0;

			xml = "<?xml version=\"1.0\" encoding=\"utf-16\"?> "
					+ "<MediaStreamingRequest xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
					+ "  "
					+ "<InputFile>"
					+ inputFile
					+ "</InputFile>"
					+ "<Quality>"
					+ quality
					+ "</Quality>"
					+ "<StartAt>"
					+ 0
					+ "</StartAt>"
					+ "<LiveTV>"
					+ liveTV
					+ "</LiveTV>"
					+ "<NewLiveTV>"
					+ newLiveTV
					+ "</NewLiveTV>"
					+ "<Rewindable>"
					+ prefs.getBoolean("oldRewindableChecked", true)
					+ "</Rewindable>"
					+ "<UseNewerFFMPEG>"
					+ (prefs.getBoolean("UseLatestFFMPEG", false) || castManager
							.isConnected()) + "</UseNewerFFMPEG>"
					+ "<KeepSameIDForSameInputFile>"
					+ true
					+ "</KeepSameIDForSameInputFile>"
					+ "<UniqueClientID>"
					+ prefs.getString("UniqueAndroidName", "UnknownAndroid")
					+ "</UniqueClientID>"
					+ "<OnlyDump>"
					+ onlyDump
					+ "</OnlyDump>"
					+ "<ClientUsesVLC>"
					+ prefs.getBoolean("UseVLCInternal", true)
					+ "</ClientUsesVLC>"
					+ "<OnlyTranscodeOnServer>"
					+ onlyTranscode
					+ "</OnlyTranscodeOnServer>"
					+ "<InitialWaitTimeBeforeLiveTVStarts>"
					+ initialTimeBeforeLiveTVStarts
					+ "</InitialWaitTimeBeforeLiveTVStarts>"
					+ "<SegmentDur>"
					+ segmentDuration
					+ "</SegmentDur>"
					+ "<DurationLiveTVBlocks>"
					+ prefs.getString("LiveTVDuration", "60")
					+ "</DurationLiveTVBlocks>"
					+ "<UseAudioStreamIndex>"
					+ audioStreamIndex
					+ "</UseAudioStreamIndex>"
					+ "<AspectRatio>"
					+ aspectRatio
					+ "</AspectRatio>";
		} else {
			initialTimeBeforeLiveTVStarts = Integer.parseInt(prefs
					.getString("LiveWaitTime", "60"));

			xml = "<?xml version=\"1.0\" encoding=\"utf-16\"?> "
					+ "<MediaStreamingRequest xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
					+ "  "
					+ "<InputFile>"
					+ inputFile
					+ "</InputFile>"
					+ "<Quality>"
					+ quality
					+ "</Quality>"
					+ "<StartAt>"
					+ 0
					+ "</StartAt>"
					+ "<LiveTV>"
					+ liveTV
					+ "</LiveTV>"
					+ "<NewLiveTV>"
					+ newLiveTV
					+ "</NewLiveTV>"
					+ "<Rewindable>"
					+ prefs.getBoolean("oldRewindableChecked", true)
					+ "</Rewindable>"

					+ "<UseNewerFFMPEG>"
					+ (prefs.getBoolean("UseLatestFFMPEG", false) || castManager
							.isConnected()) + "</UseNewerFFMPEG>"
					+ "<KeepSameIDForSameInputFile>"
					+ true
					+ "</KeepSameIDForSameInputFile>"
					+ "<UniqueClientID>"
					+ prefs.getString("UniqueAndroidName", "UnknownAndroid")
					+ "</UniqueClientID>"
					+ "<OnlyDump>"
					+ onlyDump
					+ "</OnlyDump>"
					+ "<ClientUsesVLC>"
					+ prefs.getBoolean("UseVLCInternal", true)
					+ "</ClientUsesVLC>"
					+ "<OnlyTranscodeOnServer>"
					+ onlyTranscode
					+ "</OnlyTranscodeOnServer>"
					+ "<InitialWaitTimeBeforeLiveTVStarts>"
					+ initialTimeBeforeLiveTVStarts
					+ "</InitialWaitTimeBeforeLiveTVStarts>"
					+ "<SegmentDur>"
					+ segmentDuration
					+ "</SegmentDur>"
					+ "<DurationLiveTVBlocks>"
					+ prefs.getString("LiveTVDuration", "60")
					+ "</DurationLiveTVBlocks>"
					+ "<UseAudioStreamIndex>"
					+ audioStreamIndex
					+ "</UseAudioStreamIndex>"
					+ "<AspectRatio>"
					+ aspectRatio
					+ "</AspectRatio>";

		}

		// Custom encoder parameters are sent only for qualities 6 to 9; lower qualities rely on
		// the Quality element alone.
		if (quality.equals("9") || quality.equals("8") || quality.equals("6")
				|| quality.equals("7")) {
			String bitrateDeviation;

			// BitRateDeviation comes from the video bitrate field capped at 100: "1800" yields
			// +100k, "50" yields +50k and an empty field +0k.
			if (!videoBitrateInput.getText().toString().equals("")) {
				bitrateDeviation = ""
						+ Math.min(100,
								Integer.parseInt(videoBitrateInput.getText()
										.toString()));
			} else {
				bitrateDeviation = "" + 0;
			}

			xml += "<UseCustomParameters>true</UseCustomParameters>"
					+ "<CustomParameters>"
					+ "<Description>Very High</Description>"
					+ "<FrameWidth>"
					+ width
					+ "</FrameWidth>"
					+ "<FrameHeight>"
					+ height
					+ "</FrameHeight>"
					+ "<AspectRatio>"
					+ aspectRatio
					+ "</AspectRatio>" + "<BitRateDeviation>+"
					+ bitrateDeviation + "k</BitRateDeviation>";
			if (prefs.getBoolean("UseVLCInternal", true)) {
			}
			xml += "<AudioCodec>AAC</AudioCodec>" + "<AudioBitRate>"
					+ audioBitrate + "k</AudioBitRate>";
			// Sample rate follows the UseVLCInternal preference: 44100 Hz when set, which is the
			// default, otherwise 48000 Hz.
			if (prefs.getBoolean("UseVLCInternal", true)) {
				xml += "<AudioSampleRate>44100</AudioSampleRate>";
			} else {
				xml += "<AudioSampleRate>48000</AudioSampleRate>";
			}
			xml += "<X264SubQ>6</X264SubQ>"
					+ "<X264Level>40</X264Level>"
					+ "<X264Profile>baseline</X264Profile>"
					+ "<VideoBitRate>"
					+ videoBitrate
					+ "k</VideoBitRate>"
					+ "<MotionSearchRange>12</MotionSearchRange>"
					+ "<Partition_I4x4>true</Partition_I4x4>"
					+ "<Partition_I8x8>true</Partition_I8x8>"
					+ "<Partition_P8x8>false</Partition_P8x8>"
					+ "<SegmentDuration>"
					+ segmentDuration
					+ "</SegmentDuration>"
					+ "<OutputSquarePixels>false</OutputSquarePixels>"
					+ "</CustomParameters>";
		}
		xml += " </MediaStreamingRequest>";

		if (debug)
			Log.i("StreamVideo", "XML=" + xml);
		// commit writes synchronously, so the XML is stored before StreamStarter or the server
		// thread runs.
		prefsEditor.putString("xml", xml);
		prefsEditor.commit();

		// The dump path blocks the calling thread until StreamStarter returns, so streamInfo holds
		// the playlist path before the Download handler starts fetching segments.
		if (onlyDump) {
			StreamStarter starter = new StreamStarter();
			streamInfo = starter.start(this, serverAddress, fileName, debug,
					true, localFile, false);
		} else {
			connectToServer(onlyTranscode, useFrontEndUrlPassThrough);
		}

	}

	/**
	 * Asks the server to probe the file, fills the parallel audio track lists and returns the
	 * display aspect ratio of the last video stream found, defaulting to 16:9. It must run before
	 * onCreate builds the audio spinner adapter, which displays trackNames as filled here. A video
	 * stream without a display ratio gets one by reducing width:height by their gcd.
	 */
	private String probeAudioTracks(String file) {
		// set defaults
		String aspectRatio = "16:9";
		// now probe the file to find stream counts
		String probeUrl = serverAddress
				+ "/xml/mediastream/probe/byfilename64";
		authToken = prefs.getString("token", authToken);
		if (debug)
			Log.i("StreamVideo", "got token");
		String response = HttpRetriever.postXml(probeUrl + "?token=" + authToken,
				Base64Encoder.encode(file.getBytes()));

		if (debug)
			Log.i("StreamVideo", "got Probe response:" + response);
		StreamParser streamParser = new StreamParser(this, false,
				response);
		List<MediaStream> streamResults = streamParser.parseStreams();
		// Position 0 is always the default entry, sent as index -1.
		trackNames.add(getResources().getString(R.string.def));
		trackIndexes.add("-1");
		// Live sources get three raw index entries, 0 to 2, ahead of the probed audio tracks.
		if (liveTV || newLiveTV) {
			trackNames
					.add("Only select if you know what you are doing, might result in no stream");
			trackIndexes.add("0");
			trackNames
					.add("Only select if you know what you are doing, might result in no stream");
			trackIndexes.add("1");
			trackNames
					.add("Only select if you know what you are doing, might result in no stream");
			trackIndexes.add("2");
		}
		for (MediaStream avs : streamResults) {
			if (avs.codecType != null) {
				if (avs.codecType.equals("Video")) {
					if (avs.displayAspectRatio != null) {
						aspectRatio = avs.displayAspectRatio;
					} else {
						if (avs.width != null && avs.height != null) {

							int video_width = Integer.valueOf(avs.width);
							int video_height = Integer.valueOf(avs.height);

							// Example: 1920x1080 has gcd 120 and gives 16:9, and 720x576 has gcd
							// 144 and gives 5:4; a zero width and height give gcd 0 and fall back
							// to 16:9.
							int divisor = (int) gcd(video_width, video_height);
							int dw = 0;
							int dh = 0;
							if (divisor != 0) {
								dw = video_width / divisor;
								dh = video_height / divisor;

								aspectRatio = dw + ":"
										+ dh;
							} else {
								aspectRatio = "16:9";
							}
						} else {
							aspectRatio = "16:9";
						}
					}

				}
				if (avs.codecType.equals("Audio")) {
					if (debug)
						Log.i("StreamVideo avs.channels+avs.codecName+avs.codecTag+avs.codecType+avs.language+avs.streamIndex",
								avs.channels + avs.codecName + avs.codecTag
										+ avs.codecType + avs.language
										+ avs.streamIndex);
					// The label joins codec name, channel layout (mono, stereo or N channels from
					// resources) and, when known, the language, each separated by a comma.
					String trackName = "";
					trackName += avs.codecName + ", ";
					if (avs.channels.equals("1")) {
						trackName += getResources().getString(
								R.string.mono);
					} else if (avs.channels.equals("2")) {
						trackName += getResources().getString(
								R.string.stereo);
					} else {
						trackName += avs.channels
								+ " "
								+ getResources()
										.getString(R.string.channels);
					}

					if (avs.language != null) {
						trackName += ", " + avs.language;
					}

					trackNames.add(trackName);
					trackIndexes.add(avs.streamIndex);
					if (debug)
						Log.i("StreamVideo",
								"Added streamindex:" + avs.streamIndex);
				}
			}
		}

		return aspectRatio;
	}

	private com.google.sample.castcompanionlibrary.cast.VideoCastManager castManager;
	private MiniController miniController;

	/**
	 * Clears ComingFromLiveTV and, when the intent asked to start immediately or
	 * olduseLastAVOptions is set, starts playback without waiting for the play button; otherwise
	 * the user starts it from the screen.
	 */
	private void startAsyncPlayback() {

		prefsEditor.putBoolean("ComingFromLiveTV", false);
		prefsEditor.commit();

		if (startImmediately || prefs.getBoolean("olduseLastAVOptions", false)) {
			if (castManager.isConnected() && !newLiveTV) {
				new StartPlaybackTask(0).execute();
			} else {
				new StartPlaybackTask(0).execute();
			}
			if (startDialog != null) {
			}
		} else {
			if (liveTV) {
			}
		}

	}

	/**
	 * Waits settleSeconds seconds off the UI thread behind a progress dialog, then on the UI
	 * thread starts the transcode. Every caller passes 0, so the dialog appears and is dismissed
	 * almost at once.
	 */
	private class StartPlaybackTask extends AsyncTask<Void, Integer, Void> {

		private int settleSeconds;

		public StartPlaybackTask(int seconds) {
			settleSeconds = seconds;
		}

		private ProgressDialog mProgressDialog;

		@Override
		protected Void doInBackground(Void... params) {
			// One pass per second; the loop body never runs when settleSeconds is 0.
			for (int i = 0; i < settleSeconds; i++) {
				try {
					Thread.sleep(1000);
					mProgressDialog
							.setMessage("Waiting 7 seconds for Chromecast to settle..."
									+ i);
				} catch (Exception e) {
				}
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			// Auto-start skips the HD warning; otherwise an HD choice with the internal player
			// raises a three-way dialog unless warningForHD was turned off.
			if (startImmediately || prefs.getBoolean("olduseLastAVOptions", false)) {
				startTranscode(false);
			} else {
				// Any MediaPlayer still held is stopped before a new transcode is requested.
				if (mediaPlayer != null) {
					mediaPlayer.stop();
				}
				if ((savedQuality.equals("7") || savedQuality.equals("6"))
						&& prefs.getBoolean("UseVLCInternal", true)
						&& prefs.getBoolean("warningForHD", true)) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							StreamVideo.this);
					builder.setMessage("IF you don't have a fast android, HD quality with the internal player are not advised: video and sound are bad AND your android gets unresponsive");
					builder.setNeutralButton("Don't show this again",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									prefsEditor.putBoolean("warningForHD",
											false);
									prefsEditor.commit();
								}
							});
					builder.setNegativeButton("Use highest acceptable quality",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									prefsEditor.putBoolean("warningForHD", true);
									// Quality 5 is the Highestquality entry at spinner position 4,
									// the highest non-HD choice.
									quality = "5";
									prefsEditor.putString("qualityPref", quality);
									prefsEditor.commit();
									savedQuality = quality;
									qualitySpinner
											.setSelection(Integer
													.parseInt(savedQuality) - 1);
									startTranscode(false);
								}
							});
					builder.setPositiveButton("Just go ahead",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									prefsEditor.putBoolean("warningForHD", true);
									startTranscode(false);
								}
							});
					builder.show();
				} else {
					startTranscode(false);

				}
			}
		}

		@Override
		protected void onPreExecute() {
			mProgressDialog = new ProgressDialog(StreamVideo.this);
			mProgressDialog
					.setMessage("Waiting 7 seconds for Chromecast to settle...");
			mProgressDialog.setIndeterminate(true);
			mProgressDialog.setCancelable(true);
			mProgressDialog.show();
		}

		@Override
		protected void onCancelled() {
			if (mProgressDialog != null) {
				mProgressDialog.dismiss();
			}
			super.onCancelled();
		}

	}

	/**
	 * Asks whether to cancel every system download or only the tracked ones, and schedules
	 * cancelDialogAfterDelay to choose the narrower option after 2 s. Both buttons set
	 * forceCancelled so the timer then does nothing; resetting it here lets the timer act when no
	 * button is pressed.
	 */
	private void confirmForceCancel() {
		forceCancelled = false;
		AlertDialog.Builder builder = new AlertDialog.Builder(StreamVideo.this);
		builder.setMessage("Force cancel ALL downloads(not just the ones from RMC)");

		builder.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						forceCancelled = true;
						dialogInterface.dismiss();
						cancelAllDownloads();
					}
				})
				.setNegativeButton("No (autoselected in 2 sec)",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								forceCancelled = true;
								dialog.dismiss();

								cancelDownloadsAuto();
							}
						});
		final Dialog dialog = builder.create();
		dialog.show();
		cancelDialogAfterDelay(2000, dialog);
	}

	private boolean streamCancelled;
	private boolean forceCancelled;

	private void cancelDownloadsAuto() {
		removeDownloads();
	}

	private void cancelAllDownloads() {
		clearDownloads();
	}

	/**
	 * Removes each id in downloadIds from the system DownloadManager on a worker thread, updating
	 * a non-cancellable dialog per item. prepareDownloads runs first on that thread and does
	 * nothing here.
	 */
	private void removeDownloads() {
		removeThread = new Thread(new Runnable() {
			private void updateRemoveOnUi(final int count) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateRemoveProgress(count);
					}
				});
			}

			@Override
			public void run() {
				Log.d("StreamVideo", "Thread run()");
				prepareDownloads();

				final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

				for (Long downloadId : downloadIds) {
					removedCount++;
					updateRemoveOnUi(removedCount);

					manager.remove(downloadId);

				}
				// The dialog is closed only if the thread was not interrupted by onDestroy.
				if (!removeThread.isInterrupted()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissRemoveProgress();
						}
					});
				}

			}

		});
		showRemoveProgress();
		removeThread.start();
	}

	/**
	 * Worker-thread counterpart that removes every failed, running and pending system download
	 * through removePendingDownloads.
	 */
	private void clearDownloads() {
		cancelDownloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				Log.d("StreamVideo", "Thread run()");
				removePendingDownloads();
				if (!cancelDownloadThread.isInterrupted()) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							dismissClearProgress();
						}
					});
				}
			}

		});
		showClearProgress();
		cancelDownloadThread.start();
	}

	private void updateQualityControls() {
		// Only custom quality 9 shows the bitrate fields; INVISIBLE keeps their layout space so
		// the screen does not shift.
		if (quality.equals("9")) {
			audioBitrateInput.setVisibility(View.VISIBLE);
			videoBitrateInput.setVisibility(View.VISIBLE);
			audioBitrateText.setVisibility(View.VISIBLE);
			videoBitrateText.setVisibility(View.VISIBLE);

			bitrateText.setVisibility(View.VISIBLE);
		} else {
			audioBitrateInput.setVisibility(View.INVISIBLE);
			videoBitrateInput.setVisibility(View.INVISIBLE);
			audioBitrateText.setVisibility(View.INVISIBLE);
			videoBitrateText.setVisibility(View.INVISIBLE);

			bitrateText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Sends an only-transcode request and at once shows a started dialog; the server call runs on
	 * serverThread, so the dialog does not wait for the server's answer.
	 */
	private void startBackgroundTranscode() {
		onlyDump = false;
		requestStream(true, false);
		AlertDialog.Builder builder = new AlertDialog.Builder(
				StreamVideo.this);

		builder.setMessage(R.string.BackgroundTranscodeStarted);
		builder.setNeutralButton(
				getResources().getString(R.string.Ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});

		builder.show();
	}

	public void showInterstitialAd() {
		// Shows the preloaded interstitial only when neither preference flag is set and the
		// package is not the listed one; an ad not yet loaded is skipped with a log line, not
		// retried.
		if (!prefs.getBoolean("&spr3m$", false)
				&& !getPackageName().equals(
						"tv.dyndns.piet5211.rempotatoclientlivetv")
				&& !prefs.getBoolean(" Betaa1dVoorCast   ", false)) {
			if (interstitialAd.isLoaded()) {
				interstitialAd.show();
			} else {
				Log.d("StreamVideo", "Interstitial ad was not ready to be shown.");
			}
		}
	}

	protected void updateSegmentProgress(int segment) {
		// The resource strings are concatenated into the format pattern, so any % in them is read
		// as a format specifier; segment fills %d while totalSegments is joined as text, giving
		// for example segment 12 of 57.
		waitDialog.setMessage(String.format(
				getResources().getString(R.string.pleasewait)
						+ " downloading segment %d of " + totalSegments + ". "
						+ getResources().getString(R.string.backStops),
				segment));
	}

	/**
	 * After delayMillis, unless a button set streamCancelled, dismisses the given dialog and
	 * finishes with RESULT_OK and the original intent. The Handler binds to the calling thread's
	 * looper, so this must be called on the UI thread.
	 */
	public void dismissDialogAfterDelay(final long delayMillis,
			final Dialog dialog) {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				if (streamCancelled == false) {
					dialog.dismiss();
					Intent intent = getIntent();
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		}, delayMillis);
	}

	public void startVideo(String url) {

		if (debug)
			Log.i("StreamVideo", "******" + url);

		// New live TV sends a start request and polls up to 22 times; other media pass 0 cycles
		// and play as soon as the dialog closes.
		if (newLiveTV) {

			waitForTranscoder(newLiveTV, true,
					getResources().getString(R.string.Mappings), 22);
		} else {
			if (debug)
				Log.i("StreamVideo", "Starting video or Recorded TV");
			waitForTranscoder(newLiveTV, true, "", 0);
		}
	}

	public void playVideo(String fileName, boolean streamWithVLCHLS,
			boolean playwithVLCHLS, String playUrl) {
		// The stream id is stored first so it is saved even when the launch fails.
		prefsEditor.putString("streamid", streamInfo.name);
		prefsEditor.commit();

		if (playwithVLCHLS && !downloaded) {
			playUrl = playUrl.substring(7);// cut off "http://"
			Log.i("StreamVideo", "url is: " + playUrl);

			// open the stream in a browser based HLS player
			Intent browser = new Intent(Intent.ACTION_VIEW,

					Uri.parse("http://hls-player.example:1337/HLSopChromebook/videojs-contrib-hls/trunk/example.html?"
							+ playUrl));
			startActivity(browser);
		} else if (use3d) {
			final Intent intent = new Intent("android.intent.action.MAIN");
			intent.setComponent(new ComponentName("nl.myfrem.armedia",
					"nl.myfrem.armedia.UnityPlayerActivity"));
			if (downloaded) {
				intent.setData(Uri.parse(Environment
						.getExternalStorageDirectory().toString()
						+ "/Download/" + fileName));
			} else {
				intent.setData(Uri.parse(playUrl));
			}
			intent.addCategory(Intent.CATEGORY_DEFAULT);

			boolean castInProgress = castManager.isConnected();
			if (castInProgress) {
			} else {
				try {
					startActivityForResult(intent, 1);
				} catch (ActivityNotFoundException e) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							StreamVideo.this);
					builder.setMessage(R.string.NoARPlayer);
					builder.setNeutralButton(
							getResources().getString(R.string.Ok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});

					builder.show();
				}
			}
		} else if (streamWithVLCHLS) {
			final Intent intent = new Intent("android.intent.action.MAIN");
			// Package and activity come from preferences, the class being the package name plus
			// "." plus ClassName2; package a.b with class Screen gives a.b.Screen.
			intent.setComponent(new ComponentName(prefs.getString(
					"PackageName2", "com.mxtech.videoplayer.ad"), prefs
					.getString("PackageName2", "com.mxtech.videoplayer.ad")
					+ "." + prefs.getString("ClassName2", "ActivityScreen")));
			if (downloaded) {
				intent.setData(Uri.parse(Environment
						.getExternalStorageDirectory().toString()
						+ "/Download/" + fileName));
			} else {
				intent.setData(Uri.parse(playUrl));
			}
			intent.addCategory(Intent.CATEGORY_LAUNCHER);

			boolean castInProgress = castManager.isConnected();
			if (castInProgress) {
			} else {

				try {
					startActivityForResult(intent, 1);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(getBaseContext(),
							R.string.NoVideoPlayer,
							Toast.LENGTH_LONG).show();
				}

			}
		} else {

			Intent intent = new Intent(Intent.ACTION_VIEW);
			if (downloaded) {
				intent.setDataAndType(
						Uri.parse(Environment.getExternalStorageDirectory()
								.toString() + "/Download/" + fileName),
						"video/*");
				if (debug)
					Log.i("StreamVideo",
							"Playig: "
									+ Environment
											.getExternalStorageDirectory()
											.toString() + "/Download/"
									+ fileName);
			} else {
				intent.setDataAndType(Uri.parse(playUrl), "video/*");
				if (debug)
					Log.i("StreamVideo", "Playig: " + playUrl);
			}
			boolean castInProgress = castManager.isConnected();
			if (castInProgress && !downloaded) {
			} else {

				try {
					startActivityForResult(intent, 1);
				} catch (ActivityNotFoundException e) {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								StreamVideo.this);
						if (!vplayerGeneral) {
							builder.setMessage(getResources().getString(
									R.string.NoVideoPlayer));
						} else {
							builder.setMessage("Vplayer General not found, please install from market");
						}
						builder.setNeutralButton(
								getResources().getString(R.string.Ok),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								});

						builder.show();
					} catch (WindowManager.BadTokenException ex) {
					}
				}
			}
		}
		// Casting sends the HLS URL with content type application/x-mpegURL and stream type 1, the
		// buffered type in the Cast library; live items use generic metadata (type 0) with the
		// channel logo, others movie metadata (type 1) with a thumbnail looked up by Base64 file
		// name.
		boolean castInProgress = castManager.isConnected();
		if (castInProgress && !downloaded) {
			if (liveTV || newLiveTV) {
				MediaMetadata mediaMetadata = new MediaMetadata(0);
				mediaMetadata.putString("com.google.android.gms.cast.metadata.TITLE",
						callSign);
				mediaMetadata.putString("com.google.android.gms.cast.metadata.SUBTITLE",
						"Remote Media Center by Example Studio");
				mediaMetadata.putString("com.google.android.gms.cast.metadata.STUDIO",
						"Live TV");
				String serviceId = extras.getString("serviceId");

				mediaMetadata.addImage(new WebImage(Uri
						.parse(serverAddress + "/logo/" + serviceId)));
				mediaMetadata.addImage(new WebImage(Uri
						.parse(serverAddress + "/logo/" + serviceId)));

				Log.i("StreamVideo", "Going to chromecast:" + playUrl);
				MediaInfo mediaInfo = new MediaInfo.Builder(playUrl)
						.setContentType("application/x-mpegURL")
						.setStreamType(1)
						.setMetadata(mediaMetadata).build();

				castManager.startCastControllerActivity(this, mediaInfo, 0, true);
				Log.i("StreamVideo", "chromecast started");
			} else {
				String title = extras.getString("title");
				MediaMetadata mediaMetadata = new MediaMetadata(1);
				// Keeps only the text after the last backslash, so a Windows-style path shows as
				// its file name.
				mediaMetadata.putString("com.google.android.gms.cast.metadata.TITLE",
						title.substring(title.lastIndexOf("\\") + 1));
				mediaMetadata.putString("com.google.android.gms.cast.metadata.SUBTITLE",
						"Remote Media Center by Example Studio");
				mediaMetadata.putString("com.google.android.gms.cast.metadata.STUDIO",
						"Video or Recorded TV");
				String base64RecordingFileName = Base64Encoder.encode(fileName
						.getBytes());

				mediaMetadata.addImage(new WebImage(Uri.parse(serverAddress
						+ "/rectvthumbnail64?filename="
						+ base64RecordingFileName)));
				mediaMetadata.addImage(new WebImage(Uri.parse(serverAddress
						+ "/rectvthumbnail64?filename="
						+ base64RecordingFileName)));

				Log.i("StreamVideo", "Going to chromecast:" + playUrl);
				MediaInfo mediaInfo = new MediaInfo.Builder(playUrl)
						.setContentType("application/x-mpegURL")
						.setStreamType(1)
						.setMetadata(mediaMetadata).build();
				castManager
						.startCastControllerActivity(this, mediaInfo, 0, true);
				Log.i("StreamVideo", "chromecast started");
			}

		}

		// Closes the startup dialog that onCreate showed for auto-start.
		if (startImmediately || prefs.getBoolean("olduseLastAVOptions", false)) {
			startDialog.dismiss();
		}
	}

	/**
	 * Builds and shows the segment download dialog; show is skipped after an earlier cancel, and
	 * an invalid window token is logged.
	 */
	protected void showWaitDialog() {
		waitDialog = new ProgressDialog(StreamVideo.this);

		waitDialog.setMessage(getResources().getString(R.string.Waiting30Sec));
		waitDialog.setIndeterminate(true);
		waitDialog.setCancelable(true);
		waitDialog.setCanceledOnTouchOutside(false);
		waitDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				waitCancelled = true;
			}
		});
		try {
			if (waitCancelled == false) {
				waitDialog.show();
			}
		} catch (WindowManager.BadTokenException ex) {
			Log.w("StreamVideo", ex.getMessage());
		}
	}

	protected void updateRemoveProgress(final int count) {
		// Runs on the UI thread from removeDownloads, showing for example Cancelling 3 of 10.
		removeDialog.setMessage("Cancelling " + count + " of "
				+ downloadIds.size());
	}

	/**
	 * Timer for confirmForceCancel: after delayMillis, if neither button set forceCancelled,
	 * closes the dialog and cancels only the tracked downloads.
	 */
	public void cancelDialogAfterDelay(final long delayMillis,
			final Dialog dialog) {
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				if (forceCancelled == false) {
					dialog.dismiss();
					cancelDownloadsAuto();
				}
			}
		}, delayMillis);
	}

	/**
	 * Closes the wait dialog first; it must already exist, as startSegmentDownload creates it
	 * before starting the thread.
	 */
	protected void showDownloadFinished() {
		waitDialog.dismiss();
		AlertDialog.Builder builder = new AlertDialog.Builder(StreamVideo.this);
		builder.setMessage(R.string.DownloadFinished);
		builder.setNeutralButton(getResources().getString(R.string.Ok),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		builder.show();
	}

	protected void updateClearProgress(final int count) {
		clearDialog.setMessage("Cancelling " + count + " of "
				+ clearTotal);
	}

	protected void showRemoveProgress() {
		removeDialog = new ProgressDialog(StreamVideo.this);

		removeDialog
				.setIndeterminate(true);
		removeDialog.setCancelable(false);
		removeDialog.show();

	}

	protected void prepareDownloads() {
	}

	protected void dismissRemoveProgress() {
		removeDialog.dismiss();

	}

	protected void showClearProgress() {
		clearDialog = new ProgressDialog(StreamVideo.this);

		clearDialog
				.setIndeterminate(true);
		clearDialog.setCancelable(false);
		clearDialog.show();

	}

	/**
	 * Queries DownloadManager with a bitmask of failed, running and pending statuses, records the
	 * match count in clearTotal, then removes each row's id while posting the running count to the
	 * clear dialog. Runs on a worker thread; DownloadManager.remove also deletes any downloaded
	 * file.
	 */
	protected Void removePendingDownloads() {
		final DownloadManager manager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

		DownloadManager.Query query = new DownloadManager.Query();
		query.setFilterByStatus(DownloadManager.STATUS_FAILED
				| DownloadManager.STATUS_RUNNING
				| DownloadManager.STATUS_PENDING);
		Cursor cursor = manager.query(query);
		clearTotal = cursor.getCount();

		if (cursor.moveToFirst()) {

			do {
				long downloadId = cursor.getLong(cursor
						.getColumnIndex(DownloadManager.COLUMN_ID));
				clearedCount++;
				final int count = clearedCount;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						updateClearProgress(count);
					}
				});
				manager.remove(downloadId);

			} while (cursor.moveToNext());

		}

		return null;
	}

	protected void dismissClearProgress() {
		clearDialog.dismiss();

	}

	/**
	 * Handles results from player launches with request code 1. A cancel ends new live TV at once;
	 * with playMore it shows a connection-lost dialog that, unless a button is pressed within 1 s,
	 * finishes with RESULT_OK through dismissDialogAfterDelay.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {

		if (debug)
			Log.i("StreamVideo", "rquestCode " + requestCode);
		super.onActivityResult(requestCode, resultCode, intent);

		switch (requestCode) {
		case 1: // play video
			videoFinished = true;
			switch (resultCode) {
			case RESULT_CANCELED: {
				if (debug)
					Log.i("StreamVideo", "returned RESULT_CANCELED");
				if (newLiveTV) {
					finish();
				}
				if (playMore) {
					streamCancelled = false;
					AlertDialog.Builder builderSingle = new AlertDialog.Builder(
							this);
					builderSingle.setMessage(String.format(getResources()
							.getString(R.string.connectionLost), 1));
					builderSingle.setNeutralButton(
							getResources().getString(R.string.Cancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										final int which) {

									streamCancelled = true;
								}
							});
					builderSingle.setPositiveButton(
							getResources().getString(R.string.continu),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(final DialogInterface dialog,
										final int which) {

									streamCancelled = true;
									Intent intent = getIntent();
									setResult(RESULT_OK, intent);
									finish();
								}
							});

					AlertDialog dialog = builderSingle.create();

					builderSingle.show();
					dismissDialogAfterDelay(1000, dialog);
				}
			}
				break;
			case RESULT_OK: {
				if (debug) {
					Log.i("StreamVideo", "playback finished");
					Log.i("StreamVideo", "returned RESULT_OK");
				}
			}

				break;
			case -7: { // failure result returned by the player
				if (debug)
					Log.i("StreamVideo", "returned RESULT_FAILED");
				// Lowercases fileName for every later request from this screen.
				fileName = fileName.toLowerCase();
				AlertDialog.Builder builder = new AlertDialog.Builder(
						StreamVideo.this);
				builder.setMessage("Failed to stream, returned RESULT_FAILED.")
						.setCancelable(false)
						.setNeutralButton(
								getResources().getString(R.string.Ok),
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int id) {

									}
								});

				builder.show();
			}
				break;
			default:
				if (debug)
					Log.i("StreamVideo", "returned resultCode: " + resultCode);
				break;
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Stops any MediaPlayer still playing before leaving.
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}

		// Hands the previous guide entry state and list index from the extras back to the caller
		// with RESULT_CANCELED.
		Intent intent = new Intent();
		intent.putExtra("oldTvpTitle", oldTvpTitle);
		intent.putExtra("oldTvpId", oldTvpId);
		intent.putExtra("oldTvpStopTime", oldTvpStopTime);
		intent.putExtra("oldTvpStartTime", oldTvpStartTime);
		intent.putExtra("oldFirstInEPG", oldFirstInEPG);
		intent.putExtra("UserHasSetARecordingForShowSOld",
				userHasSetRecordingOld);
		intent.putExtra("index", index);
		setResult(RESULT_CANCELED, intent);
		finish();
	}

	/**
	 * Order matters: themes are applied before setContentView, views are looked up after it,
	 * probeAudioTracks fills the track lists before the audio adapter uses them, listeners are
	 * attached before the setText and setChecked calls that should trigger them, and
	 * startAsyncPlayback runs last once every control holds its restored value.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		castManager = RemPotatoClient.getCastManager(this);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A full wake lock keeps the screen on while the activity is visible; it is acquired in
		// onResume and released in onPause.
		wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK,
				"DoNotDimScreen");

		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// setTheme must come before setContentView to take effect.
		if (prefs.getBoolean("UsePaleTheme", false)) {
			setTheme(R.style.LightThemeSelector);
		}

		prefsEditor = prefs.edit();

		debug = prefs.getBoolean("Debug", false);
		customButtonStyle = Integer.valueOf(prefs
				.getString("custombuttons", "0"));
		// Styles 1, 3 and 6 use the large custom buttons and 2, 4 and 5 the small ones; any other
		// value keeps the current theme.
		switch (customButtonStyle) {
		case 1:

			setTheme(R.style.CustomButton);

			break;
		case 2:

			setTheme(R.style.CustomButtonSmall);

			break;
		case 3:

			setTheme(R.style.CustomButton);

			break;
		case 4:
			setTheme(R.style.CustomButtonSmall);
			break;

		case 5:
			setTheme(R.style.CustomButtonSmall);
			break;
		case 6:
			setTheme(R.style.CustomButton);
			break;
		}

		setContentView(R.layout.stream_video);

		miniController = (MiniController) findViewById(R.id.miniController1);
		castManager
				.addMiniController((com.google.sample.castcompanionlibrary.widgets.IMiniController) miniController);

		// Create the interstitial.
		interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
		interstitialAd
				.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		// Create ad request.
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();

		interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				Log.d("StreamVideo", "onAdLoaded");
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				Log.d("StreamVideo", String.format("onAdFailedToLoad (%s)",
						errorMessage(errorCode)));
			}

			@Override
			public void onAdClosed() {
			}
		});

		// Begin loading your interstitial.
		interstitialAd.loadAd(adRequest);

		// Allows network calls on the UI thread, which the probe, login and HttpRetriever calls
		// made from onCreate and click handlers depend on.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// With the default "0" the quality spinner selection below becomes -1.
		savedQuality = prefs.getString("qualityPref", "0");

		defaultVideoBitrateSetting = prefs.getString("defaultvideobitratePref",
				"1800");
		defaultAudioBitrateSetting = prefs.getString("defaultaudiobitratePref",
				"192");
		defaultAudioTrack = Integer.parseInt(prefs.getString(
				"defaultaudiotrack2", "-1"));

		comingFromRecordings = prefs.getBoolean("commingFromRecTV", false);
		extras = getIntent().getExtras();
		showId = extras.getString("idshow");
		playMore = extras.getBoolean("playMore", false);
		localFile = extras.getBoolean("local");
		oldTvpTitle = extras.getString("oldTvpTitle");
		oldTvpId = extras.getString("oldTvpId");
		oldTvpStopTime = extras.getLong("oldTvpStopTime");
		oldTvpStartTime = extras.getLong("oldTvpStartTime");
		oldFirstInEPG = extras.getBoolean("oldFirstInEPG");
		userHasSetRecordingOld = extras.getBoolean("UserHasSetARecordingForShowSOld");
		serverAddress = extras.getString("url");

		ProfileDatabase db = ProfileDatabase.getInstance(this);
		DateFormatter.LoginResult login = DateFormatter.login(debug, db,
				serverAddress, false, "error logging in", "success logging in4");

		db.close();
		authToken = login.token;
		index = extras.getInt("index");
		vplayerGeneral = extras.getBoolean("UseVplayerGeneral");
		startImmediately = extras.getBoolean("startImmediately", false);
		startDialog = new ProgressDialog(this);
		if (startImmediately || (prefs.getBoolean("olduseLastAVOptions", false))) {
			startDialog.setMessage("Please wait");
			startDialog.setIndeterminate(true);
			startDialog.setCancelable(false);
			startDialog.setCanceledOnTouchOutside(false);
			startDialog.show();
		}
		trial = extras.getBoolean("istrial");
		liveTV = extras.getBoolean("liveTV");
		newLiveTV = extras.getBoolean("newLiveTV");
		callSign = extras.getString("callsign");
		liveTVBuffer = extras.getBoolean("liveTVBuffer");
		fileName = extras.getString("filename");

		// A name longer than 10 characters ending in index.m3u8 (10 characters) counts as a
		// downloaded playlist whatever the extra says; shorter names rely on the downloaded extra
		// alone.
		if (fileName.length() > 10) {
			String isIndexM3U8 = fileName.substring(fileName.length() - 10);
			if (extras.getBoolean("downloaded") || isIndexM3U8.equals("index.m3u8")) {
				downloaded = true;
			} else {
				downloaded = false;
			}
		} else {
			downloaded = extras.getBoolean("downloaded");
		}

		waitSecondsForServerToStartStream = extras
				.getFloat("waitSecondsForServerToStartStream");

		// Downloaded media skips the server probe and assumes 16:9.
		if (downloaded) {
			aspectRatio = "16:9";
		} else {
			aspectRatio = probeAudioTracks(fileName);
		}
		TextView aspectRatioLabel = (TextView) findViewById(R.id.aspectratio);
		aspectRatioLabel.setText(getResources().getString(R.string.AspectRatio) + " "
				+ aspectRatio + ":");

		// The first entry is the probed ratio, so the spinner starts on it and may list that ratio
		// twice.
		final String[] aspectList = { aspectRatio, "4:3", "16:9", "185:100",
				"235:100", "3:2", "14:9", "16:10", "15:9", "64:27" };
		final Spinner aspectspinner = (Spinner) findViewById(R.id.aspectratiospinner);
		// Application of the Array to the Spinner
		ArrayAdapter<String> aspectspinnerArrayAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, aspectList);
		aspectspinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		aspectspinner.setAdapter(aspectspinnerArrayAdapter);
		aspectspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				aspectRatio = aspectList[position];
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}
		});

		final Spinner audioSpinner = (Spinner) findViewById(R.id.audiospinner);

		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, trackNames);
		spinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		audioSpinner.setAdapter(spinnerArrayAdapter);
		// Selects the track whose index matches the saved default; with duplicate indexes,
		// possible with the live entries, the last match wins, and no match leaves position 0.
		int trackPosition = 0;
		for (String track : trackIndexes) {
			if (track.equals(defaultAudioTrack + "")) {
				audioSpinner.setSelection(trackPosition);
			}
			trackPosition++;
		}
		if (debug)
			Log.i("StreamVideo", "defaultaudiotrack:" + defaultAudioTrack
					+ "selected:" + audioSpinner.getSelectedItemPosition());

		audioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {

				// Keeps the chosen index for this request and saves it as the default; a
				// non-numeric index is stored as -1.
				audioStreamIndex = trackIndexes.get(position);

				SharedPreferences.Editor prefsEditor = prefs.edit();
				try {
					defaultAudioTrack = Integer.parseInt(trackIndexes
							.get(position));
				} catch (NumberFormatException ex) {
					defaultAudioTrack = -1;
				}
				prefsEditor.putString("defaultaudiotrack2",
						defaultAudioTrack + "");
				prefsEditor.commit();

				if (debug)
					Log.i("StreamVideo", "defaultaudiotrack:"
							+ defaultAudioTrack + "selected:"
							+ audioSpinner.getSelectedItemPosition());
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		videoBitrateInput = (EditText) findViewById(R.id.videobitrate);
		audioBitrateInput = (EditText) findViewById(R.id.audiobitrate);

		videoBitrateText = (TextView) findViewById(R.id.videobitratetext);
		audioBitrateText = (TextView) findViewById(R.id.audiobitratetext);

		bitrateText = (TextView) findViewById(R.id.bitratetext);

		// Every edit saves the text as the default and parses it into videoBitrate; an empty field
		// gives 0, and other non-numeric text throws NumberFormatException.
		videoBitrateInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("defaultvideobitratePref",
						videoBitrateInput.getText().toString());

				if (videoBitrateInput.getText().toString().equals("")) {
					videoBitrate = 0;
				} else {
					videoBitrate = Integer.parseInt(videoBitrateInput.getText()
							.toString());
				}
				prefsEditor.commit();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		// Same pattern for the audio field and audioBitrate.
		audioBitrateInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {

				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("defaultaudiobitratePref",
						audioBitrateInput.getText().toString());

				if (audioBitrateInput.getText().toString().equals("")) {
					audioBitrate = 0;
				} else {
					audioBitrate = Integer.parseInt(audioBitrateInput.getText()
							.toString());
				}
				prefsEditor.commit();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
		});

		final TextView durationText = (TextView) findViewById(R.id.LiveTVDurationText);
		final TextView durationText2 = (TextView) findViewById(R.id.LiveTVDurationText2);
		final SeekBar durationSeekBar = (SeekBar) findViewById(R.id.LiveTVDuration);

		// The seek bar shows a percentage of 24 hours: stored minutes times 100 / 1440, so the
		// default 60 gives 4; a user change to 50 shows 12.0 hours and stores 720.
		durationSeekBar.setProgress(Integer.parseInt(prefs.getString("LiveTVDuration",
				"60")) * 100 / (24 * 60));
		durationSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {

				if (fromUser == true) {

					if (debug)
						Log.i("StreamVideo", "onProgressChanged, fromUser="
								+ fromUser + " progress " + progress * 24 * 60
								/ 100);
					durationText.setText((double) 24 * progress / 100 + " hours");
					prefsEditor.putString("LiveTVDuration",
							(int) (1440.0 * progress / 100.0) + "");
					prefsEditor.commit();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

		});

		final CheckBox vplayerCheckBox = (CheckBox) findViewById(R.id.BuiltInVideo);
		CheckBox rewindableCheckBox = (CheckBox) findViewById(R.id.Rewindable);
		final CheckBox vplayerStartFromLastPositionCheckBox = (CheckBox) findViewById(R.id.StartFromLastPosition);
		final CheckBox vplayerSimulateLiveTVCheckBox = (CheckBox) findViewById(R.id.SimulateLiveTV);

		vplayerStartFromLastPositionCheckBox.setChecked(prefs.getBoolean(
				"oldLastPositionChecked", true));
		vplayerSimulateLiveTVCheckBox.setChecked(prefs.getBoolean(
				"oldResumeAtEnd", false));
		rewindableCheckBox.setChecked(prefs
				.getBoolean("oldRewindableChecked", true));
		if (!newLiveTV) {
			rewindableCheckBox.setVisibility(View.GONE);
		}
		vplayerCheckBox.setChecked(prefs.getBoolean("oldVideoChecked", false));

		// Writes the restored checkbox states into the Resume and resumeAtEnd preferences before
		// the branches below override them.
		prefsEditor.putBoolean("resumeAtEnd",
				vplayerSimulateLiveTVCheckBox.isChecked());
		prefsEditor.putBoolean("Resume",
				vplayerStartFromLastPositionCheckBox.isChecked());
		prefsEditor.commit();

		// Live TV always resumes, and resumes at the end, and hides both resume options.
		if (liveTV) {
			vplayerSimulateLiveTVCheckBox.setVisibility(View.GONE);
			vplayerStartFromLastPositionCheckBox.setVisibility(View.GONE);
			prefsEditor.putBoolean("Resume", true);
			prefsEditor.putBoolean("resumeAtEnd", true);
			prefsEditor.commit();
		}
		// The live duration controls are always hidden here, so the seek bar is never shown.
		durationText.setVisibility(View.GONE);
		durationText2.setVisibility(View.GONE);
		durationSeekBar.setVisibility(View.GONE);

		// Recordings played with the internal player offer live simulation, which hides
		// start-from-last-position when set; without the internal player both options are hidden
		// and switched off.
		if (comingFromRecordings) {
			if (vplayerCheckBox.isChecked()) {

				vplayerSimulateLiveTVCheckBox.setVisibility(View.VISIBLE);
				if (vplayerSimulateLiveTVCheckBox.isChecked()) {
					vplayerStartFromLastPositionCheckBox.setVisibility(View.GONE);
				} else {
					vplayerStartFromLastPositionCheckBox.setVisibility(View.VISIBLE);
				}
			} else {

				vplayerSimulateLiveTVCheckBox.setVisibility(View.GONE);
				vplayerStartFromLastPositionCheckBox.setVisibility(View.GONE);
				prefsEditor.putBoolean("Resume", false);
				prefsEditor.putBoolean("resumeAtEnd", false);
			}

		} else {

			vplayerSimulateLiveTVCheckBox.setVisibility(View.GONE);
			prefsEditor.putBoolean("resumeAtEnd", false);
		}
		// Without the BuiltInVideo preference both resume options are hidden, whatever the
		// branches above chose.
		if (!prefs.getBoolean("BuiltInVideo", false)) {
			vplayerSimulateLiveTVCheckBox.setVisibility(View.GONE);
			vplayerStartFromLastPositionCheckBox.setVisibility(View.GONE);
		}

		Button downloadButton = (Button) this
				.findViewById(R.id.Download);

		if (!downloaded && !newLiveTV) {
			downloadButton.setVisibility(View.VISIBLE);
		} else {
			downloadButton.setVisibility(View.GONE);
		}

		downloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dumping segments is enabled only when the first preference flag is set or the
				// package matches; otherwise LiveTV opens with the DownloadOption extra.
				if (prefs.getBoolean("&spr3m$", false)
						|| getPackageName().equals(
								"tv.dyndns.piet5211.rempotatoclientlivetv")) {
					// The dump request runs synchronously through buildRequestAndStart, so
					// streamInfo holds the playlist path before any segment is fetched.
					onlyDump = true;
					requestStream(false, false);

					String foldername = DateFormatter.keepAlphanumeric(
							fileName);

					final String basestreamFolder = Environment
							.getExternalStorageDirectory().toString()
							+ "/Download/" + foldername + "/";
					final String filename = foldername;

					File theDir = new File(basestreamFolder);
					// mkdirs returns false when the folder already exists or cannot be made, and
					// either case is offered as a previous download to resume or restart.
					if (!theDir.mkdirs()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(
								StreamVideo.this);
						builder.setMessage(theDir
								+ " already exists, do you want to resume or restart download?");
						builder.setPositiveButton("Resume (can have AV sync issues)",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Toast.makeText(StreamVideo.this, "when playing a resumed media, cancelling and restarting the video will usually fix the out of AV sync issue.", Toast.LENGTH_LONG).show();

										// Resume starts at the first missing seg-N.ts counting
										// from 0: with seg-0 to seg-9 present it starts at 10, and
										// a gap earlier in the series restarts from that gap.
										int start = 0;
										while (new File(basestreamFolder + "seg-"
												+ start + ".ts").exists()) {
											start++;
										}

										Log.i("StreamVideo", "Resuming at segment"
												+ start);
										startSegmentDownload(start,
												basestreamFolder, filename);

									}
								});

						builder.setNeutralButton("Restart",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// Restart empties the folder but keeps it, then downloads
										// from segment 0.
										deleteDirectory(basestreamFolder, false);
										startSegmentDownload(0, basestreamFolder,
												filename);
									}
								});
						builder.show();
					} else {
						startSegmentDownload(0, basestreamFolder, filename);
					}
				} else {
					Intent intent = new Intent(StreamVideo.this, LiveTV.class);
					intent.putExtra("DownloadOption", true);
					startActivity(intent);
				}

			}
		});

		Button backgroundTranscodeButton = (Button) this
				.findViewById(R.id.BackgroundTranscode);

		// Background transcode controls appear only for server recordings and videos, not for
		// downloads or live TV.
		if (!downloaded && !newLiveTV && !liveTV) {
			backgroundTranscodeButton.setVisibility(View.VISIBLE);
		} else {
			backgroundTranscodeButton.setVisibility(View.GONE);
		}

		backgroundTranscodeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prefs.getBoolean("&spr3m$", false)
						|| getPackageName().equals(
								"tv.dyndns.piet5211.rempotatoclientlivetv")) {
					// Background transcode needs a server whose minor version is 0.333 and
					// revision at least 24, under the rule in checkServerVersion.
					if (checkServerVersion(0.333, 24.0)) {
						startBackgroundTranscode();
					}
				} else {
					Intent intent = new Intent(StreamVideo.this, LiveTV.class);
					intent.putExtra("DownloadOption", true);
					startActivity(intent);
				}

			}
		});

		Button backgroundTranscodeButton2 = (Button) this
				.findViewById(R.id.PlayBackgroundTranscode);

		if (!downloaded && !newLiveTV && !liveTV) {
			backgroundTranscodeButton2.setVisibility(View.VISIBLE);
		} else {
			backgroundTranscodeButton2.setVisibility(View.GONE);
		}

		backgroundTranscodeButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prefs.getBoolean("&spr3m$", false)
						|| getPackageName().equals(
								"tv.dyndns.piet5211.rempotatoclientlivetv")) {
					if (checkServerVersion(0.333, 24.0)) {
						startTranscode(true);
					}
				} else {
					Intent intent = new Intent(StreamVideo.this, LiveTV.class);
					intent.putExtra("DownloadOption", true);
					startActivity(intent);
				}

			}
		});

		Button deleteServerTranscodedButton = (Button) this
				.findViewById(R.id.DeleteServerTranscoded);

		if (!downloaded && !newLiveTV && !liveTV) {
			deleteServerTranscodedButton.setVisibility(View.VISIBLE);
		} else {
			deleteServerTranscodedButton.setVisibility(View.GONE);
		}

		deleteServerTranscodedButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkServerVersion(0.333, 24.0)) {
					if (prefs.getBoolean("&spr3m$", false)
							|| getPackageName().equals(
									"tv.dyndns.piet5211.rempotatoclientlivetv")) {
						// Asks the server to delete its background-transcoded files; the reply is
						// ignored.
						HttpRetriever httpRetriever = new HttpRetriever();
						String url = serverAddress
								+ "/xml/deletebackgroundtranscoded";
						Log.i("StreamVideo", "Deleting: " + url);
						authToken = prefs.getString("token", authToken);
						if (debug)
							Log.i("StreamVideo", "got token");
						httpRetriever.getOrNull(url + "?token=" + authToken);
					} else {
						Intent intent = new Intent(StreamVideo.this,
								LiveTV.class);
						intent.putExtra("DownloadOption", true);
						startActivity(intent);
					}
				}
			}
		});

		Button cancelDownloadButton = (Button) this
				.findViewById(R.id.CancelDownload);

		if (!downloaded && !newLiveTV) {
			cancelDownloadButton.setVisibility(View.VISIBLE);
		} else {
			cancelDownloadButton.setVisibility(View.GONE);
		}
		cancelDownloadButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (prefs.getBoolean("&spr3m$", false)
						|| getPackageName().equals(
								"tv.dyndns.piet5211.rempotatoclientlivetv")) {
					confirmForceCancel();
				}
			}
		});

		vplayerCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton buttonView,
							final boolean isChecked) {
						// Checking the internal player shows live simulation only for recordings
						// and shows start-from-last-position unless live simulation is set;
						// unchecking hides both.
						if (isChecked) {
							if (vplayerSimulateLiveTVCheckBox.isChecked()) {
								vplayerStartFromLastPositionCheckBox
										.setVisibility(View.GONE);
								prefsEditor.putBoolean("Resume", true);
							} else {
								vplayerStartFromLastPositionCheckBox
										.setVisibility(View.VISIBLE);
							}
							if (comingFromRecordings) {
								vplayerSimulateLiveTVCheckBox
										.setVisibility(View.VISIBLE);
							} else {
								vplayerSimulateLiveTVCheckBox
										.setVisibility(View.GONE);
								prefsEditor.putBoolean("resumeAtEnd", false);
							}
						} else {
							vplayerSimulateLiveTVCheckBox.setVisibility(View.GONE);
							vplayerStartFromLastPositionCheckBox
									.setVisibility(View.GONE);
						}
						SharedPreferences.Editor editor = prefs.edit();
						editor.putBoolean("oldVideoChecked", isChecked);
						editor.putBoolean("BuiltInVideo", isChecked);
						editor.commit();
					}
				});

		vplayerSimulateLiveTVCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton buttonView,
							final boolean isChecked) {
						SharedPreferences.Editor prefsEditor = prefs.edit();
						prefsEditor.putBoolean("resumeAtEnd", isChecked);
						prefsEditor.putBoolean("oldResumeAtEnd", isChecked);
						prefsEditor.commit();
						if (isChecked) {
							vplayerStartFromLastPositionCheckBox
									.setVisibility(View.GONE);
							// The outer prefsEditor is used here, so Resume is only written when
							// that editor is next committed.
							StreamVideo.this.prefsEditor.putBoolean("Resume", true);
						} else {
							vplayerStartFromLastPositionCheckBox
									.setVisibility(View.VISIBLE);
						}

					}

				});

		rewindableCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton buttonView,
							final boolean isChecked) {
						if (!isChecked) {
							// Turning rewind off needs revision 44 of minor version 0.333; an
							// older server only gets a warning and the choice is still saved.
							boolean check1 = checkServerVersion(0.333, 44.0);

							if (!check1) {

								AlertDialog.Builder builder = new AlertDialog.Builder(
										StreamVideo.this);
								builder.setMessage("You need at least Remote Potato server 2.333.44 for this to work");
								builder.setPositiveButton(
										getResources().getString(R.string.Ok),
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int id) {

											}
										});
								builder.show();
							}
						}

						SharedPreferences.Editor prefsEditor = prefs.edit();
						prefsEditor.putBoolean("oldRewindableChecked",
								isChecked);
						prefsEditor.commit();

					}
				});

		vplayerStartFromLastPositionCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					@Override
					public void onCheckedChanged(final CompoundButton buttonView,
							final boolean isChecked) {
						SharedPreferences.Editor prefsEditor = prefs.edit();
						prefsEditor.putBoolean("oldLastPositionChecked",
								isChecked);
						prefsEditor.putBoolean("Resume", isChecked);
						prefsEditor.commit();
					}
				});

		// Setting the text fires the watchers above, so videoBitrate and audioBitrate start from
		// the saved defaults.
		quality = savedQuality;
		videoBitrateInput.setText(defaultVideoBitrateSetting);
		audioBitrateInput.setText(defaultAudioBitrateSetting);

		updateQualityControls();

		qualitySpinner = (Spinner) findViewById(R.id.qualityspinner);

		// With custom rates the list has 9 entries so quality codes 8 and 9 become selectable;
		// otherwise it has 7.
		if (this.prefs.getBoolean("UseCustomRates", false)) {
			qualityNames = new String[9];

			qualityNames[7] = getResources().getString(
					R.string.Superquality);
			qualityNames[8] = getResources().getString(
					R.string.Customquality);
		} else {
			qualityNames = new String[7];
		}

		qualityNames[0] = getResources().getString(
				R.string.Lowestquality);
		qualityNames[1] = getResources().getString(
				R.string.Lowquality);
		qualityNames[2] = getResources().getString(
				R.string.Normalquality);
		qualityNames[3] = getResources().getString(
				R.string.Highquality);
		qualityNames[4] = getResources().getString(
				R.string.Highestquality);

		qualityNames[5] = getResources().getString(R.string.HD720);
		qualityNames[6] = getResources().getString(R.string.HD1080);

		// Application of the Array to the Spinner
		ArrayAdapter<String> qualityspinnerArrayAdapter = new ArrayAdapter<String>(
				this, android.R.layout.simple_spinner_item, qualityNames);
		qualityspinnerArrayAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		qualitySpinner.setAdapter(qualityspinnerArrayAdapter);

		// Spinner positions are quality codes minus one, so a saved "5" selects position 4.
		int selectQuality = Integer.parseInt(savedQuality) - 1;
		qualitySpinner.setSelection(selectQuality);

		qualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parentView,
					View selectedItemView, int position, long id) {
				// Quality becomes position plus one; for custom quality 9 the bitrates are re-read
				// from the fields so a switch picks up text typed earlier.
				quality = "" + (position + 1);
				SharedPreferences.Editor prefsEditor = prefs.edit();
				prefsEditor.putString("qualityPref", quality);
				savedQuality = quality;

				if (quality.equals("9")) {
					if (audioBitrateInput.getText().toString().equals("")) {
						audioBitrate = 0;
					} else {
						audioBitrate = Integer.parseInt(audioBitrateInput
								.getText().toString());
					}

					if (videoBitrateInput.getText().toString().equals("")) {
						videoBitrate = 0;
					} else {
						videoBitrate = Integer.parseInt(videoBitrateInput
								.getText().toString());
					}

				}
				prefsEditor.commit();

				updateQualityControls();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parentView) {
			}

		});

		CheckBox vplayerPlayNextVobCheckBox = (CheckBox) findViewById(R.id.playnextvob);
		vplayerPlayNextVobCheckBox.setVisibility(View.GONE);
		// The listener is already attached, so unchecking here also stores false for
		// oldVideoChecked and BuiltInVideo when the box was checked.
		vplayerCheckBox.setChecked(false);
		vplayerCheckBox.setVisibility(View.GONE);

		selectButton = (Button) this.findViewById(R.id.selected);
		if (liveTV) {
			selectButton.setText(R.string.RestartFromBeginning);
		} else if (localFile) {
			selectButton.setText(R.string.PlayVideo);
		}
		selectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The two play buttons differ only in use3d, which playVideo reads to pick the 3D
				// player route.
				use3d = false;
				showInterstitialAd();
				boolean castInProgress = castManager.isConnected();

				if (castInProgress && !newLiveTV) {
					new StartPlaybackTask(0).execute();
				} else {
					new StartPlaybackTask(0).execute();
				}
			}
		});

		Button selected3d = (Button) this.findViewById(R.id.selected3d);

		selected3d.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				use3d = true;
				showInterstitialAd();
				boolean castInProgress = castManager.isConnected();

				if (castInProgress && !newLiveTV) {
					new StartPlaybackTask(0).execute();
				} else {
					new StartPlaybackTask(0).execute();
				}
			}
		});

		Button deleteButton = (Button) this
				.findViewById(R.id.Delete);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String name;

				// Derives the folder by dropping the trailing 10 characters (the length of
				// index.m3u8) and keeping alphanumerics, then deletes the whole folder after
				// confirmation.
				if (fileName.length() > 10) {
					name = DateFormatter.keepAlphanumeric(fileName.substring(0,
							fileName.length() - 10));
				} else {
					name = fileName;
				}

				final String basestreamFolder = Environment
						.getExternalStorageDirectory().toString()
						+ "/Download/" + name + "/";

				AlertDialog.Builder builder = new AlertDialog.Builder(
						StreamVideo.this);
				builder.setMessage(getString(R.string.Areyousure) + " that you want to delete "
						+ basestreamFolder);
				builder.setPositiveButton(
						getResources().getString(R.string.Yes),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

								deleteDirectory(basestreamFolder, true);
							}
						});
				builder.setNegativeButton(
						getResources().getString(R.string.No),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						});

				builder.show();
			}
		});
		if (localFile) {
			deleteButton.setVisibility(View.VISIBLE);
		} else {
			deleteButton.setVisibility(View.GONE);
		}

		// Runs last so an auto-start sees every control and field restored.
		startAsyncPlayback();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(
				R.menu.streamvideo,
				menu);

		// With the cast beta flag the library's route button is added; otherwise a disabled route
		// icon matching the theme opens InApps.
		if (this.prefs.getBoolean(" Betaa1dVoorCast   ", false)) {
			castManager
					.addMediaRouterButton(menu,
							R.id.media_route_menu_item);
		} else {
			MenuItem item = menu.add(Menu.NONE,
					R.menu.streamvideo, Menu.NONE,
					"");
			{
				if (prefs.getBoolean("UsePaleTheme", false)) {
					item.setIcon(R.drawable.ic_media_route_disabled_holo_light);
				} else {
					item.setIcon(R.drawable.ic_media_route_disabled_holo_dark);
				}
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						Intent intent = new Intent(StreamVideo.this,
								InApps.class);

						startActivity(intent);
						return true;
					}

				});
			}
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Interrupts every worker so their isInterrupted checks skip posting to the destroyed
		// activity; a blocking network read is not cut short by an interrupt.
		if (serverThread != null) {
			serverThread.interrupt();
		}

		if (transcodeThread != null) {
			transcodeThread.interrupt();
		}
		if (downloadSegmentsThread != null) {
			downloadSegmentsThread.interrupt();
		}
		if (removeThread != null) {
			removeThread.interrupt();
		}
		if (cancelDownloadThread != null) {
			cancelDownloadThread.interrupt();
		}
		if (unusedThread != null) {
			unusedThread.interrupt();
		}
		castManager
				.removeMiniController(miniController);

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with onResume: the wake lock is released and the cast UI counter decremented here,
		// and both are taken back there.
		wakeLock.release();
		castManager
				.decrementUiCounter();

	}

	@Override
	public void onRestart() {
		super.onRestart();
		if (debug)
			Log.i("StreamVideo", "videofinished=TRUE 1");
		videoFinished = true;
	}

	@Override
	public void onResume() {
		super.onResume();

		if (debug)
			Log.i("StreamVideo", "videofinished=TRUE 2");
		videoFinished = true;

		wakeLock.acquire();
		// The cast manager is fetched again so the counter is incremented on the current instance.
		castManager = RemPotatoClient.getCastManager(this);
		castManager
				.incrementUiCounter();

	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
	}

	@Override
	public void onStop() {
		super.onStop();
		// videoFinished is cleared when the activity leaves the screen and set again in onRestart
		// and onResume.
		videoFinished = false;
	}
}
