/*
 * Ranks driver matches by fit and maps a numeric match score to one.
 */
package render

/**
 * How well a driver fits a printer, best first: an exact model, a likely match (LINKED), or a
 * generic fallback.
 */
enum class DriverType {
    NORMAL,
    LINKED,
    GENERIC;

    companion object {
        /** A DriverEntry score: 0 exact model, 1 likely, 2 and above generic. */
        @JvmStatic
        fun fromScore(score: Int): DriverType = when {
            // Negative scores count as exact too.
            score <= 0 -> NORMAL
            score == 1 -> LINKED
            else -> GENERIC
        }
    }
}
