/*
 * Exercises the video screen, StreamVideo, against the harness media server: streaming with the
 * chosen audio, aspect and quality options, the HD warning, an external player and a cast device,
 * the purchase screen, downloads with resume and restart, the app's own cast server, background
 * transcodes, retrying and cancelling downloads. Most tests open StreamVideo with the extras the
 * details screen passes and press its buttons. They then read back what the server and the app
 * did: the player intent the screen started, the XML the app saved in the "xml" preference, the
 * server's streams map, or files under the external storage folder. Several tests build on
 * RecordedTvTest.connected() so that the app already holds a server connection.
 */
package tv.dyndns.piet5211.rempotatoclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;
import android.content.DialogInterface;
import com.google.sample.castcompanionlibrary.cast.VideoCastManager;
import org.robolectric.shadows.ShadowAlertDialog;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import tv.dyndns.piet5211.rempotatoclient.util.DateFormatter;

import server.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
	/**
	 * The recording most tests stream or download; its name also gives the download folder's name,
	 * through DateFormatter.keepAlphanumeric.
	 */
	static final String NEWS = "C:\\Recorded TV\\Evening News_TV One_2024_03_01.wtv";

	/**
	 * Returns the text between the first open and close tags of the element in the saved request
	 * XML. For "<Quality>3</Quality>" and "Quality", the start is the index of "<Quality>" plus 7
	 * + 2, which lands just past the '>', and the text returned is "3". If the element is missing,
	 * the end index is -1 and substring throws.
	 */
	static String xmlSent(String element) {
		String xml = AppHarness.prefs().getString("xml", "");
		return xml.substring(xml.indexOf("<" + element + ">") + element.length() + 2, xml.indexOf("</" + element + ">"));
	}

	/** StreamVideo with the extras the recorded-TV details screen hands it (a library row for a download). */
	static StreamVideo openVideo(String file, boolean local) {
		// The file name is used as the show id, the file name and the title alike, and the server
		// URL comes from the harness server.
		Intent i = new Intent(RuntimeEnvironment.getApplication(), StreamVideo.class).putExtra("liveTV", false)
				.putExtra("local", local).putExtra("idshow", file).putExtra("url", AppHarness.server().getUrl())
				.putExtra("filename", file).putExtra("title", file);
		return Robolectric.buildActivity(StreamVideo.class, i).setup().get();
	}

	/** Presses Play and returns the player intent StreamVideo starts. */
	/** Forgets what earlier screens started. */
	static void drain(android.app.Activity a) {
		// Reads and discards every recorded start, so a later peek sees only starts caused after
		// this call.
		while (shadowOf(a).getNextStartedActivityForResult() != null)
			;
	}

	/**
	 * Any button name other than "background" presses the normal Play button.
	 */
	static Intent play(StreamVideo video, String button) {
		drain(video);
		video.findViewById(button.equals("background") ? R.id.PlayBackgroundTranscode : R.id.selected).performClick();
		// The player is started later, so the wait peeks without taking the start, and the
		// following line takes it.
		AppHarness.waitFor("player", () -> shadowOf(video).peekNextStartedActivityForResult() != null);
		return shadowOf(video).getNextStartedActivityForResult().intent;
	}

	@Test
	public void watchingARecordingStreamsItToThePlayerWithTheChosenOptions() {
		Intent intent = RecordedTvTest.openRecordedTv();
		TVProgrammeRecordedList list = Robolectric.buildActivity(TVProgrammeRecordedList.class, intent).setup().get();
		ListView rows = (ListView) list.findViewById(android.R.id.list);
		AppHarness.waitFor("recordings", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 4);
		RecordedProgramDetails details = RecordedTvTest.openFirstDetails(list, rows);
		details.findViewById(R.id.Button_watch_show).performClick();
		StreamVideo video = Robolectric.buildActivity(StreamVideo.class, shadowOf(details).getNextStartedActivity()).setup().get();

		Spinner audio = (Spinner) video.findViewById(R.id.audiospinner);
		assertEquals(3, audio.getCount());
		assertEquals("ac3, 6 channels, eng", audio.getItemAtPosition(1));
		assertEquals("mp2, stereo, deu", audio.getItemAtPosition(2));
		assertTrue(((TextView) video.findViewById(R.id.aspectratio)).getText().toString().contains("16:9"));
		Spinner quality = (Spinner) video.findViewById(R.id.qualityspinner);
		assertEquals(7, quality.getCount());
		audio.setSelection(2);
		((Spinner) video.findViewById(R.id.aspectratiospinner)).setSelection(1);
		quality.setSelection(2);
		// Running the main looper's pending work lets the spinners' selection callbacks run before
		// Play is pressed, so the request uses the new choices.
		shadowOf(android.os.Looper.getMainLooper()).idle();

		Intent player = play(video, "");
		assertEquals(Intent.ACTION_VIEW, player.getAction());
		assertEquals("video/*", player.getType());
		String url = player.getDataString();
		assertTrue(url, url.startsWith(AppHarness.server().getUrl() + "/httplivestream/") && url.endsWith("/index.m3u8"));
		MediaServer.Stream stream = AppHarness.server().streams.get(url.split("/")[4]);
		assertEquals("C:\\Recorded TV\\Cooking Club_Arts Two_2024_03_04.wtv", stream.inputFile);
		// The selections made above come back in the request: audio position 2 is sent as index
		// "2", aspect position 1 as "4:3" and quality position 2 as "3".
		assertEquals("2", xmlSent("UseAudioStreamIndex"));
		assertEquals("4:3", xmlSent("AspectRatio"));
		assertEquals("3", xmlSent("Quality"));
	}

	@Test
	public void hdWarningPlayerFromSettingsAndTheCastDevice() {
		RecordedTvTest.connected();
		// The expected player class below is the PackageName2 value and the ClassName2 value
		// joined by a dot.
		AppHarness.prefs().edit().putString("qualityPref", "6").putBoolean("UseVLCInternal", true).putBoolean("UseFixedMediaPlayer", true)
				.putString("PackageName2", "org.videolan.vlc").putString("ClassName2", "gui.video.VideoPlayerActivity").commit();
		StreamVideo video = openVideo(NEWS, false);
		// Drained first, so the start taken after the warning is the player and not an earlier
		// start.
		drain(video);
		video.findViewById(R.id.selected).performClick();
		AppHarness.waitFor("HD warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith("IF you don't"));
		AppHarness.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE); // highest acceptable
		AppHarness.waitFor("player", () -> shadowOf(video).peekNextStartedActivityForResult() != null);
		Intent player = shadowOf(video).getNextStartedActivityForResult().intent;
		assertEquals("org.videolan.vlc.gui.video.VideoPlayerActivity", player.getComponent().getClassName());
		assertTrue(player.getDataString().endsWith("/index.m3u8"));
		// The quality preference is "6", and the negative choice on the HD warning sends "5".
		assertEquals("5", xmlSent("Quality"));

		AppHarness.prefs().edit().putBoolean(" Betaa1dVoorCast   ", true).commit();
		StreamVideo cast = openVideo(NEWS, false);
		RoboMenu menu = new RoboMenu(cast);
		cast.onCreateOptionsMenu(menu);
		((org.robolectric.fakes.RoboMenuItem) menu.findItem(R.id.media_route_menu_item)).click();
		VideoCastManager device = RemPotatoClient.getCastManager(cast);
		try {
			assertTrue(device.isConnected());
			cast.findViewById(R.id.selected).performClick();
			// The cast manager's private "media" field is read by reflection; it is set once the
			// screen hands the stream to the device.
			AppHarness.waitFor("cast", () -> ReflectionHelpers.getField(device, "media") != null);
			String url = ReflectionHelpers.getField(ReflectionHelpers.getField(device, "media"), "contentId");
			assertTrue(url, url.startsWith(AppHarness.server().getUrl() + "/httplivestream/"));
			assertEquals(null, shadowOf(cast).getNextStartedActivityForResult()); // no player on the phone
			assertEquals(View.VISIBLE, cast.findViewById(R.id.miniController1).getVisibility());
		} finally {
			// Reset in finally, so a failed assertion still leaves the manager disconnected with
			// no media for later use.
			ReflectionHelpers.setField(device, "connected", false);
			ReflectionHelpers.setField(device, "media", null);
		}
	}

	/**
	 * True only if some dialog has been shown and its message starts with the given text; the
	 * message is turned into text with String.valueOf, so a null message does not throw.
	 */
	static boolean latestDialogSays(String text) {
		return ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(text);
	}

	@Test
	public void downloadsAndServerTranscodesOpenTheLiveTvPurchaseWhenUnpaid() {
		RecordedTvTest.connected();
		StreamVideo video = openVideo(NEWS, false);
		int streams = AppHarness.server().streams.size();
		// Each of the four buttons must start LiveTV; starts left from the previous click are
		// drained first, so the check sees only this button's start.
		for (int button : new int[] { R.id.Download, R.id.BackgroundTranscode, R.id.PlayBackgroundTranscode, R.id.DeleteServerTranscoded }) {
			while (shadowOf(video).getNextStartedActivity() != null)
				;
			video.findViewById(button).performClick();
			assertEquals(LiveTV.class.getName(), shadowOf(video).getNextStartedActivity().getComponent().getClassName());
		}
		// No stream was requested and no Download folder was made, so none of the buttons reached
		// the server or the disk.
		assertEquals(streams, AppHarness.server().streams.size());
		assertFalse(new File(Environment.getExternalStorageDirectory(), "Download").exists());
	}

	@Test
	public void downloadResumeRestartServeToTheCastDeviceThenPlayAndDeleteFromTheLocalLibrary() throws Exception {
		RemPotatoClient main = RecordedTvTest.connected();
		main.findViewById(R.id.ButtonVideoLibrary).performClick(); // the video screens' settings
		// Committed before openVideo builds the screen; the test with four buttons above leaves
		// this key unset.
		AppHarness.prefs().edit().putBoolean("&spr3m$", true).commit();
		StreamVideo video = openVideo(NEWS, false);
		video.findViewById(R.id.Download).performClick();
		AppHarness.waitFor("download", () -> latestDialogSays(video.getString(R.string.DownloadFinished)));
		// The download folder is named after the recording's path with keepAlphanumeric applied.
		File folder = new File(Environment.getExternalStorageDirectory(), "Download/" + DateFormatter.keepAlphanumeric(NEWS));
		MediaServer.Stream stream = null;
		for (MediaServer.Stream s : AppHarness.server().streams.values())
			if (s.inputFile.equals(NEWS) && !s.live)
				stream = s;
		// The last non-live stream for NEWS is the one the download used; the folder holds one
		// file per segment plus the playlist.
		assertEquals(stream.segments.size() + 1, folder.list().length);
		assertArrayEquals(stream.segments.get(2), Files.readAllBytes(new File(folder, "seg-2.ts").toPath()));
		// what a cast device asks the app's own server for
		String jetty = "http://127.0.0.1:3334" + folder.getAbsolutePath();
		// The playlist and the segments served over HTTP must match the files on disk byte for
		// byte.
		assertArrayEquals(Files.readAllBytes(new File(folder, "index.m3u8").toPath()), new URL(jetty + "/index.m3u8").openStream().readAllBytes());
		assertArrayEquals(stream.segments.get(1), new URL(jetty + "/seg-1.ts").openStream().readAllBytes());

		// Removing two segments leaves the download unfinished, so the next Download asks whether
		// to resume or restart.
		new File(folder, "seg-2.ts").delete();
		new File(folder, "seg-3.ts").delete();
		video.findViewById(R.id.Download).performClick();
		assertTrue(latestDialogSays(folder.toString() + " already exists"));
		AppHarness.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE); // resume
		AppHarness.waitFor("resumed", () -> latestDialogSays(video.getString(R.string.DownloadFinished)));
		assertTrue(new File(folder, "seg-2.ts").exists());
		// An extra file that a resume would keep; it must be gone after a restart, which rebuilds
		// the folder.
		File stale = new File(folder, "seg-99.ts");
		stale.createNewFile();
		video.findViewById(R.id.Download).performClick();
		AppHarness.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL); // restart
		AppHarness.waitFor("restarted", () -> latestDialogSays(video.getString(R.string.DownloadFinished)));
		assertFalse(stale.exists());
		// After the restart the folder again holds exactly the segments plus the playlist.
		assertEquals(stream.segments.size() + 1, folder.list().length);

		VideoLocalLibrary library = Robolectric.buildActivity(VideoLocalLibrary.class,
				new Intent(main, VideoLocalLibrary.class).putExtra("directory", "Locally downloaded files")).setup().get();
		ListView rows = (ListView) library.findViewById(android.R.id.list);
		// The library lists three rows here, and the download is expected as the third one, at
		// index 2.
		AppHarness.waitFor("downloads", () -> rows.getAdapter() != null && rows.getAdapter().getCount() == 3);
		String entry = folder.getName() + "/index.m3u8";
		assertEquals(entry, ((tv.dyndns.piet5211.rempotatoclient.parsers.FileItem) rows.getAdapter().getItem(2)).name);
		// Building the row's view and clicking it starts StreamVideo for the local copy, which is
		// then built from that intent.
		rows.getAdapter().getView(2, null, rows).performClick();
		StreamVideo local = Robolectric.buildActivity(StreamVideo.class, shadowOf(library).getNextStartedActivity()).setup().get();
		Intent player = play(local, "");
		// The player must get the local playlist file, not a server URL.
		assertEquals(Uri.fromFile(new File(folder, "index.m3u8")).getPath(), player.getData().getPath());
		assertEquals(View.VISIBLE, local.findViewById(R.id.Delete).getVisibility());
		local.findViewById(R.id.Delete).performClick();
		AppHarness.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// Delete asks first; after Positive the folder is removed later, so the test waits for it.
		AppHarness.waitFor("deleted", () -> !folder.exists());
	}

	@Test
	public void theCastServerHandsOutAndRewritesOnlyPlaylistsInTheDownloadFolder() throws Exception {
		RecordedTvTest.connected(); // the main screen starts the server the cast device reads from
		// A playlist outside the Download folder, used to check that the cast server neither
		// serves it nor rewrites it.
		File saved = new File(Environment.getExternalStorageDirectory(), "Music/saved.m3u8");
		saved.getParentFile().mkdirs();
		Files.writeString(saved.toPath(), "#EXTM3U\n#EXT-X-START:0\n");
		String jetty = "http://127.0.0.1:3334";
		// The response must not contain the playlist's header line, so its content was not handed
		// out.
		assertFalse(new String(new URL(jetty + saved.getAbsolutePath()).openStream().readAllBytes()).contains("#EXTM3U"));
		// A start-segment request is sent for the same file, and the file's content must be left
		// as written.
		new URL(jetty + "/xml/setstartsegment=5*" + saved.getAbsolutePath()).openStream().readAllBytes();
		assertEquals("#EXTM3U\n#EXT-X-START:0\n", Files.readString(saved.toPath()));
	}

	@Test
	public void backgroundTranscodePlayItThenDeleteTheServerTranscodes() {
		String nature = "C:\\Recorded TV\\Nature Watch_Arts Two_2024_03_02.wtv";
		RecordedTvTest.connected();
		AppHarness.prefs().edit().putBoolean("&spr3m$", true).commit();
		StreamVideo video = openVideo(nature, false);
		video.findViewById(R.id.PlayBackgroundTranscode).performClick(); // nothing transcoded yet
		// Before any background transcode exists, Play of a background transcode only shows the
		// "not finished" message.
		assertTrue(latestDialogSays(video.getString(R.string.RemoteTranscodingNotFinished)));

		video.findViewById(R.id.BackgroundTranscode).performClick();
		assertTrue(latestDialogSays(video.getString(R.string.BackgroundTranscodeStarted)));
		// The wait ends once the server marks a stream for this recording as transcoded in the
		// background.
		AppHarness.waitFor("transcoded", () -> AppHarness.server().streams.values().stream()
				.anyMatch(s -> s.inputFile.equals(nature) && s.transcodedInBackground));
		Intent player = play(video, "background");
		// Playing a finished background transcode uses the playtranscoded playlist, not
		// index.m3u8.
		assertTrue(player.getDataString(), player.getDataString().endsWith("/index.playtranscoded.m3u8"));

		video.findViewById(R.id.DeleteServerTranscoded).performClick();
		// Delete removes every background transcode from the server, not just the one for this
		// recording.
		assertFalse(AppHarness.server().streams.values().stream().anyMatch(s -> s.transcodedInBackground));
	}

	@Test
	public void okOnTheTryAgainQuestionRequestsTheStreamAgain() {
		RecordedTvTest.connected();
		StreamVideo video = openVideo(NEWS, false);
		// While the recording is marked deleted, the server fails the first stream request, which
		// leads to the try-again dialog.
		AppHarness.server().deletedFiles.add(NEWS); // the first request fails
		drain(video);
		video.findViewById(R.id.selected).performClick();
		// The dialog text is the tryConnectAgain string followed by "-2".
		AppHarness.waitFor("try again", () -> latestDialogSays(video.getString(R.string.tryConnectAgain) + "-2"));
		// The mark is removed before Neutral is pressed, so the repeated request succeeds and
		// starts the player.
		AppHarness.server().deletedFiles.remove(NEWS);
		AppHarness.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEUTRAL);
		AppHarness.waitFor("player", () -> shadowOf(video).peekNextStartedActivityForResult() != null);
		String url = shadowOf(video).getNextStartedActivityForResult().intent.getDataString();
		assertTrue(url, url.endsWith("/index.m3u8"));
	}

	@Test
	public void cancelDownloadsClosesItselfOrClearsPendingDownloads() {
		RecordedTvTest.connected();
		AppHarness.prefs().edit().putBoolean("&spr3m$", true).commit();
		StreamVideo video = openVideo(NEWS, false);
		video.findViewById(R.id.CancelDownload).performClick();
		android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(latestDialogSays("Force cancel ALL downloads"));
		// Advancing the main looper by two seconds lets the dialog close itself, with no button
		// pressed.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertFalse(ask.isShowing()); // "No" is chosen after 2 seconds

		DownloadManager downloads = (DownloadManager) video.getSystemService(Context.DOWNLOAD_SERVICE);
		// A pending download is queued so that the forced cancel has something to clear.
		downloads.enqueue(new DownloadManager.Request(Uri.parse(AppHarness.server().getUrl() + "/ping")));
		video.findViewById(R.id.CancelDownload).performClick();
		AppHarness.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		// The wait ends once the download manager holds no downloads at all.
		AppHarness.waitFor("cleared", () -> downloads.query(new DownloadManager.Query()).getCount() == 0);
	}
}
