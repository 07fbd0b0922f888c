/*
 * Forwards taps on the account button to the owning email fragment, which then opens its account
 * picker dialog.
 */
package com.torrofen.printhand.ui;

import android.view.View;

class AccountButtonClickListener implements View.OnClickListener {
    final FragmentDetailsEmails fragment;
    AccountButtonClickListener(FragmentDetailsEmails fragment) {
        this.fragment = fragment;
    }
    @Override
    public void onClick(View v) {
        fragment.showAccountPicker();
    }
}
