/*
 * Runs as a suspending task after sign-in succeeds and returns the root folder it builds.
 */
package com.torrofen.printhand

import com.torrofen.printhand.OneDrivePickerActivity.ItemFolder
import com.torrofen.printhand.OneDrivePickerActivity.OneDrivePickerViewModel
import com.torrofen.printhand.OneDrivePickerActivity.SignInState
import kotlinx.coroutines.CoroutineScope

// Stores the tokens and opens the root folder.
internal class signInSuccess(
    private val viewModel: OneDrivePickerViewModel,
    private val refreshToken: String,
    private val accessToken: String
) : suspend (CoroutineScope) -> ItemFolder {

    override suspend fun invoke(scope: CoroutineScope): ItemFolder {
        // Both tokens are stored before loadFolder runs, and DownloadFileTask later reads
        // accessToken for its Authorization header.
        viewModel.refreshToken = refreshToken
        viewModel.accessToken = accessToken
        viewModel.signInState.l(SignInState.SIGNED_IN)
        val root = ItemFolder("", 0L, "root")
        // rootFolder is set before the root folder load starts.
        viewModel.rootFolder = root
        viewModel.loadFolder(root)
        return root
    }
}
