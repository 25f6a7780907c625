/*
 * Hosts the Cocos2d-x game and connects its native code to in-app billing, banner and interstitial
 * ads, exit dialogs and a spinner overlay. onCreate adds the spinner to the window, starts billing
 * setup, and builds and loads the ads. A purchase starts in buyRelive and returns through
 * onActivityResult to mHelper, then to mPurchaseFinishedListener, then to
 * mConsumeFinishedListener, which calls the native updateUI or dealerror on the GL thread. Work
 * that touches Android views is posted to mHandler, and calls into native code go through
 * runOnGLThread. The billing listeners share buyitem_sku, and every purchase path has to hide the
 * spinner again.
 */
package com.melnevo.line;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.melnevo.util.IabHelper;
import com.melnevo.util.IabResult;
import com.melnevo.util.Inventory;
import com.melnevo.util.Purchase;

import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AppActivity extends Cocos2dxActivity {

	/**
	 * Set only at the end of onCreate, so it stays null until the first onCreate has finished.
	 */
	public static Activity actInstance;
	private static final String TAG = "Line";
	/**
	 * Passed to launchPurchaseFlow; onActivityResult hands every result to mHelper, which
	 * recognises this code for the pending purchase.
	 */
	private static final int RC_REQUEST = 10001;// 请求码，跟onActivityResult中requestCode保持一致 
	private IabHelper mHelper;
	private AdView  mAdView ;
	private InterstitialAd  interstitial ;
	/**
	 * When true, buyRelive asks for the test SKU instead of "relive".
	 */
	private boolean istest = false;
	/**
	 * Built during construction on the main thread, so everything posted here runs on the UI
	 * thread, whichever thread posts it.
	 */
	private final Handler mHandler = new Handler();
	private WindowManager windowManager;
	private ProgressBar progressbar;
	/**
	 * Shared by buyRelive, the inventory listener and the error callbacks. The startup inventory
	 * query therefore checks "relive" unless buyRelive has already switched it.
	 */
	private String buyitem_sku = "relive";
	
	/**
	 * Returns the instance stored by onCreate, typed as Object, or null if onCreate has not run
	 * yet.
	 */
	public static Object rtnActivity()
	{
		return actInstance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Wrap-size overlay that is not focusable and not touchable, so touches still reach the
		// game beneath it. It also keeps the screen on while it is attached.
		WindowManager.LayoutParams params = new WindowManager.LayoutParams(
    			WindowManager.LayoutParams.WRAP_CONTENT, 
    			WindowManager.LayoutParams.WRAP_CONTENT, 
                WindowManager.LayoutParams.TYPE_APPLICATION,
               	WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
               	| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
    	
    	windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    	progressbar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
    	progressbar.setIndeterminate(true);
    	progressbar.setVisibility(View.INVISIBLE);
    	progressbar.setIndeterminateDrawable(progressbar.getContext().getResources().getDrawable(R.drawable.progress_large));

    	// The spinner is attached straight to the window manager rather than to the layout, so
    	// onDestroy must remove it explicitly.
    	this.windowManager.addView(progressbar, params);
		
		// loadAdInterstitial depends on initAdInterstitial having created interstitial. If that
		// failed, the load throws and is only logged.
		initBilling();
		initAdBanner();
		initAdInterstitial();
		loadAdInterstitial(); 
		
		actInstance = this;
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // mHelper claims the results that belong to its pending purchase request; anything else
	    // goes to the superclass.
	    if (BuildConfig.DEBUG) Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data + ")");

	    // Pass on the activity result to the helper for handling 
	    if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
	        // not handled, so handle it ourselves (here's where you'd
	        // perform any handling of activity results not related to in-app
	        // billing...
	        super.onActivityResult(requestCode, resultCode, data);
	    }
	    else {
	    	if (BuildConfig.DEBUG) Log.d(TAG, "onActivityResult handled by IABUtil.");
	    }
	    
	}
	
	/**
	 * Passes score and distance as intent extras with those exact keys to GoogleGameActivity.
	 */
	public void googleGame(int score,int distance)
	{
		Log.i(TAG,"googleGame score="+ score+",distance="+distance);
		Intent intent = new Intent();
		intent.putExtra("score", score);
		intent.putExtra("distance", distance);
        intent.setClass(this, GoogleGameActivity.class); 
        startActivity(intent);
	}
	
	/**
	 * Picks the SKU, shows the spinner and starts the purchase with a per-SKU payload that
	 * verifyDeveloperPayload later compares. The result does not come back here; it arrives
	 * through onActivityResult and mPurchaseFinishedListener.
	 */
	public void buyRelive()
	{	
		if (BuildConfig.DEBUG) Log.d(TAG, "buyRelive xxx");

		if(istest)
		{
			buyitem_sku = "android.test.purchased";
		}
		else
		{
			buyitem_sku = "relive";
		}

		try
		{
			// The spinner goes up before the launch, so each failure path below and in the
			// listeners must call closeprogressbar.
			showprogressbar();			
			mHelper.launchPurchaseFlow(this, buyitem_sku, RC_REQUEST, mPurchaseFinishedListener,getPayload(buyitem_sku));
		}
		catch(Exception e)
		{
			Log.e(TAG,"Exception:" + e.getMessage());
			closeprogressbar();
			// dealerror is native game code, so it runs on the GL thread rather than the UI
			// thread.
			runOnGLThread(new Runnable() {
				@Override
				public void run() {					
					dealerror(buyitem_sku);					
				}
			});
		}
	}

	
	// 首先连接google服务，看看能否购买商品
	public void initBilling() {
		try {
			// compute your public key and store it in base64EncodedPublicKey 
	        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

			// Create the helper, passing it our context and the public key to verify signatures with 
			mHelper = new IabHelper(this, base64EncodedPublicKey); 

			// enable debug logging (for a production application, you should set this to false). 
			mHelper.enableDebugLogging(true);

			// Start setup. This is asynchronous and the specified listener 
			// will be called once setup completes.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() { 
				// On failure it returns without querying inventory, so an owned but unconsumed
				// item is not recovered in this session.
				public void onIabSetupFinished(IabResult result) { 
					if (!result.isSuccess()) { 
						// Oh noes, there was a problem. 
						if (BuildConfig.DEBUG) Log.d(TAG,"Problem setting up in-app billing"); 
						return; 
					}  

					if (BuildConfig.DEBUG) Log.d(TAG, "Setup successful. Querying inventory."); 
					mHelper.queryInventoryAsync(mGotInventoryListener); 
				} 
			});			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// 获取google game商品信息
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() { 
	    // Finds a purchase of buyitem_sku that is owned but not yet consumed, for example one paid
	    // for in a session that ended before consumption. Consuming it sends it through
	    // mConsumeFinishedListener, so the game still receives updateUI.
	    public void onQueryInventoryFinished(IabResult result, Inventory inventory) { 
	        if (BuildConfig.DEBUG) Log.d(TAG, "Query inventory finished.");  
	        
	        if (result.isFailure()) { 
	        	if (BuildConfig.DEBUG) Log.d(TAG, "Failed to query inventory: " + result);
	        	return; 
	        } 

	        if (BuildConfig.DEBUG) Log.d(TAG, "Query inventory was successful.");
	        
	        Purchase relivePurchase = inventory.getPurchase(buyitem_sku); 
	         
	        // A purchase is recovered only if its payload matches the one stored for this SKU, or
	        // if no payload has been stored.
	        if (relivePurchase != null && verifyDeveloperPayload(relivePurchase)) { 
	        	if (BuildConfig.DEBUG) Log.d(TAG, "We have relive. Consuming it."); 
	        	mHelper.consumeAsync(inventory.getPurchase(buyitem_sku), mConsumeFinishedListener); 
	        	return; 
	        } 	         
	        
	        if (BuildConfig.DEBUG) Log.d(TAG, "Initial inventory query finished; enabling main UI."); 
	    } 
	};
	
	// 发送网络请求，购买商品
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {  
	    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	    	if (BuildConfig.DEBUG) Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

	    	// This response code only shows the weak-network toast.
	    	if (result.getResponse() == -1003){
	    		newworkweakBuysuccess();
	    	}
	    	else if (result.isFailure()) { 
	    		if (BuildConfig.DEBUG) Log.d(TAG, "Error purchasing");
            	closeprogressbar();
            	runOnGLThread(new Runnable() {
    				@Override
    				public void run() {
    					try {
							dealerror(buyitem_sku);
						} catch (Exception e) {
							e.printStackTrace();
						}					
    				}
    			});		
	    		return; 
	    	}

	    	// Compares the returned payload with the one getPayload saved before launching.
	    	if (!verifyDeveloperPayload(purchase)) { 
	    		if (BuildConfig.DEBUG) Log.d(TAG, "Error purchasing. Authenticity verification failed."); 
            	closeprogressbar();
            	runOnGLThread(new Runnable() {
    				@Override
    				public void run() {    					
    					try {
							dealerror(buyitem_sku);
						} catch (Exception e) {
							e.printStackTrace();
						}					
    				}
    			});		
	    		return; 
	    	} 

	    	if (BuildConfig.DEBUG) Log.d(TAG, "Purchase successful.");
	    	// Consumption lets the same SKU be bought again and delivers the item through
	    	// mConsumeFinishedListener.
	    	if (BuildConfig.DEBUG) Log.d(TAG, "Purchase is " + purchase.getSku() + ". Starting " + purchase.getSku() + " consumption.");
	    	// 消耗商品
	    	mHelper.consumeAsync(purchase, mConsumeFinishedListener);
	    } 
	};
	
	// 在GL线程执行updateUI
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() { 
	    // On success, updateUI receives the SKU of the consumed purchase. On failure, dealerror
	    // receives the shared buyitem_sku. Both run on the GL thread.
	    public void onConsumeFinished(Purchase purchase, IabResult result) { 
	    	if (BuildConfig.DEBUG) Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result); 
	    	
	       	if (result.isSuccess()) { 
	       		if (BuildConfig.DEBUG) Log.d(TAG, purchase.getSku() + " Consumption successful. Provisioning.");

	       		runOnGLThread(new Runnable() {
    				@Override
    				public void run() {
    					if (BuildConfig.DEBUG) Log.d(TAG, "update ui");
    					try {
							updateUI(purchase.getSku());
						} catch (Exception e) {
							e.printStackTrace();
						}
    					if (BuildConfig.DEBUG) Log.d(TAG, "update ui end");
    				}
    			});	       		
	    	} else { 
	    		if (BuildConfig.DEBUG) Log.d(TAG, "Error while consuming"); 
	    		runOnGLThread(new Runnable() {
    				@Override
    				public void run() {
    					dealerror(buyitem_sku);					
    				}
    			});	       		
	    	}
	       	
        	// Runs on both branches, so the spinner is hidden whatever the consumption result.
        	closeprogressbar();

	    	if (BuildConfig.DEBUG) Log.d(TAG, "End consumption flow.");
	    } 
	};

	/**
	 * Returns the payload stored for this SKU in the activity's private preferences. If none
	 * exists or it is blank, it creates one from a random UUID with its hyphens removed, so 36
	 * characters become 32 hex digits. The value is saved with commit, which writes synchronously,
	 * so it is reused for every later purchase of that SKU.
	 */
	private String getPayload(String sku) {
		String save_payload = this.getPreferences(MODE_PRIVATE).getString(sku, "");
		if(save_payload == null || save_payload.trim().length()<=0)
		{
			UUID guid = UUID.randomUUID();
			String cooOrderSerial = guid.toString();
			cooOrderSerial=cooOrderSerial.replace("-", "".trim());		
			
			SharedPreferences.Editor spe = this.getPreferences(MODE_PRIVATE).edit();
			spe.putString(sku, cooOrderSerial); 
			spe.commit();
			save_payload = cooOrderSerial;
		}
		
		return save_payload;
	}
	
	/**
	 * Accepts any purchase when no payload is stored for its SKU. Otherwise it needs an exact
	 * match: stored "ab12" and returned "ab12" gives true, while a null returned payload gives
	 * false.
	 */
	private boolean verifyDeveloperPayload(Purchase p) {
	    String sku = p.getSku();
	    String payload = p.getDeveloperPayload();
	    String save_payload = this.getPreferences(MODE_PRIVATE).getString(sku, "");
		if (BuildConfig.DEBUG) Log.d(TAG, "verifyDeveloperPayload payload=" + payload + ",savepayload=" + save_payload);
	    if (save_payload == null || save_payload.length() == 0)
	    	return true;
	    return save_payload.equals(payload);
	}

	/**
	 * Posts the long toast to the main thread through mHandler.
	 */
	private void newworkweakBuysuccess()
	{
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(AppActivity.this, "Purchase successful.Network is weak.Please restart the game and you will get items.", Toast.LENGTH_LONG).show(); 
            }
        });
	}
	
	/**
	 * Builds a smart-size banner with a listener that only logs. It adds the banner to the
	 * inherited mFrameLayout at full width and wrapped height, then requests an ad. Any exception
	 * is logged and the game runs without a banner.
	 */
	private void initAdBanner()
	{			
		try {
			mAdView = new AdView(this);
			// 设置广告单元ID
			mAdView.setAdUnitId("YOUR_BANNER_AD_UNIT_ID");
			mAdView.setAdSize(AdSize.SMART_BANNER);
			mAdView.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					Log.d(TAG, "banner ad: onAdLoaded");
				}

				@Override
				public void onAdFailedToLoad(int errorCode) {
					String errorReason = getErrorReason(errorCode);
					String errorMessage = String.format("onAdFailedToLoad (%s)",errorReason);
					Log.d(TAG, "banner ad:" + errorMessage);
				}

				@Override
				public void onAdOpened() {
					Log.d(TAG, "banner ad: onAdOpened");
				}

				@Override
				public void onAdClosed() {
					Log.d(TAG, "banner ad: onAdClosed");
				}

				@Override
				public void onAdLeftApplication() {
					Log.d(TAG, "banner ad: onAdLeftApplication");
				}
			});

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.FILL_PARENT, 
				ViewGroup.LayoutParams.WRAP_CONTENT);

			// With no position rules, the banner takes the layout's default top-left placement.
			mFrameLayout.addView(mAdView, params);
			
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdView.loadAd(adRequest);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "banner ad:initAd error");
		}
	}	
	
	private void initAdInterstitial()
	{			
		try {
			// Only builds the interstitial and its logging listener; loading happens in
			// loadAdInterstitial.
			interstitial = new InterstitialAd(this);
			interstitial.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");			
			
			interstitial.setAdListener(new AdListener() {
				@Override
				public void onAdLoaded() {
					Log.d(TAG, "pop ad:onAdLoaded");
				}
				@Override
				public void onAdFailedToLoad(int errorCode) {
					String errorReason =  getErrorReason(errorCode);
					String errorMessage = String.format("onAdFailedToLoad (%s)",errorReason);
					Log.d(TAG, "pop ad:" + errorMessage);
				}
			});			
			
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "pop ad:initAd error");
		}
	}
	
	/**
	 * Maps the four known AdRequest error codes to text. Any other code gives an empty string,
	 * which logs as "onAdFailedToLoad ()".
	 */
	private String getErrorReason(int errorCode) {
		String errorReason = "";
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorReason = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorReason = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorReason = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:			
			errorReason = "No fill";
			break;
		}
		return errorReason;
	}
	
	/**
	 * Called from onCreate and after every showpopad, so a fresh ad is requested after each show
	 * or missed show.
	 */
	public void loadAdInterstitial()
	{
		try {			
			AdRequest adRequest = new AdRequest.Builder().build();
			interstitial.loadAd(adRequest);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(TAG, "loadAd error");
		}
	}
	
	/**
	 * Runs on the main thread. It shows the ad only if loading has finished, then always requests
	 * the next one, so calling it before a load completes just starts another request.
	 */
	public void showpopad()
	{
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            	try {
					if (interstitial.isLoaded()){
						interstitial.show();
					}
					loadAdInterstitial();
				} catch (Exception e) {
					Log.e(TAG, "showpopad error");
				}
            }
        });	
	}
	
	/**
	 * Math.random()*2 lies in [0,2). The cast gives 0 or 1, and adding 1 gives 1 or 2 with about
	 * equal chance. A 1 shows the plain exit dialog; a 2 shows the review dialog.
	 */
	public void gameexit()
	{		
        mHandler.post(new Runnable() {
            @Override
            public void run() {
            	int iRan = (int)(Math.random()*2)+1;
            	if(iRan==1){
    		       	 new AlertDialog.Builder(AppActivity.this)  
    		        .setIcon(R.drawable.icon)  
    		        .setTitle("Exit")  
    		        .setMessage("Are you sure you want to quit the game?")  
    		        .setPositiveButton("Exit", new DialogInterface.OnClickListener() {  
    		                  
    		                public void onClick(DialogInterface dialog, int which) {  
    		                    // Ends the process directly instead of finishing the activity.
    		                    System.exit(0);
    		                }  
    		            }).setNegativeButton("Keep Playing", new DialogInterface.OnClickListener() {
    		            	
    		                // Empty handler: the dialog just closes and the game continues.
    		                public void onClick(DialogInterface dialog, int which) {
    		                     
    		                }  
    		            }).show();  
            	}
            	else{
            	new AlertDialog.Builder(AppActivity.this)  
            	.setTitle("Review")  
            	.setIcon(R.drawable.icon)   
            	.setMessage("Do you like the game?Please give us reviews.Help us do better.Thank you very much.")  
            	.setPositiveButton("Exit", new DialogInterface.OnClickListener() {  
            		public void onClick(DialogInterface dialog, int which) {  
            			System.exit(0);
            		}  
            	}).setNeutralButton("Review", new DialogInterface.OnClickListener() {  
                  
            		public void onClick(DialogInterface dialog, int which) {  
            			// Opens the store page but leaves the dialog's own dismissal to
            			// AlertDialog.
            			review();
            		}  
            	}).setNegativeButton("Return", new DialogInterface.OnClickListener() {  
                  
            		public void onClick(DialogInterface dialog, int which) {  
         
            		}  
            	}).show();  
            	
            	}
            }
        });
	}
	
	/**
	 * Declared here and implemented in the game's native code; this class calls both only from
	 * runOnGLThread.
	 */
	public native void dealerror(String sku);
	public native void updateUI(String sku);
	
	/**
	 * Callable from any thread, because the visibility change is posted to the UI thread.
	 */
	public void showprogressbar()
	{
		if (BuildConfig.DEBUG) Log.d(TAG, "showprogressbar");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
    			if (BuildConfig.DEBUG) Log.d(TAG, "showprogressbar visible");
    		    progressbar.setVisibility(View.VISIBLE);
            }
        });	
	}
	
	/**
	 * Posted like showprogressbar, so a show followed by a close from other threads still runs in
	 * posting order.
	 */
	public void closeprogressbar()
	{
		if (BuildConfig.DEBUG) Log.d(TAG, "closeprogressbar");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
    			if (BuildConfig.DEBUG) Log.d(TAG, "closeprogressbar invisible");
    			progressbar.setVisibility(View.INVISIBLE);
            }
        });	
	}
	
	/**
	 * Opens the app's store listing with ACTION_VIEW and leaves the choice of handler to the
	 * system.
	 */
	public void review()
	{
		android.net.Uri uri = android.net.Uri
				.parse("https://play.google.com/store/apps/details?id=com.melnevo.line");
		Intent i = new Intent(android.content.Intent.ACTION_VIEW, uri);
		startActivity(i);
	}
	
	@Override
	protected void onPause() {
		// 暂停AdView
		mAdView.pause();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// 恢复AdView
		mAdView.resume();
	}
	
	@Override
	public void onDestroy()
	{
		// Undoes onCreate's setup: the banner is destroyed, the overlay added in onCreate is
		// removed, and the billing helper is disposed and cleared.
		mAdView.destroy();
		
		super.onDestroy();
		 this.windowManager.removeView(progressbar);
		if (BuildConfig.DEBUG) Log.d(TAG, "Destroying helper.");
		if (mHelper != null) mHelper.dispose();
		mHelper = null;		 
	}
}
