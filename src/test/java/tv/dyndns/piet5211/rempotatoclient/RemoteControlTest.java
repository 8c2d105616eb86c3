/*
 * Tests both remote control screens: RemoteControl with one button per key, and RemoteControlFlex
 * with a grid of slots that a long press can reassign. Each test builds its screen from
 * remoteIntent, which writes prefs, connects the main screen and clears the server's recorded keys
 * so only the test's own presses count. Presses are checked by waiting on the server's remoteKeys
 * list until it reaches the expected size. Error cases switch off the server's helperRunning flag
 * or store a refused token and wait for the toast each reply brings, restoring the helper in a
 * finally block.
 */
package tv.dyndns.piet5211.rempotatoclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteControlTest {

	/** The intent the main screen's remote button starts once connected; flex sets FlexRemoteControl first. */
	private static Intent remoteIntent(boolean flex) {
		// The prefs are committed before the main screen is built, so FlexRemoteControl already
		// decides which remote the button's intent opens.
		AppHarness.prefs().edit().putBoolean("firts", false).putBoolean("FlexRemoteControl", flex).commit();
		AppHarness.setUpDone("0");
		Intent remote = AppHarness.fromMain(AppHarness.connectedMain(), R.id.remotecontrol);
		// Cleared after the connection so the key count starts at zero for the test's own presses.
		AppHarness.server().remoteKeys.clear();
		return remote;
	}

	/**
	 * A DOWN, then the clock moved 100 ms past the long-press timeout so the pending long-press
	 * callback runs, then UP and an idle to run whatever the long press posted.
	 */
	private static void longPress(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
		v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 50, 50, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void eachButtonSendsItsKey() {
		RemoteControl rc = Robolectric.buildActivity(RemoteControl.class, remoteIntent(false)).setup().get();
		// The plain remote keeps its text field hidden.
		assertEquals(View.GONE, rc.findViewById(R.id.editText).getVisibility());
		int[] ids = { R.id.play, R.id.pause, R.id.stop, R.id.ffw, R.id.rew, R.id.skipback, R.id.skipfwd, R.id.record,
				R.id.navup, R.id.navdown, R.id.navleft, R.id.navright, R.id.navback, R.id.info, R.id.dvdmenu, R.id.ok,
				R.id.clear, R.id.enter, R.id.volup, R.id.voldown, R.id.volmute, R.id.chanup, R.id.chandown, R.id.num0,
				R.id.num1, R.id.num2, R.id.num3, R.id.num4, R.id.num5, R.id.num6, R.id.num7, R.id.num8, R.id.num9,
				R.id.numhash, R.id.numstar, R.id.textxx, R.id.textred, R.id.textgreen, R.id.textyellow, R.id.textblue,
				R.id.gotoguide, R.id.gotolivetv, R.id.gotorectv, R.id.greenbutton, R.id.power };
		// Each click waits for the server's count to reach i + 1 before the next, so the keys
		// arrive in button order; sent is a fresh variable because the lambda cannot capture the
		// changing i.
		for (int i = 0; i < ids.length; i++) {
			rc.findViewById(ids[i]).performClick();
			int sent = i + 1;
			AppHarness.waitFor("key sent", () -> AppHarness.server().remoteKeys.size() == sent);
		}
		// The server must record exactly the 45 key names in button order; the textxx button sends
		// Text.
		assertEquals(Arrays.asList(("Play Pause Stop Ffw Rew SkipBack SkipFwd Record NavUp NavDown NavLeft NavRight"
				+ " NavBack Info DVDMenu Ok Clear Enter VolUp VolDown VolMute ChanUp ChanDown Num0 Num1 Num2 Num3 Num4"
				+ " Num5 Num6 Num7 Num8 Num9 NumHash NumStar Text TextRed TextGreen TextYellow TextBlue GotoGuide"
				+ " GotoLiveTV GotoRecTV GreenButton Power").split(" ")), AppHarness.server().remoteKeys);
	}

	@Test
	public void flexibleRemoteSendsEachSlotsKeyAndKeepsAReassignedSlot() {
		Intent intent = remoteIntent(true);
		ActivityController<RemoteControlFlex> flex = Robolectric.buildActivity(RemoteControlFlex.class, intent).setup();
		RelativeLayout grid = flex.get().findViewById(R.id.relativeLayout);
		// Waits until layout gives slot 16 a width before tapping it; untouched, that slot sends
		// Play.
		AppHarness.waitFor("grid laid out", () -> grid.getChildAt(16).getWidth() > 0);
		grid.getChildAt(16).performClick();
		AppHarness.waitFor("Play sent", () -> AppHarness.server().remoteKeys.size() == 1);
		longPress(grid.getChildAt(16)); // reassigns only: sends no key
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(44); // Power in the list
		grid.getChildAt(16).performClick();
		AppHarness.waitFor("Power sent", () -> AppHarness.server().remoteKeys.size() == 2);
		// The screen is torn down and built anew from the same intent, so slot 16 still sending
		// Power shows the reassignment outlives the screen that made it.
		flex.pause().stop().destroy();
		RemoteControlFlex again = Robolectric.buildActivity(RemoteControlFlex.class, intent).setup().get();
		((RelativeLayout) again.findViewById(R.id.relativeLayout)).getChildAt(16).performClick();
		AppHarness.waitFor("Power sent again", () -> AppHarness.server().remoteKeys.size() == 3);
		assertEquals(Arrays.asList("Play", "Power", "Power"), AppHarness.server().remoteKeys);
	}

	@Test
	public void aReassignedSlotShowsItsNewKeysIcon() {
		RemoteControlFlex flex = Robolectric.buildActivity(RemoteControlFlex.class, remoteIntent(true)).setup().get();
		RelativeLayout grid = flex.findViewById(R.id.relativeLayout);
		AppHarness.waitFor("grid laid out", () -> grid.getChildAt(16).getWidth() > 0);
		longPress(grid.getChildAt(16));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(44); // Power
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		// Drawing the slot onto a shadow canvas records the drawables by resource name, so the
		// description should name power and no longer play.
		grid.getChildAt(16).draw(canvas);
		String drawn = shadowOf(canvas).getDescription();
		assertTrue(drawn, drawn.contains("drawable/power") && !drawn.contains("drawable/play"));
	}

	@Test
	public void anEmptySlotHasNoActionOnTapOrLongPress() {
		RemoteControlFlex flex = Robolectric.buildActivity(RemoteControlFlex.class, remoteIntent(true)).setup().get();
		RelativeLayout grid = flex.findViewById(R.id.relativeLayout);
		AppHarness.waitFor("grid laid out", () -> grid.getChildAt(3).getWidth() > 0);
		// Slot 3 holds no key, so a tap only toasts.
		grid.getChildAt(3).performClick();
		assertEquals("No action found for this button.", ShadowToast.getTextOfLatestToast());
		// Reset so the long press must bring its own toast.
		ShadowToast.reset();
		longPress(grid.getChildAt(3));
		assertEquals("No action found for this button.", ShadowToast.getTextOfLatestToast());
		// Neither the tap nor the long press on the empty slot sends anything to the server.
		assertEquals(Collections.emptyList(), AppHarness.server().remoteKeys);
	}

	@Test
	public void helperNotRunningAndRefusedTokenGiveTheirMessages() {
		MediaServer server = AppHarness.server();
		Intent intent = remoteIntent(false);
		View play = Robolectric.buildActivity(RemoteControl.class, intent).setup().get().findViewById(R.id.play);
		RemoteControlFlex flex = Robolectric.buildActivity(RemoteControlFlex.class, intent).setup().get();
		View flexPlay = ((RelativeLayout) flex.findViewById(R.id.relativeLayout)).getChildAt(16);
		// With the helper switched off the server answers with the helper message; switched back
		// on in finally so later tests find it running.
		server.helperRunning = false;
		try {
			play.performClick();
			toast("IR Helper not running");
			ShadowToast.reset();
			flexPlay.performClick();
			toast("IR Helper not running");
		} finally {
			server.helperRunning = true;
		}
		// Both screens were built before this change, yet both must send the new token, which the
		// server refuses.
		AppHarness.prefs().edit().putString("token", "refused").commit();
		ShadowToast.reset();
		play.performClick();
		toast("Token not valid");
		ShadowToast.reset();
		flexPlay.performClick();
		toast("Token not valid");
		// None of the failed presses is recorded by the server.
		assertEquals(Collections.emptyList(), server.remoteKeys);
	}

	/** Waits for the toast a key's reply brings. */
	private static void toast(String text) {
		AppHarness.waitFor(text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void bothRemotesSendKeysOffTheMainThread() {
		Intent intent = remoteIntent(false);
		View play = Robolectric.buildActivity(RemoteControl.class, intent).setup().get().findViewById(R.id.play);
		RemoteControlFlex flex = Robolectric.buildActivity(RemoteControlFlex.class, intent).setup().get();
		// Cleared just before the presses, so an empty list afterwards shows that neither remote
		// connected on the main thread.
		AppHarness.mainThreadConnects.clear();
		play.performClick();
		AppHarness.waitFor("key sent", () -> AppHarness.server().remoteKeys.size() == 1);
		((RelativeLayout) flex.findViewById(R.id.relativeLayout)).getChildAt(16).performClick();
		AppHarness.waitFor("flexible key sent", () -> AppHarness.server().remoteKeys.size() == 2);
		assertEquals(Collections.emptyList(), AppHarness.mainThreadConnects);
	}
}
