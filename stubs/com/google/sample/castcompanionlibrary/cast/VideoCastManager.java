// Stand-in for the Chromecast cast manager of the Cast Companion Library, VideoCastManager.
// No device is searched for: the session counts as connected once the user picks the
// media-route menu item handed to addMediaRouterButton. Media handed over for casting is kept and logged.
package com.google.sample.castcompanionlibrary.cast;

import android.content.Context;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.cast.MediaInfo;
import com.google.sample.castcompanionlibrary.widgets.IMiniController;

public class VideoCastManager {
	private static final String TAG = "CastManager";
	private final String applicationId;
	private Context context;
	private boolean connected = false;
	private int visibleScreens = 0;
	private MediaInfo media;
	private final List<IMiniController> miniControllers = new ArrayList<IMiniController>();

	private VideoCastManager(Context context, String applicationId) {
		this.context = context;
		this.applicationId = applicationId;
	}

	/** Creates the manager for the given receiver application id. */
	public static VideoCastManager initialize(Context context, String applicationId, Class<?> targetActivity, String dataNamespace) {
		Log.i(TAG, "cast manager for " + applicationId);
		return new VideoCastManager(context, applicationId);
	}

	/** Feature flags; the stand-in has none to switch. */
	public void enableFeatures(int features) {
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/** Hooks the media-route menu item: picking it connects to the (stand-in) device. */
	public void addMediaRouterButton(Menu menu, int menuItemId) {
		MenuItem item = menu.findItem(menuItemId);
		if (item == null) return;
		item.setVisible(true);
		item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem menuItem) {
				connected = true;
				Log.i(TAG, "connected to " + applicationId);
				updateMiniControllers();
				return true;
			}
		});
	}

	/** A screen became visible. */
	public void incrementUiCounter() {
		visibleScreens++;
	}

	/** A screen went away. */
	public void decrementUiCounter() {
		if (visibleScreens > 0) visibleScreens--;
	}

	/** Whether a device is connected. */
	public boolean isConnected() {
		return connected;
	}

	/** Starts casting the media; the stand-in keeps it and logs it. */
	public void startCastControllerActivity(Context context, MediaInfo media, int position, boolean autoPlay) {
		this.media = media;
		Log.i(TAG, "casting " + media + " from " + position + (autoPlay ? " (playing)" : ""));
		updateMiniControllers();
	}

	public void addMiniController(IMiniController miniController) {
		if (miniController == null || miniControllers.contains(miniController)) return;
		miniControllers.add(miniController);
		updateMiniControllers();
	}

	public void removeMiniController(IMiniController miniController) {
		miniControllers.remove(miniController);
	}

	/** The mini controllers are shown while media is being cast. */
	private void updateMiniControllers() {
		for (IMiniController controller : miniControllers) {
			if (controller instanceof View) {
				((View) controller).setVisibility(connected && media != null ? View.VISIBLE : View.GONE);
			}
		}
	}
}
