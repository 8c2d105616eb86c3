/*
 * Robolectric tests of the guide and recording screens, all run against the shared local server
 * that AppHarness starts. Most tests start a connected main screen, press one of its buttons and
 * build the next screen from the Intent it started, handing results back by hand with
 * receiveResult. The server's recordings list is shared by every test, so a test that needs an
 * empty schedule empties it through withNothingScheduled and puts it back afterwards. Some tests
 * clear AppHarness.mainThreadConnects before a step and expect it to be empty afterwards, which
 * shows that the step reached the server off the main thread.
 */
package tv.dyndns.piet5211.rempotatoclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.ServerSocket;
import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.MediaServer;
import tv.dyndns.piet5211.rempotatoclient.util.DateFormatter;
import tv.dyndns.piet5211.rempotatoclient.util.TimeUtils;

@RunWith(RobolectricTestRunner.class)
public class GuideJobsTest {

	/**
	 * Each call stores the set-up state again, adds a profile named Home that points at the
	 * server, and builds a fresh main screen, waiting until it is connected.
	 */
	private static RemPotatoClient main() {
		AppHarness.setUpDone("0");
		return AppHarness.connectedMain();
	}

	/** The Intent the connected main screen starts when its button is pressed. */
	private static Intent fromMain(int button) {
		return AppHarness.fromMain(main(), button);
	}

	/** The rows of a sectioned list: each header's or row's first text. */
	private static List<String> lines(ListView list) {
		// Each row contributes its first TextView in layout order, found by views(), so a header
		// row gives its header text and a programme row gives its first text.
		List<String> out = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			out.add(views(list.getAdapter().getView(i, null, list), TextView.class, new ArrayList<>()).get(0).getText().toString());
		return out;
	}

	/**
	 * Searches by title: it sets the text, checks the title option, presses Search and builds the
	 * results screen from the Intent the form started.
	 */
	private static SearchEPG search(SearchEPGUI form, String text) {
		((EditText) form.findViewById(R.id.searchtext)).setText(text);
		((RadioButton) form.findViewById(R.id.title)).setChecked(true);
		form.findViewById(R.id.SearchButton).performClick();
		SearchEPG results = Robolectric.buildActivity(SearchEPG.class, shadowOf(form).getNextStartedActivity()).setup().get();
		// This relies on the latest dialog being the results screen's loading dialog, which closes
		// once the search has been answered.
		AppHarness.waitFor("search", () -> !ShadowDialog.getLatestDialog().isShowing());
		return results;
	}

