/*
 * Searches a cloud service from the current folder for files that pass the parent fragment's
 * filter, and lists them as they arrive. onActivityCreated calls onFolderChanged, which updates
 * the caption, resets or keeps the entry list, and starts searchCloud on a fresh load. searchCloud
 * walks the folder tree one listing at a time. A single listener receives each item and queues
 * subfolders; when a listing completes, it asks the service for the next queued folder, so the
 * requests are chained rather than parallel.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torrofen.cloudapi.exception.CloudAuthException;
import com.torrofen.cloudapi.exception.CloudException;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import cloud.CloudFileFilter;
import cloud.CloudListener;
import cloud.CloudRequest;
import cloud.CloudResult;
import com.torrofen.cloudapi.CloudFile;
import logging.ErrorLogger;
import util.FileEntry;

public class FragmentExplorerSearchCloudService extends FragmentExplorerCloudService {

    private BaseAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (container == null) {
            // No container to show the list in.
            return null;
        }

        View view = inflater.inflate(R.layout.list_explorer_search, container, false);
        return view;
    }
    
    @Override
    protected void onFolderChanged(boolean reload) {
        // The root of the search is built from currentFolder's id and name, with "/" as its path.
        CloudFile file = new CloudFile(currentFolder.id, currentFolder.name, CloudFile.Type.FOLDER, "/");
        if (getActivity() != null
                && (getActivity() != null && !getActivity().isFinishing())) {
            TextView caption = (TextView) getActivity().findViewById(R.id.files_caption_device);
            if (caption != null) {
                // Shows the path up to and including its last slash: a path a/b/c gives a/b/, and
                // a path with no slash gives an empty caption.
                caption.setText(file.getPath().substring(0, file.getPath().lastIndexOf('/') + 1));
            }
        }
        
        // A restored fragment keeps its entries; only a fresh load starts with an empty list.
        if (reload) {
            entries = new ArrayList<FileEntry>();
        }

        adapter = new CloudExplorerAdapter(getActivity(), entries);
        setListAdapter(adapter);
        adapter.notifyDataSetChanged();
        // Searching needs both a fresh load and a signed-in service; otherwise only the list is
        // shown.
        if (reload && isAuthorised()) {
            FragmentDetailsCloudService parentFragment = (FragmentDetailsCloudService) getParentFragment();
            searchCloud(file, new CloudFileFilter(parentFragment.filterIndex, parentFragment.textFilter));
        }
    }
    
    public void searchCloud(CloudFile dir, final CloudFileFilter filter) {
        setScanningVisible(true);
        
        // Folders still to be listed.
        final Queue<CloudFile> files = new LinkedList<CloudFile>();
        
        CloudListener listener = new CloudListener() {
            
            // Set once the first match of the current listing has been given its folder title. It
            // is reset before each next listing, so the first match in each folder heads its
            // group.
            boolean first = false;
            
            @Override
            public void onItem(CloudFile file) {
                if (file.isFile()) {
                    if (filter.accept(file.getFileName())) {
                        FileEntry entry = new FileEntry(file);
                        if (!first) {
                            entry.title = file.getPath().substring(0, file.getPath().lastIndexOf('/') + 1);
                            first = true;
                        }
                        entries.add(entry);
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    // Folders are not shown; they are queued for a later listing, which gives a
                    // breadth-first order.
                    files.add(file);
                }
            }
        
            @Override
            public void onComplete(CloudResult result) {
                if (result == CloudResult.OK) {
                    // Reuses this listener for the next folder, so the queue and the flag carry
                    // across listings; an empty queue ends the search.
                    if (!files.isEmpty()) {
                        first = false;
                        cloudService.listFiles(files.poll(), this);
                    } else {
                        setScanningVisible(false);
                    }
                } else {
                    // Any other result ends the search and leaves the queued folders unlisted.
                    setScanningVisible(false);
                }
            }
            
            @Override
            public void onError(CloudRequest request, CloudException e) {
                ErrorLogger.log(e);
                // The error is only shown when isAdded() is true; it is always logged.
                if (isAdded()) {
                    host.showError(getString(R.string._error, cloudService.getServiceName()) + "\n\n" + e.getMessage());
                    setScanningVisible(false);
                }
                // An auth failure signs the service out and clears the parent's filters.
                if (e instanceof CloudAuthException) {
                    cloudService.logout();
                    ((FragmentDetailsCloudService)getParentFragment()).resetFilters();
                }
            }
        };
        
        cloudService.listFiles(dir, listener);
        
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A null saved state means a first start, so entries are reset and a search runs; after a
        // restore, the kept entries are shown without searching.
        onFolderChanged(savedInstanceState == null);
    }
}
