package com.torrofen.printhand.ui

import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.Spinner
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.hammermill.premium.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The preview screens cast the views they look up; the layouts must hold those types. */
@RunWith(RobolectricTestRunner::class)
class PreviewLayoutsTest {
    private val inflater = LayoutInflater.from(
        ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat_Light))

    @Test
    fun printOptionsDialogHoldsTheCastViewsAndStartsAtOnePagePerSheet() {
        val view = inflater.inflate(R.layout.dialog_print_options, null)
        assertTrue(view.findViewById<View>(R.id.copiesInput) is EditText)
        assertTrue(view.findViewById<View>(R.id.copiesPlus) is Button)
        assertTrue(view.findViewById<View>(R.id.collate) is CheckBox)
        assertTrue(view.findViewById<View>(R.id.rangeCustom) is RadioButton)
        assertTrue(view.findViewById<View>(R.id.paritySpinner) is Spinner)
        val perSheet = view.findViewById<RadioGroup>(R.id.pagesPerSheet)
        // Any id other than the 2/4/6/9/16 buttons means one page per sheet.
        assertTrue(perSheet.checkedRadioButtonId !in listOf(R.id.pagesPerSheet2, R.id.pagesPerSheet4, R.id.pagesPerSheet6, R.id.pagesPerSheet9, R.id.pagesPerSheet16))
        assertEquals(3, view.findViewById<Spinner>(R.id.paritySpinner).adapter.count)
    }

    @Test
    fun previewLayoutHasBothButtonPanelsAndAThumbnailList() {
        val view = inflater.inflate(R.layout.activity_print_preview, null)
        assertTrue(view.findViewById<View>(R.id.previewList) is RecyclerView)
        for (panel in listOf(R.id.headerPanel, R.id.landscapePanel)) {
            val group = view.findViewById<View>(panel)
            assertTrue(group.findViewById<View>(R.id.printButton) != null && group.findViewById<View>(R.id.optionsSummary) != null)
        }
    }
}
