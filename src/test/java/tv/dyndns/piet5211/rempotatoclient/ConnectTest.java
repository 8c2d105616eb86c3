/*
 * Robolectric tests of how the main screen connects to the selected profile at AppHarness's local
 * server. They cover the message shown for a good login and for each kind of failure, a retry
 * after the connection is cancelled, the token-refresh thread ending when the screen is destroyed,
 * and the server options dialog with its profile list and edit form. Each test waits on the main
 * screen's title, which ends with the profile's name once an attempt is over.
 */
package tv.dyndns.piet5211.rempotatoclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.widget.ListView;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Connecting to the selected profile, the server options and the profile list. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

	/** Makes the given profile the only selected one. */
	static void select(String name, String host, String port, boolean login, String password) {
		// deselectProfile runs first and the new profile is then added as selected, so it is the
		// only selected one when the main screen starts.
		ProfileDatabase db = new ProfileDatabase(RuntimeEnvironment.getApplication());
		db.deselectProfile();
		db.addProfile(new ConnectionProfile(name, host, port, login, AppHarness.USER, password, true));
	}

	/** Starts the main screen and returns the message it shows once it has tried to connect. */
	static String connectMessage(String profile) {
		// Reset so that the latest toast can only come from this start.
		ShadowToast.reset();
		RemPotatoClient main = Robolectric.buildActivity(RemPotatoClient.class).setup().get();
		AppHarness.waitFor("connect to " + profile, () -> main.getTitle().toString().endsWith(" " + profile));
		return ShadowToast.getTextOfLatestToast();
	}

	static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	@Test
	public void connectingPingsLogsInAndLoadsTheServerSettings() {
		AppHarness.setUpDone("0");
		// A good login shows the ready text and the login text joined by "; ", and stores the
		// server's settings in the default preferences.
		assertEquals(text(R.string.RPready) + "; " + text(R.string.LoginSuccessfull), connectMessage("Home"));
		assertTrue(AppHarness.server().tokens.contains(AppHarness.prefs().getString("token", "")));
		assertEquals("4", AppHarness.prefs().getString("defaultQuality", ""));
		assertEquals("120", AppHarness.prefs().getString("defaultPostPadding", ""));
		assertEquals("MCE,MUSIC,PICTURES,VIDEOS,RECORDEDTV,STREAM-HTTPLIVE", AppHarness.prefs().getString("servercapabilities", ""));
		assertEquals("64", AppHarness.prefs().getString("revision", ""));
	}

	@Test
	public void eachFailedConnectionGivesItsMessage() throws Exception {
		AppHarness.setUpDone("0");
		String port = String.valueOf(AppHarness.server().getPort());
		// With a wrong password the ping still succeeds, so the message still begins with the
		// ready text.
		select("Wrong", "127.0.0.1", port, true, "guess");
		assertEquals(text(R.string.RPready) + "; " + text(R.string.errorUsername), connectMessage("Wrong"));
		select("NoLogin", "127.0.0.1", port, false, "");
		assertEquals(text(R.string.CheckPwd), connectMessage("NoLogin"));
		// The socket binds a free port and closes when the block ends, so nothing is listening
		// there when the app connects.
		try (ServerSocket s = new ServerSocket(0)) {
			select("Gone", "127.0.0.1", String.valueOf(s.getLocalPort()), true, AppHarness.PASSWORD);
		}
		assertEquals(text(R.string.SocketException), connectMessage("Gone"));
		select("Blank", "", "9080", false, "");
		assertEquals(text(R.string.FillInServer), connectMessage("Blank"));
		select("Unset", "Nothing has been entered", "0", false, "");
		RemPotatoClient main = Robolectric.buildActivity(RemPotatoClient.class).setup().get();
		AppHarness.waitFor("connect to Unset", () -> main.getTitle().toString().endsWith(" Unset"));
		assertEquals(text(R.string.FirstdefineServer), ShadowToast.getTextOfLatestToast());
		// Drains every screen started so far, so the assertNull below can only see what the click
		// started.
		while (shadowOf(main).getNextStartedActivity() != null)
			;
		main.findViewById(R.id.ButtonRecordings).performClick();
		// A condition that is already true just idles the main looper once, which lets the click's
		// work run.
		AppHarness.waitFor("click", () -> true);
		assertEquals(text(R.string.servernotavailable), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void aCancelledConnectionCanBeMadeAgainFromTheServerOptions() {
		AppHarness.setUpDone("0");
		RemPotatoClient main = Robolectric.buildActivity(RemPotatoClient.class).setup().get();
		ShadowDialog.getLatestDialog().cancel(); // the Connecting dialog
		// Waits until connectThread has ended, so that the retry below runs only after the first
		// attempt is over.
		AppHarness.waitFor("first attempt over", () -> !((Thread) ReflectionHelpers.getField(main, "connectThread")).isAlive());
		AppHarness.press(serverOptions(main), DialogInterface.BUTTON_POSITIVE);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
		AppHarness.waitFor("connected", () -> main.getTitle().toString().endsWith(" Home"));
	}

	@Test
	public void theTokenRefreshEndsWithTheMainScreen() {
		AppHarness.setUpDone("0");
		ActivityController<RemPotatoClient> screen = Robolectric.buildActivity(RemPotatoClient.class).setup();
		AppHarness.waitFor("connected", () -> screen.get().getTitle().toString().endsWith(" Home"));
		// Read before the screen is destroyed; the waitFor below fails after 20 seconds if the
		// thread keeps running.
		Thread refresh = ReflectionHelpers.getField(screen.get(), "tokenThread");
		screen.pause().stop().destroy();
		AppHarness.waitFor("token refresh ended", () -> !refresh.isAlive());
	}

	/**
	 * Sets the value directly on the preference, without opening its edit dialog.
	 */
	static void edit(PreferenceActivity screen, String key, String value) {
		((EditTextPreference) screen.findPreference(key)).setText(value);
	}

	static AlertDialog serverOptions(RemPotatoClient main) {
		main.findViewById(R.id.server_options).performClick();
		AppHarness.waitFor("server options", () -> true);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void serverOptionsConnectAndManageTheProfiles() {
		AppHarness.setUpDone("0");
		RemPotatoClient main = AppHarness.connectedMain();
		AlertDialog options = serverOptions(main);
		assertEquals(text(R.string.HowConnect) + " Home", shadowOf(options).getMessage());
		// Each login adds a token on the server, so a count one higher shows that the positive
		// button logged in again.
		int logins = AppHarness.server().tokens.size();
		AppHarness.press(options, DialogInterface.BUTTON_POSITIVE);
		AppHarness.waitFor("new login", () -> AppHarness.server().tokens.size() == logins + 1);

		// The negative button opens the profile list; its Intent is kept so the list's result can
		// be handed back to main.
		AppHarness.press(serverOptions(main), DialogInterface.BUTTON_NEGATIVE);
		Intent request = AppHarness.lastStarted(main);
		ProfileList list = Robolectric.buildActivity(ProfileList.class, request).setup().get();
		ListView rows = list.getListView();
		list.findViewById(R.id.add).performClick();
		PreferenceActivity form = Robolectric.buildActivity(ProfilePreferences.class,
				AppHarness.lastStarted(list)).setup().get();
		edit(form, "ServerNameProfile", "Attic");
		edit(form, "URLProfile", "127.0.0.1");
		edit(form, "PortProfile", "1");
		// Even a cancelled result is expected to leave the new profile first in the list and
		// checked.
		shadowOf(list).receiveResult(form.getIntent(), Activity.RESULT_CANCELED, null);
		AppHarness.waitFor("result", () -> true);
		assertEquals("Attic", rows.getAdapter().getItem(0));
		assertEquals(0, rows.getCheckedItemPosition());

		// A long click on row 1 (Home) followed by the negative button opens the edit form for
		// that profile.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
		AppHarness.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		form = Robolectric.buildActivity(ProfilePreferences.class, AppHarness.lastStarted(list))
				.setup().get();
		assertEquals("Home", form.findPreference("ServerNameProfile").getTitle());
		edit(form, "ServerNameProfile", "House");
		((CheckBoxPreference) form.findPreference("LoginAuthenticationProfile")).setChecked(true);
		shadowOf(list).receiveResult(form.getIntent(), Activity.RESULT_OK, null);
		AppHarness.waitFor("result", () -> true);
		assertEquals("House", rows.getAdapter().getItem(1));

		rows.performItemClick(null, 1, 1);
		// Row 1 is selected first. The long click on row 0 (Attic) and the two positive presses
		// are then expected to leave only one row.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		AppHarness.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		AppHarness.press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, rows.getAdapter().getCount());
		list.findViewById(R.id.connect).performClick();
		assertTrue(list.isFinishing());
		// The finished list's result is passed to main by hand through receiveResult.
		shadowOf(main).receiveResult(request, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
		AppHarness.waitFor("result", () -> true);
		// Connect in the list is expected to make main log in to the House profile that was just
		// chosen.
		AppHarness.waitFor("connected to House", () -> main.getTitle().toString().endsWith(" House"));
		assertTrue(AppHarness.server().tokens.contains(AppHarness.prefs().getString("token", "")));
	}
}
