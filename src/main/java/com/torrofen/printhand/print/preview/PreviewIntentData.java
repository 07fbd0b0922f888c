/*
 * Turns the extras and data of the intent that opened the V2 preview into the values the preview
 * shows. Nothing is read until parse runs, so every getter returns null, or false, before that
 * call. parse fills each field once from the intent and applies its fallbacks. getIconResource
 * then derives an icon from the parsed source type or, failing that, from the source's file type.
 */
package com.torrofen.printhand.print.preview;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.hammermill.premium.R;

import java.io.File;

import util.FileEntry;

/**
 * What the V2 preview shows about its document, read from the intent that opened it: the kind of
 * source ("type" extra), the document ("path" extra or the intent's data), its icon, the line over
 * its name ("from", e.g. a mail's sender), its name ("title", else the file name), a description
 * ("description", null to show the page count) and whether the caller wants the print result back
 * ("return_result").
 */
public class PreviewIntentData {

	private final Intent intent;

	private String sourceType;
	private String source;
	private String prefix;
	private String name;
	private String description;
	private boolean returnResult;

	/** {@code context} is the screen reading the intent; everything shown comes from the intent. */
	public PreviewIntentData(Context context, Intent intent) {
		this.intent = intent;
	}

	public void parse() {
		sourceType = intent.getStringExtra("type");
		// An intent without a "type" extra counts as a local file, so getIconResource falls
		// through to the file-type icon.
		if (sourceType == null) {
			sourceType = "files";
		}
		source = intent.getStringExtra("path");
		if (source == null) {
			Uri data = intent.getData();
			if (data != null) {
				// A file URI, or one with no scheme, gives its plain path, which File and
				// FileEntry can read. Any other URI, such as a content URI, is kept whole as a
				// string.
				source = data.getScheme() == null || "file".equals(data.getScheme()) ? data.getPath() : data.toString();
			}
		}
		prefix = intent.getStringExtra("from");
		name = intent.getStringExtra("title");
		// The name falls back to the last path segment only when there is a source. With neither a
		// title nor a source it stays null.
		if (name == null && source != null) {
			name = new File(source).getName();
		}
		description = intent.getStringExtra("description");
		returnResult = intent.getBooleanExtra("return_result", false);
	}

	public String getSourceType() {
		return sourceType;
	}

	public String getSource() {
		return source;
	}

	/** The icon of the source: the cloud or mail service's, else the file type's. */
	public int getIconResource() {
		if ("google_docs".equals(sourceType)) {
			return R.drawable.icon_google_drive;
		} else if ("box".equals(sourceType)) {
			return R.drawable.icon_box;
		} else if ("dropbox".equals(sourceType)) {
			return R.drawable.icon_dropbox;
		} else if ("skydrive".equals(sourceType)) {
			return R.drawable.icon_skydrive;
		} else if ("evernote".equals(sourceType)) {
			return R.drawable.icon_evernote;
		} else if ("gmail".equals(sourceType) || "emails".equals(sourceType)) {
			return R.drawable.icon_emails;
		} else if ("web_pages".equals(sourceType)) {
			return R.drawable.icon_web_pages;
		}
		// Any type not matched above, the "files" default included, takes its icon from the file
		// type. With no source, an empty name is passed rather than null.
		return FileEntry.fileIcons[FileEntry.getFileType(source != null ? source : "")];
	}

	public String getPrefix() {
		return prefix;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isReturnResult() {
		return returnResult;
	}
}
