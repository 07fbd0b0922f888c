/*
 * Represents one paper size as a printer option value, with its size and printable rectangle in
 * 1/72 inch units. fromXml and fromJson build instances from printer descriptions, converting
 * 1/254 inch input and storing "true" or "false" for custom sizes as the driver string. An auto
 * flag, set by the printer contexts, adds a localized prefix to the display name and moves the
 * paper ahead of all others when values are sorted. The print area is written by hand during Java
 * serialization because its field is transient.
 */
package com.torrofen.printservice.core.printerparameters;

import android.content.Context;
import android.graphics.Rect;

import com.torrofen.printservice.OptionValue;
import com.torrofen.printservice.R;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.w3c.dom.Element;

public class Paper extends PrinterOptionValue {

	private String name;	
	public int width;
	public int height;
	/**
	 * Top-left based rectangle in the same units as width and height; it must be non-null when the
	 * object is serialized.
	 */
	public transient Rect printArea;
	private boolean isAuto = false;
	public String drv_params;	
	
	public Paper(Context context, String id, int ResId, int width, int height, Rect printArea, String drv_params) {
		super(context, id, ResId);
		this.width = width;
		this.height = height;
		this.printArea = printArea;
		this.drv_params = drv_params;
	}
	
	public Paper(Context context, String id, String name, int width, int height, Rect printArea, String drv_params) {
		super(context, id, 0);
		this.width = width;
		this.height = height;
		this.printArea = printArea;
		this.drv_params = drv_params;
		this.name = name;
	}
	
	public void setAuto(boolean isAuto) {
		this.isAuto = isAuto;
	}
	
	@Override
	public String getDisplayName() {
		if (isAuto) {
			if (name != null) {
				return context.getString(R.string.paper_auto_prefix) + name;
			} else {
				return context.getString(R.string.paper_auto_prefix) + super.getDisplayName();
			}
		} else {
			if (name != null) {
				return name;
			} else {
				return super.getDisplayName();
			}
		}
	}

	@Override
	public int compareTo(Object another) {
		return compare((OptionValue) another);
	}
	
	@Override
	public int compare(OptionValue object) {
		// The other value must be a Paper or the cast throws. Two auto papers tie, an auto paper
		// goes first, and the rest are ordered by display name.
		if (isAuto && ((Paper) object).isAuto) return 0;
		if (isAuto) return -1;
		if (((Paper) object).isAuto) return 1;
		return getDisplayName().compareTo(object.getDisplayName());
	}
	
	public static Paper fromXml(Context context, Element node) {
		String id = node.getAttribute("format");
		// convert from 1/254 inch units to 1/72 inch
		int width = 1 * Integer.parseInt(node.getAttribute("width")) * 72/254; 
		// Multiplying before dividing keeps precision, and the integer division truncates: a
		// Letter sheet of 2159 by 2794 units gives 2159*72/254 = 612 and 792 points.
		int height = 1 * Integer.parseInt(node.getAttribute("height")) * 72/254;
		String areaXstr = node.getAttribute("area-x");
		String areaYstr = node.getAttribute("area-y");
		String areaWidthstr = node.getAttribute("area-width");
		String areaHeightstr = node.getAttribute("area-height");
		
		int areaX = 0;
		int areaY = 0;
		// Without area attributes the print area is the whole sheet.
		int areaWidth = width;
		int areaHeight = height;
		
		if (areaXstr != null && areaXstr.length() != 0) {
			areaX = 1 * Integer.parseInt(areaXstr) * 72/254;
		}
		if (areaYstr != null && areaYstr.length() != 0) {
			areaY = 1 * Integer.parseInt(areaYstr) * 72/254;
		}
		if (areaWidthstr != null && areaWidthstr.length() != 0) {
			areaWidth = 1 * Integer.parseInt(areaWidthstr) * 72/254;
		}
		if (areaHeightstr != null && areaHeightstr.length() != 0) {
			areaHeight = 1 * Integer.parseInt(areaHeightstr) * 72/254;
		}
		
		// The code treats area-y as measured from the bottom edge and flips it: with height 792,
		// area-y 18 and area-height 756, the Rect spans top 18 to bottom 774.
		Rect printArea = new Rect(areaX, height - areaHeight - areaY, areaX + areaWidth, height - areaY);
		boolean isCustomSize = "true".equals(node.getAttribute("custom"));
		String displayName = "";
		if (node.hasAttribute("name")) displayName = node.getAttribute("name");
		// Format id 256 is always treated as a custom size, whatever the custom attribute says.
		if ("256".equals(id)) isCustomSize = true;
		
		// A side that converts to 0, such as any value below 4 source units, makes the entry
		// unusable and yields null.
		if (width != 0 && height != 0) {
			return new Paper(context, id, displayName, width, height, printArea, String.valueOf(isCustomSize));
		}
		return null;
	}

