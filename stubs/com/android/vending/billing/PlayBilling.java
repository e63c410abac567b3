/*
 * Stand-in for Google Play in-app billing, which is not served here and not rebuilt. It has only
 * the call the item store screen makes, and answers every purchase unpaid; only a test's own
 * setPaid(true) makes it answer paid.
 */
package com.android.vending.billing;

import android.app.Activity;

public final class PlayBilling {
	private static boolean sPaid = false;

	private PlayBilling() {
	}

	/** For tests only: whether later purchases are answered paid. */
	public static void setPaid(boolean paid) {
		sPaid = paid;
	}

	/** Buys the product; true when it was paid. */
	public static boolean purchase(Activity activity, String productId) {
		return sPaid;
	}
}
