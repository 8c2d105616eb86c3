// Stand-in for the in-app billing library's TransactionDetails. No purchase ever completes, so
// none is ever made.
package com.anjlab.android.iab.v3;

public class TransactionDetails {
	private TransactionDetails() {
	}
}
