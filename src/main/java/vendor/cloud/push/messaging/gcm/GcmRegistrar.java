package vendor.cloud.push.messaging.gcm;

import android.content.Context;
import android.content.Intent;

/**
 * The app's side of Google's push messaging (GCM): the kind of a message the push service
 * delivered to the app. Only what util.GcmIntentService calls is here.
 */
public final class GcmRegistrar {

    /** The broadcast the push service delivers a message with. */
    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

    private static GcmRegistrar instance;

    private GcmRegistrar() {
    }

    /** One registrar for the process; the context is not kept. */
    public static synchronized GcmRegistrar getInstance(Context context) {
        if (instance == null) {
            instance = new GcmRegistrar();
        }
        return instance;
    }

    /**
     * "send_error", "deleted_messages" or another type the service names in the "message_type"
     * extra; a plain message has no such extra and reads "gcm". Null for an intent that is not a
     * push message.
     */
    public String getMessageType(Intent intent) {
        if (!ACTION_RECEIVE.equals(intent.getAction())) {
            return null;
        }
        String messageType = intent.getStringExtra("message_type");
        return messageType != null ? messageType : "gcm";
    }
}
