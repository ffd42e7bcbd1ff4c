/*
 * Packs files, directory trees, input streams and byte arrays into zip output, and unpacks
 * archives either into a directory or, for a single entry, into a byte array. addToZip walks a
 * directory recursively and passes each regular file to addZipEntry. Entry names are built by
 * joining the parent path and the file name with '/'. zipBytes and unzipBytes work entirely in
 * memory around one entry. unzip writes every entry under a target directory, can strip leading
 * name segments, and skips any entry whose canonical path falls outside that directory.
 */
package com.tordarel.server.utils;

import com.tordarel.server.facade.api.resp.InputStreamHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.Logger;
import org.jetel.util.stream.StreamUtils;

public class ZipUtils {

	// log
	private static final Logger LOGGER = Logger.getLogger(ZipUtils.class);

	/**
	 * Adds a file or directory with content of given directory into the zip
	 * 
	 * @param zos
	 * @param file
	 * @param path path in the zip file, may be empty string, otherwise should not end with '/'
	 * @throws IOException
	 */
	public static void addToZip(ZipOutputStream zos, File file, String path) throws IOException {

		// name in zip
		String subPath = file.getName();
		// An empty path puts the file at the archive root. Otherwise the names are joined with
		// '/', e.g. path "a" and file "b.txt" give "a/b.txt".
		if (path.length() > 0) {
			subPath = path + "/" + subPath;
		}

		// A directory gets no entry of its own, only its files do, so an empty directory leaves
		// nothing in the archive; addEmptyDir writes such entries.
		if (file.isDirectory()) {
			for (File f : file.listFiles()) {
				addToZip(zos, f, subPath);
			}
		} else {
			addZipEntry(zos, file, subPath);
		}

	}

	public static void addZipEntry(ZipOutputStream zos, File file, String subPath)
			throws IOException, FileNotFoundException {

		ZipEntry zipEntry = new ZipEntry(subPath);

		// For a DEFLATED entry with a preset size, ZipOutputStream checks it against the bytes
		// written and throws a ZipException in closeEntry if they differ, e.g. when the file
		// changes during the copy.
		zipEntry.setSize(file.length());

		zipEntry.setTime(file.lastModified());

		zipEntry.setMethod(ZipOutputStream.DEFLATED);

		zos.putNextEntry(zipEntry);

		InputStream is = null;

		try {
			is = new FileInputStream(file);

			byte[] bytes = new byte[16384];
			int count;
			// Copies in 16 KB chunks until read reports end of stream.
			while (((count = is.read(bytes)) > 0)) {
				zos.write(bytes, 0, count);
			}
			// The entry is closed inside try, so the input file is still closed in finally if a
			// write fails.
			zos.closeEntry();

		} finally {
			if (is != null) {
				is.close();
			}
		}

	}

	public static void addZipEntry(ZipOutputStream zos, InputStreamHandler input, String subPath) throws IOException {

		try {

			ZipEntry entry = new ZipEntry(subPath);

			entry.setMethod(ZipEntry.DEFLATED);

			// The handler's size is subject to the same check in closeEntry as the file length
			// above.
			entry.setSize(input.getSize());

			entry.setTime(input.getLastModified());

			zos.putNextEntry(entry);

			InputStream is = input.getInputStream();

			byte[] buffer = new byte[1024];
			int len;

			while ((len = is.read(buffer)) >= 0) {
				zos.write(buffer, 0, len);
			}
			is.close();

			zos.closeEntry();

		} finally {
			InputStream is = input.getInputStream();
			if (is != null)
				is.close();
		}
	}

	public static void addEmptyDir(ZipOutputStream zos, String dirPath) throws IOException {
		String subPath = dirPath;
		// A trailing '/' is what makes ZipEntry.isDirectory report true, e.g. "docs" becomes
		// "docs/".
		if (!subPath.endsWith("/")) {
			subPath = subPath + "/";
		}
		ZipEntry zipEntry = new ZipEntry(subPath);

		zos.putNextEntry(zipEntry);
		zos.closeEntry();
	}

