/*
 * Lists the contents of a remote folder for a file explorer, loading it on a background thread and
 * keeping a breadcrumb of opened folders. loadContents fetches the folder's XML document, turns
 * each child element into a FileEntry and sorts them, adding a ".." entry below the root. It then
 * hands the list to the UI thread, which builds the adapter, updates the caption and reports any
 * error. navigateUp and the back key pop the breadcrumb and reload, and each new load cancels any
 * load still running so only the latest one updates the screen.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import util.FileEntry;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import logging.ErrorLogger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FragmentExplorerDeviceSugarSync extends FragmentExplorerSugarSync {

    /**
     * The breadcrumb starts with the root entry named "/", and navigateUp never removes it.
     */
    public FragmentExplorerDeviceSugarSync() {
        folderList = new ArrayList<FileEntry>();
        FileEntry root = new FileEntry(rootDir, "/", 0);
        folderList.add(root);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restores the host reference if it is missing, because the load's error path calls
        // activity.showError.
        if (activity == null) {
            activity = (HostActivity) getActivity();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = (HostActivity) getActivity();
        // A fresh start fetches again; after re-creation the current fileList is reused and only
        // redrawn.
        loadContents(savedInstanceState == null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is built.
        if (container == null) {
            return null;
        }
        prepareList();
        View view;
        view = inflater.inflate(R.layout.list_explorer, container, false);
        view.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back is handled on key release only; at the root it falls through so the host
                // handles it.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (!isAtRoot()) {
                        return navigateUp();
                    }
                }
                return false;
            }

        });
        return view;
    }

    /**
     * Orders entries by type first, then by name ignoring case. The ".." entry is inserted after
     * sorting, so it stays first.
     */
    Comparator<FileEntry> sortComparator = new Comparator<FileEntry>() {

        public int compare(FileEntry object1, FileEntry object2) {
            int c = object1.type - object2.type;
            if (c == 0) {
                c = object1.name.compareToIgnoreCase(object2.name);
            }
            return c;
        }

    };

    @Override
    protected void loadContents(final boolean reload) {
        final FragmentDetailsSugarSyncDetails detailsFragment = (FragmentDetailsSugarSyncDetails) getParentFragment();
        // Reload is turned off in the parent details fragment while the load runs and turned back
        // on when the UI is updated.
        if (detailsFragment != null) {
            detailsFragment.setReloadEnabled(false);
        }
        // With reload false the old list object is kept, and the thread below skips the fetch and
        // just redraws it.
        if (reload) {
            fileList = new ArrayList<FileEntry>();
        }
        final List<FileEntry> entries = fileList;

        setListAdapter(null);

        setScanningVisible(true);
        // Cancels a load still running so two threads don't fill the list at once. A cancelled
        // thread fills only its own list and leaves the breadcrumb and the UI alone.
        if (loadThread != null) {
            if (loadThread.isAlive()) {
                loadThread.cancel();
                loadThread = null;
            }
        }
        loadThread = new StoppableThread() {

            @Override
            public void run() {
                // Nothing is fetched for a "/contents" path or when the old list is reused.
                if (reload && !"/contents".equals(currentDir)) {
                    try {
                        Document document = fetchDocument(currentDir);
                        if (document != null) {
                            Element root = document.getDocumentElement();
                            NodeList nodeList = root.getChildNodes();
                            for (int i = 0; i < nodeList.getLength(); i++) {
                                Node entity = nodeList.item(i);
                                String changedFileName = entity.getNodeName();
                                // Only "collection" and "receivedShare" elements become folders;
                                // any other child node is added as a file.
                                boolean isFolder = ("collection".equals(changedFileName) || "receivedShare".equals(changedFileName));
                                NodeList entityProps = entity.getChildNodes();

                                String ref = "";
                                String displayName = "";
                                int iconId = 0;

                                for (int j = 0; j < entityProps.getLength(); j++) {
                                    Node prop = entityProps.item(j);
                                    String name = prop.getNodeName();
                                    // Property nodes without a child (empty elements or
                                    // whitespace text) are skipped.
                                    Node firstChild = prop.getFirstChild();
                                    if (firstChild == null) {
                                        continue;
                                    }
                                    String value = firstChild.getNodeValue();

                                    if ("displayName".equals(name)) {
                                        displayName = value;
                                    } else if ("ref".equals(name) || "sharedFolder".equals(name)) {
                                        ref = value;
                                    } else if ("iconId".equals(name)) {
                                        // Stored one above the parsed value so that 0 can mean no
                                        // icon; an iconId of 4 gives 5. A value that isn't a
                                        // number throws, and the catch below turns that into the
                                        // sugarsync_error message.
                                        iconId = Integer.valueOf(value) + 1;
                                    }
                                }

                                if (isFolder) {
                                    // Folder links are made to end in "/contents", so ".../abc"
                                    // becomes ".../abc/contents". Folders with an icon also get
                                    // "?start=2" appended.
                                    if (!ref.endsWith("/contents")) {
                                        ref = ref + "/contents";
                                    }
                                    if (iconId > 0) {
                                        entries.add(new FileEntry(ref + "?start=2", displayName, 0, iconId));
                                    } else {
                                        entries.add(new FileEntry(ref, displayName, 0));
                                    }
                                } else {
                                    entries.add(new FileEntry(ref, displayName, displayName));
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        ErrorLogger.log("", "", e);
                        hasError = true;
                        errorResId = R.string.sugarsync_error;
                        errorDetail = null;
                    }

                    Collections.sort(entries, sortComparator);

                    // A load that was cancelled or replaced stops here, before it touches the
                    // shared breadcrumb.
                    if (cancelled || loadThread != this) {
                        return;
                    }

                    if (!currentDir.equals(rootDir)) {
                        // The ".." entry points at the current folder itself. navigateUp uses it
                        // only as a marker and reads the parent from the breadcrumb.
                        entries.add(0, new FileEntry(currentDir, "..", 9));
                        // The current folder is pushed only if it isn't already last, so reloading
                        // the same folder doesn't repeat it.
                        if (!folderList.get(folderList.size() - 1).path.equals(currentDir)) {
                            folderList.add(new FileEntry(currentDir, currentDirName, 0));
                        }
                    }

                }
                final StoppableThread self = this;
                final Activity hostActivity = getActivity();
                if (null != hostActivity && !hostActivity.isFinishing()) {
                    hostActivity.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Checked again on the UI thread, because a newer load may have
                            // started after this one was posted.
                            if (self.cancelled || loadThread != self) {
                                return;
                            }
                            TextView caption = (TextView) hostActivity.findViewById(R.id.files_caption_device);
                            if (caption != null) {
                                StringBuilder sb = new StringBuilder();
                                // Names are joined with no separator, so a breadcrumb of "/" then
                                // "Docs" reads "/Docs".
                                for (int i = 0; i < folderList.size(); i++) {
                                    sb.append(folderList.get(i).name);
                                }
                                caption.setText(sb.toString());
                            }

                            ItemAdapter adapter = new ItemAdapter(getActivity(), fileList);

                            setListAdapter(adapter);

                            setScanningVisible(false);
                            if (detailsFragment != null) {
                                detailsFragment.setReloadEnabled(true);
                            }

                            if (hasError) {
                                if (errorDetail == null) {
                                    activity.showError(getString(errorResId));
                                } else {
                                    activity.showError(getString(errorResId) + "\n\n" + errorDetail);
                                }
                                // The error fields are reset after showing, so the next load
                                // doesn't repeat the message.
                                hasError = false;
                                errorResId = 0;
                                errorDetail = null;
                            }
                        }
                    });
                }
            }

        };
        loadThread.start();

    }

    // Goes one folder up when the list starts with the ".." entry
    @Override
    public boolean navigateUp() {
        int size = fileList.size();
        boolean handled = false;
        if (size > 0 && fileList.get(0).name.equals("..")) {
            handled = true;
            // The root entry is never removed. With the breadcrumb [/, Docs, Photos] this drops
            // Photos and reloads Docs; at [/] it reloads the root.
            if (folderList.size() > 1) {
                folderList.remove(folderList.size() - 1);
            }
            currentDirName = folderList.get(folderList.size() - 1).name;
            currentDir = folderList.get(folderList.size() - 1).path;
            loadContents(true);
        }
        return handled;
    }

    /**
     * Compares the current path with the root path as strings; the back key listener uses this to
     * decide whether to go up.
     */
    public boolean isAtRoot() {
        return rootDir.equals(currentDir);
    }

}
