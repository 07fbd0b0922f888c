/*
 * A message body read from a file, plus one process-wide cache folder that all instances share,
 * set and read through synchronized static accessors.
 */
package mailclient;

import java.io.File;

/**
 * A message part's content kept in a file of the cache folder the e-mail screen sets
 * ({@link #setCacheDir}).
 */
public class FileBody implements MessageBody {

	private static File cacheDir;

	private final File file;

	public FileBody(File file) {
		this.file = file;
	}

	/** The folder message contents are written to. */
	public static synchronized void setCacheDir(File dir) {
		cacheDir = dir;
	}

	public static synchronized File getCacheDir() {
		return cacheDir;
	}

	public String getFilePath() {
		return file.getAbsolutePath();
	}

	@Override
	public java.io.InputStream getInputStream() throws java.io.IOException {
		// Each call opens a new stream that the caller must close; it throws once the file is
		// gone.
		return new java.io.FileInputStream(file);
	}
}
