/*
 * Lists Evernote notebooks, stacks and notes in a multi-choice ListView inside a
 * FragmentDetailsEvernote parent, whose session supplies the auth token and note store client.
 * Clicks and the back key change currentDir and call refreshListing, which starts a
 * ListRefreshThread; that thread fills fileList and childMap through loadEntries and posts
 * RefreshUiRunnable to bind the adapter. Opening a note starts a NoteLoadThread instead.
 * refreshListing replaces loaderThread under the fragment's lock, and loadEntries reads its target
 * lists under the same lock, so a loader replaced before that point returns without loading.
 * Worker threads report failures through pendingError and errorResId, which the UI-thread
 * runnables show and then clear.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.torrofen.printhand.ui.widget.ExplorerAdapter;
import com.hammermill.premium.R;

import com.evernote.client.android.EvernoteSession;
import com.evernote.edam.notestore.NoteFilter;
import com.evernote.edam.notestore.NoteMetadata;
import com.evernote.edam.notestore.NotesMetadataList;
import com.evernote.edam.notestore.NotesMetadataResultSpec;
import com.evernote.edam.type.Notebook;

import logging.ErrorLogger;
import util.FileEntry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class FragmentExplorerEvernote extends ListFragment {
    /**
     * Set in onActivityCreated; the worker threads and runnables use it for progress, errors,
     * resources and starting activities.
     */
    HostActivity host;
    /**
     * Copied from FragmentDetailsEvernote.filterText when the fragment is constructed; a non-empty
     * value makes loadEntries search note titles instead of listing notebooks.
     */
    protected String textFilter;
    /**
     * Either "root" or the guid of the opened notebook.
     */
    protected String currentDir;
    protected String currentDirName;

    /**
     * Holds at most one running loader. Starting a new load cancels the old one; that thread is
     * not stopped, but once replaced it no longer writes into fileList.
     */
    public volatile CancelableThread loaderThread;

    ArrayList<FileEntry> fileList;
    /**
     * Maps a stack name to its notebooks as type 13 entries; the list is handed to the adapter
     * when the stack row is toggled.
     */
    private HashMap<String, ArrayList<FileEntry>> childMap;
    /**
     * Restored from saved state and applied by RefreshUiRunnable only after an unforced refresh.
     */
    Parcelable listState;
    ExplorerAdapter listAdapter;
    ListView listView;
    /**
     * Written by worker threads, then read and cleared on the UI thread by NoteDoneRunnable or
     * RefreshUiRunnable.
     */
    int errorResId;
    boolean pendingError = false;

    // Worker thread that only raises a cancel flag; the work itself checks nothing here.
    protected class CancelableThread extends Thread {
        protected boolean cancelled;

        public void cancel() {
            cancelled = true;
        }
    }

    public FragmentExplorerEvernote() {
        this.textFilter = FragmentDetailsEvernote.filterText;
        this.currentDir = "root";
        this.currentDirName = "/";
    }

    final EvernoteSession getEvernoteSession() {
        // Requires the parent fragment to be a FragmentDetailsEvernote.
        return ((FragmentDetailsEvernote) getParentFragment()).evernoteClient;
    }

    final boolean isSignedIn() {
        return getEvernoteSession().isLoggedIn();
    }

    /**
     * Positions after startPos move by delta, while startPos and earlier keep theirs. Example: a
     * stack at 2 expanding with 3 children (delta +3) moves a check at 4 to 7 and leaves 2 in
     * place.
     */
    private void shiftCheckedItems(int startPos, int delta) {
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        SparseBooleanArray newChecked = new SparseBooleanArray();
        for (int i = 0; i < checked.size(); i++) {
            int pos = checked.keyAt(i);
            if (pos > startPos) {
                newChecked.put(pos + delta, checked.valueAt(i));
            } else {
                newChecked.put(pos, checked.valueAt(i));
            }
        }
        listView.clearChoices();
        restoreCheckedItems(newChecked);
    }

    public static FragmentExplorerEvernote newInstance(boolean fakeParam) {
        FragmentExplorerEvernote fragment = new FragmentExplorerEvernote();
        Bundle arguments = new Bundle();
        arguments.putBoolean("is_tablet", fakeParam);
        fragment.setArguments(arguments);
        return fragment;
    }

    private void openItem(FileEntry item) {
        host.showProgress(getResources().getString(R.string.loading));
        // A running loader is cancelled and replaced, so a refresh still in progress is superseded
        // in the same way as by refreshListing.
        if ((loaderThread != null) && loaderThread.isAlive()) {
            loaderThread.cancel();
            loaderThread = null;
        }
        loaderThread = new NoteLoadThread(this, item);
        loaderThread.start();
    }

    private void restoreCheckedItems(SparseBooleanArray checked) {
        for (int i = 0; i < checked.size(); i++) {
            listView.setItemChecked(checked.keyAt(i), checked.valueAt(i));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container no view is created, and listView stays null.
        if (container == null) {
            return null;
        }
        listView = (ListView) inflater.inflate(R.layout.list_explorer, container, false);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent event) {
                // Back is handled on key release and only below the root; at the root it returns
                // false, so the default back handling runs.
                if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && !isAtRoot()) {
                    return goToRoot();
                } else {
                    return false;
                }
            }
        });
        return listView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelableArrayList("file_list", fileList);
        outState.putSerializable("child_map", childMap);
        // Called only after onCreateView has created a view, since listView is read here.
        outState.putParcelable("list_state", listView.onSaveInstanceState());
        outState.putString("current_dir", currentDir);
        outState.putString("current_dir_name", currentDirName);
        outState.putString("m_text_filter", textFilter);
    }

    @Override
    public void onListItemClick(ListView list, View view, int position, long id) {
        FileEntry clickedItem = fileList.get(position);
        // Type 9 is the ".." row, 11 a stack, 12 and 13 notebooks; anything else is opened as a
        // note.
        if (clickedItem.type == 9) {
            goToRoot();
        } else if (clickedItem.type == 11) {
            // Expanding or collapsing a stack moves the checked positions below it.
            int delta;
            // Children are toggled in right after the stack row, at position + 1. A true result
            // moves later checks up by the child count, and false moves them down.
            if (listAdapter.toggleGroup(position + 1, childMap.get(clickedItem.name)))
                delta = -childMap.get(clickedItem.name).size();
            else
                delta = childMap.get(clickedItem.name).size();
            shiftCheckedItems(position, delta);
        } else if ((clickedItem.type == 12) || (clickedItem.type == 13)) {
            currentDir = clickedItem.id;
            // The name is appended to the caption, e.g. "/" becomes "/Work"; goToRoot resets it.
            currentDirName += clickedItem.name;
            refreshListing(true);
        } else {
            openItem(clickedItem);
        }
    }

    public void cancelLoading() {
        // Only raises the flag. The thread stays in loaderThread, so loadEntries and
        // ListRefreshThread still treat it as current.
        if ((loaderThread != null) && loaderThread.isAlive()) {
            loaderThread.cancel();
        }
    }

    public boolean isAtRoot() {
        return "root".equals(currentDir);
    }

    // At the root without a text filter the notebooks are listed, otherwise the matching notes.
    protected void loadEntries(String notebookId) {
        ArrayList<FileEntry> entries;
        HashMap<String, ArrayList<FileEntry>> children;
        synchronized (this) {
            // A loader already replaced stops here. Threads that are not CancelableThreads always
            // pass this check.
            if ((Thread.currentThread() instanceof CancelableThread) && (Thread.currentThread() != loaderThread)) {
                return;
            }
            // The lists are captured under the lock, so a later refreshListing that swaps in new
            // ones leaves these as the target of this load.
            entries = fileList;
            children = childMap;
        }
        try {
            String userId = getEvernoteSession().getAuthToken();
            // Notes are fetched inside a notebook or whenever a text filter is set; only the
            // unfiltered root lists notebooks.
            if (!notebookId.equals("root") || (textFilter != null) && (textFilter.length() != 0)) {
                NotesMetadataResultSpec resultSpec = new NotesMetadataResultSpec();
                resultSpec.setIncludeTitle(true);
                NoteFilter filter = new NoteFilter();
                if ((textFilter != null) && (textFilter.length() > 0)) {
                    // With a filter the search spans all notebooks and matches titles starting
                    // with the filter text; notebookId is then ignored.
                    filter.setWords("intitle:" + textFilter + "*");
                } else {
                    filter.setNotebookGuid(notebookId);
                }
                // Pages of 10: with 23 matches, requests at offsets 0, 10 and 20 bring offset to
                // 23, which ends the loop.
                int offset = 0;
                NotesMetadataList noteList;
                do {
                    noteList = getEvernoteSession().getClientFactory().createNoteStoreClient().getClient().findNotesMetadata(userId, filter, offset, 10, resultSpec);
                    for (NoteMetadata note: noteList.getNotes()) {
                        entries.add(new FileEntry(note.getGuid(), note.getTitle(), 10));
                    }
                    offset = offset + noteList.getNotesSize();
                } while (noteList.getTotalNotes() > offset);
            } else {
                List<Notebook> notebooks = getEvernoteSession().getClientFactory().createNoteStoreClient().getClient().listNotebooks(userId);
                for (Notebook notebook: notebooks) {
                    // Unstacked notebooks become type 12 rows. A stacked one adds its stack row
                    // (type 11, empty id) only when contains finds no equal row, and joins
                    // childMap under the stack name as type 13.
                    if (!notebook.isSetStack()) {
                        entries.add(new FileEntry(notebook.getGuid(), notebook.getName(), 12));
                    } else {
                        String stackName = notebook.getStack();
                        FileEntry parentEntry = new FileEntry("", stackName, 11);
                        if (!entries.contains(parentEntry)) {
                            entries.add(parentEntry);
                        }
                        if (!children.containsKey(stackName)) {
                            children.put(stackName, new ArrayList<FileEntry>(Arrays.asList(new FileEntry(notebook.getGuid(), notebook.getName(), 13))));
                        } else {
                            children.get(stackName).add(new FileEntry(notebook.getGuid(), notebook.getName(), 13));
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Failures do not propagate. The error is logged and a network_error row is appended,
            // so the caller sees a normal return.
            ErrorLogger.log(e);
            entries.add(new FileEntry("", host.getResources().getString(R.string.network_error), ""));
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // host must be set before refreshListing, since the worker and the UI runnables use it.
        host = (HostActivity) getActivity();
        if (savedInstanceState == null) {
            refreshListing(true);
        } else {
            // The restored lists are kept, and refreshListing(false) only redraws them without
            // contacting the service.
            fileList = savedInstanceState.getParcelableArrayList("file_list");
            childMap = (HashMap<String, ArrayList<FileEntry>>) savedInstanceState.getSerializable("child_map");
            listState = savedInstanceState.getParcelable("list_state");
            currentDir = savedInstanceState.getString("current_dir");
            currentDirName = savedInstanceState.getString("current_dir_name");
            textFilter = savedInstanceState.getString("m_text_filter");
            refreshListing(false);
        }
    }

    protected void refreshListing(boolean force) {
        FragmentDetailsEvernote detailsFragment = (FragmentDetailsEvernote) getParentFragment();
        if (detailsFragment != null) {
            // Reload stays disabled until RefreshUiRunnable re-enables it.
            detailsFragment.setReloadEnabled(false);
        }
        synchronized (this) {
            // A forced refresh empties both lists and unbinds the adapter before the new loader
            // starts.
            if (force) {
                fileList = new ArrayList<FileEntry>();
                childMap = new HashMap<String, ArrayList<FileEntry>>();
                setListAdapter(null);
            }
            showProgress(true);
            // Because loaderThread is swapped under the same lock as the check in loadEntries, the
            // old loader either already holds the old lists or returns without loading.
            if ((loaderThread != null) && loaderThread.isAlive()) {
                loaderThread.cancel();
                loaderThread = null;
            }
            loaderThread = new ListRefreshThread(this, force, detailsFragment);
        }
        loaderThread.start();
    }

    protected void showProgress(boolean show) {
        Activity activity = getActivity();
        // Does nothing when the fragment is detached, the activity is finishing, or the layout has
        // no scanning view.
        if ((activity != null) && !activity.isFinishing()) {
            View scanningIndicator = activity.findViewById(R.id.scanning);
            if (scanningIndicator != null) {
                scanningIndicator.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        }
    }

    public boolean goToRoot() {
        currentDir = "root";
        currentDirName = "/";
        refreshListing(true);
        // Always true, so the back key listener consumes the event.
        return true;
    }
}
