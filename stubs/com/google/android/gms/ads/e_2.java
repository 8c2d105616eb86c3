// Stand-in for the AdMob banner view (called as e_2): a placeholder labelled "Ad". No ads are fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class e_2 extends TextView {
	public e_2(Context context) {
		super(context);
		setText("Ad");
		setGravity(Gravity.CENTER);
		setTextColor(Color.BLACK);
		setBackgroundColor(Color.LTGRAY);
	}

	/** The unit id: no ad is fetched, so it is not needed. */
	public void setAdUnitId(String adUnitId) {
	}

	/** Reserves the height of the given size. */
	public void setAdSize(d_2 size) {
		setMinHeight((int) (size.height * getResources().getDisplayMetrics().density));
	}

	/** Load the ad: the placeholder stays as it is. */
	public void a(c_2 request) {
	}
}
