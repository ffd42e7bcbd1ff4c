/*
 * Stand-in for the ETL engine's ArchiveUtils: recognises zip and gzip content by its magic
 * bytes and opens it.
 */
package org.jetel.util.file;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import org.jetel.enums.ArchiveType;

public final class ArchiveUtils {

	private static final int GZIP_MAGIC_1 = 0x1F;
	private static final int GZIP_MAGIC_2 = 0x8B;
	private static final byte[] ZIP_MAGIC = { 'P', 'K', 3, 4 };
	private static final byte[] EMPTY_ZIP_MAGIC = { 'P', 'K', 5, 6 };
	private static final int TAR_MAGIC_OFFSET = 257;
	private static final byte[] TAR_MAGIC = { 'u', 's', 't', 'a', 'r' };

	private ArchiveUtils() {
	}

	/** Reads up to n bytes from the start of a stream that supports mark/reset, then resets it. */
	private static byte[] peek(InputStream in, int n) throws IOException {
		in.mark(n);
		try {
			byte[] buffer = new byte[n];
			int total = 0;
			while (total < n) {
				int read = in.read(buffer, total, n - total);
				if (read < 0) {
					break;
				}
				total += read;
			}
			byte[] result = new byte[total];
			System.arraycopy(buffer, 0, result, 0, total);
			return result;
		} finally {
			in.reset();
		}
	}

	private static boolean startsWith(byte[] data, int offset, byte[] prefix) {
		if (data.length < offset + prefix.length) {
			return false;
		}
		for (int i = 0; i < prefix.length; i++) {
			if (data[offset + i] != prefix[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The archive type of the stream's content by its first bytes, or null when it is none of
	 * them; the stream's position is not changed.
	 */
	public static ArchiveType getArchiveType(BufferedInputStream in) throws IOException {
		byte[] head = peek(in, TAR_MAGIC_OFFSET + TAR_MAGIC.length);
		if (head.length >= 2 && (head[0] & 0xFF) == GZIP_MAGIC_1 && (head[1] & 0xFF) == GZIP_MAGIC_2) {
			return ArchiveType.GZIP;
		}
		if (startsWith(head, 0, ZIP_MAGIC) || startsWith(head, 0, EMPTY_ZIP_MAGIC)) {
			return ArchiveType.ZIP;
		}
		if (startsWith(head, TAR_MAGIC_OFFSET, TAR_MAGIC)) {
			return ArchiveType.TAR;
		}
		return null;
	}

	public static InputStream getGzipInputStream(InputStream in) throws IOException {
		return new GZIPInputStream(in);
	}

	public static ZipInputStream getZipInputStream(InputStream in) {
		return new ZipInputStream(in);
	}

	/** The stream decompressed when its content is gzip, else the stream's content unchanged. */
	public static InputStream unGzipIfNecessary(InputStream in) throws IOException {
		BufferedInputStream buffered = in instanceof BufferedInputStream ? (BufferedInputStream) in : new BufferedInputStream(in);
		byte[] head = peek(buffered, 2);
		if (head.length == 2 && (head[0] & 0xFF) == GZIP_MAGIC_1 && (head[1] & 0xFF) == GZIP_MAGIC_2) {
			return new GZIPInputStream(buffered);
		}
		return buffered;
	}
}