	@Test
	public void searchShowsResultsOpensOneAndSaysWhenNone() {
		SearchEPGUI form = Robolectric.buildActivity(SearchEPGUI.class, fromMain(R.id.ButtonSearch)).setup().get();
		SearchEPG results = search(form, "quiz");
		ListView list = (ListView) results.findViewById(android.R.id.list);
		List<String> lines = lines(list);
		int last = lines.size() - 1;
		// The last row is a Quiz Night on TV One: it begins with a non-space character, has a dash
		// between start and end, and ends with the title and the channel.
		assertTrue(lines.toString(), lines.get(last).matches("\\S.*-.* Quiz Night TV One"));
		list.getAdapter().getView(last, null, list).performClick();
		Intent details = shadowOf(results).getNextStartedActivity();
		assertEquals(ProgramDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("Quiz Night", details.getStringExtra("title"));
		// starttime is given in ticks. Converted to Unix milliseconds and formatted the same way
		// the row is, it must be what the row starts with, followed by "-".
		assertTrue(lines.get(last).startsWith(DateFormatter.formatDateTime(results, 2,
				TimeUtils.ticksToUnixMillis(details.getLongExtra("starttime", 0))) + "-"));
		// The same form searches again, for a title that has no match, and the app answers with
		// the Nodata toast.
		search(form, "no such show");
		assertEquals(form.getString(R.string.Nodata), ShadowToast.getTextOfLatestToast());
	}

	/** The search, and its reload after a result was recorded, reach the server off the main thread. */
	@Test
	public void searchAndItsReloadAfterRecordingStayOffTheMainThread() {
		withNothingScheduled(() -> searchAndItsReloadAfterRecording());
	}

	private void searchAndItsReloadAfterRecording() {
		SearchEPGUI form = Robolectric.buildActivity(SearchEPGUI.class, fromMain(R.id.ButtonSearch)).setup().get();
		// Cleared after the main screen's own connects, so the list holds only what the search
		// does.
		AppHarness.mainThreadConnects.clear();
		SearchEPG results = search(form, "quiz");
		assertEquals(List.of(), AppHarness.mainThreadConnects);
		ListView list = (ListView) results.findViewById(android.R.id.list);
		// Row 0 is skipped. The loop walks to the first Quiz Night TV One row that is not marked
		// with "*", and List.get throws if it runs past the end.
		int pos = 1;
		while (!lines(list).get(pos).matches("[^*].*-.* Quiz Night TV One"))
			pos++;
		list.getAdapter().getView(pos, null, list).performClick();
		Intent intent = shadowOf(results).getNextStartedActivity();
		ProgramDetails details = Robolectric.buildActivity(ProgramDetails.class, intent).setup().get();
		details.findViewById(R.id.Button_record_show).performClick();
		AppHarness.waitFor("recorded", details::isFinishing);
		// Cleared again, so the assertion below counts only the reload that the result triggers.
		AppHarness.mainThreadConnects.clear();
		shadowOf(results).receiveResult(intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		// A final copy of pos, so the lambda can use it.
		int row = pos;
		// The reloaded list marks the recorded programme by starting its row with "*".
		AppHarness.waitFor("marked", () -> lines(list).get(row).startsWith("*"));
		assertEquals(List.of(), AppHarness.mainThreadConnects);
	}

	/** Picks a channel in the manual recording form through the channel picker. */
	private static void pickChannel(ScheduleManual form, int index) {
		form.findViewById(R.id.channel).performClick();
		// The channel button starts the picker for a result, and its Intent is used to build the
		// picker.
		Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
		TVServiceListPicker picker = Robolectric.buildActivity(TVServiceListPicker.class, pick).setup().get();
		ListView channels = (ListView) picker.findViewById(R.id.list);
		// Four channels are expected; index 1 is Arts Two, as the manual recording test checks.
		AppHarness.waitFor("channels", () -> channels.getAdapter().getCount() == 4);
		channels.performItemClick(null, index, index);
		// The picker's result is handed back to the form by hand.
		shadowOf(form).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	private static void pickDate(ScheduleManual form, Calendar when) {
		form.findViewById(R.id.dateButton).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months are 0-based, which is how updateDate takes them, so the fields pass
		// through unchanged.
		date.updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DATE));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the looper ensures the dialog's callback has run before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void pickTime(ScheduleManual form, Calendar when) {
		form.findViewById(R.id.timeButton).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(when.get(Calendar.HOUR_OF_DAY), when.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses Record: the toast that answers it. */
	private static String record(ScheduleManual form) {
		// Reset so that the wait below ends only on the toast that answers this press.
		ShadowToast.reset();
		form.findViewById(R.id.record).performClick();
		AppHarness.waitFor("a toast", () -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void manualRecordingIsScheduledAndListed() {
		RemPotatoClient main = main();
		ScheduleManual form = Robolectric.buildActivity(ScheduleManual.class, AppHarness.fromMain(main, R.id.ButtonScheduleManual)).setup().get();
		AppHarness.mainThreadConnects.clear();
		pickChannel(form, 1);
		assertEquals("Arts Two", text(form, R.id.channelText));
		Calendar when = Calendar.getInstance();
		// Tomorrow at 03:05:00.000, so the start lies in the future and its milliseconds can be
		// matched exactly against the server's start below.
		when.add(Calendar.DATE, 1);
		when.set(Calendar.HOUR_OF_DAY, 3);
		when.set(Calendar.MINUTE, 5);
		when.set(Calendar.SECOND, 0);
		when.set(Calendar.MILLISECOND, 0);
		pickDate(form, when);
		pickTime(form, when);
		((EditText) form.findViewById(R.id.durationEditText)).setText("40");
		assertEquals(form.getString(R.string.SchedSuccess), record(form));
		assertEquals(List.of(), AppHarness.mainThreadConnects); // the picker's channels and the request
		MediaServer.Recording manual = null;
		// The recording is found by type Manual and a start equal to the picked time in
		// milliseconds. If none matches, manual stays null and the next line throws.
		for (MediaServer.Recording r : AppHarness.server().recordings)
			if (r.requestType.equals("Manual") && r.start == when.getTimeInMillis())
				manual = r;
		// Channel index 1, Arts Two, has service id 1002.
		assertEquals("1002", manual.serviceId);
		// 40 minutes is 40 × 60000 = 2,400,000 ms between start and stop.
		assertEquals(40 * 60000L, manual.stop - manual.start);
		BrowseScheduledRecordings scheduled = Robolectric.buildActivity(BrowseScheduledRecordings.class,
				AppHarness.fromMain(main, R.id.ButtonBrowseScheduledRecordings)).setup().get();
		ListView list = (ListView) scheduled.findViewById(android.R.id.list);
		// Waits until the list has filled past its first row before reading it.
		AppHarness.waitFor("scheduled", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		// The manual recording's row shows its start and stop, formatted as the app formats them,
		// followed by the title RMC manual recording.
		assertTrue(lines(list).toString(), lines(list).contains(DateFormatter.formatDateTime(form, 2, manual.start) + "-"
				+ DateFormatter.formatDateTime(form, 2, manual.stop) + " RMC manual recording"));
	}

	/**
	 * The row names joined with a '|' after each one, for example "TV One|Arts Two|" for two rows.
	 */
	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(AppHarness.row(list, i)).append('|');
		return sb.toString();
	}

	@Test
	public void channelListLoadsFiltersSortsAndOpensProgrammes() {
		TVServiceList screen = Robolectric.buildActivity(TVServiceList.class, fromMain(R.id.ButtonBrowseChannels)).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.list);
		AppHarness.waitFor("channels", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		assertEquals("TV One|Arts Two|Sport 24|Kids TV|", rows(list));
		EditText search = (EditText) screen.findViewById(R.id.search_box);
		// The filter "tv" keeps TV One and Kids TV.
		search.setText("tv");
		AppHarness.waitFor("filtered", () -> list.getAdapter().getCount() == 2);
		assertEquals("TV One|Kids TV|", rows(list));
		// The filter "t" keeps three rows. By the expected list, Sport 24, whose only t lies
		// inside a word, does not match.
		search.setText("t");
		AppHarness.waitFor("widened", () -> list.getAdapter().getCount() == 3);
		assertEquals("TV One|Arts Two|Kids TV|", rows(list));
		search.setText("");
		AppHarness.waitFor("unfiltered", () -> list.getAdapter().getCount() == 4);
		// Sorting by title gives alphabetical order, and sorting by number brings back the first
		// order.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.sort_title));
		assertEquals("Arts Two|Kids TV|Sport 24|TV One|", rows(list));
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.sort_number));
		assertEquals("TV One|Arts Two|Sport 24|Kids TV|", rows(list));
		// Position 2 in number order is Sport 24, which has service id 1003.
		list.performItemClick(null, 2, 2);
		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(TVProgrammeList.class.getName(), next.getComponent().getClassName());
		assertEquals("1003", next.getStringExtra("serviceId"));
		assertEquals("Sport 24", next.getStringExtra("callsign"));
	}

	/** TV One's programme list, opened from the channel list, loaded. */
	private static TVProgrammeList tvOneProgrammes(RemPotatoClient main) {
		TVServiceList channels = Robolectric.buildActivity(TVServiceList.class, AppHarness.fromMain(main, R.id.ButtonBrowseChannels)).setup().get();
		ListView clist = (ListView) channels.findViewById(R.id.list);
		AppHarness.waitFor("channels", () -> clist.getAdapter().getCount() == 4);
		// Position 0 in the channel list is TV One.
		clist.performItemClick(null, 0, 0);
		TVProgrammeList screen = Robolectric.buildActivity(TVProgrammeList.class, shadowOf(channels).getNextStartedActivity()).setup().get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// Waits only for the adapter to be set; the rows the callers read are expected to be there
		// by then.
		AppHarness.waitFor("programmes", () -> list.getAdapter() != null);
		return screen;
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Returns the first server recording for the programme id, or null when there is none.
	 */
	private static MediaServer.Recording recording(String programmeId) {
		for (MediaServer.Recording r : AppHarness.server().recordings)
			if (r.programmeId.equals(programmeId))
				return r;
		return null;
	}

	/**
	 * Runs the steps with nothing scheduled, so Record is never refused as a conflict whatever the hour; the schedule
	 * comes back after.
	 */
	private static void withNothingScheduled(Runnable steps) {
		// The list is copied because the live list is about to be emptied; the finally puts it
		// back even when a step fails.
		List<MediaServer.Recording> kept = new ArrayList<>(AppHarness.server().recordings);
		AppHarness.server().recordings.clear();
		try {
			steps.run();
		} finally {
			AppHarness.server().recordings.clear();
			AppHarness.server().recordings.addAll(kept);
		}
	}

	/** Opens the details screen again, presses a button, answers the padding dialog if any, waits for the result. */
	private static void press(Intent intent, int button, boolean padding) {
		// A new details screen is built from the same Intent for each press.
		ProgramDetails details = Robolectric.buildActivity(ProgramDetails.class, intent).setup().get();
		details.findViewById(button).performClick();
		if (padding) {
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) dialog.findViewById(R.id.EditText1)).setText("30");
			// Padding is entered as 30 in the dialog's field before OK is pressed.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		}
		AppHarness.waitFor("done", details::isFinishing);
		// Each press is expected to finish the screen with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
	}

	@Test
	public void programmeDetailsShowInfoRecordAndCancelShowAndSeriesAndShare() {
		// With UsePadding on, the first press of each record button is expected to ask for
		// padding.
		AppHarness.prefs().edit().putBoolean("UsePadding", true).commit();
		TVProgrammeList programmes = tvOneProgrammes(main());
		ListView list = (ListView) programmes.findViewById(android.R.id.list);
		openUnrecordedQuizNight(list);
		Intent intent = shadowOf(programmes).getNextStartedActivity();
		String id = intent.getStringExtra("id");
		ProgramDetails details = Robolectric.buildActivity(ProgramDetails.class, intent).setup().get();
		// The details arrive asynchronously, and a non-empty crew line shows that they have
		// loaded.
		AppHarness.waitFor("info", () -> text(details, R.id.Crew).length() > 0);
		assertEquals("Quiz Night/TV One", text(details, R.id.Title));
		assertEquals("Four teams answer questions on history and science.", text(details, R.id.Description));
		assertEquals("Actors: Tom Barker, Lisa Maas, Directors: Peter Jansen", text(details, R.id.Crew));
		assertEquals(details.getString(R.string.NotToBeRecorded), text(details, R.id.IsToBeRecorded));
		// Records the show once with padding, so the server then holds a OneTime request for the
		// programme.
		press(intent, R.id.Button_record_show, true);
		MediaServer.Recording once = recording(id);
		assertEquals("OneTime", once.requestType);
		// Pressing the same button again, now that the show is recorded, cancels it without a
		// padding dialog.
		press(intent, R.id.Button_record_show, false);
		// The cancel is made by request id, and the recording no longer appears on the server.
		assertTrue(AppHarness.server().cancelledRequests.contains(once.requestId));
		assertEquals(null, recording(id));
		// The series button works the same way, but gives a Series request.
		press(intent, R.id.Button_record_series, true);
		MediaServer.Recording series = recording(id);
		assertEquals("Series", series.requestType);
		press(intent, R.id.Button_record_series, false);
		assertTrue(AppHarness.server().cancelledRequests.contains(series.requestId));
		assertEquals(null, recording(id));
		details.onOptionsItemSelected(new RoboMenuItem(R.id.share));
		// Share starts a chooser, and the share Intent itself is in the chooser's EXTRA_INTENT.
		Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Hi, I am going to record Quiz Night Round "));
	}

	/** Opens the first Quiz Night in the channel's list that is not marked as recorded: its row. */
	private static int openUnrecordedQuizNight(ListView list) {
		// Row 0 is skipped. The first row that shows a Quiz Night without a leading "*" is
		// clicked, and its position is returned.
		int pos = 1;
		while (!AppHarness.row(list, pos).matches("[^*].* Quiz Night"))
			pos++;
		list.getAdapter().getView(pos, null, list).performClick();
		return pos;
	}

	/** With no token stored, the details screen records with the token it was opened with. */
	@Test
	public void programmeDetailsRecordWithTheTokenTheyWereOpenedWith() {
		withNothingScheduled(() -> recordWithTheTokenOpenedWith());
	}

	private void recordWithTheTokenOpenedWith() {
		TVProgrammeList programmes = tvOneProgrammes(main());
		ListView list = (ListView) programmes.findViewById(android.R.id.list);
		openUnrecordedQuizNight(list);
		Intent intent = shadowOf(programmes).getNextStartedActivity();
		// The token is removed only after the list has loaded and the row has been opened, so the
		// details screen has to use the token it was opened with.
		AppHarness.prefs().edit().remove("token").commit();
		press(intent, R.id.Button_record_show, false);
		assertEquals("OneTime", recording(intent.getStringExtra("id")).requestType);
	}

	/** Back from recording a programme, the channel's list marks it, its recordings fetched off the main thread. */
	@Test
	public void programmeListMarksARecordedProgrammeOffTheMainThread() {
		withNothingScheduled(() -> programmeListMarksARecordedProgramme());
	}

	private void programmeListMarksARecordedProgramme() {
		TVProgrammeList programmes = tvOneProgrammes(main());
		ListView list = (ListView) programmes.findViewById(android.R.id.list);
		int pos = openUnrecordedQuizNight(list);
		Intent intent = shadowOf(programmes).getNextStartedActivity();
		ProgramDetails details = Robolectric.buildActivity(ProgramDetails.class, intent).setup().get();
		details.findViewById(R.id.Button_record_show).performClick();
		AppHarness.waitFor("recorded", details::isFinishing);
		// Cleared after recording, so that only the list's reload is checked.
		AppHarness.mainThreadConnects.clear();
		shadowOf(programmes).receiveResult(intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		int row = pos;
		// The recorded programme's row gains a leading "*".
		AppHarness.waitFor("marked", () -> AppHarness.row(list, row).startsWith("*"));
		assertEquals(List.of(), AppHarness.mainThreadConnects);
	}

	@Test
	public void channelProgrammesShowDaysMarksAndOtherDays() {
		TVProgrammeList screen = tvOneProgrammes(main());
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		String all = rows(list);
		// Header rows use the full weekday name, the day of the month and the month name.
		SimpleDateFormat day = new SimpleDateFormat("EEEE d MMMMM");
		long now = System.currentTimeMillis();
		// the list starts with the programme on air, under the day before when it began before midnight
		assertTrue(all, all.startsWith(day.format(now) + "|") || all.startsWith(day.format(now - 24 * 3600000L) + "|"));
		// Counts TV One's recordings (service 1001) that overlap the next 24 hours.
		int scheduled = 0;
		for (MediaServer.Recording r : AppHarness.server().recordings)
			if (r.serviceId.equals("1001") && r.stop > now && r.start < now + 24 * 3600000L)
				scheduled++;
		assertTrue(scheduled > 0);
		// Each marked row appears as "|*" in the joined text. Splitting with limit -1 turns
		// "A|*B|*C|" into 3 parts, so the number of parts minus one, here 2, is the number of
		// marks.
		assertEquals(all, scheduled, all.split("\\|\\*", -1).length - 1);
		list.getAdapter().getView(1, null, list).performClick();
		Intent details = shadowOf(screen).getNextStartedActivity();
		assertEquals(ProgramDetails.class.getName(), details.getComponent().getClassName());
		// Row 1 is the first programme, and its row ends with the title passed to the details
		// screen.
		assertTrue(AppHarness.row(list, 1).endsWith(" " + details.getStringExtra("title")));
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DATE, 3);
		pickDate(screen, later);
		// The first header is the picked day, or the day before it when the first programme began
		// before midnight.
		AppHarness.waitFor("other day", () -> AppHarness.row(list, 0).equals(day.format(later.getTime()))
				|| AppHarness.row(list, 0).equals(day.format(later.getTimeInMillis() - 24 * 3600000L)));
	}

	@Test
	public void channelProgrammesSitUnderTheLocalDayTheyStartOn() {
		TimeZone zone = TimeZone.getDefault();
		// The Tokyo zone changes which local day each programme starts on; the old default is
		// restored in the finally block.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			TVProgrammeList screen = tvOneProgrammes(main());
			DateFormat time = android.text.format.DateFormat.getTimeFormat(screen);
			long last = Long.MAX_VALUE;
			int headers = 0;
			boolean header = false;
			for (String row : rows((ListView) screen.findViewById(android.R.id.list)).split("\\|")) {
				// Only a time is parsed, from the start of the row, so all values fall on the same
				// base day. Header rows do not parse and give null.
				Date start = time.parse(row.replace("*", ""), new ParsePosition(0));
				if (start == null) {
					headers++;
					header = true;
					continue;
				}
				// Because last starts at Long.MAX_VALUE, the first programme must also follow a
				// header.
				assertEquals(row, start.getTime() < last, header); // a header where the clock passes midnight, only there
				last = start.getTime();
				header = false;
			}
			// At least two headers are required, so the list spans more than one local day.
			assertTrue(headers > 1);
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void channelRowWithoutALogoShowsNoneWhenRecycled() {
		TVServiceList screen = Robolectric.buildActivity(TVServiceList.class, fromMain(R.id.ButtonBrowseChannels)).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.list);
		AppHarness.waitFor("channels", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		// A row view built for position 1, Arts Two.
		View row = list.getAdapter().getView(1, null, list);
		ImageView logo = (ImageView) row.findViewById(R.id.movie_thumb_icon);
		// Logos load asynchronously, so the test waits for Arts Two's logo to appear.
		AppHarness.waitFor("Arts Two's logo", () -> logo.getDrawable() != null);
		list.getAdapter().getView(2, row, list); // Sport 24 has none
		// The recycled view is expected to show no logo, rather than keeping Arts Two's.
		assertNull(logo.getDrawable());
	}

	/** Picks a day in the screen's date picker, opened from its menu. */
	private static void pickDate(Activity screen, Calendar day) {
		// Opens the date picker from the select_date menu item and confirms the day; callers wait
		// for the reload themselves.
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.select_date));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DATE));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** The texts of the views of one kind under a view, in layout order. */
	private static <T extends View> List<T> views(View v, Class<T> kind, List<T> into) {
		// The search is depth-first and puts a matching view before its children, so the list
		// follows layout order; the same list is filled and then returned.
		if (kind.isInstance(v))
			into.add(kind.cast(v));
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				views(((ViewGroup) v).getChildAt(i), kind, into);
		return into;
	}

	private static String texts(List<Button> buttons) {
		StringBuilder sb = new StringBuilder();
		for (Button b : buttons)
			sb.append(b.getText()).append('|');
		return sb.toString();
	}

	@Test
	public void guideGridPagesPicksSearchesRefreshesOpensDetailsAndSwitchesChannel() {
		// The checks below expect two channels per page and rows 500 px high; LiveTVSwitch makes
		// pressing a logo switch the channel.
		AppHarness.prefs().edit().putString("channelsRequest", "2").putString("buttonHeight", "500")
				.putBoolean("LiveTVSwitch", true).commit();
		BrowseEPGUI epg = Robolectric.buildActivity(BrowseEPGUI.class, fromMain(R.id.ButtonBrowseEPG)).setup().get();
		View root = epg.findViewById(android.R.id.content);
		AppHarness.waitFor("first page", () -> views(root, Button.class, new ArrayList<>()).size() > 0);
		String first = texts(views(root, Button.class, new ArrayList<>()));
		// The first page holds Quiz Night and Nature Watch but not Kids Corner.
		assertTrue(first, first.contains("Quiz Night") && first.contains("Nature Watch") && !first.contains("Kids Corner"));
		ScrollView scroll = views(root, ScrollView.class, new ArrayList<>()).get(0);
		// Scrolling to 1000 px goes past the first page, which loads the next page with Kids
		// Corner.
		scroll.scrollTo(0, 1000);
		AppHarness.waitFor("next page", () -> texts(views(root, Button.class, new ArrayList<>())).contains("Kids Corner"));
		// the date picker loads another day
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DATE, 5);
		String laterDate = android.text.format.DateFormat.getDateFormat(epg).format(later.getTime());
		// late in the evening every programme shown from the picked time may end on the day after
		String dayAfter = android.text.format.DateFormat.getDateFormat(epg).format(later.getTimeInMillis() + 24 * 3600000L);
		pickDate(epg, later);
		// The buttons show the date of the day that was loaded.
		AppHarness.waitFor("other day", () -> texts(views(root, Button.class, new ArrayList<>())).contains(laterDate)
				|| texts(views(root, Button.class, new ArrayList<>())).contains(dayAfter));
		// the time picker scrolls the grid back to midnight of that day (4 px a minute)
		HorizontalScrollView times = views(root, HorizontalScrollView.class, new ArrayList<>()).get(0);
		// The scroll position before the time is changed, while it still shows the picked day at
		// the current time of day.
		int atDay = times.getScrollX();
		// For example, 14:30 gives 870 minutes, which at 4 px a minute is 3480 px back from atDay.
		int minutes = later.get(Calendar.HOUR_OF_DAY) * 60 + later.get(Calendar.MINUTE);
		epg.onOptionsItemSelected(new RoboMenuItem(R.id.select_time));
		TimePickerDialog timePicker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		timePicker.updateTime(0, 0);
		timePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Allows a difference of up to 8 px, which is two minutes.
		AppHarness.waitFor("scrolled to time", () -> Math.abs(atDay - times.getScrollX() - minutes * 4) <= 8);
		// search for a channel
		epg.onOptionsItemSelected(new RoboMenuItem(R.id.searchchannel));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's first text field takes the channel name.
		views(ask.getWindow().getDecorView(), EditText.class, new ArrayList<>()).get(0).setText("arts");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Arts Two is the second channel, so with rows 500 px high its row starts at 500.
		AppHarness.waitFor("scrolled to channel", () -> scroll.getScrollY() == 500);
		// refresh loads again
		int before = views(root, Button.class, new ArrayList<>()).size();
		epg.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
		AppHarness.waitFor("refreshed", () -> views(root, Button.class, new ArrayList<>()).size() > before);
		// a programme opens its details
		for (Button b : views(root, Button.class, new ArrayList<>()))
			if (b.getText().toString().contains("Goal Rush")) {
				b.performClick();
				break;
			}
		Intent details = shadowOf(epg).getNextStartedActivity();
		assertEquals(ProgramDetails.class.getName(), details.getComponent().getClassName());
		assertEquals("Goal Rush", details.getStringExtra("title"));
		assertEquals("Sport 24", details.getStringExtra("callsign"));
		// a channel logo switches the media centre's channel (Sport 24 is channel 12, sub-channel 1)
		views(root, ImageButton.class, new ArrayList<>()).get(2).performClick();
		List<String> keys = AppHarness.server().remoteKeys;
		assertEquals("[Num1, Num2, NumStar, Num1]", keys.subList(keys.size() - 4, keys.size()).toString());
	}

