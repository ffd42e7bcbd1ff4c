/*
 * Stand-in for the ETL engine's FileUtils: resolution of file URLs against a context URL
 * (plain paths, file:, http:, sandbox:// and the other protocols Java knows), opening them
 * (also entries of zip and tar archives and gzip files named by archive URLs),
 * and the path and file helpers the server calls. Copying, deleting and closing are handed
 * to commons-io.
 */
package org.jetel.util.file;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.io.FilenameUtils;
import org.jetel.enums.ArchiveType;
import org.jetel.util.protocols.sandbox.SandboxStreamHandler;

public final class FileUtils {

	private FileUtils() {
	}

	/** Whether the text starts with a URL scheme of two or more letters ("file:", "sandbox:"). */
	private static boolean hasProtocol(String s) {
		int colon = s.indexOf(':');
		if (colon < 2) {
			return false;
		}
		for (int i = 0; i < colon; i++) {
			char c = s.charAt(i);
			if (!(Character.isLetterOrDigit(c) || c == '+' || c == '-' || c == '.')) {
				return false;
			}
		}
		return true;
	}

	/** Whether the text is a Windows drive path such as "C:\dir" or "C:/dir". */
	private static boolean isWindowsPath(String s) {
		return s.length() >= 2 && Character.isLetter(s.charAt(0)) && s.charAt(1) == ':'
				&& (s.length() == 2 || s.charAt(2) == '\\' || s.charAt(2) == '/');
	}

	private static URL newUrl(URL context, String spec) throws MalformedURLException {
		boolean sandbox = SandboxUrlUtils.isSandboxUrl(spec)
				|| (!hasProtocol(spec) && SandboxUrlUtils.isSandboxUrl(context));
		return sandbox ? new URL(context, spec, new SandboxStreamHandler()) : new URL(context, spec);
	}

	/** The URL of a file name or URL: plain paths become file URLs of absolute paths. */
	public static URL getFileURL(String fileURL) throws MalformedURLException {
		return getFileURL((URL) null, fileURL);
	}

	/** {@link #getFileURL(URL, String)} with the context URL given as text. */
	public static URL getFileURL(String contextURL, String fileURL) throws MalformedURLException {
		return getFileURL(contextURL == null ? null : getFileURL(contextURL), fileURL);
	}

	/**
	 * The URL of a file name or URL resolved against the context URL. Absolute URLs and absolute
	 * paths stay as they are; relative paths are resolved against the context URL, or against
	 * the working directory when there is none.
	 */
	public static URL getFileURL(URL contextURL, String fileURL) throws MalformedURLException {
		if (fileURL == null) {
			throw new MalformedURLException("No file URL given");
		}
		String spec = fileURL.trim();
		if (isWindowsPath(spec)) {
			return new File(spec).toURI().toURL();
		}
		if (hasProtocol(spec)) {
			return newUrl(null, spec);
		}
		spec = spec.replace('\\', '/');
		if (spec.startsWith("/")) {
			if (contextURL != null && !"file".equalsIgnoreCase(contextURL.getProtocol())) {
				return newUrl(contextURL, spec);
			}
			return new File(spec).toURI().toURL();
		}
		if (contextURL == null) {
			return new File(spec).getAbsoluteFile().toURI().toURL();
		}
		return newUrl(contextURL, spec);
	}

	/**
	 * Opens the file or URL resolved against the context URL. Archive URLs are opened through the
	 * archive: "zip:(archive)#entry" and "tar:(archive)#entry" read the entry of the archive (which
	 * may itself be any URL, archives included), "gzip:(file)" decompresses the file.
	 */
	public static InputStream getInputStream(URL contextURL, String input) throws IOException {
		if (input == null) {
			throw new IOException("No input given");
		}
		String spec = input.trim();
		int colon = spec.indexOf(":(");
		if (colon > 0) {
			ArchiveType archiveType = ArchiveType.fromString(spec.substring(0, colon));
			int close = spec.lastIndexOf(')');
			if (archiveType != null && close > colon) {
				String inner = spec.substring(colon + 2, close);
				String rest = spec.substring(close + 1);
				String entry = rest.startsWith("#") ? rest.substring(1) : null;
				return openArchiveEntry(archiveType, getInputStream(contextURL, inner), entry, spec);
			}
		}
		URL url = getFileURL(contextURL, spec);
		if ("file".equalsIgnoreCase(url.getProtocol())) {
			return new FileInputStream(toFile(url));
		}
		return url.openStream();
	}

