/*
 * Robolectric tests drive the Live TV flow against the harness's stub MediaServer. openLiveTv
 * connects the main screen, clicks the first channel in the channel list and builds the LiveTV
 * activity it starts. schedule and started press through the scheduling dialogs and capture the
 * StreamVideo intent, and liveRecording finds the recording made under the LIVE title. openLiveTv
 * has to run first in each test because it clears the server's recordings and sets the shared
 * static main. Tests snapshot the server's counters before an action and compare them afterwards.
 */
package tv.dyndns.piet5211.rempotatoclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import server.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
	/**
	 * Title the client gives the recording it schedules for live TV; liveRecording and the
	 * filename assertion both match on it.
	 */
	static final String LIVE = "RMCLiveTVUnknownAndroid";

	/** Main screen, Live TV button, the first channel (TV One): the LiveTV screen. */
	static RemPotatoClient main;

	/**
	 * When paid is true, the boolean preference is written after the channel click but before
	 * LiveTV is built from the started intent, so LiveTV's setup already sees it.
	 */
	static LiveTV openLiveTv(boolean paid) {
		// The recordings the server schedules at start can take both tuners within the next hour at some times of day;
		// these tests make the conflicts they need themselves.
		AppHarness.server().recordings.clear();
		// Kept in the static field so the conflict test can later cancel live TV from the main
		// screen's menu.
		main = RecordedTvTest.connected();
		TVServiceList channels = Robolectric.buildActivity(TVServiceList.class, AppHarness.fromMain(main, R.id.livetv)).setup().get();
		ListView list = (ListView) channels.findViewById(R.id.list);
		// The channel list fills in asynchronously, so clicking position 0 before the adapter has
		// items would have nothing to click.
		AppHarness.waitFor("channels", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		if (paid)
			AppHarness.prefs().edit().putBoolean("&spr3m$", true).commit();
		LiveTV live = Robolectric.buildActivity(LiveTV.class, shadowOf(channels).getNextStartedActivity()).setup().get();
		// Setup shows a login dialog; waiting until it closes means the server has answered before
		// a test presses anything.
		AppHarness.waitFor("login", () -> !ShadowAlertDialog.getLatestDialog().isShowing());
		return live;
	}

	/** Presses OK and the explanation's OK: the StreamVideo intent LiveTV starts, once scheduled. */
	static Intent schedule(LiveTV live) {
		StreamingTest.drain(live);
		live.findViewById(R.id.Ok).performClick();
		AppHarness.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		return started(live);
	}

	static Intent started(LiveTV live) {
		// Scheduling finishes off the main thread, so this polls with peek, which leaves the
		// intent queued, and only then takes it with get.
		AppHarness.waitFor("stream started", () -> shadowOf(live).peekNextStartedActivityForResult() != null);
		return shadowOf(live).getNextStartedActivityForResult().intent;
	}

	/**
	 * Returns the first recording titled LIVE, or null when there is none.
	 */
	static MediaServer.Recording liveRecording() {
		for (MediaServer.Recording r : AppHarness.server().recordings)
			if (r.title.equals(LIVE))
				return r;
		return null;
	}

	@Test
	public void liveTvIsTheLiveTvPurchaseScreenWhenUnpaid() {
		LiveTV live = openLiveTv(false);
		// Unpaid, the purchase view shows and the llayout controls are hidden.
		assertEquals(View.VISIBLE, live.findViewById(R.id.LiveTVpurchase).getVisibility());
		assertEquals(View.GONE, live.findViewById(R.id.llayout).getVisibility());
	}

	@Test
	public void liveTvIsScheduledStreamedAndCancelledAfterwards() {
		LiveTV live = openLiveTv(true);
		assertEquals(View.VISIBLE, live.findViewById(R.id.llayout).getVisibility());
		Intent intent = schedule(live);
		String file = intent.getStringExtra("filename");
		// The file name starts with the Recorded TV folder, the LIVE title and the first channel's
		// name, e.g. C:\Recorded TV\RMCLiveTVUnknownAndroid_TV One_...
		assertTrue(file, file.startsWith("C:\\Recorded TV\\" + LIVE + "_TV One_"));
		MediaServer.Recording recording = liveRecording();

		StreamVideo video = Robolectric.buildActivity(StreamVideo.class, intent).setup().get();
		Intent player = StreamingTest.play(video, "");
		assertTrue(player.getDataString(), player.getDataString().endsWith("/livetv.m3u8"));
		assertEquals(player.getDataString().split("/")[4], recording.streamId);

		int stops = AppHarness.server().liveTvStops;
		// The stop is counted as soon as the cancelled result comes back, while the cancel and
		// file delete happen later and are polled.
		shadowOf(live).receiveResult(intent, Activity.RESULT_CANCELED, null); // back from the stream
		assertEquals(stops + 1, AppHarness.server().liveTvStops);
		AppHarness.waitFor("cancelled", () -> AppHarness.server().cancelledRecordings.contains(recording.id));
		AppHarness.waitFor("deleted", () -> AppHarness.server().deletedFiles.contains(file));
	}

	@Test
	public void olderModeKeepsTheStoredWaitWhenScheduled() {
		AppHarness.prefs().edit().putBoolean("isNewLiveTV", false).commit();
		schedule(openLiveTv(true));
		// With isNewLiveTV false, scheduling must leave LiveWaitTime at "60".
		assertEquals("60", AppHarness.prefs().getString("LiveWaitTime", null));
	}

	@Test
	public void cleanupStopsLiveTvWithoutTheMainThreadWaitingForTheServer() {
		LiveTV live = openLiveTv(true);
		int stops = AppHarness.server().liveTvStops;
		// Emptied so that an empty list after cleanup shows the main thread opened no server
		// connection for the stop.
		AppHarness.mainThreadConnects.clear();
		live.onOptionsItemSelected(new RoboMenuItem(R.id.cleanuplivetv));
		AppHarness.waitFor("stopped", () -> AppHarness.server().liveTvStops == stops + 1);
		assertEquals(List.of(), AppHarness.mainThreadConnects);
	}

	/**
	 * Adds a one-time recording that started a minute ago and lasts five hours: stop = start +
	 * 18,000,000 ms, so it holds a tuner throughout the test.
	 */
	static MediaServer.Recording busy(String id, String serviceId) {
		MediaServer.Recording r = new MediaServer.Recording();
		r.id = r.requestId = r.programmeId = id;
		r.requestType = "OneTime";
		r.title = "Film " + id;
		r.serviceId = serviceId;
		r.start = System.currentTimeMillis() - 60000;
		r.stop = r.start + 5 * 3600000;
		AppHarness.server().recordings.add(r);
		return r;
	}

	/** The next dialog after the given one, past any progress dialog shown while the server answers. */
	static AlertDialog after(AlertDialog previous) {
		// previous is compared by identity; ProgressDialog is an AlertDialog subclass, so without
		// the instanceof check a progress dialog would be returned.
		AppHarness.waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != previous
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void conflictsAreSettledThroughTheDialogThenCancelLiveTvFromTheMainMenu() {
		LiveTV live = openLiveTv(true);
		MediaServer.Recording film = busy("c1", "1002"); // with c2 both tuners are busy
		busy("c2", "1003");
		StreamingTest.drain(live);
		live.findViewById(R.id.Ok).performClick();
		AlertDialog explained = ShadowAlertDialog.getLatestAlertDialog();
		AppHarness.press(explained, DialogInterface.BUTTON_POSITIVE);
		// The dialogs come in this order: explanation, the cancel question, information, then the
		// chooser listing the clashing recordings.
		AlertDialog question = after(explained);
		assertEquals(live.getString(R.string.wanttobeabletocancel), shadowOf(question).getMessage().toString());
		AppHarness.press(question, DialogInterface.BUTTON_POSITIVE);
		AlertDialog info = after(question);
		AppHarness.press(info, DialogInterface.BUTTON_POSITIVE);
		AlertDialog chooser = after(info);
		ListView choices = chooser.getListView();
		for (int i = 0; i < choices.getCount(); i++) // the films made up here; the list may hold others too
			choices.setItemChecked(i, choices.getItemAtPosition(i).toString().startsWith("Film c"));
		// At least one checked item proves the made-up films were offered.
		assertTrue(choices.getCheckedItemPositions().size() > 0);
		AppHarness.press(chooser, DialogInterface.BUTTON_POSITIVE);
		StreamVideo video = Robolectric.buildActivity(StreamVideo.class, started(live)).setup().get();
		assertTrue(AppHarness.server().cancelledRecordings.contains(film.id));
		assertTrue(AppHarness.server().cancelledRecordings.contains("c2"));
		StreamingTest.play(video, "");

		MediaServer.Recording recording = liveRecording();
		int stops = AppHarness.server().liveTvStops, kills = AppHarness.server().ffmpegKills;
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		// The stop is counted straight from the menu item; the ffmpeg question follows as its own
		// dialog.
		main.onOptionsItemSelected(new RoboMenuItem(R.id.cancelLiveTV));
		assertEquals(stops + 1, AppHarness.server().liveTvStops);
		AlertDialog kill = after(before);
		assertTrue(shadowOf(kill).getMessage().toString().startsWith("Would you also like to kill running ffmpeg"));
		AppHarness.press(kill, DialogInterface.BUTTON_POSITIVE);
		assertEquals(kills + 1, AppHarness.server().ffmpegKills);
		AppHarness.waitFor("cancelled", () -> AppHarness.server().cancelledRecordings.contains(recording.id));
	}
}