	@Test
	public void guideGridLoadsAnotherDayForAPageLoadedToday() {
		AppHarness.prefs().edit().putString("channelsRequest", "2").putString("buttonHeight", "500").commit();
		BrowseEPGUI epg = Robolectric.buildActivity(BrowseEPGUI.class, fromMain(R.id.ButtonBrowseEPG)).setup().get();
		View root = epg.findViewById(android.R.id.content);
		AppHarness.waitFor("first page", () -> views(root, Button.class, new ArrayList<>()).size() > 0);
		ScrollView scroll = views(root, ScrollView.class, new ArrayList<>()).get(0);
		scroll.scrollTo(0, 1000);
		AppHarness.waitFor("next page", () -> texts(views(root, Button.class, new ArrayList<>())).contains("Kids Corner"));
		// Back at the top when the other day is picked.
		scroll.scrollTo(0, 0);
		Calendar later = Calendar.getInstance();
		later.add(Calendar.DATE, 3);
		DateFormat date = android.text.format.DateFormat.getDateFormat(epg);
		String day = date.format(later.getTime());
		// A programme near midnight can show the next day's date, so both dates are accepted.
		String nextDay = date.format(later.getTimeInMillis() + 24 * 3600000L);
		pickDate(epg, later);
		AppHarness.waitFor("first page that day", () -> texts(views(root, Button.class, new ArrayList<>())).contains(nextDay));
		// Page two was already loaded for today; scrolling to it again must load it for the picked
		// day.
		scroll.scrollTo(0, 1000);
		// Page two's Kids Corner button has to show the picked day's date or the next day's.
		AppHarness.waitFor("next page that day", () -> {
			for (Button b : views(root, Button.class, new ArrayList<>()))
				if (b.getText().toString().contains("Kids Corner")
						&& (b.getText().toString().contains(day) || b.getText().toString().contains(nextDay)))
					return true;
			return false;
		});
	}

