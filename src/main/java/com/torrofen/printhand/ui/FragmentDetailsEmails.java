/*
 * Shows the message list for one mail account and folder. Known accounts are kept as a
 * uuid-to-title JSON map in the activity's preferences, and the chosen account and folder drive
 * every load. Picking an account refreshes the folder list on a worker thread. That refresh
 * reports back through the handler, which selects a folder, and selecting a folder starts a
 * ConversationLoaderThread that posts its results through the same handler. The UI thread and
 * worker threads share the flags reloadOnResume, skipLoad and upToDate and the loadThread
 * reference. onActivityCreated must run before any of this, since it builds the footer, the
 * adapter and the account map.
 */
package com.torrofen.printhand.ui;

import mailclient.Account;
import mailclient.FileBody;
import mailclient.Folder;
import mailclient.Message2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.torrofen.printhand.mail.MessagingException;
import com.torrofen.printhand.ui.dialog.DialogFragmentMailAuth;
import com.torrofen.printhand.ui.widget.AccountListAdapter;
import com.torrofen.printhand.ui.widget.LabelChoiceAdapter;
import com.torrofen.printhand.ui.widget.MessageListAdapter;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import logging.ErrorLogger;

public class FragmentDetailsEmails extends FragmentDetails {

    HostActivity activity;

    private Vector<String> folderNames;

    /**
     * This is set when a conversation is opened. While it is set, loader threads return at once,
     * and onResume uses it to decide whether to load more on return.
     */
    boolean reloadOnResume;
    /**
     * One-shot flag: the next loader to start returns without loading and clears it.
     */
    boolean skipLoad;
    /**
     * True once the open folder has no messages beyond those listed; selectFolder clears it.
     */
    public boolean upToDate = false;

    public ListView listView;
    public TextView footerView;

    public String currentFolder = "INBOX";
    private String currentAccountTitle;
    private String currentAccountUuid;
    private Button accountButton;
    private Button labelButton;

    /**
     * Maps each account uuid to its title and is stored as JSON under mailAccountsList. Picker
     * positions and message 4's arg1 both index the order of names().
     */
    private JSONObject accountsJson = null;

    private View rootView;

    /**
     * The UI thread writes this and the loader clears it from its own thread, so it is volatile to
     * let each thread see the latest reference.
     */
    public volatile CancellableThread loadThread;

    Account currentAccount;

    /**
     * waitForLoader sets cancelled, and the loader's finally block closes its folder only when it
     * sees this flag.
     */
    public class CancellableThread extends Thread {
        boolean cancelled;
        CancellableThread(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }

    /**
     * Orders messages by numeric uid, highest first. For uids 9 and 7 it returns -1, so 9 sorts
     * ahead. Null messages, null uids and uids that are not numbers all compare as equal.
     */
    class MessageUidComparator implements Comparator<Message2> {
        @Override
        public int compare(Message2 object1, Message2 object2) {
            if (object1 != null && object2 != null && object1.getUid() != null && object2.getUid() != null) {
            	Long uid1, uid2;
            	try {
            		uid1 = Long.parseLong(object1.getUid());
            		uid2 = Long.parseLong(object2.getUid());
            	} catch (NumberFormatException e) {
            		ErrorLogger.log(e);
            		return 0;
            	}
                if (uid1 < uid2) {
                    return 1; 
                } else if (uid1 > uid2){ 
                    return -1;
                }
            }
            return 0;
        }
    }

    MessageListAdapter messageAdapter;

    /**
     * Handles messages on the looper of the thread that built the fragment. Message 0 ends a
     * folder refresh, 2 adopts the Account in obj, 3 shows an error, and 4 deletes the account at
     * position arg1.
     */
    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0 :
                    activity.hideProgress();
                    selectFolder(currentFolder);
                    break;
                case 2 :
                    currentAccount = (Account) msg.obj;
                    currentAccount.attach(activity);
                    // Passing save true adds the new account's uuid and title to accountsJson and
                    // the stored list.
                    applyAccount(null, true);
                    activity.hideProgress();
                    break;
                case 3 :
                    activity.hideProgress();
                    // When arg1 is 0, obj is the whole error text. Otherwise arg1 is shown above
                    // obj, and nothing is shown if obj is null.
                    if (msg.arg1 == 0) {
                        activity.showError((String) msg.obj);
                    } else {
                        if (msg.obj != null) {
                            activity.showError(msg.arg1 + "\n\n" + msg.obj);
                        }
                    }
                    break;
                case 4 :
                    String accountUUID = accountsJson.names().optString(msg.arg1);
                    // Deleting the active account first clears it, which stores an empty current
                    // uuid and refreshes the folders.
                    if (currentAccountUuid != null && accountUUID != null && currentAccountUuid.equals(accountUUID)) {
                        currentAccount = null;
                        applyAccount(null, false);
                    }
                    accountsJson.remove(accountUUID);

