package com.torrofen.printhand

import com.torrofen.printhand.BoxPickerActivity.AuthState
import com.torrofen.printhand.BoxPickerActivity.BoxPickerViewModel

/**
* Resets the authentication state to not signed in.
*/
internal fun BoxPickerViewModel.setSignInFailure() {
    // Stored tokens and the current folder are left as they were; only the auth state resets.
    authState.value = AuthState.NOT_SIGNED_IN
}
