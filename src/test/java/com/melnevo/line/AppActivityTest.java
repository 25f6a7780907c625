/*
 * Robolectric tests of AppActivity, run against a billing service subclass, Store, and the ads,
 * Play Games and engine classes it links with. Each test registers a Store as the binder for the
 * Play Store component, launches the activity and polls until the activity's "Line" log shows
 * billing startup has ended, because IabHelper's callbacks come from worker threads posting to the
 * main looper. Native game calls cannot run here, so the tests check that the single runnable
 * queued for the GL thread fails on the expected native method.
 */
package com.melnevo.line;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.PlayStoreBillingService;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {

	// The Play Store's billing service, paid when a test says so; it keeps the payload and token it is sent.
	static class Store extends PlayStoreBillingService {
		/**
		 * When paid is set, buying and consuming succeed with 0; otherwise the base service's
		 * answers are kept.
		 */
		boolean paid;
		String payload, consumed;

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			// Recorded before the base call, so a test can compare it with the payload the
			// activity saved even when the buy fails.
			payload = developerPayload;
			Bundle buy = super.getBuyIntent(apiVersion, packageName, sku, type, developerPayload);
			if (paid) {
				buy.putInt("RESPONSE_CODE", 0);
				// The pending intent only has to exist; ShadowActivity records the IntentSender
				// request instead of starting it.
				buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
			}
			return buy;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// Recorded even when unpaid, so a null value proves consumeAsync was never called.
			consumed = purchaseToken;
			return paid ? 0 : super.consumePurchase(apiVersion, packageName, purchaseToken);
		}
	}

	private final Store store = new Store();
	private ShadowApplication app;
	private ActivityController<AppActivity> controller;
	private AppActivity act;

	@Before
	public void bindStore() {
		app = shadowOf(RuntimeEnvironment.getApplication());
		// Robolectric hands the Store as the binder to a bindService for this component name, and
		// IabHelper's asInterface cast then yields it.
		app.setComponentNameAndServiceForBindService(new ComponentName("com.android.vending", "InAppBillingService"), store);
	}

	private void launch() {
		// setup() drives the activity through create, start, postCreate, resume and visible.
		controller = Robolectric.buildActivity(AppActivity.class).setup();
		act = controller.get();
		// The activity logs one of these two lines when billing startup ends: the inventory is
		// done, or setup has failed.
		settle(() -> logged("Query inventory finished.") || logged("Problem setting up in-app billing"));
	}

	private static void settle(BooleanSupplier done) {
		// Polls up to 500 times, 10 ms apart, which is about five seconds, idling the main looper
		// each time so posted callbacks run. A condition of () -> true exits at once and only
		// idles the looper once, in the final idle.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean logged(String msg) {
		return ShadowLog.getLogsForTag("Line").stream().anyMatch(l -> l.msg.equals(msg));
	}

	private <T> T field(String name) {
		// The return type is inferred at the call site, so a wrong type fails there with
		// ClassCastException.
		return ReflectionHelpers.getField(act, name);
	}

	// The game's native code runs what is queued for its GL thread; here the call ends at the missing native method.
	private void assertQueued(String nativeMethod) {
		// Exactly one runnable must be queued; it is removed as it runs, so the next check starts
		// from an empty queue.
		assertEquals(1, act.glQueue.size());
		// Without the native library the call throws UnsatisfiedLinkError naming the method, which
		// identifies which game call was queued.
		UnsatisfiedLinkError e = assertThrows(UnsatisfiedLinkError.class, () -> act.glQueue.remove(0).run());
		assertTrue(e.getMessage(), e.getMessage().contains(nativeMethod));
		assertEquals(View.INVISIBLE, this.<View>field("progressbar").getVisibility());
	}

	private static Intent purchase(String payload) {
		// A successful purchase result whose fixed signature the app's key check rejects; the
		// caller picks the payload, and the token is t1.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmVk")
				.putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"relive\",\"developerPayload\":\"" + payload + "\",\"purchaseToken\":\"t1\"}");
	}

	@Test
	public void start() {
		launch();
		assertSame(act, AppActivity.rtnActivity());
		View bar = field("progressbar");
		assertTrue(bar.isAttachedToWindow());
		assertEquals(View.INVISIBLE, bar.getVisibility());
		assertEquals(1, app.getBoundServiceConnections().size());
		assertTrue(logged("Query inventory was successful."));
		AdView banner = field("mAdView");
		// The banner's parent must be the first child of the content view, the frame layout the
		// engine activity set as content.
		assertSame(((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0), banner.getParent());
		assertTrue(banner.loaded);
		assertTrue(this.<InterstitialAd>field("interstitial").isLoaded());
	}

	@Test
	public void buyReliveUnpaidOrWithoutBilling() {
		launch();
		act.buyRelive();
		settle(() -> true);
		// The payload sent to the store must equal the relive preference the activity saved.
		assertEquals(act.getPreferences(Activity.MODE_PRIVATE).getString("relive", null), store.payload);
		assertQueued("dealerror");

		act.finish();
		store.payload = null;
		// In the second launch binding fails, so setup reports failure; buying must still end in
		// dealerror, and the null payload shows the store was never asked.
		app.declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		launch();
		act.buyRelive();
		settle(() -> true);
		assertNull(store.payload);
		assertQueued("dealerror");
	}

	@Test
	public void paidPurchaseFailsSignatureCheckButIsConsumedWithSavedPayload() {
		store.paid = true;
		launch();
		act.buyRelive();
		// Here the purchase reaches the store screen, and its request code is the one the activity
		// must later recognise.
		assertEquals(10001, shadowOf(act).getLastIntentSenderRequest().requestCode);
		// The result is fed back by hand, with the payload the store received.
		act.onActivityResult(10001, Activity.RESULT_OK, purchase(store.payload));
		// Waits for consumeAsync's worker to post back and for the activity to queue the game
		// update.
		settle(() -> !act.glQueue.isEmpty());
		// Even though the signature check fails, the purchase is consumed and the player is told
		// to restart.
		assertEquals("Purchase successful.Network is weak.Please restart the game and you will get items.", ShadowToast.getTextOfLatestToast());
		assertEquals("t1", store.consumed);
		assertQueued("updateUI");
	}

	@Test
	public void purchaseResultsThatGiveNoRelive() {
		store.paid = true;
		launch();
		act.buyRelive();
		// A result with an unknown request code must not be handed to IabHelper.
		act.onActivityResult(4242, Activity.RESULT_OK, purchase(store.payload));
		assertFalse(logged("onActivityResult handled by IABUtil."));
		// A payload other than the saved one yields dealerror, not a relive.
		act.onActivityResult(10001, Activity.RESULT_OK, purchase("another"));
		settle(() -> true);
		assertQueued("dealerror");
		act.buyRelive();
		// A cancelled purchase with no data yields dealerror too, and nothing is ever consumed.
		act.onActivityResult(10001, Activity.RESULT_CANCELED, null);
		settle(() -> true);
		assertQueued("dealerror");
		assertNull(store.consumed);
	}

	@Test
	public void googleGameShowsLeaderboards() {
		launch();
		act.googleGame(1200, 345);
		Intent started = shadowOf(act).getNextStartedActivity();
		assertEquals(GoogleGameActivity.class.getName(), started.getComponent().getClassName());
		// Robolectric only records the started intent, so the leaderboard activity is built from
		// it here.
		GoogleGameActivity game = Robolectric.buildActivity(GoogleGameActivity.class, started).setup().get();
		IntentForResult board = shadowOf(game).getNextStartedActivityForResult();
		// The leaderboards intent carries each submitted best score as a long extra keyed by its
		// leaderboard ID.
		assertEquals(1200L, board.intent.getLongExtra("YOUR_SCORE_LEADERBOARD_ID", 0));
		assertEquals(345L, board.intent.getLongExtra("YOUR_DISTANCE_LEADERBOARD_ID", 0));
		assertFalse(game.isFinishing());
		// Any result for the leaderboard request must finish the activity.
		shadowOf(game).receiveResult(board.intent, Activity.RESULT_OK, null);
		assertTrue(game.isFinishing());
	}

	@Test
	public void showpopadShowsAndReloads() {
		launch();
		InterstitialAd ad = field("interstitial");
		act.showpopad();
		settle(() -> true);
		// Exactly one interstitial is shown, and it is loaded again afterwards, since show clears
		// the loaded flag.
		assertEquals(1, ad.shown);
		assertTrue(ad.isLoaded());
	}

	@Test
	public void gameexitShowsExitOrReviewDialog() {
		launch();
		Set<CharSequence> titles = new HashSet<CharSequence>();
		AlertDialog review = null;
		// The dialog can differ between calls, so gameexit is repeated up to 60 times until both
		// titles are seen; the review dialog is told apart by its visible neutral button.
		for (int i = 0; i < 60 && titles.size() < 2; i++) {
			act.gameexit();
			settle(() -> true);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			titles.add(shadowOf(dialog).getTitle());
			if (dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getVisibility() == View.VISIBLE) review = dialog;
		}
		assertEquals(Set.of("Exit", "Review"), titles);
		// The neutral button must open the app's store page with ACTION_VIEW.
		review.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		settle(() -> true);
		Intent page = shadowOf(act).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.melnevo.line", page.getDataString());
	}

	@Test
	public void lifecycleReachesBannerAndReleasesBilling() {
		launch();
		AdView banner = field("mAdView");
		// Pause and resume must reach the banner; destroy must destroy it, detach the progress bar
		// and unbind billing exactly once.
		controller.pause();
		assertTrue(banner.paused);
		controller.resume();
		assertFalse(banner.paused);
		controller.pause().stop().destroy();
		settle(() -> true);
		assertTrue(banner.destroyed);
		assertFalse(this.<View>field("progressbar").isAttachedToWindow());
		assertTrue(app.getBoundServiceConnections().isEmpty());
		assertEquals(1, app.getUnboundServiceConnections().size());
	}
}
