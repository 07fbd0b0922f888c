/*
 * Thread that adds each map entry as a query parameter to a fixed ping URL and passes the built
 * URL to PingClient.send.
 */
package analytics.ping;

import android.net.Uri;

import java.util.Map;
import java.util.Set;

final class BeaconSender extends Thread {
    final Map params;

    BeaconSender(AnalyticsTracker tracker, Map params) {
        super();
        this.params = params;
    }

    @Override
    public final void run() {
        Uri.Builder builder = Uri.parse("https://pagead2.googlesyndication.com/pagead/gen_204?id=gmob-apps").buildUpon();
        for (String s : (Set<String>) this.params.keySet()) {
            // Each key and value must be a String, or the cast fails.
            builder.appendQueryParameter(s, (String) this.params.get(s));
        }
        PingClient.send(builder.build().toString());
    }
}
