// Stand-in for the AdMob ad listener (called as a_2): a() loaded, a(int) failed to load, c() closed.
package com.google.android.gms.ads;

public abstract class a_2 {
	public void a() {
	}

	public void a(int errorCode) {
	}

	public void c() {
	}
}
