/*
 * Drives the picture and video screens under Robolectric against the harness's media server. Each
 * test connects the main screen, takes the intent one of its buttons would start, and builds the
 * target activity from that intent. It then clicks rows, types into the search box or sends finger
 * touches, and checks the rows, intent extras, toasts and dialogs that follow. The touch helpers
 * build multi-finger MotionEvents, and frames steps the main looper a little at a time because the
 * gallery's scrolling keeps posting work. Some tests change shared server state such as its token
 * set or its lock, so what a test sees depends on the harness's setup.
 */
package tv.dyndns.piet5211.rempotatoclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import gallery.views.PictureItemView;
import tv.dyndns.piet5211.rempotatoclient.host.ShadowFileImageDecoder;
import tv.dyndns.piet5211.rempotatoclient.ui.Gallery2;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every test in this class runs with ShadowFileImageDecoder in place of the platform's file image
 * decoding.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFileImageDecoder.class)
public class PicturesVideosTest {

	/** The main screen, connected to the server. */
	private static RemPotatoClient connect() {
		// The "0" set-up comes before connectedMain, and the screens opened later send the token
		// this connection stores in prefs, which the video tests compare against.
		AppHarness.setUpDone("0");
		return AppHarness.connectedMain();
	}

	private static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// Checks that the intent really names the expected class before building it, so a button
		// wired to the wrong screen fails here rather than later with missing views; setup() then
		// takes the activity through create, start and resume.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static ListView list(Activity screen) {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	private static void waitForImage(ImageView view) {
		// Polls until the view holds a BitmapDrawable; any other drawable, or none, keeps the wait
		// going.
		AppHarness.waitFor("a thumbnail", () -> view.getDrawable() instanceof BitmapDrawable);
	}

	/** A touch of the given fingers (x, y pairs) at ms after the gesture began. */
	private static void touch(View view, int action, long ms, float... xy) {
		// Each finger takes two varargs, so touch(v, ACTION_MOVE, 20, 100, 200, 200, 200) gives
		// two pointers at (100,200) and (200,200); an odd trailing value is dropped by the integer
		// division.
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xy.length / 2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xy.length / 2];
		for (int i = 0; i < props.length; i++) {
			props[i] = new MotionEvent.PointerProperties();
			// Pointer ids follow the argument order, so pointer index 1 in a POINTER_DOWN is the
			// second x, y pair.
			props[i].id = i;
			props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// The event time is ms after the uptime read here, so moves at 20 and 40 look 20 ms apart
		// to the view as long as the clock has not moved between calls.
		long down = SystemClock.uptimeMillis();
		// After the coords come metaState 0, buttonState 0, x and y precision 1, deviceId 0,
		// edgeFlags 0, a touchscreen source and flags 0.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + ms, action, props.length, props, coords, 0, 0, 1, 1, 0, 0,
				InputDevice.SOURCE_TOUCHSCREEN, 0));
	}

	private static void idleFor(long ms) {
		// Moves the paused main looper's clock forward by ms and runs every task due by then,
		// which is what lets a pending long-press callback fire.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper a frame at a time: the gallery's scrolling re-posts itself at once, so idle() never ends. */
	private static void frames(int count) {
		for (int i = 0; i < count; i++) {
			// Each step moves the clock 16 ms and then runs at most four tasks, which bounds the
			// work per frame; frames(200) covers 3.2 s of clock and at most 800 tasks.
			ShadowSystemClock.advanceBy(Duration.ofMillis(16));
			for (int k = 0; k < 4 && !shadowOf(Looper.getMainLooper()).isIdle(); k++)
				shadowOf(Looper.getMainLooper()).runOneTask();
		}
	}

	/** The picture view of the gallery's item at this position. */
	private static ImageView picture(Gallery2 gallery, int position) {
		// The gallery's children are only the visible items, so the position is shifted by the
		// first visible one: with position 2 and first visible 1 this takes child 1.
		ViewGroup item = (ViewGroup) gallery.getChildAt(position - gallery.getFirstVisiblePosition());
		// Each item's first child is a PictureItemView whose getView gives the ImageView that
		// holds the picture and its image matrix.
		return ((PictureItemView) item.getChildAt(0)).getView();
	}

	private static void waitForPicture(Gallery2 gallery, int position) {
		// Passes only when the picture view holds a bitmap exactly 32 pixels wide; a bitmap of any
		// other width keeps the wait going.
		AppHarness.waitFor("picture " + position, () -> picture(gallery, position).getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) picture(gallery, position).getDrawable()).getBitmap().getWidth() == 32);
	}

	private static String server() {
		// The video tests expect the url extra to equal exactly this string, built from the
		// loopback address and the harness server's port.
		return "http://127.0.0.1:" + AppHarness.server().getPort();
	}

	@Test
	public void pictureLibraryShowsFoldersAndThumbnailsFiltersAndOpensFolders() {
		// Opened with no directory extra, the first library lists the root folder only.
		Intent intent = AppHarness.fromMain(connect(), R.id.Pictures);
		PictureLibrary root = open(PictureLibrary.class, intent);
		ListView list = list(root);
		assertEquals(List.of("C:\\Media\\Pictures"), AppHarness.rows(list, 1));
		list.getAdapter().getView(0, null, list).performClick();
		// The row's click starts another PictureLibrary, built here from the intent the root
		// screen recorded; the folder's path becomes its title.
		PictureLibrary pictures = open(PictureLibrary.class, AppHarness.started(root));
		assertEquals("C:\\Media\\Pictures", pictures.getTitle().toString());
		ListView list2 = list(pictures);
		assertEquals(List.of("Holiday", "garden.png"), AppHarness.rows(list2, 2));
		// garden.png is row 1, and its row view is bound here only to wait for its thumbnail.
		View garden = list2.getAdapter().getView(1, null, list2);
		waitForImage((ImageView) garden.findViewById(R.id.thumb_icon));

		((EditText) pictures.findViewById(R.id.search_box)).setText("gar");
		// Typing "gar" into the search box leaves only garden.png.
		assertEquals(List.of("garden.png"), AppHarness.rows(list2, 1));
		((EditText) pictures.findViewById(R.id.search_box)).setText("");
		// Clearing the search must bring both rows back before row 0, the Holiday folder, is
		// clicked; the value of get(0) is not used.
		AppHarness.rows(list2, 2).get(0);
		list2.getAdapter().getView(0, null, list2).performClick();
		PictureLibrary holiday = open(PictureLibrary.class, AppHarness.started(pictures));
		assertEquals(List.of("beach.png", "sea.png", "sunset.png"), AppHarness.rows(list(holiday), 3));
		// Back finishes only the Holiday screen; the folder screen under it stays open.
		holiday.onBackPressed();
		assertTrue(holiday.isFinishing());
		assertFalse(pictures.isFinishing());
	}

	@Test
	public void aPictureShowsInTheGalleryToSwipeZoomAndShare() throws IOException {
		// The directory extra opens the Holiday folder directly, without going through the root.
		Intent intent = AppHarness.fromMain(connect(), R.id.Pictures).putExtra("directory", "C:\\Media\\Pictures\\Holiday");
		PictureLibrary holiday = open(PictureLibrary.class, intent);
		AppHarness.rows(list(holiday), 3);
		// Row 1 is sea.png, so the gallery opens on the middle of the three pictures.
		list(holiday).getAdapter().getView(1, null, list(holiday)).performClick();
		ShowPicture show = open(ShowPicture.class, AppHarness.started(holiday));
		Gallery2 gallery = (Gallery2) show.findViewById(R.id.gallery);
		assertEquals(3, gallery.getCount());
		assertEquals(1, gallery.getSelectedItemPosition());
		waitForPicture(gallery, 1);

		// A leftward swipe from x 250 to x 50 over 60 ms, followed by 200 frames of scrolling,
		// must move the selection from item 1 to item 2.
		touch(gallery, MotionEvent.ACTION_DOWN, 0, 250, 200);
		touch(gallery, MotionEvent.ACTION_MOVE, 20, 150, 200);
		touch(gallery, MotionEvent.ACTION_MOVE, 40, 50, 200);
		touch(gallery, MotionEvent.ACTION_UP, 60, 50, 200);
		frames(200);
		assertEquals(2, gallery.getSelectedItemPosition());
		waitForPicture(gallery, 2);

		touch(gallery, MotionEvent.ACTION_DOWN, 0, 160, 200);
		// Holding one finger past the long-press timeout and then lifting it turns zooming on,
		// which the toast confirms.
		idleFor(ViewConfiguration.getLongPressTimeout() + 200);
		touch(gallery, MotionEvent.ACTION_UP, 0, 160, 200);
		assertEquals("Zooming turned on.", ShadowToast.getTextOfLatestToast());
		touch(gallery, MotionEvent.ACTION_DOWN, 0, 100, 200);
		// The action carries pointer index 1 above ACTION_POINTER_INDEX_SHIFT, so it reads as a
		// second finger coming down at (150,200).
		touch(gallery, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 10, 100, 200, 150, 200);
		// The fingers move from 50 px apart (100 and 150) to 100 px apart (100 and 200), so the
		// picture's matrix is expected to scale by 100 / 50 = 2.
		touch(gallery, MotionEvent.ACTION_MOVE, 20, 100, 200, 200, 200);
		float[] matrix = new float[9];
		picture(gallery, 2).getImageMatrix().getValues(matrix);
		assertEquals(2f, matrix[Matrix.MSCALE_X], 0.01f);

		// The device's media store, as far as sharing uses it: the picture is stored as its first image.
		Uri stored = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// The next insert id is set so that the picture's insert lands on the uri registered
		// below; the share intent must then carry that same uri.
		shadowOf(show.getContentResolver()).setNextDatabaseIdForInserts(0);
		// Bytes the screen writes to that uri collect in jpeg, so a non-empty buffer shows the
		// picture was written out.
		shadowOf(show.getContentResolver()).registerOutputStream(stored, jpeg);
		shadowOf(show).clickMenuItem(R.id.share);
		// Sharing starts a chooser, and the ACTION_SEND intent sits inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(show).getNextStartedActivity();
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/*", send.getType());
		assertEquals(stored, send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertTrue(jpeg.size() > 0);
		// Storage that can't be written to: nothing is shared, and the screen stays.
		File files = new File(Environment.getExternalStorageDirectory(), "Android/data/" + show.getPackageName() + "/files");
		// tmp.jpg is deleted first because a directory that still holds a file is not deleted.
		new File(files, "tmp.jpg").delete();
		files.delete();
		// A plain file now sits where the app's external files directory was, so nothing can be
		// written under that path.
		files.createNewFile();
		shadowOf(show).clickMenuItem(R.id.share);
		// With the write failing, the share starts no activity at all.
		assertNull(shadowOf(show).getNextStartedActivity());

		shadowOf(show).clickMenuItem(R.id.slideshow);
		// The slideshow item only shows this dialog message.
		assertEquals("This is only available in the full version.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void videoLibraryShowsFoldersThumbnailsFiltersAndStartsAVideo() {
		// The video root lists three fixed rows before any folder: a separator, play all and
		// locally downloaded files.
		VideoLibrary root = open(VideoLibrary.class, AppHarness.fromMain(connect(), R.id.ButtonVideoLibrary));
		assertEquals(List.of("-", "Play all in this folder sequentially", "Locally downloaded files", "C:\\Media\\Videos"),
				AppHarness.rows(list(root), 4));
		// Index 3 is the first folder row, the Videos folder.
		list(root).getAdapter().getView(3, null, list(root)).performClick();
		VideoLibrary videos = open(VideoLibrary.class, AppHarness.started(root));
		ListView list = list(videos);
		assertEquals(List.of("-", "Play all in this folder sequentially", "Locally downloaded files", "Cartoons",
				"Holiday clip.mp4"), AppHarness.rows(list, 5));
		// Row 4 is Holiday clip.mp4, after the fixed rows and the Cartoons folder.
		waitForImage((ImageView) list.getAdapter().getView(4, null, list).findViewById(R.id.movie_thumb_icon));
		// Bound again, the row takes its thumbnail from the cache at once.
		assertTrue(((ImageView) list.getAdapter().getView(4, null, list).findViewById(R.id.movie_thumb_icon))
				.getDrawable() instanceof BitmapDrawable);

		((EditText) videos.findViewById(R.id.search_box)).setText("clip");
		// With "clip" the three fixed rows stay while Cartoons is filtered out, so the clip moves
		// up to index 3.
		assertEquals("Holiday clip.mp4", AppHarness.rows(list, 4).get(3));
		list.getAdapter().getView(3, null, list).performClick();
		// A single video starts StreamVideo with the server url, the stored token and the full
		// path.
		Intent play = AppHarness.started(videos);
		assertEquals(StreamVideo.class.getName(), play.getComponent().getClassName());
		assertEquals(server(), play.getStringExtra("url"));
		assertEquals(AppHarness.prefs().getString("token", null), play.getStringExtra("token"));
		// The token must also be one the server still holds.
		assertTrue(AppHarness.server().tokens.contains(play.getStringExtra("token")));
		assertEquals("C:\\Media\\Videos\\Holiday clip.mp4", play.getStringExtra("filename"));
		// The default of true means a missing playMore extra fails this check.
		assertFalse(play.getBooleanExtra("playMore", true));
		// Starting a video also stores its path as latestMedia in prefs.
		assertEquals("C:\\Media\\Videos\\Holiday clip.mp4", AppHarness.prefs().getString("latestMedia", null));
	}

	@Test
	public void allVideosListsEveryVideoGroupedByFolderAndStartsOne() {
		// With AllVideos set, the same Videos button opens VideoLibraryRecurse instead of
		// VideoLibrary.
		AppHarness.prefs().edit().putBoolean("AllVideos", true).commit();
		VideoLibraryRecurse all = open(VideoLibraryRecurse.class, AppHarness.fromMain(connect(), R.id.ButtonVideoLibrary));
		ExpandableListView view = all.getExpandableListView();
		GroupedVideoAdapter adapter = (GroupedVideoAdapter) all.getExpandableListAdapter();
		// The adapter is read once, and the wait polls until it holds a single group with the
		// three videos found across the folder tree.
		AppHarness.waitFor("all videos", () -> adapter != null && adapter.getGroupCount() == 1 && adapter.getChildrenCount(0) == 3);
		assertEquals("All folders", adapter.getGroup(0));
		View first = adapter.getChildView(0, 0, false, null, view);
		assertEquals("Bird & cat.mkv", ((TextView) first.findViewById(R.id.name_text_view)).getText().toString());
		waitForImage((ImageView) first.findViewById(R.id.movie_thumb_icon));

		// Sorting by directory regroups the same videos by folder: two groups, the top folder
		// first.
		shadowOf(all).clickMenuItem(R.id.sort_directory);
		assertEquals(2, adapter.getGroupCount());
		assertEquals("C:\\Media\\Videos", adapter.getGroup(0));
		assertEquals("C:\\Media\\Videos\\Cartoons", adapter.getGroup(1));
		view.expandGroup(1);
		// Child 1 of group 1 is Rabbit.avi; turning its packed position into a flat list position
		// needs the group expanded first.
		view.performItemClick(null, view.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 1)), 0);
		Intent play = AppHarness.started(all);
		assertEquals(StreamVideo.class.getName(), play.getComponent().getClassName());
		assertEquals(server(), play.getStringExtra("url"));
		assertTrue(AppHarness.server().tokens.contains(play.getStringExtra("token")));
		assertEquals("C:\\Media\\Videos\\Cartoons\\Rabbit.avi", play.getStringExtra("filename"));
	}

	@Test
	public void playAllStartsTheFolderVideosOneAfterAnother() {
		// The Cartoons folder lists five rows: the three fixed rows, then Bird & cat.mkv at 3 and
		// Rabbit.avi at 4.
		Intent intent = AppHarness.fromMain(connect(), R.id.ButtonVideoLibrary).putExtra("directory", "C:\\Media\\Videos\\Cartoons");
		VideoLibrary cartoons = open(VideoLibrary.class, intent);
		AppHarness.rows(list(cartoons), 5);
		// Row 1, play all, starts the folder's first video for a result, carrying its row index 3
		// and playMore true.
		list(cartoons).getAdapter().getView(1, null, list(cartoons)).performClick();
		ShadowActivity.IntentForResult first = shadowOf(cartoons).getNextStartedActivityForResult();
		assertEquals("C:\\Media\\Videos\\Cartoons\\Bird & cat.mkv", first.intent.getStringExtra("filename"));
		assertEquals(3, first.intent.getIntExtra("index", -1));
		assertTrue(first.intent.getBooleanExtra("playMore", false));

		// Returning RESULT_OK with index 3 makes the screen start the next row, index 4, with
		// startImmediately set.
		shadowOf(cartoons).receiveResult(first.intent, Activity.RESULT_OK, new Intent().putExtra("index", 3));
		Intent next = shadowOf(cartoons).getNextStartedActivityForResult().intent;
		assertEquals("C:\\Media\\Videos\\Cartoons\\Rabbit.avi", next.getStringExtra("filename"));
		assertEquals(4, next.getIntExtra("index", -1));
		assertEquals(server(), next.getStringExtra("url"));
		assertTrue(next.getBooleanExtra("startImmediately", false));
		// Drains any other started activities so the final check sees only what the last result
		// starts.
		while (shadowOf(cartoons).getNextStartedActivity() != null)
			;
		shadowOf(cartoons).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("index", 4));
		// After the last video, index 4, nothing more is started.
		assertEquals(null, shadowOf(cartoons).getNextStartedActivity());
	}

	@Test
	public void aRowBoundAgainKeepsItsWaitingThumbnailLoad() throws InterruptedException {
		Intent intent = AppHarness.fromMain(connect(), R.id.ButtonVideoLibrary).putExtra("directory", "C:\\Media\\Videos");
		VideoLibrary videos;
		synchronized (AppHarness.server()) { // the folder's answer waits until the screen is up
			videos = open(VideoLibrary.class, intent);
		}
		((Thread) ReflectionHelpers.getField(videos, "fetchThread")).join(20000);
		ListView list = list(videos);
		synchronized (AppHarness.server()) { // the server answers no thumbnail until the block ends
			AppHarness.rows(list, 5);
			for (int i = 0; i < 5; i++) // five views loading the clip's thumbnail take every loader thread
				list.getAdapter().getView(4, null, list);
			// This sixth binding finds every loader busy, so its thumbnail load stays waiting and
			// the view keeps its waiting drawable.
			View clip = list.getAdapter().getView(4, null, list);
			Drawable waiting = ((ImageView) clip.findViewById(R.id.movie_thumb_icon)).getDrawable();
			// Binding the row again into the same view must leave that waiting drawable in place
			// rather than replace it.
			list.getAdapter().getView(4, clip, list);
			assertSame(waiting, ((ImageView) clip.findViewById(R.id.movie_thumb_icon)).getDrawable());
		}
	}

	@Test
	public void filtersWidenAgainWhenLettersAreDeleted() {
		// Both screens below are opened from this one connected main screen.
		RemPotatoClient main = connect();
		PictureLibrary holiday = open(PictureLibrary.class,
				AppHarness.fromMain(main, R.id.Pictures).putExtra("directory", "C:\\Media\\Pictures\\Holiday"));
		AppHarness.rows(list(holiday), 3);
		EditText search = (EditText) holiday.findViewById(R.id.search_box);
		search.setText("su");
		assertEquals(List.of("sunset.png"), AppHarness.rows(list(holiday), 1));
		// Going from "su" back to "s" must widen the list again: sea.png returns though it was
		// filtered out a step before.
		search.setText("s");
		assertEquals(List.of("sea.png", "sunset.png"), AppHarness.rows(list(holiday), 2));

		VideoLibrary videos = open(VideoLibrary.class,
				AppHarness.fromMain(main, R.id.ButtonVideoLibrary).putExtra("directory", "C:\\Media\\Videos"));
		AppHarness.rows(list(videos), 5);
		search = (EditText) videos.findViewById(R.id.search_box);
		search.setText("ca");
		assertEquals("Cartoons", AppHarness.rows(list(videos), 4).get(3));
		search.setText("c");
		// Cartoons and the clip both contain "c"; only the two rows after the three fixed rows are
		// compared.
		assertEquals(List.of("Cartoons", "Holiday clip.mp4"), AppHarness.rows(list(videos), 5).subList(3, 5));
	}

	@Test
	public void aRefusedTokenShowsConnectionLost() {
		RemPotatoClient main = connect();
		Intent pictures = AppHarness.fromMain(main, R.id.Pictures);
		Intent videos = AppHarness.fromMain(main, R.id.ButtonVideoLibrary);
		// The intents were taken while the token was valid; removing it from the server makes the
		// requests of both screens opened afterwards refused.
		AppHarness.server().tokens.remove(AppHarness.prefs().getString("token", null));
		PictureLibrary pictureLibrary = open(PictureLibrary.class, pictures);
		AppHarness.waitFor("the toast", () -> "Connection lost".equals(ShadowToast.getTextOfLatestToast()));
		// The picture library shows no rows at all.
		assertEquals(0, list(pictureLibrary).getAdapter().getCount());
		// Cleared so the second wait needs a new toast from the video library.
		ShadowToast.reset();
		VideoLibrary videoLibrary = open(VideoLibrary.class, videos);
		AppHarness.waitFor("the toast", () -> "Connection lost".equals(ShadowToast.getTextOfLatestToast()));
		// The video library still shows its three fixed rows.
		assertEquals(3, AppHarness.rows(list(videoLibrary), 3).size());
	}

	@Test
	public void theCastButtonOffersThePurchaseUntilBoughtThenConnects() {
		Intent intent = AppHarness.fromMain(connect(), R.id.Pictures);
		PictureLibrary unpaid = open(PictureLibrary.class, intent);
		// Without the purchase pref, this tap starts the InApps screen.
		tapMenuItem(unpaid, R.menu.about_menu);
		assertEquals(InApps.class.getName(), shadowOf(unpaid).getNextStartedActivity().getComponent().getClassName());

		// The pref key is used exactly as written, spaces included; a screen built after it is set
		// to true takes the cast path instead.
		AppHarness.prefs().edit().putBoolean(" Betaa1dVoorCast   ", true).commit();
		PictureLibrary paid = open(PictureLibrary.class, intent);
		// The cast manager starts out not connected, and the media route item connects it.
		assertFalse(RemPotatoClient.getCastManager(paid).isConnected());
		tapMenuItem(paid, R.id.media_route_menu_item);
		assertTrue(RemPotatoClient.getCastManager(paid).isConnected());
	}

	/** Taps the item of the screen's options menu as the menu itself would, through its click listener. */
	private static void tapMenuItem(Activity screen, int id) {
		Menu menu = new RoboMenu(screen);
		// A fresh RoboMenu is filled by the screen's own onCreateOptionsMenu, so the found item
		// exists with whatever listener the screen attached to it.
		screen.onCreateOptionsMenu(menu);
		((RoboMenuItem) menu.findItem(id)).click();
	}
}
