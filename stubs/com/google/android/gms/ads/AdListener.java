// Stand-in for the Google Mobile Ads listener: every callback does nothing until overridden.
package com.google.android.gms.ads;

public class AdListener {
	public void onAdLoaded() {}
	public void onAdFailedToLoad(int errorCode) {}
	public void onAdOpened() {}
	public void onAdClosed() {}
	public void onAdLeftApplication() {}
}
