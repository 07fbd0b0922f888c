/*
 * Wizard step where the user picks the Google account used for cloud printing. Device Google
 * accounts are listed as rows; tapping one saves its name under "GoogleCloudAccount" and moves to
 * the "google_cloud" step. The add button either opens the system add-account chooser or, when
 * system accounts cannot be used, starts a Cloud Print sign-in. The result of that sign-in arrives
 * in onActivityResult, which saves the refresh token and moves to the same step. onCreateView must
 * find the views before onActivityCreated wires them and onResume fills the list.
 */
package com.torrofen.printhand.ui.wizard;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import logging.ErrorLogger;

import com.torrofen.printhand.AccountUtils;
import com.torrofen.printhand.util.GoogleAuthHelper;
import com.torrofen.printhand.util.ScreenUtils;
import com.hammermill.premium.R;

import java.util.List;

public class FragmentWizardGCloudAcc extends FragmentWizard {

    /**
     * Set from canUseSystemAccounts with true in onActivityCreated; onResume compares it against a
     * call with false to detect a change.
     */
    private boolean canAddAccount;
    private ViewGroup accountsPanel;
    private View addAccountButton;
    private SharedPreferences preferences;

    View.OnClickListener accountClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The clicked view is a row built in populateAccounts, so its item_text holds the
            // account name.
            ViewGroup panel = (ViewGroup) v;
            TextView itemText = (TextView) panel.findViewById(R.id.item_text);
            String accountName = itemText.getText().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("GoogleCloudAccount", accountName);
            // apply writes in the background, so the next step starts without waiting for disk.
            editor.apply();
            activity.showWizard("google_cloud");
        }
    };

    private void populateAccounts() {
        List<String> accounts;
        Context c = requireContext();
        // An empty list leaves the panel with no rows.
        accounts = AccountUtils.getGoogleAccounts(c);

        // Rows are cleared first, so calling this again from every onResume does not add duplicate rows.
        accountsPanel.removeAllViews();
        LayoutInflater inflater = activity.getLayoutInflater();
        for (String accountName : accounts) {
            // Inflating with attachToRoot false gives the row layout params from accountsPanel,
            // while addView below attaches it.
            LinearLayout panel = (LinearLayout) inflater.inflate(R.layout.row_account, accountsPanel, false);
            panel.setBackgroundResource(R.drawable.dashboard_button_bg);

            TextView itemText = (TextView) panel.findViewById(R.id.item_text);
            itemText.setText(accountName);

            panel.setOnClickListener(accountClickListener);

            accountsPanel.addView(panel);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // If the ability to use system accounts changed while the fragment was paused, onActivityCreated runs
        // again to rebuild the panel visibility and the click handler.
        if (canAddAccount != ScreenUtils.canUseSystemAccounts(activity, false)) {
            // Re-running onActivityCreated here also resets canAddAccount, so this comparison uses the latest
            // value next time.
            onActivityCreated(null);
        }
        // Rows are rebuilt on each resume, so accounts added in system settings show up on return.
        populateAccounts();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here as well as by the base class so the listeners below can use it even when called
        // again from onResume.
        activity = (ActivityWizard) getActivity();
        preferences = PreferenceManager
                .getDefaultSharedPreferences(activity);

        canAddAccount = ScreenUtils.canUseSystemAccounts(activity, true);

        // Only the account list is hidden; the add button stays and switches to the sign-in path.
        accountsPanel.setVisibility(canAddAccount ? View.VISIBLE : View.GONE);

        addAccountButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    if (canAddAccount) {
                        Intent loginIntent = new Intent(Settings.ACTION_ADD_ACCOUNT);
                        activity.startActivity(Intent.createChooser(loginIntent, getResources().getString(R.string.cant_add_account)));
                    } else {
                        // When system accounts cannot be used, an auth request for the Cloud Print
                        // scope is made instead. Its result comes back in onActivityResult.
                        GoogleAuthHelper.signIn(FragmentWizardGCloudAcc.this, "https://www.googleapis.com/auth/cloudprint");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    ErrorLogger.log(e);
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Progress is shown only when handleResult reports it took this result; onTokens hides it
        // again.
        boolean res = GoogleAuthHelper.handleResult(requestCode, data, activity,
                new GoogleAuthHelper.GoogleAuthCallback() {

                    @Override
                    public void onTokens(Pair<String, String> result) {
                        // A null result hides the progress and stays on this step.
                        activity.hideProgress();
                        if (result != null) {
                            // Only the second element of the pair is stored here.
                            String refreshToken = result.second;
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putString("cloudprint_refresh_token", refreshToken);
                            editor.apply();
                            activity.showWizard("google_cloud");
                        }
                    }
                });
        if (res) {
            activity.showProgress();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        inflateLayout(inflater, container, savedInstanceState, R.layout.fragment_wizard_google_cloud_acc);
        // Label for this wizard step.
        stepText.setText("#2.5.1");
        accountsPanel = (ViewGroup) rootView.findViewById(R.id.accounts_panel);
        addAccountButton = rootView.findViewById(R.id.add_account_button);

        return rootView;
    }


}
