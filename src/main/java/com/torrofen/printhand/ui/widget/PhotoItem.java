/*
 * Holds one album photo's id and image addresses, set when it is made, plus a mark the grid
 * adapter reads and sets.
 */
package com.torrofen.printhand.ui.widget;

/**
 * One photo of a Facebook album in the older album screen: its id, the address of its largest
 * image (what gets printed), the address of its smallest image (the grid's thumbnail) and whether
 * it is marked.
 */
public class PhotoItem {

	public final long id;
	public final String largeUrl;
	public final String smallUrl;
	/**
	 * A photo starts unmarked.
	 */
	private boolean checked;

	public PhotoItem(long id, String largeUrl, String smallUrl) {
		this.id = id;
		this.largeUrl = largeUrl;
		this.smallUrl = smallUrl;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}
}
