/*
 * Uses the same billing handler layout as the chromecast purchase screen, but for the "live_tv"
 * product. onCreate constructs the BillingProcessor and then calls finish at once, so onDestroy
 * runs next and calls c on the processor. Only onProductPurchased writes a preference flag, under
 * the "&spr3m$" key. Here a logs the owned skus, tells the user to restart, and refreshes the
 * label without writing any preference. The purchase button works only once b has set
 * billingReady.
 */
package tv.dyndns.piet5211.rempotatoclient;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;

public class InApps2RetsoreLive_TV extends Activity implements View.OnClickListener, BillingProcessor.IBillingHandler{
	/**
	 * Assigned in onCreate before finish, so onDestroy and any later callbacks see a non-null
	 * processor.
	 */
	BillingProcessor billing;
	boolean billingReady = false;
	
	/*************************************************************************************************
	 * Utility function
	 */
	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
	}

	/*************************************************************************************************
	 * UI code
	 */
	private void updateProductText() {
		((TextView)findViewById(R.id.productIdTextView)).setText(String.format("%s is%s purchased", 
				"live_tv",
				billing.a("live_tv") ? "" : " not" ));
	}
	
	/*************************************************************************************************
	 * In app billing code
	 */
	// Called once the purchase history has been restored
	@Override
	public void a() {
		showToast("onPurchaseHistoryRestored, please restart for changes to take effect");
		// Skus from e and f are only logged here; unlike the chromecast restore, no preference is
		// written for "live_tv".
		for(String sku : billing.e())
			Log.d("inApps2V3", "Owned Managed Product: " + sku);
		for(String sku : billing.f())
			Log.d("inApps2V3", "Owned Subscription: " + sku);
        // Label reads e.g. "live_tv is not purchased" while billing.a("live_tv") returns false.
        updateProductText();
	}
	@Override
	public void onBillingError(int errorCode, Throwable error) {
		showToast("onBillingError: " + Integer.toString(errorCode));
	}
	@Override
	public void onProductPurchased(String productId,
			TransactionDetails details) {
		showToast("onProductPurchased: " + productId);
		updateProductText();
		// Written for any productId delivered here, with no check that it is "live_tv".
		SharedPreferences.Editor tmpEditor  = PreferenceManager.getDefaultSharedPreferences(this).edit();
		// Other code must read this exact key string to see the purchase.
		tmpEditor.putBoolean("&spr3m$", true);
		tmpEditor.commit();
	}
	// Called once billing is ready to use
	@Override
	public void b() {
		billingReady = true;
		updateProductText();
	}
	
	/*************************************************************************************************
	 * Auxiliary code: activity lifecycle, event listeners, etc.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results the processor does not handle fall through to the default Activity behaviour.
		if (!billing.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	@Override
	public void onClick(View v) {
		// Clicks before b has run only show a toast and never start a purchase.
		if (!billingReady) {
			showToast("Billing was not initialized yet.");
			return;
		}
		switch (v.getId()) {
		case R.id.purchaseButton:
			// Only purchaseButton triggers a purchase, always for "live_tv".
			billing.a(this, "live_tv");
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.inapps);

		findViewById(R.id.purchaseButton).setOnClickListener(this);

		// Constructed before finish, so the processor exists when onDestroy calls c.
		billing = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
		// closes right after starting the billing setup
		finish();
	}
	@Override
	public void onDestroy() {
		if (billing != null)
			billing.c();
		super.onDestroy();
	}
}
