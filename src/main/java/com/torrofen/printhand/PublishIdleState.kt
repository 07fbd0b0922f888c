/*
 * Publishes AuthState.NONE by setting the auth LiveData value directly, which LiveData allows only
 * on the main thread.
 */
package com.torrofen.printhand

import com.torrofen.printhand.GmailPickerActivity.AuthState
import com.torrofen.printhand.GmailPickerActivity.GmailViewModel

internal suspend fun publishIdleState(viewModel: GmailViewModel) {
    viewModel.authStateLive.value = AuthState.NONE
}
