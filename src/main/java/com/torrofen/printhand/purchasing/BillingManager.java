/*
 * Adapts the Kotlin suspend calls of PremiumManager and WebPurchaser to callback-style calls for
 * the older screens. Each operation builds a Callback, passes it as the continuation of the
 * suspend call, and hands the call's return value to start. A result that arrives at once and one
 * that arrives later both end in onDone. Variants loaded for sale are kept in the shared variants
 * list and handed out as Bundles that carry their list index. purchase maps such a Bundle back
 * through that same list, so it must follow a requestStoreVariants or requestWebVariants call
 * whose results are still current.
 */
package com.torrofen.printhand.purchasing;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.torrofen.printhand.App;

import java.util.ArrayList;
import java.util.List;

import app.premium.BillingVariant;
import app.premium.PremiumManager;
import app.premium.PremiumMode;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.intrinsics.IntrinsicsKt;
import listeners.BillingCallback;
import logging.ErrorLogger;
import listeners.PrintTestListener;

/**
 * The older screens' billing: premium state, restore (from the store or with an activation code)
 * and purchase, all run by the app's {@link PremiumManager} and {@link WebPurchaser}. Results reach
 * the listeners on the main thread; a {@link PrintTestListener} gets 0 for success and 1 for
 * failure.
 */
public final class BillingManager {

	/** Told of every stored change of the premium state: 1 premium, 0 not. */
	public interface PurchaseListener {
		void onPurchaseUpdate(int state);
	}

	private static final String SOURCE = "older_screens";

	/**
	 * Created on the first call to of and kept for the whole process. of is synchronized, so two
	 * threads cannot create two instances.
	 */
	private static BillingManager instance;

	private final App app;
	private final PremiumManager premium;
	/**
	 * Listener and callback results are posted here so they run on the main thread, whatever
	 * thread the suspend call resumed on.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/** The variants last offered, in the order of their "index" in the Bundles handed out. */
	private final List<BillingVariant> variants = new ArrayList<>();

	private BillingManager(App app) {
		this.app = app;
		this.premium = app.getRenderSession();
	}

	public static synchronized BillingManager of(Context context) {
		if (instance == null) {
			instance = new BillingManager((App) context.getApplicationContext());
		}
		return instance;
	}

	public boolean isPremium() {
		return premium.isPremium();
	}

	public boolean isPurchased() {
		return isPremium();
	}

	/** Checks the licence again in the background and stores what the check found. */
	public void refresh() {
		// The value is ignored. The call only starts the sync, and any error is still logged by
		// Callback.resumeWith.
		Callback<Boolean> callback = new Callback<Boolean>() {
			@Override
			void onDone(Boolean value, Throwable error) {
			}
		};
		callback.start(premium.syncPremium(false, callback));
	}

	public void connect() {
		refresh();
	}

	public void initialize() {
		refresh();
	}

	public void addListener(final PurchaseListener listener) {
		// Each call registers a new wrapper, so a listener added twice is called twice for each
		// change.
		premium.addListener(value -> {
			listener.onPurchaseUpdate(value ? 1 : 0);
			return Unit.INSTANCE;
		});
	}

	/** The store is used only where the app sells through it (freemium builds). */
	public boolean isStoreEnabled() {
		return premium.getMode() == PremiumMode.FREEMIUM;
	}

