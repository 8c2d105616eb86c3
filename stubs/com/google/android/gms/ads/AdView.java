// Stand-in for AdMob's banner view, AdView: a placeholder labelled "Ad". No ads are fetched.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context) {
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
	public void setAdSize(AdSize size) {
		setMinHeight((int) (size.height * getResources().getDisplayMetrics().density));
	}

	/** Load the ad: the placeholder stays as it is. */
	public void loadAd(AdRequest request) {
	}
}
