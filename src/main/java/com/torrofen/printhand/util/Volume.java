/*
 * Pairs a java.io.File path with a name; hasSameName compares only names, and a null volume or
 * null name gives false.
 */
package com.torrofen.printhand.util;

import java.io.File;

public class Volume extends File {

	public String name;
	
    public Volume(String name, String path) {
        super(path);
        this.name = name;
    }
    
    public boolean hasSameName(Volume volume) {
    	return volume != null && name != null && name.equals(volume.name);
    }

}