	public static byte[] zipBytes(byte[] content) throws IOException {

		InputStream is = null;
		ByteArrayOutputStream bos = null;
		try {

			is = new ByteArrayInputStream(content);

			// Passes the array length as the size and 0L as the last-modified value.
			InputStreamHandler input = InputStreamHandler.create(is, content.length, 0L);

			bos = new ByteArrayOutputStream(2048);

			ZipOutputStream zos = new ZipOutputStream(bos);

			addZipEntry(zos, input, "");

			// Closing the zip stream writes the end of the archive; calling toByteArray before
			// this would return an incomplete archive.
			zos.close();

			return bos.toByteArray();

		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (bos != null) {
					bos.close();
				}
			} catch (Exception ignored) {
			}
		}

	}

	// unzips the content of the first entry
	public static byte[] unzipBytes(byte[] content) throws IOException {

		InputStream is = null;
		ByteArrayOutputStream bos = null;
		try {

			is = new ByteArrayInputStream(content);
			bos = new ByteArrayOutputStream();
			ZipInputStream zis = new ZipInputStream(is);
			// Only the first entry is read; any later entries are ignored.
			ZipEntry entry = zis.getNextEntry();

			// there are no entries, something IS wrong
			if (entry == null) {
				throw new IllegalArgumentException("zip entry doesn't exist");
			}

			byte[] buffer = new byte[1024];
			int len;
			// ZipInputStream.read returns -1 at the end of the current entry, so only the first
			// entry's bytes are collected.
			while ((len = zis.read(buffer)) >= 0) {
				bos.write(buffer, 0, len);
			}

			return bos.toByteArray();
		} finally {
			try {
				if (is != null) {
					is.close();
				}
				if (bos != null) {
					bos.close();
				}
			} catch (Exception ignored) {
			}
		}

	}

	public static void addZipEntry(ZipOutputStream zos, byte[] content, String subPath)
			throws IOException, FileNotFoundException {

		// No size is set here; ZipOutputStream records it from the bytes written.
		ZipEntry zipEntry = new ZipEntry(subPath);
		zipEntry.setMethod(ZipOutputStream.DEFLATED);
		zos.putNextEntry(zipEntry);
		zos.write(content, 0, content.length);
		zos.closeEntry();

	}

	public static void unzip(File zipFile, File unzipDir) throws IOException {
		unzip(zipFile, unzipDir, 0);
	}

	public static void unzip(File zipFile, File unzipDir, int skipSegments) throws IOException {
		try (ZipFile zip = new ZipFile(zipFile)) {
			Enumeration<?> enumeration = zip.entries();
			while (enumeration.hasMoreElements()) {
				ZipEntry entry = (ZipEntry) enumeration.nextElement();
				String fullName = entry.getName();
				int n = 0;
				// Each pass moves n past the next '/'. "root/sub/a.txt" with one segment gives n =
				// 5 and "sub/a.txt". When a '/' is missing, indexOf gives -1 and n drops back to
				// 0, so "a.txt" with one segment stays "a.txt".
				for (int i = 0; i < skipSegments; i++) {
					n = fullName.indexOf("/", n) + 1;
				}
				String strippedName = fullName.substring(n);

				File destFile = new File(unzipDir, strippedName);

				// skip entries that would be extracted outside of the target directory
				String unzipDirPath = unzipDir.getCanonicalPath();
				String destPath = destFile.getCanonicalPath();
				// Canonical paths resolve ".." and links, so "../x" is skipped. Equality admits
				// the directory itself, e.g. a stripped name of "". The separator suffix keeps
				// "/tmp/out2" from matching "/tmp/out".
				if (!destPath.equals(unzipDirPath) && !destPath.startsWith(unzipDirPath + File.separator)) {
					LOGGER.warn("Skipping ZIP entry outside of target directory: " + fullName);
					continue;
				}

				if (entry.isDirectory()) {
					// mkdirs also returns false when the directory already exists, so the warning
					// can appear for directories that are already there.
					if (!destFile.mkdirs()) {
						LOGGER.warn("Error create directory" + destFile.getAbsolutePath());
					}
					continue;
				}
				// Parent directories are created here, so a file entry does not need an earlier
				// directory entry.
				destFile.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(destFile);
				StreamUtils.copy(zip.getInputStream(entry), fos, false, true);
			}
		}
	}

}
