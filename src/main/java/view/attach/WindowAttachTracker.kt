/*
 * Keeps one cached AttachHolder per view and forwards the view's attach and detach callbacks to
 * one AttachListener. getOrCreateHolder reuses the cached holder only if DrawableUtils allows
 * reuse and the view has attached since the last reuse. Otherwise it cancels any pending clear and
 * builds a new holder. scheduleClear drops the cached holder and queues a main-thread job that
 * removes the listener.
 */
package view.attach

import android.view.View
import drawables.DrawableUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import s6.S_2

class WindowAttachTracker(private val view: View) : View.OnAttachStateChangeListener {
    private var cachedHolder: AttachHolder? = null
    private var listener: AttachListener? = null
    private var pendingJob: Job? = null
    private var attached = false

    @Synchronized
    fun scheduleClear() {
        pendingJob?.cancel()
        // Main.immediate runs the job at once when already on the main thread and posts it
        // otherwise.
        pendingJob =
            GlobalScope.launch(Dispatchers.Main.immediate) {
                setListener(null)
            }
        cachedHolder = null
    }

    @Synchronized
    fun getOrCreateHolder(fn: S_2): AttachHolder {
        val existing = cachedHolder
        if (existing != null && DrawableUtils.isHolderReusable() && attached) {
            // The attach flag is consumed, so a further reuse needs another attach.
            attached = false
            existing.bind(fn)
            return existing
        }

        pendingJob?.cancel()
        pendingJob = null

        return AttachHolder(view, fn).also {
            cachedHolder = it
        }
    }

    fun setListener(listener: AttachListener?) {
        // The outgoing listener gets onDetach before it is replaced, even when it is replaced with
        // null.
        this.listener?.onDetach()
        this.listener = listener
    }

    override fun onViewAttachedToWindow(view: View) {
        (listener ?: return).apply {
            attached = true
            onAttach()
        }
    }

    override fun onViewDetachedFromWindow(view: View) {
        listener?.onDetach()
    }
}
