/*
 * A plain enum of four modes; nothing shown here attaches behaviour to them.
 */
package app.premium

/**
 * How premium is reached: bought or activated in the app (FREEMIUM), checked with the app store
 * (PREMIUM), by an embedded licence code (EMBEDDED_CODE), or by a customer's own means (CUSTOM).
 */
enum class PremiumMode {
    FREEMIUM,
    PREMIUM,
    EMBEDDED_CODE,
    CUSTOM,
}
