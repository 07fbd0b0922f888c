/*
 * Subclasses drive a single Play Billing client in a fixed order: connect, then call the query and
 * purchase helpers from startQuery, then disconnect when done. Setup, disconnection and purchase
 * updates come in through this class's own listener overrides and are forwarded to the abstract
 * and open hooks. The query helpers instead deliver their answers asynchronously to the listener
 * each caller passes.
 */
package app.premium

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams

/**
 * One job on a Play Billing connection: [connect] opens it and runs [startQuery] once the store
 * answers, or [onNotConnected] when there is no store (or it goes away). Purchase results arrive in
 * [onPurchaseResult]; a user who picks the web checkout in Play's choice screen arrives in
 * [onAcknowledged] with the store's external transaction token.
 */
abstract class BillingTask(context: Context) : BillingClientStateListener, PurchasesUpdatedListener {
    /**
     * Built once per task with this object as the purchases listener; pending one-time purchases
     * are allowed, and the user-choice callback forwards only the external transaction token.
     */
    private val client: BillingClient = BillingClient.newBuilder(context)
        .setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .enableUserChoiceBilling { details -> onAcknowledged(details.externalTransactionToken) }
        .build()

    abstract fun startQuery()

    abstract fun onNotConnected()

    open fun onPurchaseResult(billingResult: BillingResult, purchases: List<Purchase>?) {}

    open fun onAcknowledged(token: String) {}

    fun connect() = client.startConnection(this)

    fun disconnect() = client.endConnection()

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Any response code other than OK closes the client before reporting, so onNotConnected
        // never follows a failed setup with the client still open.
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            startQuery()
        } else {
            disconnect()
            onNotConnected()
        }
    }

    /**
     * A later loss of the service also ends in onNotConnected; nothing here reconnects.
     */
    override fun onBillingServiceDisconnected() = onNotConnected()

    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) =
        onPurchaseResult(billingResult, purchases)

    /**
     * Asks for exactly one product; its details arrive asynchronously in the listener.
     */
    fun queryProduct(productId: String, productType: String, listener: ProductDetailsResponseListener) {
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(productId)
            .setProductType(productType)
            .build()
        client.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build(),
            listener,
        )
    }

    /**
     * The billing configuration the listener receives carries the user's country code.
     */
    fun queryCountry(listener: BillingConfigResponseListener) =
        client.getBillingConfigAsync(GetBillingConfigParams.newBuilder().build(), listener)

    fun queryPurchases(productType: String, listener: PurchasesResponseListener) =
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), listener)

    /** Opens the store's purchase sheet; a sheet that cannot open is reported as a purchase result. */
    fun launchPurchaseFlow(activity: Activity, productDetails: ProductDetails) {
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails)
        // A subscription takes its first offer's token; a product without subscription offers,
        // such as a one-time product, sends none.
        productDetails.subscriptionOfferDetails?.firstOrNull()?.let { params.setOfferToken(it.offerToken) }
        val result = client.launchBillingFlow(
            activity,
            BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params.build())).build(),
        )
        // When the sheet does open, its outcome arrives later through onPurchasesUpdated instead.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            onPurchaseResult(result, null)
        }
    }

    /**
     * The acknowledgement's result is ignored: onDone runs whether it succeeded or failed.
     */
    fun acknowledgePurchase(token: String, onDone: () -> Unit) =
        client.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build()) { onDone() }
}
