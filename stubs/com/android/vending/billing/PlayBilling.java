/*
 * Stand-in for Google Play in-app billing, which is not served here and not rebuilt. It has only
 * the calls the item store screen makes. It answers every purchase unpaid; only a test's own
 * setPaid(true) makes it answer paid. Product details come from its own small table, PRODUCTS
 * (each product id's price as shown, amount in micros and currency code); a product that the table
 * lacks has no details.
 */
package com.android.vending.billing;

import android.app.Activity;

import org.json.JSONObject;

public final class PlayBilling {
	/** Product id, price as shown, price in micros, currency code. */
	private static final String[][] PRODUCTS = {
			{ "coin_10", "€1.09", "1090000", "EUR" },
			{ "coin_50", "€4.49", "4490000", "EUR" },
	};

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

	/** The product's details (price, price_amount_micros, price_currency_code); null when the table lacks it. */
	public static JSONObject getProductDetails(Activity activity, String productId) {
		for (String[] product : PRODUCTS) {
			if (product[0].equals(productId)) {
				try {
					return new JSONObject().put("productId", product[0]).put("price", product[1])
							.put("price_amount_micros", Long.parseLong(product[2])).put("price_currency_code", product[3]);
				} catch (Exception e) {
					return null;
				}
			}
		}
		return null;
	}
}
