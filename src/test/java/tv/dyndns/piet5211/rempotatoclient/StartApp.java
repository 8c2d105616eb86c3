package tv.dyndns.piet5211.rempotatoclient;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's Start: launches RemPotatoClient in its host with a server profile at 127.0.0.1 and the
 * port given as -Dserver.port (login with -Dserver.user and -Dserver.password when given), lets it
 * connect and prints the main screen's title and buttons. Run only by name (-Dtest=StartApp).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		String user = System.getProperty("server.user", "");
		AppHarness.prefs().edit().putBoolean("EULA shown", true).putBoolean("WizardHasNotBeenRun", false)
				.putBoolean("UINotSetByUser", false).putString("custombuttons", System.getProperty("ui", "0")).commit();
		new ProfileDatabase(RuntimeEnvironment.getApplication()).addProfile(new ConnectionProfile(
				"Server", "127.0.0.1", System.getProperty("server.port", "9080"), !user.isEmpty(), user,
				System.getProperty("server.password", ""), true));
		AppHarness.onWifi();
		RemPotatoClient main = Robolectric.buildActivity(RemPotatoClient.class).setup().get();
		AppHarness.waitFor("connection", () -> main.getTitle().toString().endsWith(" Server"));
		System.out.println("Title: " + main.getTitle());
		printButtons(main.getWindow().getDecorView());
	}

	private static void printButtons(View view) {
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printButtons(((ViewGroup) view).getChildAt(i));
		} else if (view.isClickable() && view.getId() != View.NO_ID && view.getVisibility() == View.VISIBLE) {
			CharSequence label = view instanceof TextView ? ((TextView) view).getText() : view.getContentDescription();
			if (label != null && label.length() > 0)
				System.out.println("Button: " + label);
		}
	}
}
