/*
 * Wraps Google Play Billing for the premium upgrade: it loads the products on sale, reads the
 * store country, checks owned purchases and runs a purchase. Each public suspend function builds a
 * BillingTask subclass, calls connect() and suspends until one of that task's callbacks delivers a
 * result. Each call makes its own AtomicBoolean that starts true, and the resumeWith helpers flip
 * it so only the first callback resumes the coroutine. ProductVariant is the concrete
 * BillingVariant that the product query returns and that the purchase path casts back to. When a
 * purchase flow yields a token, verifyAndPurchase hands it to WebPurchaser.
 */
package app.premium

import android.app.Activity
import android.content.Context
import app.analytics.AnalyticsLogger
import app.resources2.ProductIds
import util.getSimCountry
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.torrofen.printhand.purchasing.WebPurchaser
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.PurchasesResponseListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.atomic.AtomicBoolean

object BillingHelper {
    /**
     * One-time in-app product; owning it, or any subscription product, counts as premium in
     * OwnedPurchasesQuery.
     */
    private val premiumProductId = "printhand.premium.hammermill"
    /**
     * Each ID here gets its own query, so the size of this list decides how many callbacks
     * queryProductDetails waits for.
     */
    private val subscriptionProducts = ProductIds.SUBSCRIPTION_PRODUCTS

    /**
     * This build sells through the Google Play store as freemium, so without an embedded code
     * premium is bought or activated in the app.
     */
    fun defaultMode(): PremiumMode = PremiumMode.FREEMIUM

    /**
     * Wraps one ProductDetails with the plan tag given to queryProductDetails; verifyAndPurchase
     * later uses that tag as the WebPurchaser country argument, falling back to the SIM country
     * when it is null. All display and analytics fields are computed once in init.
     */
    private class ProductVariant(val productDetails: ProductDetails, val planTag: String?) : BillingVariant {
        private var webPurchase = false

        /**
         * Called from verifyAndPurchase with whether the web purchase started.
         */
        fun setWebPurchase(value: Boolean) {
            webPurchase = value
        }

        override val type: String
        override val price: String
        override val item: AnalyticsLogger.PurchaseItem

        init {
            val productId = productDetails.productId
            // The branches are checked in order against the ID's ending: "x.1" gives monthly,
            // "x.12" does not end in "1" and gives annual, and any other ending gives onetime.
            type = when {
                productId.endsWith("1") -> "monthly"
                productId.endsWith("12") -> "annual"
                else -> "onetime"
            }

            // The display price is the one-time offer price for "inapp" and the first pricing
            // phase of the first subscription offer for "subs"; if the matching offer details are
            // null, the price is empty.
            price = when {
                productDetails.productType == "inapp" && productDetails.oneTimePurchaseOfferDetails != null ->
                    productDetails.oneTimePurchaseOfferDetails!!.formattedPrice
                productDetails.productType == "subs" && productDetails.subscriptionOfferDetails != null ->
                    productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[0].formattedPrice
                else -> ""
            }

            val store = if (webPurchase) "google_web" else "google"

            // These defaults stay when no offer details match, so the analytics item then carries
            // 0.0 and USD.
            var variantPrice = 0.0
            var variantCurrency = "USD"
            if (productDetails.productType == "inapp" && productDetails.oneTimePurchaseOfferDetails != null) {
                // Micros become currency units: 4990000 / 1000000.0 = 4.99.
                variantPrice = productDetails.oneTimePurchaseOfferDetails!!.priceAmountMicros / 1000000.0
                variantCurrency = productDetails.oneTimePurchaseOfferDetails!!.priceCurrencyCode
            } else if (productDetails.productType == "subs" && productDetails.subscriptionOfferDetails != null) {
                val phase = productDetails.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList[0]
                variantPrice = phase.priceAmountMicros / 1000000.0
                variantCurrency = phase.priceCurrencyCode
            }

            this.item = AnalyticsLogger.PurchaseItem(
                store,
                productId,
                type,
                variantPrice,
                variantCurrency,
            )
        }
    }

