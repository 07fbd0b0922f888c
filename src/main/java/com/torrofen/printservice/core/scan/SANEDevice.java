/*
 * A plain holder for one entry of the SANE device list. The no-argument constructor leaves every
 * field null for the native side to assign.
 */
package com.torrofen.printservice.core.scan;

/**
 * A device the SANE library lists: its device name (what {@link SaneNative#open} takes), vendor,
 * model and kind ("flatbed scanner", ...). The native side fills the fields.
 */
public class SANEDevice {

	public String name;
	public String vendor;
	public String model;
	public String type;

	public SANEDevice() {
	}

	public SANEDevice(String name, String vendor, String model, String type) {
		this.name = name;
		this.vendor = vendor;
		this.model = model;
		this.type = type;
	}
}
