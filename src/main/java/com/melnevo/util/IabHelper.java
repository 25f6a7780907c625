/*
 * Binds the Play Store's billing service and wraps its version-3 calls for one-time items.
 * startSetup must report success before launchPurchaseFlow is used, which throws otherwise.
 * queryInventoryAsync and consumeAsync call mService on worker threads and post their listeners
 * back through a Handler made with the helper. A purchase runs in two halves: launchPurchaseFlow
 * stores the request code and listener and starts the store's intent, then the caller's
 * onActivityResult must pass the result to handleActivityResult, which parses and verifies it.
 * dispose unbinds the service and clears the setup state.
 */
package com.melnevo.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import org.json.JSONException;

// Buys and consumes one-time ("inapp") items through the Play Store's in-app billing service, API version 3.
public class IabHelper {

	/**
	 * Codes this helper sets itself in an IabResult; the service's own response codes are passed
	 * through unchanged, and only 0 counts as success.
	 */
	private static final int BILLING_UNAVAILABLE = 3;
	private static final int REMOTE_EXCEPTION = -1001;
	private static final int BAD_RESPONSE = -1002;
	private static final int VERIFICATION_FAILED = -1003;
	private static final int USER_CANCELLED = -1005;
	private static final int UNKNOWN_RESULT = -1006;
	private static final String INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	private final Context mContext;
	private final String mPackage;
	private final String mSignatureBase64;
	/**
	 * The no-argument Handler binds to the constructing thread's Looper, so that thread needs one,
	 * and every async listener runs there.
	 */
	private final Handler mHandler = new Handler();
	private boolean mDebugLog;
	private boolean mSetupDone;
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * These hold the one purchase in flight; a second launch overwrites them, so only the latest
	 * purchase gets reported.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mPackage = ctx.getPackageName();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) Log.d("IabHelper", msg);
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// The listener runs from onServiceConnected each time the service connects, or at once
		// below when binding fails.
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				IabResult result;
				try {
					int response = mService.isBillingSupported(3, mPackage, INAPP);
					// Setup counts as done only for response 0; any other code leaves
					// launchPurchaseFlow throwing.
					mSetupDone = response == 0;
					result = new IabResult(response, "Billing v3 supported: " + mSetupDone);
				} catch (RemoteException e) {
					result = new IabResult(REMOTE_EXCEPTION, "Setup failed: " + e);
				}
				logDebug("Setup finished: " + result);
				listener.onIabSetupFinished(result);
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// After a disconnect setup is cleared, so launchPurchaseFlow throws until the
				// service connects again.
				mService = null;
				mSetupDone = false;
			}
		};
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Setting the package limits resolution of the bind intent to the Play Store app.
		intent.setPackage("com.android.vending");
		// A false return means nothing was bound, so the connection is dropped and dispose will
		// not try to unbind it.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_UNAVAILABLE, "Billing service unavailable."));
		}
	}

	public void dispose() {
		// A second call finds mServiceConn null and does not unbind again.
		if (mServiceConn != null) mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mSetupDone = false;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up.");
		try {
			// The buy intent is fetched synchronously on the calling thread.
			Bundle buy = mService.getBuyIntent(3, mPackage, sku, INAPP, extraData);
			int response = buy.getInt("RESPONSE_CODE");
			// A nonzero code is reported at once, before the request code and listener are stored.
			if (response != 0) {
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy " + sku), null);
				return;
			}
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			// The result comes back to act.onActivityResult with this requestCode; that method
			// must forward it to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (RemoteException | IntentSender.SendIntentException e) {
			listener.onIabPurchaseFinished(new IabResult(REMOTE_EXCEPTION, "Buy request failed: " + e), null);
		}
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false, leaving the result to the caller, when the code is not the stored one or
		// no purchase was ever launched.
		if (requestCode != mRequestCode || mPurchaseListener == null) return false;
		// A missing response extra counts as 0. A null Intent becomes BAD_RESPONSE, so RESULT_OK
		// with no data falls to the last branch, while RESULT_CANCELED with no data still reads as
		// a user cancel.
		int response = data == null ? BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", 0);
		IabResult result;
		Purchase purchase = null;
		if (resultCode == Activity.RESULT_OK && response == 0) {
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			try {
				// Parsing comes before verification, so malformed JSON gives BAD_RESPONSE, and a
				// purchase whose signature fails still reaches the listener, paired with
				// VERIFICATION_FAILED.
				purchase = new Purchase(purchaseData);
				result = verify(purchaseData, data.getStringExtra("INAPP_DATA_SIGNATURE"))
						? new IabResult(0, "Success")
						: new IabResult(VERIFICATION_FAILED, "Signature verification failed for " + purchase.getSku());
			} catch (JSONException e) {
				result = new IabResult(BAD_RESPONSE, "Bad purchase data: " + e);
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(USER_CANCELLED, "User canceled.");
		} else {
			result = new IabResult(UNKNOWN_RESULT, "Purchase failed, result " + resultCode + ", response " + response);
		}
		logDebug("Purchase result: " + result);
		mPurchaseListener.onIabPurchaseFinished(result, purchase);
		return true;
	}

	// SHA1withRSA signature of the purchase data, by the app's X.509 public key in Base64.
	private boolean verify(String signedData, String signature) {
		// Any failure, such as a null or undecodable key or signature, is caught and returns false
		// instead of throwing.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// String.getBytes uses the platform default charset, which is UTF-8 on Android.
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e("IabHelper", "Signature not verified: " + e);
			return false;
		}
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		// mService is read on the new thread without checking mSetupDone, so setup must already
		// have connected it.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inventory = new Inventory();
				IabResult result;
				try {
					// The continuation token is null, and any continuation in the reply is not
					// followed, so the items of one reply are all that get listed.
					Bundle owned = mService.getPurchases(3, mPackage, INAPP, null);
					result = new IabResult(owned.getInt("RESPONSE_CODE"), "Inventory query");
					ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// Items are read only for response 0. The purchase and signature lists are
					// paired by index. A purchase whose signature fails is skipped, yet the result
					// stays a success, and a later entry with the same SKU replaces an earlier
					// one.
					for (int i = 0; result.isSuccess() && i < purchases.size(); i++) {
						if (!verify(purchases.get(i), signatures.get(i))) continue;
						Purchase purchase = new Purchase(purchases.get(i));
						inventory.mPurchases.put(purchase.getSku(), purchase);
					}
				} catch (RemoteException e) {
					result = new IabResult(REMOTE_EXCEPTION, "Inventory query failed: " + e);
				} catch (JSONException e) {
					// One malformed entry turns the result into BAD_RESPONSE, but the entries
					// added before it stay in the inventory.
					result = new IabResult(BAD_RESPONSE, "Bad purchase data: " + e);
				}
				final IabResult finalResult = result;
				// The listener always receives the inventory, even on failure, when it may be
				// empty or partial.
				mHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inventory);
					}
				});
			}
		}).start();
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The service's response becomes the result as it is; the token is the
					// purchaseToken taken from the purchase JSON.
					result = new IabResult(mService.consumePurchase(3, mPackage, purchase.mToken), "Consume " + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(REMOTE_EXCEPTION, "Consume failed: " + e);
				}
				final IabResult finalResult = result;
				mHandler.post(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}
}
