package com.torrofen.printservice.core.library;

/** A library pack of drivers or scan backends that is installed from an archive into a folder of its own. */
public interface PrinterBackend {

	/** The pack name; also the name of its folder. */
	String getName();

	/** Where the pack's archive is: a file path, or "asset:" and a path in the app's assets. */
	String getSource();

	/** The folder the pack is installed into. */
	String getPath();

	/** Whether the pack is the main one that the other packs of its type build on. */
	boolean isMain();
}
