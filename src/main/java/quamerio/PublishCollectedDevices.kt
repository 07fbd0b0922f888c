package quamerio

import quamerio.WsdXmlUtil.DiscoveredPrinter

/**
 * Sends a snapshot, so later changes to the map do not reach the callback.
 */
internal fun publishCollectedDevice(
    devices: Map<String, DiscoveredPrinter?>,
    callback: (List<DiscoveredPrinter?>?, Throwable?) -> Unit
) {
    // Reports every printer found so far; entries still being resolved are null.
    callback(synchronized(devices) { devices.values.toList() }, null)
}
