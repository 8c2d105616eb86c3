// Stand-in for the Cast Companion Library's Play services check (called as a_2.b(Activity)).
// There are no Play services here; the check always passes.
package com.google.sample.castcompanionlibrary.cast;

import android.app.Activity;

public class a_2 {
	public static boolean b(Activity activity) {
		return true;
	}
}
