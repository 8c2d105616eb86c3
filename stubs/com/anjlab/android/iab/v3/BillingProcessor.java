// Stand-in for the in-app billing processor (android-inapp-billing-v3). There is no store here:
// nothing is ever purchased and a purchase never completes (the handler is told billing is
// unavailable). The handler hears that billing is ready once the caller's current work is done.
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.Collections;
import java.util.List;

public class BillingProcessor {
	/** The store's answer when billing cannot be used. */
	private static final int BILLING_UNAVAILABLE = 3;

	public interface IBillingHandler {
		/** The purchase history has been restored. */
		void a();

		/** Billing is ready to use. */
		void b();

		void onBillingError(int errorCode, Throwable error);

		void onProductPurchased(String productId, TransactionDetails details);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private IBillingHandler handler;

	public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
		this.handler = handler;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (BillingProcessor.this.handler != null) BillingProcessor.this.handler.b();
			}
		});
	}

	/** Whether the product is purchased: never. */
	public boolean a(String productId) {
		return false;
	}

	/** Starts a purchase; it cannot complete. */
	public boolean a(Activity activity, String productId) {
		Log.i("BillingProcessor", "purchase of " + productId + " is not available");
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (handler != null) handler.onBillingError(BILLING_UNAVAILABLE, null);
			}
		});
		return false;
	}

	/** The owned products: none. */
	public List<String> e() {
		return Collections.emptyList();
	}

	/** The owned subscriptions: none. */
	public List<String> f() {
		return Collections.emptyList();
	}

	/** No store activity is ever started, so no result is ours. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Releases the processor; the handler hears nothing more. */
	public void c() {
		handler = null;
	}
}
