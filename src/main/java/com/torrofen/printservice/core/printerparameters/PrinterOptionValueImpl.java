/*
 * A general option value carrying a driver parameter string and an optional literal name, which
 * replaces the inherited display name whenever it is set.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

public class PrinterOptionValueImpl extends PrinterOptionValue {

	private String name;
	public String drv_params;
	
	public PrinterOptionValueImpl(Context context, String id, int ResId, String drv_params) {
		super(context, id, ResId);
		this.drv_params = drv_params;
	}

	public PrinterOptionValueImpl(Context context, String id, String name, String drv_params) {
		super(context, id, 0);
		this.drv_params = drv_params;
		this.name = name;
	}
	
	@Override
	public String getDisplayName() {
		if (name != null) return name;
		return super.getDisplayName();
	}

}
