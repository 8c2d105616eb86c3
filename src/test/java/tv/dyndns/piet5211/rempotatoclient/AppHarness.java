package tv.dyndns.piet5211.rempotatoclient;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import server.MediaServer;

/**
 * What the tests share: the media-centre server's replacement on a free port of this machine, a
 * server profile pointing at it, and a wait that lets the app's threads and main looper run.
 */
public final class AppHarness {
	public static final String USER = "viewer";
	public static final String PASSWORD = "s3cret";
	private static MediaServer server;
	/**
	 * The sockets the main thread connected, which a device's StrictMode counts as network on the main thread: the app
	 * lets them pass (permitAll), and its screen then stands still until the server answers or the timeout ends.
	 */
	public static final List<String> mainThreadConnects = Collections.synchronizedList(new ArrayList<String>());

	private AppHarness() {
	}

	public static synchronized MediaServer server() {
		if (server == null) {
			try {
				server = MediaServer.start(0, new File("stubs/server/data"), USER, PASSWORD);
				System.setSecurityManager(new SecurityManager() {
					@Override
					public void checkPermission(Permission perm) {
					}

					@Override
					public void checkPermission(Permission perm, Object context) {
					}

					@Override
					public void checkConnect(String host, int port) {
						if (port >= 0 && Looper.getMainLooper().isCurrentThread())
							mainThreadConnects.add(host + ":" + port);
					}
				});
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
		return server;
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A selected profile at the server, logging in with the given password. */
	public static void addProfile(String name, String host, int port, String password) {
		new ProfileDatabase(RuntimeEnvironment.getApplication())
				.addProfile(new ConnectionProfile(name, host, String.valueOf(port), true, USER, password, true));
	}

	/** The state after the EULA and the set-up wizard: a profile at the server, main buttons in layout custombuttons. */
	public static void setUpDone(String customButtons) {
		prefs().edit().putBoolean("EULA shown", true).putBoolean("WizardHasNotBeenRun", false)
				.putBoolean("UINotSetByUser", false).putString("custombuttons", customButtons).commit();
		addProfile("Home", "127.0.0.1", server().getPort(), PASSWORD);
		onWifi();
	}

	/** The host's network as a device on Wi-Fi reports it (Robolectric's default has no type name). */
	public static void onWifi() {
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(wifi);
	}

	/** Starts the main screen, waits until it is connected and drops what it started on its way. */
	public static RemPotatoClient connectedMain() {
		RemPotatoClient main = Robolectric.buildActivity(RemPotatoClient.class).setup().get();
		waitFor("connected title", () -> main.getTitle().toString().endsWith(" Home"));
		lastStarted(main);
		return main;
	}

	/** The screen the app started last (the host hands the newest first); the ones before it are dropped. */
	public static Intent lastStarted(Activity activity) {
		Intent last = shadowOf(activity).getNextStartedActivity();
		while (shadowOf(activity).getNextStartedActivity() != null)
			;
		return last;
	}

	/** The Intent the activity starts next, once it has started one. */
	public static Intent started(Activity activity) {
		waitFor("a started screen", () -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Presses the main screen's button: the Intent of the screen it opens. */
	public static Intent fromMain(RemPotatoClient main, int button) {
		main.findViewById(button).performClick();
		return started(main);
	}

	/** Presses a dialog button; its click reaches the listener through the main looper. */
	public static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The name a list row shows. */
	public static String row(ListView list, int i) {
		return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.name_text_view)).getText().toString();
	}

	/** The list's rows as the user reads them, once it holds count rows. */
	public static List<String> rows(ListView list, int count) {
		waitFor(count + " rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < count; i++)
			names.add(row(list, i));
		return names;
	}

	/** Runs the main looper until the condition holds, for at most 20 seconds. */
	public static void waitFor(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
