/*
 * Keeps the IMAP submit button enabled only while every field in the shared layouts array has
 * text, and flags the field being edited whenever it becomes empty.
 */
package com.torrofen.printhand

import android.text.Editable
import android.text.TextWatcher
import com.google.android.material.textfield.TextInputLayout

class RequiredFieldWatcher(
    private val layout: TextInputLayout,
    private val activity: EmailPickerActivity,
    private val layouts: Array<out TextInputLayout>
) : TextWatcher {

    override fun beforeTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {}

    override fun onTextChanged(charSequence: CharSequence?, i: Int, i2: Int, i3: Int) {
        // A single space turns on the error state with a blank message; an empty string clears it.
        layout.error = if (charSequence.isNullOrEmpty()) " " else ""
        // A layout with no EditText counts as empty; with three fields and one blank the count is
        // 1, so the button stays disabled.
        activity.imapSubmitButton.isEnabled = layouts.map { it.editText?.text }.count { it.isNullOrEmpty() } == 0
    }

    override fun afterTextChanged(editable: Editable?) {}
}
