// Stand-in for the AdMob interstitial (called as h). No interstitial ever loads: each load
// request is answered, on the main thread, with error 3 (no fill).
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class h {
	private static final int NO_FILL = 3;
	private a_2 listener;

	public h(Context context) {
	}

	/** The unit id: no ad is fetched, so it is not needed. */
	public void a(String adUnitId) {
	}

	public void a(a_2 listener) {
		this.listener = listener;
	}

	/** Load an ad: it fails. */
	public void a(c_2 request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.a(NO_FILL);
			}
		});
	}

	/** Whether an ad is loaded: never. */
	public boolean a() {
		return false;
	}

	/** Show the ad: there is none. */
	public void b() {
	}
}
