/*
 * Drives the main screen's options menu under Robolectric and checks where each entry leads and
 * what it changes. The menu helper clicks an item through the activity's shadow and returns the
 * last intent that activity started. Each test then builds the target activity from that intent,
 * so a click only reaches the next screen when the test builds it. One test sets four checkbox
 * settings and two text settings, then rebuilds the connected main screen and checks its buttons,
 * theme and Wake-on-LAN launch. The others cover the layout chooser, the about, donate and privacy
 * entries with the one-time changelog, and the unpaid versus paid state with its ads, cast item
 * and billing screen.
 */
package tv.dyndns.piet5211.rempotatoclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

/** The options menu: settings, layout choice, about, donate, privacy; the purchases and Wake-on-LAN. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	/**
	 * Going through the shadow's clickMenuItem runs the activity's own item handling. Callers
	 * assert on the returned intent's component or action.
	 */
	static Intent menu(RemPotatoClient main, int item) {
		shadowOf(main).clickMenuItem(item);
		return AppHarness.lastStarted(main);
	}

	@Test
	public void eachSettingChangesWhatItGoverns() {
		AppHarness.setUpDone("0");
		RemPotatoClient main = AppHarness.connectedMain();
		PreferenceActivity settings = (PreferenceActivity) Robolectric
				.buildActivity(Preferences.class, menu(main, R.id.preferences)).setup().get();
		// Checking each box writes its preference. Only screens built after this point are checked
		// against these values.
		for (String key : new String[] { "GroupRecTV", "AllVideos", "FlexRemoteControl", "UsePaleTheme" })
			((CheckBoxPreference) settings.findPreference(key)).setChecked(true);
		// The Wake-on-LAN target is given as a package plus a short class name. The component
		// asserted further down shows that the package is put in front of the class:
		// org.example.wake and Wake become org.example.wake/org.example.wake.Wake.
		ConnectTest.edit(settings, "PackageName", "org.example.wake");
		ConnectTest.edit(settings, "ClassName", "Wake");
		// A new connected main screen is built so that its buttons are set up after the settings
		// above were stored.
		main = AppHarness.connectedMain();
		assertEquals(TVProgrammeRecordedExpandableList.class.getName(),
				AppHarness.fromMain(main, R.id.ButtonRecordings).getComponent().getClassName());
		Intent allVideos = AppHarness.fromMain(main, R.id.ButtonVideoLibrary);
		assertEquals(VideoLibraryRecurse.class.getName(), allVideos.getComponent().getClassName());
		VideoLibraryRecurse pale = Robolectric.buildActivity(VideoLibraryRecurse.class, allVideos).setup().get();
		assertTrue(pale.getActionBar().isShowing());
		assertEquals(RemoteControlFlex.class.getName(),
				AppHarness.fromMain(main, R.id.remotecontrol).getComponent().getClassName());
		// resolveAttribute fills light.data with the boolean attribute's value, where any non-zero
		// value means true. The main screen is checked with the appcompat attribute and the video
		// library with the platform one.
		TypedValue light = new TypedValue();
		main.getTheme().resolveAttribute(android.support.v7.appcompat.R.attr.isLightTheme, light, true);
		assertTrue(light.data != 0);
		pale.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
		assertTrue(light.data != 0);

		// Counting the server's tokens before the wake lets the wait below look for exactly one
		// new login after the result returns.
		int logins = AppHarness.server().tokens.size();
		AppHarness.press(ConnectTest.serverOptions(main), DialogInterface.BUTTON_NEUTRAL);
		Intent wol = AppHarness.lastStarted(main);
		assertEquals("org.example.wake/org.example.wake.Wake", wol.getComponent().flattenToString());
		assertTrue(wol.hasCategory(Intent.CATEGORY_LAUNCHER));
		// The test waits next for the reconnect, which must follow this RESULT_OK result from the
		// launched wake activity.
		shadowOf(main).receiveResult(wol, android.app.Activity.RESULT_OK, null);
		AppHarness.waitFor("reconnect after waking", () -> AppHarness.server().tokens.size() == logins + 1);
		// With checkActivities(true), starting an activity that nothing resolves throws. The same
		// neutral button therefore finds no wake app the second time and shows the WOLNotFound
		// toast.
		shadowOf(main.getApplication()).checkActivities(true);
		AppHarness.press(ConnectTest.serverOptions(main), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(main.getString(R.string.WOLNotFound), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theLayoutChosenOnTheUiScreenIsTheMainScreens() {
		AppHarness.setUpDone("0");
		RemPotatoClient main = AppHarness.connectedMain();
		SelectUI choice = Robolectric.buildActivity(SelectUI.class, menu(main, R.id.setupUI)).setup().get();
		// Picking layout 6 shows its full preview. The positive button of the confirmation dialog
		// then starts SetUI.
		choice.findViewById(R.id.ui6).performClick();
		assertEquals(View.VISIBLE, choice.findViewById(R.id.ui6_full).getVisibility());
		AppHarness.press(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent setUi = AppHarness.lastStarted(choice);
		// SetUI is finishing as soon as it is set up, and by then the chosen number is stored
		// under custombuttons.
		assertTrue(Robolectric.buildActivity(SetUI.class, setUi).setup().get().isFinishing());
		assertEquals("6", AppHarness.prefs().getString("custombuttons", ""));
		// With "6" stored, the EPG button on a newly connected main screen is an ImageButton.
		assertTrue(AppHarness.connectedMain().findViewById(R.id.ButtonBrowseEPG) instanceof ImageButton);
	}

	@Test
	public void aboutDonatePrivacyAndTheChangelogOnceAfterAnUpdate() {
		AppHarness.setUpDone("0");
		// The first launch toasts the new version, here 1.0, and opens the changelog.
		RemPotatoClient first = Robolectric.buildActivity(RemPotatoClient.class).setup().get();
		assertTrue(ShadowToast.showedToast(first.getString(R.string.newversion) + " 1.0"));
		assertEquals(ShowVersions.class.getName(), AppHarness.lastStarted(first).getComponent().getClassName());
		// A second launch must not start ShowVersions again. The loop drains every intent this
		// screen started so that none is missed.
		RemPotatoClient main = Robolectric.buildActivity(RemPotatoClient.class).setup().get();
		for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null;) // the changelog only once
			assertNotEquals(ShowVersions.class.getName(), i.getComponent().getClassName());

		About about = Robolectric.buildActivity(About.class, menu(main, R.id.about)).setup().get();
		// The about text ends with the version after a " : " separator.
		assertTrue(((TextView) about.findViewById(R.id.TextView01)).getText().toString().endsWith(" : 1.0"));
		about.findViewById(R.id.changelog).performClick();
		ShowVersions versions = Robolectric.buildActivity(ShowVersions.class, AppHarness.lastStarted(about)).setup().get();
		versions.findViewById(R.id.ButtonOK).performClick();
		assertTrue(versions.isFinishing());
		assertEquals(Donate.class.getName(), menu(main, R.id.donate).getComponent().getClassName());
		// Privacy opens a plain view intent with an https address.
		Intent privacy = menu(main, R.id.privacy);
		assertEquals(Intent.ACTION_VIEW, privacy.getAction());
		assertEquals("https", privacy.getData().getScheme());
	}

	@Test
	public void unpaidShowsAdsAndNotPurchasedUntilTheCastPurchaseIsSet() {
		AppHarness.setUpDone("3");
		RemPotatoClient main = Robolectric.buildActivity(RemPotatoClient.class).setup().get();
		java.util.List<String> started = new java.util.ArrayList<>();
		// Both restore screens are started on launch, and each one is finishing right after setup.
		for (Intent i; (i = shadowOf(main).getNextStartedActivity()) != null;)
			started.add(i.getComponent().getClassName());
		assertTrue(started.contains(InAppsRestoreChromecast.class.getName()));
		assertTrue(started.contains(InApps2RetsoreLive_TV.class.getName()));
		assertTrue(Robolectric.buildActivity(InAppsRestoreChromecast.class).setup().get().isFinishing());
		assertTrue(Robolectric.buildActivity(InApps2RetsoreLive_TV.class).setup().get().isFinishing());
		AppHarness.waitFor("connected", () -> main.getTitle().toString().endsWith(" Home"));
		// The forad container holds one child on this unpaid launch and none on the paid launch
		// below.
		assertEquals(1, ((android.view.ViewGroup) main.findViewById(R.id.forad)).getChildCount());
		// A RoboMenu lets the test fill the options menu directly and read item visibility without
		// an action bar.
		Menu options = new RoboMenu(main);
		main.onCreateOptionsMenu(options);
		assertTrue(!options.findItem(R.id.media_route_menu_item).isVisible());
		((RoboMenuItem) options.findItem(R.menu.main_menu)).click();
		InApps inApps = Robolectric.buildActivity(InApps.class, AppHarness.lastStarted(main)).setup().get();
		TextView product = (TextView) inApps.findViewById(R.id.productIdTextView);
		AppHarness.waitFor("not purchased", () -> product.getText().toString().equals("chromecast is not purchased"));
		inApps.findViewById(R.id.purchaseButton).performClick();
		// Under the test runner the purchase ends in a toast starting with onBillingError, so the
		// purchase flag stays false.
		AppHarness.waitFor("purchase answered", () -> ShadowToast.getTextOfLatestToast().startsWith("onBillingError"));
		assertTrue(!AppHarness.prefs().getBoolean(" Betaa1dVoorCast   ", false));

		// Setting the flag directly makes the next launch paid: no ad child, the first row GONE
		// and the cast item visible.
		AppHarness.prefs().edit().putBoolean(" Betaa1dVoorCast   ", true).commit();
		RemPotatoClient paid = Robolectric.buildActivity(RemPotatoClient.class).setup().get();
		// The paid launch shows a dialog, which is dismissed with its negative button before the
		// test waits for the connection.
		AppHarness.press(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		AppHarness.waitFor("connected", () -> paid.getTitle().toString().endsWith(" Home"));
		assertEquals(0, ((android.view.ViewGroup) paid.findViewById(R.id.forad)).getChildCount());
		assertEquals(View.GONE, paid.findViewById(R.id.firstrow).getVisibility());
		options = new RoboMenu(paid);
		paid.onCreateOptionsMenu(options);
		assertTrue(options.findItem(R.id.media_route_menu_item).isVisible());
	}
}
