/*
 * Checks that a setting's label, its default option's label and an option label are looked up from
 * the app's strings. An option without a string is shown under its raw name.
 */
package app.util2

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import print.layout.BasePrintDocument.OptionSetting

@RunWith(RobolectricTestRunner::class)
class SettingTextTest {
    @Test
    fun labelsComeFromStringsAndUnknownNamesShowAsTheyAre() {
        val context = RuntimeEnvironment.getApplication()
        val setting = OptionSetting("margin", arrayOf("margin_zero", "margin_unknown"), "margin_zero")
        assertEquals("Margins", getSettingLabel(setting, context))
        assertEquals("None", getDefaultLabel(setting, context))
        assertEquals("margin_unknown", getOptionLabel(setting, 1, context))
    }
}
