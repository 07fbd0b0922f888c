/*
 * Takes the source path, the display name and the job type from the preview's intent in a single
 * parse() call; the getters return null until that call has run.
 */
package com.torrofen.printhand.preview.v2;

import android.content.Intent;
import android.net.Uri;

import com.torrofen.printservice.ContextType;

import java.io.File;

/**
 * Reads what the preview is about from the intent that opened it: the document ("path" extra, or
 * the intent's file data), its name ("title", else the file name) and the job's context
 * ("context_type", files by default).
 */
class IntentParser {

	private final Intent intent;
	private String sourceName;
	private String sourcePath;
	private ContextType jobType;

	IntentParser(Intent intent) {
		this.intent = intent;
	}

	void parse() {
		sourcePath = intent.getStringExtra("path");
		if (sourcePath == null) {
			Uri data = intent.getData();
			// Only a file address or one without a scheme gives a path; a content address leaves
			// the path null.
			if (data != null && (data.getScheme() == null || "file".equals(data.getScheme()))) {
				sourcePath = data.getPath();
			}
		}
		sourceName = intent.getStringExtra("title");
		// With neither a title nor a path, the name stays null.
		if (sourceName == null && sourcePath != null) {
			sourceName = new File(sourcePath).getName();
		}
		Object type = intent.getSerializableExtra("context_type");
		// Anything that is not a ContextType, a missing extra included, falls back to FILES.
		jobType = type instanceof ContextType ? (ContextType) type : ContextType.FILES;
	}

	String getSourceName() {
		return sourceName;
	}

	String getSourcePath() {
		return sourcePath;
	}

	ContextType getJobType() {
		return jobType;
	}
}