	public static Paper fromJson(Context context, JSONObject node) {
		try {
			String id 			= node.getString("format");
			int width 			= 1 * node.getInt("width") * 72/254;
			int height 			= 1 * node.getInt("height") * 72/254;

			String areaXstr 	= node.has("areaX") ? node.getString("areaX") : null;
			String areaYstr 	= node.has("areaY") ? node.getString("areaY") : null;
			String areaWidthstr 	= node.has("areaWidth") ? node.getString("areaWidth") : null;
			String areaHeightstr 	= node.has("areaHeight") ? node.getString("areaHeight") : null;
		
			int areaX 			= 0;
			int areaY 			= 0;
			int areaWidth 		= width;
			int areaHeight 		= height;
			
			if (areaXstr != null && areaXstr.length() != 0) {
				// Unlike fromXml, area values are parsed as floats, so fractional input is allowed
				// and the cast truncates toward zero.
				areaX = (int) (Float.parseFloat(areaXstr) * 72/254);
			}
			if (areaYstr != null && areaYstr.length() != 0) {
				areaY = (int) (Float.parseFloat(areaYstr) * 72/254);
			}
			if (areaWidthstr != null && areaWidthstr.length() != 0) {
				areaWidth = (int) (Float.parseFloat(areaWidthstr) * 72/254);
			}
			if (areaHeightstr != null && areaHeightstr.length() != 0) {
				areaHeight = (int) (Float.parseFloat(areaHeightstr) * 72/254);
			}
					
			Rect printArea 	= new Rect(areaX, height - areaHeight - areaY, areaX + areaWidth, height - areaY);
			boolean isCustomSize = "true".equals(node.has("custom") ? node.getString("custom") : false);
			String displayName 	= "";
			if ( node.has("name")) displayName 	= node.getString("name");
			if ("256".equals(id)) isCustomSize = true;
			
			if (width != 0 && height != 0) {
				return new Paper(context, id, displayName, width, height, printArea, String.valueOf(isCustomSize));
			}
			
		} catch (Exception e) { e.printStackTrace(); }
		// Any failure, such as a missing format or size key or an unparsable number, is printed
		// and returns null.
		return null;
	}	
		
	/**
	 * Writes the four edges after the default fields in left, top, right, bottom order, which
	 * readObject relies on.
	 */
	private void writeObject(ObjectOutputStream s) throws IOException {
		s.defaultWriteObject();
		List<Integer> intList = new ArrayList<Integer>();
		intList.add(printArea.left);
		intList.add(printArea.top);
		intList.add(printArea.right);
		intList.add(printArea.bottom);
		s.writeObject(intList);
	}
	
	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream s) throws ClassNotFoundException, IOException {
		s.defaultReadObject();
		List<Integer> intList = (List<Integer>) s.readObject();
		printArea = new Rect(intList.get(0), intList.get(1), intList.get(2), intList.get(3));
	}
}
