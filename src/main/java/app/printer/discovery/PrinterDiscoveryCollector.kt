/*
 * Runs the SMB spooler listing and the WS-Discovery lookup side by side, waits for both, and
 * merges the host names each found into one set, with errors from both collected in one list.
 */
package app.printer.discovery

import app.printer.discovery.PrinterDiscovery.DiscoveryResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlin.jvm.internal.Ref.ObjectRef

internal suspend fun CoroutineScope.discoverPrinters(): DiscoveryResult {
    val errors=ArrayList<Exception>()
    val spoolerPrinters=ObjectRef<MutableSet<String>?>()
    val wsdPrinters=ObjectRef<MutableSet<String>?>()
    val spoolerCollector=launch{
        collectSpoolers(errors,spoolerPrinters)
    }
    val wsdCollector=launch{
        fetchWsDiscoveryMetadata(wsdPrinters,errors)
    }
    joinAll(spoolerCollector,wsdCollector)
    // The result is null only when neither collector produced a set; an empty set means a lookup
    // ran but found nothing.
    val resultHandles=if(spoolerPrinters.element!=null||wsdPrinters.element!=null){
        mutableSetOf<String>()
    }else{
        null
    }
    spoolerPrinters.element?.let { resultHandles?.addAll(it) }
    wsdPrinters.element?.let { resultHandles?.addAll(it) }
    return DiscoveryResult(foundPrinters = resultHandles, errors=errors)
}
