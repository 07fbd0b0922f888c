/*
 * Walks a local folder tree on a background thread and reports each file accepted by an
 * ExtensionFilter to FragmentExplorerSearch's handler. run sends a start message, searches from
 * rootDir with fileType and startDir as the query, then sends a finish message. The cancelled flag
 * is checked before each entry and each subfolder, so a cancel stops the walk early.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;
import android.os.Message;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

class SearchWorker extends FragmentExplorer.ScanThread {

    final FragmentExplorerSearch search;

    SearchWorker(FragmentExplorerSearch search) {
        // ScanThread is an inner class of FragmentExplorer, so its constructor must be given the
        // enclosing instance.
        search.super();
        this.search = search;
    }

    public void searchDirectory(File dir, FilenameFilter filenameFilter, int depth) {
        // listFiles returns null for an unreadable path or a path that is not a folder, and then
        // nothing is reported.
        File[] files = dir.listFiles();
        if (files != null) {
            boolean first = true;
            ArrayList<File> dirs = new ArrayList<File>();
            for (File file : files) {
                if (cancelled) {
                    return;
                }
                if (!file.isDirectory()) {
                    String name = file.getName();
                    if (filenameFilter.accept(dir, name)) {
                        Message msg = new Message();
                        msg.what = 0;
                        Bundle data = new Bundle();
                        // Only the first match in a folder carries the folder path; later matches
                        // get null.
                        data.putStringArray("file", new String[] {
                                file.getPath(), name, first ? dir.getPath() : null
                        });
                        msg.setData(data);
                        search.handler.sendMessage(msg);
                        first = false;
                    }
                }
                else {
                    dirs.add(file);
                }
            }

            // Subfolders are searched only after all files of this folder.
            for (File file : dirs) {
                if (cancelled) {
                    return;
                }
                // Depth 0 stops descent. A negative depth means no limit, because it only grows
                // more negative. With depth 1, children are searched at depth 0 and their own
                // subfolders are skipped.
                if (depth > -1 && depth <= 0) {
                    continue;
                }
                searchDirectory(file, filenameFilter, depth - 1);
            }
        }
    }

    @Override
    public void run() {

        search.handler.sendEmptyMessage(1); // start scanning

        searchDirectory(new File(search.rootDir), new FragmentExplorerSearch.ExtensionFilter(search.fileType, search.startDir), -1);
        search.handler.sendEmptyMessage(2); // finish scanning
    };
};
