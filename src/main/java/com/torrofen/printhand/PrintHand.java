package com.torrofen.printhand;

import android.app.Application;
import android.content.Context;

/**
 * Holds the process-wide application so code without a context can reach one; getContext returns
 * null until setApplication runs.
 */
public class PrintHand {
    private static Application app;

    public static void setApplication(Application application) {
        app = application;
    }

    public static Context getContext() {
        return app;
    }
}
