/*
 * Creates an InputMerger by reflection from a class name through its no-argument constructor,
 * logging any failure and returning null instead.
 */
package lanlatix

import androidx.work.InputMerger
import androidx.work.Logger

object InputMergerLoader {
    private val TAG: String = Logger.tagWithPrefix("InputMerger")
    fun createInputMerger(className: String): InputMerger? {
        var merger: InputMerger? = null
        try {
            val clazz = Class.forName(className)
            val constructor = clazz.getDeclaredConstructor()
            // A class that is not an InputMerger fails this cast and ends up logged and null.
            merger = constructor.newInstance() as InputMerger
        } catch (e: Exception) {
            Logger.get().error(TAG, "Trouble instantiating $className", e)
        }
        return merger
    }
}
