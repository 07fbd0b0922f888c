/*
 * Builds the web payment request and reads the page's result address, both relative to one base
 * address taken from the app preferences.
 */
package com.torrofen.printhand.billing.payment;

import android.content.Context;
import android.net.Uri;

import com.torrofen.printhand.PrintHand;
import com.torrofen.printhand.purchasing.WebPurchaser;

import app.util2.PreferencesKt;

/**
 * The web payment page: where it is posted to (the purchase server's "pay" page, under the
 * "web_api_url" setting the web purchases use) and how its result address reads
 * ({@code <base>/pay/result?status=SUCCESS&tx=<transaction id>}).
 */
public final class PaymentUrlParser {

	private static final String DEFAULT_BASE = "https://payments.example";

	private final String url;
	private final String postData;

	private PaymentUrlParser(String url, String postData) {
		this.url = url;
		this.postData = postData;
	}

	public String getUrl() {
		return url;
	}

	public String getPostData() {
		return postData;
	}

	/**
	 * Falls back to the built-in base when there is no context or the setting is missing or empty.
	 * It then drops one trailing slash so the paths appended later never get a double slash: a
	 * setting of "<base>/" gives "<base>/pay".
	 */
	static String baseUrl() {
		Context context = PrintHand.getContext();
		String base = context != null ? PreferencesKt.getAppPreferences(context).getString("web_api_url", null) : null;
		if (base == null || base.isEmpty()) {
			base = DEFAULT_BASE;
		}
		return base.endsWith("/") ? base.substring(0, base.length() - 1) : base;
	}

	/** Whether the page has gone on to the result address. */
	public static boolean isResultUrl(String url) {
		// A prefix test, so the query after /pay/result does not matter; a null address is never a
		// result.
		return url != null && url.startsWith(baseUrl() + "/pay/result");
	}

	/** "SUCCESS" or another status the page gave; empty when it gave none. */
	public static String getStatus(String url) {
		String status = Uri.parse(url).getQueryParameter("status");
		return status != null ? status : "";
	}

	public static String getTransactionId(String url) {
		// A missing tx parameter gives an empty string, like a missing status.
		String tx = Uri.parse(url).getQueryParameter("tx");
		return tx != null ? tx : "";
	}

	/** Builds the request for this device: its id (as the purchase server knows it) is posted. */
	public static final class Builder {
		public PaymentUrlParser build() {
			Context context = PrintHand.getContext();
			// Without a context the device id is empty, and the post is then device_id= with
			// nothing after it.
			String deviceId = context != null ? WebPurchaser.INSTANCE.getDeviceId(context) : "";
			// Uri.encode percent-encodes the id, so characters such as & or = in it cannot split
			// the form body.
			return new PaymentUrlParser(baseUrl() + "/pay", "device_id=" + Uri.encode(deviceId));
		}
	}
}
