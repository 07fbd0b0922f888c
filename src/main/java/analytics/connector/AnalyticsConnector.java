/*
 * Defines the contract for logging events with a bundle of parameters and registering an event
 * listener under an origin string.
 */
package analytics.connector;

import android.os.Bundle;

public interface AnalyticsConnector {
    ListenerHandle registerListener(String str, EventListener eventListener);
    void logEvent(String str, String str1, Bundle bundle);

    public interface ListenerHandle {
    }

    public interface EventListener {
        void onEvent(int param, Bundle bundle);
    }
}
