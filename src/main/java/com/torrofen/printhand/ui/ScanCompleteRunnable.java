/*
 * Runs on the UI thread after a device scan, showing the owner's entries in a new ExplorerAdapter
 * and hiding the scanning indicator.
 */
package com.torrofen.printhand.ui;

class ScanCompleteRunnable implements Runnable {
	final DeviceScanTask task;

	ScanCompleteRunnable(DeviceScanTask t) {
		task = t;
	}

	@Override
	public void run() {
		FragmentExplorer.ExplorerAdapter adapter = new FragmentExplorer.ExplorerAdapter(task.owner.getActivity(), task.owner.entries);
		task.owner.setListAdapter(adapter);
		task.owner.setScanningVisible(false);
	}
}
