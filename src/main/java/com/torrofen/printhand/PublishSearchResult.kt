/*
 * Saves both tokens, then publishes an OK auth state and the label list as the current items.
 */
package com.torrofen.printhand

import com.torrofen.printhand.GmailPickerActivity.AuthState
import com.torrofen.printhand.GmailPickerActivity.GmailViewModel

internal suspend fun publishSearchResult(
    viewModel: GmailViewModel,
    accessToken: String,
    refreshToken: String,
) {
    viewModel.saveAccessTokenOf(accessToken)
    viewModel.saveRefreshTokenOf(refreshToken)
    // The tokens are saved first, so observers that react to OK can already read them.
    viewModel.authStateLive.value = AuthState.OK
    viewModel.itemsLive.value = viewModel.labelOf()
}