	/** Whether the store app is on the device. */
	public boolean isStoreAvailable() {
		try {
			// Looks the store package up by name. NameNotFoundException means it is not installed.
			app.getPackageManager().getPackageInfo("com.android.vending", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Activation codes are checked with the purchase server in every mode but the embedded code. */
	public boolean isWebRestoreEnabled() {
		return premium.getMode() != PremiumMode.EMBEDDED_CODE;
	}

	/** The web shop sells in freemium builds, like the store. */
	public boolean isWebUpgradeEnabled() {
		return isStoreEnabled();
	}

	/** Asks the store (forced, not cached) for the purchases the user owns. */
	public void restoreFromStore(Activity activity, final PrintTestListener listener) {
		Callback<Boolean> callback = resultTo(listener);
		callback.start(premium.syncPremium(true, callback));
	}

	public void restoreWithCode(String code, final PrintTestListener listener) {
		Callback<kotlin.Pair<Boolean, String>> callback = new Callback<kotlin.Pair<Boolean, String>>() {
			@Override
			void onDone(kotlin.Pair<Boolean, String> value, Throwable error) {
				// Success only when the pair's first element is TRUE. A failed call (value null)
				// or FALSE reports 1, and the pair's second string is not passed on.
				report(listener, value != null && Boolean.TRUE.equals(value.getFirst()));
			}
		};
		callback.start(premium.verifyCode(code, callback));
	}

	/** The check made once at start: the licence is synced before the app goes on. */
	public void checkTestPurchase(final PrintTestListener listener) {
		Callback<Boolean> callback = resultTo(listener);
		callback.start(premium.syncPremium(false, callback));
	}

	public void requestStoreVariants(Activity activity, final BillingCallback callback) {
		Callback<kotlin.Pair<? extends List<? extends BillingVariant>, ? extends List<? extends BillingVariant>>> loaded = new Callback<kotlin.Pair<? extends List<? extends BillingVariant>, ? extends List<? extends BillingVariant>>>() {
			@Override
			void onDone(kotlin.Pair<? extends List<? extends BillingVariant>, ? extends List<? extends BillingVariant>> value, Throwable error) {
				// Both lists of the pair are joined, first then second, so the indices in the
				// Bundles follow that order. A failed load gives an empty list, which offer
				// reports as failure.
				List<BillingVariant> all = new ArrayList<>();
				if (value != null) {
					all.addAll(value.getFirst());
					all.addAll(value.getSecond());
				}
				offer(all, callback);
			}
		};
		loaded.start(premium.startPurchase(activity, SOURCE, loaded));
	}

	public void requestWebVariants(final BillingCallback callback) {
		Callback<List<? extends BillingVariant>> loaded = new Callback<List<? extends BillingVariant>>() {
			@Override
			void onDone(List<? extends BillingVariant> value, Throwable error) {
				// A failed load (null) becomes an empty list, so offer still posts a callback,
				// with success false.
				offer(value != null ? new ArrayList<BillingVariant>(value) : new ArrayList<BillingVariant>(), callback);
			}
		};
		loaded.start(WebPurchaser.INSTANCE.loadProducts(app, loaded));
	}

	/** Buys the variant a Bundle from {@link #requestStoreVariants}/{@link #requestWebVariants} stands for. */
	public void purchase(Activity activity, Bundle variant, final PrintTestListener listener) {
		BillingVariant billingVariant;
		synchronized (variants) {
			// A missing Bundle, or one without "index", gives -1. An index outside the current
			// list, for example after a newer load shrank it, also gives no variant.
			int index = variant != null ? variant.getInt("index", -1) : -1;
			billingVariant = index >= 0 && index < variants.size() ? variants.get(index) : null;
		}
		if (billingVariant == null) {
			// Failure (1) is reported without contacting the store.
			report(listener, false);
			return;
		}
		Callback<Boolean> callback = resultTo(listener);
		callback.start(premium.verifyPurchase(activity, SOURCE, billingVariant, () -> Unit.INSTANCE, callback));
	}

	/** The one-time variant is the unlimited one; the others are subscriptions. */
	private void offer(List<BillingVariant> loaded, final BillingCallback callback) {
		Bundle unlimited = null;
		final ArrayList<Bundle> subs = new ArrayList<>();
		synchronized (variants) {
			// The list is replaced under the lock, so purchase never sees it half filled. If
			// several variants are "onetime", the last becomes unlimited, but all keep their
			// indices. Example: loaded [monthly, onetime, yearly] gives unlimited index 1 and subs
			// indices 0 and 2.
			variants.clear();
			variants.addAll(loaded);
			for (int i = 0; i < variants.size(); i++) {
				BillingVariant v = variants.get(i);
				Bundle b = new Bundle();
				b.putInt("index", i);
				b.putString("title", v.getType());
				b.putString("price", v.getPrice());
				if ("onetime".equals(v.getType())) {
					unlimited = b;
				} else {
					subs.add(b);
				}
			}
		}
		final Bundle main = unlimited;
		// Success means at least one variant was offered, whether one-time or subscription.
		final boolean success = main != null || !subs.isEmpty();
		mainHandler.post(() -> callback.onVariantsLoaded(success, main, subs));
	}

	private Callback<Boolean> resultTo(final PrintTestListener listener) {
		return new Callback<Boolean>() {
			@Override
			void onDone(Boolean value, Throwable error) {
				// Boolean.TRUE.equals treats null, the value given on an error, as failure.
				report(listener, Boolean.TRUE.equals(value));
			}
		};
	}

	private void report(final PrintTestListener listener, final boolean success) {
		mainHandler.post(() -> listener.onResult(success ? 0 : 1));
	}

	/**
	 * The continuation the Kotlin suspend calls report to; {@link #onDone} gets the value, or null
	 * and the error.
	 */
	private abstract static class Callback<T> implements Continuation<T> {
		abstract void onDone(T value, Throwable error);

		/**
		 * Takes what the suspend call returned: a call that suspended reports later through
		 * {@link #resumeWith}, one that finished at once reports here.
		 */
		final void start(Object returned) {
			// COROUTINE_SUSPENDED means the call will resume this continuation later. Any other
			// return is the finished result and is passed straight on, so onDone runs in either
			// case.
			if (returned != IntrinsicsKt.getCOROUTINE_SUSPENDED()) {
				resumeWith(returned);
			}
		}

		@Override
		public CoroutineContext getContext() {
			// No dispatcher is given, so the suspend code resumes on whichever thread it finished
			// on; results meant for the UI are therefore posted through mainHandler.
			return EmptyCoroutineContext.INSTANCE;
		}

		@SuppressWarnings("unchecked")
		@Override
		public void resumeWith(Object result) {
			try {
				// throwOnFailure rethrows the failure held in a Result. A successful value passes
				// untouched and is then cast to T unchecked.
				ResultKt.throwOnFailure(result);
			} catch (Throwable t) {
				ErrorLogger.log(t);
				onDone(null, t);
				return;
			}
			onDone((T) result, null);
		}
	}
}
