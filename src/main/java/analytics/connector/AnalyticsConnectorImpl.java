/*
 * Implements the connector as a process-wide singleton that forwards events to a measurement API
 * built once from the application context. getInstance must be called first. It builds the single
 * instance, and registerListener and logEvent then share that instance's listeners map and
 * measurement API. Listeners are accepted only for the origins "fiam" and "clx", at most one per
 * origin, and each is wrapped in an origin-specific object holding the measurement API. Events are
 * passed on only after three checks on origin, name and bundle all succeed.
 */
package analytics.connector;

import core.AnalyticsComponent;
import core.ConfigOptions;

import common.Preconditions;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.internal.measurement.y1_2;
import com.google.firebase.analytics.connector.internal.b_2;
import com.google.firebase.analytics.connector.internal.d_2;
import com.google.firebase.analytics.connector.internal.f_2;

import j$.util.concurrent.ConcurrentHashMap;

import java.util.Map;

import measurement.AppMeasurementApi;
import components.ComponentContainer;

public class AnalyticsConnectorImpl implements AnalyticsConnector {
    /**
     * Volatile so the unlocked first null check in getInstance sees a fully published instance; it
     * is written only while holding the class lock.
     */
    private static volatile AnalyticsConnector instance;
    final AppMeasurementApi appMeasurement;
    /**
     * Maps an origin string to the object built for its listener; it is concurrent so hasListener
     * can read it without a lock.
     */
    final Map listeners;

    AnalyticsConnectorImpl(AppMeasurementApi paramAppMeasurementApi) {
        Preconditions.checkNotNull(paramAppMeasurementApi);
        appMeasurement = paramAppMeasurementApi;
        listeners = new ConcurrentHashMap();
    }

    public static AnalyticsConnector getInstance(ConfigOptions paramFirebaseApp, Context paramContext, ComponentContainer paramSubscriber) {
        Preconditions.checkNotNull(paramFirebaseApp);
        Preconditions.checkNotNull(paramContext);
        Preconditions.checkNotNull(paramSubscriber);
        Preconditions.checkNotNull(paramContext.getApplicationContext());
        // Double-checked locking: only the first caller that finds no instance builds one. Later
        // calls return that instance, and their arguments are null-checked but otherwise have no
        // effect.
        if (instance == null)
            synchronized (AnalyticsConnectorImpl.class) {
                if (instance == null) {
                    // The bundle stays empty unless the app is the default one, in which case it
                    // carries the data-collection default flag.
                    Bundle localBundle = new Bundle(1);
                    if (paramFirebaseApp.isDefaultApp()) {
                        // The executor Runnable::run runs each delivery on the calling thread
                        // rather than handing it off.
                        paramSubscriber.subscribe(AnalyticsComponent.class, Runnable::run, error -> {
                            throw new NullPointerException();
                        });
                        localBundle.putBoolean("dataCollectionDefaultEnabled", paramFirebaseApp.isDataCollectionDefaultEnabled());
                    }
                    // The measurement API comes from y1_2.u, given the context and the bundle
                    // above, followed by r(); the constructor rejects a null result.
                    instance = new AnalyticsConnectorImpl(y1_2.u(paramContext, null, null, null, localBundle).r());
                }
            }
        return instance;
    }

    /**
     * True only for a non-empty origin that has a non-null entry. An empty string always yields
     * false, and a null origin throws on isEmpty.
     */
    private final boolean hasListener(String paramString) {
        boolean bool = false;
        if ((!paramString.isEmpty()) && (listeners.containsKey(paramString)) && (listeners.get(paramString) != null))
            bool = true;
        return bool;
    }

    /**
     * Returns a new empty handle on success. It returns null when b_2.d rejects the origin, when
     * the origin already has a listener, or when the origin is neither "fiam" nor "clx"; for
     * example, registering "fiam" twice returns null the second time. A null listener throws
     * before any check.
     */
    public ListenerHandle registerListener(String paramString, EventListener paramAnalyticsConnectorListener) {
        AnalyticsConnector.ListenerHandle localAnalyticsConnectorListenerHandle = null;
        Preconditions.checkNotNull(paramAnalyticsConnectorListener);
        Object localObject;
        if ((b_2.d(paramString)) && (!hasListener(paramString))) {
            AppMeasurementApi localAppMeasurementApi = appMeasurement;
            localObject = null;
            if ("fiam".equals(paramString)) {
                localObject = new d_2(localAppMeasurementApi, paramAnalyticsConnectorListener);
            } else if ("clx".equals(paramString)) {
                localObject = new f_2(localAppMeasurementApi, paramAnalyticsConnectorListener);
            }
            if (localObject != null) {
                listeners.put(paramString, localObject);
                localAnalyticsConnectorListenerHandle = new AnalyticsConnector.ListenerHandle() {
                };
            }
        }
        return localAnalyticsConnectorListenerHandle;
    }

    /**
     * A null bundle is replaced by an empty one so the checks and the forwarding call never see
     * null; a non-null bundle is used and changed in place.
     */
    public void logEvent(String paramString1, String paramString2, Bundle paramBundle) {
        Bundle localBundle = paramBundle;
        if (paramBundle == null)
            localBundle = new Bundle();
        if ((b_2.d(paramString1)) && (b_2.b(paramString2, localBundle)) && (b_2.a(paramString1, paramString2, localBundle))) {
            // For origin "clx" with event "_ae", "_r" is set to 1 before forwarding, so a
            // caller-supplied bundle keeps this key afterwards.
            if (("clx".equals(paramString1)) && ("_ae".equals(paramString2)))
                localBundle.putLong("_r", 1L);
            appMeasurement.logEvent(paramString1, paramString2, localBundle);
        }
    }
}
