package com.tordarel.server.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.core.io.Resource;
import org.springframework.web.context.support.ServletContextResourcePatternResolver;

import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

/**
 * Miscellaneous static helpers of the server: temp directories, streams, files, URL coding,
 * client addresses, stack traces and template evaluation.
 */
public final class Utils {

	private static final Logger LOG = Logger.getLogger(Utils.class);

	/** servlet context attribute holding the container's temp directory (Servlet specification) */
	public static final String SERVLET_TEMP_DIR_ATTRIBUTE = "javax.servlet.context.tempdir";

	/** headers set by proxies and load balancers to tell the original client address */
	private static final String[] CLIENT_ADDRESS_HEADERS = { "X-Forwarded-For", "X-Real-IP" };

	private static final String[] DATA_SIZE_UNITS = { "B", "KB", "MB", "GB", "TB", "PB" };

	private static final int COPY_BUFFER_SIZE = 8192;

	private Utils() {
	}

	// ---------------------------------------------------------------- directories

	/**
	 * @return the system temp directory ({@code java.io.tmpdir})
	 */
	public static String getTempDirectory() {
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * @return the temp directory the container gives this web application, or the system temp
	 *         directory when the container gives none
	 */
	public static File getServletTempDirectory(ServletContext servletContext) {
		// The container may store the directory as a File or as a String. A null context or a
		// missing attribute falls back to java.io.tmpdir.
		Object dir = servletContext != null ? servletContext.getAttribute(SERVLET_TEMP_DIR_ATTRIBUTE) : null;
		File result;
		if (dir instanceof File) {
			result = (File) dir;
		} else if (dir instanceof String) {
			result = new File((String) dir);
		} else {
			result = new File(getTempDirectory());
		}
		// A failure to create the directory is only logged; the directory is returned anyway.
		if (!result.exists() && !result.mkdirs()) {
			LOG.warn("Cannot create temp directory " + result);
		}
		return result;
	}

	/**
	 * Copies a directory of the web application (e.g. "/WEB-INF/lib/") with its whole subtree
	 * into the target directory. Resources are looked up through the servlet context, so this
	 * works also with a WAR file that is not unpacked.
	 */
	public static void copyWarResourceToDirectory(ServletContext servletContext, ApplicationContext applicationContext,
			String sourcePath, File targetDir) throws IOException {
		// The trailing slash makes substring(source.length()) below yield the entry name relative
		// to the source directory.
		String source = sourcePath.endsWith("/") ? sourcePath : sourcePath + "/";
		if (!targetDir.exists() && !targetDir.mkdirs()) {
			throw new IOException("Cannot create directory " + targetDir);
		}
		Set<String> paths = servletContext.getResourcePaths(source);
		if (paths != null) {
			for (String path : paths) {
				String name = path.substring(source.length());
				// Listed subdirectories end with "/". That slash is dropped for the target
				// directory name, and the copy recurses.
				if (path.endsWith("/")) {
					copyWarResourceToDirectory(servletContext, applicationContext, path,
							new File(targetDir, name.substring(0, name.length() - 1)));
				} else {
					try (InputStream is = servletContext.getResourceAsStream(path)) {
						if (is != null) {
							FileUtils.copyInputStreamToFile(is, new File(targetDir, name));
						}
					}
				}
			}
			return;
		}
		// the servlet context does not list the directory; try the Spring resource resolver of the context
		ServletContextResourcePatternResolver resolver = new ServletContextResourcePatternResolver(
				applicationContext != null ? applicationContext : new org.springframework.core.io.DefaultResourceLoader());
		// "**" matches the whole subtree. Each target path is the part of the URL after the first
		// occurrence of the source path.
		String pattern = source + "**";
		for (Resource resource : resolver.getResources(pattern)) {
			if (!resource.isReadable()) {
				continue;
			}
			String url = resource.getURL().toString();
			int idx = url.indexOf(source);
			if (idx < 0) {
				continue;
			}
			File target = new File(targetDir, url.substring(idx + source.length()));
			try (InputStream is = resource.getInputStream()) {
				FileUtils.copyInputStreamToFile(is, target);
			}
		}
	}

	// ---------------------------------------------------------------- files

	/**
	 * @return the basic attributes of the file, or null if they cannot be read
	 */
	public static BasicFileAttributes readAttributes(File file) {
		try {
			return Files.readAttributes(file.toPath(), BasicFileAttributes.class);
		} catch (IOException | RuntimeException e) {
			LOG.debug("Cannot read attributes of " + file, e);
			return null;
		}
	}

	public static boolean isReadable(File file) {
		return Files.isReadable(file.toPath());
	}

	public static boolean isWriteable(File file) {
		return Files.isWritable(file.toPath());
	}

	public static boolean isDirectory(String path) {
		return path != null && Files.isDirectory(Paths.get(path));
	}

	/**
	 * @return true if the directory can be listed and entered
	 */
	public static boolean isAccessible(String path) {
		if (path == null) {
			return false;
		}
		Path p = Paths.get(path);
		return Files.isReadable(p) && Files.isExecutable(p);
	}

	/**
	 * Absolute path in the sense of the local file system, or a path with a URL scheme or drive
	 * letter (e.g. "C:/lib", "file:/lib", "/lib").
	 */
	public static boolean isAbsolutePath(String path) {
		if (path == null || path.isEmpty()) {
			return false;
		}
		String p = convertSlashes(path.trim());
		// Checking for "/" first makes Unix-style paths absolute on Windows as well.
		if (p.startsWith("/") || new File(p).isAbsolute()) {
			return true;
		}
		// drive letter or URL scheme
		return p.matches("^[a-zA-Z][a-zA-Z0-9+.\\-]*:.*");
	}

	/**
	 * Replaces back slashes by forward slashes; null stays null.
	 */
	public static String convertSlashes(String path) {
		return path != null ? path.replace('\\', '/') : null;
	}

	/**
	 * Lists the files and directories below the root directory, as paths relative to it with "/"
	 * as separator. Directories come before their contents.
	 * 
	 * @param recursive whether subdirectories are descended into
	 * @param filter accepts the listed files; null accepts all
	 */
	public static List<String> createListOfFiles(String rootPath, boolean recursive, FileFilter filter) {
		List<String> result = new ArrayList<>();
		File root = new File(rootPath);
		collectFiles(root, "", recursive, filter, result);
		return result;
	}

	private static void collectFiles(File dir, String prefix, boolean recursive, FileFilter filter, List<String> result) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			// The filter applies to directories too. A rejected directory is neither listed nor
			// descended into.
			if (filter != null && !filter.accept(child)) {
				continue;
			}
			String relative = prefix + child.getName();
			// Each directory is added before recursing, which puts it ahead of its contents.
			// Sibling order follows listFiles.
			result.add(relative);
			if (recursive && child.isDirectory()) {
				collectFiles(child, relative + "/", recursive, filter, result);
			}
		}
	}

	/**
	 * @return all regular files below the directory (the directory itself excluded)
	 */
	public static List<File> listSubtree(File dir) throws IOException {
		if (!dir.isDirectory()) {
			return Collections.emptyList();
		}
		List<File> result = new ArrayList<>();
		try (java.util.stream.Stream<Path> stream = Files.walk(dir.toPath())) {
			// With NOFOLLOW_LINKS, symbolic links are not counted as regular files.
			stream.filter(p -> Files.isRegularFile(p, LinkOption.NOFOLLOW_LINKS)).forEach(p -> result.add(p.toFile()));
		}
		return result;
	}

	// ---------------------------------------------------------------- streams

	/**
	 * Copies the stream into the output stream and closes both.
	 */
	public static void copyInputStream(InputStream in, OutputStream out) throws IOException {
		// Both streams are closed even when reading or writing fails.
		try (InputStream is = in; OutputStream os = out) {
			byte[] buffer = new byte[COPY_BUFFER_SIZE];
			int len;
			while ((len = is.read(buffer)) >= 0) {
				os.write(buffer, 0, len);
			}
		}
	}

	/**
	 * Reads the stream as text and closes it.
	 * 
	 * @param maxSize maximal number of bytes read; 0 or less reads all
	 */
	public static String getStringFromStream(InputStream is, Charset charset, long maxSize) throws IOException {
		if (is == null) {
			return null;
		}
		try (InputStream in = is) {
			// With a positive maxSize, bytes past the limit are not read.
			byte[] bytes = maxSize > 0 ? IOUtils.toByteArray(org.apache.commons.io.input.BoundedInputStream.builder()
					.setInputStream(in).setMaxCount(maxSize).get()) : IOUtils.toByteArray(in);
			return new String(bytes, charset != null ? charset : StandardCharsets.UTF_8);
		}
	}

	public static String getStringFromStream(InputStream is, String encoding, long maxSize) throws IOException {
		// An unknown encoding name throws from Charset.forName. A null name means UTF-8.
		return getStringFromStream(is, encoding != null ? Charset.forName(encoding) : null, maxSize);
	}

	/**
	 * Reads the whole stream (closing it) into a byte array.
	 * 
	 * @param bufferSize size of the read buffer
	 * @param maxSize the stream is refused when it is longer
	 */
	public static byte[] loadBytesFromStream(InputStream is, int bufferSize, int maxSize) throws IOException {
		// The buffer has at least 16 bytes, so a zero or negative bufferSize still reads.
		try (InputStream in = is; ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(bufferSize, 16))) {
			byte[] buffer = new byte[Math.max(bufferSize, 16)];
			int len;
			long total = 0;
			while ((len = in.read(buffer)) >= 0) {
				total += len;
				// The total is checked before writing. A stream of exactly maxSize bytes is
				// accepted.
				if (total > maxSize) {
					throw new IOException("Stream is longer than " + maxSize + " bytes");
				}
				out.write(buffer, 0, len);
			}
			return out.toByteArray();
		}
	}

	// ---------------------------------------------------------------- text

	/**
	 * Formats a number of bytes for people, e.g. 1536 as "1.5 KB". Negative values (unknown
	 * sizes) are returned as "-1 B" etc.
	 */
	public static String dataSizeDiplayString(long bytes) {
		// Every value below 1024, negatives included, is printed in bytes: -1 gives "-1 B".
		if (bytes < 1024) {
			return bytes + " " + DATA_SIZE_UNITS[0];
		}
		double value = bytes;
		int unit = 0;
		// 1536 gives 1.5 and unit KB. Values stop at PB, so very large sizes show more than 1024
		// PB.
		while (value >= 1024 && unit < DATA_SIZE_UNITS.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.ENGLISH, "%.1f %s", value, DATA_SIZE_UNITS[unit]);
	}

	/**
	 * Shortens the text to the given length, ending it with "..." when it was cut.
	 */
	public static String trimLength(String str, int length) {
		if (str == null || str.length() <= length) {
			return str;
		}
		// With room for three characters or fewer, no ellipsis is added: ("abcdef", 2) gives "ab".
		// A negative length gives "".
		if (length <= 3) {
			return str.substring(0, Math.max(length, 0));
		}
		// ("abcdefgh", 6) gives "abc...", exactly 6 characters.
		return str.substring(0, length - 3) + "...";
	}

	/**
	 * Removes characters that XML 1.0 does not allow (control characters other than tab, line
	 * feed and carriage return, unpaired surrogates, U+FFFE and U+FFFF).
	 */
	public static String stripInvalidXmlChars(String text) {
		if (text == null) {
			return null;
		}
		StringBuilder sb = null;
		for (int i = 0; i < text.length(); i++) {
			int cp = text.codePointAt(i);
			int count = Character.charCount(cp);
			// An unpaired surrogate comes back from codePointAt as a single char in D800 to DFFF,
			// so it fails this test.
			boolean valid = cp == 0x9 || cp == 0xA || cp == 0xD || (cp >= 0x20 && cp <= 0xD7FF)
					|| (cp >= 0xE000 && cp <= 0xFFFD) || (cp >= 0x10000 && cp <= 0x10FFFF);
			if (!valid) {
				// The builder is created only at the first invalid character, copying the valid
				// prefix. Without invalid characters the input instance itself is returned.
				if (sb == null) {
					sb = new StringBuilder(text.length());
					sb.append(text, 0, i);
				}
			} else if (sb != null) {
				sb.appendCodePoint(cp);
			}
			// Skips the low surrogate of a pair that was handled as one code point.
			i += count - 1;
		}
		return sb != null ? sb.toString() : text;
	}

	public static String stackTraceToString(Throwable t) {
		if (t == null) {
			return "";
		}
		StringWriter sw = new StringWriter();
		try (PrintWriter pw = new PrintWriter(sw)) {
			t.printStackTrace(pw);
		}
		return sw.toString();
	}

	/**
	 * @return true if the exception or one of its causes is of the given type
	 */
	public static boolean isCausedException(Throwable t, Class<? extends Throwable> type) {
		Throwable cause = t;
		int depth = 0;
		// The depth limit of 100 stops cause chains that loop through more than one exception.
		while (cause != null && depth++ < 100) {
			if (type.isInstance(cause)) {
				return true;
			}
			if (cause.getCause() == cause) {
				break;
			}
			cause = cause.getCause();
		}
		return false;
	}

	/**
	 * Splits a comma separated list of node ids (as stored with listeners and tasks); null or a
	 * blank string give an empty list.
	 */
	public static List<String> getNodeIdsList(String nodeIds) {
		List<String> result = new ArrayList<>();
		if (nodeIds == null) {
			return result;
		}
		// "a, b,,a" gives [a, b]. Blank entries are dropped and the first occurrence of an id
		// keeps its place.
		for (String id : nodeIds.split(",")) {
			String trimmed = id.trim();
			if (!trimmed.isEmpty() && !result.contains(trimmed)) {
				result.add(trimmed);
			}
		}
		return result;
	}

	// ---------------------------------------------------------------- maps and properties

	/**
	 * Puts the value under the key in lower case and in upper case, so that scripts find it by
	 * either form.
	 */
	public static void putPropertyLowerAndUpperCase(Properties props, String key, String value) {
		// A null value is skipped because Properties rejects null values.
		if (value == null) {
			return;
		}
		// A fixed locale keeps case conversion independent of the server's default locale.
		props.setProperty(key.toLowerCase(Locale.ENGLISH), value);
		props.setProperty(key.toUpperCase(Locale.ENGLISH), value);
	}

	/**
	 * Same as {@link #putPropertyLowerAndUpperCase(Properties, String, String)} with the key
	 * made of the prefix and the name.
	 */
	public static void putPropertyLowerAndUpperCase(Properties props, String prefix, String name, String value) {
		putPropertyLowerAndUpperCase(props, prefix + name, value);
	}

	public static void putEntryLowerAndUpperCase(Map<String, Object> map, String key, Object value) {
		map.put(key.toLowerCase(Locale.ENGLISH), value);
		map.put(key.toUpperCase(Locale.ENGLISH), value);
	}

	// ---------------------------------------------------------------- HTTP

	/**
	 * @return the address of the client; the first address of a proxy's forwarding header when
	 *         present, the remote address of the connection otherwise
	 */
	public static String getClientAddress(HttpServletRequest request) {
		if (request == null) {
			return null;
		}
		for (String header : CLIENT_ADDRESS_HEADERS) {
			String value = request.getHeader(header);
			// Empty headers and the placeholder value "unknown" are skipped, so the next header or
			// the connection address is used.
			if (value != null && !value.trim().isEmpty() && !"unknown".equalsIgnoreCase(value.trim())) {
				int comma = value.indexOf(',');
				// For "a, b" the first entry "a" is returned, which is the address nearest to the
				// client.
				return (comma >= 0 ? value.substring(0, comma) : value).trim();
			}
		}
		return request.getRemoteAddr();
	}

	/**
	 * URL-encodes the text as UTF-8 for use in a path or a header parameter: spaces become %20,
	 * not "+".
	 */
	public static String urlEncode(String text) {
		if (text == null) {
			return null;
		}
		try {
			// "a b+c" encodes to "a+b%2Bc" and then to "a%20b%2Bc". A literal plus is already %2B,
			// so every "+" left is a space.
			return URLEncoder.encode(text, StandardCharsets.UTF_8.name()).replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String urlDecode(String text) {
		if (text == null) {
			return null;
		}
		try {
			// Unlike the encoder's output, "+" decodes to a space here.
			return URLDecoder.decode(text, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		} catch (IllegalArgumentException e) {
			// not a valid URL-encoded text, use it as it is
			return text;
		}
	}

	// ---------------------------------------------------------------- templates

	/**
	 * Evaluates a Groovy template ({@code $name}, {@code ${expression}}, {@code <% code %>})
	 * with the given variables.
	 * 
	 * @param templateName name of the template used in error messages
	 * @return the evaluated text; null for a null template
	 * @throws IllegalArgumentException if the template cannot be parsed or evaluated
	 */
	public static String evaluateTemplate(Map<String, ?> context, String templateName, String template) {
		if (template == null) {
			return null;
		}
		try {
			// A new engine is created for each call, with this class's loader for classes the
			// template refers to.
			Template t = new SimpleTemplateEngine(Utils.class.getClassLoader()).createTemplate(template);
			StringWriter writer = new StringWriter();
			// The template gets a copy of the variables, so the caller's map is never changed by
			// it. A null context means no variables.
			t.make(context != null ? new java.util.HashMap<>(context) : new java.util.HashMap<>()).writeTo(writer);
			return writer.toString();
		} catch (Exception e) {
			// Parse and evaluation errors alike become IllegalArgumentException carrying the
			// template name.
			throw new IllegalArgumentException("Cannot evaluate template '" + templateName + "': " + e.getMessage(), e);
		}
	}

}
