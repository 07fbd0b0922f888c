/*
 * Shows a Gmail account's conversations in a fragment. It keeps a Google refresh token in default
 * shared preferences, exchanges it for an access token, loads the account's labels and then lists
 * conversation summaries for the chosen label. Network work runs on background threads stored in
 * worker, which post their results back through runOnUiThread; a conversation load that is no
 * longer the current worker drops its results. Label loading runs from startLabelLoad or the
 * sign-in result through authenticateAndLoadLabels, loadLabels, onLabelsLoaded,
 * refreshConversations and loadConversations. onCreateView must run before onActivityCreated,
 * which uses the views and collections it creates.
 */
package com.torrofen.printhand.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.ui.widget.EmailListAdapter;
import com.torrofen.printhand.ui.widget.LabelChoiceAdapter;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import util.GoogleAuth;
import logging.ErrorLogger;

public class FragmentDetailsGmail extends FragmentDetails {
    /**
     * Host activity, used for progress and error display and for posting work to the UI thread.
     */
    HostActivity activity;
    public ListView listView;
    public TextView footerView;
    /**
     * Id of the label whose conversations are listed; "label_all_mail" means no label filter is
     * sent to the client.
     */
    public volatile String currentLabel;
    /**
     * Label ids in picker order, so a picker row index maps straight back to an id here.
     */
    private volatile Vector<String> labelIds;
    /**
     * Label id to display name; onLabelsLoaded replaces the whole map with the loaded, localized
     * one.
     */
    public volatile Map<String, String> labelNames;
    /**
     * Most recently started background thread; loads compare it with themselves to tell whether
     * they are still current.
     */
    public volatile Thread worker;
    public Gmail gmail;
    private SharedPreferences prefs;
    private String accessToken;
    private String refreshToken;
    private EmailListAdapter adapter;
    private Button accountButton;
    private Button labelButton;
    /**
     * A nonzero value makes onResume rerun authentication; authenticateAndLoadLabels resets it to
     * 0.
     */
    private int retryState;
    /**
     * Fixed order of built-in labels at the top of the picker; the second add of "label_all_mail"
     * has no effect, so it keeps its place after IMPORTANT. DRAFT, SPAM and TRASH get localized
     * names but are not in this set, so they are listed among the user labels.
     */
    private static LinkedHashSet<String> systemLabels;
    /**
     * Label ids whose display names are replaced with localized string resources.
     */
    private static Map<String,Integer> labelResources = new HashMap<String,Integer>();
    static {
        labelResources.put("INBOX", R.string.inbox);
        labelResources.put("STARRED", R.string.starred);
        labelResources.put("SENT", R.string.sent);
        labelResources.put("DRAFT", R.string.drafts);
        labelResources.put("label_all_mail", R.string.all_mail);
        labelResources.put("SPAM", R.string.spam);
        labelResources.put("TRASH", R.string.trash);
        labelResources.put("CATEGORY_PERSONAL", R.string.primary);
        labelResources.put("CATEGORY_SOCIAL", R.string.social);
        labelResources.put("CATEGORY_PROMOTIONS", R.string.promotions);
        labelResources.put("CATEGORY_UPDATES", R.string.updates);
        labelResources.put("CATEGORY_FORUMS", R.string.forums);
        labelResources.put("IMPORTANT", R.string.important);
        labelResources.put("UNREAD", R.string.unread);
        systemLabels = new LinkedHashSet<String>();
        systemLabels.add("INBOX");
        systemLabels.add("STARRED");
        systemLabels.add("UNREAD");
        systemLabels.add("SENT");
        systemLabels.add("IMPORTANT");
        systemLabels.add("label_all_mail");
        systemLabels.add("CATEGORY_PERSONAL");
        systemLabels.add("CATEGORY_SOCIAL");
        systemLabels.add("CATEGORY_PROMOTIONS");
        systemLabels.add("CATEGORY_UPDATES");
        systemLabels.add("CATEGORY_FORUMS");
        systemLabels.add("label_all_mail");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle b) {
        // Without a container the fragment creates no view.
        if (container == null) return null;
        // New collections for each created view, filled later by onLabelsLoaded.
        labelIds = new Vector<String>();
        labelNames = new Hashtable<String, String>();

        View view = inflater.inflate(R.layout.fragment_details_emails, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        ));
        listView = (ListView) view.findViewById(android.R.id.list);
        accountButton = (Button)view.findViewById(R.id.button_account);
        accountButton.setBackgroundResource(R.drawable.btn_google_signin_light);
        labelButton = (Button)view.findViewById(R.id.button_label);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reruns token fetch and label load on a background thread when a retry is pending.
        if (retryState != 0) {
            worker = new Thread() {
                @Override
                public void run() {
                    authenticateAndLoadLabels();
                }
            };
            worker.start();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        gmail = new Gmail(requireContext());
        activity = (HostActivity)getActivity();
        footerView = new TextView(activity);
        footerView.setTextColor(Color.BLACK);
        footerView.setTextSize(16);
        float scale = getResources().getDisplayMetrics().density;
        // Converts 5 dp to pixels, rounded: density 2.0 gives 10.5, truncated to 10; density 1.5
        // gives 8.0, so 8.
        int paddingPixels = (int) (5.0f * scale + 0.5);
        footerView.setPadding(paddingPixels, paddingPixels, paddingPixels, paddingPixels);
        // The footer is added before setAdapter, which older Android releases require for footers.
        listView.addFooterView(footerView);
        listView.setFooterDividersEnabled(false);
        adapter = new EmailListAdapter(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The footer is a plain TextView with no tag, so taps on it are ignored.
                if (view.getTag() == null) return;
                Gmail.ThreadSummary threadSummary = (Gmail.ThreadSummary) adapter.getItem(position);
                Intent intent = new Intent();
                intent.putExtra("type", getType2());
                intent.putExtra("thread_id", threadSummary.id);
                intent.putExtra("title", threadSummary.subject);
                intent.putExtra("from", threadSummary.senders);
                intent.putExtra("date", threadSummary.date.toString());
                String[] labels = new String[threadSummary.labelIds.length];
                for (int i = 0; i < threadSummary.labelIds.length; i++) {
                    // A label id missing from labelNames yields a null entry in the array.
                    labels[i] = labelNames.get(threadSummary.labelIds[i]);
                }
                intent.putExtra("labels", labels);
                intent.putExtra("is_unread", threadSummary.unread);
                intent.putExtra("is_starred", threadSummary.starred);
                intent.setClass(activity, ActivityEmailConversation.class);
                startActivity(intent);
            }
        });
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        refreshToken = prefs.getString("google_mail_refresh_token", null);
        // A saved refresh token means the user is already signed in, so labels load at once.
        if (refreshToken != null) {
            showLogoutButton();
            startLabelLoad();
        } else {
            showSignInButton();
        }
        labelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                showLabelPicker();
            }
        });
        gmail.setAccessToken(accessToken);
        // Registers this fragment in a static field so the conversation screen can reach it.
        FragmentGmailConversation.details = this;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Progress is shown only when GoogleAuth reports that it handled this result.
        if (GoogleAuth.handleActivityResult(requestCode, data, activity, new GoogleAuth.AuthCallback() {
            @Override
            public void onResult(Pair<String, String> tokens) {
                if (tokens != null) {
                    accessToken = tokens.first;
                    refreshToken = tokens.second;
                    gmail.setAccessToken(accessToken);
                    SharedPreferences.Editor editor = prefs.edit();
                    // Only the refresh token is persisted; the access token lives in memory.
                    editor.putString("google_mail_refresh_token", refreshToken);
                    editor.apply();
                    showLogoutButton();
                    activity.hideProgress();
                    // accessToken is now set, so this skips the fetch and starts the label load
                    // thread.
                    authenticateAndLoadLabels();
                }
            }
        })) {
            activity.showProgress();
        }
    }

    private void startLabelLoad() {
        // getResources needs an attached fragment, so progress is shown only when added.
        if (isAdded()) {
            activity.showProgress(getResources().getString(R.string.processing));
        }
        // Token fetch and label load run off the UI thread.
        worker = new Thread() {
            @Override
            public void run() {
                authenticateAndLoadLabels();
            }
        };
        worker.start();
    }

    private void showLabelPicker() {
        // Names are listed in labelIds order so the chosen index can be looked up in labelIds.
        List<String> list = new ArrayList<String>();
        for (int i = 0; i < labelIds.size(); i++) {
            list.add(labelNames.get(labelIds.get(i)));
        }
        LabelChoiceAdapter adapter = new LabelChoiceAdapter(activity, list);
        // Passing -1 leaves no row checked.
        new AlertDialog.Builder(activity).setTitle(getResources().getString(R.string.labels)).setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String value = labelIds.get(which);
                // Choosing the label already shown just closes the dialog without reloading.
                if (!value.equals(currentLabel)) {
                    currentLabel = value;
                    refreshConversations();
                }
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * Touches views, so it must run on the UI thread; both callers (the picker and
     * onLabelsLoaded's posted task) do.
     */
    private void refreshConversations() {
        labelButton.setText(labelNames.get(currentLabel));
        listView.setVisibility(View.VISIBLE);
        footerView.setText(R.string.loading);
        // A successful load removes the footer, so it is re-added to show the loading text.
        if (listView.getFooterViewsCount() == 0) {
            listView.addFooterView(footerView);
        }
        listView.setFooterDividersEnabled(false);
        adapter.clearItems();
        // The all-mail pseudo label is sent as an empty label list, meaning no filter.
        if (currentLabel.equals("label_all_mail")) {
            gmail.setLabels(new String[0]);
        } else {
            gmail.setLabels(new String[]{currentLabel});
        }
        loadConversations();
    }

    private void authenticateAndLoadLabels() {
        // A token is fetched only when none is held; after sign-in the callback has already set
        // it.
        if (accessToken == null) {
            accessToken = GoogleAuth.fetchAccessToken(refreshToken, activity);
            gmail.setAccessToken(accessToken);
        }
        // Clears the retry flag and the worker before loadLabels starts and stores a new worker
        // thread.
        retryState = 0;
        worker = null;
        restartLabelLoad();
    }

    private void loadLabels() {
        worker = new Thread() {
            @Override
            public void run() {
                boolean success = false;
                // Up to 3 attempts: auth failures refresh the token, other failures wait a second
                for (int i = 0; i < 3; i++) {
                    try {
                        Map<String, String> labels = gmail.getLabelMap();
                        // Adds the all-mail pseudo label with a blank name that localizeLabelNames
                        // fills in; it also keeps the map from being empty.
                        labels.put("label_all_mail", "");
                        localizeLabelNames(labels);
                        // The map is handed to the UI thread, where onLabelsLoaded builds the
                        // picker order.
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                onLabelsLoaded(labels);
                            }
                        });
                        success = true;
                        break;
                    } catch (Gmail.GmailAuthException e) {
                        ErrorLogger.log(e);
                        try {
                            refreshAccessToken();
                        } catch (Exception ee) {
                            ErrorLogger.log(ee);
                        }
                    } catch (Gmail.GmailException e) {
                        ErrorLogger.log(e);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            ErrorLogger.log(ie);
                        }
                    }
                }
                // After three failed attempts the progress is hidden and an error is shown.
                if (!success) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            activity.hideProgress();
                            activity.showError(getString(R.string.gmail_error));
                        }
                    });
                }
                // Clears worker only if no newer thread has replaced this one.
                if (worker == this) {
                    worker = null;
                }
            }
        };
        worker.start();
    }

    private void restartLabelLoad() {
        loadLabels();
    }


    /**
     * Only existing keys are overwritten, so the key set does not change while it is iterated.
     */
    private void localizeLabelNames(Map<String, String> labelMap) {
        for (String labelId : labelMap.keySet()) {
            if (labelResources.containsKey(labelId)) {
                labelMap.put(labelId, activity.getResources().getString(labelResources.get(labelId)));
            }
        }
    }

    private void onLabelsLoaded(Map<String, String> labelMap) {
        // An empty map hides progress and shows the Gmail error instead of filling the picker.
        if (labelMap.size() == 0) {
            Log.d("gmail_error", "no labels loaded");
            worker = null;
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.hideProgress();
                    activity.showError(getString(R.string.gmail_error));
                }
            });
            return;
        }
        labelIds.clear();
        Set<String> keys = labelMap.keySet();
        // System labels come first in systemLabels order, then the others in map order; keys
        // {INBOX, SENT, Label_5, label_all_mail} give [INBOX, SENT, label_all_mail, Label_5].
        for (String key : systemLabels) {
            if (keys.contains(key) || key.equals("label_all_mail")) {
                labelIds.add(key);
            }
        }
        for (String key : keys) {
            if (!systemLabels.contains(key)) {
                labelIds.add(key);
            }
        }
        // labelIds always holds at least "label_all_mail", so get(0) below has an element; INBOX
        // becomes current whenever it was loaded.
        labelNames = labelMap;
        currentLabel = labelIds.get(0);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                labelButton.setText(labelNames.get(currentLabel));
                labelButton.setEnabled(true);
                activity.hideProgress();
                refreshConversations();
            }
        });
    }

    private void showSignInButton() {
        accountButton.setText(R.string.sign_in_with_google);
        accountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Requests read-only Gmail access; the tokens come back through onActivityResult.
                GoogleAuth.startSignIn(
                        FragmentDetailsGmail.this,
                        "https://www.googleapis.com/auth/gmail.readonly"
                );
            }
        });
        labelButton.setEnabled(false);
    }

    private void showLogoutButton() {
        // Posted to the UI thread because this is also called from the sign-in callback.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                accountButton.setText(R.string.logout);
                labelButton.setEnabled(true);
            }
        });
        accountButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Logging out clears the list, restores the sign-in button and removes the saved
                // refresh token synchronously with commit.
                adapter.clearItems();
                showSignInButton();
                refreshToken = null;
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("google_mail_refresh_token");
                editor.commit();
            }
        });
    }

    public boolean isConnected() {
        // Returns the Gmail client's hasMorePages flag.
        return gmail.hasMorePages;
    }

    public void refreshAccessToken() {
        // Gets a new access token from the stored refresh token; the loaders call it after an auth
        // failure before retrying.
        accessToken = GoogleAuth.fetchAccessToken(refreshToken, activity);
        gmail.setAccessToken(accessToken);
    }

    public void loadConversations() {
        worker = new Thread() {
            @Override
            public void run() {
                boolean success = false;
                for (int i = 0; i < 3; i++) {
                    try {
                        // Requests up to 22 thread ids per call; results are appended, since
                        // refreshConversations already cleared the list.
                        String[] threadIds = gmail.fetchThreadIds(22);
                        final Gmail.ThreadSummary[] summaries = gmail.fetchThreadSummaries(threadIds);
                        // Results are shown only if no newer load has replaced this one
                        if (worker == this) {
                            activity.runOnUiThread(new Runnable() {
                                public void run() {
                                    try {
                                        // Removing the footer may fail, for example when it was
                                        // already removed; the error is only logged.
                                        listView.removeFooterView(footerView);
                                    } catch (Exception e) {
                                        ErrorLogger.log(e);
                                    }
                                    listView.setFooterDividersEnabled(true);
                                    if (summaries != null) {
                                        for (Gmail.ThreadSummary summary : summaries) {
                                            adapter.addItem(summary);
                                        }
                                    }
                                    // Hides the list when no conversations have been loaded.
                                    if (adapter.getCount() == 0) {
                                        listView.setVisibility(View.GONE);
                                    } else {
                                        listView.setVisibility(View.VISIBLE);
                                    }
                                }
                            });
                        }
                        success = true;
                        break;
                    } catch (Gmail.GmailAuthException e) {
                        ErrorLogger.log(e);
                        try {
                            refreshAccessToken();
                        } catch (Exception ee) {
                            ErrorLogger.log(ee);
                        }
                    } catch (Gmail.GmailException e) {
                        ErrorLogger.log(e);
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ie) {
                            ErrorLogger.log(ie);
                        }
                    }
                }
                // On failure the footer is still attached, so its text changes to the error
                // message, but only for the current load.
                if (!success && worker == this) {
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            footerView.setText(activity.getResources().getString(R.string.error_loading_conversations));
                        }
                    });
                }
                if (worker == this) {
                    worker = null;
                }
            }
        };
        worker.start();
    }
}
