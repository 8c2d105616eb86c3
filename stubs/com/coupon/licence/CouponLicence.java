package com.coupon.licence;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the coupon licence service that LiveTV asks about the full version. The licence
 * server can't be had here, so this one always refuses: no version is full, and every coupon is
 * invalid.
 */
public class CouponLicence {

	public interface CouponListener {
		void onCouponValid();

		void onCouponInvalid();
	}

	public static boolean isFullVersion(Context context) {
		return false;
	}

	public static void activate(Context context) {
		Log.i("CouponLicence", "activate refused: no licence server");
	}

	public static void requestCoupon(Activity activity, CouponListener listener, String appId, String checkUrl) {
		Log.i("CouponLicence", "coupon for " + appId + " refused");
		listener.onCouponInvalid();
	}
}
