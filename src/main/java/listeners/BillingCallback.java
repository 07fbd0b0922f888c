/*
 * A single-method callback that delivers the loaded purchase variants in one call, together with a
 * success flag.
 */
package listeners;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Receives the purchase variants: the one-time (unlimited) variant and the subscriptions, each a
 * Bundle with its "title" and "price". {@code success} is false when none could be loaded.
 */
public interface BillingCallback {

	void onVariantsLoaded(boolean success, Bundle variant, ArrayList<Bundle> sub_variants);
}
