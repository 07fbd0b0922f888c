/*
 * Groups the three values a purchase screen and analytics need for one plan.
 */
package app.premium

import app.analytics.AnalyticsLogger

/** One plan that can be bought: its kind ("onetime", "monthly", "annual"), shown price and analytics item. */
interface BillingVariant {
    val type: String
    val price: String
    val item: AnalyticsLogger.PurchaseItem
}
