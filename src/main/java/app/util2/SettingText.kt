package app.util2

import android.content.Context
import print.layout.BasePrintDocument.OptionSetting

/** The name of [setting] shown to the user: the string resource named by its key. */
fun getSettingLabel(setting: OptionSetting, context: Context): String = label(setting.key, context)

/** The shown text of the value [setting] has now. */
fun getDefaultLabel(setting: OptionSetting, context: Context): String = label(setting.value, context)

/** The shown text of the value of [setting] at [position]. */
fun getOptionLabel(setting: OptionSetting, position: Int, context: Context): String = label(setting.values[position], context)

/** The string resource named [name], or [name] itself when there is none. */
private fun label(name: String, context: Context): String {
    val id = context.resources.getIdentifier(name, "string", context.packageName)
    return if (id != 0) context.getString(id) else name
}
