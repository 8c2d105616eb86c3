/*
 * Checks the main screen's start-up: on a first run, the EULA dialog and then the set-up prompt,
 * with the EULA acceptance saved; with set-up already done, a connection whose token the test
 * server issued and the EPG and recordings buttons shown.
 */
package tv.dyndns.piet5211.rempotatoclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunShowsTheEulaThenTheSetUpPrompt() {
		Robolectric.buildActivity(RemPotatoClient.class).setup();
		AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message view is read directly, and the EULA text is only checked to begin
		// with "EULA".
		assertTrue(((TextView) eula.findViewById(android.R.id.message)).getText().toString().startsWith("EULA"));
		eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The prompt follows the EULA, so the wait ends when a dialog other than the EULA is the
		// latest one.
		AppHarness.waitFor("set-up prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != eula);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Would you like to use the simple setup wizard?",
				((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
		// Accepting stores "EULA shown", so the EULA does not open again on the next start.
		assertTrue(AppHarness.prefs().getBoolean("EULA shown", false));
	}

	@Test
	public void withAProfileTheMainScreenConnects() {
		AppHarness.setUpDone("0");
		RemPotatoClient main = AppHarness.connectedMain();
		assertNotNull(AppHarness.prefs().getString("token", null));
		// The stored token must be one the server handed out, not just any non-null value.
		assertTrue(AppHarness.server().tokens.contains(AppHarness.prefs().getString("token", null)));
		assertEquals(View.VISIBLE, main.findViewById(R.id.ButtonBrowseEPG).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.ButtonRecordings).getVisibility());
	}
}