    /**
     * The first list holds the variants found and the second is always empty here; the call
     * suspends until every product query has answered or the connection fails.
     */
    suspend fun queryProductDetails(
        activity: Activity,
        planTag: String,
    ): Pair<List<BillingVariant>, List<BillingVariant>> =
        suspendCoroutine { cont ->
            val resumed = AtomicBoolean(true)

            class ProductDetailsQuery : BillingTask(activity) {
                override fun startQuery() {
                    // Every expected ID is seeded with null, so the result keeps insertion order
                    // (premium first, then subscriptions in list order); IDs with no returned
                    // details stay null and are dropped by filterNotNull.
                    val productsList: MutableMap<String, ProductVariant?> =
                        mutableMapOf(premiumProductId to null)
                    for (product in subscriptionProducts) {
                        productsList[product] = null
                    }

                    // Counts the listener callbacks received so far, whatever their BillingResult.
                    var numQueries = 0

                    // Runs once per callback; with three subscription products, the fourth
                    // callback disconnects and delivers the result.
                    fun checkDone() {
                        numQueries++
                        if (numQueries == subscriptionProducts.size + 1) {
                            disconnect()
                            val values = productsList.values.filterNotNull()
                            resumeWithProducts(cont, resumed, Pair(values, listOf()))
                        }
                    }

                    queryProduct(premiumProductId, "inapp", object : ProductDetailsResponseListener {
                        override fun onProductDetailsResponse(
                            result: BillingResult,
                            productDetails: List<ProductDetails>,
                        ) {
                            val it: Iterator<ProductDetails> = productDetails.iterator()
                            while (it.hasNext()) {
                                val productDetails = it.next()
                                // Keyed by the returned productId, so a returned product replaces
                                // its null placeholder.
                                productsList[productDetails.productId] = ProductVariant(productDetails, planTag)
                            }

                            checkDone()
                        }
                    })
                    for (product in subscriptionProducts) {
                        queryProduct(product, "subs", object : ProductDetailsResponseListener {
                            override fun onProductDetailsResponse(
                                result: BillingResult,
                                productDetails: List<ProductDetails>,
                            ) {
                                val it: Iterator<ProductDetails> = productDetails.iterator()
                                while (it.hasNext()) {
                                    val product = it.next()
                                    // Subscriptions whose title contains "[deprecated]" are
                                    // skipped, so their slot stays null and drops out of the
                                    // result.
                                    if (!product.title.contains("[deprecated]")) {
                                        productsList[product.productId] = ProductVariant(product, planTag)
                                    }
                                }

                                checkDone()
                            }
                        })
                    }
                }

                // A failed connection yields two empty lists.
                override fun onNotConnected() {
                    resumeWithProducts(cont, resumed, Pair(emptyList(), emptyList()))
                }
            }

            ProductDetailsQuery().connect()
        }

    /**
     * The result holds: whether the country is outside the blocked list, the second flag, and the
     * country code. A null config gives a null code, which no list contains, so that case counts
     * as not blocked.
     */
    suspend fun queryRegion(context: Context): Triple<Boolean, Boolean, String?> =
        suspendCoroutine { cont ->
            val resumed = AtomicBoolean(true)

            class RegionCheck : BillingTask(context) {
                override fun startQuery() {
                    // The BillingResult is not inspected; only the country in the config is used.
                    val listener = BillingConfigResponseListener { result: BillingResult, country: BillingConfig? ->
                        val blockedRegions = listOf("CU", "IR", "RU", "SD", "CN").contains(country?.countryCode)
                        val supportedIABRegions =
                            listOf(
                                "AU",
                                "AT",
                                "BE",
                                "BG",
                                "BR",
                                "GB",
                                "HU",
                                "DE",
                                "GR",
                                "DK",
                                "IN",
                                "ID",
                                "IE",
                                "IS",
                                "ES",
                                "IT",
                                "CY",
                                "LV",
                                "LT",
                                "LI",
                                "LU",
                                "MT",
                                "NL",
                                "NO",
                                "PL",
                                "PT",
                                "KR",
                                "RO",
                                "SK",
                                "SI",
                                "US",
                                "FI",
                                "FR",
                                "HR",
                                "CZ",
                                "SE",
                                "EE",
                                "ZA",
                                "JP",
                            ).contains(country?.countryCode)
                        val supportsSubscriptions = !supportedIABRegions

                        resumeWithRegion(
                            cont,
                            resumed,
                            Triple(
                                !blockedRegions,
                                supportsSubscriptions,
                                country?.countryCode,
                            ),
                        )
                    }
                    queryCountry(listener)
                }

                // If the connection fails, the result is allowed, true, and an unknown country.
                override fun onNotConnected() {
                    resumeWithRegion(cont, resumed, Triple(true, true, null))
                }
            }

            RegionCheck().connect()
        }

