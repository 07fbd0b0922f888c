/*
 * Searches the device's storage for image and document files whose names contain a query, and
 * lists the matches as they are found. onActivityCreated calls loadFiles, which makes a fresh
 * entry list and adapter, cancels any running scan and starts a SearchWorker from rootDir, which
 * onCreateView sets. The worker runs on its own thread and does not touch the list itself. It
 * posts messages to handler, which appends entries and refreshes the adapter on the handler's
 * thread, so entries and adapter are shared state that changes only there.
 */
package com.torrofen.printhand.ui;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.torrofen.printhand.ui.widget.CloudItemView;
import com.hammermill.premium.R;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;

import util.FileEntry;

public class FragmentExplorerSearch extends FragmentExplorer {

    private BaseAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (container == null) {
            // No container to show the list in.
            return null;
        }

        View view = inflater.inflate(R.layout.list_explorer_search, container, false);

        // The search starts from the path of the shared device held in FragmentDetailsFiles, read
        // each time the view is built.
        rootDir = FragmentDetailsFiles.device.getPath();
        return view;
    }

    @Override
    protected void loadFiles() {
        // A new list for each load, so the adapter below and later handler messages work on the
        // same fresh list and earlier results are dropped.
        entries = new ArrayList();

        adapter = new SearchResultAdapter(getActivity(), entries);
        setListAdapter(adapter);

        // Stops a worker still scanning for an earlier load so that two scans do not feed one
        // list.
        if (scanThread != null && scanThread.isAlive()) {
            scanThread.cancel();
            scanThread = null;
        }
        // Drops messages the old worker has already queued; without this, its results and its
        // finish message could land in the new list.
        handler.removeCallbacksAndMessages(null);

        scanThread = new SearchWorker(this);
        scanThread.start();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        loadFiles();
    }


    // Type 1 accepts images, type 2 documents, any other type both.
    static class ExtensionFilter implements FilenameFilter {
        int type;
        String query;

        public ExtensionFilter(int type, String query) {
            this.type = type;
            this.query = query.toLowerCase();
        }

        @Override
        public boolean accept(File dir, String filename) {
            // The name check is a case-insensitive substring match, and an empty query lets every
            // name through to the extension check. For example, query "rep" and Report.PDF:
            // report.pdf contains rep, the extension is pdf, so type 2 accepts it.
            if (query.length() != 0 && !filename.toLowerCase().contains(query)) {
                return false;
            }
            switch (type) {
            case 1:
                // The extension is the text after the last dot, lower-cased, so archive.tar.gz
                // yields gz; a name with no dot is rejected.
                int lastDot = filename.lastIndexOf('.');
                if (lastDot >= 0) {
                    String ext = filename.substring(lastDot + 1).toLowerCase();
                    if (("jpg".equals(ext)) || ("png".equals(ext)) || ("gif".equals(ext))
                            || ("bmp".equals(ext)) || ("jpe".equals(ext)) || ("jpeg".equals(ext))) {
                        return true;
                    }
                }
                // Breaking out falls through to the final return false.
                break;
            case 2:
                lastDot = filename.lastIndexOf('.');
                if (lastDot >= 0) {
                    String ext = filename.substring(lastDot + 1).toLowerCase();
                    if (("pdf".equals(ext)) || ("doc".equals(ext)) || ("xls".equals(ext))
                            || ("txt".equals(ext)) || ("ppt".equals(ext)) || ("docx".equals(ext))
                            || ("xlsx".equals(ext)) || ("pptx".equals(ext)) || ("hwp".equals(ext))) {
                        return true;
                    }
                }
                break;
            default:
                lastDot = filename.lastIndexOf('.');
                if (lastDot >= 0) {
                    String ext = filename.substring(lastDot + 1).toLowerCase();
                    if (("jpg".equals(ext)) || ("png".equals(ext)) || ("gif".equals(ext))
                            || ("bmp".equals(ext)) || ("jpe".equals(ext)) || ("jpeg".equals(ext))
                            || ("pdf".equals(ext)) || ("doc".equals(ext)) || ("xls".equals(ext))
                            || ("txt".equals(ext)) || ("ppt".equals(ext)) || ("docx".equals(ext))
                            || ("xlsx".equals(ext)) || ("pptx".equals(ext)) || ("hwp".equals(ext))) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Created with no Looper argument, so it binds to the thread that constructs the fragment, and
     * every entry change runs there, one message at a time.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String[] file;
            switch (msg.what) {
            case 0: // new file
                // The array holds the path, the name, and the folder path or null, as packed by
                // SearchWorker.
                file = msg.getData().getStringArray("file");
                entries.add(new FileEntry(file[0], file[1], file[2]));
                adapter.notifyDataSetChanged();
                break;
            case 1: // start scanning
                adapter.notifyDataSetChanged();
                setScanningVisible(true);
                break;
            case 2: // finish scanning
                adapter.notifyDataSetChanged();
                setScanningVisible(false);
                break;
            default:
                break;
            }
        }
    };

    /**
     * Works over the same list the handler appends to, so notifyDataSetChanged is enough to show
     * new rows.
     */
    protected static class SearchResultAdapter extends BaseAdapter {

        private List<FileEntry> items;
        private Context context;

        public SearchResultAdapter(Context context, List<FileEntry> items) {
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, final ViewGroup parent) {
            Object item = items.get(position);
            String name = ((FileEntry) item).name;
            String title = ((FileEntry) item).description;
            int type = ((FileEntry) item).type;
            String description = ((FileEntry) item).title;
            // A recycled row is updated in place with setters; a new CloudItemView is built only
            // when there is none to reuse.
            CloudItemView itemView = (CloudItemView)convertView;

            if (convertView == null) {
                itemView= new CloudItemView(context, name, type, title, description);
            } else {
                itemView.setName(name);
                itemView.setDescription(title);
                itemView.setType(type);
                itemView.setTitle(description);
            }
            return itemView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Entries whose type is 1 are shown but cannot be selected.
            return items.get(position).type != 1;
        }
    }
}
