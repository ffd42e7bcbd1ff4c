/*
 * Checks PlainFilePreviewStream over a real temporary file and over an in-memory source. In the
 * first test the last constructor argument, 4, caps a bulk read of a longer file. The second test
 * gives caps the three-byte source stays under, expects the whole content, and checks that closing
 * the preview closes the source and that closing twice does not throw.
 */
package com.tordarel.server.sandbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Plain preview of a sandbox file: the file's content up to a number of lines or bytes.
 */
public class PlainFilePreviewStreamTest {

	/**
	 * TemporaryFolder creates a fresh folder for each test and deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Test
	public void bulkReadOfLongerFileEndsAtByteCap() throws IOException {
		File file = folder.newFile("data.txt");
		Files.write(file.toPath(), "0123456789".getBytes(StandardCharsets.US_ASCII));

		// With a cap of 4 over the 10 bytes "0123456789", an 8-byte read returns 4, not 8.
		try (InputStream preview = new PlainFilePreviewStream(new FileInputStream(file), 100, 4)) {
			byte[] buffer = new byte[8];
			assertEquals(4, preview.read(buffer));
			assertEquals("0123", new String(buffer, 0, 4, StandardCharsets.US_ASCII));
			// The stream ends after the cap even though the file still holds six bytes.
			assertEquals(-1, preview.read(buffer));
		}
	}

	@Test
	public void closingPreviewOfShorterFileClosesSource() throws IOException {
		boolean[] closed = new boolean[1];
		// Overrides close only to record that the preview passed the close on.
		InputStream source = new ByteArrayInputStream("ab\n".getBytes(StandardCharsets.US_ASCII)) {
			@Override
			public void close() {
				closed[0] = true;
			}
		};

		// The three-byte source is under both 100 and 1000, so the whole content, newline
		// included, comes back.
		InputStream preview = new PlainFilePreviewStream(source, 100, 1000);
		assertEquals("ab\n", new String(preview.readAllBytes(), StandardCharsets.US_ASCII));
		preview.close();
		assertTrue(closed[0]);
		// A second close must not throw.
		preview.close();
	}
}
