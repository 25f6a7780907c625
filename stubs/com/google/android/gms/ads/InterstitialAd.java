// Stand-in for the Google Mobile Ads interstitial: every request loads; show counts the ads shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public int shown;
	private boolean loaded;
	private AdListener listener = new AdListener();

	public InterstitialAd(Context context) {}

	public void setAdUnitId(String adUnitId) {}

	public void setAdListener(AdListener adListener) {
		listener = adListener;
	}

	public void loadAd(AdRequest request) {
		loaded = true;
		listener.onAdLoaded();
	}

	public boolean isLoaded() {
		return loaded;
	}

	public void show() {
		if (!loaded) return;
		loaded = false;
		shown++;
		// Never calls onAdClosed; the real ad calls it when dismissed.
		listener.onAdOpened();
	}
}
