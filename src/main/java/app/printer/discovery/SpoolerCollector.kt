package app.printer.discovery

import jcifs.smb.k_2
import kotlin.jvm.internal.Ref.ObjectRef
import l5.w_2

fun collectSpoolers(errors:MutableList<Exception>, spoolerPrinters:ObjectRef<MutableSet<String>?>) {
    val scope="smb://"
    try {
        k_2(scope,
            createContext(l5.k_2.SMB1,null)).use { ctx ->
            ctx.a0().use { enm ->
                spoolerPrinters.element= mutableSetOf()
                while (enm.hasNext()) {
                    // A failure on one server is recorded, and the loop moves on to the rest.
                    try {
                        (enm.next() as w_2).use { shr ->
                            shr.a0().use { shr1 ->
                                while (shr1.hasNext()) {
                                    (shr1.next() as w_2).use { dependentShare ->
                                        spoolerPrinters.element?.add(dependentShare.name.replace("/",""))
                                    }
                                }
                            }
                        }
                    }catch(e:Exception){
                        errors.add(e)
                    }
                }
            }
        }
    } catch (e: Exception) {
        errors.add(e)
    }
}
