/*
 * Forwards both call forms to CustomTabsKt.openCustomTab unchanged.
 */
@file:JvmName("CustomTabsExt")

package util

import android.content.Context
import android.net.Uri
import app.util2.CustomTabsKt

// Kotlin forms of app.util2.CustomTabsKt; callers use both the extension and the argument form.

fun Context.openCustomTab(uri: Uri) = CustomTabsKt.openCustomTab(this, uri)

/**
 * Both functions compile to openCustomTab(Context, Uri), so this one needs another JVM name.
 */
@JvmName("openCustomTabIn")
fun openCustomTab(context: Context, uri: Uri) = CustomTabsKt.openCustomTab(context, uri)
