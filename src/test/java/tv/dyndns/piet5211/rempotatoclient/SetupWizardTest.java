/*
 * Drives the basic and advanced set-up wizards from screen to screen in Robolectric against the
 * harness's test server, and checks what each wizard leaves in the preferences and the profile
 * database. The helpers click a view, take the intent the current screen started and build that
 * activity, so each screen is reached the way the app reaches it. Waits go through
 * AppHarness.waitFor, because the connection tests and the connect step finish later than the
 * click. AppHarness.server() and AppHarness.prefs() are shared by all the tests here, and the
 * tests read tokens, profiles and preference values from them.
 */
package tv.dyndns.piet5211.rempotatoclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.net.ServerSocket;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The basic and the advanced set-up wizards, from the first start to the connected main screen. */
@RunWith(RobolectricTestRunner.class)
public class SetupWizardTest {
	/**
	 * Read once, when the class loads, from the shared harness server, so every test types the
	 * same port.
	 */
	static final String PORT = String.valueOf(AppHarness.server().getPort());

	/** Clicks a view of the screen and returns the screen it starts, already set up. */
	static Activity next(Activity screen, int view) {
		screen.findViewById(view).performClick();
		AppHarness.waitFor("click handled", () -> true);
		Intent intent = AppHarness.lastStarted(screen);
		// setup() takes the built activity through create, start and resume, so the returned
		// screen already has its views and listeners in place.
		return Robolectric.buildActivity(classOf(intent), intent).setup().get();
	}

