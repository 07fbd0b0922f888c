/*
 * Describes one duplex choice for a printer option: an optional literal name that overrides the
 * inherited display name, a driver parameter string, and whether the back side is printed rotated.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

public class DuplexMode extends PrinterOptionValue {

	private String name;
	private boolean isBackSideRotated;
	public String drv_params;
	
	public DuplexMode(Context context, String id, int ResId, boolean isBackSideRotated, String drv_params) {
		super(context, id, ResId);
		this.drv_params = drv_params;
		this.isBackSideRotated = isBackSideRotated;
	}

	public DuplexMode(Context context, String id, String name, boolean isBackSideRotated, String drv_params) {
		super(context, id, 0);
		this.drv_params = drv_params;
		this.name = name;
		this.isBackSideRotated = isBackSideRotated;
	}

	/**
	 * The short constructors leave isBackSideRotated false and drv_params null.
	 */
	public DuplexMode(Context context, String id, int ResId) {
		super(context, id, ResId);
	}

	public DuplexMode(Context context, String id, String name) {
		super(context, id, 0);
		this.name = name;
	}
	
	@Override
	public String getDisplayName() {
		if (name != null) return name;
		return super.getDisplayName();
	}
	
	public boolean isBackSideRotated() {
		return isBackSideRotated;
	}
}
