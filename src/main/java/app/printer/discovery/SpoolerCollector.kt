/*
 * Browses the SMB network root with SMB1 and no credentials, walks each listed entry and then each
 * of its children, and adds each child's name with slashes removed to spoolerPrinters.
 */
package app.printer.discovery

import jcifs.DialectVersion
import jcifs.SmbResource
import jcifs.smb.SmbFile
import kotlin.jvm.internal.Ref.ObjectRef

fun collectSpoolers(errors:MutableList<Exception>, spoolerPrinters:ObjectRef<MutableSet<String>?>) {
    val scope="smb://"
    try {
        SmbFile(scope,
            createContext(DialectVersion.SMB1,null)).use { ctx ->
            ctx.children().use { enm ->
                spoolerPrinters.element= mutableSetOf()
                while (enm.hasNext()) {
                    // A failure inside one entry is recorded and the loop moves on to the next.
                    try {
                        (enm.next() as SmbResource).use { shr ->
                            shr.children().use { shr1 ->
                                while (shr1.hasNext()) {
                                    (shr1.next() as SmbResource).use { dependentShare ->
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