	@SuppressWarnings("unchecked")
	static Class<? extends Activity> classOf(Intent intent) {
		try {
			// The started intent names its target by class name, and the class is looked up by
			// that name; an unknown name fails the test as an AssertionError instead of a checked
			// exception.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	/** Presses a connection-test button and waits for the toast of its result. */
	static void check(Activity screen, int button) {
		// ShadowToast keeps counting across calls, so the count is taken before the click and the
		// wait ends only on a toast shown after it, not on one left from an earlier check.
		int toasts = ShadowToast.shownToastCount();
		screen.findViewById(button).performClick();
		AppHarness.waitFor("test result", () -> ShadowToast.shownToastCount() > toasts);
	}

	static RemPotatoClient firstStart() {
		AppHarness.onWifi();
		RemPotatoClient main = Robolectric.buildActivity(RemPotatoClient.class).setup().get();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The wait ends once the latest dialog is no longer the EULA, which is the next dialog
		// that first start shows.
		AppHarness.waitFor("set-up prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != eula);
		return main;
	}

	static void waitConnected(Activity main, String profile) {
		// Connection is judged from the title: for profile "Server" the title must end with "
		// Server".
		AppHarness.waitFor("connected to " + profile, () -> main.getTitle().toString().endsWith(" " + profile));
	}

	@Test
	public void basicWizardEndsOnTheMainScreenConnected() {
		RemPotatoClient main = firstStart();
		// Positive on the set-up prompt starts the basic wizard, as the class-name check below
		// confirms.
		AppHarness.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent wizard = AppHarness.lastStarted(main);
		assertEquals(RMCSetupWizard.class.getName(), wizard.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(RMCSetupWizard.class, wizard).setup().get();
		// Three Next clicks from the first screen reach the address-and-port screen.
		screen = next(next(next(screen, R.id.Next), R.id.Next), R.id.Next);
		assertTrue(screen instanceof RMCSetupWizard2c);
		type(screen, R.id.IP, "127.0.0.1");
		type(screen, R.id.Port, PORT);
		// Next stays hidden until a connection test succeeds, and the check after the test shows
		// it again.
		assertEquals(View.GONE, screen.findViewById(R.id.Next).getVisibility());
		check(screen, R.id.Test);
		assertEquals(main.getString(R.string.RPready), ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.Next).getVisibility());
		screen = next(screen, R.id.Next);
		// The login fields stay hidden until the security option is clicked.
		assertEquals(View.GONE, screen.findViewById(R.id.username).getVisibility());
		screen.findViewById(R.id.security).performClick();
		assertEquals(View.VISIBLE, screen.findViewById(R.id.username).getVisibility());
		type(screen, R.id.username, AppHarness.USER);
		type(screen, R.id.pwd, AppHarness.PASSWORD);
		screen = next(screen, R.id.Next);
		screen.findViewById(R.id.Thunderbolt).performClick();
		assertTrue(AppHarness.prefs().getBoolean("UseFixedMediaPlayer", false));
		Activity connected = next(screen, R.id.Next);
		waitConnected(connected, "Server");
		// The token the app saved must be one the test server issued, which shows that the login
		// went through.
		assertTrue(AppHarness.server().tokens.contains(AppHarness.prefs().getString("token", "")));
	}

	@Test
	public void advancedWizardEndsWithTheTestedServerSelected() {
		RemPotatoClient main = firstStart();
		// Set before the advanced wizard starts, so the two clicks on customrates can be seen to
		// change it from "7" to "5".
		AppHarness.prefs().edit().putString("qualityPref", "7").commit();
		shadowOf(main).clickMenuItem(R.id.setupAdvRMC);
		Intent wizard = AppHarness.lastStarted(main);
		assertEquals(RMCSetupAdvancedWizard.class.getName(), wizard.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(RMCSetupAdvancedWizard.class, wizard).setup().get();
		screen = next(next(screen, R.id.Next), R.id.Next);
		assertTrue(screen instanceof RMCSetupAdvancedWizard4);
		// Choosing the second address here makes the wizard end with the profile "Srvr2" selected.
		screen.findViewById(R.id.address2b).performClick();
		type(screen, R.id.address1, "127.0.0.1");
		type(screen, R.id.port1, PORT);
		type(screen, R.id.address2, "127.0.0.1");
		type(screen, R.id.port2, PORT);
		check(screen, R.id.Test);
		check(screen, R.id.Test2);
		screen = next(screen, R.id.Next);
		screen.findViewById(R.id.customrates).performClick();
		screen.findViewById(R.id.customrates).performClick();
		assertEquals("5", AppHarness.prefs().getString("qualityPref", ""));
		Activity connected = next(screen, R.id.Next);
		waitConnected(connected, "Srvr2");
		assertEquals(AppHarness.server().getPort() + "", new ProfileDatabase(main).getSelectedProfile().getPort());
	}

	@Test
	public void aFailedConnectionTestKeepsTheWizardsFromGoingOn() throws Exception {
		// Binding port 0 gets a free port from the system, and closing the socket at once leaves
		// it with no listener, so a connection test to it fails.
		int closed;
		try (ServerSocket s = new ServerSocket(0)) {
			closed = s.getLocalPort();
		}
		AppHarness.onWifi();
		Activity basic = Robolectric.buildActivity(RMCSetupWizard2c.class).setup().get();
		type(basic, R.id.IP, "127.0.0.1");
		type(basic, R.id.Port, String.valueOf(closed));
		check(basic, R.id.Test);
		assertEquals(basic.getString(R.string.SocketException), ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, basic.findViewById(R.id.Next).getVisibility());
		// A failed test in the basic wizard must not save any profile.
		assertTrue(new ProfileDatabase(basic).getProfiles().isEmpty());

		Activity advanced = Robolectric.buildActivity(RMCSetupAdvancedWizard4.class).setup().get();
		type(advanced, R.id.address1, "127.0.0.1");
		type(advanced, R.id.port1, String.valueOf(closed));
		check(advanced, R.id.Test);
		// With the test failed, Next shows the NoSuccess dialog, starts no activity and leaves the
		// first profile's host empty.
		advanced.findViewById(R.id.Next).performClick();
		AlertDialog noSuccess = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(advanced.getString(R.string.NoSuccess), shadowOf(noSuccess).getMessage());
		assertEquals(null, shadowOf(advanced).getNextStartedActivity());
		assertEquals("", new ProfileDatabase(advanced).getProfiles().get(0).getHost());
	}

	@Test
	public void theConnectionTestAsksTheServerOffTheMainThread() {
		AppHarness.onWifi();
		Activity basic = Robolectric.buildActivity(RMCSetupWizard2c.class).setup().get();
		type(basic, R.id.IP, "127.0.0.1");
		type(basic, R.id.Port, PORT);
		// Cleared first, so the list holds only the connects this check makes; it must stay empty
		// for the test to pass.
		AppHarness.mainThreadConnects.clear();
		check(basic, R.id.Test);
		assertEquals(View.VISIBLE, basic.findViewById(R.id.Next).getVisibility());
		assertEquals(Collections.emptyList(), AppHarness.mainThreadConnects);
	}

	@Test
	public void aServerPickedInTheAdvancedWizardStaysSelectedWithoutATest() {
		// Picking the second address and then going back with Previous, with no connection test,
		// must still leave "Srvr2" as the selected profile.
		Activity advanced = Robolectric.buildActivity(RMCSetupAdvancedWizard4.class).setup().get();
		advanced.findViewById(R.id.address2b).performClick();
		advanced.findViewById(R.id.Previous).performClick();
		assertEquals("Srvr2", new ProfileDatabase(advanced).getSelectedProfile().getProfile());
	}
}
