/*
 * Turns a choice's key and values into display text by looking each one up, at run time, as a
 * string resource of the app's own package.
 */
package app.util2

import android.content.Context
import print.layout.BasePrintDocument.OptionSetting

/**
 * Labels of a document's choices. A choice's key and each of its values are names of string
 * resources ("margin" -> "Margins", "margin_quarter" -> "1/4 inch"); a name with no string is shown
 * as it is.
 */
fun getSettingLabel(setting: OptionSetting, context: Context): String = getLabel(setting.key, context)

/** The label of the chosen value. */
fun getDefaultLabel(setting: OptionSetting, context: Context): String = getLabel(setting.value, context)

/** The label of the value at [position] of the choice's values. */
fun getOptionLabel(setting: OptionSetting, position: Int, context: Context): String =
    getLabel(setting.values[position], context)

private fun getLabel(name: String, context: Context): String {
    // getIdentifier returns 0 for a name that has no string resource, and the name is then shown
    // as it is. The lookup runs again on every call.
    val id = context.resources.getIdentifier(name, "string", context.packageName)
    return if (id != 0) context.getString(id) else name
}
