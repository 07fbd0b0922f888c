package com.torrofen.printhand.ui;

class ScanAdapterUpdater implements Runnable {

    final FileScanThread thread;

    ScanAdapterUpdater(FileScanThread thread) { this.thread = thread; }

    //----------- O V E R R I D E D --------------------------------------------

    @Override
    public void run() {

        ListFragmentScan.ScanFileAdapter adapter;

        // create a visual container for the file list
        adapter= new ListFragmentScan.ScanFileAdapter(thread.scan.getActivity(), thread.scan.entries);

        // assign the adapter to the file list
        thread.scan.setListAdapter(adapter);

    }
}