    /**
     * Queries in-app and subscription purchases together and resumes with (both queries succeeded,
     * premium owned). It takes the continuation and the resume flag from queryOwnedPurchases.
     */
    class OwnedPurchasesQuery(
        context: Context,
        private val continuation: CancellableContinuation<Pair<Boolean, Boolean>>,
        private val resumed: AtomicBoolean,
    ) : BillingTask(context) {
        override fun startQuery() {
            // Gets one entry per product type; checkDone runs after each response but acts only
            // when both have arrived, in either order.
            val purchaseLists: MutableList<Pair<BillingResult, List<Purchase>>> = mutableListOf()

            fun checkDone() {
                if (purchaseLists.size == 2) {
                    disconnect()

                    // Success requires response code 0 (OK) from both queries; hasPremium is still
                    // computed if one failed.
                    val success = purchaseLists.all { it.first.responseCode == 0 }
                    var hasPremium = false
                    val it = purchaseLists.iterator()
                    while (it.hasNext()) {
                        val purchaseList = it.next().second

                        if (!purchaseList.isNullOrEmpty()) {
                            // The labelled break leaves only the current purchase list once a
                            // premium SKU is found; the outer loop goes on, but hasPremium stays
                            // true.
                            loop@ for (purchase in purchaseList) {
                                // Only count purchases in the purchased state
                                if (purchase.purchaseState == 1) {
                                    val skus = purchase.products
                                    if (!skus.isNullOrEmpty()) {
                                        for (sku in skus) {
                                            // Either the one-time product or any subscription ID
                                            // grants premium.
                                            if (sku == premiumProductId || subscriptionProducts.contains(sku)) {
                                                hasPremium = true
                                                break@loop
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }

                    resumeWithOwned(continuation, resumed, Pair(success, hasPremium))
                }
            }

            queryPurchases(
                "inapp",
                object : PurchasesResponseListener {
                    override fun onQueryPurchasesResponse(
                        result: BillingResult,
                        purchases: List<Purchase>,
                    ) {
                        purchaseLists.add(Pair(result, purchases))
                        checkDone()
                    }
                },
            )

            queryPurchases(
                "subs",
                object : PurchasesResponseListener {
                    override fun onQueryPurchasesResponse(
                        result: BillingResult,
                        purchases: List<Purchase>,
                    ) {
                        purchaseLists.add(Pair(result, purchases))
                        checkDone()
                    }
                },
            )
        }

        /**
         * A failed connection reports neither success nor premium.
         */
        override fun onNotConnected() {
            resumeWithOwned(continuation, resumed, Pair(false, false))
        }
    }

    suspend fun queryOwnedPurchases(
        context: Context,
        forceRefresh: Boolean,
    ): Pair<Boolean, Boolean> =
        suspendCancellableCoroutine { cont ->
            val resumed = AtomicBoolean(true)

            OwnedPurchasesQuery(context, cont, resumed).connect()
        }

    /**
     * Launches the Play purchase UI for one variant and resumes with (purchase counted, token).
     */
    class AcknowledgeFlow(
        private val flowActivity: Activity,
        private val continuation: Continuation<Pair<Boolean, String?>>,
        private val resumed: AtomicBoolean,
        private val variant: BillingVariant,
    ) : BillingTask(flowActivity) {
        override fun startQuery() {
            // The cast requires a variant produced by queryProductDetails; any other
            // BillingVariant throws ClassCastException.
            launchPurchaseFlow(flowActivity, (variant as ProductVariant).productDetails)
        }

        override fun onNotConnected() {
            resumeWithAcknowledged(continuation, resumed, false, null)
        }

        override fun onPurchaseResult(
            billingResult: BillingResult,
            purchases: List<Purchase>?,
        ) {
            // Response code 7 means the item is already owned
            val purchaseSucceeded =
                billingResult.responseCode == 7 ||
                    (billingResult.responseCode == 0 && purchases?.firstOrNull()?.purchaseState == 1)

            // Only a new purchase is acknowledged; an already-owned result and failures just
            // disconnect.
            if (purchaseSucceeded &&
                billingResult.responseCode != 7
            ) {
                val purchase = purchases?.firstOrNull()
                val token = purchase?.purchaseToken ?: ""

                acknowledgePurchase(token) {
                    disconnect()
                }
            } else {
                disconnect()
            }

            // Resumes right away with a null token; because the flag allows a single resume,
            // whichever of this and onAcknowledged runs first decides the returned pair.
            resumeWithAcknowledged(continuation, resumed, purchaseSucceeded, null)
        }

        /**
         * Reports false with the acknowledged token; if onPurchaseResult has already resumed, this
         * resume is dropped.
         */
        override fun onAcknowledged(token: String) {
            disconnect()
            resumeWithAcknowledged(continuation, resumed, false, token)
        }
    }

    /**
     * Returns whether the purchase counts. When the flow returns a token, the result is instead
     * whether WebPurchaser started.
     */
    suspend fun verifyAndPurchase(
        activity: Activity,
        variant: BillingVariant,
        purchaseCallback: () -> Unit,
    ): Boolean {
        // Cast before the flow starts; a variant not made by ProductVariant throws here.
        val billingVariant = (variant as ProductVariant)
        val purchaseResult: Pair<Boolean, String?> =
            suspendCoroutine { cont ->
                val resumed = AtomicBoolean(true)

                AcknowledgeFlow(activity, cont, resumed, variant).connect()
            }

        val purchaseToken = purchaseResult.second

        // A non-null token only comes from onAcknowledged winning the resume.
        if (purchaseToken != null) {
            val planTag = billingVariant.planTag
            val productId = billingVariant.productDetails.productId

            val webPurchaseStarted =
                WebPurchaser.startPurchase(
                    activity,
                    planTag ?: activity.getSimCountry(),
                    purchaseToken,
                    productId,
                    purchaseCallback,
                )

            // Stores on the variant whether the web purchase started.
            billingVariant.setWebPurchase(webPurchaseStarted)

            return webPurchaseStarted
        }

        // Without a token, the purchase-flow outcome from onPurchaseResult is returned.
        return purchaseResult.first
    }

    /**
     * Each helper calls getAndSet(false), which returns true only for the first caller, so a
     * continuation is resumed at most once. Resuming it twice would throw IllegalStateException.
     */
    private fun resumeWithOwned(
        continuation: Continuation<Pair<Boolean, Boolean>>,
        resumed: AtomicBoolean,
        value: Pair<Boolean, Boolean>,
    ) {
        if (resumed.getAndSet(false)) {
            continuation.resume(value)
        }
    }

    private fun resumeWithRegion(
        continuation: Continuation<Triple<Boolean, Boolean, String?>>,
        resumed: AtomicBoolean,
        value: Triple<Boolean, Boolean, String?>,
    ) {
        if (resumed.getAndSet(false)) {
            continuation.resume(value)
        }
    }

    private fun resumeWithProducts(
        continuation: Continuation<Pair<List<BillingVariant>, List<BillingVariant>>>,
        resumed: AtomicBoolean,
        value: Pair<List<BillingVariant>, List<BillingVariant>>,
    ) {
        if (resumed.getAndSet(false)) {
            continuation.resume(value)
        }
    }

    /**
     * Packs the two values into the Pair that verifyAndPurchase receives.
     */
    private fun resumeWithAcknowledged(
        continuation: Continuation<Pair<Boolean, String?>>,
        resumed: AtomicBoolean,
        value1: Boolean,
        value2: String?,
    ) {
        if (resumed.getAndSet(false)) {
            continuation.resume(Pair(value1, value2))
        }
    }
}
