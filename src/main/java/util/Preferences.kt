/*
 * Exposes app.util2.PreferencesKt's app and cloud preferences as Kotlin extensions and plain
 * functions; the file's JVM name keeps these statics apart from that class.
 */
@file:JvmName("PreferencesExt")

package util

import android.content.Context
import android.content.SharedPreferences
import app.util2.PreferencesKt

// Kotlin forms of app.util2.PreferencesKt; callers use both the extension and the argument form.

fun Context.getAppPreferences(): SharedPreferences = PreferencesKt.getAppPreferences(this)

/**
 * Without the rename, this and the extension above both compile to a static
 * getAppPreferences(Context), a clash of JVM signatures.
 */
@JvmName("appPreferencesOf")
fun getAppPreferences(context: Context): SharedPreferences = PreferencesKt.getAppPreferences(context)

fun Context.getCloudPreferences(): SharedPreferences = PreferencesKt.getCloudPreferences(this)

@JvmName("cloudPreferencesOf")
fun getCloudPreferences(context: Context): SharedPreferences = PreferencesKt.getCloudPreferences(context)

val Context.cloudPreferences: SharedPreferences
    /**
     * Renamed for the same reason: the default getter name would clash with the
     * getCloudPreferences extension.
     */
    @JvmName("cloudPreferences") get() = PreferencesKt.getCloudPreferences(this)
