/*
 * Exposes one nullable string; implementations decide where it comes from.
 */
package app.premium

/** What the product build tells the premium state: the licence code set by managed configuration, if any. */
interface ProductInfo {
    val activationCode: String?
}
