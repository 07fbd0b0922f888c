/*
 * A print quality choice whose resolution string, either one number or horizontal and vertical
 * numbers joined by x, is parsed by PrinterContext. A literal name overrides the inherited display
 * name when set.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

public class PrintoutMode extends PrinterOptionValue {

	private String name;
	public String resolution;
	public String drv_params;
	
	public PrintoutMode(Context context, String id, int ResId, String resolution, String drv_params) {
		super(context, id, ResId);
		this.resolution = resolution;
		this.drv_params = drv_params;
	}

	/**
	 * Without drv_params it stays null.
	 */
	public PrintoutMode(Context context, String id, int ResId, String resolution) {
		super(context, id, ResId);
		this.resolution = resolution;
	}
	
	public PrintoutMode(Context context, String id, String name, String resolution, String drv_params) {
		super(context, id, 0);
		this.resolution = resolution;
		this.drv_params = drv_params;
		this.name = name;
	}

	public PrintoutMode(Context context, String id, String name, String resolution) {
		super(context, id, 0);
		this.resolution = resolution;
		this.name = name;
	}
	
	@Override
	public String getDisplayName() {
		if (name != null) return name;
		return super.getDisplayName();
	}
}