	private static InputStream openArchiveEntry(ArchiveType type, InputStream archive, String entry, String spec) throws IOException {
		try {
			switch (type) {
			case GZIP:
				return ArchiveUtils.getGzipInputStream(archive);
			case ZIP: {
				ZipInputStream zip = ArchiveUtils.getZipInputStream(archive);
				for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
					if (!e.isDirectory() && e.getName().equals(entry)) {
						return zip;
					}
				}
				break;
			}
			case TAR: {
				TarArchiveInputStream tar = new TarArchiveInputStream(archive);
				for (TarArchiveEntry e = tar.getNextTarEntry(); e != null; e = tar.getNextTarEntry()) {
					if (!e.isDirectory() && e.getName().equals(entry)) {
						return tar;
					}
				}
				break;
			}
			default:
				break;
			}
		} catch (IOException | RuntimeException e) {
			closeQuietly(archive);
			throw e;
		}
		closeQuietly(archive);
		throw new FileNotFoundException("Entry '" + entry + "' not found in " + spec);
	}

	/** The local file named by a file URL or path, resolved against the context URL. */
	public static File getJavaFile(URL contextURL, String fileURL) {
		try {
			URL url = getFileURL(contextURL, fileURL);
			if (!"file".equalsIgnoreCase(url.getProtocol())) {
				throw new IllegalArgumentException("Not a local file: " + fileURL);
			}
			return toFile(url);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("Invalid file URL: " + fileURL, e);
		}
	}

	private static File toFile(URL url) {
		try {
			return new File(url.toURI());
		} catch (URISyntaxException | IllegalArgumentException e) {
			return new File(URLDecoder.decode(url.getPath(), StandardCharsets.UTF_8));
		}
	}

	/** The path with a trailing slash (none added when it already ends with one or a backslash). */
	public static String appendSlash(String path) {
		if (path == null) {
			return null;
		}
		return path.endsWith("/") || path.endsWith("\\") ? path : path + "/";
	}

	public static String removeLeadingSlash(String path) {
		if (path == null) {
			return null;
		}
		int i = 0;
		while (i < path.length() && (path.charAt(i) == '/' || path.charAt(i) == '\\')) {
			i++;
		}
		return path.substring(i);
	}

	public static String removeTrailingSlash(String path) {
		if (path == null) {
			return null;
		}
		int end = path.length();
		while (end > 1 && (path.charAt(end - 1) == '/' || path.charAt(end - 1) == '\\')) {
			end--;
		}
		return path.substring(0, end);
	}

	/** The last name of a path or URL ("a.grf" of "sandbox://s/graph/a.grf"). */
	public static String getFileName(String url) {
		if (url == null) {
			return null;
		}
		String path = url;
		int query = path.indexOf('?');
		if (hasProtocol(path) && query >= 0) {
			path = path.substring(0, query);
		}
		return FilenameUtils.getName(removeTrailingSlash(path));
	}

	/** The last name of a path or URL without its extension ("a" of "graph/a.grf"). */
	public static String getBaseName(String url) {
		return url == null ? null : FilenameUtils.removeExtension(getFileName(url));
	}

	public static void copyFile(File source, File target) throws IOException {
		org.apache.commons.io.FileUtils.copyFile(source, target);
	}

	/**
	 * Deletes the file or directory with all its content. Returns false when some of it could not
	 * be deleted; a directory that cannot be listed is an IOException.
	 */
	public static boolean deleteRecursively(File file) throws IOException {
		if (file == null || !file.exists()) {
			return true;
		}
		boolean result = true;
		if (file.isDirectory() && !java.nio.file.Files.isSymbolicLink(file.toPath())) {
			File[] children = file.listFiles();
			if (children == null) {
				throw new IOException("Cannot list directory " + file);
			}
			for (File child : children) {
				result &= deleteRecursively(child);
			}
		}
		return file.delete() && result;
	}

	/** Closes the stream; null is ignored. */
	public static void close(Closeable closeable) throws IOException {
		if (closeable != null) {
			closeable.close();
		}
	}

	/** Closes the stream ignoring any failure; null is ignored. */
	public static void closeQuietly(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException | RuntimeException e) {
				// closing quietly: a failure to close has no consequence for the caller
			}
		}
	}
}
