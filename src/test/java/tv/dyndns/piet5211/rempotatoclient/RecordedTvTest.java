/*
 * Tests the recorded TV screens against the harness server: the flat list with its search filter,
 * the details screen it opens, deleting a recording, and the grouped list. Each test starts from
 * openRecordedTv, which connects the main screen and takes the intent of its Recorded TV button;
 * the GroupRecTV pref decides which list screen that intent names. openFirstDetails clicks the
 * first row and builds RecordedProgramDetails from the intent started for a result. The delete
 * test removes its file from the server's deleted-files record in a finally block, so later tests
 * are not affected by it.
 */
package tv.dyndns.piet5211.rempotatoclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RecordedTvTest {
	/**
	 * Full server path of the Cooking Club recording; the delete test expects exactly this path in
	 * the server's deleted files.
	 */
	static final String COOKING = "C:\\Recorded TV\\Cooking Club_Arts Two_2024_03_04.wtv";

	/** The main screen, connected to the server (it stores the token the screens use). */
	static RemPotatoClient connected() {
		AppHarness.setUpDone("0");
		return AppHarness.connectedMain();
	}

	/** The intent of the screen the main screen's Recorded TV button opens. */
	static Intent openRecordedTv() {
		// Which list screen this intent names depends on GroupRecTV in prefs.
		return AppHarness.fromMain(connected(), R.id.ButtonRecordings);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** The details screen a tap on the first row of the flat list opens. */
	static RecordedProgramDetails openFirstDetails(TVProgrammeRecordedList screen, ListView list) {
		list.getAdapter().getView(0, null, list).performClick();
		// The list starts the details screen for a result, so the intent is taken from the
		// for-result queue.
		Intent details = shadowOf(screen).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(RecordedProgramDetails.class, details).setup().get();
	}

	@Test
	public void flatListShowsNewestFirstFiltersAndOpensDetails() {
		Intent intent = openRecordedTv();
		assertEquals(TVProgrammeRecordedList.class.getName(), intent.getComponent().getClassName());
		TVProgrammeRecordedList screen = Robolectric.buildActivity(TVProgrammeRecordedList.class, intent).setup().get();
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		// Four recordings, newest first: Cooking Club on top and Nature Watch last.
		AppHarness.waitFor("recordings", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		assertEquals("Cooking Club", AppHarness.row(list, 0));
		assertEquals("Nature Watch", AppHarness.row(list, 3));
		View first = list.getAdapter().getView(0, null, list);
		assertTrue(text(first, R.id.description_text_view).startsWith("Three cooks"));
		// The wait only needs some drawable to appear in the first row's thumbnail view.
		AppHarness.waitFor("thumbnail", () -> ((ImageView) first.findViewById(R.id.movie_thumb_icon)).getDrawable() != null);

		EditText search = (EditText) screen.findViewById(R.id.search_box);
		// "ne" leaves only Evening News.
		search.setText("ne");
		AppHarness.waitFor("filtered", () -> list.getAdapter().getCount() == 1);
		assertEquals("Evening News", AppHarness.row(list, 0));
		search.setText("n"); // a shorter prefix widens again
		AppHarness.waitFor("widened", () -> list.getAdapter().getCount() == 3);

		// "co" narrows the list to Cooking Club, which then becomes row 0 for openFirstDetails.
		search.setText("co");
		AppHarness.waitFor("cooking", () -> list.getAdapter().getCount() == 1);
		RecordedProgramDetails details = openFirstDetails(screen, list);
		// The details title joins the programme and channel names with a slash.
		assertEquals("Cooking Club/Arts Two", text(details.getWindow().getDecorView(), R.id.Title));
		assertTrue(text(details.getWindow().getDecorView(), R.id.recorddate).startsWith("Recorded on "));
		assertEquals("Show 7", text(details.getWindow().getDecorView(), R.id.episodetitle));
		assertTrue(text(details.getWindow().getDecorView(), R.id.Description).startsWith("Three cooks"));
		assertNotNull(((ImageView) details.findViewById(R.id.image)).getDrawable());
	}

	@Test
	public void deletingARecordingRemovesItOnTheServerAndFromTheList() {
		Intent intent = openRecordedTv();
		ActivityController<TVProgrammeRecordedList> c = Robolectric.buildActivity(TVProgrammeRecordedList.class, intent).setup();
		ListView list = (ListView) c.get().findViewById(android.R.id.list);
		AppHarness.waitFor("recordings", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
		RecordedProgramDetails details = openFirstDetails(c.get(), list);
		try {
			// Delete asks for confirmation first; pressing the positive button sends the delete to
			// the server.
			details.findViewById(R.id.Button_delete_show).performClick();
			AppHarness.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			assertTrue(AppHarness.server().deletedFiles.contains(COOKING));
			assertEquals(details.getString(R.string.Showdeleted), ShadowToast.getTextOfLatestToast());
			assertTrue(details.isFinishing());
			// A result code of -10 from the details screen makes the list drop the deleted
			// recording, leaving three rows.
			shadowOf(c.get()).receiveResult(new Intent(c.get(), RecordedProgramDetails.class), -10, null);
			assertEquals(3, list.getAdapter().getCount());

			details.findViewById(R.id.Button_delete_show).performClick(); // already gone
			AppHarness.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
			// The second delete fails and is reported in an alert dialog rather than a toast.
			assertEquals(details.getString(R.string.Couldnotdeleteshow),
					shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		} finally {
			// Clears the path from the server's record even when an assertion fails.
			AppHarness.server().deletedFiles.remove(COOKING);
		}
	}

	@Test
	public void groupedListPutsASeriesInOneGroup() {
		// With GroupRecTV set, the same Recorded TV button opens the expandable list.
		AppHarness.prefs().edit().putBoolean("GroupRecTV", true).commit();
		Intent intent = openRecordedTv();
		assertEquals(TVProgrammeRecordedExpandableList.class.getName(), intent.getComponent().getClassName());
		TVProgrammeRecordedExpandableList screen = Robolectric.buildActivity(TVProgrammeRecordedExpandableList.class, intent)
				.setup().get();
		AppHarness.waitFor("groups", () -> screen.getExpandableListAdapter() != null
				&& screen.getExpandableListAdapter().getGroupCount() == 3);
		ExpandableListAdapter groups = screen.getExpandableListAdapter();
		assertEquals("Nature Watch", groups.getGroup(2));
		// Nature Watch is group 2 of the three, and its two parts are the group's children.
		assertEquals(2, groups.getChildrenCount(2));
		View part = groups.getChildView(2, 1, true, null, screen.getExpandableListView());
		assertEquals("Part 2", text(part, R.id.name_text_view));
		// onChildClick is called directly with group 2, child 1 and id 1, the Part 2 row, which
		// starts its details for a result.
		screen.onChildClick(screen.getExpandableListView(), part, 2, 1, 1);
		Intent details = shadowOf(screen).getNextStartedActivityForResult().intent;
		RecordedProgramDetails d = Robolectric.buildActivity(RecordedProgramDetails.class, details).setup().get();
		assertEquals("Nature Watch/Arts Two", text(d.getWindow().getDecorView(), R.id.Title));
	}
}
