/*
 * Checks that highlightSpans removes paired tags and spans the text between them, and that it
 * returns text with a single tag unchanged.
 */
package app.ui

import android.graphics.Typeface
import android.text.Spanned
import android.text.style.StyleSpan
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkUtilsTest {
    @Test
    fun textBetweenTagsIsBoldAndTagsGo() {
        val bold = StyleSpan(Typeface.BOLD)
        val text = NetworkUtils.highlightSpans("Put it on the [b]same network[b] as this device.", "[b]", bold) as Spanned
        assertEquals("Put it on the same network as this device.", text.toString())
        // The span's offsets refer to the text after the tags were removed.
        assertEquals("same network", text.subSequence(text.getSpanStart(bold), text.getSpanEnd(bold)).toString())
    }

    @Test
    fun unclosedTagLeavesTextAsItIs() {
        assertEquals("Only [b]one tag", NetworkUtils.highlightSpans("Only [b]one tag", "[b]", StyleSpan(Typeface.BOLD)))
    }
}
