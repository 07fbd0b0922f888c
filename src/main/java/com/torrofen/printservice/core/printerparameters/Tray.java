/*
 * A paper tray choice with an optional literal name and a driver parameter string.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;

import com.torrofen.printhandutils.XmlUtils;

import org.w3c.dom.Element;

public class Tray extends PrinterOptionValue {

	private String name;
	public String drv_params;
	
	public Tray(Context context, String id, int ResId, String drv_params) {
		super(context, id, ResId);
		this.drv_params = drv_params;
	}
	
	public Tray(Context context, String id, String name, String drv_params) {
		super(context, id, 0);
		this.drv_params = drv_params;
		this.name = name;
	}
	
	@Override
	public String getDisplayName() {
		if (name != null) return name;
		return super.getDisplayName();
	}
	
	public static Tray fromXml(Context context, Element node) {
		// The id comes from the bin attribute and the name from the name attribute or, without it,
		// the element's text; drv_params is left empty.
		String id = node.getAttribute("bin");
		String name = node.hasAttribute("name") ? node.getAttribute("name") : XmlUtils.getNodeText(node);
		return new Tray(context, id, name, "");
	}
}
