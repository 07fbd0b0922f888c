/*
 * Runs as a suspending task that passes NOT_SIGNED_IN to the view model's sign-in state; it does
 * not use the coroutine scope it receives.
 */
package com.torrofen.printhand

import com.torrofen.printhand.OneDrivePickerActivity.OneDrivePickerViewModel
import com.torrofen.printhand.OneDrivePickerActivity.SignInState
import kotlinx.coroutines.CoroutineScope

internal class signInFailure(private val viewModel: OneDrivePickerViewModel) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        viewModel.signInState.l(SignInState.NOT_SIGNED_IN)
    }
}
