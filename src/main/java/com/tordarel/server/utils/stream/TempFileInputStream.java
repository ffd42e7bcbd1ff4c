package com.tordarel.server.utils.stream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;

/**
 * A FileInputStream that deletes the file on close.
 */
public class TempFileInputStream extends FileInputStream {

	private final File file;

	public TempFileInputStream(File file) throws FileNotFoundException {
		super(file);
		this.file = file;
	}

	@Override
	public void close() throws IOException {
		try {
			super.close();
		} finally {
			// Deleting in finally removes the file even when close fails. A second close finds
			// nothing left to delete, because the file is already gone.
			Files.deleteIfExists(file.toPath());
		}
	}

}
