/*
 * Drives the purchase screen through one integer state that the activity observes, alongside the
 * offered billing variants and an error message. Each action first sets a busy state, then runs
 * its PremiumManager call in viewModelScope and sets a success or failure state from the result.
 * startPurchase chooses the first action from the premium flag and the mode; the other actions are
 * started from the screen.
 */
package com.torrofen.printhand

import android.app.Activity
import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import app.premium.BillingVariant
import app.premium.PremiumMode as Mode
import app.premium.PremiumManager

// Screen states shared by the activity and its view model
internal object PurchaseState {
    /**
     * States are compared by number, and progressStates lists the busy ones by number, so a
     * renumbering here must be mirrored there.
     */
    const val initial = 0
    const val loading = 1
    const val success_freemium = 2
    const val restoring = 3
    const val failure_restore = 4
    const val activate_code = 5
    const val activating = 6
    const val failure_activate = 7
    const val buying = 8
    const val failure_buy = 9
    const val checking_app_store = 10
    const val failure_check_app_store = 11
    const val checking_embedded_code = 12
    const val failure_check_embedded_code = 13
    const val failure_custom = 14
    const val success = 15
}

/** The purchase screen's state over [PremiumManager] (the app's renderSession, given by PurchaseActivity). */
class PurchaseViewModel(application: Application, private val repository: PremiumManager) : AndroidViewModel(application) {
    companion object {
        // States during which the progress view is shown
        val progressStates = arrayOf(1, 3, 6, 8, 10, 12)
    }

    val stateLiveData = MutableLiveData<Int>(PurchaseState.initial)
    val variantsLiveData =
        MutableLiveData<Pair<List<BillingVariant>, List<BillingVariant>>>(Pair(emptyList(), emptyList()))
    /**
     * Only activateCode writes this message; the other failures leave whatever it held.
     */
    val messageLiveData = MutableLiveData<String?>(null)

    fun startPurchase(activity: Activity, source: String, sharedText: String?) {
        // An existing premium state wins over any shared code or mode check.
        if (repository.isPremium()) {
            stateLiveData.value =
                PurchaseState.success
        } else {
            // With a mode that matches no branch, the state is left unchanged.
            when {
                // Only freemium mode can buy or activate; the other modes go straight to their
                // error view, from which retry calls syncPremium.
                repository.mode == Mode.FREEMIUM -> when {
                    // A shared license code is activated directly, so the plan list is never
                    // loaded.
                    sharedText != null -> activateCode(sharedText)
                    else -> loadVariants(activity, source)
                }

                repository.mode == Mode.PREMIUM -> {
                    stateLiveData.value =
                        PurchaseState.failure_check_app_store
                }

                repository.mode == Mode.EMBEDDED_CODE -> {
                    stateLiveData.value =
                        PurchaseState.failure_check_embedded_code
                }

                repository.mode == Mode.CUSTOM -> {
                    stateLiveData.value =
                        PurchaseState.failure_custom
                }
            }
        }
    }

    fun activateCode(code: String) {
        stateLiveData.value =
            PurchaseState.activating
        viewModelScope.launch {
            repository.verifyCode(
                code
            ).also { (success, message) ->
                if (stateLiveData.value == PurchaseState.activating) {
                    stateLiveData.value =
                        if (success) PurchaseState.success else PurchaseState.failure_activate
                    // A failure keeps the manager's message for the error view; a success clears
                    // it.
                    messageLiveData.value = if (success) null else message
                }
            }
        }
    }

    fun purchaseVariant(activity: Activity, source: String, variant: BillingVariant) {
        // The state stays as it was until the order id callback sets buying, so progress shows
        // only after that callback. The final state is set whether or not the callback ran.
        viewModelScope.launch {
            repository.verifyPurchase(
                activity,
                source,
                variant,
                orderIdCallback = {
                    stateLiveData.value = PurchaseState.buying
                }).also { success ->
                stateLiveData.value =
                    if (success) PurchaseState.success else PurchaseState.failure_buy
            }
        }
    }

    fun checkPremiumLicense() {
        stateLiveData.value =
            PurchaseState.checking_app_store
        viewModelScope.launch {
            // This shares syncPremium with checkEmbeddedLicense; only the failure state differs,
            // so each one leads back to its own error view.
            repository.syncPremium().also { success ->
                stateLiveData.value =
                    if (success) PurchaseState.success else PurchaseState.failure_check_app_store
            }
        }
    }

    fun checkEmbeddedLicense() {
        stateLiveData.value =
            PurchaseState.checking_embedded_code
        viewModelScope.launch {
            repository.syncPremium().also { success ->
                stateLiveData.value =
                    if (success) PurchaseState.success else PurchaseState.failure_check_embedded_code
            }
        }
    }

    fun loadVariants(activity: Activity, source: String) {
        stateLiveData.value =
            PurchaseState.loading
        viewModelScope.launch {
            // Variants are published before the state changes, so applyVariants has filled the
            // lists when the in-app view becomes visible.
            variantsLiveData.value = repository.startPurchase(activity, source)
            stateLiveData.value =
                PurchaseState.success_freemium
        }
    }

    fun restorePurchases() {
        stateLiveData.value =
            PurchaseState.restoring
        viewModelScope.launch {
            // Unlike the license checks, this passes true to syncPremium. The same
            // still-in-progress guard as in activateCode keeps a late result from replacing a
            // newer state.
            repository.syncPremium(
                true
            ).also { success ->
                if (stateLiveData.value == PurchaseState.restoring) {
                    stateLiveData.value =
                        if (success) PurchaseState.success else PurchaseState.failure_restore
                }
            }
        }
    }
}