                    Account.deleteAccount(activity, accountUUID);

                    // Rewrites the stored account list so the deletion lasts past a restart.
                    SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
                    editor.putString("mailAccountsList", accountsJson.toString());
                    editor.apply();
                    break;
            }
        }
    };

    /**
     * Replaces loadThread with a new loader. A knownCount of 0 fetches the newest messages, and a
     * positive count fetches the next older batch.
     */
    public void loadConversations(String folderName, int knownCount) {
        loadThread = new ConversationLoaderThread(this, false, folderName, knownCount);
        loadThread.start();
    }

    /**
     * With save false and a non-empty uuid, the account is rebuilt from that uuid; otherwise
     * currentAccount is used unchanged. With save true it stores currentAccount's uuid and title
     * in accountsJson, so currentAccount must not be null.
     */
    private void applyAccount(String uuid, boolean save) {

        if (!save && uuid != null && uuid.length() > 0) {
            currentAccount = new Account(activity, uuid);
        }

		if (currentAccount != null) {
            currentAccountUuid = currentAccount.getUuid();
		} else {
            // When no account is active an empty uuid is stored, and onActivityCreated then
            // applies no account.
            currentAccountUuid = "";
		}

		if (currentAccount != null) {
            currentAccountTitle = currentAccount.getDescription();
		} else {
            currentAccountTitle = getString(R.string.accounts);
		}
        accountButton.setText(currentAccountTitle);

        labelButton.setEnabled(currentAccount != null);

        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();

        editor.putString("currentMailAccountUuid", currentAccountUuid);

        if (save) {
	        try {
	            accountsJson.put(currentAccount.getUuid(), currentAccountTitle);
	            editor.putString("mailAccountsList", accountsJson.toString());
	        } catch (JSONException e) {
	        	ErrorLogger.log(e);
	        }
        }
        editor.apply();

        // Every call ends with a folder refresh, which resets the folder to INBOX and starts a
        // load.
        refreshFolders();
    }

    final void showAccountPicker() {
        final List<String> accounts = new ArrayList<>();
        try {
            // Titles come in names() order and the add entry goes last, so a picked position
            // matches names().optString(which).
            JSONArray namesJson = accountsJson.toJSONArray(accountsJson.names());
            if (namesJson != null) {
	            for (int i = 0; i < namesJson.length(); i++) {
	            	accounts.add(namesJson.getString(i));
	            }
            }
		} catch (JSONException e) {
			ErrorLogger.log(e);
		}
        accounts.add(getString(R.string.add_account));

        int checkedItem = -1;
        AccountListAdapter accountAdapter = new AccountListAdapter(activity, accounts, handler, true);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getResources().getString(R.string.accounts))
                .setSingleChoiceItems(accountAdapter, checkedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The last entry is "add account"
                        if (which == accounts.size()-1) {
                            showAddAccount();
                        } else {
                            String uuid = accountsJson.names().optString(which);
                            // Picking the account that is already shown only closes the dialog.
                            if (!uuid.equals(currentAccountUuid)) {
                                applyAccount(uuid, false);
                            }
                        }
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private void showAddAccount() {
        DialogFragmentMailAuth dialog = new DialogFragmentMailAuth();
        dialog.setHandler(handler);
        dialog.show(getFragmentManager(), "DialogFragmentMailAuth");
    }


    /**
     * Clears the list and starts loading with zero known messages. The footer is added back when
     * missing, because FinishLoadRunnable removes it once a folder is up to date.
     */
    private void selectFolder(String folder) {
        upToDate = false;
        currentFolder = folder;
        // Display the right text if this is the inbox
        labelButton.setText("INBOX".equals(folder) && isTablet() ? getString(R.string.inbox) : folder);

        if (currentAccount != null) {
            listView.setVisibility(View.VISIBLE);
            footerView.setText(R.string.loading);
            if (listView.getFooterViewsCount() == 0) {
                listView.addFooterView(footerView);
            }
            listView.setFooterDividersEnabled(false);
            messageAdapter.clear();
            loadConversations(folder, 0);
        } else {
            listView.setVisibility(View.GONE);
        }
    }

    private void showLabelPicker() {
        List<String> tmpLabels = new ArrayList<>();

        for (int i=0; i<folderNames.size(); i++) {
            // Only the displayed label swaps INBOX for its localized name; the click handler reads
            // folderNames at the same index, so the raw name is what gets selected.
            String tempText = "INBOX".equals(folderNames.get(i)) ? getString(R.string.inbox) : folderNames.get(i);
            tmpLabels.add(tempText);
        }

        LabelChoiceAdapter adapter = new LabelChoiceAdapter(activity, tmpLabels);
        int checkedItem = -1;

        AlertDialog.Builder builder = new AlertDialog.Builder( activity );
        builder.setTitle(getResources().getString(R.string.labels))
                .setSingleChoiceItems(adapter, checkedItem, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        String tempName = folderNames.get(which);
                        if (!tempName.equals(currentFolder)) {
                            selectFolder(tempName);
                        }
                        dialog.dismiss();
                    }
                });
        builder.show();
    }

    private void createViews(LayoutInflater inflater, ViewGroup container) {
        folderNames = new Vector<>();
        rootView = inflater.inflate(R.layout.fragment_details_emails, container, false);
        rootView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        listView = rootView.findViewById(android.R.id.list);
        accountButton = rootView.findViewById(R.id.button_account);
        labelButton = rootView.findViewById(R.id.button_label);
        accountButton.setOnClickListener(new AccountButtonClickListener(this));
        labelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLabelPicker();
            }
        });
    }

    /**
     * Marks any running loader as cancelled and blocks until it ends. skipLoad is set only when a
     * loader was running, and an interrupted join leaves it unchanged. Both callers run this on
     * worker threads, so the join never blocks the UI thread.
     */
    private void waitForLoader(boolean skipLoad) {
        CancellableThread thread = loadThread;
        if (thread != null) {
            try {
                thread.cancelled = true;
                thread.join();
                this.skipLoad = skipLoad;
            } catch (InterruptedException e) {
                ErrorLogger.log(e);
            }
        }
    }

    /**
     * Shows progress, then on a worker thread waits for the loader, lists the account's folders,
     * and sends message 0, which hides the progress and selects currentFolder.
     */
    private void refreshFolders() {
        activity.showProgress(getResources().getString(R.string.processing));

        new Thread(new Runnable() {
            public void run() {
                waitForLoader(true);

                folderNames.clear();
                currentFolder = "INBOX";
                try {
                    try {
                        if (currentAccount != null) {
                            List<? extends Folder> folders = currentAccount.getStore().listFolders(true);
                            for (Folder folder : folders) {
                                folderNames.add(folder.getName());
                            }
                        }
                    } catch (MessagingException e) {
                    	ErrorLogger.log(e);
                    }

                    // If the listing is empty or failed, INBOX stays as the only choice, so the
                    // label picker always has an entry.
                    if (folderNames.isEmpty()) {
                        folderNames.add(currentFolder);
                    }
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    // Message 3 with arg1 0 shows this text, and message 0 is still sent
                    // afterwards.
                    Message msg = handler.obtainMessage(3, 0, 0, e.getMessage());
                    handler.sendMessage(msg);
                }
                Message msg = handler.obtainMessage(0);
                handler.sendMessage(msg);
            }
        }).start();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without a container, the views are built later by onActivityCreated, which checks
        // listView for null.
        if (container == null) {
            return null;
        }
        createViews(inflater, container);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (reloadOnResume) {
            // On return from a conversation, the list loads the batch older than the messages
            // already shown, unless the folder is up to date.
            if (!upToDate && currentAccount != null && messageAdapter != null) {
                if (currentFolder != null && currentFolder.length() > 0) {
                    loadConversations(currentFolder, this.messageAdapter.getCount());
                }
            }
        }
        reloadOnResume = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("current_folder", currentFolder);
        outState.putString("current_account_uuid", currentAccountUuid);
        outState.putString("accounts_string", accountsJson.toString());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (HostActivity) getActivity();

        reloadOnResume = false;

        FileBody.setCacheDir(requireContext().getExternalCacheDir());

        String currentAccountUuid = "";
        String folders = "";

    	if (listView == null) {
    		createViews(activity.getLayoutInflater(), null);
    	}

        footerView = new TextView(activity);
        footerView.setTextColor(0xFF000000);
        footerView.setTextSize(16);
        // Converts 5 dp to pixels, rounding to nearest: a density of 2.0 gives 10.5, which is cast
        // to 10.
        int padding = (int)(5 * getResources().getDisplayMetrics().density + 0.5);
        footerView.setPadding(padding, padding, padding, padding);

        listView.addFooterView(footerView);
        listView.setFooterDividersEnabled(false);

        messageAdapter = new MessageListAdapter(this);
        listView.setAdapter(messageAdapter);

        // A fresh start reads the stored uuid and account list. A restore takes them from the
        // bundle and binds any open auth dialog to this fragment's new handler.
        if (savedInstanceState == null) {
            SharedPreferences sp = activity.getPreferences(Context.MODE_PRIVATE);
            currentAccountUuid = sp.getString("currentMailAccountUuid", "");
            folders = sp.getString("mailAccountsList", "");
        } else {
            currentAccountUuid = savedInstanceState.getString("current_account_uuid");
            currentFolder = savedInstanceState.getString("current_folder");
            folders = savedInstanceState.getString("accounts_string");
            DialogFragmentMailAuth dialog = (DialogFragmentMailAuth) getFragmentManager().findFragmentByTag("DialogFragmentMailAuth");
            if (dialog != null) {
                dialog.setHandler(handler);
            }
        }

        try {
            if (folders != null && folders.length() > 0) {
                accountsJson = new JSONObject(folders);
            } else {
                accountsJson = new JSONObject();
            }
        } catch (JSONException e) {
            ErrorLogger.log(e);
        }
        // Reached when the stored text failed to parse as JSON and accountsJson is still null.
        if (accountsJson == null) {
            // Fall back to NUL-separated uuid/title pairs
            accountsJson = new JSONObject();
            // Parts pair up as uuid then title; for example, the parts u1, Work, u2 map u1 to Work
            // and u2 to an empty title. A single part adds nothing.
            String[] accountProperties = folders.split("\0");
            if (accountProperties.length > 1) {
                for (int i=0; i < accountProperties.length; i+=2) {
                    try {
                    	accountsJson.put(accountProperties[i], i + 1 < accountProperties.length ? accountProperties[i+1] : "");
                    } catch (JSONException e) {
                    	ErrorLogger.log(e);
                    }
                }
            }
        }

        // With no stored uuid, nothing is applied here and no folders are loaded.
        if (currentAccountUuid != null && currentAccountUuid.length() > 0) {
            applyAccount(currentAccountUuid, false);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                // Rows with a String[] tag hold title, sender and date at indexes 0, 1 and 2. Rows
                // without one, such as the footer, whose tag is never set, are ignored.
                final String[] tmpArray = (String[]) view.getTag();
                if (tmpArray != null) {
                    // This is set before the thread starts, so any loader that begins meanwhile
                    // returns at once.
                    reloadOnResume = true;
                    activity.showProgress(getString(R.string.loading));
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                waitForLoader(false);
    
                                Intent intent = new Intent();
                                intent.putExtra("account", currentAccount);
                                intent.putExtra("folder", currentFolder);
                                intent.putExtra("type", getType2());
    
                                intent.putExtra("mess_uid", messageAdapter.getItem(position).getUid());
                                intent.putExtra("title", tmpArray[0]);
                                intent.putExtra("from", tmpArray[1]);
                                intent.putExtra("date", tmpArray[2]);
    
                                intent.setClass(activity, ActivityEmailConversation.class);
                                startActivity(intent);
                            } catch (Exception e) {
                                ErrorLogger.log(e);
                                // Cleared on failure so that onResume does not reload for a screen
                                // that never opened.
                                reloadOnResume = false;
                            } finally {
                                activity.hideProgress();
                            }
                        }
                    }).start();
                }
            }
        });
    }
}
