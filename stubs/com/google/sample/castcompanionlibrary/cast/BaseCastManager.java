// Stand-in for the Cast Companion Library's Play services check (BaseCastManager.checkGooglePlayServices).
// There are no Play services here; the check always passes.
package com.google.sample.castcompanionlibrary.cast;

import android.app.Activity;

public class BaseCastManager {
	public static boolean checkGooglePlayServices(Activity activity) {
		return true;
	}
}
