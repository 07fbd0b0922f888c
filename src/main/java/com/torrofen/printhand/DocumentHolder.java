package com.torrofen.printhand;

import com.torrofen.intentapi.IDocument;

/**
 * Hands a document from the Intent API entry to the print screen that shows it
 * (ActivityPreviewIDocument reads {@link #current} when it is created and resumed).
 */
public class DocumentHolder {

	/** The document being printed, or null when none was handed in. */
	public static volatile IDocument current;
}
