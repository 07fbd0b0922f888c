/*
 * Maps short type keys such as "sms" or "scan" to lists of Android runtime permissions and to
 * rationale strings, then checks, requests and classifies those permissions for a caller. Both
 * maps use the same ten keys, and any other key makes every lookup method throw
 * IllegalArgumentException with no message. Requests can go through a Fragment or an Activity. The
 * grant arrays Android returns are passed to checkPermissionRequestResult, whose two overloads
 * share resolveRequestResult and differ only in how they ask whether a rationale should be shown.
 */
package com.torrofen.printhand.util

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat

import com.torrofen.printhandutils.PlatformUtils
import com.hammermill.premium.R

class PermissionManager(private val context: Context){

    /**
     * Returns true only if every permission in the group is granted, so "scan" needs both read and
     * write storage.
     */
    fun hasPermissions(type: String): Boolean = when {
        // without runtime permissions everything counts as granted
        !PlatformUtils.needsRuntimePermissions() -> true
        else -> permissionGroups[type]?.all {
            ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
        } ?: throw IllegalArgumentException()
    }

    /**
     * Android sends the outcome to this fragment's permission result callback with the same
     * requestCode, which lets the caller match it.
     */
    fun requestPermissions(fragment: Fragment, requestCode:Int, type: String) {
        permissionGroups[type]?.let {
            fragment.requestPermissions(it.toTypedArray(), requestCode)
        } ?: throw IllegalArgumentException()
    }

    /**
     * Activity variant of the request; the outcome goes to the activity's permission result
     * callback.
     */
    fun requestPermissions(activity: Activity, requestCode:Int, type: String) {
        permissionGroups[type]?.let {
            ActivityCompat.requestPermissions(activity, it.toTypedArray(), requestCode)
        } ?: throw IllegalArgumentException()
    }

    fun checkPermissionRequestResult(fragment: Fragment,
                                     permissions: Array<String?>,
                                     grantResults: IntArray): PermissionRequestResult {
        return resolveRequestResult(
                {fragment.shouldShowRequestPermissionRationale(it)},
                permissions,
                grantResults)
    }

    fun checkPermissionRequestResult(activity: Activity,
                                     permissions: Array<String?>,
                                     grantResults: IntArray): PermissionRequestResult {
        return resolveRequestResult(
                {ActivityCompat.shouldShowRequestPermissionRationale(activity, it)},
                permissions,
                grantResults)
    }

    /**
     * Resolves the outcome in one of three ways. GRANTED needs at least one result, all of them
     * granted. Otherwise, if any denied permission has no rationale to show, the outcome is
     * DENIED_PERMANENTLY. Anything else is DENIED. For "sms" with results [GRANTED, DENIED]: if
     * READ_CONTACTS still wants a rationale, the outcome is DENIED; if not, it is
     * DENIED_PERMANENTLY. The permissions array is indexed in step with grantResults.
     */
    private fun resolveRequestResult(isRationaleNeeded: (String) -> Boolean,
                                     permissions: Array<out String?>,
                                     grantResults: IntArray): PermissionRequestResult {

        when {
            // The isNotEmpty check is needed because all() is true on an empty array. Android
            // sends empty arrays when a request is cancelled, and those fall through to DENIED.
            grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED } -> {
                return PermissionRequestResult.GRANTED
            }
            // a denied permission without rationale can no longer be asked for
            permissions
                    .filterIndexed { index, _ -> grantResults[index] != PackageManager.PERMISSION_GRANTED }
                    .any { !isRationaleNeeded(it!!) } -> {
                return PermissionRequestResult.DENIED_PERMANENTLY
            }
            else -> {
                return PermissionRequestResult.DENIED
            }
        }
    }

    /**
     * Gives the rationale text for a type, meant to be shown before asking again after a DENIED
     * result.
     */
    fun getRationale(type: String): String {
        return rationales[type] ?: throw IllegalArgumentException()
    }

    companion object {}

    /**
     * The outcome of one permission request, as worked out by resolveRequestResult.
     */
    enum class PermissionRequestResult {
        GRANTED,
        DENIED,
        DENIED_PERMANENTLY
    }

    /**
     * Several keys share permissions: "files", "gallery" and "scan" all include
     * READ_EXTERNAL_STORAGE. So a grant for one type can make hasPermissions true for another.
     */
    private val permissionGroups = mapOf(
            "files" to listOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            "gallery" to listOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            "sms" to listOf(Manifest.permission.READ_SMS, Manifest.permission.READ_CONTACTS),
            "contacts" to listOf(Manifest.permission.READ_CONTACTS),
            "calendar" to listOf(Manifest.permission.READ_CALENDAR),
            "calllog" to listOf(Manifest.permission.READ_CALL_LOG),
            "paypal" to listOf(Manifest.permission.READ_PHONE_STATE),
            "scan" to listOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            "accounts" to listOf(Manifest.permission.READ_CONTACTS),
            "location" to listOf(Manifest.permission.ACCESS_COARSE_LOCATION)
    )

    /**
     * These are read from the context's resources once, when the manager is built. Later
     * getRationale calls return those same strings.
     */
    private val rationales = mapOf(
            "files" to context.resources.getString(R.string.permission_rationale_files),
            "gallery" to context.resources.getString(R.string.permission_rationale_gallery),
            "sms" to context.resources.getString(R.string.permission_rationale_sms),
            "contacts" to context.resources.getString(R.string.permission_rationale_contacts),
            "calendar" to context.resources.getString(R.string.permission_rationale_calendar),
            "calllog" to context.resources.getString(R.string.permission_rationale_calllog),
            "paypal" to context.resources.getString(R.string.permission_rationale_paypal),
            "scan" to context.resources.getString(R.string.permission_rationale_scan),
            "accounts" to context.resources.getString(R.string.permission_rationale_accounts),
            "location" to context.resources.getString(R.string.permission_rationale_location)
    )
}
