/*
 * Parses one purchase JSON string from the billing service and keeps the string whole for
 * toString; malformed JSON throws JSONException.
 */
package com.melnevo.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {

	private final String mOriginalJson;
	private final String mSku;
	private final String mDeveloperPayload;
	final String mToken;

	public Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		mOriginalJson = json;
		// optString gives an empty string for a missing key, not null or an exception.
		mSku = o.optString("productId");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() {
		return mSku;
	}

	public String getDeveloperPayload() {
		return mDeveloperPayload;
	}

	@Override
	public String toString() {
		return "Purchase: " + mOriginalJson;
	}
}
