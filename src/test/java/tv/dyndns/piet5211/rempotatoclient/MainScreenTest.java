/*
 * Tests check the main screen against the stub server in each of the seven custombuttons layouts,
 * 0 to 6. In each layout, every button in BUTTONS must start SCREENS at the same index, with the
 * server's url and an issued token. Other tests check that tile labels wrap between words on a
 * small screen, that extras carry the server settings, and that a server lacking a capability
 * answers each button with a toast.
 */
package tv.dyndns.piet5211.rempotatoclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Layout;
import android.widget.Button;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import server.MediaServer;

/** The main screen: its seven button layouts and what each feature button opens. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
	/**
	 * Parallel to SCREENS and to the messages array further down, so all three must keep the same
	 * order; the channels and live TV buttons both open TVServiceList.
	 */
	static final int[] BUTTONS = { R.id.ButtonBrowseEPG, R.id.ButtonBrowseChannels, R.id.ButtonScheduleManual,
			R.id.ButtonBrowseScheduledRecordings, R.id.ButtonRecordings, R.id.ButtonVideoLibrary, R.id.ButtonSearch,
			R.id.Music, R.id.Pictures, R.id.remotecontrol, R.id.livetv };
	static final Class<?>[] SCREENS = { BrowseEPGUI.class, TVServiceList.class, ScheduleManual.class,
			BrowseScheduledRecordings.class, TVProgrammeRecordedList.class, VideoLibrary.class, SearchEPGUI.class,
			Music.class, PictureLibrary.class, RemoteControl.class, TVServiceList.class };

	/** Presses the main screen's button: the Intent it starts, or null when it starts none. */
	static Intent click(RemPotatoClient main, int button) {
		main.findViewById(button).performClick();
		AppHarness.waitFor("click handled", () -> true);
		// getNextStartedActivity takes the queued intent, or gives null when the click started
		// none.
		return shadowOf(main).getNextStartedActivity();
	}

	@Test
	public void eachLayoutOpensEveryFeatureScreen() {
		AppHarness.setUpDone("0");
		for (int layout = 0; layout <= 6; layout++) {
			// Each layout gets a fresh connected main screen, so one layout's screen never carries
			// over to the next.
			AppHarness.prefs().edit().putString("custombuttons", String.valueOf(layout)).putBoolean("ShowEPGBubble", false)
					.commit();
			RemPotatoClient main = AppHarness.connectedMain();
			for (int i = 0; i < BUTTONS.length; i++) {
				Intent screen = AppHarness.fromMain(main, BUTTONS[i]);
				assertNotNull("layout " + layout + " button " + i, screen);
				assertEquals(SCREENS[i].getName(), screen.getComponent().getClassName());
				assertEquals(AppHarness.server().getUrl(), screen.getStringExtra("url"));
				// The token must be one the server actually issued.
				assertTrue(AppHarness.server().tokens.contains(screen.getStringExtra("token")));
			}
		}
	}

	/**
	 * Native graphics makes text layout measure real glyphs, and the qualifiers give a 320 by 569
	 * dp screen.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w320dp-h569dp")
	public void tileLabelsBreakBetweenWordsAndFitUnderTheArtOnASmallScreen() {
		AppHarness.setUpDone("3");
		AppHarness.prefs().edit().putBoolean("ShowEPGBubble", false).commit();
		RemPotatoClient main = AppHarness.connectedMain();
		AppHarness.waitFor("laid out", () -> main.findViewById(R.id.ButtonBrowseEPG).getWidth() > 0);
		for (int id : BUTTONS) {
			Button tile = (Button) main.findViewById(id);
			Layout label = tile.getLayout();
			String text = label.getText().toString();
			// Every line but the last must end in a space: a label broken as "Recorded " and "TV"
			// passes, while "Recor" and "ded TV" fails.
			for (int line = 0; line < label.getLineCount() - 1; line++)
				assertEquals(text, ' ', text.charAt(label.getLineEnd(line) - 1));
			// The label must fit in the tile's height minus its compound padding, which TextView
			// counts to include the drawable above the text.
			assertTrue(text, label.getHeight() <= tile.getHeight() - tile.getCompoundPaddingTop() - tile.getCompoundPaddingBottom());
		}
	}

	@Test
	public void featureExtrasCarryTheServerSettings() {
		AppHarness.setUpDone("6");
		RemPotatoClient main = AppHarness.connectedMain();
		Intent epg = AppHarness.fromMain(main, R.id.ButtonBrowseEPG);
		assertEquals("4", epg.getStringExtra("defaultQuality"));
		assertEquals("120", epg.getStringExtra("defaultPostPadding"));
		assertEquals("http://127.0.0.1", epg.getStringExtra("urlkaal"));
		// Only the Live TV button sets livetv to true; the channels button must send false, and
		// the default of true makes a missing extra fail.
		assertTrue(AppHarness.fromMain(main, R.id.livetv).getBooleanExtra("livetv", false));
		assertEquals(false, AppHarness.fromMain(main, R.id.ButtonBrowseChannels).getBooleanExtra("livetv", true));
	}

	@Test
	public void aServerWithoutACapabilitySaysWhy() throws Exception {
		// A second stub server, started on port 0 and reached through getPort, whose capabilities
		// can be changed during the test.
		MediaServer bare = MediaServer.start(0, new File("stubs/server/data"), AppHarness.USER, AppHarness.PASSWORD);
		try {
			bare.capabilities = "STREAM-MSWMSP";
			AppHarness.setUpDone("3");
			AppHarness.prefs().edit().putBoolean("ShowEPGBubble", false).commit();
			// The selected profile is dropped and one pointing at the bare server is added, so
			// connectedMain talks to it.
			new ProfileDatabase(org.robolectric.RuntimeEnvironment.getApplication()).deselectProfile();
			AppHarness.addProfile("Home", "127.0.0.1", bare.getPort(), AppHarness.PASSWORD);
			RemPotatoClient main = AppHarness.connectedMain();
			int[] messages = { R.string.ServerNotMC, R.string.ServerNotMC, R.string.ServerNotMC, R.string.ServerNotMC,
					R.string.ServerNoRecTV, R.string.ServerNoVideo, R.string.ServerNotMC, R.string.ServerNoMusic,
					R.string.ServerNoPic, R.string.ServerNotMC, R.string.ServerNotMC };
			for (int i = 0; i < BUTTONS.length; i++) {
				ShadowToast.reset();
				Intent screen = click(main, BUTTONS[i]);
				assertEquals("button " + i, main.getString(messages[i]), ShadowToast.getTextOfLatestToast());
				// The video library button may still start a screen, so null is asserted only for
				// the other buttons.
				if (BUTTONS[i] != R.id.ButtonVideoLibrary)
					assertNull(screen);
			}
			bare.capabilities = "MCE";
			// The screen reconnects so the changed capabilities are read; with "MCE" only, the
			// Live TV button must report that the server cannot stream.
			main = AppHarness.connectedMain();
			ShadowToast.reset();
			click(main, R.id.livetv);
			assertEquals(main.getString(R.string.ServerCantStream), ShadowToast.getTextOfLatestToast());
		} finally {
			// Stopped in finally so a failed assertion does not leave the bare server running.
			bare.stop();
		}
	}
}
