// Stand-in for Play Core's Task (com.google.android.play.core.tasks.Task; Play Core is not served on
// Maven Central): the finished result of an asset pack request, handed to completion listeners.
package com.google.android.play.core.tasks

class Task<T> private constructor(val exception: Exception?) {
    val isSuccessful: Boolean get() = exception == null

    fun addOnCompleteListener(listener: (Task<T>) -> Unit): Task<T> {
        // Runs now; Play Core defers it to the main thread.
        listener(this)
        return this
    }

    companion object {
        fun <T> forResult(): Task<T> = Task(null)
        fun <T> forException(e: Exception): Task<T> = Task(e)
    }
}
