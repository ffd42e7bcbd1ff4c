/*
 * Checks that unzip creates the nested directories of a file entry when the archive has no
 * directory entries for them, by writing a one-entry archive and reading the extracted file back.
 */
package com.tordarel.server.utils;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZipUtilsTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	@Test
	public void unzipCreatesFoldersOfFileEntriesWithoutFolderEntries() throws Exception {
		File zipFile = temp.newFile("plugin.zip");
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
			// Only the file entry is written; lib/ and lib/sub/ have no entries, so unzip has to
			// create both parents itself.
			zos.putNextEntry(new ZipEntry("lib/sub/a.txt"));
			zos.write("a".getBytes(StandardCharsets.UTF_8));
			zos.closeEntry();
		}
		File target = temp.newFolder("out");

		ZipUtils.unzip(zipFile, target);

		assertEquals("a", FileUtils.readFileToString(new File(target, "lib/sub/a.txt"), StandardCharsets.UTF_8));
	}
}
