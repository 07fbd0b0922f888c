/*
 * Keeps only a weak reference to the last screen attached. Each attach replaces it, and the field
 * stays null until the first attach.
 */
package drivers

import android.app.Activity
import java.lang.ref.WeakReference

/**
 * App.driverRegistry: the screen that driver prompts show over. The main screen attaches itself
 * each time it resumes; a weak reference lets a finished screen go.
 */
class PrinterDriverRegistry {
    private var activity: WeakReference<Activity>? = null

    fun attach(activity: Activity) {
        this.activity = WeakReference(activity)
    }
}