	@Test
	public void scheduledRecordingsAreGroupedByDayAndOneCancels() {
		BrowseScheduledRecordings screen = Robolectric.buildActivity(BrowseScheduledRecordings.class,
				fromMain(R.id.ButtonBrowseScheduledRecordings)).setup().get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		AppHarness.waitFor("scheduled", () -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		List<String> lines = lines(list);
		SimpleDateFormat day = new SimpleDateFormat("EEE d MMM yyyy");
		// The second line is the header for the day of the earliest recording in the server's
		// list.
		assertEquals(day.format(AppHarness.server().recordings.stream().mapToLong(r -> r.start).min().getAsLong()), lines.get(1));
		int pos = lines.size() - 1;
		// Walks up from the end of the list to the last Nature Watch row.
		while (!lines.get(pos).endsWith(" Nature Watch"))
			pos--;
		list.getAdapter().getView(pos, null, list).performClick();
		Intent intent = shadowOf(screen).getNextStartedActivity();
		MediaServer.Recording shown = recording(intent.getStringExtra("id"));
		assertEquals(DateFormatter.formatDateTime(screen, 2, shown.start) + "-" + DateFormatter.formatDateTime(screen, 2, shown.stop)
				+ " Nature Watch", lines.get(pos));
		ProgramDetails details = Robolectric.buildActivity(ProgramDetails.class, intent).setup().get();
		assertEquals("Nature Watch/Arts Two", text(details, R.id.Title));
		// The screen reports the recording as part of a series.
		assertEquals(details.getString(R.string.ToBeRecordedSeries), text(details, R.id.IsToBeRecorded));
		// On a scheduled recording this button is expected to cancel it by recording id and then
		// finish the screen.
		details.findViewById(R.id.Button_record_show).performClick();
		AppHarness.waitFor("cancelled", details::isFinishing);
		assertTrue(AppHarness.server().cancelledRecordings.contains(shown.id));
		shadowOf(screen).receiveResult(intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		// Once the result is back, the list reloads with fewer rows.
		AppHarness.waitFor("reloaded", () -> list.getAdapter().getCount() < lines.size());
	}

	/** A screen left while it still loads closes its loading dialog with it (its window leaked before). */
	@Test
	public void loadingDialogsCloseWithTheirScreen() {
		RemPotatoClient main = main();
		ActivityController<BrowseScheduledRecordings> scheduled = Robolectric.buildActivity(BrowseScheduledRecordings.class,
				AppHarness.fromMain(main, R.id.ButtonBrowseScheduledRecordings)).create();
		Dialog loading = ShadowDialog.getLatestDialog();
		scheduled.destroy();
		assertTrue(!loading.isShowing());
		TVProgrammeList programmes = tvOneProgrammes(main);
		ListView list = (ListView) programmes.findViewById(android.R.id.list);
		list.getAdapter().getView(1, null, list).performClick();
		ActivityController<ProgramDetails> details = Robolectric.buildActivity(ProgramDetails.class,
				shadowOf(programmes).getNextStartedActivity()).create();
		// The dialog the details screen opens during create.
		Dialog description = ShadowDialog.getLatestDialog();
		details.destroy();
		// Destroying the details screen closes that dialog as well.
		assertTrue(!description.isShowing());
	}

	@Test
	public void manualRecordingAsksForEachFieldAndReportsAConflict() {
		ScheduleManual form = Robolectric.buildActivity(ScheduleManual.class, fromMain(R.id.ButtonScheduleManual)).setup().get();
		EditText duration = (EditText) form.findViewById(R.id.durationEditText);
		// With nothing filled in, each press names the first missing field: first the channel,
		// then the duration (empty or 0), then the date and the start time.
		assertEquals(form.getString(R.string.NoChannelSelected), record(form));
		pickChannel(form, 3);
		assertEquals(form.getString(R.string.Nodurationgiven), record(form));
		duration.setText("0");
		assertEquals(form.getString(R.string.Nodurationgiven), record(form));
		duration.setText("20");
		// two days on, at 01:40 UTC: no other recording in the stand-in's data is then on
		Calendar when = Calendar.getInstance(java.util.TimeZone.getTimeZone("UTC"));
		when.add(Calendar.DATE, 2);
		when.set(Calendar.HOUR_OF_DAY, 1);
		when.set(Calendar.MINUTE, 40);
		// The same instant in the default time zone, because the pickers take local fields.
		Calendar local = Calendar.getInstance();
		local.setTimeInMillis(when.getTimeInMillis());
		assertEquals(form.getString(R.string.Nodategiven), record(form));
		pickDate(form, local);
		assertEquals(form.getString(R.string.Nostarttimegiven), record(form));
		pickTime(form, local);
		// the server has two tuners: a third channel at the same time conflicts
		assertEquals(form.getString(R.string.SchedSuccess), record(form));
		pickChannel(form, 2);
		// Index 3 (Kids TV) and index 2 (Sport 24) fill both tuners, so index 0 (TV One) at the
		// same time conflicts.
		assertEquals(form.getString(R.string.SchedSuccess), record(form));
		pickChannel(form, 0);
		assertEquals(form.getString(R.string.Couldnotscheduledueconflict), record(form));
	}

	@Test
	public void favouriteChannelsOnlyWhenSetWithNumbers() {
		// Favourites only, with channel numbers shown in the channel list, and favourites only in
		// the guide as well.
		AppHarness.prefs().edit().putBoolean("FavoriteChannelsOnlyInChannelList", true)
				.putBoolean("ChannelNumbersOnInChannelList", true).putBoolean("FavoriteChannelsOnly", true).commit();
		RemPotatoClient main = main();
		TVServiceList screen = Robolectric.buildActivity(TVServiceList.class, AppHarness.fromMain(main, R.id.ButtonBrowseChannels)).setup().get();
		ListView list = (ListView) screen.findViewById(R.id.list);
		AppHarness.waitFor("channels", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		// Only the two favourite channels appear, each with its number before its name.
		assertEquals("1 TV One|2 Arts Two|", rows(list));
		BrowseEPGUI epg = Robolectric.buildActivity(BrowseEPGUI.class, AppHarness.fromMain(main, R.id.ButtonBrowseEPG)).setup().get();
		// The guide shows one logo button for each favourite channel.
		assertEquals(2, views(epg.findViewById(android.R.id.content), ImageButton.class, new ArrayList<>()).size());
	}

	@Test
	public void lostConnectionAndRefusedTokenAreReported() throws IOException {
		// nothing scheduled, whatever the hour, so the button records; the other tests get the list back
		java.util.List<server.MediaServer.Recording> kept = new ArrayList<>(AppHarness.server().recordings);
		AppHarness.server().recordings.clear();
		try {
			refusedTokenSaysConnectionLost();
		} finally {
			AppHarness.server().recordings.addAll(kept);
		}
	}

	private void refusedTokenSaysConnectionLost() throws IOException {
		RemPotatoClient main = main();
		Intent intent = AppHarness.fromMain(main, R.id.ButtonBrowseScheduledRecordings);
		try (ServerSocket gone = new ServerSocket(0)) {
			// The url extra points at a port that is bound and then closed at once, so the load
			// cannot connect.
			intent.putExtra("url", "http://127.0.0.1:" + gone.getLocalPort());
		}
		BrowseScheduledRecordings screen = Robolectric.buildActivity(BrowseScheduledRecordings.class, intent).setup().get();
		// showedToast checks every toast that was shown, not just the latest one.
		AppHarness.waitFor("connection lost", () -> ShadowToast.showedToast(screen.getString(R.string.Connectionlost)));
		// a token the server no longer takes: recording fails and says so
		TVProgrammeList programmes = tvOneProgrammes(main);
		ListView list = (ListView) programmes.findViewById(android.R.id.list);
		list.getAdapter().getView(1, null, list).performClick();
		ProgramDetails details = Robolectric.buildActivity(ProgramDetails.class, shadowOf(programmes).getNextStartedActivity())
				.setup().get();
		// Set after the screen has opened: a token that the server does not accept.
		AppHarness.prefs().edit().putString("token", "expired").commit();
		// Reset so that the wait only sees toasts shown after the press.
		ShadowToast.reset();
		details.findViewById(R.id.Button_record_show).performClick();
		AppHarness.waitFor("refused", () -> ShadowToast.showedToast(details.getString(R.string.Connectionlost)));
		// A refused recording leaves the details screen open.
		assertTrue(!details.isFinishing());
	}
}
