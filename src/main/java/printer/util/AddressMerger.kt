/*
 * Builds the model name shown for a printer.
 */
package printer.util

/** Joins a maker and a model into one display model, without repeating the maker. */
object AddressMerger {
    @JvmStatic
    fun merge(manufacturer: String?, model: String): String {
        // The prefix test ignores case and word boundaries, so model "HPX 1" with maker "HP" is
        // left as it is.
        val maker = manufacturer?.trim().orEmpty()
        val name = model.trim()
        // "HP" + "HP LaserJet 1020" stays "HP LaserJet 1020"; "EPSON" + "XP-4100" becomes "EPSON XP-4100".
        return if (maker.isEmpty() || name.startsWith(maker, ignoreCase = true)) name else "$maker $name"
    }
}
